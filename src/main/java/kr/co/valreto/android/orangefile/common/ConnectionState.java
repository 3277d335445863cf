/*
 * Decides whether a folder name matches a block list or a favourites list. The name and each list
 * entry first pass through the same "original=replacement" substitutions, and a match means the
 * rewritten name contains a rewritten entry.
 */
package kr.co.valreto.android.orangefile.common;

import java.util.ArrayList;

/**
 * 차단폴더, 즐겨찾는 동맹서버 차단목록, 치환목록(원본=대체) 검사
 */
public class ConnectionState {

    // 직링크 차단 단어가 폴더명에 있으면 true
    public boolean isBlocked(ArrayList<String> blockedNames, ArrayList<String> replaceList, String name) {
        return contains(blockedNames, replaceList, name, false);
    }

    // starred 가 true 이면 '*' 목록, 아니면 차단폴더 목록에서 찾는다
    public boolean isListed(ArrayList<String> starredList, ArrayList<String> folderList, ArrayList<String> replaceList, String name, boolean starred) {
        return contains(starred ? starredList : folderList, replaceList, name, starred);
    }

    private boolean contains(ArrayList<String> list, ArrayList<String> replaceList, String name, boolean starred) {
        String target = replace(replaceList, name);
        for (String entry : list) {
            // Starred-list entries carry a one-character marker at the front, which substring(1)
            // removes before comparing.
            String word = replace(replaceList, starred ? entry.substring(1) : entry);
            // Empty words are skipped, because every string contains "" and would otherwise match
            // any name.
            if (!word.equals("") && target.contains(word)) return true;
        }
        return false;
    }

    private String replace(ArrayList<String> replaceList, String name) {
        for (String entry : replaceList) {
            String[] pair = entry.split("=", 2);
            // With a split limit of 2, later '=' signs stay in the replacement, so "a=b=c"
            // replaces "a" with "b=c". Entries without '=' or with an empty source are ignored,
            // and each rule applies to the previous rule's output.
            if (pair.length == 2 && !pair[0].equals("")) name = name.replace(pair[0], pair[1]);
        }
        return name;
    }
}
