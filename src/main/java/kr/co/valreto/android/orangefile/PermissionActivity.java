/*
 * Launcher screen: it asks for phone-state and external-storage permissions, then starts
 * IntroActivity and closes itself whatever the user answers.
 */
package kr.co.valreto.android.orangefile;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * 런처 : 필요한 권한을 요청하고 응답과 상관없이 인트로로 이동한다.
 */
public class PermissionActivity extends AppCompatActivity {

    private static final String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is never read, so a denial leads to the intro just as a grant does; finish
        // keeps Back from returning here.
        startActivity(new Intent(getApplicationContext(), IntroActivity.class));
        finish();
    }
}
