// Stand-in for Android's AndroidHttpClient, from the org.apache.http.legacy platform library that
// Robolectric's android-all lacks. Volley names it in a branch for Android 2.2 and older, which the
// JVM's verifier loads all the same; it is Apache's DefaultHttpClient with the given user agent.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
