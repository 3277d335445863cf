/*
 * Shows a web page whose title and address come from the starting intent's "title" and "url"
 * extras. The WebView runs scripts with DOM storage, has zoom turned off, and gets the app's
 * shared chrome and view clients before anything loads.
 */
package kr.co.valreto.android.orangefile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

import kr.co.valreto.android.orangefile.common.AppChromeClient;
import kr.co.valreto.android.orangefile.common.AppWebViewClient;

/**
 * 푸시, 서버 즐겨찾기, 메모 페이지를 보여주는 웹 화면
 */
public class OrangeWebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orange_web);

        ((TextView) findViewById(R.id.web_title)).setText(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setVerticalScrollbarOverlay(true);
        webView.setWebChromeClient(new AppChromeClient());
        webView.setWebViewClient(new AppWebViewClient(this));
        // The page loads only after both clients are attached, so the very first page already goes
        // through them.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
