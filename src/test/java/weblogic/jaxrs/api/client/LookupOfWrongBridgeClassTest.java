/*
 * The lookup of a configured bridge class that does not implement InternalOWSMBridge: the first
 * lookup fails, and later calls make clients without a bridge. Runs in a JVM of its own, since
 * Client keeps the lookup in static fields.
 */
package weblogic.jaxrs.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weblogic.jaxrs.internal.api.client.InternalOWSMBridge;

public class LookupOfWrongBridgeClassTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void wrongBridgeClassFailsOnceThenGivesNoBridge() throws Exception {
        File dir = folder.getRoot();
        Properties properties = new Properties();
        properties.setProperty(InternalOWSMBridge.class.getName(), String.class.getName());
        OutputStream out = new FileOutputStream(new File(dir, "owsm-client.properties"));
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, null));

        try {
            Client.create(new DefaultClientConfig());
            fail("a bridge class that does not implement InternalOWSMBridge was taken");
        } catch (RuntimeException e) {
            assertEquals("Problem while locating OWSM filter class", e.getMessage());
            assertTrue(e.getCause().getMessage().contains(String.class.getName()));
        }
        Client client = Client.create(new DefaultClientConfig());
        assertTrue(client.getHeadHandler() instanceof URLConnectionClientHandler);
    }
}
