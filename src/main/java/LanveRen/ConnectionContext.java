/*
 * Holds one connection's settings bag and logger; getSetting returns the first value stored under
 * a name, matched ignoring case, or null when none.
 */
package LanveRen;

/**
 * The settings and logger of one connection.
 */
public class ConnectionContext {
    private final ConfigBag settings;
    private final Logger logger;

    public ConnectionContext(ConfigBag settings, Logger logger) {
        this.settings = settings;
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getSetting(String name) {
        return settings.get(name);
    }
}
