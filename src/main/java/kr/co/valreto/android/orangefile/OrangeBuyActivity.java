/*
 * Shows the server's purchase page in a WebView and passes the current user id and login state as
 * one encoded query parameter. When offline it loads a bundled error page instead. A bridge lets
 * page scripts open a link in an outside browser, and two header buttons close the screen or
 * reload the page.
 */
package kr.co.valreto.android.orangefile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import java.net.URLEncoder;

import kr.co.valreto.android.orangefile.common.AppChromeClient;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.AppUtil;
import kr.co.valreto.android.orangefile.common.AppWebViewClient;
import kr.co.valreto.android.orangefile.common.JsBridgeBase;
import kr.co.valreto.android.orangefile.common.Logger;
import kr.co.valreto.android.orangefile.common.NetworkUtil;

public class OrangeBuyActivity extends AppCompatActivity {

    private OrangeFileApp orangeApp = null;
    private Context context = null;
    private ImageView backButton = null;
    private ImageView reloadButton = null;
    private String buyUrl = AppUtil.serverUrl + "/mobile/app/orange/orange_buy.org";
    private String queryString = "";

    /**
     * Static, so it refers to the WebView of the most recently created instance; the reload button
     * reaches the page through this field.
     */
    private static WebView buyWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orange_buy);

        AppInitializer.init(this);
        context = this;

        orangeApp = (OrangeFileApp) getApplication();

        buyWebView = (WebView) findViewById(R.id.web_wiew);
        try {
            // The value is AppUtil.encode of "userId|true" or "userId|false", then URL-encoded so
            // it survives as a query value. On any exception queryString stays empty and the bare
            // URL loads.
            queryString = "?app="+URLEncoder.encode(AppUtil.encode(orangeApp.userId+"|"+orangeApp.isLoggedIn()), "UTF-8");
            Logger.log("--------------------------------------------");
            Logger.log("오렌지구매");
            Logger.log("--------------------------------------------");
            Logger.log("User ID : "+orangeApp.userId);
            Logger.log("Login : "+orangeApp.isLoggedIn());
            Logger.log("--------------------------------------------");
        } catch (Exception e) {
            Logger.log("OrangeBuyActivity onCreate Exception : " + e.getMessage());
        }

        if (!NetworkUtil.isConnected(getApplicationContext())) {
            // When offline the bundled error page loads, and the query string is still appended to
            // it.
            buyUrl = "file:///android_asset/error.html";
        }

        /* Environment setup */
        buyWebView.getSettings().setJavaScriptEnabled(true);
        buyWebView.getSettings().setDomStorageEnabled(true);
        buyWebView.getSettings().setBuiltInZoomControls(false);
        buyWebView.getSettings().setSupportZoom(false);
        // Lets pages ask for new windows; how such requests are handled depends on the chrome
        // client set below.
        buyWebView.getSettings().setSupportMultipleWindows(true);
        buyWebView.setVerticalScrollbarOverlay(true);
        buyWebView.addJavascriptInterface(new BuyBridge(this), "app");
        buyWebView.setWebChromeClient(new AppChromeClient());
        buyWebView.setWebViewClient(new AppWebViewClient(this));
        buyWebView.loadUrl(buyUrl + queryString);

        backButton = (ImageView)findViewById(R.id.btn_back);
        reloadButton = (ImageView)findViewById(R.id.btn_reload);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes this activity; it does not step back through the WebView's
                // own history.
                finish();
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyWebView.reload();
            }
        });
    }

    private class BuyBridge extends JsBridgeBase {
        public BuyBridge(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void showInWebBrowser(final String url){
            // Bridge calls arrive off the UI thread, so the intent is started inside
            // runOnUiThread.
            OrangeBuyActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
                    // The page's URL is opened with ACTION_VIEW, and the system picks the app that
                    // handles it.
                    intentBrowser.setData(Uri.parse(url));
                    OrangeBuyActivity.this.startActivity(intentBrowser);
                }
            });
        }
    }
}
