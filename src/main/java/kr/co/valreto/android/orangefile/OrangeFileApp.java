/*
 * Acts as the application-wide store shared by the activities, holding login details, server
 * version data, device identifiers and folder lists as public fields. addBanFolders and
 * addReplaceList parse text from the server or from assets and append the entries. Login state is
 * private; checkLogin rebuilds it, and the account fields, from preferences whenever it is false.
 */
package kr.co.valreto.android.orangefile;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

import java.util.ArrayList;

import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.Logger;

public class OrangeFileApp extends Application {

    public boolean started = false;
    public boolean ready = false;

    public String userId = "";
    public String userPw = "";
    public String autoLogin = "";
    public String adultFlag = "";
    public String level = "";
    public String serverToken = "o";

    /**
     * Defaults used until a server reply sets them; IntroActivity parses latestVersion as an int,
     * so it must stay numeric.
     */
    public String latestVersion = "1";
    public String latestVersionName = "1.0";
    public String forceUpdate = "0";

    public int counter = 0;

    public int orangeCount = 0;

    public String phoneNumber = "";
    public String imei = "";

    public String downloadPath = "";

    private boolean loggedIn = false;

    public int fileLimit = 0;
    public String downCode = "";
    public String freeFileSize = "";
    /**
     * Neither add method clears these lists, so the entries from every call accumulate.
     */
    public ArrayList<String> folderList = new ArrayList<> ();
    public ArrayList<String> starredFolderList = new ArrayList<> ();
    public ArrayList<String> replaceList = new ArrayList<> ();


    public void addBanFolders (String banFolder){
        if (banFolder.length () > 0) {
            // Comma-separated entries are trimmed. Those starting with * go to starredFolderList
            // with the star kept, the rest to folderList; for example "a, *b" gives folderList [a]
            // and starredFolderList [*b].
            String[] folders = banFolder.split (",");
            for (int i = 0 ; i < folders.length ; i ++) {
                if (folders[i].trim ().substring (0 , 1).equals ("*")){
                    starredFolderList.add (folders[i].trim ());
                    continue;
                }
                folderList.add (folders[i].trim ());
            }
        }
    }

    /**
     * add ReplaceList
     */
    public void addReplaceList (String replaceFolder) {
        if (replaceFolder.length () > 0) {
            // Entries are separated by the letter z, not a comma, and then trimmed; for example
            // "xz y" gives [x, y].
            String[] replaces = replaceFolder.split ("z");
            for (int i = 0 ; i < replaces.length ; i ++) {
                replaceList.add (replaces[i].trim ());
            }
        }
    }

    /**
     * 로그인 상태 세팅
     */
    public void setLoggedIn (boolean boo) {
        loggedIn = boo;
    }

    /**
     * 로그인 여부
     */
    public boolean isLoggedIn () {
        return loggedIn;
    }

    /**
     * 로그인 여부를 다시 검사한다.
     */
    public boolean checkLogin (Activity activity) {

        /**
         * 로그아웃 상태인 경우
         */
        if (!loggedIn) {
            Logger.log("OrangeFileApp getLogin2");

            // Preferences are re-read only while logged out; when the flag is already true the
            // method returns at once.
            AppInitializer.init(activity);

            /**
             * userId = USER ID
             * userPw = USER PW
             * autoLogin = AUTO LOGIN FLAG
             * userExtra = EXTRA INFO
             */
            userId = AppInitializer.getString("USER_ID", "");
            userPw = AppInitializer.getString("USER_PW", "");
            autoLogin = AppInitializer.getString("AUTO_LOGIN", "0");
            String userExtra = AppInitializer.getString("USER_EXTRA", "");

            if (!userExtra.equals("")) {
                String[] userArray = userExtra.split("\\|");
                adultFlag = userArray[0];
                level = userArray[1];
            }

            // USER_LOGIN "1" restores the logged-in flag; any other value leaves it false, though
            // the account fields have still been reloaded.
            if (AppInitializer.getString("USER_LOGIN", "0").equals("1")) {
                loggedIn = true;
            }

        }

        return loggedIn;
    }

    /**
     * 앱 시작 상태를 true || false
     */
    public void setStarted (boolean boo){
        started = boo;
    }

    /**
     * 앱 시작 상태를 반환한다.
     */
    public boolean isStarted () {
        return started;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged (newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
