/*
 * Lists finished downloads as DownloadFinishItem rows with optional checkboxes. A new row takes
 * its content from the DownloadFinishItem constructor. A recycled row is rebound with name, size
 * and date, and its checkbox visibility follows the public selectMode flag.
 */
package kr.co.valreto.android.orangefile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.download.view.DownloadFinishItem;

public class SelectableListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
    
    /**
     * Read whenever a recycled row is rebound, so a change shows as rows are redrawn, for example
     * after notifyDataSetChanged.
     */
    public boolean selectMode = false;
    public boolean expanded = false;
        
    public SelectableListAdapter(Context context) {
        this.context = context;
    }
    
    /**
     * Swaps the list reference without notifying, so the caller must trigger a refresh.
     */
    public void setItems(ArrayList<DownloadItem> items) {
        this.items = items;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadFinishItem itemView;    

        // The setters below run only for recycled rows; a new row is built from the record and its
        // position.
        if (convertView == null) {
            itemView = new DownloadFinishItem(context, items.get(position), position);
        } else {
            itemView = (DownloadFinishItem) convertView;         
            itemView.setFieldText(1, items.get(position).fileName);
            // The size string is shown as stored, without FileUtils formatting.
            itemView.setFieldText(2, items.get(position).fileSize);
            itemView.setFieldText(3, items.get(position).date);
            itemView.setCheckBoxVisible(position, selectMode);
            // The checkbox state is taken from the record's paused flag, passed with the position
            // and the parent list.
            itemView.setChecked(position, parent, items.get(position).paused);                            
        }

        return itemView;
    }

    
}
