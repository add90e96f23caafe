/*
 * Runs a forgotten-password screen: the user types an email, which is checked locally and then
 * sent to UserAccountClient.forgetPassword on a background thread. That thread posts the returned
 * code to resultHandler as the message's what. The handler runs on the main thread, shows a toast,
 * dismisses the progress dialog and finishes the screen on code 0. The progress dialog, the client
 * and the email are fields shared by the click handler, the thread, the handler and the dialog's
 * key listener. A text watcher caps the part of the address before '@' at 30 characters.
 */
package com.valvatec.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.BaseActivity;
import com.valvatec.api.task.UserAccountClient;
import com.valvatec.util.CommonUtils;
import com.valvatec.view.ProgressDialog;

public class GetbackPassword extends BaseActivity implements DialogInterface.OnKeyListener, View.OnClickListener {

    private EditText emailInput;
    private Button resetButton;
    private Button cancelButton;
    /**
     * Built once in onCreate and reused for every request; its isShowing state tells onClick
     * whether a request is pending.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced on each valid reset request and null until the first one, which is why onKey checks
     * it for null.
     */
    UserAccountClient accountService;
    Handler resultHandler;
    String email;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        created = false;
    }

    @Override
    protected void onStart() {
        FlurryAgent.onStartSession(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.getback_password);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTexts(null, getString(R.string.loading_data), null, null);

        initTitleView();
        titleView.setBackgroundColorRes(R.color.title_user_bg);

        emailInput = (EditText) findViewById(R.id.getback_email_username);
        emailInput.addTextChangedListener(emailWatcher);
        resetButton = (Button) findViewById(R.id.getback_reset);
        cancelButton = (Button) findViewById(R.id.getback_cancel);
        titleView.setTitle(R.string.profile_forget_pwd_title);
        resetButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Created in onCreate on the main thread, so messages sent from the worker thread are
        // handled on the UI thread, where views may be touched.
        resultHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {

                // msg.what is the code from forgetPassword: 0 is success, 2003 gets the
                // account-error toast, and any other code gets the server-error toast.
                if (msg.what == 0) {
                    Toast.makeText(GetbackPassword.this,
                            R.string.get_back_password_succeed,
                            Toast.LENGTH_SHORT).show();
                    resetButton.setText(R.string.ok);
                    cancelButton.setVisibility(View.GONE);
                    finish();
                } else if (msg.what == 2003) {
                    Toast.makeText(GetbackPassword.this,
                            R.string.log_in_account_error, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(GetbackPassword.this,
                            R.string.log_in_server_error, Toast.LENGTH_SHORT).show();
                }
                // Runs for every code, so the dialog closes whatever the outcome.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true without starting a search means the search key opens nothing on this
        // screen.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getback_reset:
                // A button that reads "ok" skips validation and falls through to finish(); any
                // other text starts a reset attempt.
                if (!((Button) v).getText().toString().equals(getString(R.string.ok))) {
                    email = emailInput.getText().toString().trim();
                    if (email.equals("")) {
                        showToast(R.string.log_in_toast_emailempty);
                    } else if (!CommonUtils.isEmailValid(email)) {
                        showToast(R.string.log_in_toast_emailerror);
                    } else if (CommonUtils.checkNetworkWithToast(this)) {
                        accountService = new UserAccountClient(this);
                        // The dialog is shown before the thread starts, so a cancel click during
                        // the request sees isShowing() as true.
                        progressDialog.showDialog(created);
                        progressDialog.setOnKeyListener(this);
                        // The network call runs off the main thread, and the thread hands its
                        // result to resultHandler instead of touching views.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int resultCode = accountService.forgetPassword(email);
                                resultHandler.sendEmptyMessage(resultCode);
                            }
                        }).start();
                    }
                    // Keeps the screen open after a validation toast or while the request is
                    // pending.
                    return;
                }
                break;
            case R.id.getback_cancel:
                // While the dialog shows, cancel only aborts the request and leaves the screen
                // open. accountService is set here, because the dialog is shown only after it is
                // assigned.
                if (progressDialog.isShowing()) {
                    accountService.cancelRequests();
                    return;
                }
                break;
            default:
                return;
        }
        finish();
    }

    private void showToast(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back dismisses the dialog and cancels the request. Returning true consumes every key, so
        // the dialog's own key handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            progressDialog.dismiss();
            if (accountService != null) {
                accountService.cancelRequests();
            }
        }
        return true;
    }

    TextWatcher emailWatcher = new EmailLengthWatcher();

    private class EmailLengthWatcher implements TextWatcher {
        // 记录当前内容，因为在用户进行删除操作的时候要还原光标位置
        private CharSequence lastContent;
        // 这是光标所在的位置
        private int selectionStart;
        private int selectionEnd;
        /**
         * Set while the watcher edits the text itself, so the afterTextChanged call that setText
         * triggers does nothing.
         */
        private boolean isLengthOverFlow = false;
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
                selectionStart = emailInput.getSelectionStart();
                selectionEnd = emailInput.getSelectionEnd();
                if (!isLengthOverFlow) {
                    if (lastContent.toString().contains("@")) {
                        // With 30 characters before '@' the index is 30 and the text stays; with
                        // 31 it is 31, and the input is trimmed.
                        if (lastContent.toString().indexOf("@") > 30) {
                            Toast.makeText(GetbackPassword.this, R.string.toast_enter_size, Toast.LENGTH_SHORT).show();
                            isLengthOverFlow = true;
                            // Removes the character just before the cursor, which is the one that
                            // pushed the text over the limit.
                            s.delete(selectionStart - 1, selectionEnd);
                            int tempSelection = selectionStart;
                            emailInput.setText(s);
                            isLengthOverFlow = false;
                            // setText moves the cursor, so it is put back at the position saved
                            // before the deletion.
                            emailInput.setSelection(tempSelection);
                        }
                    }else if ((lastContent.toString().split("@")[0].length()>30)) {
                        Toast.makeText(GetbackPassword.this, R.string.toast_enter_size, Toast.LENGTH_SHORT).show();
                        isLengthOverFlow = true;
                        s.delete(selectionStart - 1, selectionEnd);
                        int tempSelection = selectionStart;
                        emailInput.setText(s);
                        isLengthOverFlow = false;
                        emailInput.setSelection(tempSelection);
                    }
                }
            } catch (Exception e) {
                // Any exception from the deletion or selection calls is caught and printed, and
                // the text is then left as it is.
                e.printStackTrace();
            }
        }
    }
}
