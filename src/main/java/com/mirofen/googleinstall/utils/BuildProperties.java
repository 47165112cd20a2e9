/*
 * Loads the key/value pairs of /system/build.prop into a Properties object and answers lookups
 * from it. Each getInstance call reads the file again. A missing or unreadable file surfaces as
 * IOException to the caller.
 */
package com.mirofen.googleinstall.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The system's build properties, read from /system/build.prop.
 */
public class BuildProperties {

    private final Properties properties = new Properties();

    private BuildProperties() throws IOException {
        InputStream in = new FileInputStream(new File("/system/build.prop"));
        try {
            // The stream is closed in finally even when load throws.
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public static BuildProperties getInstance() throws IOException {
        return new BuildProperties();
    }

    public boolean containsKey(final Object key) {
        return properties.containsKey(key);
    }

    public String getProperty(final String name) {
        return properties.getProperty(name);
    }
}
