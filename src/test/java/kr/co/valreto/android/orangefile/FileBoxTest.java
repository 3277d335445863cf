/*
 * Tests browsing a server's folders in the main screen's file box. Alpha and Beta are served from
 * folders under shared, and each listing is read back from the FileItems of the list view. After
 * every listing the test waits for the server to close the connection before the next tap. Other
 * tests feed raw replies to FileBoxController to check which entries are hidden, hold a socket
 * open to see TcpClient's reader thread end on close, and walk ServerSession's path stack.
 */
package kr.co.valreto.android.orangefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.ServiceStandIn;
import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.adapter.model.FileItem;
import kr.co.valreto.android.orangefile.common.AppUtil;
import kr.co.valreto.android.orangefile.common.ServerSession;
import kr.co.valreto.android.orangefile.common.TcpClient;
import kr.co.valreto.android.orangefile.database.DownloadDatabase;

public class FileBoxTest extends AppTestBase {
    private MainActivity main;
    private ListView list;

    private void serveAlpha() throws Exception {
        File alpha = new File(shared, "Alpha");
        // The test expects big.avi at 2000 bytes to cost Movies' 3 oranges and small.txt at 100
        // bytes to cost none, using the size limit copied from the service in openAlpha.
        write(new File(alpha, "Movies/big.avi"), bytes(2000));
        write(new File(alpha, "Movies/small.txt"), bytes(100));
        write(new File(alpha, "Movies/Sub/sub.avi"), bytes(2000));
        write(new File(alpha, "Movies/Sub/Deep/deep.avi"), bytes(2000));
        write(new File(alpha, "Docs/readme.txt"), bytes(10));
        // A folder whose name starts with @ opens the direct-link dialog to the server it names,
        // as directLinkFolderMenuAndClose shows.
        new File(alpha, "@Beta").mkdirs();
        write(new File(shared, "Beta/Pics/pic.jpg"), bytes(10));
        addServer("Alpha", Map.of("Movies", 3), "");
        addServer("Beta", Map.of(), "");
    }

    private void openAlpha() throws Exception {
        serveAlpha();
        // The intro normally sets this value, but these tests start the main screen directly, so
        // it is copied from the service here.
        app().freeFileSize = harness.service.freeFileSize;
        main = startMain();
        list = main.findViewById(R.id.fb_list);
        // Connects as the home page's script would.
        bridge(main.findViewById(R.id.webView), "connectServer", "Alpha");
        showsList("[@Beta, Docs, Movies]");
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((FileItem) list.getAdapter().getItem(i)).name);
        return names;
    }

    private FileItem item(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileItem) list.getAdapter().getItem(i)).name.equals(name)) return (FileItem) list.getAdapter().getItem(i);
        }
        throw new AssertionError(name + " not in " + names());
    }

    /** Waits for the listing, then for the server to close the connection, as it does after each reply. */
    private void showsList(String expected) {
        waitUntil(expected + " but was " + names(), () -> names().toString().equals(expected));
        AppHarness.idleFor(500);
    }

    private void tapName(String name) {
        tap(list, names().indexOf(name));
    }

    @Test
    public void browseFoldersTwoLevelsDownAndUpThenQueueAFile() throws Exception {
        openAlpha();
        assertEquals("Alpha", ((TextView) main.findViewById(R.id.filebox_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_frame_server).getVisibility());
        assertEquals(3, item("Movies").orange);

        tapName("Movies");
        // The up entry comes first, then folders, then files.
        showsList("[.. (상위폴더), Sub, big.avi, small.txt]");
        assertEquals(3, item("big.avi").orange);
        assertEquals(0, item("small.txt").orange);
        tapName("Sub");
        showsList("[.. (상위폴더), Deep, sub.avi]");
        tapName("Deep");
        showsList("[.. (상위폴더), deep.avi]");
        // Both the up entry and the back key go one level up.
        tapName(".. (상위폴더)");
        showsList("[.. (상위폴더), Deep, sub.avi]");
        main.onBackPressed();
        showsList("[.. (상위폴더), Sub, big.avi, small.txt]");

        tapName("big.avi");
        DownloadDatabase database = new DownloadDatabase(main);
        database.open();
        // Tapping a file stores a queued record for it in the download database, then switches to
        // the download tab.
        DownloadItem queued = database.queryByStatus(1).get(0);
        database.close();
        // The record carries the server, folder, file name, the file's oranges and the folder
        // attribute.
        assertEquals("Alpha|Movies|big.avi|3|3", queued.serverNick + "|" + queued.folder + "|" + queued.fileName + "|" + queued.orange + "|" + queued.folderAttr);
        waitUntil("download tab", () -> main.findViewById(R.id.main_frame_download).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.btn_menu_home).performClick();
        // Back from the home tab returns to the server's root listing, and a second back closes
        // the file box.
        main.onBackPressed();
        showsList("[@Beta, Docs, Movies]");
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_frame_home).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_frame_server).getVisibility());
    }

    @Test
    public void directLinkFolderMenuAndClose() throws Exception {
        openAlpha();
        tapName("@Beta");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("동맹서버바로가기", shadowOf(dialog).getTitle().toString());
        // Confirming switches the file box to Beta, whose root holds only Pics.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        showsList("[Pics]");
        assertEquals("Beta", ((TextView) main.findViewById(R.id.filebox_title)).getText().toString());

        main.findViewById(R.id.btn_filebox_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_filebox_memo));
        Intent memo = nextStarted();
        assertEquals(OrangeWebActivity.class.getName(), memo.getComponent().getClassName());
        // The memo menu opens the web screen on the current server's memo page.
        assertEquals(AppUtil.serverUrl + "/mobile/app/server_memo.org?server_id=Beta", memo.getStringExtra("url"));

        main.findViewById(R.id.btn_filebox_close).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_frame_home).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_title_bar).getVisibility());
        // Closing also empties the list.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void lostConnectionShowsReloadWhichOpensTheServerAgain() throws Exception {
        openAlpha();
        // With the service stopped the next tap cannot connect, so the no-server view appears.
        harness.service.stop();
        tapName("Docs");
        waitUntil("no server view", () -> main.findViewById(R.id.server_none).getVisibility() == View.VISIBLE);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the tap is refused with a toast before any connection is tried.
        shadowOf(manager).setActiveNetworkInfo(null);
        tapName("Docs"); // offline, with no connection left to close
        assertEquals("네트워크 연결상태를 확인해주세요.", ShadowToast.getTextOfLatestToast());
        AppHarness.setWifi(true);

        // A new service is started on the harness key in place of the stopped one, so the reload
        // can reconnect and list Alpha's root again.
        harness.service = new ServiceStandIn(harness.key);
        harness.service.start();
        addServer("Alpha", Map.of(), "");
        main.findViewById(R.id.btn_reload).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.server_none).getVisibility());
        showsList("[@Beta, Docs, Movies]");
    }

    private void reply(FileBoxController controller, String line) {
        // Bypasses the socket: the line, prefixed with ^, goes straight to the controller's
        // handler as a message with what 3, so each assertion sees exactly one parsed reply.
        controller.handler.handleMessage(Message.obtain(null, 3, "^" + line));
    }

    @Test
    public void listingRulesHideBannedListedAndOddEntries() throws Exception {
        openAlpha();
        // One banned name, one starred name and one replace rule are added before the controller
        // is made.
        app().folderList.add("Adult");
        app().starredFolderList.add("*Secret");
        app().replaceList.add("Stuff=Adult");
        FileBoxController controller = new FileBoxController(main, main.bookmarkTab);
        controller.openServer("Alpha");
        waitUntil("own listing", () -> names().size() == 3);
        AppHarness.idleFor(500);

        reply(controller, "/list ok|-|5|exe>Movies|1|3>Secret|2|0>Adult one|3|0>Stuff2|4|0>Adult fav|5|0>x_ORG[y]|6|0>bad|x|0");
        // Of the seven entries only Adult fav and Movies remain. Secret, Adult one, Stuff2, the
        // _ORG[ name and the entry with a non-numeric index are all hidden. Adult fav has index 5,
        // which is also the number in the reply's header.
        assertEquals("[Adult fav, Movies]", names().toString());

        reply(controller, "/liss ok|1|3>1|big.avi|d|5000>1|small.avi|d|100>1|tool.exe|d|5000>1|song.mp3|d|5000>1|Folder");
        // song.mp3 is dropped, and the bare Folder entry is listed as a folder after the up entry.
        assertEquals("[.. (상위폴더), Folder, big.avi, small.avi, tool.exe]", names().toString());
        assertEquals(3, item("big.avi").orange);
        // small.avi at 100 bytes is marked restricted, and tool.exe costs nothing even though its
        // folder costs 3.
        assertTrue(item("small.avi").restricted);
        assertEquals(0, item("tool.exe").orange);

        // Malformed replies are rejected: one with no caret, one with no fields, one whose status
        // is not ok, and an ok reply with too few header fields.
        assertFalse(controller.parseResponse("no caret"));
        assertFalse(controller.parseResponse("^/list"));
        assertFalse(controller.parseResponse("^/list no|a|b>Movies|1|3"));
        assertFalse(controller.parseResponse("^/list ok>Movies|1|3"));
    }

    @Test
    public void serverBanWordsHideFolders() throws Exception {
        write(new File(shared, "Gamma/Open/a.txt"), bytes(1));
        write(new File(shared, "Gamma/Closed/a.txt"), bytes(1));
        // The server's ban word Clo hides Closed.
        addServer("Gamma", Map.of(), "Clo");
        main = startMain();
        list = main.findViewById(R.id.fb_list);
        bridge(main.findViewById(R.id.webView), "connectServer", "Gamma");
        showsList("[Open]");
    }

    @Test
    public void closingWhileTheServerHoldsTheConnectionEndsItsReader() throws Exception {
        // A loopback socket on a free port that accepts the connection but never replies keeps the
        // client's reader blocked on a read.
        try (ServerSocket holding = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpClient client = new TcpClient(ServiceStandIn.FILE_HOST, holding.getLocalPort());
            client.setHandler(new Handler(Looper.getMainLooper()));
            client.connect("MOBI/list 0000|" + USER + "|");
            Socket accepted = holding.accept(); // answers nothing and keeps the connection
            waitUntil("reader", () -> reader() != null);
            Thread reader = reader();
            client.close(); // the close button, while the reader waits for a line
            waitUntil("reader ended", () -> !reader.isAlive());
            accepted.close();
        }
    }

    private static Thread reader() {
        // The reader is found by its class name among live threads, because TcpClient gives no
        // handle to it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("TcpClient$ReceiveThread") && thread.isAlive()) return thread;
        }
        return null;
    }

    @Test
    public void sessionPathTwoLevelsDownAndUp() {
        ServerSession session = new ServerSession();
        session.pushPath("Movies");
        // With one level pushed there is no parent name.
        assertEquals("", session.getParentPath());
        session.pushPath("Sub");
        assertEquals("Movies\\Sub", session.getPath());
        assertEquals("Movies", session.getParentPath());
        session.popPath();
        session.popPath();
        assertEquals("", session.getPath());
    }
}
