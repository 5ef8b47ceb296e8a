/*
 * Reads the OWSM client properties, the class-path resource owsm-client.properties, through the
 * thread's context class loader. Each key is a class name; its value names one class, or several
 * separated by commas, loaded by the same class loader.
 */
package weblogic.jaxrs.internal.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PropertyHelper {

    private static final String OWSM_CLIENT_PROPERTIES = "owsm-client.properties";

    private final Properties properties;
    private final ClassLoader loader;

    private PropertyHelper(final Properties properties, final ClassLoader loader) {
        this.properties = properties;
        this.loader = loader;
    }

    /**
     * Without an owsm-client.properties on the class path the helper holds no properties.
     */
    public static PropertyHelper getOWSMClientPropertyHelper() throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = PropertyHelper.class.getClassLoader();
        }
        Properties properties = new Properties();
        InputStream in = loader.getResourceAsStream(OWSM_CLIENT_PROPERTIES);
        if (in != null) {
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        return new PropertyHelper(properties, loader);
    }

    /**
     * The class named under the key, or null when the key is absent.
     */
    public Class getPropertyAsClass(String key) throws ClassNotFoundException {
        String name = properties.getProperty(key);
        return (name == null) ? null : loader.loadClass(name.trim());
    }

    /**
     * The classes named under the key, separated by commas; an empty list when the key is absent.
     */
    public List<Class> getPropertyAsClasses(String key) throws ClassNotFoundException {
        List<Class> classes = new ArrayList<Class>();
        String names = properties.getProperty(key);
        if (names != null) {
            for (String name : names.split(",")) {
                classes.add(loader.loadClass(name.trim()));
            }
        }
        return classes;
    }
}
