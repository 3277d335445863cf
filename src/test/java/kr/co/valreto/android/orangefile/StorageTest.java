/*
 * Exercises the storage tab's list of finished downloads: the item menu that opens, removes from
 * the list or deletes, and edit mode with select-all and batch delete. finished seeds the database
 * and the download folder, then opens the tab; shown, menu and confirm read and drive the list
 * through shadow dialogs. Every helper uses the main field set by finished, so finished must run
 * first in each test.
 */
package kr.co.valreto.android.orangefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.database.DownloadDatabase;

public class StorageTest extends AppTestBase {
    private MainActivity main;

    /** Finished downloads (status 2) of the given names, saved in the download folder unless named gone*. */
    private void finished(String... names) throws Exception {
        // The download path is saved before the screen starts so that the screen works in the test
        // folder. Each name is inserted, then moved to status 2.
        AppInitializer.putString("DOWNLOAD_PATH", downloadPath());
        main = startMain();
        DownloadDatabase database = new DownloadDatabase(main);
        database.open();
        for (String name : names) {
            DownloadItem item = new DownloadItem();
            item.userId = USER;
            item.fileName = name;
            item.fileSize = "100";
            item.orange = 3;
            database.insertItem(item);
            database.updateStatus(name, 2);
            if (!name.startsWith("gone")) write(new File(downloadPath(), name), bytes(100));
        }
        database.close();
        main.findViewById(R.id.btn_menu_storage).performClick();
    }

    /**
     * Returns an empty list whenever the empty-state view is visible, whatever the adapter still
     * holds.
     */
    private List<String> shown() {
        ListView list = main.findViewById(R.id.downfinishlist);
        List<String> names = new ArrayList<>();
        if (main.findViewById(R.id.downfinishlist_none).getVisibility() == View.VISIBLE) return names;
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((DownloadItem) list.getAdapter().getItem(i)).fileName);
        return names;
    }

    /**
     * Taps the row at the name's current position, then picks an item in the menu dialog; in these
     * tests 0 opens the file, 1 removes it from the list only, and 2 deletes it after
     * confirmation.
     */
    private void menu(String name, int choice) {
        tap(main.findViewById(R.id.downfinishlist), shown().indexOf(name));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        AppHarness.idleFor(20);
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleFor(20);
    }

    @Test
    public void finishedFilesOpenRemoveFromListAndDelete() throws Exception {
        finished("clip.avi", "gone.txt", "photo.jpg", "notes.doc");
        assertEquals("[clip.avi, photo.jpg, notes.doc]", shown().toString());
        // gone.txt has no file on disk, and it is missing both from the list and from the status 2
        // rows in the database.
        assertEquals("[clip.avi, photo.jpg, notes.doc]", MainScreenTest.rows(main, 2).toString());

        menu("notes.doc", 0);
        Intent other = nextStarted();
        assertEquals("*/*", other.getType());
        assertEquals("content://kr.co.valreto.android.orangefile.provider/root" + downloadPath() + "/notes.doc", other.getData().toString());
        menu("notes.doc", 1);

        menu("photo.jpg", 0);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("content://kr.co.valreto.android.orangefile.provider/root" + downloadPath() + "/photo.jpg", view.getData().toString());

        // Removing from the list leaves the file on disk.
        menu("clip.avi", 1);
        assertEquals("[photo.jpg]", shown().toString());
        assertTrue(new File(downloadPath(), "clip.avi").exists());

        // The delete choice needs the positive button of a second dialog before both the row and
        // the file are gone.
        menu("photo.jpg", 2);
        confirm();
        assertEquals("[]", shown().toString());
        assertFalse(new File(downloadPath(), "photo.jpg").exists());
    }

    @Test
    public void editModeSelectAllAndBatchDelete() throws Exception {
        finished("a.avi", "b.avi", "c.avi");
        Button edit = main.findViewById(R.id.edit);
        edit.performClick();
        assertEquals("편집종료", edit.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.selectAll).getVisibility());

        ListView list = main.findViewById(R.id.downfinishlist);
        // Idling lets the list lay out its rows, so getChildAt(0) exists before its box is
        // clicked.
        AppHarness.idleFor(20);
        list.getChildAt(0).findViewById(0).performClick(); // a.avi's box (a row's box takes its position as id)
        main.findViewById(R.id.delete).performClick();
        // Item 0 of the delete dialog removes only the list entry, so a.avi's file stays.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHarness.idleFor(20);
        assertEquals("[b.avi, c.avi]", shown().toString());
        assertTrue(new File(downloadPath(), "a.avi").exists());

        edit.performClick();
        main.findViewById(R.id.selectAll).performClick();
        main.findViewById(R.id.delete).performClick();
        // The delete dialog offers list removal and file deletion; choosing file deletion asks for
        // confirmation and then removes both remaining files.
        assertEquals("[목록삭제, 파일삭제]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHarness.idleFor(20);
        confirm();

        assertEquals("[]", shown().toString());
        assertFalse(new File(downloadPath(), "b.avi").exists());
        assertFalse(new File(downloadPath(), "c.avi").exists());
    }
}
