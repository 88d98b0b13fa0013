package com.syrevan.LifeStyle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.syrevan.LifeStyle.library.LoginUtilities;
import com.syrevan.LifeStyle.library.PreferencesHelper;

import org.json.JSONException;

/**
 * The launcher: the employee's login, the automatic login with the stored credentials, and the way
 * to the account creation.
 */
public class VirtualGymMainLoginActivity extends AppCompatActivity implements LoginUtilities.LoginClass {

    private EditText editTextUsername;
    private EditText editTextPassword;
    private CheckBox checkBoxAutomaticLogin;
    private Button buttonLogin;
    private PreferencesHelper preferencesHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        getSupportActionBar().setTitle("Login");
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        checkBoxAutomaticLogin = (CheckBox) findViewById(R.id.checkBoxAutomaticLogin);
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        preferencesHelper = new PreferencesHelper(getApplicationContext());
        checkBoxAutomaticLogin.setChecked(preferencesHelper.getBoolAutomaticLogin());

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        editTextUsername.setText(prefs.getString("username", ""));
        String password = prefs.getString("password", "");
        if (preferencesHelper.getBoolAutomaticLogin() && editTextUsername.length() > 0 && !password.isEmpty()) {
            editTextPassword.setText(password);
            login();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    public void onClickLogin(View view) {
        if (editTextUsername.length() == 0 || editTextPassword.length() == 0) {
            Toast.makeText(this, "Por favor, preenche todos os campos.", Toast.LENGTH_SHORT).show();
            return;
        }
        preferencesHelper.setBoolAutomaticLogin(checkBoxAutomaticLogin.isChecked());
        preferencesHelper.savePreferences();
        login();
    }

    public void onClickRegist(View view) {
        startActivity(new Intent(this, VirtualGymRegistActivity.class));
    }

    private void login() {
        buttonLogin.setEnabled(false);
        ProgressDialog progressDialog = ProgressDialog.show(this, "Login", "A entrar...");
        try {
            new LoginUtilities(this).loginEmployee(editTextUsername.getText().toString(),
                    editTextPassword.getText().toString(), progressDialog);
        } catch (JSONException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            loginError();
        }
    }

    @Override
    public void loginError() {
        buttonLogin.setEnabled(true);
    }
}
