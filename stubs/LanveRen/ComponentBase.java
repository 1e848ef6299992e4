package LanveRen;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside network components (the *Component classes in Components.java) whose
 * SSL settings TrustStoreSupport reads and sets. Each is this base: a map of settings reached
 * through config, and the accepted server certificate.
 */
public class ComponentBase {
    private final Map<String, String> settings = new HashMap<>();

    /** "name=value" sets a setting and returns ""; "name" returns its value, or "" when unset. */
    public String config(String text) {
        int eq = text.indexOf('=');
        if (eq < 0) {
            return settings.getOrDefault(text, "");
        }
        settings.put(text.substring(0, eq), text.substring(eq + 1));
        return "";
    }

    /** Accepts the server certificate in the named file. */
    public void setSSLAcceptServerCert(String file) {
        settings.put("SSLAcceptServerCert", file);
    }

    /** Accepts the server certificate given encoded (store type, store, store password, subject). */
    public void setSSLAcceptServerCert(int storeType, String store, String password, String subject) {
        settings.put("SSLAcceptServerCert", storeType + ":" + store);
    }
}
