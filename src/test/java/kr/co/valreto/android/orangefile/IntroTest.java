/*
 * Drives the launch chain: PermissionActivity, then the intro, then the login page or the main
 * screen. AppHarness.follow picks up each activity as it is started. The tests vary the service's
 * replies (ban lists, version, password, availability) and check where the chain ends and what the
 * app stores.
 */
package kr.co.valreto.android.orangefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.AppUtil;

public class IntroTest extends AppTestBase {

    /** The launcher as a user starts it, the permission answered, on to the intro. */
    private Activity launch() throws Exception {
        Activity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Even when the phone-state permission is denied, the launcher finishes and hands over to
        // the intro.
        launcher.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_PHONE_STATE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(launcher.isFinishing());
        return AppHarness.follow(5000);
    }

    private void loggedOut() {
        app().setLoggedIn(false);
        // Clears the stored account so the intro cannot log in by itself.
        AppInitializer.putString("USER_ID", "");
    }

    @Test
    public void launcherGoesThroughIntroToLoginPageWithTheServiceBanLists() throws Exception {
        loggedOut();
        // Names starting with * go to starredFolderList with the star kept, the others go to
        // folderList, and the space after the comma is dropped.
        harness.service.banFolders = "Adult, *Blocked";
        assertTrue(launch() instanceof IntroActivity);

        Activity login = AppHarness.follow(5000);
        assertTrue(login instanceof LoginActivity);
        WebView page = login.findViewById(R.id.webView);
        assertEquals(AppUtil.serverUrl + "/mobile/app/login.org", shadowOf(page).getLastLoadedUrl());
        assertEquals("[Adult]", app().folderList.toString());
        assertEquals("[*Blocked]", app().starredFolderList.toString());
        assertEquals("1024", app().freeFileSize);
    }

    @Test
    public void savedAutoLoginAccountGoesToMainScreenWithItsOranges() throws Exception {
        app().setLoggedIn(false);
        harness.service.giveOranges(USER, 5);
        // The password is stored encoded, as the login page stores it.
        AppInitializer.putString("USER_PW", enc("secret"));
        AppInitializer.putString("AUTO_LOGIN", "1");
        launch();

        Activity main = AppHarness.follow(5000);
        assertTrue(main instanceof MainActivity);
        // The main screen starts with the balance the service holds for the account.
        assertEquals(5, app().orangeCount);
        assertTrue(app().isLoggedIn());
        assertEquals("다운로드", ((TextView) main.findViewById(R.id.activity_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_frame_download).getVisibility());
    }

    @Test
    public void repliesLackingAFieldOrNoServiceStillLeaveTheIntro() throws Exception {
        harness.service.downCode = null; // the ban reply without DOWNCODE_NEW
        harness.service.latestVersion = "1"; // the login reply without its version name and flag
        launch();
        assertTrue(AppHarness.follow(5000) instanceof MainActivity);

        harness.service.stop();
        app().freeFileSize = "";
        launch();
        assertTrue(AppHarness.follow(5000) instanceof MainActivity);
        // With no service reachable the intro still fills in a free size of its own.
        assertEquals("1097152", app().freeFileSize);
    }

    @Test
    public void wrongPasswordGoesToLoginPage() throws Exception {
        app().setLoggedIn(false);
        AppInitializer.putString("USER_PW", enc("guess"));
        AppInitializer.putString("AUTO_LOGIN", "1");
        launch();

        assertTrue(AppHarness.follow(5000) instanceof LoginActivity);
        // A failed auto-login stores USER_LOGIN as 0.
        assertEquals("0", pref("USER_LOGIN"));
    }

    @Test
    public void newerVersionAsksForUpdateAndOnlyAForcedOneEnds() throws Exception {
        // The version reply now carries a name and a flag, unlike the plain "1" above. A flag of 1
        // makes the update forced, so the negative button exits.
        harness.service.latestVersion = "2,2.0,1";
        Activity intro = launch();
        waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("종료", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idleFor(50);
        assertTrue(intro.isFinishing());
        // After the exit no further activity is started.
        assertNull(AppHarness.follow(1500));

        // The dialog record is reset so the second wait sees the new dialog and not the first one.
        ShadowAlertDialog.reset();
        harness.service.latestVersion = "2,2.0,0";
        launch();
        waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("나중에", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // With flag 0 the negative button postpones the update and the chain goes on to the main
        // screen.
        assertTrue(AppHarness.follow(2000) instanceof MainActivity);
    }

    @Test
    public void offlineShowsToastAndGoesToMainScreen() throws Exception {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the device look offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        launch();
        assertEquals("네트워크 접속이 원활하지 않습니다.", ShadowToast.getTextOfLatestToast());
        MainActivity main = (MainActivity) AppHarness.follow(2000);
        main.findViewById(R.id.btn_menu_home).performClick();
        WebView home = main.findViewById(R.id.webView);
        // The home tab loads the bundled error page instead of the site.
        assertTrue(shadowOf(home).getLastLoadedUrl().startsWith("file:///android_asset/error.html"));
    }

    @Test
    public void loginPageSavesTheAccountAndGoesThroughIntroToMain() throws Exception {
        loggedOut();
        harness.service.addAccount("newbie", "pw1234");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The page hands over the id, password, a flag and encoded extra data. The app stores the
        // password encoded and the extra data decoded.
        bridge(login.findViewById(R.id.webView), "setAppLoginAccount", "newbie", "pw1234", "0", enc("N|3"));

        assertEquals("newbie", pref("USER_ID"));
        assertEquals("pw1234", AppUtil.decode(pref("USER_PW")));
        assertEquals("N|3", pref("USER_EXTRA"));
        assertTrue(login.isFinishing());
        assertTrue(AppHarness.follow(2000) instanceof IntroActivity);
        assertTrue(AppHarness.follow(5000) instanceof MainActivity);
        // The login saved by the page lets the intro log in, which stores USER_LOGIN as 1.
        assertEquals("1", pref("USER_LOGIN"));
    }
}
