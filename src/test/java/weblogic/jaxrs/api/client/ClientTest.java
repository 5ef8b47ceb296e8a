/*
 * Clients, resources, children, views and their release through Client, against an HTTP server on
 * loopback, with the bridge stand-in named in stubs/resources/owsm-client.properties. The server
 * answers with the request's path and query and the policies that the bridges on the chain sent,
 * the resource's own first.
 */
package weblogic.jaxrs.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.AsyncViewResource;
import com.sun.jersey.api.client.AsyncWebResource;
import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ViewResource;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.core.impl.provider.entity.StringProvider;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MultivaluedMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandInBridge;
import weblogic.jaxrs.api.client.config.WebResourceConfig;

/**
 * Exercises Client against one loopback HTTP server shared by all tests, which answers with the
 * request's path and query and the X-Bridge-Policy value it received. Each test gets a fresh
 * config and a client whose own bridge carries the policy "client". Each expected answer lists the
 * resource's own policy first, then its parent's, then "client", so the answer shows which bridges
 * the request passed through. StandInBridge.live() counts bridges not yet released, so the tests
 * compare it before and after views and destroy.
 */
public class ClientTest {

    private static HttpServer server;
    private static String base;

    private ClientConfig config;
    private Client client;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so base is read only after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request that carries no policy header gets the text "policy=null".
            byte[] body = (exchange.getRequestURI() + " policy="
                    + exchange.getRequestHeaders().getFirst(StandInBridge.POLICY_HEADER)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void createClient() {
        // A fresh config per test matters because create adds provider classes to it, which
        // createWithConfigPutsBridgeAtHeadAndAddsProviders checks.
        config = new DefaultClientConfig();
        config.getProperties().put(StandInBridge.POLICY_PROPERTY, "client");
        client = Client.create(config);
    }

    private static WebResourceConfig policy(String policy) {
        WebResourceConfig config = new WebResourceConfig();
        config.getProperties().put(StandInBridge.POLICY_PROPERTY, policy);
        return config;
    }

    @Test
    public void createWithConfigPutsBridgeAtHeadAndAddsProviders() {
        assertTrue(client.getHeadHandler() instanceof StandInBridge);
        assertEquals("/a policy=client", client.resource(base + "/a").get(String.class));
        assertTrue(config.getClasses().contains(StringProvider.class));

        // Without a config, create keeps Jersey's URLConnection handler at the head, so no bridge
        // is made.
        assertTrue(Client.create().getHeadHandler() instanceof URLConnectionClientHandler);
    }

    @Test
    public void eachResourceWithConfigGetsItsOwnBridge() throws Exception {
        WebResource resource = client.resource(base + "/r", policy("r"));
        AsyncWebResource async = client.asyncResource(URI.create(base + "/a"), policy("a"));
        ViewResource view = client.viewResource(base + "/v", policy("v"));
        AsyncViewResource asyncView = client.asyncViewResource(URI.create(base + "/av"), policy("av"));

        // The resource's bridge sends its policy ahead of the client's, so "r" comes before
        // "client".
        assertEquals("/r policy=r,client", resource.get(String.class));
        assertEquals("/a policy=a,client", async.get(String.class).get());
        assertEquals("/v policy=v,client", view.get(String.class));
        assertEquals("/av policy=av,client", asyncView.get(String.class).get());
        // A null config gives the resource no bridge of its own, leaving only the client's policy.
        assertEquals("/n policy=client", client.resource(base + "/n", null).get(String.class));
    }

    @Test
    public void onlyTheChildGetsABridge() {
        WebResource parent = client.resource(base + "/p", policy("p"));
        ClientHandler parentHead = parent.getHeadHandler();
        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("k", "v");

        // Each child gets its own bridge, placed ahead of the parent's chain, so its policy comes
        // before "p" and "client".
        assertEquals("/p/c policy=c,p,client", Client.path(parent, "c", policy("c")).get(String.class));
        assertEquals("/p?q=1 policy=q,p,client", Client.queryParam(parent, "q", "1", policy("q")).get(String.class));
        assertEquals("/p?k=v policy=m,p,client", Client.queryParams(parent, params, policy("m")).get(String.class));
        // Making children must leave the parent's head handler untouched, so the parent still
        // answers with only "p,client".
        assertSame(parentHead, parent.getHeadHandler());
        assertEquals("/p policy=p,client", parent.get(String.class));
    }

    @Test
    public void viewsReleaseTheirBridges() throws Exception {
        // Bridges from other tests in this JVM may still be live, so only the difference is
        // checked.
        int live = StandInBridge.live();
        assertEquals("/v policy=v,client", client.view(base + "/v", String.class, policy("v")));

        // the asyncView request runs only after asyncView has returned, and still goes through its bridge
        CountDownLatch gate = new CountDownLatch(1);
        // With one thread, the blocking task below holds that thread, so the asyncView request can
        // start only after asyncView has returned.
        client.setExecutorService(Executors.newSingleThreadExecutor());
        client.getExecutorService().submit(() -> gate.await(1, TimeUnit.MINUTES));
        Future<String> view = client.asyncView(URI.create(base + "/av"), "", policy("av"));
        gate.countDown();
        assertEquals("/av policy=av,client", view.get());
        // Both views have released their bridges by now, so the count is back to where it started.
        assertEquals(live, StandInBridge.live());
        // The executor's thread would otherwise outlive the test.
        client.getExecutorService().shutdown();
    }

    @Test
    public void destroyReleasesOnlyItsOwnBridge() {
        WebResource resource = client.resource(base + "/r", policy("r"));
        int live = StandInBridge.live();

        // Releasing the resource drops only its own bridge; releasing the client then drops the
        // client's bridge, for two in all.
        Client.destroy(resource);
        assertEquals(live - 1, StandInBridge.live());
        client.destroy();
        assertEquals(live - 2, StandInBridge.live());
    }
}
