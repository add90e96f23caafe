/*
 * Collects an email and a password typed twice, checks them on the UI thread, and registers the
 * account through UserAccountClient on a background SignUpTask. onCreate prefills the email from
 * the first Google account and attaches a SignUpFieldWatcher to each field to cap its length while
 * typing. It also makes two phrases of the tips text clickable. onClick validates the fields into
 * the instance strings, shows a loading dialog and starts the task, which reads those strings;
 * onKey lets the Back key close that dialog and cancel requests. On success the task sets the
 * static registered flag, starts MyService and Launcher, and finishes.
 */
package com.valvatec.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.BaseActivity;
import com.valvatec.api.task.DeviceRegistrar;
import com.valvatec.api.task.UserAccountClient;
import com.valvatec.component.MyService;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.util.CommonUtils;
import com.valvatec.view.ProgressDialog;

public class SignUpActivity extends BaseActivity implements
		DialogInterface.OnKeyListener, View.OnClickListener{
	
	private EditText password;
	private EditText confirmPassword;
	private EditText email;
	private Button signUp;
	private Button signcancel;
	private TextView tips;
	
	private ProgressDialog loadingDialog;//加载对话框 点击返回键停止onKey
	
	/**
	 * Created inside SignUpTask.doInBackground, so it stays null until the first sign-up request
	 * starts; onKey checks it before cancelling.
	 */
	private UserAccountClient accountApi;

	private int taskType = 0;//1为注册任务
	/**
	 * Passed to showDialog when the loading dialog opens; onDestroy sets it to false.
	 */
	private boolean cancelable = true;//显示对话框时用 
	/**
	 * These three hold the trimmed field text taken in onClick; SignUpTask reads email1 and
	 * password1 on its worker thread, so they are set before execute is called.
	 */
	private String email1;//邮箱
	private String password1;//密码
	private String confirmPassword1;//密码
	/**
	 * Filled on each sign-up click from Build.MODEL, Build.VERSION.RELEASE and a fixed platform
	 * name.
	 */
	private String deviceModel;//型号
	private String osVersion;//系统版本
	private String platform;//平台

	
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
	
	public static int signUpState = 0;
	/**
	 * Set to true by SignUpTask when resultCode is 0; being static, the value is shared by every
	 * instance and outlives this activity.
	 */
	public static boolean registered = false;// 是否已注册成功

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The platform requires window features to be requested before content is set, which is
		// why this comes before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up);

		initTitleView();
		titleView.setBackgroundColorRes(R.color.title_user_bg);
		
		// 初始化控件
		email = (EditText) findViewById(R.id.sign_up_email);
		// Prefills the email with the name of the first account of type com.google; with no such
		// account the text is set to null and the field shows empty.
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccountsByType("com.google");
		String possibleEmail=null;
		possibleEmail = accounts.length > 0 ? accounts[0].name : null;
		email.setText(possibleEmail);
		
		password = (EditText) findViewById(R.id.sign_up_password);
		confirmPassword = (EditText) findViewById(R.id.sign_up_confirm);
		signUp = (Button) findViewById(R.id.sign_up);
		signcancel = (Button) findViewById(R.id.sign_cancel);
		tips = (TextView) findViewById(R.id.regist_tips);
		
		// The index tells each watcher which field it guards: 0 password, 1 confirmation, 2 email.
		password.addTextChangedListener(new SignUpFieldWatcher(0));
		confirmPassword.addTextChangedListener(new SignUpFieldWatcher(1));
		email.addTextChangedListener(new SignUpFieldWatcher(2));
		
		// 设定TextView显示内容
		String mTips = getString(R.string.sign_up_email,
				getString(R.string.use_advide),
				getString(R.string.privacy_policy));
		// Each span runs from indexOf of its phrase inside the formatted tips to that index plus
		// the phrase length, so it covers only the first occurrence of the phrase.
		String useadvide = getString(R.string.use_advide);
		String privacy = getString(R.string.privacy_policy);
		SpannableString ss = new SpannableString(mTips);
		// uA opens the terms page with ACTION_VIEW, and uP below does the same for the privacy
		// page; both recolour their link text in updateDrawState.
		ClickableSpan uA = new ClickableSpan() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.app-site.example/wap/terms");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.parseColor("#50a2e8"));
			}
		};
		ClickableSpan uP = new ClickableSpan() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.app-site.example/wap/privacy");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.parseColor("#50a2e8"));
			}
			
		};
		ss.setSpan((uA), mTips.indexOf(useadvide),mTips.indexOf(useadvide)+useadvide.length(),SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan((uP), mTips.indexOf(privacy),mTips.indexOf(privacy)+privacy.length(),SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		tips.setText(ss);
		// LinkMovementMethod is what delivers taps to the ClickableSpans; without it the text
		// would only be styled.
		tips.setMovementMethod(LinkMovementMethod.getInstance());

		titleView.setTitle(R.string.sign_up_title);
		
		
		signUp.setOnClickListener(this);
		signcancel.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelable = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_up:
			
			// Fields are trimmed before every check, so a password made only of spaces counts as
			// empty.
			email1 = email.getText().toString().trim();
			password1 = password.getText().toString().trim();
			confirmPassword1 = confirmPassword.getText().toString().trim();
			
			deviceModel = Build.MODEL;
			osVersion = Build.VERSION.RELEASE;
			platform = "Android";

			// Checks run in a fixed order, and each failure shows one toast and breaks out of the
			// switch without starting a request: empty email, empty password, empty confirmation,
			// email format, then length, match and character mix.
			if (email1.equals("")) {
				showToast(R.string.log_in_toast_emailempty);
				break;
			}

			if (password1.equals("")) {
				showToast(R.string.log_in_toast_passwordempty);
				break;
			}

			if (confirmPassword1.equals("")) {
				showToast(R.string.log_in_toast_confirmempty);
				break;
			}
			// 判断邮箱格式是否正确
			if (!CommonUtils.isEmailValid(email1)) {
				showToast(R.string.log_in_toast_emailerror);
				break;
			}
			// 判断密码长度是否正确
			if (password1.trim().length() >= 6
					&& password1.trim().length() <= 15) {
				if (confirmPassword1.trim().length() >= 6
						&& confirmPassword1.trim().length() <= 15) {
					// 判断密码和确认密码是否一致
					if (!password1.equals(confirmPassword1)) {
						// On a mismatch only the confirmation field is cleared, so the user
						// retypes just that.
						confirmPassword.setText("");
						showToast(R.string.log_in_toast_confirmerror);
						break;
					} else {
						// Reached only when both strings are equal, so testing confirmPassword1 is
						// the same as testing password1.
						if (!CommonUtils.isAlphanumericMixed(confirmPassword1)) {
							showToast(R.string.char_num_password);
							break;
						}
					}
				} else {
					showToast(R.string.log_in_toast_passworderror);
					break;
				}
			} else {
				showToast(R.string.log_in_toast_passworderror);
				break;
			}
			
			//判断是否有网络，有才继续做下面的逻辑
			if(CommonUtils.checkNetworkWithToast(SignUpActivity.this)){
				loadingDialog = new com.valvatec.view.ProgressDialog(SignUpActivity.this);
				loadingDialog.setTexts(null, getString(R.string.loading_data), null,null);
				loadingDialog.showDialog(cancelable);
				// Registering this activity as the key listener routes the dialog's Back key into
				// onKey.
				loadingDialog.setOnKeyListener(this);
				taskType = 1;
				new SignUpTask().execute(taskType);
			}
			break;
		case R.id.sign_cancel:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void showToast(int stringId) {
		Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns true for every key, so the dialog consumes all key events; only Back does work,
	 * dismissing the dialog and cancelling accountApi's requests when the client exists.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			loadingDialog.dismiss();
			if(accountApi != null){
				accountApi.cancelRequests();
			}
			break;
		default:
			break;
		}
		return true;
	}

	// 注册异步任务
	final class SignUpTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Written in doInBackground and read in onPostExecute; 0 means success, and any other
		 * value picks the toast.
		 */
		private int resultCode;

		@Override
		protected final Object doInBackground(Object... args) {
			
			// Registers the device first when helper has no cloud device id; if that fails,
			// resultCode becomes 1001, signUp is skipped, and onPostExecute falls through to the
			// server-error toast.
			if (TextUtils.isEmpty(helper.getCloudReturnDeviceId())) {
				if (!new DeviceRegistrar(SignUpActivity.this).registerDevice()) {
					resultCode = 1001;
					return false;
				}
			}
			
			// Created on the worker thread and stored in the activity field, so onKey can cancel
			// its requests.
			accountApi = new UserAccountClient(SignUpActivity.this);
			// The entered email and password are sent through signUp; its result code alone decides
			// the outcome, and the returned value is unused.
			resultCode = accountApi.signUp(email1, password1);
			return false;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// On success the static flag is set, MyService is started with the init-after-login
			// action, and Launcher opens in a new task before this activity finishes.
			if (resultCode == 0) {
				Toast.makeText(getApplicationContext(), R.string.register_in_success, Toast.LENGTH_LONG).show();
				registered=true;
				startService(new Intent(getApplicationContext(),MyService.class).setAction("action_init_after_login"));
				startActivity(new Intent(getApplicationContext(), Launcher.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				finish();
			}  else {
				// 2001 reuses the email-error toast, 2002 and 2005 both show the login-failed
				// text, and any other code, including 1001, shows the server-error text.
				if (resultCode == 2001) {
					Toast.makeText(SignUpActivity.this, R.string.log_in_toast_emailerror, Toast.LENGTH_SHORT).show();
				}else if (resultCode == 2002) {
					Toast.makeText(SignUpActivity.this, R.string.log_in_failed, Toast.LENGTH_SHORT).show();
				}else if (resultCode == 2005) {
					Toast.makeText(SignUpActivity.this, R.string.log_in_failed,Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SignUpActivity.this,R.string.log_in_server_error, Toast.LENGTH_SHORT).show();
				}
			}
			// Dismissed after every outcome; loadingDialog was assigned in onClick before the task
			// started.
			loadingDialog.dismiss();
		}
	}

	/**
	 * Returning true without starting a search keeps the search key from opening search on this
	 * screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return true;
	}
	
	/**
	 * Caps text while typing: a password longer than 15 characters, or an email whose part before
	 * '@' passes 30, loses the character before the cursor.
	 */
	final class SignUpFieldWatcher implements TextWatcher {
		/**
		 * Raised while the watcher rewrites the text itself, so the afterTextChanged call that
		 * setText triggers skips the checks.
		 */
		private boolean editing = false;
		private CharSequence temp;// 监听前的文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置
		private int fieldIndex;
		
		public SignUpFieldWatcher(int index){
			fieldIndex = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Keeps the sequence passed here, and afterTextChanged measures its length.
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				switch (fieldIndex) {
				case 0:
					editStart = password.getSelectionStart();
					editEnd = password.getSelectionEnd();
					if (!editing && temp.length() > 15) {
						Toast.makeText(SignUpActivity.this, R.string.log_in_toast_passworderror, Toast.LENGTH_LONG).show();
						editing = true;
						// With the cursor at 16, this is delete(15, 16), which removes the
						// character just before the cursor.
						s.delete(editStart - 1, editEnd);
						// The position is saved before setText and restored afterwards, so the
						// cursor stays where the user was typing.
						final int newPosition = editStart;
						password.setText(s);
						editing = false;
						password.setSelection(newPosition);
					}
					break;
				case 1:
					editStart = confirmPassword.getSelectionStart();
					editEnd = confirmPassword.getSelectionEnd();
					if (!editing && temp.length() > 15) {
						Toast.makeText(SignUpActivity.this, R.string.log_in_toast_passworderror, Toast.LENGTH_LONG).show();
						editing = true;
						s.delete(editStart - 1, editEnd);
						final int newPosition = editStart;
						confirmPassword.setText(s);
						editing = false;
						confirmPassword.setSelection(newPosition);
					}
					break;
				case 2:
					editStart = email.getSelectionStart();
					editEnd = email.getSelectionEnd();
					if(!editing){
						// With an '@', the text is cut when the '@' sits past index 30: 31 letters
						// followed by '@' put it at 31, so the character before the cursor is
						// removed.
						if(temp.toString().contains("@")){
							if(temp.toString().indexOf("@") > 30){
								Toast.makeText(SignUpActivity.this, R.string.toast_enter_size, Toast.LENGTH_SHORT).show();
								editing = true;
								s.delete(editStart - 1, editEnd);
								final int newPosition3 = editStart;
								email.setText(s);
								editing = false;
								email.setSelection(newPosition3);
							}
						}else{
							// Without an '@', split returns the whole text, so any entry longer
							// than 30 characters is trimmed the same way.
							String split = temp.toString().split("@")[0];
							if(split.length() > 30){
								Toast.makeText(SignUpActivity.this, R.string.toast_enter_size, Toast.LENGTH_SHORT).show();
								editing = true;
								s.delete(editStart - 1, editEnd);
								final int newPosition3 = editStart;
								email.setText(s);
								editing = false;
								email.setSelection(newPosition3);
							}
						}
					}
					break;

				default:
					break;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
