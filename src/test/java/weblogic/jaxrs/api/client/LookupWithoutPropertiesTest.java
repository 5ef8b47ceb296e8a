/*
 * The lookup without OWSM client properties: no bridge and no providers, on every call. Runs in a
 * JVM of its own, since Client keeps the lookup in static fields.
 */
package weblogic.jaxrs.api.client;

import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class LookupWithoutPropertiesTest {

    @Test
    public void createWithConfigAddsNoBridgeAndNoProviders() {
        // A loader with no class path and no parent serves no owsm-client.properties
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], null));
        for (int call = 0; call < 2; call++) {
            ClientConfig config = new DefaultClientConfig();
            Client client = Client.create(config);
            assertTrue(client.getHeadHandler() instanceof URLConnectionClientHandler);
            assertTrue(config.getClasses().isEmpty());
        }
    }
}
