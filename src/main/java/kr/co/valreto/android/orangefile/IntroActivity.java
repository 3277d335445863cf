/*
 * Runs the startup screen. It reads device and package details, then, when the network is up,
 * sends two server requests at once: one asks for the saved account's login state and the latest
 * published version, the other for folder ban and replace lists. Their results fill the shared
 * OrangeFileApp. A Timer polls once a second until both response flags are set, then, on the UI
 * thread, either shows an update dialog or forwards to the main or login screen. Without a network
 * it skips both requests and opens the main screen. createPollingTask must run before
 * startIntroFlow, which schedules the task it builds.
 */
package kr.co.valreto.android.orangefile;

import cz.msebera.android.httpclient.Header;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.valreto.android.orangefile.crypto.CipherUtil;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.AppUtil;
import kr.co.valreto.android.orangefile.common.FileUtils;
import kr.co.valreto.android.orangefile.common.HttpClient;
import kr.co.valreto.android.orangefile.common.Logger;
import kr.co.valreto.android.orangefile.common.NetworkUtil;

import org.json.JSONObject;

/**
 * Holds per-launch state: two completion flags written by the HTTP callbacks and read on the Timer
 * thread, plus the installed version used for the update check.
 */
public class IntroActivity extends AppCompatActivity {

    /**
     * Destinations chosen by goToNextScreen and by the offline branch of startIntroFlow.
     */
    private static final Class<?> mainActivityClass = MainActivity.class;
    private static final Class<?> loginActivityClass = LoginActivity.class;

    /**
     * Process-wide Application object, assigned in onCreate before any other method reads it;
     * every result below is written into it so later screens can read it.
     */
    private OrangeFileApp orangeApp;

    /*
     * Waits until both server requests have finished
     */
    private TimerTask checkTask;

    /* 
     * Flag: user successfully logged in.
     */
    private boolean loginSuccess = false;

    /*
     * Login info response received
     */
    private boolean responseReceived = false;

    /*
     * Get ban folder and replace data
     */
    private boolean banChecked = false;

    /*
     * Current Version Name and Code
     */
    private String currentVersionName = "";
    /**
     * Starts at 1 so that, if the package lookup in loadVersionInfo fails, any server version code
     * above 1 still brings up the update dialog.
     */
    private int currentVersionCode = 1;

    /*
     * Intro thread loader
     */
    Timer timer =  new Timer();

    /* 
     * Native Methods
     */
    public native String getJNIString();

    static {
        // Must succeed before saveSecureKey can call the native getJNIString; a failure here stops
        // the class from initialising at all.
        System.loadLibrary("OrangeFile");
    }

    /*
     * First Intro Screen
     */
    private void startIntroFlow() {
        // Both requests are sent without waiting. Their callbacks only set flags, and the task
        // scheduled below decides what to do once both flags are true.
        if (NetworkUtil.isConnected(getApplicationContext())) {
            requestLoginInfo();
            requestBanInfo();
            // First check after one second, then one check every second. Timer.schedule throws
            // IllegalStateException if this timer or task was already used, so this runs at most
            // once per activity instance.
            timer.schedule(checkTask, 1000, 1000);
        }
        else {
            Toast.makeText(IntroActivity.this, "네트워크 접속이 원활하지 않습니다.", Toast.LENGTH_LONG).show();
            // Offline, the login and update checks are skipped and the main screen opens whatever
            // the login state.
            Intent intent = new Intent(getApplicationContext(), mainActivityClass);
            startActivity(intent);
            finish();
        }
    }

    /*
     * Creates the task that waits for both responses and checks the version
     */
    private void createPollingTask() {
        // Runs on the Timer's own background thread, so the dialog and the navigation are posted
        // back with runOnUiThread.
        checkTask = new TimerTask() {
            @Override
            public void run() {
                // Each request sets its flag on success and on failure, so this condition is
                // eventually met even when requests fail; until then each tick does nothing.
                if (responseReceived && banChecked) {
                    if (timer != null) {
                        // Cancelling stops further ticks, so the dialog or the navigation below is
                        // posted only once.
                        timer.cancel();
                    }

                    // Compares integer version codes. For example, a server value of "12" against
                    // an installed code of 11 shows the dialog, while "11" goes straight on.
                    // Unless the login reply set it, latestVersion holds the OrangeFileApp default
                    // "1".
                    if (Integer.parseInt(orangeApp.latestVersion) > currentVersionCode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog();
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goToNextScreen();
                            }
                        });
                    }
                }
            }
        };
    }

    /*
     * 앱 로그인 유무 및 알림데이터 가져오기
     */
    private void requestLoginInfo() {

        RequestParams params = new RequestParams();
        String appCode = AppUtil.getAppCode();

        /**
         * userId = USER ID
         * userPw = USER PW
         * autoLogin = AUTO LOGIN FLAG
         * userExtra = EXTRA INFO
         */
        String userId = AppInitializer.getString("USER_ID", "");
        // USER_PW holds whatever LoginActivity saved, which is the AppUtil.encode form of the
        // password, not the typed text.
        String userPw = AppInitializer.getString("USER_PW", "");
        String autoLogin = AppInitializer.getString("AUTO_LOGIN", "0");
        String userExtra = AppInitializer.getString("USER_EXTRA", "");

        // USER_EXTRA is the pipe-separated value saved at login; its first two fields restore
        // adultFlag and level before the server replies.
        if (!userExtra.equals("")) {
            String[] userArray = userExtra.split("\\|");
            orangeApp.adultFlag = userArray[0];
            orangeApp.level = userArray[1];
            Logger.log("orangeFileApp.adult : "+orangeApp.adultFlag);
            Logger.log("orangeFileApp.level : "+orangeApp.level);
        }

        // The payload is one pipe-delimited string, such as userdata|appCode|id|storedPw|0, passed
        // through AppUtil.encode before it is sent.
        String action = "userdata" + "|" + appCode+ "|" + userId + "|" + userPw + "|" + autoLogin;
        params.put("action", AppUtil.encode(action));

        HttpClient.post("/mobile/app/app.org", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    // The decoded result is split on '|'. Field 0 must echo the app code, field 1
                    // is S on success, 2 is a token, 3 a count and 4 a comma-separated version
                    // triple.
                    String result = response.getString("result");
                    result = AppUtil.decode(result);
                    Logger.log(result);

                    String[] data = result.split("\\|");

                    if (data.length > 4) {
                        Logger.log(result);
                    }

                    // A reply carrying a different app code leaves the shared fields untouched but
                    // still marks the response as received.
                    if (data[0].equals(appCode)) {
                        if (data[1].equals("S")) {

                            /**
                             * 로그인 정보 저장.
                             */
                            loginSuccess = true;
                            AppInitializer.putString ("USER_LOGIN", "1");
                            // Field 3 is parsed only on success; a non-numeric value throws into
                            // the catch, which skips the token and version fields below.
                            orangeApp.orangeCount = Integer.parseInt(data[3]);
                        }
                        else {
                            AppInitializer.putString ("USER_LOGIN", "0");
                        }
                        orangeApp.userId = userId;
                        orangeApp.userPw = userPw;
                        orangeApp.autoLogin = autoLogin;

                        orangeApp.serverToken = data[2];

                        /**
                         * 데이터 갱신을 위한  데이터 (버전코드/버전명/강제여부)
                         */
                        String updateData = data[4];
                        // Field 4 reads as code,name,flag. For example, "12,1.2.0,1" gives
                        // latestVersion 12, latestVersionName 1.2.0 and forceUpdate 1.
                        String[] appData = updateData.split("\\,");
                        orangeApp.latestVersion = appData[0];                   // Version Code
                        orangeApp.latestVersionName = appData[1];           // Version Name
                        orangeApp.forceUpdate = appData[2];                  // Force Update Flag
                    }
                    // Set on every path, including the catch and onFailure, so the polling task is
                    // not left waiting on this request.
                    responseReceived = true;
                } catch (Exception e) {
                    Logger.log("Http Client Exception : " + e.getMessage());
                    responseReceived = true;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                /**
                 * Error 발생된 경우
                 */
                responseReceived = true;
                Logger.log("Status Code:" + statusCode);
                Logger.log("Error:" + t.getMessage());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                // Sends the JSON-error form into the string form, so both kinds of failure set the
                // flag and log the same way.
                onFailure(statusCode, headers, (String) null, t); // no reply at all, e.g. the service is unreachable
            }
        });
    }

    /*
     * 차단폴더와 치환폴더가 있을경우 가져오기
     */
    private void requestBanInfo() {

        RequestParams params = new RequestParams();
        // Unlike requestLoginInfo, the action here is plain text, without AppUtil.encode.
        params.put("action", "ban");

        HttpClient.post("/mobile/app/app2.org", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    // Each field passes through FileUtils.trimOrEmpty; an empty result falls back
                    // to the bundled asset list or to the default size below.
                    String banFolder = FileUtils.trimOrEmpty ((String) responseBody.get("OrangeFileBox_BanFolder"));
                    String replaceFolder = FileUtils.trimOrEmpty ((String) responseBody.get("OrangeFileBox_Replace"));
                    String freeSize = FileUtils.trimOrEmpty ((String) responseBody.get("FREE_FILESIZE"));

                    if (banFolder.equals("")) {
                        banFolder = readBanFolderFile ();
                    }
                    if (replaceFolder.equals("")) {
                        replaceFolder = readReplaceFile ();
                    }
                    if (freeSize.equals("")) {
                        freeSize = defaultFileSize ();
                    }

                    // These calls append to the OrangeFileApp lists rather than replace them, and
                    // the parsing rules in addBanFolders and addReplaceList decide how entries are
                    // stored.
                    orangeApp.addBanFolders(banFolder);
                    orangeApp.addReplaceList(replaceFolder);
                    orangeApp.freeFileSize = freeSize;
                    // downCode is set only from a successful reply; the fallback paths keep
                    // whatever value it already had.
                    orangeApp.downCode = (String) responseBody.get("DOWNCODE_NEW");
                    banChecked = true;
                } catch (Exception e) {
                    // Any parse failure, such as a missing key (JSONException) or a non-string
                    // value (ClassCastException), loads the bundled lists and the default size. It
                    // also sends the login request again before marking this request done.
                    orangeApp.addBanFolders(readBanFolderFile ());
                    orangeApp.addReplaceList(readReplaceFile ());
                    orangeApp.freeFileSize = defaultFileSize ();
                    requestLoginInfo ();
                    banChecked = true;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                /**
                 * Error 발생된 경우
                 */
                banChecked = true;
                Logger.log("Status Code:" + statusCode);
                Logger.log("Error:" + t.getMessage());
                // Uses the same bundled fallbacks as the parse-error path but does not send the
                // login request again.
                orangeApp.addBanFolders(readBanFolderFile ());
                orangeApp.addReplaceList(readReplaceFile ());
                orangeApp.freeFileSize = defaultFileSize ();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, t); // no reply at all, e.g. the service is unreachable
            }
        });
    }

    /*
     * Read the local banned folder list
     */
    private String readBanFolderFile (){
        // Reads a text asset bundled with the app; used whenever the server sends no ban list or
        // the request fails.
        return FileUtils.readAssetText ("OrangeFileBox_BanFolder.txt", IntroActivity.this);
    }

    /*
     * Read the local replace list
     */
    private String readReplaceFile (){
        return FileUtils.readAssetText ("OrangeFileBox_Replace.txt", IntroActivity.this);
    }

    /*
     * Default free file size
     */
    private String defaultFileSize (){
        // Fallback for freeFileSize when the server sends none, kept as a string like the server
        // value.
        return "1097152";
    }

    /**
     * Move to the next screen after intro.
     */
    private void goToNextScreen() {
        Intent intent;
        // Opens the main screen when the server accepted the saved login and auto-login is "1", or
        // when a login is already recorded in OrangeFileApp, as right after LoginActivity sets it.
        // Otherwise the login page opens.
        if ((loginSuccess && AppInitializer.getString("AUTO_LOGIN", "0").equals("1")) || orangeApp.isLoggedIn()) {
            orangeApp.setLoggedIn (true);
            intent = new Intent(getApplicationContext(), mainActivityClass);
        } else {
            intent = new Intent(getApplicationContext(), loginActivityClass);
        }
        startActivity(intent);
        // Cancelling here as well covers arrival from the update dialog's later button.
        if (timer != null) {
            timer.cancel();
        }
        finish();
    }

    /**
     * 업데이트가 필요한 경우 다이얼로그로 알린다.
     */
    private void showUpdateDialog () {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("업데이트 안내");
            // Html.fromHtml turns the <br /> tags into line breaks in the message.
            dialogBuilder.setMessage(Html.fromHtml ("오렌지파일앱 최신버전이 있습니다.<br />업데이트 후 이용해주세요.<br /><br />-현재버전 : "+currentVersionName+"<br />-최신버전 : "+orangeApp.latestVersionName));
            // Cannot be cancelled, so back presses and outside taps do not dismiss it; the user
            // must pick a button.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens this package's store listing through the market scheme, then finishes
                    // the intro.
                    intent.setData(Uri.parse("market://details?id=kr.co.valreto.android.orangefile"));
                    startActivity(intent);
                    dialog.dismiss();
                    finish();
                }
            });

            // forceUpdate "1" offers only an exit button; any other value offers a later button
            // that goes on to the next screen with the installed version.
            if (orangeApp.forceUpdate.equals("1")) {
                dialogBuilder.setNegativeButton("종료", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            } else {
                dialogBuilder.setNegativeButton("나중에", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToNextScreen();
                    }
                });
            }
            dialogBuilder.create().show();
        } catch (Exception e) { Logger.log(e.getMessage()); }
    }

    /**
     * 보안 key생성
     */
    private void saveSecureKey () {
        try {
            // CipherUtil.generateKey turns the native string into a key, which is stored under
            // SECURE_KEY; any failure is only logged, and the stored value stays as it was.
            String mKey = getJNIString() ;
            AppInitializer.putString("SECURE_KEY", CipherUtil.generateKey(mKey));
        } catch (Exception e) {
            Logger.log("checkSecureKey" + e.getMessage());
        }
    }

    /**
     * 버전코드 및 버전명 가져오기
     */
    private void loadVersionInfo () {
        try {
            // currentVersionCode is the int the polling task compares with the server code; both
            // values are also saved in preferences.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            currentVersionName = packageInfo.versionName; // 버전명
            currentVersionCode = packageInfo.versionCode; //버전코드
            Logger.log("VersionName : "+currentVersionName+"\nVersionCode : "+currentVersionCode);
            AppInitializer.putString("VERSION_NAME", currentVersionName);
            AppInitializer.putString("VERSION_CODE", String.valueOf(currentVersionCode));

        } catch (PackageManager.NameNotFoundException exception) { }
    }

    /**
     * 다운로드 경로 가져오기
     */
    private String ensureDownloadPath () {
        // Returns the saved path. On first run it builds one under FileUtils.getStoragePath(false)
        // and saves it so later launches reuse it.
        String downloadPath = AppInitializer.getString("DOWNLOAD_PATH", "");
        if ("".equals(downloadPath)) {
            downloadPath = FileUtils.getStoragePath(false) + "/Orangefile";
            AppInitializer.putString("DOWNLOAD_PATH", downloadPath);
        }

        return downloadPath;
    }

    /**
     * 전화번호 얻어오기
     */
    private String readPhoneNumber () {
        try {
            // Without READ_PHONE_STATE it stores "0" under that key and returns an empty string;
            // it does not ask for the permission.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                AppInitializer.putString("READ_PHONE_STATE", "0");
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // A +82 prefix becomes a leading 0, so +8210... turns into 010.... A null number
                // throws here, and the catch returns an empty string.
                String phoneNumber = telephonyManager.getLine1Number().replace("+82", "0");
                orangeApp.phoneNumber = phoneNumber;
                Logger.log("PHONE NUMBER : " + phoneNumber);
                return phoneNumber;
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    /**
     * 안드로이드 IMEI  얻어오기
     */
    private String readImei () {
        try {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                AppInitializer.putString("READ_PHONE_STATE", "0");
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // Any exception from the telephony lookup is caught and returns an empty string.
                String IMEINumber = telephonyManager.getDeviceId();
                orangeApp.imei = IMEINumber;
                Logger.log("IMEINumber : " + IMEINumber);
                return IMEINumber;
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        /**
         * 오렌지파일앱  초기 객체 생성
         */
        orangeApp = (OrangeFileApp) getApplication();
        // Each reader also writes its result into orangeApp itself, so the later bare calls in
        // onCreate write the same fields again.
        orangeApp.phoneNumber = readPhoneNumber();
        orangeApp.imei = readImei();

        /**
         * 오레지파일 전반적으로 관리할 쉐어드 prefs
         */
        AppInitializer.init(this);

        /**
         * secure value create
         */
        saveSecureKey();

        /**
         * 앱 버전 저장
         * current version name and version code read
         */
        loadVersionInfo();

        /*
         * 전화번호 얻기
         */
        readPhoneNumber();

        /**
         * get IMEI number 
         */
        readImei();

        /**
         * 기본값 다운로드 경로 가져오기
         */
        orangeApp.downloadPath = ensureDownloadPath();

        /**
         * 업데이트 체크 작업 생성
         */
        createPollingTask();

        /**
         * Intro 실행
         */
        startIntroFlow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling task if the activity is destroyed before both responses arrive, so no
        // dialog or navigation is posted afterwards.
        timer.cancel();
    }
}
