/*
 * Exercises the main screen under Robolectric: the home WebView's JavaScript bridge, the partner
 * content tab, download deep links, push intents, the orange count refresh and the exit dialog.
 * Tests start from the base class helpers and check results through the download database, shadow
 * toasts, dialogs and started intents. The rows helper reads the database directly, so a test can
 * see what was queued without going through a list view. The fake service's orange balance is set
 * before the screen starts, because the first refresh reads it.
 */
package kr.co.valreto.android.orangefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.AppUtil;
import kr.co.valreto.android.orangefile.common.NetworkUtil;
import kr.co.valreto.android.orangefile.database.DownloadDatabase;

public class MainScreenTest extends AppTestBase {

    /**
     * Opens a fresh DownloadDatabase on the activity and lists the file names of items with the
     * given status, in query order. It appends " C" when an item's note is exactly "C", so a
     * partner entry reads "coop.avi C". The database is closed before returning. StorageTest
     * reuses this with status 2 for finished items.
     */
    static List<String> rows(MainActivity main, int status) {
        DownloadDatabase database = new DownloadDatabase(main);
        database.open();
        List<String> names = new ArrayList<>();
        for (DownloadItem item : database.queryByStatus(status)) names.add(item.fileName + (item.note.equals("C") ? " C" : ""));
        database.close();
        return names;
    }

    /**
     * Takes the URL's encoded query, strips a leading "name=" only at its very start, then
     * URL-decodes the rest as UTF-8, so the named parameter must come first. For "...?app=abc%7Cd"
     * with name "app" this yields "abc|d".
     */
    static String query(String url, String name) throws Exception {
        return URLDecoder.decode(Uri.parse(url).getEncodedQuery().replaceFirst("^" + name + "=", ""), "UTF-8");
    }

    @Test
    public void homePageBridgeQueuesFilesAndOpensServerPages() throws Exception {
        MainActivity main = startMain();
        WebView home = main.findViewById(R.id.webView);
        // The home page URL carries an app parameter that AppUtil.decode turns into a
        // pipe-separated string; its last two fields are empty here, while the memo URL in the
        // push test fills them from USER_EXTRA.
        String page = shadowOf(home).getLastLoadedUrl();
        assertTrue(page.startsWith(AppUtil.serverUrl + "/mobile/app/index2.org?app="));
        assertEquals("tester|true||", AppUtil.decode(query(page, "app")));

        // The payload is a header followed by '>'-separated file entries (name, size, then one
        // more field); both entries are queued with status 1, and the toast names the last one
        // added.
        bridge(home, "downloadFile", enc("x|tester|Alpha|Movies|files.host.example|1|1>a.avi|2048|2>b.zip|4096|2"));
        assertEquals("[a.avi, b.zip]", rows(main, 1).toString());
        assertEquals("b.zip 다운로드 대기목록에 추가하였습니다.", ShadowToast.getTextOfLatestToast());
        waitUntil("download tab", () -> main.findViewById(R.id.main_frame_download).getVisibility() == View.VISIBLE);
        // Sending a.avi again, while it is already queued, adds nothing and shows the
        // already-exists toast instead.
        bridge(home, "downloadFile", enc("x|tester|Alpha|Movies|files.host.example|1|1>a.avi|2048|2"));
        assertEquals("a.avi 다운로드 목록에 파일이 존재합니다.", ShadowToast.getTextOfLatestToast());

        bridge(home, "serverBookmark", "Alpha");
        // The bridge call is handled on the main looper, so a short idle is needed before
        // nextStarted can see the intent.
        AppHarness.idleFor(20);
        Intent bookmark = nextStarted();
        assertEquals(OrangeWebActivity.class.getName(), bookmark.getComponent().getClassName());
        assertEquals(AppUtil.serverUrl + "/mobile/app/server_bookmark.org?server_id=Alpha", bookmark.getStringExtra("url"));
        bridge(home, "serverTalk", "Alpha");
        AppHarness.idleFor(20);
        assertEquals("운영자와의 메모", nextStarted().getStringExtra("title"));

        // The shadow WebView is told it can go back so that the bridge's back call shows up as
        // exactly one goBack invocation.
        shadowOf(home).setCanGoBack(true);
        bridge(home, "goHistoryBack");
        AppHarness.idleFor(20);
        assertEquals(1, shadowOf(home).getGoBackInvocations());
    }

    @Test
    public void partnerContentTabListsFinishedPartnerDownloads() throws Exception {
        MainActivity main = startMain();
        // The first click opens the tab while the database holds nothing, so the empty-state view
        // is visible.
        main.findViewById(R.id.btn_menu_coop).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cooplist_none).getVisibility());

        DownloadDatabase database = new DownloadDatabase(main);
        database.open();
        // Only partner.avi is both noted "C" and moved to status 2; plain.avi is finished but has
        // no note, and queued.avi keeps its inserted status. So after the second click reloads the
        // tab, the list holds one item.
        for (String name : new String[] { "partner.avi", "plain.avi", "queued.avi" }) {
            DownloadItem item = new DownloadItem();
            item.userId = USER;
            item.fileName = name;
            item.note = name.equals("plain.avi") ? "" : "C";
            database.insertItem(item);
            if (!name.equals("queued.avi")) database.updateStatus(name, 2);
        }
        database.close();
        main.findViewById(R.id.btn_menu_coop).performClick();

        ListView list = main.findViewById(R.id.cooplist);
        assertEquals("제휴컨텐츠", ((TextView) main.findViewById(R.id.activity_title)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("partner.avi", ((DownloadItem) list.getAdapter().getItem(0)).fileName);
        assertEquals(View.GONE, main.findViewById(R.id.cooplist_none).getVisibility());
    }

    @Test
    public void downloadLinkQueuesItsFilesAfterTheIntro() throws Exception {
        // The app value holds the encoded user fields and data holds two encoded entries joined by
        // '>'; the second entry carries a user and an extra trailing field, and it is the one
        // stored with note "C".
        String user = enc("tester|secret|N|1|9|x");
        String data = enc("x||Alpha|Movies|files.host.example|1|1>link.avi|2048|2") + ">"
                + enc("x|tester|Alpha|Movies|files.host.example|1|1>coop.avi|1024|0|hash1");
        Uri link = Uri.parse("orangefile://download?app=" + NetworkUtil.encodeUrl(user) + "&data=" + NetworkUtil.encodeUrl(data));
        // A MainActivity opened by the link finishes at once; the chain then runs through
        // PermissionActivity, granted here with empty result arrays, and IntroActivity to a new
        // MainActivity that has queued both files.
        MainActivity first = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertTrue(first.isFinishing());

        PermissionActivity launcher = (PermissionActivity) AppHarness.follow(2000);
        launcher.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(AppHarness.follow(2000) instanceof IntroActivity);
        MainActivity main = (MainActivity) AppHarness.follow(5000);

        assertEquals("[link.avi, coop.avi C]", rows(main, 1).toString());
        // Handling the link leaves AUTO_LOGIN at "1", empties APP_TODO and opens the download tab.
        assertEquals("1", pref("AUTO_LOGIN"));
        assertEquals("", pref("APP_TODO"));
        assertEquals("다운로드", ((TextView) main.findViewById(R.id.activity_title)).getText().toString());
    }

    @Test
    public void badDownloadLinkShowsTheErrorDialog() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The data value "x" is not a valid payload, so newIntent shows the parameter error dialog
        // and queues nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("orangefile://download?app=" + NetworkUtil.encodeUrl(enc("tester|secret")) + "&data=x")));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("실행에러", shadowOf(dialog).getTitle().toString());
        assertEquals("파라미터정보가 올바르지 않습니다.", shadowOf(dialog).getMessage().toString());
        assertEquals("[]", rows(controller.get(), 1).toString());
    }

    @Test
    public void pushOpensTheWebScreenAndTheMemoPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A push with app_caller 0 and an app_url makes the main screen start OrangeWebActivity
        // for result; building that activity from the captured intent checks the title and the
        // loaded URL.
        Intent push = new Intent().putExtra("app_caller", 0).putExtra("app_title", "공지")
                .putExtra("app_url", AppUtil.serverUrl + "/notice.org");
        controller.newIntent(push);
        Intent web = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        OrangeWebActivity screen = Robolectric.buildActivity(OrangeWebActivity.class, web).setup().get();
        assertEquals("공지", ((TextView) screen.findViewById(R.id.web_title)).getText().toString());
        assertEquals(AppUtil.serverUrl + "/notice.org", shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());

        // With app_extra "memo" the started page is the received-memo URL, and its app parameter
        // now ends with the two USER_EXTRA fields.
        AppInitializer.putString("USER_EXTRA", "Alpha|Movies");
        controller.newIntent(new Intent().putExtra("app_caller", 0).putExtra("app_extra", "memo"));
        web = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("받은메모", web.getStringExtra("title"));
        String url = web.getStringExtra("url");
        assertTrue(url.startsWith(AppUtil.serverUrl + "/mobile/app/myorange/memo_receive.org?app="));
        assertEquals("tester|true|Alpha|Movies", AppUtil.decode(query(url, "app")));
    }

    @Test
    public void orangeCountAndPushRegistrationEvent() throws Exception {
        harness.service.giveOranges(USER, 7);
        MainActivity main = startMain();
        TextView oranges = main.findViewById(R.id.myorange);
        waitUntil("orange count", () -> oranges.getText().toString().equals("7"));

        // The install event dialog appears on this first run and stores APP_INSTALL as "Y". Three
        // more oranges are given while it is open, so the positive click leads to a refresh
        // showing 7 + 3 = 10.
        waitUntil("install event", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog event = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("앱설치이벤트", shadowOf(event).getTitle().toString());
        assertTrue(shadowOf(event).getMessage().toString().contains("앱 설치 이벤트"));
        assertEquals("Y", pref("APP_INSTALL"));
        harness.service.giveOranges(USER, 3);
        event.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("count after the event", () -> oranges.getText().toString().equals("10"));
    }

    @Test
    public void aDestroyedMainScreenIsNoLongerRefreshed() throws Exception {
        harness.service.giveOranges(USER, 9);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView oranges = controller.get().findViewById(R.id.myorange);
        waitUntil("orange count", () -> oranges.getText().toString().equals("9"));
        waitUntil("install event", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Once the activity is destroyed, changing app().orangeCount to 4 and idling 1500 ms must
        // leave the text at 9, which shows that refreshing stopped.
        controller.pause().stop().destroy();
        app().orangeCount = 4;
        AppHarness.idleFor(1500);
        assertEquals("9", oranges.getText().toString());
    }

    @Test
    public void theRefreshReportsUnmountedStorage() throws Exception {
        startMain().findViewById(R.id.btn_menu_storage).performClick();
        // Storage is marked unmounted after the storage tab is open, and idling 1500 ms lets the
        // tab's refresh show the storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AppHarness.idleFor(1500);
        assertEquals("저장메모리 상태를 확인해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnTheMainScreenAsksToExit() throws Exception {
        MainActivity main = startMain();
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("오렌지파일을 종료하시겠습니까?", shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idleFor(20);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }
}
