/*
 * Base for the app's Robolectric tests. Before each test it builds a fresh harness with a
 * logged-in account and names the cache folder under which each server's files are served. After
 * each test it stops the service and replaces the main screen's static timer. Helpers let tests
 * start the main screen with its handler bound, call the page's script bridge by reflection, tap
 * list rows past the tap debounce, and poll for a condition for up to ten seconds.
 */
package kr.co.valreto.android.orangefile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.AdapterView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.AppUtil;
import kr.co.valreto.android.orangefile.download.DownloadManager;

/** Each test: a fresh device and backend stand-in, with the account "tester" logged in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String USER = "tester";
    protected AppHarness harness;
    protected File shared;

    @Before
    public void setUpDevice() throws Exception {
        harness = new AppHarness();
        harness.loggedIn(USER, "secret");
        // addServer serves shared/name, so tests write a server's files under this folder before
        // adding it.
        shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
    }

    @After
    public void stopService() throws Exception {
        harness.service.stop();
        // the main screen's refresh timer is static and outlives the test: stop it before the next test's device
        Field timer = MainActivity.class.getDeclaredField("refreshTimer");
        timer.setAccessible(true);
        if (timer.get(null) != null) ((Timer) timer.get(null)).cancel();
        // A fresh Timer is put back because a cancelled Timer rejects new tasks with
        // IllegalStateException, and the next test's main screen schedules on this field.
        timer.set(null, new Timer());
    }

    protected OrangeFileApp app() {
        return (OrangeFileApp) RuntimeEnvironment.getApplication();
    }

    protected String downloadPath() {
        // Downloads and their temporary part files are looked up under this folder.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Orangefile";
    }

    /** A file server named name serving dir shared/name; costs are per root folder. */
    protected void addServer(String name, Map<String, Integer> costs, String banWords) throws Exception {
        harness.service.addServer(name, new File(shared, name), costs, banWords);
    }

    protected static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        return file;
    }

    protected static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // A fixed pattern lets a saved file be compared byte for byte with its source. For i = 7
        // the value is 7*31 + 0 = 217, which is stored as (byte) -39.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + i / 7);
        return data;
    }

    /** The main screen (it opens on the download tab), then its home tab as the user taps it. */
    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_menu_home).performClick();
        AppHarness.idleFor(50);
        try { // each test is a fresh process: DownloadManager's handler holds this test's screen, not an earlier one's
            Field handler = DownloadManager.class.getDeclaredField("uiHandler");
            handler.setAccessible(true);
            handler.set(null, new DownloadManager.DownloadHandler(main));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return main;
    }

    /** Calls a method of the page bridge "app" as the page's script would. */
    protected static void bridge(WebView webView, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("app");
        // Matches on the method name only. The given args must fit that method's parameters, or
        // invoke throws.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A tap on a list row (the app ignores taps within 500 ms of the last one). */
    protected static void tap(AdapterView<?> list, int position) {
        // Moving the clock one second ahead puts this tap outside the debounce window of the
        // previous one, so taps in quick succession in a test are all accepted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The row id is passed as the position.
        list.performItemClick(null, position, position);
        AppHarness.idleFor(20);
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Fails the test with the message what if the condition has not become true within 10000
        // ms.
        assertTrue(what, AppHarness.waitFor(condition, 10000));
    }

    protected static Intent nextStarted() {
        // Pops the next intent the application started, or null if none is pending.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String enc(String text) {
        return AppUtil.encode(text);
    }

    protected static String pref(String key) {
        // Returns the saved preference, or "" when it is absent.
        return AppInitializer.getString(key, "");
    }
}
