/*
 * Groups one list row's icon, text views and cell layout in public fields, with no behaviour of
 * its own.
 */
package kr.co.valreto.android.orangefile.download.view;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {

	public ImageView icon;
	public TextView fileName;
	public TextView fileSize;
	public TextView fileDate;
	public TextView serverName;
	public LinearLayout downCell;
	public TextView orange;
	
}
