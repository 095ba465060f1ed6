package com.ibm.config.shared;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the platform's shared settings, which no registry serves.
 * <p>
 * Reads <code>shared.properties</code> from the config folder named by the system property
 * <code>shared.config</code> (default <code>config</code>, relative to the working directory).
 * A missing key is null.
 */
public class SharedSettings {
    private static SharedSettings instance = null;

    private final String configFS;
    private final Properties properties = new Properties();

    private SharedSettings() {
        configFS = System.getProperty("shared.config", "config");
        try (InputStream in = new FileInputStream(new File(configFS, "shared.properties"))) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read shared.properties in " + configFS, e);
        }
    }

    public static synchronized SharedSettings getInstance() {
        if (instance == null) {
            instance = new SharedSettings();
        }
        return instance;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * @return the URL of a server, key <code>server.&lt;name&gt;</code>
     */
    public String getServer(String name) {
        return getProperty("server." + name);
    }

    /**
     * @return the URL of a shared service, key <code>sharedservice.&lt;id&gt;</code>
     */
    public String getSharedServiceURL(String id) {
        return getProperty("sharedservice." + id);
    }

    /**
     * @return the config folder
     */
    public String getConfigFS() {
        return configFS;
    }
}
