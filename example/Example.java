/*
 * A caller of weblogic.jaxrs.api.client.Client, run with the stand-ins from stubs/ (see the
 * README). It starts an HTTP server on 127.0.0.1 that answers with the request's path and query
 * and its X-Bridge-Policy header, then builds a client, resources, children and views with
 * configs, and releases their bridges, printing each answer and the count of live bridges.
 */
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import stubs.StandInBridge;
import weblogic.jaxrs.api.client.Client;
import weblogic.jaxrs.api.client.config.WebResourceConfig;

public class Example {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI() + " policy="
                    + exchange.getRequestHeaders().getFirst(StandInBridge.POLICY_HEADER)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        try {
            ClientConfig config = new DefaultClientConfig();
            config.getProperties().put(StandInBridge.POLICY_PROPERTY, "client-policy");
            run(Client.create(config), base);
        } finally {
            server.stop(0);
        }
    }

    private static void run(Client client, String base) throws Exception {
        try {
            print("client GET: " + client.resource(base + "/status").get(String.class));

            WebResource orders = client.resource(base + "/orders", policy("orders-policy"));
            print("resource GET: " + orders.get(String.class));

            WebResource order = Client.path(orders, "42", policy("order-policy"));
            print("path child GET: " + order.get(String.class));
            Client.destroy(order);
            WebResource open = Client.queryParam(orders, "state", "open", policy("open-policy"));
            print("queryParam child GET: " + open.get(String.class));
            Client.destroy(open);

            print("view: " + client.view(base + "/report", String.class, policy("view-policy")));
            print("asyncView: " + client.asyncView(base + "/report", String.class, policy("async-policy")).get());

            Client.destroy(orders);
            print("after Client.destroy(orders)");
        } finally {
            client.destroy();
            print("after client.destroy()");
            // Jersey's thread pool for asynchronous requests outlives destroy
            client.getExecutorService().shutdown();
        }
    }

    private static WebResourceConfig policy(String policy) {
        WebResourceConfig config = new WebResourceConfig();
        config.getProperties().put(StandInBridge.POLICY_PROPERTY, policy);
        return config;
    }

    private static void print(String line) {
        System.out.println(line + " [live bridges: " + StandInBridge.live() + "]");
    }
}
