/*
 * Builds one row of the active-downloads list and keeps it updated while a transfer runs. The
 * constructor sets the type icon, name, size and cooperation label, then measures any partial
 * local file at fileNameRaw to start the progress bar at the share already received. The transfer
 * code then pushes changes through updateField by numeric code, and setIconByType swaps the icon,
 * greying the row only for the "down" type.
 */
package kr.co.valreto.android.orangefile.download.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.valreto.android.orangefile.R;
import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.common.FileUtils;
import kr.co.valreto.android.orangefile.common.Logger;
import kr.co.valreto.android.orangefile.common.TextProgressBar;

public class DownloadItemView extends LinearLayout {
	
	DownloadItem downloadItem;
	
	private ImageView icon;
	private TextView fileName;
	private TextView fileSize;
	private TextView fileSizeRead;
	private LinearLayout downCell;
	
	private TextView downloadSpeed;
	
	private TextProgressBar progressBar;
	
	private FileUtils formatter;
	
	private TextView cooperation;
	
	public DownloadItemView(final Context context
			, DownloadItem downloadItem
			, int position) {
		super(context);
		
		// The context must be an Activity; any other context throws ClassCastException here.
		formatter = new FileUtils((Activity) context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.download_item, this, true);
		
		downCell = (LinearLayout) findViewById(R.id.downcell);
		
		icon = (ImageView) findViewById(R.id.icon);
		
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
		
		// Items flagged as downloading replace the type icon with the download icon and grey
		// background.
		if (downloadItem.download)
			setIconByType("down");
		
		fileName = (TextView) findViewById(R.id.filename);
		cooperation = (TextView)findViewById(R.id.cooperation);
		if(downloadItem.note.equals("C"))
		{
			cooperation.setVisibility(View.VISIBLE);
		}
		
		fileName.setText( downloadItem.fileName );
		fileName.setEllipsize(TextUtils.TruncateAt.END);
		
		fileSize = (TextView) findViewById(R.id.filesize);
		fileSize.setText( FileUtils.formatSize( Long.parseLong(downloadItem.fileSize)) );
		
		fileSizeRead = (TextView) findViewById(R.id.filesize_read);
		
		downloadSpeed = (TextView) findViewById(R.id.download_speed);
		
		//로컬 파일의 크기 여부를 파악해서 보여줌
		//프로그래스 바의 위치를 설정해 줌 해당 항목이 다운받다가 취소한 항목인지 아닌지에 대해...
		long nFilesize = 0l;
		// A missing local file counts as 0 bytes, so the bar starts empty.
		if(FileUtils.isFileExist(downloadItem.fileNameRaw))
		{
			nFilesize = FileUtils.getLocalFileSize(downloadItem.fileNameRaw);
		}
		
		downloadItem.fileSizeRead = Long.toString(nFilesize);
		
		Logger.log("Local Filename : " + downloadItem.fileNameRaw);
		Logger.log("Local Filesize : " + nFilesize);
		
		// Multiplying before dividing keeps integer precision: a 2000-byte file with 500 local
		// bytes gives 100*500/2000 = 25. A size of 0 skips the division and leaves progress as it
		// was.
		if (Long.parseLong(downloadItem.fileSize) > 0)
			downloadItem.progress = (int) ((100*nFilesize)/Long.parseLong(downloadItem.fileSize));
		
		//처음에는 00:00:00로 표시
		fileSizeRead.setText("00:00:00");
		
		progressBar = (TextProgressBar) findViewById(R.id.dnprogressBar);
		progressBar.setProgress( downloadItem.progress );
		progressBar.setText("");
		
		this.downloadItem = downloadItem;
	}
	
	// 다운로드 프로그레스에 보여지는 항목들을 갱신 함.
	// 1: 파일명, 2: 읽은 크기, 4: 진행률, 5: 아이콘, 6: 속도, 7: 프로그레스 바 텍스트
	public void updateField(int type, String value)
	{
		// Code 3 does nothing, code 4 ignores an empty string, and code 6 expects a byte count
		// that formatSizeKb formats.
		switch(type)
		{
		case 1:
			fileName.setText(value);
			break;
		case 2:
			fileSizeRead.setText(value);
			break;
		case 3:
			break;
		case 4:
			if(!value.equals(""))
			{
				progressBar.setProgress(Integer.parseInt(value));
			}
			
			break;
		case 5:
			setIconByType(value);
			break;
		case 6:
			downloadSpeed.setText( formatter.formatSizeKb( Long.parseLong(value) ) );
			break;
		case 7:
			progressBar.setText(value);
			break;
		}
	}
	
	//아이콘이 변경됨
	public void setIconByType(String typ)
	{
		// Resetting to white first means only the "down" type leaves the row grey, so a later type
		// change clears it.
		downCell.setBackgroundColor(Color.WHITE);
		
		if(typ.equals("video"))
		{
			icon.setImageResource(R.drawable.icon_video);
		}
		else if(typ.equals("picture"))
		{
			icon.setImageResource(R.drawable.icon_picture);
		}
		else if(typ.equals("text"))
		{
			icon.setImageResource(R.drawable.icon_text);
		}
		else if(typ.equals("zip"))
		{
			icon.setImageResource(R.drawable.icon_zip);
		}
		else if(typ.equals("down"))
		{
			icon.setImageResource(R.drawable.download6);
			downCell.setBackgroundColor(Color.parseColor("#f0f0f0"));
		}
		else
		{
			icon.setImageResource(R.drawable.icon_unknown);
		}
	}
	
	public DownloadItem getDownloadItem() {
		return downloadItem;
	}
	
	public TextView getFileName() {
		return fileName;
	}
	
	public TextView getFileSize() {
		return fileSize;
	}
	public TextView getFileSizeRead() {
		return fileSizeRead;
	}
	

}
