/*
 * Shows the sign-in screen, or goes straight to Launcher when a user id is already stored. The
 * sign-in button calls login(), which checks the email and password locally and then starts
 * LoginTask. That task registers the device if no device id is stored, calls
 * UserAccountClient.login off the main thread, and keeps the code in resultCode for onPostExecute.
 * On code 0 the task opens Launcher, starts MyService with an after-login action and finishes the
 * activity; other codes map to toasts or a dialog. onKey shares the progress dialog and
 * accountService so the back key can cancel a request.
 */
package com.valvatec.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevia.privacy.R;
import com.valvatec.BaseActivity;
import com.valvatec.api.task.DeviceRegistrar;
import com.valvatec.api.task.UserAccountClient;
import com.valvatec.component.MyService;
import com.valvatec.launcher.activity.GuideActivity;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.util.CommonUtils;
import com.valvatec.view.CommonDialog;
import com.valvatec.view.ProgressDialog;

public class LoginActivity extends BaseActivity
        implements DialogInterface.OnKeyListener {
    /**
     * Static, and set in every onCreate before the user-id check, so other code can read the
     * display size once this activity has been created.
     */
    public static int screenWidth, screenHeight;
    public static int statusCode = 0;
    private Button signInButton, createButton;
    private TextView forgotPasswordView;
    private EditText usernameInput, passwordInput;
    private ProgressDialog progressDialog;
    private String email, password, deviceModel, osVersion, platform;
    private boolean loginPending = false;
    /**
     * Assigned on the background thread inside LoginTask and null until the first task runs, so
     * onKey checks it for null.
     */
    private UserAccountClient accountService;

    /**
     * The execute argument selects the action, and only 0, which login() passes, triggers a
     * request.
     */
    final class LoginTask extends AsyncTask<Integer, Void, Boolean> {
        private int resultCode;

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Stored in the field instead of a local variable so that onKey can call
            // cancelRequests on it from the main thread.
            accountService = new UserAccountClient(LoginActivity.this);
            // Without a device id, the device has to be registered before logging in
            if (!TextUtils.isEmpty(helper.getCloudReturnDeviceId()) || new DeviceRegistrar(LoginActivity.this).registerDevice()) {
                switch (params[0]) {
                    case 0:
                        resultCode = accountService.login(email, password);
                        break;
                    default:
                        break;
                }
            } else {
                // Registration failed. 1001 matches none of the codes checked in onPostExecute, so
                // the user sees the generic server-error toast.
                resultCode = 1001;
            }
            // The returned Boolean is ignored; onPostExecute reads the outcome from resultCode.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground, so it may start activities and show
            // dialogs.
            if (resultCode == 0) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started through the
                // application context.
                startActivity(new Intent(getApplicationContext(), Launcher.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                startService(new Intent(getApplicationContext(), MyService.class).setAction("action_init_after_login"));
                finish();
            } else {
                if (resultCode == 2003) {
                    Toast.makeText(LoginActivity.this, R.string.log_in_account_error, Toast.LENGTH_SHORT).show();
                } else if (resultCode == 2004) {
                    Toast.makeText(LoginActivity.this, R.string.log_in_password_error, Toast.LENGTH_SHORT).show();
                } else if (resultCode == 2006) {
                    CommonDialog dialog = new CommonDialog(LoginActivity.this);
                    dialog.setTexts(getString(R.string.alert), getString(R.string.user_number_limit), getString(R.string.ok), null);
                    // created is passed through, as in the other showDialog calls.
                    dialog.showDialog(created);
                } else {
                    Toast.makeText(LoginActivity.this, R.string.log_in_server_error, Toast.LENGTH_SHORT).show();
                }
            }
            // Runs for every code, so the progress dialog closes whatever the result.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onStart() {
        com.flurry.android.FlurryAgent.onStartSession(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        com.flurry.android.FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and any setContentView, because window features cannot
        // be requested once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // On first launch the flag is marked done first, so later launches skip this block. Setup
        // then starts in MyService and the guide opens on top, and this method still goes on to
        // the user-id check.
        if (helper.isFirstInApp()) {
            helper.markFirstInAppDone();
            startService(new Intent(this, MyService.class).setAction("action_init_app"));
            startActivity(new Intent(this, GuideActivity.class));
        }

        // A stored user id means a session already exists, so the layout is never inflated and
        // this activity finishes at once.
        if (!TextUtils.isEmpty(helper.getUserId())) {
            startActivity(new Intent(getApplicationContext(), Launcher.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        } else {
            setContentView(R.layout.login);

            initTitleView();
            titleView.setBackgroundColorRes(R.color.title_user_bg);
            titleView.hideLeftButton();
            titleView.hideRightButton();

            signInButton = (Button) findViewById(R.id.sign_in);
            createButton = (Button) findViewById(R.id.btn_create);
            forgotPasswordView = (TextView) findViewById(R.id.sign_fpwd);
            usernameInput = (EditText) findViewById(R.id.sign_in_username);
            // Watcher type 2 applies the 30-character limit before '@'; type 1, used for the
            // password field, only records the cursor position.
            usernameInput.addTextChangedListener(new InputLengthWatcher(2));
            passwordInput = (EditText) findViewById(R.id.sign_in_password);
            titleView.setTitle(R.string.sign_in);
            passwordInput.addTextChangedListener(new InputLengthWatcher(1));
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
            createButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LoginActivity.this,
                            SignUpActivity.class);
                    startActivity(intent);
                }
            });
            forgotPasswordView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LoginActivity.this,
                            GetbackPassword.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        created = false;
        // Dismissing here keeps the dialog window from staying attached after the activity is
        // destroyed.
        if(progressDialog!=null)
            progressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static flag on SignUpActivity is cleared before finish(), so it closes this screen
        // only once after a sign-up.
        if (SignUpActivity.registered) {
            SignUpActivity.registered = false;
            finish();
        }
    }

    public final void login() {

        // Both values are trimmed, so input made only of spaces counts as empty.
        email = usernameInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        // The device fields are filled in but are not passed to login.
        deviceModel = android.os.Build.MODEL;
        osVersion = android.os.Build.VERSION.RELEASE;
        platform = "Android";

        // Checks run in order and only the first failure is shown: with both fields empty, the
        // user sees only the empty-email toast.
        if (email.equals("")) {
            showToast(R.string.log_in_toast_emailempty);
        } else if (password.equals("")) {
            showToast(R.string.log_in_toast_passwordempty);
        } else if (!CommonUtils.isEmailValid(email)) {
            showToast(R.string.log_in_toast_emailerror);
        } else if (CommonUtils.checkNetworkWithToast(this)) {

            // A new dialog is built on each attempt and replaces the field, so onPostExecute and
            // onDestroy dismiss only the newest one.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTexts(null, getString(R.string.loading_data), null, null);
            progressDialog.showDialog(created);
            progressDialog.setOnKeyListener(this);
            new LoginTask().execute(0);
        }

    }

    private void showToast(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back closes the dialog and cancels any request. accountService stays null until a
        // LoginTask has started its background work.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            progressDialog.dismiss();
            if (accountService != null) {
                accountService.cancelRequests();
            }
        }
        // Returning false passes the key on, so the dialog still handles keys in its default way
        // after this runs.
        return false;
    }

    @Override
    public boolean onSearchRequested() {
        return true;
    }

    /**
     * inputType chooses which field the watcher serves: 2 for the username and 1 for the password.
     * Any other value makes afterTextChanged do nothing.
     */
    final class InputLengthWatcher implements TextWatcher {
        // 记录当前内容，因为在用户进行删除操作的时候要还原光标位置
        private CharSequence lastContent;
        // 这是光标所在的位置
        private int selectionStart;
        private int selectionEnd;
        private int inputType = 0;
        private boolean isLengthOverFlow = false;

        public InputLengthWatcher(int inputType) {
            this.inputType = inputType;
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            lastContent = s;
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
            try {
                switch (inputType) {
                    case 2: {
                        selectionStart = usernameInput.getSelectionStart();
                        selectionEnd = usernameInput.getSelectionEnd();
                        // Guards against re-entry, because the setText call below fires this
                        // watcher again.
                        if (!isLengthOverFlow) {
                            if (lastContent.toString().contains("@")) {
                                // Worked case: "abcdefghijklmnopqrstuvwxyz12345@x" has '@' at
                                // index 31, so the character before the cursor is removed; with
                                // '@' at index 30 nothing changes.
                                if (lastContent.toString().indexOf("@") > 30) {
                                    Toast.makeText(LoginActivity.this, R.string.toast_enter_size, Toast.LENGTH_SHORT).show();
                                    isLengthOverFlow = true;
                                    s.delete(selectionStart - 1, selectionEnd);
                                    int tempSelection = selectionStart;
                                    usernameInput.setText(s);
                                    isLengthOverFlow = false;
                                    // Puts the cursor back where it was saved, since setText
                                    // resets its position.
                                    usernameInput.setSelection(tempSelection);
                                }
                            }else if ((lastContent.toString().split("@")[0].length()>30)) {
                                Toast.makeText(LoginActivity.this, R.string.toast_enter_size, Toast.LENGTH_SHORT).show();
                                isLengthOverFlow = true;
                                s.delete(selectionStart - 1, selectionEnd);
                                int tempSelection = selectionStart;
                                usernameInput.setText(s);
                                isLengthOverFlow = false;
                                usernameInput.setSelection(tempSelection);
                            }
                        }
                    }
                    break;
                    case 1: {
                        // For the password field only the selection is read; no length limit is
                        // applied.
                        selectionStart = passwordInput.getSelectionStart();
                        selectionEnd = passwordInput.getSelectionEnd();

                    }
                    break;
                    default: {
                    }
                }
            } catch (Exception e) {
                // Exceptions from the deletion or selection calls are caught and printed, leaving
                // the text unchanged.
                e.printStackTrace();
            }
        }
    }
}
