/*
 * Builds one row of the finished-downloads list from a DownloadItem. The constructor inflates the
 * layout, then fills the icon, name, formatted size, a shortened end date and a cooperation label
 * when the item's note is "C". The row's checkbox serves as list selection: a click, or setChecked
 * from outside, copies its state into the item's paused flag, and getChecked reads it back.
 * setFieldText and setCheckBoxVisible let the list adjust a row after it is built.
 */
package kr.co.valreto.android.orangefile.download.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.valreto.android.orangefile.R;
import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.common.FileUtils;
import kr.co.valreto.android.orangefile.common.Logger;

public class DownloadFinishItem extends LinearLayout {
	
	private ImageView icon;
	private TextView fileName;
	private TextView fileSize;
	private TextView fileDate;
	private CheckBox checkBox;
	private TextView cooperation;
	
	DownloadItem downloadItem;
	
	private final View.OnClickListener checkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if( view instanceof CheckBox ) {
				CheckBox chk = (CheckBox) view;
				downloadItem.setPaused(chk.isChecked()); // the storage list's selection (select all, delete)
			}
			
		}
	};
	
	public DownloadFinishItem(Context context
			, DownloadItem downloadItem
			, int position) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.download_finish_item, this, true);
		
		cooperation = (TextView)findViewById(R.id.cooperation);
		// note comes from column dn_3; only the exact value "C" shows the label, otherwise the
		// layout's own visibility stays.
		if(downloadItem.note.equals("C"))
		{
			cooperation.setVisibility(View.VISIBLE);
		}
		
		icon = (ImageView) findViewById(R.id.icon);
		fileName = (TextView) findViewById(R.id.filename);

		fileName.setText( downloadItem.fileName );
		fileName.setEllipsize(TextUtils.TruncateAt.END);
		
		fileSize = (TextView) findViewById(R.id.filesize);
		// Parses the size string that queryByStatus produced from the stored number.
		fileSize.setText( FileUtils.formatSize( Long.parseLong(downloadItem.fileSize)) );
		
		//날짜가 yyyyMMddHHmmss 형식으로 들어옴. 따라서 길이가 12보다 길때만 바꾸어줌
		String ymd = downloadItem.date;
		
		// For example a 14-digit value becomes "yyyy-MM-dd HH:mm", dropping the seconds; the empty
		// end time written at insert has length 0 and is shown as empty.
		if(downloadItem.date.length() > 12)
		{
			Logger.log(downloadItem.date);
			ymd = downloadItem.date.substring(0, 4) + "-" + downloadItem.date.substring(4,6) + "-" + downloadItem.date.substring(6, 8) + " " + downloadItem.date.substring(8,10) + ":" + downloadItem.date.substring(10,12);
		}
		
		fileDate = (TextView) findViewById(R.id.filedate);
		fileDate.setText( ymd );
		
		// The keys come from AppUtil.getFileIcon; any key other than these four gets the unknown
		// icon.
		if(downloadItem.icon.equals("video"))
		{
			icon.setImageResource(R.drawable.icon_video);
		}
		else if(downloadItem.icon.equals("picture"))
		{
			icon.setImageResource(R.drawable.icon_picture);
		}
		else if(downloadItem.icon.equals("text"))
		{
			icon.setImageResource(R.drawable.icon_text);
		}
		else if(downloadItem.icon.equals("zip"))
		{
			icon.setImageResource(R.drawable.icon_zip);
		}
		else
		{
			icon.setImageResource(R.drawable.icon_unknown);
		}
		
		checkBox = (CheckBox) findViewById(R.id.chkbox);
		// Replacing the id with the list position means findViewById(R.id.chkbox) no longer finds
		// this box afterwards.
		checkBox.setId(position);
		checkBox.setOnClickListener(checkListener);
		
		// The check listener and setChecked both read this field.
		this.downloadItem = downloadItem;
	}
	
	/**
	 * Sets the box and the item's flag together, so they stay in step without a click.
	 */
	public void setChecked(int position, ViewGroup parent, boolean chked) {
		checkBox.setChecked(chked);
		downloadItem.setPaused(chked);
	}
	
	// 1: 파일명, 2: 파일 크기, 3: 날짜
	public void setFieldText(int type, String value) {
		// Type codes other than 1, 2 and 3 are ignored; type 2 expects a numeric byte count.
		switch( type ) {
		case 1:
			fileName.setText(value);
			break;
		case 2:
			fileSize.setText( FileUtils.formatSize( Long.parseLong( value) ) );
			break;
		case 3:
			fileDate.setText( value );
			break;
		}
	}
	
	public void setCheckBoxVisible(int position, boolean visible) {
		if( visible ) {
			checkBox.setVisibility(VISIBLE);
		} else {
			// GONE, unlike INVISIBLE, also frees the box's space in the row.
			checkBox.setVisibility(GONE);
		}
	}
	
	public boolean getChecked() {
		return checkBox.isChecked();
	}
	
}
