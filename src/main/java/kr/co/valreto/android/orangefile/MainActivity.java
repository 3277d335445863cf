/*
 * Runs the app's main tabbed screen and turns incoming launch intents into download-queue entries
 * or push-message pages. A deep-link URI carries encoded user info (app) and an encoded file list
 * (data). A push intent carries app_caller 0 plus title, text, url and extra. On a cold start,
 * handleIntent saves either kind as an APP_TODO JSON string and finishes; a later onCreate replays
 * it. Otherwise processDownloadParams fills the app's login fields and writes DownloadItems into
 * DownloadDatabase, and changeFrame shows one of four tabs. onCreate must assign titleText,
 * instance and the listeners before any intent is handled, and it starts a one-second timer that
 * redraws the orange count and free space.
 */
package kr.co.valreto.android.orangefile;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.AppUtil;
import kr.co.valreto.android.orangefile.common.FileUtils;
import kr.co.valreto.android.orangefile.common.HttpClient;
import kr.co.valreto.android.orangefile.common.Logger;
import kr.co.valreto.android.orangefile.common.NetworkUtil;
import kr.co.valreto.android.orangefile.database.DownloadDatabase;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    OrangeFileApp app;
    /**
     * Assigned in onCreate before any intent handling. HTTP callbacks, click listeners and
     * onActivityResult use it as the activity context because inside anonymous classes `this` is
     * not the activity.
     */
    public static MainActivity instance;
    /**
     * Selected tab: 1 channel/home, 2 download, 3 cooperation, 4 storage folder. changeFrame and
     * the tab listeners write it, and onBackPressed reads it.
     */
    public static int currentTab;
    /**
     * Opened and closed around each batch of items in processDownloadParams.
     */
    private DownloadDatabase downloadStore;
    /**
     * Created on the first visit to the home tab and then reused, so its searchShown and
     * serverShown flags survive tab switches and decide which home frame reappears.
     */
    MainWebController bookmarkTab = null;
    private TextView titleText;
    private TextView storageSizeText;
    private LinearLayout orangeLayout;
    private TextView myOrangeText;
    public ImageView settingButton;
    private ImageView topLeftImage;
    /**
     * Static, so one timer thread is shared by every instance of this activity. The exit
     * confirmation cancels it and sets it to null.
     */
    private static Timer refreshTimer = new Timer();
    /**
     * Timer tasks run on the timer's own thread, so view updates are posted through this handler
     * instead of touching views directly.
     */
    private static Handler uiHandler = new Handler();
    /**
     * Kept so onDestroy can cancel this instance's task while the shared timer keeps running.
     */
    private TimerTask refreshTask;

    /* 미처리된 푸시/다운로드 인텐트 처리 */
    private void handleIntent(Intent intent, boolean onCreate) {
        AppInitializer.getString("AUTO_LOGIN", "0");

        if(onCreate){
            Logger.log("-----> Call onCreate");
            if (intent == null) return;
            // A non-null data URI means a deep-link download request; otherwise only a push extra
            // is considered.
            Uri uri = intent.getData();

            // The pending action is serialized as JSON into AppInitializer so it outlives this
            // instance. onCreate parses the same keys (type, app, data, app_* fields) on a later
            // start.
            org.json.simple.JSONObject appTodo = new org.json.simple.JSONObject ();
            boolean todo = false;
            try {
                if (uri != null){
                    appTodo.put("type", "download");
                    // app and data are stored still encoded; processDownloadParams decodes them
                    // when the action is replayed.
                    appTodo.put("app", uri.getQueryParameter("app"));
                    appTodo.put("data", uri.getQueryParameter("data"));
                    AppInitializer.putString("APP_TODO", appTodo.toString());
                    todo = true;
                } else {
                    // The default of -1 covers intents without the extra; only the value 0 counts
                    // as a push.
                    int caller = intent.getIntExtra("app_caller", -1);
                    if (caller == 0) {
                        String title = intent.getStringExtra("app_title");
                        String text = intent.getStringExtra("app_text");
                        String subText = intent.getStringExtra("app_subtext");
                        String url = intent.getStringExtra("app_url");
                        String extra = intent.getStringExtra("app_extra");
                        appTodo.put("type", "push");
                        appTodo.put("app_title", title);
                        appTodo.put("app_text", text);
                        appTodo.put("app_subtext", subText);
                        appTodo.put("app_url", url);
                        appTodo.put("app_extra", extra);
                        AppInitializer.putString("APP_TODO", appTodo.toString());
                        todo = true;
                    }
                }
            } catch (Exception ex){}

            // With a stored action, this instance hands off to PermissionActivity and finishes
            // without showing a tab. The stored JSON is what a later onCreate picks up.
            if (todo){
                Intent i = new Intent(getApplicationContext(), PermissionActivity.class);
                startActivity(i);
                finish();
                return;
            } else {
                // Clearing the key here keeps an old action from being replayed on the next start.
                AppInitializer.putString("APP_TODO", "");
            }

            if (!onCreate) return;

            // A plain launch with nothing to do opens the download tab.
            changeFrame(findViewById(R.id.btn_menu_download));
        } else {
            Logger.log("-----> Call onNewIntent");
            if (intent == null) return;
            /* 푸시메시지를 통한 메시지 */
            Uri uri = intent.getData();
            // Without a URI only a push (app_caller 0) is acted on; any other intent returns with
            // no change.
            if (uri == null){
                Logger.log("MainActivity processIntent Uri null");
                /* 푸시 */
                int caller = intent.getIntExtra("app_caller", -1);
                if (caller != 0) {
                    return;
                }

                String title = intent.getStringExtra("app_title");
                String text = intent.getStringExtra("app_text");
                String subText = intent.getStringExtra("app_subtext");
                String url = intent.getStringExtra("app_url");
                String extra = intent.getStringExtra("app_extra");
                //오랜지에서 주체로 보내온 푸시 건은 OrangeWebActivity로 로딩처리
                Intent webIntent = new Intent(getApplicationContext(), OrangeWebActivity.class);
                // For a memo push, the sent URL is replaced by the memo-receive page. USER_EXTRA
                // is read as "server|folder". With USER_ID "kim" and USER_EXTRA "s1|f2", the
                // payload is "kim|true|s1|f2", which is then encoded by AppUtil and URL-encoded
                // into the app parameter. An empty USER_EXTRA gives "kim|true||".
                if ("memo".equalsIgnoreCase(extra)){
                    String usrId = AppInitializer.getString("USER_ID", "");
                    String values = AppInitializer.getString("USER_EXTRA", "");
                    String server = "", folder = "";
                    if (!values.equals("")){
                        String[] tmps = values.split("\\|");
                        server = tmps[0]; folder = tmps[1];
                    }
                    StringBuffer sbEnc = new StringBuffer();
                    sbEnc.append(usrId).append("|").append("true")
                            .append("|").append(server).append("|")
                            .append(folder);
                    String urlStr = NetworkUtil.encodeUrl(AppUtil.encode(sbEnc.toString()));
                    url = AppUtil.serverUrl + "/mobile/app/myorange/memo_receive.org?app=" + urlStr;
                    title = "받은메모";
                }
                webIntent.putExtra("title", title);
                webIntent.putExtra("url", url);

                // A null or empty URL opens nothing. Request code 2 makes onActivityResult switch
                // to the download tab when the page returns RESULT_OK.
                if (url != null && !url.equals(""))
                    startActivityForResult(webIntent, 2);
                return;
            }
            Logger.log("MainActivity processIntent Uri is not null");
            // On this path the deep link is processed directly, with no PermissionActivity detour,
            // and the download tab is shown afterwards.
            processDownloadParams(uri.getQueryParameter("app"),
                    uri.getQueryParameter("data"));

            changeFrame(findViewById(R.id.btn_menu_download));
        }
    }

    /**
     * what 1 shows msg.obj as a toast through DownloadController; what 2 refreshes the orange
     * count from the server. Any other code is ignored.
     */
    public void handleUiMessage(Message msg){
        if (msg.what == 1){
            DownloadController.showToast((String)msg.obj);
        }else if (msg.what == 2){
            fetchOrangeStatus();
        }
    }

    /**
     * userData decodes to "id|pw|adultFlag|level|orangeCount|..." and needs at least six tokens,
     * though tokens[5] is not read here. items is a '>'-separated list of encoded entries. Each
     * entry decodes to "serverInfo>fileInfo". Any exception in parsing or storing is caught once
     * at the bottom and only logged.
     */
    public void processDownloadParams(String userData, String items){
        try {
            String userInfo = AppUtil.decode(userData);

            String[] tokens = userInfo.split("\\|");
            // With too few tokens, a non-cancelable dialog is shown whose only button ends the
            // process, so nothing is stored.
            if (tokens.length < 6) {
                /* 파라미터 정보 오류 메시지 */
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("실행에러");
                dialog.setMessage(Html.fromHtml("파라미터정보가 올바르지 않습니다."));
                dialog.setCancelable(false);
                dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The started and ready flags are cleared before the process is killed; a
                        // failure there is ignored so the kill still happens.
                        OrangeFileApp appCtx = (OrangeFileApp) getApplication();
                        try {
                            appCtx.setStarted(false);
                            appCtx.ready = false;
                        } catch (Exception e) {

                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.create().show();

                return;
            }

            app.userId = tokens[0];
            app.userPw = tokens[1];
            app.adultFlag = tokens[2];
            app.level = tokens[3];
            // A non-numeric count throws here and aborts the method. The four fields set just
            // above keep their new values, but the login flag and preferences are not written.
            app.orangeCount = Integer.parseInt(tokens[4]);
            app.setLoggedIn(true);

            // Persisting USER_ID lets fetchOrangeStatus, sendPushRegistration and the memo URL use
            // it on later runs. The password is stored only in AppUtil-encoded form.
            AppInitializer.putString("USER_ID", tokens[0]);
            AppInitializer.putString("USER_PW", AppUtil.encode(tokens[1]));
            AppInitializer.putString("USER_LOGIN", "1");
            AppInitializer.putString("AUTO_LOGIN", "1");

            ArrayList<DownloadItem> files = new ArrayList<DownloadItem>();
            // Empty segments, such as one left by a leading or trailing '>', are skipped in the
            // loop.
            String[] tmps = items.split("\\>");

            for (int i = 0; i < tmps.length; i++){
                if (tmps[i].equals("")) continue;
                String line = AppUtil.decode(tmps[i]);
                // The split happens at the first '>' of the decoded line. If there is none,
                // indexOf returns -1 and substring throws, which abandons the whole batch through
                // the outer catch.
                int pos = line.indexOf(">");
                String serverInfo = line.substring(0, pos);
                String fileInfo = line.substring(pos + 1);

                // serverInfos index 0 is not read. Indexes 1 to 6 are user, nick, folder, ip, port
                // and folder attribute. fileInfos holds name, size and orange cost. For example,
                // "a.mp4|1024|3" gives fileName a.mp4, fileSize "1024" and orange 3.
                String[] serverInfos = serverInfo.split("\\|");
                String[] fileInfos = fileInfo.split("\\|");

                DownloadItem item = new DownloadItem();
                // An empty user field means the file belongs to the user who just logged in.
                item.userId = serverInfos[1].equals("") ? app.userId : serverInfos[1];
                item.serverNick = serverInfos[2];
                item.folder = serverInfos[3];
                item.serverIp = serverInfos[4];
                item.serverPort = serverInfos[5];
                item.folderAttr = serverInfos[6];
                item.fileName = fileInfos[0];
                item.fileSize = fileInfos[1];
                item.orange = Integer.parseInt(fileInfos[2]);
                item.icon = AppUtil.getFileIcon(item.fileName);
                // Only a fourth file field marks a cooperation item. Its value becomes both extra
                // and hash, and note "C". With "a.mp4|1024|3|h9", hash is "h9".
                if (fileInfos.length > 3){
                    item.extra = fileInfos[3];
                    item.coop = true;
                    item.note = "C";
                    item.hash = item.extra;
                }
                files.add(item);
            }

            if (downloadStore != null){
                downloadStore.open();

                for (int i = 0; i < files.size(); i++){
                    Toast toast = null;

                    DownloadItem item = files.get(i);
                    // Items are looked up by file name only, so two entries with the same name
                    // from different servers count as one.
                    int status = downloadStore.getStatus(item.fileName);
                    /*
                        status가 0:파일없음, 1:다운로드파일, 2:저장폴더파일
                     */
                    if (status == 0){

                        try {
                            // A file already present on disk is recorded with owner "R" and at
                            // once moved to status 2, so it lands in the saved list without being
                            // downloaded.
                            if (!FileUtils.isFileExist(item.fileName)){
                                downloadStore.insertItem(item);
                                toast = Toast.makeText(this, item.fileName + " 다운로드 대기목록에 추가하였습니다.", Toast.LENGTH_SHORT);
                            } else {
                                item.owner = "R";
                                downloadStore.insertItem(item);
                                downloadStore.updateStatus(item.fileName, 2);
                                toast = Toast.makeText(getApplicationContext(), item.fileName + " 다운로드 저장폴더에 파일이 존재합니다.#2" , Toast.LENGTH_SHORT);
                            }
                            // The inner catch keeps one failed insert from stopping the other
                            // items in the batch.
                            toast.show();
                        } catch (Exception ex){

                        }
                    }  else {
                        if (status == 1) {
                            toast = Toast.makeText(getApplicationContext(),  item.fileName + " 다운로드 목록에 파일이 존재합니다.", Toast.LENGTH_SHORT);
                        } else if (status == 2){
                            toast = Toast.makeText(getApplicationContext(),  item.fileName + " 다운로드 저장폴더에 파일이 존재합니다.#1", Toast.LENGTH_SHORT);
                        } else {
                            // Any status other than 0, 1 or 2 skips the item without a toast.
                            continue;
                        }
                        toast.show();
                    }
                }

                downloadStore.close();
            }
        }catch (Exception ex){
            Logger.log(ex.getMessage());
        }
    }

    /**
     * Same tab switch as changeFrame, but driven by a resource id instead of a View, and any
     * exception is logged instead of reaching the caller.
     */
    public void changeFrameById(int viewID) {
        Logger.log("changeFrame2 viewID " + viewID);
        Logger.log("changeFrame2 viewID2 2131230782");
        try{
            // All six frames are hidden first so only the one chosen below is visible afterwards.
            findViewById(R.id.main_frame_home).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_frame_download).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_frame_storage).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_frame_cooperation).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_frame_search).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_frame_server).setVisibility(View.INVISIBLE);

            // Every tab button is reset to white with black text, then only the selected one gets
            // the header background and white text.
            Button homeButton = (Button)findViewById(R.id.btn_menu_home);
            homeButton.setBackgroundColor(Color.WHITE);
            homeButton.setTextColor(Color.BLACK);

            Button downloadButton = (Button)findViewById(R.id.btn_menu_download);
            downloadButton.setBackgroundColor(Color.WHITE);
            downloadButton.setTextColor(Color.BLACK);

            Button storageButton = (Button)findViewById(R.id.btn_menu_storage);
            storageButton.setBackgroundColor(Color.WHITE);
            storageButton.setTextColor(Color.BLACK);

            Button cooperationButton = (Button)findViewById(R.id.btn_menu_coop);
            cooperationButton.setBackgroundColor(Color.WHITE);
            cooperationButton.setTextColor(Color.BLACK);

            if( viewID == R.id.btn_menu_download ){
                Logger.log("changeFrame2 다운로드");
                titleText.setText("다운로드");
                downloadButton.setBackgroundResource(R.drawable.bg_header);
                downloadButton.setTextColor(Color.WHITE);

                findViewById(R.id.main_title_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.main_frame_download).setVisibility(View.VISIBLE);

                // A fresh controller is built on every switch, and its init fills the download
                // frame again each time.
                DownloadController downloader = new DownloadController(this);
                downloader.init();
                currentTab = 2;
            } else if(viewID == R.id.btn_menu_storage) {
                Logger.log("changeFrame2 저장폴더");
                titleText.setText("저장폴더");
                storageButton.setBackgroundResource(R.drawable.bg_header);
                storageButton.setTextColor(Color.WHITE);

                findViewById(R.id.main_title_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.main_frame_storage).setVisibility(View.VISIBLE);

                DownloadFinishList fileBox = new DownloadFinishList(this);
                fileBox.init();
                currentTab = 4;
            } else if( viewID == R.id.btn_menu_coop  ) {
                Logger.log("changeFrame2 제휴컨텐츠");
                titleText.setText("제휴컨텐츠");
                cooperationButton.setBackgroundResource(R.drawable.bg_header);
                cooperationButton.setTextColor(Color.WHITE);

                findViewById(R.id.main_title_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.main_frame_cooperation).setVisibility(View.VISIBLE);

                CooperationList coopBox = new CooperationList(this);
                coopBox.init();
                currentTab = 3;
            } else {
                Logger.log("changeFrame2 채널자료실");
                titleText.setText("채널자료실");
                homeButton.setBackgroundResource(R.drawable.bg_header);
                homeButton.setTextColor(Color.WHITE);

                // The home controller is created once and reused on later visits.
                if (bookmarkTab == null){
                    bookmarkTab = new MainWebController(this);
                    bookmarkTab.init();
                }

                // The two flags choose among four layouts. Search alone shows the search frame;
                // server view hides the title bar and shows the server frame. Both set also shows
                // the server frame, with search hidden.
                if (bookmarkTab.searchShown == false && bookmarkTab.serverShown == false) {
                    Logger.log("isFileBoxLoad false");

                    findViewById(R.id.main_title_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_frame_home).setVisibility(View.VISIBLE);
                } else if(bookmarkTab.searchShown == true && bookmarkTab.serverShown == false) {
                    Logger.log("isFileSearchLoad true");
                    findViewById(R.id.main_frame_search).setVisibility(View.VISIBLE);
                } else if(bookmarkTab.searchShown == false && bookmarkTab.serverShown == true) {
                    Logger.log("isFileBoxLoad true");
                    findViewById(R.id.main_title_bar).setVisibility(View.GONE);
                    findViewById(R.id.main_frame_server).setVisibility(View.VISIBLE);
                } else {
                    Logger.log("isFileSearchLoad isFileBoxLoad true");
                    findViewById(R.id.main_title_bar).setVisibility(View.GONE);
                    findViewById(R.id.main_frame_search).setVisibility(View.GONE);
                    findViewById(R.id.main_frame_server).setVisibility(View.VISIBLE);
                }

                currentTab = 1;
            }
        }catch(Exception e){
            Logger.log(e.getMessage());
        }
    }

    /**
     * Used as the tab buttons' handler and after intents are processed. Unlike changeFrameById, an
     * exception here reaches the caller. findViewById must resolve every frame and button, so it
     * can only run after setContentView.
     */
    public void changeFrame(View view) {
        Logger.log("---> changeFrame" + view.getId());
        findViewById(R.id.main_frame_home).setVisibility(View.INVISIBLE);
        findViewById(R.id.main_frame_download).setVisibility(View.INVISIBLE);
        findViewById(R.id.main_frame_storage).setVisibility(View.INVISIBLE);
        findViewById(R.id.main_frame_cooperation).setVisibility(View.INVISIBLE);
        findViewById(R.id.main_frame_search).setVisibility(View.INVISIBLE);
        findViewById(R.id.main_frame_server).setVisibility(View.INVISIBLE);

        Button homeButton = (Button)findViewById(R.id.btn_menu_home);
        homeButton.setBackgroundColor(Color.WHITE);
        homeButton.setTextColor(Color.BLACK);

        Button downloadButton = (Button)findViewById(R.id.btn_menu_download);
        downloadButton.setBackgroundColor(Color.WHITE);
        downloadButton.setTextColor(Color.BLACK);

        Button storageButton = (Button)findViewById(R.id.btn_menu_storage);
        storageButton.setBackgroundColor(Color.WHITE);
        storageButton.setTextColor(Color.BLACK);

        Button cooperationButton = (Button)findViewById(R.id.btn_menu_coop);
        cooperationButton.setBackgroundColor(Color.WHITE);
        cooperationButton.setTextColor(Color.BLACK);

        if( view.getId() == R.id.btn_menu_download ){
            Logger.log("Download Tab");
            titleText.setText("다운로드");
            downloadButton.setBackgroundResource(R.drawable.bg_header);
            downloadButton.setTextColor(Color.WHITE);

            findViewById(R.id.main_title_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.main_frame_download).setVisibility(View.VISIBLE);

            // As in changeFrameById, each visit builds and initializes a new DownloadController.
            DownloadController downloader = new DownloadController(this);
            downloader.init();
            currentTab = 2;
        } else if(view.getId() == R.id.btn_menu_storage) {
            Logger.log("저장폴더 Tab");
            titleText.setText("저장폴더");
            storageButton.setBackgroundResource(R.drawable.bg_header);
            storageButton.setTextColor(Color.WHITE);

            findViewById(R.id.main_title_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.main_frame_storage).setVisibility(View.VISIBLE);

            DownloadFinishList fileBox = new DownloadFinishList(this);
            fileBox.init();
            currentTab = 4;
        } else if( view.getId() == R.id.btn_menu_coop  ) {
            Logger.log("제휴컨텐츠 Tab");
            titleText.setText("제휴컨텐츠");
            cooperationButton.setBackgroundResource(R.drawable.bg_header);
            cooperationButton.setTextColor(Color.WHITE);

            findViewById(R.id.main_title_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.main_frame_cooperation).setVisibility(View.VISIBLE);

            CooperationList coopBox = new CooperationList(this);
            coopBox.init();
            currentTab = 3;
        } else {
            Logger.log("채널자료실 Tab");
            titleText.setText("채널자료실");
            homeButton.setBackgroundResource(R.drawable.bg_header);
            homeButton.setTextColor(Color.WHITE);

            // The first home visit creates and initializes the controller; later visits log and
            // reuse it.
            if (bookmarkTab == null){
                Logger.log("Bookmark Tab is null");
                bookmarkTab = new MainWebController(this);
                bookmarkTab.init();
            } else {
                Logger.log("Bookmark Tab is not null");
            }

            // The same four-way choice on searchShown and serverShown as in changeFrameById.
            if (bookmarkTab.searchShown == false && bookmarkTab.serverShown == false) {
                Logger.log("isFileBoxLoad false");

                findViewById(R.id.main_title_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.main_frame_home).setVisibility(View.VISIBLE);
            } else if(bookmarkTab.searchShown == true && bookmarkTab.serverShown == false) {
                Logger.log("isFileSearchLoad true");
                findViewById(R.id.main_frame_search).setVisibility(View.VISIBLE);
            } else if(bookmarkTab.searchShown == false && bookmarkTab.serverShown == true) {
                Logger.log("isFileBoxLoad true");
                findViewById(R.id.main_title_bar).setVisibility(View.GONE);
                findViewById(R.id.main_frame_server).setVisibility(View.VISIBLE);
            } else {
                Logger.log("isFileSearchLoad isFileBoxLoad true");
                findViewById(R.id.main_title_bar).setVisibility(View.GONE);
                findViewById(R.id.main_frame_search).setVisibility(View.GONE);
                findViewById(R.id.main_frame_server).setVisibility(View.VISIBLE);
            }

            currentTab = 1;
        }
    }

    /**
     * Each button passes itself to changeFrame, which branches on its id, and then sets currentTab
     * to the same number changeFrame assigns.
     */
    public void setupTabListeners(){
        findViewById(R.id.btn_menu_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFrame(v);
                currentTab = 1;
            }
        });
        findViewById(R.id.btn_menu_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFrame(v);
                currentTab = 2;
            }
        });
        findViewById(R.id.btn_menu_coop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFrame(v);
                currentTab = 3;
            }
        });
        findViewById(R.id.btn_menu_storage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFrame(v);
                currentTab = 4;
            }
        });
    }

    /**
     * The request's encoded "myorange|timestamp|userId" is answered with an encoded
     * "timestamp|count". The count is taken only when the echoed timestamp equals the one sent:
     * with ts "123", "123|50" sets orangeCount to 50, but "999|50" is ignored. The refresh timer
     * then shows the new value within a second.
     */
    public void fetchOrangeStatus(){
        final String ts = AppUtil.getTimestamp();
        String param = AppUtil.encode("myorange|" + ts + "|" + AppInitializer.getString("USER_ID", ""));

        RequestParams reqParam = new RequestParams();
        reqParam.put("action", param);

        HttpClient.post("/mobile/app/app.org", reqParam, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String result = response.getString("result");
                    result = AppUtil.decode(result);
                    String[] tokens = result.split("\\|");
                    // A reply with one token or with a different timestamp leaves orangeCount
                    // unchanged; a non-numeric count is caught and logged.
                    if (tokens.length > 1 && tokens[0].equals(ts)){
                        app.orangeCount = Integer.parseInt(tokens[1]);
                    }
                } catch (Exception e) {
                    Logger.log("getOrange : " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                Logger.log("getOrange Status Code:" + statusCode);
                Logger.log("getOrange Error:" + e.getMessage());
            }

        });
    }

    /**
     * Sends "fcm|user|pushKey|imei|phone|pushFlag|model|release", encoded, to register this device
     * for push. PUSH_YN defaults to "Y", and APP_INSTALL "N" marks that the install-event reply
     * has not yet been handled.
     */
    public void sendPushRegistration(){
        String installFlag = AppInitializer.getString("APP_INSTALL", "N");
        String pushFlag = AppInitializer.getString("PUSH_YN", "Y");
        String usrId = AppInitializer.getString("USER_ID", "");
        String pushKey = AppInitializer.getString("FIREBASE_INSTANCE_ID", "");
        String model = FileUtils.trimOrEmpty(Build.MODEL);
        String releaseVersion = FileUtils.trimOrEmpty(Build.VERSION.RELEASE);

        // Model and release go through trimOrEmpty, while imei and phoneNumber are added as the
        // app holds them.
        String param = "fcm|" + usrId + "|" + pushKey + "|" + app.imei + "|" + app.phoneNumber + "|" + pushFlag + "|" + model + "|" + releaseVersion;

        RequestParams reqParam = new RequestParams();
        reqParam.put("action", AppUtil.encode(param));

        HttpClient.post("/mobile/app/app.org", reqParam, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String result = response.getString("result");
                    String[] tokens = AppUtil.decode(result).split("\\|");

                    // A reply needs at least two tokens. tokens[0] "1" means an install event
                    // whose HTML text is in tokens[1].
                    if (tokens.length > 1){
                        if (installFlag.equals("N")){
                            if (tokens[0].equals("1")) {
                                // instance is used because inside the handler `this` is the
                                // response handler, not a Context.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
                                dialog.setTitle("앱설치이벤트");
                                dialog.setMessage(Html.fromHtml(tokens[1]));
                                dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After the event is acknowledged, the orange count is
                                        // fetched again, since the event may have changed it.
                                        dialog.dismiss();
                                        /* 사용자레벨을 요청 */
                                        fetchOrangeStatus();
                                    }
                                });
                                dialog.show();
                            }
                            // APP_INSTALL becomes "Y" after the first two-token reply whether or
                            // not a dialog was shown, so the event check runs for only one reply
                            // per install.
                            AppInitializer.putString("APP_INSTALL", "Y");
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 returns a chosen download folder in the downloadPath extra. Request 2 is the
        // push page opened from handleIntent, after which the download tab is shown.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case 1:
                    String downloadPath = data.getStringExtra("downloadPath");
                    ((TextView)MainActivity.instance.findViewById(R.id.download_directory)).setText(downloadPath);
                    break;
                case 2:
                    Logger.log("Change Main Frame");
                    changeFrame(findViewById(R.id.btn_menu_download));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the home tab with the server view open, Back moves up one level instead of asking to
        // exit.
        if( currentTab == 1 && bookmarkTab.serverShown == true) {
            bookmarkTab.goUp();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.app_name));
            dialog.setMessage(getResources().getString(R.string.app_exit_message));
            dialog.setPositiveButton(getResources().getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OrangeFileApp appCtx = (OrangeFileApp) getApplication();
                    try {
                        appCtx.setStarted(false);
                        appCtx.ready = false;
                        // The shared timer is stopped before the process is killed; errors while
                        // clearing flags are ignored so the kill still runs.
                        if (refreshTimer != null) {
                            refreshTimer.cancel();
                            refreshTimer = null;
                        }
                    } catch (Exception e) {

                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    finish();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Android calls this only for configuration changes the manifest declares as handled; here it
     * just defers to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // AppInitializer must be initialized before any getString or putString below.
        AppInitializer.init(this);
        /* 설정값 저장 */
        app = (OrangeFileApp) getApplication();

        // The first run stores "<storage path>/Orangefile" as the default download folder; later
        // runs reuse the saved value.
        String downPath = AppInitializer.getString("DOWNLOAD_PATH", "");
        if ("".equals(downPath)){
            downPath = FileUtils.getStoragePath(false)+"/Orangefile";
            AppInitializer.putString("DOWNLOAD_PATH", downPath);
        }

        app.downloadPath = downPath;

        /* 다운로드 DB */
        downloadStore = new DownloadDatabase(this);

        titleText = ((TextView) findViewById(R.id.activity_title));
        storageSizeText = ((TextView) findViewById(R.id.storage_size));
        // Free space is shown once here, and the timer then refreshes it every second.
        storageSizeText.setText(FileUtils.formatSize(FileUtils.getAvailableSpace(FileUtils.getStoragePath(false))) + " 사용가능");
        myOrangeText = ((TextView) findViewById(R.id.myorange));
        topLeftImage = (ImageView) findViewById(R.id.top_left);

        // instance and the tab listeners are set before intents are handled, because those paths
        // can open dialogs or call changeFrame.
        instance = this;
        setupTabListeners();
        Intent intent = getIntent();
        if (intent != null){
            /* 푸시작업이 중간에 오픈되었을 경우 */
            String todo = AppInitializer.getString("APP_TODO", "");
            // A non-empty APP_TODO was left by an earlier cold start that went through
            // PermissionActivity. A download replays processDownloadParams and opens the download
            // tab. A push is rebuilt as an intent with app_caller 0 and sent down the same path as
            // onNewIntent.
            if (!todo.equals("")){
                org.json.simple.parser.JSONParser jsonParser = new org.json.simple.parser.JSONParser();
                try {
                    org.json.simple.JSONObject todoJson = (org.json.simple.JSONObject) jsonParser.parse(todo);
                    String type = (String) todoJson.get("type");
                    if (type.equals("download")){
                        processDownloadParams((String)todoJson.get("app"), (String)todoJson.get("data"));
                        changeFrame(findViewById(R.id.btn_menu_download));
                    } else if (type.equals("push")){
                        String title = (String) todoJson.get("app_title");
                        String text = (String) todoJson.get("app_text");
                        String subText = (String) todoJson.get("app_subtext");
                        String url = (String) todoJson.get("app_url");
                        String extra = (String) todoJson.get("app_extra");
                        Intent i = new Intent(this, MainActivity.class);
                        i.putExtra("app_caller", 0);
                        i.putExtra("app_title", title);
                        i.putExtra("app_text", text);
                        i.putExtra("app_subtext", subText);
                        i.putExtra("app_url", url);
                        i.putExtra("app_extra", extra);

                        handleIntent(i, false);
                    }
                } catch (Exception ex){
                    Logger.log("appTodo Exception : " + ex.getMessage());
                }

                // The key is cleared after the replay even when parsing failed, so a stored action
                // runs at most once.
                AppInitializer.putString("APP_TODO", "");
            } else {
                // With nothing pending, the real launch intent goes through the cold-start path,
                // which may store it and finish.
                handleIntent(intent, true);
            }
        } else {
            changeFrame(findViewById(R.id.btn_menu_download));
        }

        orangeLayout = (LinearLayout)findViewById(R.id.layout_orange);
        orangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(instance, OrangeBuyActivity.class);
                startActivity(intent);
            }
        });

        // The settings button and topLeftImage refer to the same view.
        settingButton = (ImageView) findViewById(R.id.top_left);

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(instance, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        // Both server calls are skipped when offline; the timer still shows the count already held
        // in app.
        if( NetworkUtil.isConnected(getApplicationContext()) ) {
            fetchOrangeStatus();
            sendPushRegistration();
        }

        // With a delay of 0 and a period of 1000 ms, the first refresh runs at once and then every
        // second. Each tick only posts view updates to uiHandler, so the timer thread never
        // touches views itself.
        refreshTimer.scheduleAtFixedRate(refreshTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        // 화면 갱신
                        myOrangeText.setText(Long.toString(app.orangeCount));
                        storageSizeText.setText(FileUtils.formatSize(FileUtils.getAvailableSpace(FileUtils.getStoragePath(false))) + " 사용가능");
                    }
                });
            }
        }, 0, 1000); //0초 후 첫실행, 1초마다 실행
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only this instance's task is cancelled; the static timer stays alive for the next
        // instance.
        refreshTask.cancel();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log("MainActivity onNewIntent");
        // An activity that is already running gets later intents here and handles them at once,
        // with no APP_TODO handoff.
        handleIntent(intent, false);
    }

    /**
     * The remaining lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
