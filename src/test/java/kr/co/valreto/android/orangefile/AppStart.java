/*
 * Runs the app from its launcher against the local backend service that AppHarness starts. It
 * answers PermissionActivity's request, then starts each activity the app asks for and prints
 * every screen, until none arrives within five seconds. Finally it prints the requests the service
 * recorded, saves the last screen to target/app-start.png, and stops the service in finally.
 */
package kr.co.valreto.android.orangefile;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): the stand-in on loopback, then the app from its launcher as a user starts it,
 * printing each screen it reaches and writing a PNG of the last one to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness();
        try {
            Activity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
            System.out.println("SCREEN " + AppHarness.describe(screen));
            // No system dialog answers here, so a grant of both permissions is delivered by hand;
            // PermissionActivity moves on whatever it receives.
            screen.onRequestPermissionsResult(1,
                    new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
            for (Activity next; (next = AppHarness.follow(5000)) != null; ) {
                screen = next;
                System.out.println("SCREEN " + AppHarness.describe(screen));
            }
            System.out.println("SERVICE asked " + harness.service.asked);
            View root = screen.getWindow().getDecorView();
            // The decor view is drawn into a bitmap of its own size, and native graphics mode
            // makes that draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            harness.service.stop();
        }
    }
}
