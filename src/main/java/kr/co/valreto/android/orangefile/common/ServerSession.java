/*
 * The folder path is kept as a stack of names that the getters join with backslashes. Listing
 * items are added one by one as a reply is parsed, and getItems hands them over as one batch and
 * starts a fresh list. The session key is created lazily and then reused.
 */
package kr.co.valreto.android.orangefile.common;

import java.util.ArrayList;

import kr.co.valreto.android.orangefile.adapter.model.FileItem;

/**
 * 접속한 파일서버 한 곳의 상태 : 서버 정보, 폴더 경로, 수신한 목록
 */
public class ServerSession {
    public String serverName = "";
    public String serverIp = "";
    public String serverPort = "";
    public int folderIndex = 0;
    public int orange = 0;
    public boolean atRoot = true;

    // 루트목록 정보 : starredFolders 는 즐겨찾기 한 폴더 인덱스 (쉼표 구분)
    public String rootInfo = "";
    public String starredFolders = "";
    public String banList = "";
    public String filterText = "";
    public ArrayList<String> blockedNames = new ArrayList<String>();

    private ArrayList<String> paths = new ArrayList<String>();
    private ArrayList<FileItem> items = new ArrayList<FileItem>();
    private String sessionKey = null;

    public void pushPath(String name) {
        paths.add(name);
    }

    public void popPath() {
        if (paths.size() > 0) paths.remove(paths.size() - 1);
    }

    public String getPath() {
        // Joins the stack with backslashes, so after pushPath("Movies") and pushPath("Sub") the
        // path is "Movies\Sub". An empty stack gives "".
        return String.join("\\", paths);
    }

    public String getParentPath() {
        // With one level or none there is no parent folder name, so this returns "".
        return paths.size() > 1 ? String.join("\\", paths.subList(0, paths.size() - 1)) : "";
    }

    public void addItem(FileItem item) {
        items.add(item);
    }

    // 수신한 목록을 넘기고 다음 목록을 새로 받는다
    public ArrayList<FileItem> getItems() {
        ArrayList<FileItem> list = items;
        items = new ArrayList<FileItem>();
        return list;
    }

    // 쉼표로 구분된 차단 단어를 등록한다. 단어가 있으면 true
    public boolean checkBanWords(String words) {
        if (words == null || words.trim().equals("")) return false;
        for (String word : words.split(",")) {
            // Each word is trimmed and added once. Blank pieces, such as the middle one in "a,,b",
            // are skipped.
            if (!word.trim().equals("") && !blockedNames.contains(word.trim())) blockedNames.add(word.trim());
        }
        // Returns true for any non-blank input, even if every word was already registered.
        return true;
    }

    public boolean isStarred(int index) {
        // The list is wrapped in commas and its spaces are dropped, so only whole indexes match.
        // With "1, 12", index 2 becomes ",2,", which is not found in ",1,12,".
        return ("," + starredFolders.replace(" ", "") + ",").contains("," + index + ",");
    }

    public String getSessionKey() {
        // The key is made on the first request and the same one is returned for the rest of this
        // session.
        if (sessionKey == null) sessionKey = AppUtil.getRandomKey();
        return sessionKey;
    }
}
