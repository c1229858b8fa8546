/*
 * Looks up backend access data by environment name from a properties resource. The resource is
 * loaded once into a static cache and read as keys of the form "<name>.clientId",
 * "<name>.userName", "<name>.secret" and "<name>.baseUrl". fromName falls back to the default name
 * when the requested one has no clientId.
 */
package app.connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Backend access data of one environment ("integration.live", "integration.live.cn"), read from
 * the resource file server_environments.properties next to this class. An unknown or empty name
 * gives the default environment.
 */
public class ServerEnvironment
{
    public static final String DEFAULT_NAME = "integration.live";
    private static final String RESOURCE = "server_environments.properties";

    /**
     * Filled on the first call to load and never replaced after that.
     */
    private static Properties properties;

    private final String clientId;
    private final String userName;
    private final String secret;
    private final String baseUrl;

    private ServerEnvironment(String name, Properties values) {
        // A key missing from the resource leaves its field null; no check is made here.
        this.clientId = values.getProperty(name + ".clientId");
        this.userName = values.getProperty(name + ".userName");
        this.secret = values.getProperty(name + ".secret");
        this.baseUrl = values.getProperty(name + ".baseUrl");
    }

    public static ServerEnvironment fromName(String name) {
        Properties values = load();
        // Only the clientId key decides the fallback. For example, "staging" with no
        // "staging.clientId" uses the default, and so does "" unless ".clientId" exists.
        if (name == null || values.getProperty(name + ".clientId") == null) {
            name = DEFAULT_NAME;
        }
        return new ServerEnvironment(name, values);
    }

    /**
     * The lock makes concurrent first calls load the resource only once. A failed load leaves the
     * cache null, so the next call tries again.
     */
    private static synchronized Properties load() {
        if (properties == null) {
            Properties values = new Properties();
            // The relative name is resolved in this class's package.
            try (InputStream in = ServerEnvironment.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException("Missing resource " + RESOURCE);
                }
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + RESOURCE, e);
            }
            properties = values;
        }
        return properties;
    }

    /**
     * The mobile app id as a decimal number.
     */
    public String getClientId() {
        return clientId;
    }

    public String getUserName() {
        return userName;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * https base URL ending with '/'.
     */
    public String getBaseUrl() {
        return baseUrl;
    }
}
