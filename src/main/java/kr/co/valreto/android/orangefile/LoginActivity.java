/*
 * Shows the server's login page in a WebView and exposes a bridge named app to its JavaScript.
 * When the page calls setAppLoginAccount, the account is saved to preferences and to the shared
 * OrangeFileApp and marked logged in. The intro screen then starts again, re-runs its checks and
 * can now route to the main screen.
 */
package kr.co.valreto.android.orangefile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import kr.co.valreto.android.orangefile.common.AppChromeClient;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.AppUtil;
import kr.co.valreto.android.orangefile.common.AppWebViewClient;
import kr.co.valreto.android.orangefile.common.JsBridgeBase;
import kr.co.valreto.android.orangefile.common.Logger;

public class LoginActivity extends AppCompatActivity {

    /**
     * Built from AppUtil.serverUrl when the activity object is constructed.
     */
    private String loginUrl = AppUtil.serverUrl + "/mobile/app/login.org";
    private Context context;
    private WebView webView;
    private static final Class<?> introActivityClass = IntroActivity.class;
    OrangeFileApp orangeApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;
        // Preferences are set up before the page loads, since the bridge's putString calls depend
        // on them.
        AppInitializer.init(this);
        orangeApp = (OrangeFileApp) getApplication();

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);

        webView.setVerticalScrollbarOverlay(true);
        // Page scripts reach LoginBridge as window.app, and only its @JavascriptInterface methods
        // can be called.
        webView.addJavascriptInterface(new LoginBridge(this), "app");
        webView.setWebChromeClient(new AppChromeClient());
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.loadUrl(loginUrl);
    }

    private class LoginBridge extends JsBridgeBase {
        public LoginBridge(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void setAppLoginAccount(final String userId, final String userPw, final String autoLogin, final String extra) {
            try {
                Logger.log("-----------------------------------------------");
                Logger.log("setAppLoginAccount                             ");
                Logger.log("-----------------------------------------------");
                Logger.log("User ID : "+userId);
                Logger.log("User PW : ****");
                Logger.log("Auto Login : "+autoLogin);
                Logger.log("Extra : "+extra);
                Logger.log("Extra : "+AppUtil.decode(extra));
                Logger.log("-----------------------------------------------");

                AppInitializer.putString("USER_ID", userId);
                // The password is saved in AppUtil.encode form, which IntroActivity later sends
                // unchanged, while the in-memory userPw keeps the value as passed in.
                AppInitializer.putString("USER_PW", AppUtil.encode(userPw));
                AppInitializer.putString("USER_LOGIN", "1");
                AppInitializer.putString("AUTO_LOGIN", autoLogin);
                // extra arrives encoded and is saved decoded. A decoded value with fewer than two
                // pipe-separated fields throws into the catch, which only logs, so the screen
                // stays open.
                AppInitializer.putString("USER_EXTRA", AppUtil.decode(extra));

                String[] userArray = AppUtil.decode(extra).split("\\|");

                orangeApp.userId = userId;
                orangeApp.userPw = userPw;
                orangeApp.autoLogin = autoLogin;
                orangeApp.adultFlag = userArray[0];
                orangeApp.level = userArray[1];
                orangeApp.setLoggedIn(true);

                // Returns to IntroActivity, whose goToNextScreen sees isLoggedIn true and opens
                // the main screen unless an update dialog comes first.
                Intent intent = new Intent(LoginActivity.this.getApplicationContext(), introActivityClass);
                LoginActivity.this.startActivity(intent);
                LoginActivity.this.finish();

            } catch (Exception ex) {
                Logger.log(ex.getMessage());
            }
        }
    }
}
