/*
 * Lists the files and folders of a file box using filebox_item rows, caching each row's child
 * views in a ViewHolder stored as the view's tag. The row count is cached in count and refreshed
 * only in notifyDataSetChanged, which setItems and clearItems both call. File rows show a type
 * icon chosen by name, plus size and date; folder rows hide the attribute cell and pick a buddy or
 * plain folder icon. A positive orange value shows a numeric badge.
 */
package kr.co.valreto.android.orangefile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.valreto.android.orangefile.R;
import kr.co.valreto.android.orangefile.adapter.model.FileItem;
import kr.co.valreto.android.orangefile.download.view.ViewHolder;
import kr.co.valreto.android.orangefile.common.FileUtils;

public class FileBoxAdapter extends BaseAdapter {
    private ArrayList<FileItem> items = new ArrayList<FileItem>();
    private Context context;
    /**
     * Equals items.size() as of the last notifyDataSetChanged; changing the list without notifying
     * leaves getCount stale.
     */
    private int count=0;

    public FileBoxAdapter(Context context) {
        this.context = context;
    }
    
    /**
     * Clears the list in place, so if it is the same list the caller passed to setItems, the
     * caller's list is emptied too.
     */
    public void clearItems() {   	   
    	items.clear();   	
    	notifyDataSetChanged();
	}
    
    /**
     * Stores the caller's list, not a copy, then refreshes the cached count.
     */
    public void setItems(ArrayList<FileItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }
        
    @Override
    public int getCount() {
        return count;
    }
    
    /**
     * The count is refreshed before super notifies observers, so the list widget reads the new
     * size when it calls getCount.
     */
    @Override
    public void notifyDataSetChanged() {   	
   		count = items.size();    	    		    	    	
    	super.notifyDataSetChanged();    	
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
    	final ViewHolder holder;
    	// Inflation and findViewById run once per new row; recycled rows get their views back from
    	// the tag.
    	if (convertView == null) {
    	    holder = new ViewHolder();    	    
    	    
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.filebox_item, null);           
                                 
            holder.icon = (ImageView) convertView.findViewById(R.id.fb_icon);
                
            holder.fileName = (TextView) convertView.findViewById(R.id.fb_filename);
            holder.fileDate = (TextView) convertView.findViewById(R.id.fb_filedate);
            holder.fileSize = (TextView) convertView.findViewById(R.id.fb_filesize);
            
            holder.orange = (TextView) convertView.findViewById(R.id.fb_orange);
            holder.downCell = (LinearLayout) convertView.findViewById(R.id.fb_fileattr);
            
            convertView.setTag(holder);
    	} else {
            holder = (ViewHolder) convertView.getTag();
    	}
            
        FileItem fileItem = items.get(position);

        // Each branch sets visibility both ways because a recycled row may still carry the state
        // of a different kind of item.
        if (fileItem.file) {        	
        	holder.downCell.setVisibility(View.VISIBLE);
            	
        	holder.icon.setImageResource(FileUtils.getFileIconResource(fileItem.name));
        	// The size string is parsed as a long before formatting, so a non-numeric size throws
        	// NumberFormatException.
        	holder.fileSize.setText("크기 : " + FileUtils.formatSize(Long.parseLong(fileItem.size)));
        	holder.fileDate.setText("날짜 : " + fileItem.date);
        } else {
        	holder.downCell.setVisibility(View.GONE);
            	
        	if(fileItem.isBuddy) {
        		holder.icon.setImageResource(R.drawable.icon_buddy_folder);
        	} else {
        		holder.icon.setImageResource(R.drawable.icon_folder);
        	}
        }
        
        // The badge appears only for a positive orange value; zero or a negative value hides it.
        if(fileItem.orange > 0) {
        	holder.orange.setVisibility(View.VISIBLE);
        	holder.orange.setText(Integer.toString(fileItem.orange));
        } else {
        	 holder.orange.setVisibility(View.GONE);
        }

        
        holder.fileName.setText(fileItem.name);
        // Long file names are cut at the end with an ellipsis instead of wrapping.
        holder.fileName.setEllipsize(TextUtils.TruncateAt.END);
        
        return convertView;
    }
}
