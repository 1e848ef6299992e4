package LanveRen;

import javax.net.ssl.X509TrustManager;

/**
 * What checks the server certificates of the driver's HTTPS calls (it can be given to
 * SSLContext.init). TrustStoreSupport chooses which one.
 */
public interface TrustManagerProvider extends X509TrustManager {
}
