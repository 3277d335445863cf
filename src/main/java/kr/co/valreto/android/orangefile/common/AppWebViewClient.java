package kr.co.valreto.android.orangefile.common;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * 앱 웹뷰 공통 클라이언트 : 페이지 이동을 웹뷰 안에서 처리한다.
 */
public class AppWebViewClient extends WebViewClient {
    /**
     * Held for subclasses; this class overrides nothing.
     */
    protected Activity activity;

    public AppWebViewClient(Activity activity) {
        this.activity = activity;
    }
}
