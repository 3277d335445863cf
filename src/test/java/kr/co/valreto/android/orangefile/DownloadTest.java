/*
 * Exercises the download queue end to end. Files are queued through the home page bridge, and the
 * first item of a row's menu starts, pauses or prioritises a transfer, while the second deletes
 * the row. The tests then check the saved bytes, the temporary part file named _ORG[server]_name,
 * the oranges the service charged and the rows left. Transfers run off the main thread, so savedAs
 * polls until the content matches and DownloadManager.downloading is false.
 */
package kr.co.valreto.android.orangefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.download.DownloadManager;

public class DownloadTest extends AppTestBase {
    /**
     * The two sources have different sizes, so each saved file can only match its own source.
     */
    private final byte[] movie = bytes(50000);
    private final byte[] second = bytes(30000);
    private MainActivity main;
    private ListView queue;

    /** Two files of Alpha's "Movies" (3 oranges each) queued from the home page, the download tab open. */
    private void queueTwo(int oranges) throws Exception {
        // Each file costs 3 oranges, so downloading both from a balance of 10 leaves 10 - 3 - 3 =
        // 4.
        queue(oranges, "movie.avi|50000|3>second.avi|30000|3");
        assertEquals(2, queue.getAdapter().getCount());
    }

    /** Files of Alpha's "Movies" as the home page lists them (name|size|oranges>...), the download tab open. */
    private void queue(int oranges, String files) throws Exception {
        write(new File(shared, "Alpha/Movies/movie.avi"), movie);
        write(new File(shared, "Alpha/Movies/second.avi"), second);
        // Movies is the only root folder and costs 3 oranges.
        addServer("Alpha", Map.of("Movies", 3), "");
        harness.service.giveOranges(USER, oranges);
        main = startMain();
        // The test waits for the app to learn the balance before queueing, so the app's own
        // balance check sees the amount given here.
        waitUntil("orange count", () -> app().orangeCount == oranges);
        // The list is passed encoded, as the page's script sends it. A header naming the user,
        // server and folder comes before the file entries.
        bridge(main.findViewById(R.id.webView), "downloadFile", enc("x|tester|Alpha|Movies|files.host.example|1|1>" + files));
        main.findViewById(R.id.btn_menu_download).performClick();
        queue = main.findViewById(R.id.downlist);
    }

    private AlertDialog menuOf(int row) {
        // The dialog record is cleared so getLatestAlertDialog returns the menu opened by this tap
        // and not an earlier one.
        ShadowAlertDialog.reset();
        tap(queue, row);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void download(int row) {
        // Item 0 is the menu's first action. It is download on an idle row, pause on the active
        // row and priority download on another row while a transfer runs.
        shadowOf(menuOf(row)).clickOnItem(0);
        AppHarness.idleFor(20);
    }

    private File saved(String name) {
        return new File(downloadPath(), name);
    }

    private void savedAs(String name, byte[] expected) {
        waitUntil(name + " saved", () -> {
            try {
                // Waiting for the download flag to drop as well keeps the next step from
                // overlapping a transfer that is still finishing.
                return saved(name).exists() && Arrays.equals(expected, Files.readAllBytes(saved(name).toPath())) && !DownloadManager.downloading;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void downloadSavesTheFileChargesOrangesMovesItToStorageAndGoesOnWithTheQueue() throws Exception {
        // Turns on the completion notice checked below.
        AppInitializer.putString("ALERT_DOWNLOAD", "1");
        queueTwo(10);
        download(0);

        savedAs("movie.avi", movie);
        // The part file must be gone once the finished file has been moved into place.
        assertFalse(new File(downloadPath(), "_ORG[Alpha]_movie.avi").exists());
        NotificationManager notices = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("다운로드완료", notice.extras.getString(Notification.EXTRA_TITLE));
        savedAs("second.avi", second); // on Wi-Fi the queue goes on by itself
        // Two files at 3 oranges each: 10 - 3 - 3 = 4.
        waitUntil("charged twice", () -> harness.service.oranges(USER) == 4);
        TextView title = main.findViewById(R.id.myorange); // asked as each file starts to flow, after its key was issued
        waitUntil("title bar shows the balance less the costs", () -> title.getText().toString().equals("4"));
        assertEquals("[movie.avi, second.avi]", MainScreenTest.rows(main, 2).toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.downlist_none).getVisibility());
    }

    @Test
    public void downloadResumesFromTheSavedPart() throws Exception {
        byte[] part = Arrays.copyOf(movie, 20000);
        // The part is 20000 of the 50000 bytes, and the finished file must still equal movie byte
        // for byte.
        for (int i = 0; i < 10 * 1024; i++) part[i] ^= 0x6f; // the part is kept with its head masked
        write(new File(downloadPath(), "_ORG[Alpha]_movie.avi"), part);
        queueTwo(10);
        download(0);

        savedAs("movie.avi", movie);
        savedAs("second.avi", second);
    }

    @Test
    public void downloadRefusals() throws Exception {
        queueTwo(0);
        download(0);
        // With a zero balance the app refuses with a toast before any transfer.
        assertEquals("오렌지가 부족합니다.\n오렌지 구매 후 이용하시기 바랍니다.", ShadowToast.getTextOfLatestToast());

        app().orangeCount = 10; // the count shown is stale: the relay refuses what the balance can't pay
        download(0);
        AppHarness.idleFor(1500);
        // Nothing is charged, and the part file is created but stays empty.
        assertEquals(0, harness.service.oranges(USER));
        assertEquals(0, new File(downloadPath(), "_ORG[Alpha]_movie.avi").length());
        assertFalse(saved("movie.avi").exists());

        // Storage is registered as 100 blocks with none free, so the space check refuses.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        download(0);
        assertEquals("저장공간이 부족하여 다운로드 할 수 없습니다.", ShadowToast.getTextOfLatestToast());

        // Off Wi-Fi the download does not start; instead a dialog asks the user to allow mobile
        // data first.
        AppHarness.setWifi(false);
        download(0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("[다운로드시 3G/4G 네트워크 사용]을 허용 후"));
    }

    @Test
    public void aTransferCutShortStopsUnchargedAndAnEmptyFileIsListed() throws Exception {
        queue(10, "movie.avi|60000|3>empty.txt|0|0"); // the server has less than the page listed
        assertEquals(2, queue.getAdapter().getCount());
        download(0);

        // The page promised 60000 bytes but the server holds 50000, so the transfer ends short.
        // The test waits for the failure toast naming the server and for the download flag to
        // drop.
        waitUntil("stopped", () -> "Alpha 서버 연결 실패 #1".equals(ShadowToast.getTextOfLatestToast()) && !DownloadManager.downloading);
        // The charge is returned, bringing the balance back to 10.
        waitUntil("oranges given back", () -> harness.service.oranges(USER) == 10);
        // The part keeps all 50000 bytes that did arrive.
        assertEquals(movie.length, new File(downloadPath(), "_ORG[Alpha]_movie.avi").length());
        // The zero-byte entry is still listed as a row.
        assertEquals("[movie.avi, empty.txt]", MainScreenTest.rows(main, 1).toString());
    }

    @Test
    public void pauseStopsTheDownloadUncharged() throws Exception {
        queueTwo(10);
        download(0);
        waitUntil("downloading", () -> DownloadManager.downloading);
        AlertDialog menu = menuOf(0);
        // On the active row the first menu item becomes pause.
        assertEquals("일시중지", shadowOf(menu).getItems()[0].toString());
        shadowOf(menu).clickOnItem(0);
        AppHarness.idleFor(1500);

        assertFalse(DownloadManager.downloading);
        assertFalse(saved("movie.avi").exists());
        assertEquals("[movie.avi, second.avi]", MainScreenTest.rows(main, 1).toString());
        // A paused file is not charged, so the balance stays at 10.
        assertEquals(10, harness.service.oranges(USER));
    }

    @Test
    public void priorityDownloadTakesAnotherRowFirst() throws Exception {
        queueTwo(10);
        download(0);
        waitUntil("downloading", () -> DownloadManager.downloading);
        AlertDialog menu = menuOf(1);
        // On a row other than the active one the first item becomes priority download.
        assertEquals("우선 다운로드", shadowOf(menu).getItems()[0].toString());
        shadowOf(menu).clickOnItem(0);

        savedAs("second.avi", second);
        assertFalse(saved("movie.avi").exists());
        // Only second.avi completes and is charged: 10 - 3 = 7.
        waitUntil("charged once", () -> harness.service.oranges(USER) == 7);
    }

    @Test
    public void deleteRemovesTheRowAndItsFile() throws Exception {
        write(new File(downloadPath(), "_ORG[Alpha]_movie.avi"), new byte[100]);
        queueTwo(10);
        // Item 1 is delete, and it asks for confirmation before removing anything.
        shadowOf(menuOf(0)).clickOnItem(1);
        AppHarness.idleFor(20);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleFor(20);

        assertEquals("[second.avi]", MainScreenTest.rows(main, 1).toString());
        // Deleting the row also deletes its part file.
        assertFalse(new File(downloadPath(), "_ORG[Alpha]_movie.avi").exists());
        assertEquals(1, ((ListView) main.findViewById(R.id.downlist)).getAdapter().getCount());
    }
}
