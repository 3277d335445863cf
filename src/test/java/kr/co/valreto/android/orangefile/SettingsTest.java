/*
 * Robolectric tests of the settings screen and the screens reached from it. Switches must write
 * their preferences and the matching static DownloadController flags, and rows must open their
 * screens. The download folder cannot change while a download runs; otherwise FileExplorerActivity
 * picks it and refuses folders it cannot write. FileChooser returns a picked file's folder and
 * name, and OrangeBuyActivity loads a page carrying the encoded user, opens links in the browser
 * and falls back to a local error page offline.
 */
package kr.co.valreto.android.orangefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.co.valreto.android.orangefile.adapter.FileListAdapter;
import kr.co.valreto.android.orangefile.common.AppUtil;
import kr.co.valreto.android.orangefile.download.DownloadManager;

public class SettingsTest extends AppTestBase {

    /**
     * Taps the first row whose name equals the given text; if none matches, the test fails naming
     * the missing entry, so a broken walk shows which one was absent.
     */
    private static void tapName(ListView list, String name) {
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemAt(i).getName().equals(name)) {
                tap(list, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void switchesAreSavedAndRowsOpenTheirScreens() throws Exception {
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        // The mobile-network switch must write "1" together with the in-memory DownloadController
        // flag, then "0" on the second click.
        settings.findViewById(R.id.telecom_check).performClick();
        assertEquals("1", pref("USING_MOBILE"));
        assertTrue(DownloadController.usingMobileNetwork);
        settings.findViewById(R.id.telecom_check).performClick();
        assertEquals("0", pref("USING_MOBILE"));
        settings.findViewById(R.id.autologin_check).performClick();
        settings.findViewById(R.id.download_alert_check).performClick();
        settings.findViewById(R.id.orangefile_push_check).performClick();
        settings.findViewById(R.id.orangefile_push_sound_check).performClick();
        // The four values are joined with "|" so one assertion reports them all after each switch
        // was clicked once.
        assertEquals("1|1|N|N", pref("AUTO_LOGIN") + "|" + pref("ALERT_DOWNLOAD") + "|" + pref("PUSH_YN") + "|" + pref("PUSH_ALARM_YN"));
        assertTrue(DownloadController.alertOnDownload);

        settings.findViewById(R.id.orange_buy_layout).performClick();
        assertEquals(OrangeBuyActivity.class.getName(), nextStarted().getComponent().getClassName());
        settings.findViewById(R.id.orange_update_layout).performClick();
        // This test leaves app().latestVersion alone, so the update row only reports that the
        // newest version is installed.
        assertEquals("최신버전이 설치되어 있습니다.", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.orange_player_layout).performClick();
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", nextStarted().getData().toString());
    }

    @Test
    public void updateRowOffersTheNewerVersion() throws Exception {
        // These are set before the activity is built, because the subtitle and the new-version
        // marker are checked straight after setup.
        app().latestVersion = "2";
        app().latestVersionName = "2.0";
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertEquals("최신버전 2.0 로 업데이트 해주세요.", ((TextView) settings.findViewById(R.id.orange_update_subtitle)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.orange_update_new).getVisibility());
        settings.findViewById(R.id.orange_update_layout).performClick();
        // Once a newer version is known, the same row opens the app's own market page instead of
        // showing a toast.
        assertEquals("market://details?id=kr.co.valreto.android.orangefile", nextStarted().getData().toString());
    }

    @Test
    public void downloadFolderIsRefusedWhileDownloadingElseChosenInTheExplorer() throws Exception {
        File music = new File(shared, "Music");
        music.mkdirs();
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertEquals(downloadPath(), ((TextView) settings.findViewById(R.id.download_directory)).getText().toString());
        // The static flag is reset in finally, so a failed click cannot leave later tests seeing a
        // download in progress.
        DownloadManager.downloading = true;
        try {
            settings.findViewById(R.id.download_directory_relative).performClick();
        } finally {
            DownloadManager.downloading = false;
        }
        assertEquals("파일다운로드중에는 저장위치를 변경하실 수 없습니다.", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.download_directory_relative).performClick();
        // The row starts the explorer for a result, with the current path in "save_dir"; the test
        // then points that extra at the shared storage so the explorer opens there.
        Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(downloadPath(), open.getStringExtra("save_dir"));
        open.putExtra("save_dir", shared.getAbsolutePath());
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        ListView list = explorer.findViewById(R.id.file_explorer);
        tapName(list, "Music");
        assertEquals(music.getAbsolutePath(), ((TextView) explorer.findViewById(R.id.download_path)).getText().toString());

        explorer.findViewById(R.id.btn_folder).performClick();
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextDialogUserInput);
        name.setText("New");
        // This confirms the new-folder dialog, and idleFor lets the main looper run queued work
        // before the disk is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleFor(20);
        assertTrue(new File(music, "New").isDirectory());
        tapName((ListView) explorer.findViewById(R.id.file_explorer), "New");

        explorer.findViewById(R.id.btn_choice).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        // The explorer stores DOWNLOAD_PATH itself, before the settings screen receives anything.
        assertEquals(new File(music, "New").getAbsolutePath(), pref("DOWNLOAD_PATH"));
        // The two activities were built separately, so the explorer's result is handed to settings
        // by hand; settings must then copy it into app().downloadPath and its label.
        shadowOf(settings).receiveResult(open, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        assertEquals(new File(music, "New").getAbsolutePath(), app().downloadPath);
        assertEquals(app().downloadPath, ((TextView) settings.findViewById(R.id.download_directory)).getText().toString());
    }

    @Test
    public void explorerRefusesAFolderItCannotWrite() throws Exception {
        // A folder absent from disk is the unwritable case: choosing it must show the toast and
        // keep the explorer open.
        Intent open = new Intent().putExtra("save_dir", new File(shared, "missing").getAbsolutePath());
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        explorer.findViewById(R.id.btn_choice).performClick();
        assertEquals("선택하신 폴더의 쓰기권한이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(explorer.isFinishing());
    }

    @Test
    public void fileChooserReturnsThePickedFile() throws Exception {
        File picked = write(new File(shared, "docs/note.txt"), bytes(5));
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class).setup().get();
        tapName(chooser.getListView(), "..");
        // After "..", the loop taps each part of the parent's absolute path from the top.
        // substring(1) drops the leading '/' so split yields no empty first part, for example
        // "/a/b/docs" gives a, b and docs.
        for (String part : picked.getParentFile().getAbsolutePath().substring(1).split("/")) tapName(chooser.getListView(), part);
        tapName(chooser.getListView(), "note.txt");

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(picked.getParent(), shadowOf(chooser).getResultIntent().getStringExtra("GetPath"));
        assertEquals("note.txt", shadowOf(chooser).getResultIntent().getStringExtra("GetFileName"));
    }

    @Test
    public void orangeBuyPageCarriesTheUserAndOpensTheBrowser() throws Exception {
        OrangeBuyActivity buy = Robolectric.buildActivity(OrangeBuyActivity.class).setup().get();
        WebView page = buy.findViewById(R.id.web_wiew);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url.startsWith(AppUtil.serverUrl + "/mobile/app/orange/orange_buy.org?app="));
        // The app query parameter must decrypt with AppUtil.decode to the user id and a flag
        // joined by "|".
        assertEquals("tester|true", AppUtil.decode(MainScreenTest.query(url, "app")));

        // Invokes showInWebBrowser through the page's bridge; idling lets any posted work run
        // before the started intent is read.
        bridge(page, "showInWebBrowser", "http://pay.orangefile.example/card");
        AppHarness.idleFor(20);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://pay.orangefile.example/card", browser.getData().toString());

        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, a freshly built screen loads the bundled error.html asset
        // instead of the server page.
        shadowOf(manager).setActiveNetworkInfo(null);
        buy = Robolectric.buildActivity(OrangeBuyActivity.class).setup().get();
        assertTrue(shadowOf((WebView) buy.findViewById(R.id.web_wiew)).getLastLoadedUrl().startsWith("file:///android_asset/error.html"));
    }
}
