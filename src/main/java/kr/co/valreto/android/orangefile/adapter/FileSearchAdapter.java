/*
 * Shows search results, each with the name of the server it came from. Results are added one at a
 * time with addItem and published with notifyDataSetChanged, which copies the list size into the
 * cached count that getCount returns. Rows are inflated from filesearch_item and reuse a
 * ViewHolder kept in the view's tag. File rows show a type icon, size and date; folder rows hide
 * size and date and use the plain folder icon.
 */
package kr.co.valreto.android.orangefile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.valreto.android.orangefile.R;
import kr.co.valreto.android.orangefile.adapter.model.FileItem;
import kr.co.valreto.android.orangefile.download.view.ViewHolder;
import kr.co.valreto.android.orangefile.common.FileUtils;

public class FileSearchAdapter extends BaseAdapter {
    private ArrayList<FileItem> items = new ArrayList<FileItem>();
    private Context context;
    /**
     * Tracks items.size() only as of the last notifyDataSetChanged, so rows added since then are
     * not counted yet.
     */
    private int count=0;

    public FileSearchAdapter(Context context) {
        this.context = context;
    }
    
    /**
     * Empties the list, drops it, zeroes the count, then notifyDataSetChanged allocates a fresh
     * empty list, so addItem works again right after clearing.
     */
    public void clearItems() {   	   
    	items.clear();
    	items = null;
    	
    	count = 0;
    	
    	notifyDataSetChanged();
	}
    
    /**
     * Sends no notification; the caller can add a batch and then call notifyDataSetChanged once so
     * the rows appear.
     */
    public void addItem(FileItem item) {
    	items.add(item);
    }
     
    
    @Override
    public int getCount() {
        return count;
    }
    
    @Override
    public void notifyDataSetChanged() {
    	// When the list was dropped by clearItems, a new empty list is created and count keeps the
    	// 0 that clearItems set.
    	if(items != null) {
    		count = items.size();    		    		  
    	} else {
    		items = new ArrayList<FileItem>();
    	}
    	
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
    	// Inflation and findViewById run once per new row; a recycled row gets its holder back
    	// from the tag.
    	if (convertView == null) {
    	    holder = new ViewHolder();    	    
    	    
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.filesearch_item, null);           
                                 
            holder.icon = (ImageView) convertView.findViewById(R.id.sb_icon);
                
            holder.fileName = (TextView) convertView.findViewById(R.id.sb_filename);
            holder.fileDate = (TextView) convertView.findViewById(R.id.sb_filedate);
            holder.fileSize = (TextView) convertView.findViewById(R.id.sb_filesize);
            
            holder.orange = (TextView) convertView.findViewById(R.id.sb_orange);
            holder.serverName = (TextView) convertView.findViewById(R.id.sb_server);
            
            convertView.setTag(holder);
    	} else {
            holder = (ViewHolder) convertView.getTag();
    	}
    	
        FileItem fileItem = items.get(position);

        // Size and date visibility are set in both branches because a recycled row may have shown
        // the other kind of item.
        if (fileItem.file) {        	
        	holder.icon.setImageResource(FileUtils.getFileIconResource(fileItem.name));
            holder.fileSize.setVisibility(View.VISIBLE);
            holder.fileDate.setVisibility(View.VISIBLE);
        	// The size string is parsed as a long before formatting, so a non-numeric size throws
        	// NumberFormatException.
        	holder.fileSize.setText("크기 : " + FileUtils.formatSize(Long.parseLong(fileItem.size)));
        	holder.fileDate.setText("날짜 : " + fileItem.date);
        } else {
        	holder.icon.setImageResource(R.drawable.icon_folder);
            holder.fileSize.setVisibility(View.GONE);
            holder.fileDate.setVisibility(View.GONE);
        }
        
        // Zero or a negative orange value hides the badge.
        if(fileItem.orange > 0) {
        	holder.orange.setVisibility(View.VISIBLE);
        	holder.orange.setText(Integer.toString(fileItem.orange));
        } else {
        	 holder.orange.setVisibility(View.GONE);
        }
        
        holder.fileName.setText(fileItem.name);
        holder.fileName.setEllipsize(TextUtils.TruncateAt.END);
        // The server name is set on every row, whether it is a file or a folder.
        holder.serverName.setText(fileItem.serverName);
        
        return convertView;
    }
}
