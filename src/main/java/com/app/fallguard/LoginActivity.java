/*
 * Entry screen that either skips straight to home when a login is already saved, or collects
 * e-mail and password and logs in through Backendless. Backendless is configured in onCreate only
 * on the path that shows the form, before any login call can be made. A successful login saves the
 * user as JSON and sets a logged-in flag in FallGuardPreference, which later screens read. It then
 * replaces this screen with home. A failure leaves the form up with the fault's message.
 */
package com.app.fallguard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.app.fallguard.constant.Constant;
import com.app.fallguard.util.FallGuardPreference;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.google.gson.Gson;

/**
 * Launcher: logs the user in with Backendless and opens the home screen. A saved login goes
 * straight to home.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText edtEmailId, edtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return stops the layout and Backendless setup from running for a screen that is
        // already finishing.
        if (new FallGuardPreference(this).getLogging()) {
            startActivity(new Intent(this, MainHomeNavigationActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        Backendless.setUrl(Constant.SERVER_URL);
        // Must run before getLogin. The button is only wired below, so no login can start earlier.
        Backendless.initApp(getApplicationContext(), Constant.APPLICATION_ID, Constant.API_KEY);

        edtEmailId = (EditText) findViewById(R.id.input_email);
        edtPassword = (EditText) findViewById(R.id.input_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.link_signup).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Fields are checked in order, and only the first empty one gets an error. Input
                // made only of spaces counts as empty.
                if (TextUtils.isEmpty(edtEmailId.getText().toString().trim())) {
                    edtEmailId.setError(getString(R.string.error_email));
                } else if (TextUtils.isEmpty(edtPassword.getText().toString().trim())) {
                    edtPassword.setError(getString(R.string.error_password));
                } else {
                    getLogin();
                }
                break;
            case R.id.link_signup:
                startActivity(new Intent(this, RegistrationActivity.class));
                break;
            default:
                break;
        }
    }

    public void getLogin() {
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.NewDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The e-mail is trimmed before sending, while the password goes as typed. It is checked
        // trimmed above but sent untrimmed.
        Backendless.UserService.login(edtEmailId.getText().toString().trim(), edtPassword.getText().toString(), new AsyncCallback<BackendlessUser>() {
            @Override
            public void handleResponse(BackendlessUser user) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The user JSON is written before the flag, so whenever getLogging is true the
                // user is already there for screens such as FragmentProfile.
                new FallGuardPreference(LoginActivity.this).saveLoggedUser(new Gson().toJson(user));
                new FallGuardPreference(LoginActivity.this).saveLogging(true);
                startActivity(new Intent(LoginActivity.this, MainHomeNavigationActivity.class));
                // Finishing takes the login screen off the back stack, so Back from home does not
                // return here.
                finish();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(LoginActivity.this, "" + fault.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
