/*
 * Hosts the main WebView page and turns its JavaScript calls into native actions. init loads the
 * page only when the application's started flag is unset, then sets the flag. It also creates the
 * file box and search panel controllers. Page calls reach JsBridge, registered as "app". Connect
 * and search-tab requests go through handler to its looper thread. downloadFile decodes an encoded
 * list and queues the items in DownloadDatabase. The remaining calls open OrangeWebActivity or
 * step back in the WebView history. serverShown and searchShown record which panels have been
 * opened.
 */
package kr.co.valreto.android.orangefile;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.adapter.model.FileItem;
import kr.co.valreto.android.orangefile.common.AppChromeClient;
import kr.co.valreto.android.orangefile.common.AppUtil;
import kr.co.valreto.android.orangefile.common.AppWebViewClient;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.JsBridgeBase;
import kr.co.valreto.android.orangefile.common.Logger;
import kr.co.valreto.android.orangefile.common.NetworkUtil;
import kr.co.valreto.android.orangefile.common.FileUtils;
import kr.co.valreto.android.orangefile.database.DownloadDatabase;

public class MainWebController {
    public MainActivity activity;
    public OrangeFileApp app;
    public WebView webView;
    /**
     * Replaced by the bundled error page when the device is offline at load time; queryString is
     * still appended to it.
     */
    private String baseUrl = AppUtil.serverUrl + "/mobile/app/index2.org";
    private String queryString = "";

    public boolean serverShown = false;
    public boolean searchShown = false;

    /**
     * Created in the constructor; addToDownloadQueue still checks it for null before use.
     */
    DownloadDatabase database;

    private FileBoxController serverController = null;
    private SearchPanel searchController = null;

    private final int msgConnect = 1;
    private final int msgSearchTab = 2;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this controller.
     * JavascriptInterface methods run on a WebView background thread, so they send messages here
     * to make panel changes run on that looper.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgConnect:
                    String serverName = (String) msg.obj;
                    showServerPage(serverName);
                    break;

                case msgSearchTab:
                    showSearchPage();
                    break;
            }
        }
    };

    public MainWebController(Activity activity) {
        this.activity = (MainActivity) activity;
        database = new DownloadDatabase(this.activity);

        AppInitializer.init(this.activity);
    }

    /**
     * The controllers are recreated on every init, even when loadWebView is skipped because the
     * app was already started.
     */
    public void init() {
        app = (OrangeFileApp) activity.getApplication();
        if (!app.isStarted()) {
            loadWebView();
            app.setStarted(true);
        }

        serverController = new FileBoxController(activity, this);
        searchController = new SearchPanel(activity, this);
    }

    public void loadWebView() {
        Logger.log("MyBookmark init : " + app.userId + "|" + app.isLoggedIn() + "|" + app.adultFlag + "|" + app.level);

        try {
            String encryptString = app.userId + "|" + app.isLoggedIn() + "|" + app.adultFlag + "|" + app.level;
            // The joined user fields are passed through AppUtil.encode and then URL-encoded. On
            // any exception, queryString keeps its previous value (initially empty), and the page
            // loads without the app parameter.
            queryString = "?app=" + URLEncoder.encode(AppUtil.encode(encryptString), "UTF-8");
        } catch (Exception e) {
        }

        // Connectivity is checked only here, once per load.
        if (!NetworkUtil.isConnected(activity))
            baseUrl = "file:///android_asset/error.html";

        webView = (WebView) activity.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setVerticalScrollbarOverlay(true);
        webView.setWebChromeClient(new AppChromeClient());
        webView.setWebViewClient(new AppWebViewClient(activity));
        // Exposes JsBridge to page scripts as the global object app.
        webView.addJavascriptInterface(new JsBridge(activity), "app");
        webView.loadUrl(baseUrl + queryString);
    }

    /**
     * Decoded layout: folder fields split by '|', then '>', then file entries split by '>', each
     * as name|size|orange. Folder fields 1 to 6 are read, so at least seven are needed, and each
     * entry needs a third field that is an integer. For example, "x|u|n|d|ip|21|a>f.mp4|100|3"
     * yields one item with userId "u", fileName "f.mp4", fileSize "100" and orange 3.
     */
    public void parseDownloadList(String encryptedData) {
        String raw = AppUtil.decode(encryptedData);

        ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();

        // folder attributes come before the first '>', file entries follow separated by '>'
        int attrEnd = raw.indexOf(">");
        String attr = raw.substring(0, attrEnd);
        String body = raw.substring(attrEnd + 1);

        String[] folderAttr = attr.split("\\|");

        // String.split drops trailing empty strings, so a trailing '>' adds no empty entry.
        String[] downloadList = body.split("\\>");
        for (int i = 0; i < downloadList.length; i++) {
            String[] fileAttr = downloadList[i].split("\\|");

            DownloadItem item = new DownloadItem();
            item.userId = folderAttr[1];
            item.serverNick = folderAttr[2];
            item.folder = folderAttr[3];
            item.serverIp = folderAttr[4];
            item.serverPort = folderAttr[5];
            item.folderAttr = folderAttr[6];
            item.fileName = fileAttr[0];
            item.fileSize = fileAttr[1];
            item.orange = Integer.parseInt(fileAttr[2]);
            // The icon is derived from the file name; DownloadFinishList.playMedia later uses it
            // to pick a MIME type.
            item.icon = AppUtil.getFileIcon(item.fileName);
            items.add(item);
        }

        addToDownloadQueue(items);
    }

    /**
     * Looks up the stored status of each file name. 0 adds the item, 1 reports it already queued,
     * and 2 reports it already finished; any other value is ignored. The database stays open for
     * the whole loop.
     */
    public void addToDownloadQueue(final ArrayList<DownloadItem> downloadList) {
        if (database != null) {
            database.open();

            for (int i = 0; i < downloadList.size(); i++) {

                DownloadItem item = downloadList.get(i);
                int status = database.getStatus(item.fileName);

                switch (status) {
                    case 0: {
                        try {
                            // When a file of that name already exists in storage, it is recorded
                            // with owner "R" and status 2. It then appears in the finished list
                            // without being downloaded.
                            if (!FileUtils.isFileExist(item.fileName)) {
                                database.insertItem(item);
                                Toast.makeText(activity, item.fileName + " 다운로드 대기목록에 추가하였습니다.",
                                        Toast.LENGTH_SHORT).show();

                                // The thread only hands the frame switch to the UI thread through
                                // runOnUiThread. It runs once for each newly queued item.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                activity.changeFrameById(R.id.btn_menu_download);
                                            }
                                        });
                                    }
                                }).start();
                            } else {
                                item.owner = "R";
                                database.insertItem(item);
                                database.updateStatus(item.fileName, 2);
                                Toast.makeText(activity, item.fileName + " 다운로드 저장폴더에 파일이 존재합니다.#2", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e1) {
                        }
                    }
                    break;

                    case 1: {
                        Toast.makeText(activity, item.fileName + " 다운로드 목록에 파일이 존재합니다.", Toast.LENGTH_SHORT).show();
                    }
                    break;

                    case 2: {
                        Toast.makeText(activity, item.fileName + " 다운로드 저장폴더에 파일이 존재합니다.#1", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }

            database.close();
        }
    }

    /**
     * Hides the main title bar, shows the server frame and passes the name to FileBoxController.
     * serverShown later lets goUp forward to that controller.
     */
    public void showServerPage(String serverName) {
        serverShown = true;

        activity.findViewById(R.id.main_title_bar).setVisibility(View.GONE);
        activity.findViewById(R.id.main_frame_server).setVisibility(View.VISIBLE);
        serverController.openServer(serverName);
    }

    /**
     * Opens a search result's folder in the server frame and hides the search frame. It sets
     * serverShown but leaves searchShown unchanged.
     */
    public void showSearchResults(FileItem fileItem) {
        serverShown = true;

        activity.findViewById(R.id.main_title_bar).setVisibility(View.GONE);
        activity.findViewById(R.id.main_frame_search).setVisibility(View.GONE);
        activity.findViewById(R.id.main_frame_server).setVisibility(View.VISIBLE);
        serverController.openFolder(fileItem);
    }

    /**
     * Shows the search frame over the current view and resets the search panel before use.
     */
    public void showSearchPage() {
        searchShown = true;

        activity.findViewById(R.id.main_frame_search).setVisibility(View.VISIBLE);
        searchController.reset();
    }

    /**
     * Back-navigation is forwarded only after a server page or search result has been opened.
     */
    public void goUp() {
        if (serverShown)
            serverController.goUp();
    }

    private class JsBridge extends JsBridgeBase {

        public JsBridge(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void connectServer(final String serverName) {
            new Thread() {
                public void run() {
                    Message msg = handler.obtainMessage();
                    msg.what = msgConnect;
                    msg.obj = serverName;
                    handler.sendMessage(msg);
                }
            }.start();
        }

        @JavascriptInterface
        public void downloadFile(final String downloadList) {
            Logger.log(downloadList);
            parseDownloadList(downloadList);
        }

        @JavascriptInterface
        public void searchTab() {
            new Thread() {
                public void run() {
                    Message msg = handler.obtainMessage();
                    msg.what = msgSearchTab;
                    handler.sendMessage(msg);
                }
            }.start();
        }

        @JavascriptInterface
        public void serverBookmark(final String serverId) {
            // WebView.post moves the activity launch onto the UI thread. The server id is appended
            // to the URL as given.
            webView.post(new Runnable() {
                public void run() {
                    Intent intent = new Intent(activity, OrangeWebActivity.class);
                    intent.putExtra("title", "즐겨찾는 서버등록");
                    intent.putExtra("url", AppUtil.serverUrl + "/mobile/app/server_bookmark.org?server_id=" + serverId);
                    activity.startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void serverTalk(final String serverId) {
            webView.post(new Runnable() {
                public void run() {
                    Intent intent = new Intent(activity, OrangeWebActivity.class);
                    intent.putExtra("title", "운영자와의 메모");
                    intent.putExtra("url", AppUtil.serverUrl + "/mobile/app/server_memo.org?server_id=" + serverId);
                    activity.startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void goHistoryBack() {
            // canGoBack and goBack are called inside a post because WebView methods must run on
            // the UI thread, and bridge calls arrive on another thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView.canGoBack())
                        webView.goBack();
                }
            });
        }

    }
}
