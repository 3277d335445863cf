/*
 * One row of a file-server listing or search result, either a file or a folder, with its name,
 * path, owner server and flags. size is kept as text defaulting to "0", and every string field
 * starts empty, not null.
 */
package kr.co.valreto.android.orangefile.adapter.model;

/**
 * 파일서버 목록과 검색결과의 한 항목 (파일 또는 폴더)
 */
public class FileItem {
    public boolean file = false;
    public boolean root = false;
    public String key = "";
    public String name = "";
    public String path = "";
    public String date = "";
    public String size = "0";
    public int orange = 0;
    public int folderIndex = 0;
    public String serverName = "";
    public int fileId = 0;
    public int fileType = 0;
    public boolean nameMatched = false;
    public boolean restricted = false;
    public boolean skipped = false;
    public boolean filtered = false;
    public boolean starred = false;
    public boolean isBuddy = false;
}
