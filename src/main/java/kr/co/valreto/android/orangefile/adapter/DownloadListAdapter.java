/*
 * Adapts a list of download records into DownloadItemView rows. When the list widget offers no
 * recycled view, a new DownloadItemView is built from the record and its position. A recycled view
 * is refreshed field by field with the name, the remaining time, progress, icon, speed and a "read
 * / total (percent%)" line, and its background alternates by row. setItems only swaps the list
 * reference and sends no change notification, so the caller must notify the adapter itself.
 */
package kr.co.valreto.android.orangefile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.download.view.DownloadItemView;
import kr.co.valreto.android.orangefile.common.FileUtils;

public class DownloadListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Replaced by reference in setItems, so later changes the caller makes to that list show up in
	 * getCount and getView.
	 */
	private ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
	private int position = 0;
	
	public DownloadListAdapter(Context context) {
	    this.context = context;
	}
	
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
		// The id is just the row position, so ids do not follow a record if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadItemView itemView;		

		// A fresh row gets its content from the DownloadItemView constructor; the updateField
		// calls below run only for recycled rows.
		if (convertView == null) {
			itemView = new DownloadItemView(context, items.get(position), position);
		} else {
			itemView = (DownloadItemView) convertView;
			
			itemView.updateField(1,  items.get(position).fileName);	  
	    	
			// Speed and both sizes are stored as decimal strings; Long.parseLong throws
			// NumberFormatException on anything non-numeric, including an empty string.
			long orangeSpeed = Long.parseLong(items.get(position).speed);
			long fileSize = Long.parseLong(items.get(position).fileSize);
			long fileSizeRead = Long.parseLong(items.get(position).fileSizeRead);
			
			// A zero or negative speed skips the remaining-time update, which avoids dividing by
			// zero; field 2 then keeps whatever text the recycled view last held.
			if (orangeSpeed > 0) {
				// remaining time in seconds
				int fileRemain = (int) ((fileSize - fileSizeRead) / orangeSpeed);		
								
		    	// Example: 10,000,000 bytes left at 2,000 per second gives 5000 s, so 5000/3600 =
		    	// 1, (5000%3600)/60 = 23 and 1400%60 = 20, shown as 01:23:20.
		    	String hour = String.format("%02d", fileRemain / 3600);		    	
		    	String minute = String.format("%02d", (fileRemain % 3600) / 60);
		    	String second = String.format("%02d", ((fileRemain % 3600) % 60));		    	
		    			    	
		    	itemView.updateField(2, hour+":"+minute+":"+second);	
			}
					
			itemView.updateField(4, String.valueOf(items.get(position).progress));
			// While download is true the icon field gets the literal "down"; otherwise it gets the
			// record's icon name.
			itemView.updateField(5, items.get(position).download ? "down" : items.get(position).icon);							
			itemView.updateField(6, items.get(position).speed);
			
			String progPercent = String.valueOf(items.get(position).progress);
			
			// Example: read and total sizes pass through FileUtils.formatSize and are joined with
			// the progress percent, as "read / total (40%)".
			itemView.updateField(7, 
					FileUtils.formatSize(Long.parseLong(items.get(position).fileSizeRead)) + " / " + 
			        FileUtils.formatSize(Long.parseLong(items.get(position).fileSize)) + " (" + progPercent + "%)" );
			
            // Odd rows get a light grey background and even rows a transparent one, so rows
            // alternate as they are rebound.
            if (position % 2 != 0) {
                itemView.setBackgroundColor(Color.LTGRAY);
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
			    
		}

		return itemView;
	}

}
