/*
 * Asks for the account password before a protected action and decides what to do next from the
 * "from" extra: 1 opens AddGestureActivity, and 2 returns RESULT_OK to the caller. The typed
 * password is hashed with MD5 and compared with the hash stored by helper. A match succeeds
 * without any network call. Otherwise, if a network is available, LoginTask sends the hash to the
 * server while a progress dialog shows, and pressing Back on that dialog cancels the client's
 * requests.
 */
package com.valvatec.launcher.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.BaseActivity;
import com.valvatec.api.task.UserAccountClient;
import com.valvatec.user.GetbackPassword;
import com.valvatec.util.CommonUtils;
import com.valvatec.util.PasswordHasher;
import com.valvatec.view.ProgressDialog;

public class CheckAccountActivity extends BaseActivity implements DialogInterface.OnKeyListener {

    private Button checkButton;
    private TextView forgetPwdText;
    /**
     * Taken from the "from" extra; 0 or a negative value finishes the screen at once, and any
     * value other than 1 or 2 simply finishes on success.
     */
    int fromMode;
    ProgressDialog progressDialog;
    private UserAccountClient loginClient;
    EditText passwordEdit;


    @Override  // android.app.Activity
    protected void onStart() {
        FlurryAgent.onStartSession(this);
        super.onStart();
    }

    @Override  // android.app.Activity
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override  // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        this.fromMode = getIntent().getIntExtra("from", 0);
        // Exits before setContentView, so none of the views or listeners below exist for a missing
        // mode.
        if (this.fromMode <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.check_account);
        initTitleView();
        titleView.setBackgroundColorRes(R.color.title_user_bg);
        this.checkButton = (Button) findViewById(R.id.check);
        this.forgetPwdText = (TextView) findViewById(R.id.forget_pwd);
        this.passwordEdit = (EditText) findViewById(R.id.edit_pas);
        titleView.setTitle(R.string.identity_check);
        this.checkButton.setOnClickListener(new View.OnClickListener() {
            @Override  // android.view.View.OnClickListener
            public final void onClick(View arg0) {
                String password = CheckAccountActivity.this.passwordEdit.getText().toString();
                // An empty entry shows a toast and goes no further, so neither the local check nor
                // the server check runs.
                if (TextUtils.isEmpty(password)) {
                    CommonUtils.showToast(CheckAccountActivity.this, R.string.not_null);
                    return;
                }
                String newPassword = PasswordHasher.md5(password);
                String password2 = helper.getUserPassword();
                // flag is true when no local match is possible: no hash is stored or it differs;
                // for example, with nothing stored, any non-empty password goes on to the server
                // check.
                boolean flag = TextUtils.isEmpty(password2) ? true : !password2.equals(newPassword);
                if (!flag) {
                    if (CheckAccountActivity.this.fromMode == 1) {
                        CheckAccountActivity.this.startActivity(new Intent(CheckAccountActivity.this, AddGestureActivity.class).putExtra("mode", true));
                    } else if (CheckAccountActivity.this.fromMode == 2) {
                        CheckAccountActivity.this.setResult(-1);
                    }
                    CheckAccountActivity.this.finish();
                } else if (CommonUtils.checkNetworkWithToast(CheckAccountActivity.this)) {
                    // The locally stored hash did not match, so verify against the server
                    CheckAccountActivity.this.progressDialog = new ProgressDialog(CheckAccountActivity.this);
                    CheckAccountActivity.this.progressDialog.setTexts(null, CheckAccountActivity.this.getString(R.string.checking), null, null);
                    CheckAccountActivity.this.progressDialog.showDialog(created);
                    CheckAccountActivity.this.progressDialog.setOnKeyListener(CheckAccountActivity.this);
                    // Only the MD5 hash is passed to the task, never the typed text.
                    new LoginTask().execute(new String[]{newPassword});
                }
            }
        });
        this.forgetPwdText.setOnClickListener(new View.OnClickListener() {
            @Override  // android.view.View.OnClickListener
            public final void onClick(View arg0) {
                CheckAccountActivity.this.startActivity(new Intent(CheckAccountActivity.this, GetbackPassword.class));
            }
        });
    }

    @Override  // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        created = false;
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    @Override  // android.content.DialogInterface.OnKeyListener
    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
        // 4 is KeyEvent.KEYCODE_BACK; returning false lets the dialog still handle the key itself.
        if (keyCode == 4 && this.progressDialog != null) {
            this.progressDialog.dismiss();
            if (this.loginClient != null) {
                this.loginClient.cancelRequests();
            }
        }
        return false;
    }

    @Override  // android.app.Activity
    public boolean onSearchRequested() {
        return true;
    }

    /**
     * Runs the server password check; it stores the client in the activity's field so that onKey
     * can cancel its requests while the check is in flight.
     */
    final class LoginTask extends AsyncTask<String, Void, Integer> {
        LoginTask() {
        }

        @Override // android.os.AsyncTask
        protected Integer doInBackground(String... param) {
            CheckAccountActivity.this.loginClient = new UserAccountClient(CheckAccountActivity.this);
            // The result codes handled in onPostExecute are 1 for a correct password, 0 for a
            // wrong one and -1 for a network failure.
            return CheckAccountActivity.this.loginClient.checkPassword(param[0]);
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Integer result) {
            if (CheckAccountActivity.this.progressDialog != null && CheckAccountActivity.this.progressDialog.isShowing()) {
                CheckAccountActivity.this.progressDialog.dismiss();
            }
            // A null result is treated as 0, so it shows the wrong-password toast; any other
            // unlisted code does nothing.
            switch (result == null ? 0 : result) {
                case 0:
                    CommonUtils.showToast(CheckAccountActivity.this, R.string.log_in_password_error);
                    return;
                case 1:
                    // Success takes the same path as a local match: mode 1 opens gesture setup,
                    // mode 2 sets RESULT_OK, and both then finish.
                    if (CheckAccountActivity.this.fromMode == 1) {
                        CheckAccountActivity.this.startActivity(new Intent(CheckAccountActivity.this, AddGestureActivity.class).putExtra("mode", true));
                    } else if (CheckAccountActivity.this.fromMode == 2) {
                        CheckAccountActivity.this.setResult(-1);
                    }
                    CheckAccountActivity.this.finish();
                    return;
                case -1:
                    CommonUtils.showToast(CheckAccountActivity.this, R.string.network_fail);
                    return;
                default:
                    return;
            }
        }
    }

}
