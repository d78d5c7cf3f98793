/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson;

import java.net.http.HttpClient;

/** The controller's proxy settings; the stand-in has none. */
public final class ProxyConfiguration {

    private ProxyConfiguration() {}

    /** A client builder with the proxy settings applied: here the JDK's plain builder. */
    public static HttpClient.Builder newHttpClientBuilder() {
        return HttpClient.newBuilder();
    }
}
