/*
 * Extends the Jersey client so that clients and resources built with a configuration get an OWSM
 * bridge filter placed in their filter chain, and can later have that bridge destroyed. Every
 * factory, resource and child-resource method delegates to Jersey first and then passes the result
 * and its config to initOwsmFilter. That method reads the bridge class and extra provider classes
 * once, into static fields shared by all instances. The static destroy overloads walk a resource's
 * handler chain to find its bridge and release it, and the view and asyncView helpers pair
 * creation with that release.
 */
package weblogic.jaxrs.api.client;

import com.sun.jersey.api.client.AsyncViewResource;
import com.sun.jersey.api.client.AsyncWebResource;
import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.ViewResource;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.client.filter.Filterable;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.util.FeaturesAndProperties;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import weblogic.jaxrs.api.client.config.WebResourceConfig;
import weblogic.jaxrs.internal.api.client.InternalOWSMBridge;
import weblogic.jaxrs.internal.common.PropertyHelper;

/**
 * This class is an extension of the Jersey Client {@link com.sun.jersey.api.client.Client} class
 * adding more functionality to it. It adds OWSM filter support
 * as well as Web Resource Configuration support to
 * {@link com.sun.jersey.api.client.WebResource},
 * {@link com.sun.jersey.api.client.ViewResource},
 * {@link com.sun.jersey.api.client.AsyncWebResource},
 * {@link com.sun.jersey.api.client.AsyncViewResource}  {@link com.sun.jersey.api.client.Client} classes.
 */
public class Client extends com.sun.jersey.api.client.Client {

    /**
     * Bridge class read from the OWSM client properties; stays null when none is configured, and
     * is filled at most once under the class lock.
     */
    private static volatile Class OWSM_CLIENT_FILTER_CLASS = null;
    /**
     * Provider classes read once from the same properties and added to every ClientConfig passed
     * to initOwsmFilter.
     */
    private static volatile List<Class> OWSM_PROVIDER_CLASSES = null;
    /**
     * Set to true after the first initOwsmFilter call, even one that threw; from then on a null
     * bridge class makes later calls return at once.
     */
    private static boolean OWSM_CLASS_LOOKED = false;
    private static final Logger LOGGER = Logger.getLogger(Client.class.getName());

    /**
     * Neither this constructor nor the handler-only one calls initOwsmFilter, so clients built
     * through them get no OWSM filter.
     */
    public Client() {
    }

    public Client(ClientHandler root) {
        super(root);
    }

    /**
     * The filter is added after Jersey's constructor has built the chain; a null config leaves the
     * client without it.
     */
    public Client(ClientHandler root, ClientConfig config) {
        super(root, config);
        initOwsmFilter(this, config);
    }

    public Client(ClientHandler root, ClientConfig config, IoCComponentProviderFactory provider) {
        super(root, config, provider);
        initOwsmFilter(this, config);
    }


    @Override
    public void destroy() {
        // Jersey's own teardown runs first, then the bridge found at the head of this client's
        // chain, if any, is destroyed.
        super.destroy();
        destroyOwsmFilter(this);
    }

    /**
     * With a null config this behaves exactly like the inherited single-argument method; the other
     * resource overloads below follow the same pattern for their resource type.
     */
    public AsyncWebResource asyncResource(final String uri, final WebResourceConfig config) {
        AsyncWebResource async = super.asyncResource(uri);
        if (config != null) {
            initOwsmFilter(async, config);
        }
        return async;
    }

    public WebResource resource(final String uri, final WebResourceConfig config) {
        WebResource res = super.resource(uri);
        if (config != null) {
            initOwsmFilter(res, config);
        }
        return res;
    }

    public AsyncWebResource asyncResource(final URI uri, final WebResourceConfig config) {
        AsyncWebResource async = super.asyncResource(uri);
        if (config != null) {
            initOwsmFilter(async, config);
        }
        return async;
    }

    public WebResource resource(final URI uri, final WebResourceConfig config) {
        WebResource res = super.resource(uri);
        if (config != null) {
            initOwsmFilter(res, config);
        }
        return res;
    }

    public AsyncViewResource asyncViewResource(final String uri, final WebResourceConfig config) {
        AsyncViewResource async = super.asyncViewResource(uri);
        if (config != null) {
            initOwsmFilter(async, config);
        }
        return async;
    }

    public AsyncViewResource asyncViewResource(final URI uri, final WebResourceConfig config) {
        AsyncViewResource async = super.asyncViewResource(uri);
        if (config != null) {
            initOwsmFilter(async, config);
        }
        return async;
    }

    public ViewResource viewResource(final String uri, final WebResourceConfig config) {
        ViewResource res = super.viewResource(uri);
        if (config != null) {
            initOwsmFilter(res, config);
        }
        return res;
    }

    public ViewResource viewResource(final URI uri, final WebResourceConfig config) {
        ViewResource res = super.viewResource(uri);
        if (config != null) {
            initOwsmFilter(res, config);
        }
        return res;
    }

    /**
     * Init the OWSM filter in the filter chain for support of OWSM security policies.
     */
    private static void initOwsmFilter(final Filterable filterable, FeaturesAndProperties config) {

        // The finally block marks the lookup as done on every exit path, including early returns
        // and thrown exceptions.
        try {

            // If config is null, then we don't support
            if (config == null) {
                return;
            }

            // The filter class was already looked up and none is configured
            if (OWSM_CLASS_LOOKED && OWSM_CLIENT_FILTER_CLASS == null) {
                // Once a lookup has found no bridge class, provider registration is skipped as
                // well as the filter, because this return comes before both.
                return;
            }

            // If the config is an instance of ClientConfig,
            // We'll provide it with OWSM related providers
            if (ClientConfig.class.isAssignableFrom(config.getClass())) {
                // A failure while loading or adding provider classes is only logged, so filter
                // installation below still goes ahead.
                try {
                    // Double-checked read: the unlocked test skips the lock once the list is set,
                    // and the locked test stops two threads from both reading the properties.
                    if (OWSM_PROVIDER_CLASSES == null) {
                        synchronized (Client.class) {
                            if (OWSM_PROVIDER_CLASSES == null) {
                                OWSM_PROVIDER_CLASSES = PropertyHelper.getOWSMClientPropertyHelper().getPropertyAsClasses(Provider.class.getName());
                            }
                        }
                    }

                    if (OWSM_PROVIDER_CLASSES != null) {
                        // Jersey's ClientConfig.getClasses is a Set, so adding the same provider
                        // again on a later call leaves the config unchanged.
                        for (Class cls : OWSM_PROVIDER_CLASSES) {
                            ((ClientConfig)config).getClasses().add(cls);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warning("JAX-RS OWSM configuration may not work:"+e.getMessage());
                    LOGGER.throwing(Client.class.getName(), "initOwsmFilter", e);
                }
            }

            if (OWSM_CLIENT_FILTER_CLASS == null) {
                synchronized (Client.class) {
                    if (OWSM_CLIENT_FILTER_CLASS == null) {
                        // A configured class that does not implement InternalOWSMBridge raises an
                        // exception here, and the catch below wraps it again, so callers see
                        // "Problem while locating OWSM filter class" with that exception as its
                        // cause.
                        try {
                            Class cls = PropertyHelper.getOWSMClientPropertyHelper().getPropertyAsClass(InternalOWSMBridge.class.getName());
                            if (cls != null) {
                                if (!InternalOWSMBridge.class.isAssignableFrom(cls)) {
                                    throw new RuntimeException("Filter Class "+cls.getName()+" must implement "+InternalOWSMBridge.class.getName());
                                }
                            }
                            // A null result is stored as well; combined with the finally flag, the
                            // lookup is not repeated on later calls.
                            OWSM_CLIENT_FILTER_CLASS = cls;
                        } catch (Throwable e) {
                            throw new RuntimeException("Problem while locating OWSM filter class", e);
                        }
                    }
                }
            }

            if (OWSM_CLIENT_FILTER_CLASS != null) {
                InternalOWSMBridge bridge = null;

                // Initialize OWSM
                ClientFilter owsmFilter = null;
                try {
                    // A new bridge instance is made on every call, so each client or resource gets
                    // its own, and destroying one does not affect the others.
                    bridge = (InternalOWSMBridge) OWSM_CLIENT_FILTER_CLASS.newInstance();
                } catch (Throwable t) {
                    throw new RuntimeException("Unable instantiate OWSM filter class:"+OWSM_CLIENT_FILTER_CLASS.getName(), t);
                }

                // Only a non-null filter is added to the chain
                owsmFilter = bridge.init(config);
                if (owsmFilter != null) {
                    filterable.addFilter(owsmFilter);
                }

            }

        } finally {
            OWSM_CLASS_LOOKED = true;
        }
    }

    private static InternalOWSMBridge getOwsmFilter(final Filterable filterable) {
        // The chain walk can reach a bridge that this filterable did not add itself;
        // isFilterPreset is asked so that only a bridge reported as present on this filterable is
        // returned and later destroyed.
        InternalOWSMBridge filter = getFirstOwsmFilterInTheWholeChain(filterable);
        // only return the first one, make sure it is the right filterable
        if (filter != null && filterable.isFilterPreset((ClientFilter) filter)) return filter;
        // no owsm filter
        return null;
    }

    // get the first OWSM bridge in the handler chain
    private static InternalOWSMBridge getFirstOwsmFilterInTheWholeChain(final Filterable filterable) {
        if (filterable == null) return null;
        // The walk starts at the head handler and follows getNext through ClientFilter links, so
        // the first bridge in order from the head wins; for a chain of filter A, then a bridge,
        // then the root handler, the bridge is returned on the second step.
        ClientHandler handler = filterable.getHeadHandler();
        ClientFilter cFilter;
        while (handler != null) {
            if (InternalOWSMBridge.class.isAssignableFrom(handler.getClass()))
                return (InternalOWSMBridge) handler;
            // not a client filter, no way
            if (ClientFilter.class.isAssignableFrom(handler.getClass())) {
                cFilter = (ClientFilter) handler;
                handler = cFilter.getNext();
            } else
                return null;
        }

        return null;
    }

    private static void destroyOwsmFilter(final Filterable filterable) {
        InternalOWSMBridge filter = null;

        filter = getOwsmFilter(filterable);
        if (filter != null) {
            // Only the bridge is destroyed; the filter stays in the chain of the filterable.
            filter.destroy();
        }
    }

    /**
     * Destroy a {@link WebResource}.
     *
     * This is needed for any resource that was created for OWSM
     *
     * @param resource  the {@link com.sun.jersey.api.client.WebResource resource} to be destroyed.
     */
    public static void destroy(WebResource resource) {
        // Resources made through this class's config-taking methods each carry their own bridge,
        // and these static methods are how a caller releases it; resources without a bridge are
        // left as they are.
        destroyOwsmFilter(resource);
    }

    //------------------------------------
    // Bunch of static destroy() methods
    //------------------------------------
    public static void destroy(ViewResource resource) {
        destroyOwsmFilter(resource);
    }

    public static void destroy(AsyncWebResource resource) {
        destroyOwsmFilter(resource);
    }

    public static void destroy(AsyncViewResource resource) {
        destroyOwsmFilter(resource);
    }

    //----------------------------------------------------------
    // Bunch of asyncView() methods with WebResourceConfig added
    //----------------------------------------------------------
    public <T> Future<T> asyncView(final String uri, final Class<T> type, final WebResourceConfig config) {
        AsyncViewResource vr = null;
        // The resource's bridge is released once the request has run through it; the finally
        // block destroys it at once only if get throws, and the null check covers
        // asyncViewResource itself failing.
        try {
            vr = asyncViewResource(uri, config);
            Future<T> ret = releaseAfterRequest(vr).get(type);
            vr = null;
            return ret;
        } finally {
            if (vr != null) {
                destroy(vr);
            }
        }
    }

    public <T> Future<T> asyncView(final URI uri, final Class<T> type, final WebResourceConfig config) {
        AsyncViewResource vr = null;
        try {
            vr = asyncViewResource(uri, config);
            Future<T> ret = releaseAfterRequest(vr).get(type);
            vr = null;
            return ret;
        } finally {
            if (vr != null) {
                destroy(vr);
            }
        }
    }

    /**
     * Same flow as the Class-typed overloads, but the given instance is passed to get in place of
     * a type.
     */
    public <T> Future<T> asyncView(final String uri, T type, final WebResourceConfig config) {
        AsyncViewResource vr = null;
        try {
            vr = asyncViewResource(uri, config);
            Future<T> ret = releaseAfterRequest(vr).get(type);
            vr = null;
            return ret;
        } finally {
            if (vr != null) {
                destroy(vr);
            }
        }
    }

    public <T> Future<T> asyncView(final URI uri, T type, final WebResourceConfig config) {
        AsyncViewResource vr = null;
        try {
            vr = asyncViewResource(uri, config);
            Future<T> ret = releaseAfterRequest(vr).get(type);
            vr = null;
            return ret;
        } finally {
            if (vr != null) {
                destroy(vr);
            }
        }
    }

    /**
     * Puts a filter at the head of the resource's chain that destroys the resource's bridge once
     * the request has run through the chain, on the thread that runs the request.
     */
    private static AsyncViewResource releaseAfterRequest(final AsyncViewResource vr) {
        vr.addFilter(new ClientFilter() {
            @Override
            public ClientResponse handle(ClientRequest request) {
                try {
                    return getNext().handle(request);
                } finally {
                    destroy(vr);
                }
            }
        });
        return vr;
    }

    //----------------------------------------------------------
    // Bunch of view() methods with WebResourceConfig added
    //----------------------------------------------------------
    public <T> T view(final String uri, final Class<T> type, final WebResourceConfig config) {
        // URI.create throws IllegalArgumentException for a string that is not a valid URI, before
        // any resource or filter is created.
        return view(URI.create(uri), type, config);
    }

    public <T> T view(final String uri, T t, final WebResourceConfig config) {
        return view(URI.create(uri), t, config);
    }

    public <T> T view(final URI uri, final Class<T> type, final WebResourceConfig config) {
        ViewResource vr = null;
        try {
            // The view result is read before the finally block runs, so the bridge is destroyed
            // only after get has returned or thrown.
            vr = viewResource(uri, config);
            return vr.get(type);
        } finally {
            if (vr != null) {
                destroy(vr);
            }
        }
    }

    public <T> T view(final URI uri, T t, final WebResourceConfig config) {
        ViewResource vr = null;
        try {
            vr = viewResource(uri, config);
            return vr.get(t);
        } finally {
            if (vr != null) {
                destroy(vr);
            }
        }
    }

    //----------------------------------------------
    // Bunch of static path() methods as extensions
    //----------------------------------------------
    public static WebResource path(final WebResource parent, String path, final WebResourceConfig config) {
        // Only the child returned by Jersey is given a filter; the parent's chain is not changed
        // by this call.
        WebResource child = parent.path(path);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    public static WebResource queryParam(final WebResource parent, String key, String value, final WebResourceConfig config) {
        // Works like path, but the child differs from the parent by one added query parameter.
        WebResource child = parent.queryParam(key, value);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    public static WebResource queryParams(final WebResource parent, MultivaluedMap<String, String> params, final WebResourceConfig config) {
        // All entries of the map become query parameters on the child before any filter is added.
        WebResource child = parent.queryParams(params);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    //----------------------------------------------
    // Bunch of static path() methods as extensions
    //----------------------------------------------
    public static ViewResource path(final ViewResource parent, String path, final WebResourceConfig config) {
        // The ViewResource, AsyncWebResource and AsyncViewResource groups below repeat the same
        // three child-and-filter steps for their own types.
        ViewResource child = parent.path(path);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    public static ViewResource queryParam(final ViewResource parent, String key, String value, final WebResourceConfig config) {
        ViewResource child = parent.queryParam(key, value);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    public static ViewResource queryParams(final ViewResource parent, MultivaluedMap<String, String> params, final WebResourceConfig config) {
        ViewResource child = parent.queryParams(params);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    //----------------------------------------------
    // Bunch of static path() methods as extensions
    //----------------------------------------------
    public static AsyncWebResource path(final AsyncWebResource parent, String path, final WebResourceConfig config) {
        AsyncWebResource child = parent.path(path);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    public static AsyncWebResource queryParam(final AsyncWebResource parent, String key, String value, final WebResourceConfig config) {
        AsyncWebResource child = parent.queryParam(key, value);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    public static AsyncWebResource queryParams(final AsyncWebResource parent, MultivaluedMap<String, String> params, final WebResourceConfig config) {
        AsyncWebResource child = parent.queryParams(params);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    //----------------------------------------------
    // Bunch of static path() methods as extensions
    //----------------------------------------------
    public static AsyncViewResource path(final AsyncViewResource parent, String path, final WebResourceConfig config) {
        AsyncViewResource child = parent.path(path);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    public static AsyncViewResource queryParam(final AsyncViewResource parent, String key, String value, final WebResourceConfig config) {
        AsyncViewResource child = parent.queryParam(key, value);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    public static AsyncViewResource queryParams(final AsyncViewResource parent, MultivaluedMap<String, String> params, final WebResourceConfig config) {
        AsyncViewResource child = parent.queryParams(params);
        if (config != null) {
            initOwsmFilter(child, config);
        }
        return child;
    }

    // ------------------------------------
    // Helper methods
    // ------------------------------------

    public static Client create() {
        // Uses the handler-only constructor, so a client from create() never receives an OWSM
        // filter.
        return new Client(createDefaultClientHandler());
    }

    private static ClientHandler createDefaultClientHandler() {
        // Each call builds a new URLConnectionClientHandler, so clients made by the create methods
        // never share a root handler.
        return new URLConnectionClientHandler();
    }

    public static Client create(final ClientConfig cc) {
        // Goes through the config-taking constructor, which installs the OWSM filter when the
        // lookup finds a bridge class.
        return new Client(createDefaultClientHandler(), cc);
    }

    public static Client create(final ClientConfig cc, final IoCComponentProviderFactory provider) {
        return new Client(createDefaultClientHandler(), cc, provider);
    }
}
