/*
 * Stand-in for the caller's own view proxy, which Jersey leaves to callers: views of type String,
 * each the answer's entity as a String, at once or as a Future. Jersey looks view proxy providers
 * up as services only, so stubs/resources/META-INF/services names this one.
 */
package stubs;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.async.AsyncClientHandler;
import com.sun.jersey.client.proxy.ViewProxy;
import com.sun.jersey.client.proxy.ViewProxyProvider;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Gives a view proxy only for String views and null for any other type. Each view reads the
 * response entity as a String, either at once or through a Future that also carries the request's
 * failure.
 */
public class StringViewProxyProvider implements ViewProxyProvider {

    @SuppressWarnings("unchecked")
    public <T> ViewProxy<T> proxy(Client client, Class<T> c) {
        return (c == String.class) ? (ViewProxy<T>) new StringViewProxy() : null;
    }

    private static class StringViewProxy implements ViewProxy<String> {

        public String view(Class<String> type, ClientRequest request, ClientHandler handler) {
            return view(type, handler.handle(request));
        }

        public String view(String v, ClientRequest request, ClientHandler handler) {
            return view(String.class, request, handler);
        }

        public Future<String> asyncView(final Class<String> type, ClientRequest request, AsyncClientHandler handler) {
            final CompletableFuture<String> view = new CompletableFuture<String>();
            handler.handle(request, response -> {
                try {
                    view.complete(view(type, response.get()));
                } catch (ExecutionException e) {
                    view.completeExceptionally(e.getCause());
                } catch (RuntimeException e) {
                    view.completeExceptionally(e);
                }
            });
            return view;
        }

        public Future<String> asyncView(String v, ClientRequest request, AsyncClientHandler handler) {
            return asyncView(String.class, request, handler);
        }

        public String view(Class<String> type, ClientResponse response) {
            return response.getEntity(String.class);
        }

        public String view(String v, ClientResponse response) {
            return view(String.class, response);
        }
    }
}
