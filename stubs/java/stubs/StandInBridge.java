/*
 * Stand-in for the bridge that the security layer supplies to enforce client policies; that layer
 * can't be had here. It is a plain filter: it sends the policy named in its config's
 * "bridge.policy" property as the X-Bridge-Policy header until it is released, and it counts the
 * bridges made and not yet released.
 */
package stubs;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.util.FeaturesAndProperties;

import java.util.concurrent.atomic.AtomicInteger;

import weblogic.jaxrs.internal.api.client.InternalOWSMBridge;

public class StandInBridge extends ClientFilter implements InternalOWSMBridge {

    public static final String POLICY_PROPERTY = "bridge.policy";
    public static final String POLICY_HEADER = "X-Bridge-Policy";

    private static final AtomicInteger LIVE = new AtomicInteger();

    private Object policy;
    private volatile boolean released;

    public StandInBridge() {
        LIVE.incrementAndGet();
    }

    /**
     * The bridges made and not yet released.
     */
    public static int live() {
        return LIVE.get();
    }

    public ClientFilter init(FeaturesAndProperties featuresAndProperties) {
        policy = featuresAndProperties.getProperty(POLICY_PROPERTY);
        return this;
    }

    public synchronized void destroy() {
        if (!released) {
            released = true;
            LIVE.decrementAndGet();
        }
    }

    @Override
    public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
        // A released bridge still passes requests on, but applies no policy
        if (policy != null && !released) {
            request.getHeaders().add(POLICY_HEADER, policy);
        }
        return getNext().handle(request);
    }
}
