/*
 * A mutable record for one transfer that adapters read and write through public fields. It holds
 * server address and path, folder and file names, sizes and speed as decimal strings, plus status,
 * rank, progress and UI flags such as checked and download. updateProgress measures the local file
 * to refresh the bytes read and the percent done. printInfo writes the main fields to the debug
 * log, always masking the secure key.
 */
package kr.co.valreto.android.orangefile.adapter.model;

import kr.co.valreto.android.orangefile.common.FileUtils;
import kr.co.valreto.android.orangefile.common.Logger;

public class DownloadItem {        
    public int position = 0;
    
    public boolean coop = false;
    public String userId = "";    
    public String serverNick = "";    
    public String serverIp = "";    
    public String serverPort = "";    
    public String serverPath = "";    
    public String secureKey = "";    
    public String folder = "";   
    public String folderAttr = "";
    public String fileName = "";
    public String fileNameRaw = "";
    /**
     * Sizes and speed default to "0" rather than empty, so Long.parseLong in the adapters and in
     * updateProgress succeeds on a fresh item.
     */
    public String fileSize = "0";    
    public String fileSizeRead = "0";    
    public String serverLabel = "";    
    public int status = 0;
    public int orange = 0;
    public int rank = 0;
    public int progress = 0;
    public boolean paused = false;
    /**
     * Shown by DownloadListAdapter as the row icon unless download is true.
     */
    public String icon = "page";
    public String tag = "";
    public String date = "";
    public int sequence = 0;
    public String speed = "0";
    public String elapsed = "";
    public String note = "";    
    public String hash = "";    
    public String owner = "";
    public String extra = "";
    
    public boolean checked = false;
    public boolean download = false;
    
    public String memo = "";

    public String startDate = "";
    public String dn1 = "";
    public String dn2 = "";
    public String dn4 = "";
    public String saveFolder = "";
    public boolean local = false;
    
    public DownloadItem() {
    	
    }
    
    // dn_5 holds the folder the finished file was saved in
    public void prepare() {
    	// owner falls back to an empty string, so it is never left null by a null saveFolder.
    	owner = saveFolder != null ? saveFolder : "";
    }

    public void setProgress(int progress) {
    	this.progress = progress;
    }
    
    public void setFileSizeRead(String fileSizeRead) {
    	this.fileSizeRead = fileSizeRead;
    }
    
    public void setPaused(boolean isPaused) {
    	paused = isPaused;
    }
    
    public boolean isPaused() {
    	return paused;
    }
    
    public void updateProgress() {
    	long read = 0;

    	// With an empty file name the local lookup is skipped, read stays 0, and fileSizeRead
    	// keeps its earlier value.
    	if (!fileName.equals("")) {    		
    		read = FileUtils.getLocalFileSize(fileName);        
    		fileSizeRead = Long.toString(read); // 읽은 용량을 fileSizeRead에 저장
    	}
    	
    	// Example: 2,500 bytes read of 10,000 sets progress to 2,500*100/10,000 = 25; a total of 0
    	// or less leaves progress unchanged, which avoids dividing by zero.
    	long total = Long.parseLong(fileSize);
    	
    	if (total > 0)
    		setProgress((int) (read * 100 / total));
    }
    
    public void printInfo() {
    	final String DRIVE = "=====================================================";
    	final String PRINT = "Download Item Print";    	
    	
    	Logger.debug(DRIVE);
    	Logger.debug(PRINT);
    	Logger.debug(DRIVE);    	
    	Logger.debug("USER ID : " + userId);
    	Logger.debug("SERVER NICK : " + serverNick);    	
    	Logger.debug("SERVER IP : " + serverIp);    	
    	Logger.debug("SERVER PORT : " + serverPort);
    	// The secure key is never written to the log; a fixed placeholder is printed instead.
    	Logger.debug("SECURE KEY : <hidden>");
    	Logger.debug("FOLDER : " + folder);
    	Logger.debug("FOLDER ATTR : " + folderAttr);
    	Logger.debug("FILE NAME : " + fileName);
    	Logger.debug("FILE SIZE : " + fileSize);
    	Logger.debug("FILE SIZE READ : " + fileSizeRead);
    	Logger.debug("FILE ICON : " + icon);
    	Logger.debug("ORANGE : " + orange);
    	Logger.debug("STATUS : " + status);
    	Logger.debug("EXTRA : " + extra);
    	Logger.debug("IS COOP : " + coop);
    	Logger.debug("PBAR : " + progress);
    	Logger.debug(DRIVE);
    }
}
