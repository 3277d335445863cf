/*
 * Gathers static helpers for the download feature: size formatting, external storage checks, the
 * download directory, local file lookups, file-type icons, installed-package checks and reading
 * text assets. The directory helpers read DOWNLOAD_PATH from prefs and, when it is empty, build it
 * from the storage root plus "/Orangefile" and save it back, so later calls reuse it. Storage
 * checks first refresh two static flags through checkStorageState and then read them. Because
 * prefs and the activity used for toasts are static and set only by the one-argument constructor,
 * that constructor must run before any path, size or existence helper is called.
 */
package kr.co.valreto.android.orangefile.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import kr.co.valreto.android.orangefile.R;
import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;

/**
 * 파일 처리와 관련된 다양한 유틸리티 메소드를 제공하는 클래스
 */
public class FileUtils {

  /**
   * Both fields are set only by the Activity constructor; the path helpers call prefs and
   * getStoragePath calls activity, so they need it to have run first.
   */
  public static Activity activity = null;
  public static AppInitializer prefs = null;
  /**
   * Refreshed only by checkStorageState: mounted is also true for read-only media, while writable
   * is true only for a fully mounted volume.
   */
  static boolean storageMounted = false;
  static boolean storageWritable = false;

  // 기본 생성자
  public FileUtils() {}

  // 생성자 overload
  public FileUtils(Activity _act) {
    FileUtils.activity = _act;
    FileUtils.prefs = AppInitializer.getInstance(_act);
  }

  // 파일 사이즈를 포맷함
  public static String formatSize(long bytes){
    // Thresholds are strict, so exactly 1024 bytes prints "1024B"; 1536 becomes 1536/1024 =
    // "1.5KB" and 3145728 becomes "3.0MB". The decimal separator follows the default locale.
    return bytes > FileUtils.MEGA
            ? String.format("%.1fMB", (float)bytes / FileUtils.MEGA)
            : (bytes > FileUtils.KILO
            ? String.format("%.1fKB", (float)bytes / FileUtils.KILO)
            : String.format("%dB", bytes));
  }
  /**
   * Rounds to whole kilobytes: 1536 bytes is 1.5, printed by %.0f as "2KB"; anything up to 1024
   * bytes stays in bytes.
   */
  public static String formatSizeKb(long bytes){
    return bytes > FileUtils.KILO
            ? String.format("%.0fKB", (float)bytes / FileUtils.KILO)
            : String.format("%dB", bytes);
  }
  private static final long MEGA = 1024L * 1024L;
  private static final long KILO = 1024L;

  // 마운트 위치 확인
  public static String getStoragePath(boolean isRecommended) {
    // Refreshes the flags first so the choice below reflects the current media state.
    checkStorageState();

    String path = "";
    // A recommended path needs write access, otherwise read access is enough; in the other cases a
    // toast explains why and the empty string is returned.
    if (((FileUtils.isWritable() && isRecommended) || (FileUtils.isReadable() && !isRecommended))) {
      path = Environment.getExternalStorageDirectory().getAbsolutePath();
    } else if (!FileUtils.isWritable() && !FileUtils.isReadable()) {
      Toast.makeText(activity.getApplicationContext(), "저장메모리 상태를 확인해주세요.", Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(activity.getApplicationContext(), "저장메모리 사용권한을 확인해주세요.", Toast.LENGTH_LONG).show();
    }
    return path;
  }

  // 외부 메모리 읽기 쓰기 파악
  public static void checkStorageState() {
    String state = Environment.getExternalStorageState();
    if (state.equals(Environment.MEDIA_MOUNTED)) {
      FileUtils.storageMounted = FileUtils.storageWritable = true;
    } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
      FileUtils.storageMounted = true;
      FileUtils.storageWritable = false;
    } else {
      FileUtils.storageMounted = FileUtils.storageWritable = false;
    }
  }

  public static boolean isWritable() {
    return FileUtils.storageWritable;
  }

  public static boolean isReadable() {
    return FileUtils.storageMounted;
  }

  public static boolean hasEnoughSpace(long length) {
    // Strict comparison: a file exactly as large as the free space is reported as not fitting. It
    // measures the readable storage root, not the download folder.
    return length < FileUtils.getAvailableSpace(getStoragePath(false));
  }

  public static long getAvailableSpace(String path) {
    File root = new File(path);
    StatFs stats = new StatFs(root.getPath());
    // Kept as long so the block count is multiplied in 64-bit arithmetic and large volumes do not
    // wrap around.
    long blockSize = stats.getBlockSize();
    return stats.getAvailableBlocks() * blockSize;
  }

  public static boolean isFileExist(String fileName){
    String DOWNLOAD_PATH = prefs.getString("DOWNLOAD_PATH", "");

    // First use stores the default directory in prefs, so later calls here, in getLocalFileSize
    // and in getDownloadPath return the same path.
    if("".equals(DOWNLOAD_PATH)){
      DOWNLOAD_PATH = FileUtils.getStoragePath(false) + "/Orangefile";
      prefs.putString("DOWNLOAD_PATH", DOWNLOAD_PATH);
    }

    try{
      // Only existence is checked, so a directory with that name also counts as present.
      File file = new File(DOWNLOAD_PATH+"/"+fileName);
      if(file.exists())
        return true;
      else
        return false;
    }catch (Exception e){
      Logger.debug("isFileExist : " + e.getMessage());
    }

    return false;
  }

  public static void deleteDownloadedFile(DownloadItem item){
    String DOWNLOAD_PATH = prefs.getString("DOWNLOAD_PATH", "");
    // A non-empty owner on the item is used as the directory in place of the stored download path;
    // with neither, nothing is deleted.
    if(item.owner!=null && !item.owner.equals("")){
      DOWNLOAD_PATH = item.owner;
    }

    if(!DOWNLOAD_PATH.equals("")){
      try{
        File file = new File(DOWNLOAD_PATH + "/" + item.fileNameRaw);
        // The log line below is written whatever delete returns.
        file.delete();
        Logger.debug("File Delete : " + DOWNLOAD_PATH + "/" + item.fileNameRaw);
      }catch (Exception e){
        Logger.debug("File Delete Exception : " + e.getMessage());
      }
    }
  }

  public static boolean isPackageInstalled(String packagename, Context context) {
    PackageManager pm = context.getPackageManager();
    try {
      // Only the exception tells the two cases apart; the name is trimmed so stray spaces around
      // it still match.
      pm.getPackageInfo(packagename.trim(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }

  // 'Trimmed' or Empty
  public static String trimOrEmpty(String val){
    return val!=null ? val.trim() : "";
  }

  public static long getLocalFileSize(String fileName){
    String DOWNLOAD_PATH = prefs.getString("DOWNLOAD_PATH", "");

    if("".equals(DOWNLOAD_PATH)){
      DOWNLOAD_PATH = FileUtils.getStoragePath(false) + "/Orangefile";
      prefs.putString("DOWNLOAD_PATH", DOWNLOAD_PATH);
    }

    try{
      File dir = new File(DOWNLOAD_PATH);
      // Side effect: the download directory is created when missing, even though only a size is
      // wanted.
      if (!dir.exists())
        dir.mkdirs();

      File file = new File(DOWNLOAD_PATH+"/"+fileName);
      // A missing file and any failure both yield 0, the same as an empty file.
      if(file.exists())
        return file.length();
      else
        return 0;
    }catch (Exception e){
      Logger.error("getLocalFileSize #1 : " + e.getMessage());
      return 0;
    }
  }

  public static int getFileIconResource(String filename){
    // ",ext," so that only a whole entry of the lists matches
    String extension = "," + getFileExtension(filename) + ",";

    int icon = R.drawable.icon_unknown;
    // For "Movie.MKV" the key is ",mkv,", found in the video list; a name without a dot uses the
    // whole lowercased name as the key, which matches no list unless the name itself is listed.
    if (",avi,mp4,mkv,rm,rmvb,wmv,asf,".indexOf(extension)>-1)
      icon = R.drawable.icon_video;
    else if (",jpg,jpeg,gif,png,bmp,".indexOf(extension)>-1)
      icon = R.drawable.icon_picture;
    else if (",smi,srt,ass,".indexOf(extension)>-1)
      icon = R.drawable.icon_text;
    else if (",zip,alz,rar,".indexOf(extension)>-1)
      icon = R.drawable.icon_zip;

    return icon;
  }

  public static String getDownloadPath(){
    String DOWNLOAD_PATH = prefs.getString("DOWNLOAD_PATH", "");
    if("".equals(DOWNLOAD_PATH)){
      DOWNLOAD_PATH = FileUtils.getStoragePath(false) + "/Orangefile";
      prefs.putString("DOWNLOAD_PATH", DOWNLOAD_PATH);
    }

    return DOWNLOAD_PATH;
  }

  public static String getFileExtension(String filename){
    // Takes the text after the last dot, lowercased: "a.tar.GZ" gives "gz". Without a dot
    // lastIndexOf returns -1, so the whole name comes back.
    return filename.substring(filename.lastIndexOf(".")+1).toLowerCase();
  }

  public static String readAssetText(String filename, Context context){
    StringBuilder buf = new StringBuilder();
    InputStream json = null;
    InputStreamReader isr = null;
    BufferedReader br = null;

    try {
      json = context.getResources().getAssets().open(filename, Context.MODE_PRIVATE);
      isr = new InputStreamReader(json);
      br = new BufferedReader(isr);

      String str;
      // Lines are appended without their line breaks, so the asset comes back joined into one
      // line; on any error the text read so far, possibly empty, is returned.
      while ((str = br.readLine()) != null) {
        buf.append(str);
      }
    } catch (Exception e){
      e.getMessage();
    } finally {
      try {
        if(isr != null) isr.close();
        if(json != null) json.close();
        if(br != null) br.close();
      } catch (Exception e){
        e.getMessage();
      }
    }
    return buf.toString();
  }
}
