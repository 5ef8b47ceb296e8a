/*
 * Contract for building a Jersey client filter from client features and properties, plus a
 * teardown hook.
 */
package weblogic.jaxrs.internal.api.client;

import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.util.FeaturesAndProperties;

public interface InternalOWSMBridge {
	public ClientFilter init(FeaturesAndProperties featuresAndProperties);
	public void destroy();
}
