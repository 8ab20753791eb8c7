package org.galvirio.ccs.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Finds the resources a program starts with: a name is the file at that path where one exists,
 * else a resource at the root of the class path of the given class ("/a.xml" and "a.xml" alike).
 */
public class BootstrapResourceUtils {

    private BootstrapResourceUtils() {
    }

    /**
     * @return the resource's stream, or null when there is none
     */
    public static InputStream getBootstrapResource(String name, Class<?> caller) {
        // A file at this path wins over a class-path resource of the same name; a relative path is
        // taken from the working directory.
        File file = new File(name);
        try {
            if (file.isFile()) {
                return new FileInputStream(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Class loader names carry no leading slash, so "/a.xml" is looked up as "a.xml".
        return caller.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    }

    /**
     * @return the properties of the resource, empty when there is none
     */
    public static Properties getBootstrapProperties(String name, Class<?> caller) {
        Properties properties = new Properties();
        // A null stream is allowed here: try-with-resources skips closing it, and the properties
        // stay empty.
        try (InputStream in = getBootstrapResource(name, caller)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public static Set<Object> getAllKeysInProperties(Properties properties) {
        // A copy, so changing the set leaves the properties untouched.
        return new HashSet<>(properties.keySet());
    }
}
