package kr.co.valreto.android.orangefile.common;

import android.app.Activity;

/**
 * 웹페이지의 app 브릿지 공통 부모
 */
public class JsBridgeBase {
    /**
     * The activity the bridge works on, shared with subclasses.
     */
    protected Activity activity;

    public JsBridgeBase(Activity activity) {
        this.activity = activity;
    }
}
