/*
 * Stores download records in one SQLite table and turns rows back into DownloadItem objects for
 * the lists. Callers must call open() before any other method and close() when done, because every
 * query goes through the database handle that open() sets. Rows are found by file name for status
 * reads, updates and deletes. A new row starts at status 1 with an empty end time, and
 * updateStatus later stamps the end time and the save path. The inner helper creates the table,
 * and on a version increase drops and rebuilds it, discarding stored rows.
 */
package kr.co.valreto.android.orangefile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.AppUtil;

public class DownloadDatabase {
	
	private final Context context;
	private SQLiteDatabase database;
	private DownloadOpenHelper openHelper;
	private SimpleDateFormat dateFormat;

	public DownloadDatabase(final Context context) {
		
		this.context = context;
		
		// Start and end times are stored as 14-digit strings in this pattern (year, month, day,
		// hour, minute, second), which DownloadFinishItem later cuts apart by position.
		this.dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		
		// Done once per instance, before updateStatus reads DOWNLOAD_PATH through AppInitializer.
		AppInitializer.init(this.context);
	}
	
	/**
	 * Returns this so a caller can write new DownloadDatabase(ctx).open(); until it runs, database
	 * is null and every other method throws NullPointerException.
	 */
	public DownloadDatabase open() {
		openHelper = new DownloadOpenHelper(this.context);
		this.database = openHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closes the database, then asks SQLite to free cached memory, then closes the helper; calling
	 * it before open() throws NullPointerException.
	 */
	public void close() {
		this.database.close();
		SQLiteDatabase.releaseMemory();
		openHelper.close();
	}
	
	/**
	 * Returns the status of the first row matching the file name, or 0 when no row matches; with
	 * duplicate names the chosen row is not ordered.
	 */
	public int getStatus(final String fileName) {
		final String where = "select dn_status from org_download_list where dn_filename = ?";
		final Cursor c = this.database.rawQuery(where, new String[] { fileName });
		int status = 0;
		if( c != null && c.moveToFirst() ) {
			status = c.getInt(0);
		}
		if( c != null ) c.close();
		
		return status;
	}
	
	/**
	 * Changes every row with this file name: sets the status, stamps the end time, and overwrites
	 * dn_5 (the save folder written at insert) with the current download path.
	 */
	public void updateStatus(final String fileName, int status) {
		final String path = AppInitializer.getString("DOWNLOAD_PATH", "");
		final String date = dateFormat.format(new Date( System.currentTimeMillis() ));
		final String sql = "update org_download_list set dn_status=" + status + ", dn_edatetime='" + date + "', "
				+ "dn_5=? where dn_filename = ?";
		this.database.execSQL(sql, new String[] {path, fileName});
	}
	
	/**
	 * A non-numeric fileSize makes Long.parseLong throw NumberFormatException before anything is
	 * written. The method returns true only when insert gives a positive row id, since insert
	 * returns -1 on failure.
	 */
	public boolean insertItem(final DownloadItem item) {
		int status = 1;
		String date = dateFormat.format(new Date( System.currentTimeMillis() ));
		
 		final ContentValues value = new ContentValues();
 		value.put("user_id", item.userId);
 		value.put("orange", item.orange);
 		value.put("secure_key", item.secureKey);
 		value.put("server_nick", item.serverNick);
 		value.put("server_ip", item.serverIp);
 		value.put("server_port", item.serverPort);
 		value.put("dn_folder", item.folder);
 		value.put("dn_folderattr", item.folderAttr);
 		value.put("dn_filename", item.fileName);
 		value.put("dn_filesize", Long.parseLong(item.fileSize) );
 		value.put("dn_sdatetime", date);
 		value.put("dn_edatetime", "");
 		value.put("dn_status", status);
 		value.put("dn_1", item.dn1);
 		value.put("dn_2", item.dn2);
 		value.put("dn_3", item.note);
 		value.put("dn_4", item.dn4);
 		value.put("dn_5", item.saveFolder);
 		
		return this.database.insert("org_download_list", null, value) > 0;
	}
	
	public void deleteItem(String filename)
	{
		String sql = "delete from org_download_list where dn_filename = ?";
		this.database.execSQL(sql, new String[] { filename });
	}
	
	/**
	 * Column indexes below follow the select list order, so adding a column means shifting every
	 * later getX index.
	 */
	public ArrayList<DownloadItem> queryByStatus( final int status ) {
		final ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
		String sql = "select user_id, orange, secure_key, server_nick, server_ip, server_port, dn_folder, dn_folderattr, dn_filename, dn_filesize, dn_sdatetime, dn_edatetime, dn_status, dn_1, dn_2, dn_3, dn_4, dn_5 from org_download_list where dn_status=" + status;
		
		final Cursor c = this.database.rawQuery(sql, null);
		
		if( c != null ) {
			while( c.moveToNext() ) {
				DownloadItem item = new DownloadItem();
				item.userId = c.getString(0);
				item.orange = c.getInt(1);
				item.secureKey = c.getString(2);
				item.serverNick = c.getString(3);
				item.serverIp = c.getString(4);
				item.serverPort = c.getString(5);
				item.folder = c.getString(6);
				item.folderAttr = c.getString(7);
				item.fileName = c.getString(8);
				// Stored as a number and handed back as a string, so later Long.parseLong calls on
				// fileSize succeed.
				item.fileSize = Long.toString( c.getLong(9) );
				item.startDate = c.getString(10);
				item.date = c.getString(11);
				item.status = c.getInt(12);
				item.icon = AppUtil.getFileIcon( item.fileName );
				item.dn1 = c.getString(13);
				item.dn2 = c.getString(14);
				item.note = c.getString(15);
				item.dn4 = c.getString(16);
				item.saveFolder = c.getString(17);
				
				//로컬	0, 서비스 1이상
				if( item.orange > 0 ) {
					//상태가 2 미만이고 예외 사용자가 아니면 [서버명]이 붙은 로컬 파일명을 사용
					if( item.status < 2 &&  !item.userId.equals("acmecorp") &&  !item.userId.equals("globexco") )
						item.fileNameRaw = String.format("%s[%s]_%s", "_ORG", item.serverNick, item.fileName);
					else
						item.fileNameRaw = item.fileName;
						
				} else {
					item.fileNameRaw = item.fileName;
					item.local = true;
				}
				// Runs only after every field, including fileNameRaw and local, has been filled
				// in.
				item.prepare();
				list.add(item);
			}
			c.close();
		}
		
		return list;
	}
	
	class DownloadOpenHelper extends SQLiteOpenHelper {

		public DownloadOpenHelper(final Context context) {
			// Database name "orangefile", schema version 2; raising the version triggers
			// onUpgrade.
			super(context, "orangefile", null, 2);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE org_download_list (" 
				+ "no INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "user_id TEXT NOT NULL, " 
				+ "orange INTEGER default 0, "
				+ "secure_key TEXT, " 
				+ "server_nick TEXT, " 
				+ "server_ip TEXT, " 
				+ "server_port TEXT, " 
				+ "dn_folder TEXT, " 
				+ "dn_folderattr TEXT, " 
				+ "dn_filename TEXT, " 
				+ "dn_filesize LONG default 0, " 
				+ "dn_sdatetime TEXT, "
				+ "dn_edatetime TEXT, " 
				+ "dn_status INTEGER, " 
				+ "dn_order INTEGER DEFAULT 0," 
				+ "dn_1 TEXT, "
				+ "dn_2 TEXT, "
				+ "dn_3 TEXT, "
				+ "dn_4 TEXT, "
				+ "dn_5 TEXT"
				+ ")";
			
			db.execSQL(sql);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion >= newVersion) {
				return;
			}
			
			// Any version increase wipes every stored download record before the table is rebuilt.
			db.execSQL("DROP TABLE IF EXISTS org_download_list");
			onCreate(db);
		}
		
	}

}
