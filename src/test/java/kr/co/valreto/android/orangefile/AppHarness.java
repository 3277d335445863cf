package kr.co.valreto.android.orangefile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.ServiceStandIn;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.crypto.CipherUtil;

/** The device and the backend stand-in as the tests and the start command use them. */
public class AppHarness {
    public ServiceStandIn service;
    /**
     * Derived once per harness from the same native string IntroActivity uses, so data encrypted
     * in tests matches what the app decrypts.
     */
    public final String key = secureKey();

    /** A phone with mounted storage that has free space, on Wi-Fi, and the stand-in on loopback. */
    public AppHarness() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        // Arguments are the path, total blocks, free blocks and available blocks, so free space is
        // reported and storage checks pass. Tests register lower numbers to force the shortage
        // path.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        setWifi(true);
        service = new ServiceStandIn(key);
        service.start();
    }

    /** The key the app derives from its native library, as IntroActivity stores it. */
    private static String secureKey() throws Exception {
        // IntroActivity is only instantiated to call its native method; it is never started.
        return CipherUtil.generateKey(new IntroActivity().getJNIString());
    }

    /** What the intro leaves behind for a screen started directly: the key and a logged-in account. */
    public void loggedIn(String id, String password) throws Exception {
        service.addAccount(id, password);
        // Leaves what the intro would: SECURE_KEY and USER_ID in prefs and the app marked logged
        // in.
        AppInitializer.init(RuntimeEnvironment.getApplication());
        AppInitializer.putString("SECURE_KEY", key);
        AppInitializer.putString("USER_ID", id);
        OrangeFileApp app = (OrangeFileApp) RuntimeEnvironment.getApplication();
        app.userId = id;
        app.setLoggedIn(true);
    }

    public static void setWifi(boolean wifi) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds (false after the time limit). */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // The main looper is idled before each check so posted work runs. The condition is polled
        // every 20 ms, and an interrupt ends the wait with false.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    public static void idleFor(long millis) {
        waitFor(() -> false, millis);
    }

    /** Starts the next activity the app asked for, as the system would; null when none comes in time. */
    @SuppressWarnings("unchecked")
    public static Activity follow(long millis) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null; // the permission dialog has none
        }, millis);
        if (next[0] == null || next[0].getComponent() == null) return null;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        // Built from the very intent the app sent. The 100 ms idle lets work posted during setup
        // run.
        Activity activity = Robolectric.buildActivity(type, next[0]).setup().get();
        idleFor(100);
        return activity;
    }

    /** The screen as a user reads it: activity, visible texts and loaded pages. */
    public static String describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + " " + texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views and their children are skipped, as are empty TextViews. A WebView is listed
        // as "page" plus its last loaded address.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof WebView) texts.add("page " + shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
