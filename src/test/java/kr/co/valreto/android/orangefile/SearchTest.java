/*
 * Covers the search tab: opening it through the WebView bridge, the channel list fetched on each
 * opening, query checks, results from several servers and opening a result's folder. Files written
 * under shared for Alpha and Beta are what the fake service searches. parseResults is also tested
 * directly on raw reply strings, without the service.
 */
package kr.co.valreto.android.orangefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kr.co.valreto.android.orangefile.adapter.model.FileItem;

public class SearchTest extends AppTestBase {

    /**
     * Formats each adapter item as server:path:name in adapter order; paths keep the backslash
     * separators of the reply.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileItem item = (FileItem) list.getAdapter().getItem(i);
            rows.add(item.serverName + ":" + item.path + ":" + item.name);
        }
        return rows;
    }

    /**
     * Switches to the search frame through the bridge and waits until it is visible; a dialog for
     * the channel list is left open, so callers wait for it to close.
     */
    private MainActivity searchScreen() throws Exception {
        MainActivity main = startMain();
        bridge(main.findViewById(R.id.webView), "searchTab");
        waitUntil("search frame", () -> main.findViewById(R.id.main_frame_search).getVisibility() == View.VISIBLE);
        return main;
    }

    /**
     * Fills the search box and presses the button; the empty and short query checks run at once,
     * since callers read the toast right after.
     */
    private static void search(MainActivity main, String query) {
        ((EditText) main.findViewById(R.id.txt_search)).setText(query);
        main.findViewById(R.id.btn_search).performClick();
    }

    @Test
    public void searchEveryChannelServerAndOpenAResultFolder() throws Exception {
        // "holiday" matches one file on each server, while other.avi does not match.
        write(new File(shared, "Alpha/Movies/Sub/holiday.avi"), bytes(2000));
        write(new File(shared, "Alpha/Movies/other.avi"), bytes(2000));
        write(new File(shared, "Beta/Pics/holiday.jpg"), bytes(2000));
        addServer("Alpha", Map.of(), "");
        addServer("Beta", Map.of(), "");
        app().freeFileSize = harness.service.freeFileSize;
        MainActivity main = searchScreen();
        waitUntil("channel list", () -> !ShadowDialog.getLatestDialog().isShowing());
        main.findViewById(R.id.btn_sb_close).performClick(); // opened again: the channel list is asked again
        bridge(main.findViewById(R.id.webView), "searchTab");
        waitUntil("search frame again", () -> main.findViewById(R.id.main_frame_search).getVisibility() == View.VISIBLE);
        waitUntil("channel list again", () -> !ShadowDialog.getLatestDialog().isShowing());

        search(main, "holiday");
        ListView results = main.findViewById(R.id.sb_list);
        // Results from the two servers may arrive at different times, so the test waits for two,
        // idles further to show no third arrives, then compares them sorted through a TreeSet
        // because their order is not fixed.
        waitUntil("results", () -> results.getAdapter().getCount() == 2);
        AppHarness.idleFor(500);
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("[Alpha:Movies\\Sub:holiday.avi, Beta:Pics:holiday.jpg]", new TreeSet<>(rows(results)).toString());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        AppHarness.idleFor(100);

        // The Alpha row is found by index because result order varies; tapping it opens Alpha's
        // file box on the server frame, whose second entry is holiday.avi.
        int alpha = rows(results).indexOf("Alpha:Movies\\Sub:holiday.avi");
        tap(results, alpha);
        ListView box = main.findViewById(R.id.fb_list);
        waitUntil("folder of the result", () -> box.getAdapter().getCount() == 2
                && ((FileItem) box.getAdapter().getItem(1)).name.equals("holiday.avi"));
        assertEquals("Alpha", ((TextView) main.findViewById(R.id.filebox_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_frame_server).getVisibility());
    }

    @Test
    public void withoutTheChannelListTheSpinnerClosesAndQueryChecksRefuseEmptyAndShortQueries() throws Exception {
        // With the service stopped the channel list cannot load, yet the spinner dialog still
        // closes.
        harness.service.stop();
        MainActivity main = searchScreen();
        waitUntil("spinner closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        // A blank query is refused as empty; "ab" (two Latin letters) and "가" (one Hangul
        // syllable) are both refused as too short. The toast is reset before the third query, so
        // its message has to be shown again and cannot be left over from "ab".
        search(main, " ");
        assertEquals("검색어를 입력해주세요", ShadowToast.getTextOfLatestToast());
        search(main, "ab");
        assertEquals("검색어는 한글 2자 또는 영문 3자 이상이어야 합니다.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        search(main, "가");
        assertEquals("검색어는 한글 2자 또는 영문 3자 이상이어야 합니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsShowMatchedFilesAndEachFolderOnceForFolderMatches() throws Exception {
        MainActivity main = startMain();
        // The panel is built directly on the main activity's bookmark tab, and the query "sub" is
        // typed first because the reply is parsed against the search box text.
        SearchPanel panel = new SearchPanel(main, main.bookmarkTab);
        ((EditText) main.findViewById(R.id.txt_search)).setText("sub");

        // The reply is "server^command status|...", then '>'-separated entries of path, size and
        // three more fields. a.avi and b.avi match only through their folder, so they collapse
        // into one item named "Movies\Sub" with nameMatched false; Movies\sub.avi matches by name
        // and is split into path Movies, name sub.avi and size 5.
        List<FileItem> items = panel.parseResults("Alpha^/find ok|k>Movies\\Sub\\a.avi|10|d|1|0>Movies\\Sub\\b.avi|10|d|2|0>Movies\\sub.avi|5|d|3|0");
        assertEquals(2, items.size());
        assertEquals("Movies\\Sub", items.get(0).name);
        assertTrue(!items.get(0).nameMatched && items.get(1).nameMatched);
        assertEquals("Alpha|Movies|sub.avi|5", items.get(1).serverName + "|" + items.get(1).path + "|" + items.get(1).name + "|" + items.get(1).size);
        // A reply with no entries and a reply whose status is "no" both give an empty list.
        assertEquals(0, panel.parseResults("Alpha^/find ok|k>").size());
        assertEquals(0, panel.parseResults("Alpha^/find no").size());
    }
}
