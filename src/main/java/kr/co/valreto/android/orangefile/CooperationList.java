/*
 * Fills the cooperation tab: reads every download with status 2 from DownloadDatabase, keeps those
 * whose note is "C", and shows them through a SelectableListAdapter in R.id.cooplist, swapping in
 * R.id.cooplist_none when nothing matches. init must run after the activity's layout is set,
 * because it looks both views up by id.
 */
package kr.co.valreto.android.orangefile;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import kr.co.valreto.android.orangefile.adapter.SelectableListAdapter;
import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.database.DownloadDatabase;

/**
 * 제휴컨텐츠 탭 : 다운로드를 마친 제휴컨텐츠(note "C") 목록
 */
public class CooperationList {
    private Activity activity;

    public CooperationList(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        DownloadDatabase database = new DownloadDatabase(activity);
        ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
        database.open();
        for (DownloadItem item : database.queryByStatus(2)) {
            // Putting the constant first means an item with a null note is skipped instead of
            // throwing.
            if ("C".equals(item.note)) items.add(item);
        }
        database.close();

        SelectableListAdapter adapter = new SelectableListAdapter(activity);
        adapter.setItems(items);
        ListView listView = (ListView) activity.findViewById(R.id.cooplist);
        listView.setAdapter(adapter);
        listView.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.cooplist_none).setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
    }
}
