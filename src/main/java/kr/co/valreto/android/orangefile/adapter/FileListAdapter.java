/*
 * An ArrayAdapter over FileListItem objects whose rows are inflated from a layout chosen by the
 * caller. Each row is filled with a name, size, date and an icon drawable looked up by name at run
 * time. The adapter keeps its own reference to the same list it hands to ArrayAdapter, and getItem
 * reads from that list.
 */
package kr.co.valreto.android.orangefile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import kr.co.valreto.android.orangefile.R;
import kr.co.valreto.android.orangefile.adapter.model.FileListItem;

public class FileListAdapter extends ArrayAdapter {
	
	private Context context;
	private int layoutId;
	private List<FileListItem> items;
	
	/**
	 * The resource id serves both as ArrayAdapter's resource and as the layout getView inflates;
	 * the list is assigned unchecked, so its elements must be FileListItem objects.
	 */
	public FileListAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		
		this.context = context;
		this.layoutId = textViewResourceId;
		
		this.items = objects;
	}
	
	public FileListItem getItemAt(int index) {
		return items.get(index);
	}
	
	@Override
	public Object getItem(int index) {
		// Routes through getItemAt, so items come from the list given to the constructor.
		return getItemAt(index);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutId, null);
		}
		
		FileListItem fileItem = items.get(position);
		
		// A null entry leaves a recycled row showing its previous content.
		if (fileItem != null) {
			TextView fileName = (TextView) v.findViewById(R.id.TextView01);
			TextView fileSize = (TextView) v.findViewById(R.id.TextView02);
			TextView fileDate = (TextView) v.findViewById(R.id.TextViewDate);
			
			ImageView fileIcon = (ImageView) v.findViewById(R.id.fd_Icon1);
    		
    		// use drawable to get the drawable image of resource
			String iconRes = "drawable/" + fileItem.getIconName();    		
    		// The icon is resolved by name in the app package, e.g. icon name "folder" becomes
    		// "drawable/folder"; an unknown name yields id 0, and getDrawable(0) throws
    		// Resources.NotFoundException.
    		int resID = context.getResources().getIdentifier(iconRes, null, context.getPackageName());
            fileIcon.setImageDrawable(context.getResources().getDrawable(resID));
    		
            // set name
			if (fileName != null) {
				fileName.setText(fileItem.getName());
			}
			
			// The layout may omit any of the three text views; a missing one is simply skipped.
			if (fileSize != null) {
				fileSize.setText(fileItem.getSize());
			}
			
			if (fileDate != null) {
				fileDate.setText(fileItem.getDate());
			}
		}
		
		return v;
	}
}
