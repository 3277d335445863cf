/*
 * Settings screen that loads stored preferences into checkboxes, saves each change through
 * AppInitializer as soon as a box is clicked, and links out to purchase, update and video player
 * installation. onCreate calls AppInitializer.init first, ahead of every preference read and write
 * that follows, then reads the installed version to decide whether an update is offered. The
 * download folder is picked in FileExplorerActivity, started with request code 1. Its result comes
 * back through onActivityResult, which shows the new path and stores it on the shared
 * OrangeFileApp instance.
 */
package kr.co.valreto.android.orangefile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.valreto.android.orangefile.common.AppInitializer;
import kr.co.valreto.android.orangefile.common.FileUtils;
import kr.co.valreto.android.orangefile.common.Logger;
import kr.co.valreto.android.orangefile.download.DownloadManager;

public class AppSettingActivity extends AppCompatActivity {

    public OrangeFileApp app;
    public Activity activity;
    LinearLayout buyLayout;
    RelativeLayout downloadDirectoryLayout;
    CheckBox autoLoginCheck;
    CheckBox telecomCheck;
    CheckBox downloadAlertCheck;
    CheckBox pushCheck;
    CheckBox pushSoundCheck;
    TextView downloadDirectoryText;
    /**
     * Start folder handed to FileExplorerActivity as save_dir; filled in onCreate from
     * DOWNLOAD_PATH or its default.
     */
    String downloadPath = "";
    ImageView closeButton = null;
    String versionName = "";
    /**
     * Stays 1, and versionName stays empty, when the package lookup in onCreate fails.
     */
    int versionCode = 1;
    LinearLayout updateLayout;
    TextView updateVersion;
    TextView updateSubtitle;
    ImageView updateNewIcon;
    /**
     * Set only in onCreate when the published version code is higher than the installed one; the
     * update row's click listener reads it.
     */
    boolean updateAvailable = false;
    LinearLayout playerLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one the download-folder row passes to startActivityForResult.
        switch (requestCode) {
            // result of FileExplorerActivity
            case 1:
                if (resultCode == RESULT_OK) {
                    // FileExplorerActivity has already saved this path under DOWNLOAD_PATH before
                    // finishing, so here only the label and app.downloadPath are brought in line
                    // with it.
                    String path = data.getStringExtra("downloadPath");
                    TextView downloadPathTextView = (TextView) findViewById(R.id.download_directory);
                    downloadPathTextView.setText(path);

                    app.downloadPath = path;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        activity = this;

        // Called before the preference reads and writes below.
        AppInitializer.init(activity);
        app = (OrangeFileApp) activity.getApplication();

        PackageInfo pinfo = null;
        // Looks up this app's own package; a NameNotFoundException is swallowed, leaving
        // versionName empty and versionCode at 1.
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionName = pinfo.versionName;
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}

        autoLoginCheck = (CheckBox) activity.findViewById(R.id.autologin_check);
        telecomCheck = (CheckBox) activity.findViewById(R.id.telecom_check);
        downloadAlertCheck = (CheckBox) activity.findViewById(R.id.download_alert_check);
        downloadDirectoryText = (TextView) activity.findViewById(R.id.download_directory);
        buyLayout = (LinearLayout) activity.findViewById(R.id.orange_buy_layout);
        downloadDirectoryLayout = (RelativeLayout) activity.findViewById(R.id.download_directory_relative);
        closeButton = (ImageView) findViewById(R.id.btn_setting_close);
        pushCheck = (CheckBox) activity.findViewById(R.id.orangefile_push_check);
        pushSoundCheck = (CheckBox) activity.findViewById(R.id.orangefile_push_sound_check);

        updateLayout = (LinearLayout) activity.findViewById(R.id.orange_update_layout);
        updateVersion = (TextView) activity.findViewById(R.id.orange_update_version);
        updateSubtitle = (TextView) activity.findViewById(R.id.orange_update_subtitle);
        updateNewIcon = (ImageView) findViewById(R.id.orange_update_new);

        updateVersion.setText(versionName);

        // latestVersion is held as a string and parsed as an integer version code. For example,
        // "12" against an installed code of 10 sets updateAvailable, shows the new icon and puts
        // latestVersionName in the subtitle, while "10" leaves the row as laid out.
        if (Integer.parseInt(app.latestVersion) > versionCode) {
            updateAvailable = true;
            updateNewIcon.setVisibility(View.VISIBLE);
            updateSubtitle.setText("최신버전 " + app.latestVersionName + " 로 업데이트 해주세요.");
        }

        playerLayout = (LinearLayout) activity.findViewById(R.id.orange_player_layout);

        // AUTO_LOGIN, USING_MOBILE and ALERT_DOWNLOAD are stored as "1"/"0" and default to off,
        // whereas the two push keys below use "Y"/"N" and default to on; each listener writes its
        // key back in the same encoding it is read with here.
        if (AppInitializer.getString("AUTO_LOGIN", "0").equals("1")) {
            autoLoginCheck.setChecked(true);
        } else {
            autoLoginCheck.setChecked(false);
        }

        if (AppInitializer.getString("USING_MOBILE", "0").equals("1")) {
            telecomCheck.setChecked(true);
        } else {
            telecomCheck.setChecked(false);
        }

        if (AppInitializer.getString("ALERT_DOWNLOAD", "0").equals("1")) {
            downloadAlertCheck.setChecked(true);
        } else {
            downloadAlertCheck.setChecked(false);
        }

        if (AppInitializer.getString("PUSH_YN", "Y").equals("Y")) {
            pushCheck.setChecked(true);
        } else {
            pushCheck.setChecked(false);
        }

        if (AppInitializer.getString("PUSH_ALARM_YN", "Y").equals("Y")) {
            pushSoundCheck.setChecked(true);
        } else {
            pushSoundCheck.setChecked(false);
        }

        // An empty value means no folder has been stored yet, so the default, an Orangefile
        // subfolder of FileUtils.getStoragePath(false), is built and saved at once so later reads
        // get the same path.
        downloadPath = AppInitializer.getString("DOWNLOAD_PATH", "");
        if ("".equals(downloadPath)) {
            downloadPath = FileUtils.getStoragePath(false) + "/Orangefile";
            AppInitializer.putString("DOWNLOAD_PATH", downloadPath);
        }
        downloadDirectoryText.setText(downloadPath);

        // A CheckBox toggles itself before its click listener runs, so isChecked() inside each
        // listener is already the new state.
        autoLoginCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInitializer.putString("AUTO_LOGIN", autoLoginCheck.isChecked() ? "1" : "0");
            }
        });
        telecomCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("USING MOBILE : " + telecomCheck.isChecked());

                // Besides the preference, the static DownloadController flag is set so code
                // reading it sees the change without reading the preference again.
                if (telecomCheck.isChecked()) {
                    AppInitializer.putString("USING_MOBILE", "1");
                    DownloadController.usingMobileNetwork = true;
                } else {
                    AppInitializer.putString("USING_MOBILE", "0");
                    DownloadController.usingMobileNetwork = false;
                }
            }
        });

        downloadAlertCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadAlertCheck.isChecked()) {
                    AppInitializer.putString("ALERT_DOWNLOAD", "1");
                    // Same pattern as the mobile-network box: the preference and the static
                    // DownloadController flag change together.
                    DownloadController.alertOnDownload = true;
                } else {
                    AppInitializer.putString("ALERT_DOWNLOAD", "0");
                    DownloadController.alertOnDownload = false;
                }
            }
        });

        pushCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInitializer.putString("PUSH_YN", pushCheck.isChecked() ? "Y" : "N");
            }
        });

        pushSoundCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInitializer.putString("PUSH_ALARM_YN", pushSoundCheck.isChecked() ? "Y" : "N");
            }
        });

        buyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, OrangeBuyActivity.class);
                activity.startActivity(intent);
            }
        });

        downloadDirectoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder cannot be changed while DownloadManager reports a download in
                // progress; a long toast is shown and the explorer is not opened.
                if (DownloadManager.downloading) {
                    Toast.makeText(activity, "파일다운로드중에는 저장위치를 변경하실 수 없습니다.", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(activity, FileExplorerActivity.class);
                // The current folder is passed as save_dir, which FileExplorerActivity opens
                // first; request code 1 routes its result to onActivityResult.
                intent.putExtra("save_dir", downloadPath);
                activity.startActivityForResult(intent, 1);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing for this app's package only when onCreate found a newer
                // version code; otherwise only a long toast is shown.
                if (updateAvailable) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=kr.co.valreto.android.orangefile"));
                    startActivity(intent);
                }
                else {
                    Toast.makeText(activity, "최신버전이 설치되어 있습니다.", Toast.LENGTH_LONG).show();
                }
            }
        });

        playerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the lookup throws when the player is not installed
                try {
                    // Checks for a fixed video player package; if it is found a long toast is
                    // shown, otherwise moveToMarket opens its store listing.
                    getPackageManager().getPackageInfo("com.mxtech.videoplayer.ad", PackageManager.GET_META_DATA);
                    Toast.makeText(activity, "이미 동영상플레이어가 설치되어 있습니다.", Toast.LENGTH_LONG).show();
                } catch (PackageManager.NameNotFoundException e) {
                    moveToMarket();
                }
            }

            // Declared inside the anonymous listener, so only its onClick can call it;
            // startActivity resolves to the enclosing activity.
            private void moveToMarket() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
                startActivity(intent);
            }
        });


    }


}
