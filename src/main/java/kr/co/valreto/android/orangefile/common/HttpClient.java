package kr.co.valreto.android.orangefile.common;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.concurrent.Executors;

public class HttpClient {

    /**
     * One client for the whole app. With the single thread, requests run in the order they were
     * posted.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    // loopj shares one HttpContext among all requests; run them one at a time so that
    // none reads another's released connection ("Connection has been shut down").
    static {
        client.setThreadPool(Executors.newSingleThreadExecutor());
    }

    public static void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        // The path is appended to serverUrl as is, so it has to start with "/".
        client.post(AppUtil.serverUrl + path, params, handler);
    }
}
