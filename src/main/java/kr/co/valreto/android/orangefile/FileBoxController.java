/*
 * Drives the file-box screen for one server. It asks an HTTP endpoint for the server's address and
 * port, opens a TcpClient to it, sends list requests, and turns the text replies into FileItem
 * rows in a ListView. The TcpClient posts replies back through the Handler, which runs
 * parseResponse and pushes the ServerSession's items into the FileBoxAdapter. The ServerSession
 * holds the current server, path, root folder index and ban lists, and it is replaced whenever a
 * server or folder is opened. The socket is created lazily and closed when the connection drops,
 * the box is closed or another server is opened; openServer or openFolder must run before
 * loadFolder so the session has an address.
 */
package kr.co.valreto.android.orangefile;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.valreto.android.orangefile.adapter.FileBoxAdapter;
import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.adapter.model.FileItem;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.AppUtil;
import kr.co.valreto.android.orangefile.common.ConnectionState;
import kr.co.valreto.android.orangefile.common.FileUtils;
import kr.co.valreto.android.orangefile.common.HttpClient;
import kr.co.valreto.android.orangefile.common.Logger;
import kr.co.valreto.android.orangefile.common.NetworkUtil;
import kr.co.valreto.android.orangefile.common.ServerSession;
import kr.co.valreto.android.orangefile.common.TcpClient;
import kr.co.valreto.android.orangefile.database.DownloadDatabase;

import org.json.JSONObject;

public class FileBoxController {
    /**
     * Created lazily by requestServerData or loadFolder and reset to null whenever it is closed,
     * so a null value means the next request builds a new connection.
     */
    private TcpClient socketClient = null;
    private OrangeFileApp app = null;
    private MainActivity activity = null;
    private DownloadDatabase database = null;
    /**
     * Per-server state; openServer and openFolder each replace it with a new instance, and closing
     * the box sets it to null.
     */
    private ServerSession session = null;
    private ConnectionState connectionState = null;
    private TextView titleView = null;
    private ImageView closeButton = null;
    private ImageView moreButton = null;
    private ProgressDialog progressDialog = null;
    private Button reloadButton = null;
    private LinearLayout noServerLayout = null;
    private FileBoxAdapter adapter;
    private ListView listView;
    private MainWebController main = null;
    /**
     * Uptime in milliseconds of the previous list tap, used to drop taps that arrive within 500 ms
     * of it.
     */
    private long lastClickTime;

    /**
     * Receives TcpClient callbacks on the thread that created the controller: msg.what 3 carries a
     * reply string, 0 signals the connection ended, and 1 is ignored.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // 메시지 수신
                case 3:
                    String msgData = (String)msg.obj;

                    // 서버 리스트를 수신하면 parseResponse 함수를 실행한다
                    if(parseResponse(msgData)) {
                        ArrayList<FileItem> list = session.getItems();
                        adapter.setItems(list);
                    } else {
                        Logger.log("수신문자열 처리중 오류가 발생하였습니다.");
                    }

                    progressDialog.dismiss();
                    break;

                case 1:
                    break;

                // 연결 종료
                case 0:
                    // Showing the no-server layout lets the user retry with the reload button, and
                    // dropping the socket makes the next request reconnect.
                    noServerLayout.setVisibility(View.VISIBLE);
                    if(socketClient!=null) socketClient.close();
                    socketClient = null;
                    break;
            }
        }
    };

    public FileBoxController(Activity activity, MainWebController main) {
        this.activity = (MainActivity)activity;
        app = (OrangeFileApp)this.activity.getApplication();

        connectionState = new ConnectionState();
        this.main = main;

        titleView = (TextView)this.activity.findViewById(R.id.filebox_title);

        adapter = new FileBoxAdapter(this.activity);
        listView = (ListView)this.activity.findViewById(R.id.fb_list);
        listView.setAdapter(adapter);

        // 네트워크 끊김 화면
        noServerLayout = (LinearLayout)this.activity.findViewById(R.id.server_none);

        // 다시실행 버튼
        reloadButton = (Button)this.activity.findViewById(R.id.btn_reload);
        // Reloading reopens the same server name, which builds a fresh session and repeats the
        // HTTP lookup.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noServerLayout.setVisibility(View.GONE);
                openServer(session.serverName);
            }
        });

        // 메뉴 버튼
        moreButton = (ImageView)this.activity.findViewById(R.id.btn_filebox_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(FileBoxController.this.activity, v);
                MenuInflater inflater = FileBoxController.this.activity.getMenuInflater();
                inflater.inflate(R.menu.menu_filebox, popup.getMenu());
                // Both entries open an OrangeWebActivity page whose URL carries the current server
                // name; returning false leaves the event marked as not consumed.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent = null;

                        switch (item.getItemId()) {
                            case R.id.menu_filebox_fav:
                                intent = new Intent(FileBoxController.this.activity, OrangeWebActivity.class);
                                intent.putExtra("title", "즐겨찾는 서버등록");
                                intent.putExtra("url", AppUtil.serverUrl+"/mobile/app/server_bookmark.org?server_id="+session.serverName);
                                FileBoxController.this.activity.startActivity(intent);
                                break;

                            case R.id.menu_filebox_memo:
                                intent = new Intent(FileBoxController.this.activity, OrangeWebActivity.class);
                                intent.putExtra("title", "운영자와의 메모");
                                intent.putExtra("url", AppUtil.serverUrl+"/mobile/app/server_memo.org?server_id="+session.serverName);
                                FileBoxController.this.activity.startActivity(intent);
                                break;
                        }

                        return false;
                    }
                });

                popup.show();
            }
        });


        // 닫기 버튼
        closeButton = (ImageView)this.activity.findViewById(R.id.btn_filebox_close);
        // Closing tears down the socket, the list and the session, then shows the search or home
        // frame depending on which one was up before the server frame.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 만일 소켓 클라이언트가 현재 열려있는 상태라면 강제로 종료시킨다
                if(socketClient!=null) {
                    socketClient.close();
                    socketClient = null;

                    Logger.log("TCP SOCKET CLOSE");
                }

                adapter.clearItems();

                // Clearing main.serverShown and the session marks the box as closed; goUp also
                // reaches this path through performClick when the session is at the root.
                main.serverShown = false;
                session = null;

                noServerLayout.setVisibility(View.GONE);

                //닫기 누를 때 타이틀 바 보이기
                FileBoxController.this.activity.findViewById(R.id.main_title_bar).setVisibility(View.VISIBLE);
                if(main.searchShown == true) {
                    FileBoxController.this.activity.findViewById(R.id.main_frame_search).setVisibility(View.VISIBLE);
                } else {
                    FileBoxController.this.activity.findViewById(R.id.main_frame_home).setVisibility(View.VISIBLE);
                }

                FileBoxController.this.activity.findViewById(R.id.main_frame_server).setVisibility(View.GONE);

                return;
            }
        });

        // 서버 리스트를 클릭했을 경우
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // 네트워크 연결 유무를 체크한다
                if(!NetworkUtil.isConnected(activity)) {
                    noServerLayout.setVisibility(View.VISIBLE);

                    if(socketClient!=null) socketClient.close();
                    socketClient = null;

                    Toast toast = Toast.makeText(activity, "네트워크 연결상태를 확인해주세요.", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }


                // lastClickTime is updated before the check, so a burst of taps stays ignored
                // until a gap over 500 ms appears; e.g. taps at 1000, 1300 and 1900 ms accept only
                // the first and the last.
                long curClickTime = SystemClock.uptimeMillis();
                long elapsedTime = (curClickTime - lastClickTime);
                lastClickTime = curClickTime;

                if (elapsedTime <= 500) {
                    return;
                }

                FileItem item = (FileItem)adapter.getItem(position);

                // 파일 선택시에는 다운로드 목록으로 전달 후 다운로드를 진행시킨다
                if(item.file) {
                    ArrayList<DownloadItem> downloadItems = new ArrayList<DownloadItem>();
                    DownloadItem select = new DownloadItem();

                    select.userId = app.userId;
                    select.serverNick = session.serverName;
                    select.folder = session.getPath();
                    select.serverIp = session.serverIp;
                    select.serverPort = session.serverPort;
                    select.folderAttr = Integer.toString(session.folderIndex);
                    select.fileName = item.name;
                    select.fileSize = item.size;
                    select.orange  = item.orange;
                    select.icon = AppUtil.getFileIcon(item.name);
                    downloadItems.add(select);

                    main.addToDownloadQueue(downloadItems);
                }

                // 폴더 선택시
                else {
                    // A folder name that AppUtil.getDirectServerName maps to a server name is a
                    // shortcut to another server and asks for confirmation; an empty result means
                    // an ordinary folder.
                    final String serverName = AppUtil.getDirectServerName(item.name);

                    if(!serverName.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("동맹서버바로가기");
                        builder.setMessage(Html.fromHtml("<strong>"+serverName+"</strong> 서버로 접속하시겠습니까?"));
                        builder.setCancelable(false);

                        // positive button
                        builder.setPositiveButton("접속", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The old socket, list and session are cleared before openServer
                                // runs, so the new server starts with an empty list and a new
                                // connection.
                                if(socketClient!=null) {
                                    socketClient.close();
                                    socketClient = null;
                                }

                                adapter.clearItems();

                                session = null;

                                openServer(serverName);
                            }
                        });

                        // negative button
                        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        // create dialog and show it
                        AlertDialog dialog = builder.create();
                        dialog.show();

                    } else {
                        // The spinner stays up until the handler receives the folder reply, or
                        // until loadFolder fails to create a socket.
                        progressDialog.show();
                        loadFolder(item);
                    }
                }
            }
        });

        // 프로그래서 다이얼로그 생성
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("잠시만 기다려주세요...");

        AppInitializer.init(this.activity);
    }

    /**
     * Resolves the session's server name to an address over HTTP, then opens the socket and
     * requests either the root list or the path the session already holds. It needs a non-null
     * session with serverName set.
     */
    public void requestServerData() {
        RequestParams params = new RequestParams();
        params.put("action", "server");
        params.put("server", session.serverName);

        HttpClient.post("/mobile/app/app2.org", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.log("getServerData Status Code:"+statusCode);
                Logger.log("getServerData Error:"+throwable.getMessage());
                progressDialog.dismiss();
                noServerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable); // no reply at all, e.g. the service is unreachable
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The reply must carry string values for IP, PORT and BAN_WORD; a missing key
                    // or a value of another type throws into the outer catch, which shows the
                    // retry layout.
                    session.serverIp = (String) response.get("IP");
                    session.serverPort = (String)response.get("PORT");
                    session.checkBanWords((String)response.get("BAN_WORD"));

                    // The spinner is dismissed before connecting; the list itself arrives later
                    // through the handler.
                    progressDialog.dismiss();

                    // 소켓 클라이언트가 만들어지지 않았다면 소켓을 접속시킨다
                    if(socketClient == null) {
                        try {
                            socketClient = new TcpClient(session.serverIp, Integer.parseInt(session.serverPort));
                            socketClient.setHandler(handler);

                            // 초기화 요청 메시지 전송
                            String msg = session.getPath();

                            // An empty path requests the root list with MOBI/list; otherwise
                            // MOBI/liss carries the path that openFolder pushed into the session.
                            if(msg.equals("")) {
                                socketClient.connect("MOBI/list 0000|"+app.userId+"|");
                            } else {
                                socketClient.connect("MOBI/liss 0000|"+app.userId+"|"+msg);
                            }
                        } catch(Exception e) {
                            Logger.log(e.getMessage());
                        }
                    }
                } catch(Exception e) {
                    Logger.log("getServerData : "+e.getMessage());
                    progressDialog.dismiss();
                    noServerLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Starts browsing a server by its name: a new session holding only the name, then the HTTP
     * lookup. No path is pushed here, unlike openFolder.
     */
    public void openServer(String serverName) {
        if(session != null) session = null;

        session = new ServerSession();
        session.serverName = serverName;
        titleView.setText(session.serverName);

        progressDialog.show();
        requestServerData();
    }

    /**
     * Opens a server directly at a folder. item.path is split on single backslashes and each
     * segment is pushed in order; e.g. Movies\Drama pushes Movies and then Drama, so
     * requestServerData asks for that sub path using the item's root folder index.
     */
    public void openFolder(FileItem item) {
        if(session != null) session = null;

        session = new ServerSession();
        session.serverName = item.serverName;

        String[] paths = item.path.split("\\\\");
        for(int i=0; i<paths.length; i++) {
            session.pushPath(paths[i]);
        }

        session.orange = item.orange;
        session.folderIndex = item.folderIndex;
        titleView.setText(session.serverName);

        progressDialog.show();

        requestServerData();
    }

    /**
     * Goes one level up by loading a synthetic parent row whose name contains the marker
     * loadFolder looks for. At the root it closes the box the same way the close button does.
     */
    public void goUp() {
        if(!session.atRoot) {
            FileItem item = new FileItem();
            item.file = false;
            item.name = ".. (상위폴더)";

            loadFolder(item);
        } else {
            closeButton.performClick();
        }
    }
    /**
     * 단일 폴더정보 요청 함수
     *
     */
    public void loadFolder(FileItem item) {
        // 소켓 클라이언트가 만들어지지 않았다면 소켓을 접속시킨다
        if(socketClient == null) {
            // The socket is built from the session's address, so requestServerData must already
            // have filled serverIp and serverPort; a non-numeric port shows the retry layout and
            // stops the request.
            try {
                socketClient = new TcpClient(session.serverIp, Integer.parseInt(session.serverPort));
                socketClient.setHandler(handler);
            } catch(Exception e) {
                Logger.log(e.getMessage());
                progressDialog.dismiss();
                noServerLayout.setVisibility(View.VISIBLE);
                return;
            }
        }

        // 루트폴더 클릭경우 폴더인덱스 번호를 기록해둔다
        if(item.root) {
            // Only root rows carry a folder index. It is kept in the session for downloads and for
            // the starred check in parseResponse.
            session.folderIndex = item.folderIndex;
        }

        // 초기화 요청 메시지 전송
        String msg = "";

        // The marker sits at index 4 of ".. (상위폴더)", which is why the test is > 0. For a parent
        // row the parent path is read before popPath drops the last segment; any other folder is
        // pushed first, so the request carries the new path.
        if(item.name.indexOf("상위폴더") > 0) {
            msg += session.getParentPath();
            session.popPath();
        } else {
            session.pushPath(item.name);
            msg += session.getPath();
        }

        // An empty path requests the root list; any other path is sent with MOBI/liss after the
        // user id.
        if(msg.equals("")) {
            socketClient.connect("MOBI/list 0000|"+app.userId+"|");
        } else {
            socketClient.connect("MOBI/liss 0000|"+app.userId+"|"+msg);
        }
    }

    /**
     * Parses one socket reply into session items and flags, and returns false after logging a
     * numbered error when the frame is malformed. The text after the first ^ is a header, a >,
     * then entries separated by >. The header's first five characters choose root (/list) or sub
     * (/liss) mode, and its text from index 6 holds fields separated by |.
     */
    public boolean parseResponse(String msg) {
        String error = "";
        String command = "root";

        int idx = msg.indexOf("^");
        if(idx < 0) {
            Logger.log("processData Error #1 : 수신문자열 오류");
            return false;
        }
        msg = msg.substring(idx + 1);

        idx = msg.indexOf(">");

        // idx >= 6 ensures the header is long enough for the five-character action and the fields
        // from index 6; e.g. "/list ok|a|b>X|1|0" gives the action /list and the fields ok|a|b.
        if(idx >= 6) {
            String header = msg.substring(0, idx);
            String value = msg.substring(idx + 1);

            // 명령어와 서브명령어를 추출한다
            String action = header.substring(0, 5);

            // command starts as root, so an action that is neither /list nor /liss is parsed as a
            // root list and leaves session.atRoot unchanged.
            if(action.equals("/list")) {
                command = "root";
                session.atRoot = true;
            }
            if(action.equals("/liss")) {
                command = "sub";
                session.atRoot = false;

                // In sub mode a parent row is added before any entry is read, so it goes into the
                // session ahead of the folder's own rows.
                FileItem prev = new FileItem();
                prev.file = false;
                prev.name = ".. (상위폴더)";
                session.addItem(prev);
            }

            String params = header.substring(6);

            if(command.equals("root") || command.equals("sub")) {
                String[] temp = params.split("\\|");
                // The fields are the status, then either the root info, the starred folders and an
                // optional ban list (root mode), or an orange value in the third field that every
                // entry inherits (sub mode).
                if(temp.length >= 3) {
                    if(temp[0].equals("ok")) {
                        String orange = "";
                        if(command.equals("root")) {
                            session.rootInfo = temp[1];
                            session.starredFolders = temp[2];
                            if(temp.length > 3)
                                session.banList = temp[3].trim().replaceAll(" ", "");

                            // The ban list is trimmed, its spaces are removed, and it is made to
                            // end in a semicolon; e.g. "exe; zip" becomes "exe;zip;".
                            if(!session.banList.equals("") && !session.banList.substring(session.banList.length()-1).equals(";")){
                                session.banList += ";";
                            }
                        } else {
                            orange = temp[2];
                        }

                        // 단일 파일리스트 추출
                        String[] list = value.split("\\>");
                        // Entries are sorted as plain strings, so sub entries order by the text of
                        // their leading parent index before the name; e.g. "10|b" sorts before
                        // "9|a".
                        Arrays.sort(list);

                        for(int i=0; i<list.length; i++) {
                            String[] items = list[i].split("\\|");
                            // Only entries with two to four fields are kept; anything else,
                            // including an empty trailing entry, is skipped.
                            if(items.length < 2 || items.length > 4)
                                continue;

                            FileItem item = new FileItem();

                            // 루트 폴더 정보 추출
                            // ROOT FOLDER >> FOLDER NAME|FOLDER IDX|IS ORANGE FOLDER
                            if(command.equals("root")) {
                                // Root entries need a name, a folder index and an orange flag; a
                                // non-numeric index or flag skips the entry.
                                if(items.length < 3)
                                    continue;
                                item.root = true;
                                item.key = items[0];
                                item.path = items[0];
                                item.name = items[0];
                                try {
                                    item.folderIndex = Integer.parseInt(items[1]);
                                    item.orange = Integer.parseInt(items[2]);
                                } catch(NumberFormatException e) {
                                    continue;
                                }
                            }

                            // 서브폴더 정보 추출
                            // FILE >> PARENT FOLDER IDX|FILE NAME|MODIFIED DATE|FILE SIZE
                            // FOLDER >> PARENT FOLDER IDX|FOLDER NAME
                            if(command.equals("sub")) {
                                item.root = false;
                                try {
                                    item.orange = Integer.parseInt(orange);
                                } catch(NumberFormatException e) {
                                    continue;
                                }

                                // 파일일 경우
                                if(items.length == 4) {
                                    item.file = true;
                                    item.name = items[1];
                                    item.date = items[2];
                                    item.size = items[3];

                                    // The file is restricted if its extension appears anywhere in
                                    // the ban list string, or if app.freeFileSize is at least its
                                    // size. E.g. with a limit of 1000, an 800-byte file is
                                    // restricted. Restricted files get an orange value of 0.
                                    String ext = FileUtils.getFileExtension(item.name);
                                    if(session.banList.indexOf(ext) >= 0) item.restricted = true;

                                    // 서버 파일사이즈 제한
                                    try {
                                        if(Long.parseLong(app.freeFileSize) >= Long.parseLong(item.size)) item.restricted = true;
                                    } catch(NumberFormatException e) {
                                        continue;
                                    }
                                    if(item.restricted) item.orange = 0;

                                    // 폴더일 경우
                                } else {
                                    // Entries with two or three fields are folders, identified by
                                    // name, with an empty date and size "0".
                                    item.path = items[1];
                                    item.name = items[1];
                                    item.date = "";
                                    item.size = "0";
                                }
                            }
                            // 파일이름에 이상한 패턴 검색해서 리스트에 추가 할 것인지 말것인지 결정
                            String compatible = "_ORG[";
                            // Names containing _ORG[ are left out of every list.
                            if(item.name.indexOf(compatible) >= 0)
                                continue;

                            // WMA파일등 호환되지 않는 파일리스트에 추가 할지 말지를 결정
                            if(item.file == true) {
                                String badExtensions[] = { ".wma", ".wax", ".mp3", ".ogg" };
                                String lcaseName = item.name.toLowerCase();
                                for(int j=0; j<badExtensions.length; j++) {
                                    if(lcaseName.endsWith(badExtensions[j])) {
                                        item.skipped = true;
                                        break;
                                    }
                                }

                                if(item.skipped) continue;
                            }

                            // 직링크 차단폴더 설정
                            String curKey;
                            // Root rows are matched by their key and sub rows by their name for
                            // the block and listing checks.
                            if(command.equals("root")) {
                                curKey = item.key;
                            } else {
                                curKey = item.name;
                            }

                            if(connectionState.isBlocked(session.blockedNames, app.replaceList, curKey)) continue;

                            // 즐겨찾는 동맹서버 차단목록에 있을경우 리스트에 출력하지 않도록 한다
                            boolean show = connectionState.isListed(app.starredFolderList, app.folderList, app.replaceList, curKey, true);
                            // A true result from isListed with true hides the entry outright; the
                            // later call with false decides visibility for entries that are
                            // neither filtered nor starred.
                            if(show) continue;

                            // 필터 단어 설정시 체크
                            item.filtered = session.checkBanWords(session.filterText);

                            // 즐겨찾기 한 폴더의 경우에는 동맹서버여부를 따지지 않고 추가한다
                            if(command.equals("root") && session.isStarred(item.folderIndex) ||
                                    command.equals("sub") && session.isStarred(session.folderIndex)) {
                                item.starred = true;
                            }

                            // An entry is added when it is filtered, starred, or not listed by the
                            // check with false.
                            if(item.filtered || item.starred ||
                                    !connectionState.isListed(app.starredFolderList, app.folderList, app.replaceList, curKey, false)) {
                                session.addItem(item);
                            }
                        }

                        // Returns true once the entry loop ends, even if every entry was skipped.
                        return true;
                    } else {
                        // Error #4 means the status field was not ok; the rest of the frame is
                        // logged with it.
                        error = "processData Error #4 : 수신문자열 오류\nRECV : "+msg;
                    }
                } else {
                    // Error #3 means the header had fewer than three fields.
                    error = "processData Error #3 : 수신문자열 오류";
                }
            } else {
                error = "processData Error #2 : 수신문자열 오류";
            }
        } else {
            // Error #1 here covers a missing > or a header shorter than six characters.
            error = "processData Error #1 : 수신문자열 오류";
        }

        Logger.log(error);
        return false;
    }
}
