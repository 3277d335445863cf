/*
 * Static helpers shared across the app: string encryption with the stored SECURE_KEY, icon names
 * for file types, timestamps, four-digit random keys and parsing of "@" shortcut folder names.
 */
package kr.co.valreto.android.orangefile.common;

import java.util.Random;

import kr.co.valreto.android.orangefile.R;
import kr.co.valreto.android.orangefile.crypto.CipherUtil;

public class AppUtil {

    // 서비스 기본 URL
    public static final String serverUrl = "http://www.orangefile.example:8080";

    private static final Random random = new Random();

    public static String getAppCode() {
        return "ORANGEFILE_ANDROID";
    }

    // SECURE_KEY 로 암호화한 Base64 문자열
    public static String encode(String text) {
        try {
            // Both encode and decode reread the key from preferences on every call, so a key
            // stored later takes effect at once; any exception from CipherUtil is logged and turns
            // into an empty result.
            return CipherUtil.encrypt(AppInitializer.getString("SECURE_KEY", ""), text);
        } catch (Exception e) {
            Logger.error("encode : " + e.getMessage());
            return "";
        }
    }

    public static String decode(String text) {
        try {
            return CipherUtil.decrypt(AppInitializer.getString("SECURE_KEY", ""), text);
        } catch (Exception e) {
            Logger.error("decode : " + e.getMessage());
            return "";
        }
    }

    // 화면에서 쓰는 아이콘 이름 : video, picture, text, zip, etc
    public static String getFileIcon(String fileName) {
        // Any drawable from FileUtils other than these four falls through to "etc".
        int icon = FileUtils.getFileIconResource(fileName);
        if (icon == R.drawable.icon_video) return "video";
        if (icon == R.drawable.icon_picture) return "picture";
        if (icon == R.drawable.icon_text) return "text";
        if (icon == R.drawable.icon_zip) return "zip";
        return "etc";
    }

    public static String getTimestamp() {
        return Long.toString(System.currentTimeMillis());
    }

    public static String getRandomKey() {
        // nextInt(10000) gives 0 to 9999 and %04d pads to four digits, so 42 becomes "0042".
        return String.format("%04d", random.nextInt(10000));
    }

    // 동맹서버 바로가기 폴더 : "@서버명"
    public static String getDirectServerName(String folderName) {
        // "@alpha" gives "alpha"; a name without the leading @ gives an empty string.
        return folderName.startsWith("@") ? folderName.substring(1) : "";
    }
}
