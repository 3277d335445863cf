package kr.co.valreto.android.orangefile.common;

import android.webkit.WebChromeClient;

/**
 * 앱 웹뷰 공통 크롬 클라이언트
 */
public class AppChromeClient extends WebChromeClient {
}
