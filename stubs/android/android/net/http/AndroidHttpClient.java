// Stand-in for android.net.http.AndroidHttpClient (gone from android-all 35): a thread-safe
// client that hands on to Apache HttpClient 4.5, whose params (timeouts) it honours.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
        super(new PoolingClientConnectionManager());
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
