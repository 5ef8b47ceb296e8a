/*
 * Features and properties of one resource made through Client. The config is handed to the OWSM
 * bridge made for that resource, which reads its settings from here.
 */
package weblogic.jaxrs.api.client.config;

import com.sun.jersey.core.util.FeaturesAndProperties;

import java.util.HashMap;
import java.util.Map;

public class WebResourceConfig implements FeaturesAndProperties {

    private final Map<String, Boolean> features = new HashMap<String, Boolean>();
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public Map<String, Boolean> getFeatures() {
        return features;
    }

    public boolean getFeature(String featureName) {
        // An absent feature reads as false
        return Boolean.TRUE.equals(features.get(featureName));
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String propertyName) {
        return properties.get(propertyName);
    }
}
