/*
 * Login screen that asks for a username and password, saves them through PreferenceHelper, then
 * hands over to the main screen. On start, a non-empty saved username skips the form, so later
 * launches go straight to the main screen. startMain picks the television or regular main activity
 * and finishes this one.
 */
package com.callalin.livestore;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telvatro.player.R;
import com.callalin.livestore.helper.PreferenceHelper;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText edtUser;
    private EditText edtPass;

    private void startMain() {
        Class target = MainActivity.class;
        // A television selects the TV main screen.
        Object u = getSystemService(Context.UI_MODE_SERVICE);
        boolean isTv = false;
        // If the service lookup gives anything other than a UiModeManager, isTv stays false and
        // MainActivity opens.
        if (u instanceof UiModeManager) {
            int ut = ((UiModeManager) u).getCurrentModeType();
            if (ut == Configuration.UI_MODE_TYPE_TELEVISION) isTv = true;
        }
        if (isTv) target = MainTVActivity.class;
        startActivity(new Intent(this, target));
        // finish drops the login screen from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceHelper ph = new PreferenceHelper(this);
        String saved = ph.getSharedPreferenceUsername();
        if (saved != null && saved.length() != 0) {
            startMain();
            return;
        }

        if ("".length() != 0 && "".length() != 0) {
            PreferenceHelper p = new PreferenceHelper(this);
            p.setSharedPreferenceUsername("");
            p.setSharedPreferencePassword("");
            startMain();
            return;
        }

        setContentView(R.layout.activity_login);
        edtUser = findViewById(R.id.edt_user);
        edtPass = findViewById(R.id.edt_pass);
        findViewById(R.id.btn_entrar).setOnClickListener(this);
    }

    public void onClick(View v) {
        // Both fields are trimmed, so input of only spaces counts as empty and shows the toast
        // instead of being saved.
        String user = String.valueOf(edtUser.getText()).trim();
        String pass = String.valueOf(edtPass.getText()).trim();
        if (user.length() == 0 || pass.length() == 0) {
            Toast.makeText(this, "Introduce usuario y contraseña", Toast.LENGTH_LONG).show();
            return;
        }

        PreferenceHelper ph = new PreferenceHelper(this);
        ph.setSharedPreferenceUsername(user);
        ph.setSharedPreferencePassword(pass);

        startMain();
    }
}
