/*
 * Shows the signed-in user's name and level, lets the user change their password, and logs them
 * out. onCreate wires the buttons and a UserInfoFieldWatcher for each password field, then creates
 * one UserAccountClient shared by all three background tasks. It then starts LoadInfoTask to sync
 * user info, and refreshInfo fills the labels from helper on each resume and again after the sync.
 * The OK button validates the three fields and runs ChangePasswordTask, which finishes the screen
 * on success. The logout button runs LogoutTask, which on a true result clears the stored token,
 * id and name and opens LoginActivity.
 */
package com.valvatec.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.BaseActivity;
import com.valvatec.api.task.UserAccountClient;
import com.valvatec.util.CommonUtils;
import com.valvatec.view.ProgressDialog;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout changeLayout;//输入新旧密码的视图
	private LinearLayout decideLayout;
	private EditText oldPassWord ;
	private EditText newPassWord;
	private EditText confirmPassWord;
	private Button changeOk ; 
	private Button changeCancel ;
	private Button changeLogout; 
	private TextView userNameTextView ;//用户名显示的
	/** 等级**/
	private TextView levelTV;
	private TextView extraTextView;
	
	/**
	 * Created once in onCreate; each task here calls it from its worker thread.
	 */
	private UserAccountClient accountApi ;
	private ProgressDialog loadingDialog ;
	private int taskType = 1;
	/**
	 * Trimmed field text taken in onClick; ChangePasswordTask reads oldPassWord0 and newPassWord0
	 * on its worker thread, so they are set before execute is called.
	 */
	private String oldPassWord0 ;
	private String newPassWord0;
	private String confirmPassWord0;
	private boolean changeDone = false;
	
	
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_info);
		super.onCreate(savedInstanceState);
		
		initTitleView();
		
		changeLayout = (LinearLayout) findViewById(R.id.user_info_change_linear);
		decideLayout = (LinearLayout) findViewById(R.id.user_info_decide);
		oldPassWord = (EditText) findViewById(R.id.user_info_old_password);
		newPassWord = (EditText) findViewById(R.id.user_info_new_password);
		confirmPassWord = (EditText) findViewById(R.id.user_info_confirm_password); 
		changeOk = (Button) findViewById(R.id.user_info_change_ok);
		changeCancel = (Button) findViewById(R.id.user_info_change_cancel); 
		changeLogout = (Button) findViewById(R.id.user_info_change_logout);
		userNameTextView = (TextView) findViewById(R.id.userinfo_email);
		extraTextView = (TextView) findViewById(R.id.user_info_tv2);
		levelTV = (TextView)findViewById(R.id.userinfo_level);
		
		titleView.setTitle(R.string.profile_title);
		titleView.setBackgroundColorRes(R.color.title_user_bg);
		changeOk.setOnClickListener(this);
		changeCancel.setOnClickListener(this);
		changeLogout.setOnClickListener(this);
		oldPassWord.addTextChangedListener(new UserInfoFieldWatcher(0));
		newPassWord.addTextChangedListener(new UserInfoFieldWatcher(1));
		confirmPassWord.addTextChangedListener(new UserInfoFieldWatcher(2));
		
		// Created before LoadInfoTask starts, so every later task finds it set.
		accountApi = new UserAccountClient(UserInfoActivity.this);
		//同步用户信息
		new LoadInfoTask().execute();
	}


	// 点击事件的实现
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_info_change_ok:
			// The OK button acts only while the change-password panel is visible; otherwise the
			// click does nothing.
			if(changeLayout.getVisibility() == View.VISIBLE){
				oldPassWord0 = oldPassWord.getText().toString().trim();//当前密码
				newPassWord0 = newPassWord.getText().toString().trim();//新密码
				confirmPassWord0 = confirmPassWord.getText().toString().trim();//确认密码
				
				// Each empty field shows its own toast and stops; the old password gets no length
				// or format check, only the new and confirmation values do.
				if(oldPassWord0.equals("") || oldPassWord0 == null){
					showToast(R.string.profile_cur_pswnb);
					break;
				}
				if(newPassWord0.equals("") || newPassWord0 == null){
					showToast(R.string.profile_new_pswnb);
					break;
				}
				if(confirmPassWord0.equals("") || confirmPassWord0 == null){
					showToast(R.string.profile_cfm_pswnb);
					break;
				}
				//新密码长度6-15
				if(newPassWord0.length() >=6 && newPassWord0.length() <=15){
					if(confirmPassWord0.length() >=6 && confirmPassWord0.length() <=15){
						//确认密码和新密码是否一致
						if(!newPassWord0.equals(confirmPassWord0)){
							showToast(R.string.log_in_toast_confirmerror);
							break;
						}else{
							if(!CommonUtils.isAlphanumericMixed(newPassWord0)){
								showToast(R.string.char_num_password);
								break;
							}
						}
					}else{
						showToast(R.string.log_in_toast_passworderror);
						break;
					}
				}else{
					showToast(R.string.log_in_toast_passworderror);
					break;
				}
				// The dialog is shown with the created flag and made non-cancellable, so it stays
				// until onPostExecute dismisses it.
				loadingDialog = new com.valvatec.view.ProgressDialog(UserInfoActivity.this);
				loadingDialog.setTexts(null, getString(R.string.loading_data), null,null);
				loadingDialog.showDialog(created);
				loadingDialog.setCancelable(false);
				taskType = 2;
				new ChangePasswordTask().execute(taskType);
			}
			break;
		case R.id.user_info_change_cancel:
			finish();
			break;
		case R.id.user_info_change_logout:
			// Logout starts without any of the checks above and whether or not the panel is
			// visible.
			new LogoutTask().execute();
			break;
		default:
			break;
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared after super.onDestroy; any later showDialog call receives false.
		created = false;
	}
	
	public final void showToast(int stringId) {
		Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Blocking call made from ChangePasswordTask's worker thread; the returned code decides which
	 * toast is shown.
	 */
	public final int changePassword(String oldPassword, String newPassword) {
		return accountApi.resetPassword(oldPassword, newPassword);
	}
	final class ChangePasswordTask extends AsyncTask<Object, Object, Object>{
		private int resultCode;
		@Override
		protected final  Object doInBackground(Object... params) {
			((Integer) params[0]).intValue();
			resultCode = changePassword(oldPassWord0, newPassWord0);
			return changeDone;
		}
		@Override
		protected final void onPostExecute(Object result) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			// 0 shows success and closes the screen, 2004 shows the old-password error and keeps
			// the screen open for another try, and any other code shows the server-error text.
			if(resultCode == 0){
				showToast(R.string.change_password_succeed);
				finish();
			} else if (resultCode == 2004){
				showToast(R.string.old_password_error);
			} else {
				showToast(R.string.log_in_server_error);
			}
			
		}// onPostExecute()
		
	}//ChangePasswordTask

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the labels show helper's stored name before LoadInfoTask
		// finishes, and again after it.
		refreshInfo();//刷新账户信息
	}

	/**
	 * 刷新用户信息
	 */
	private void refreshInfo(){
		// Both labels are rebuilt from string resources and helper on each call; the level label
		// always shows the common-level text.
		String name = getString(R.string.user_name)+" "+helper.getUserName();
		userNameTextView.setText(name);
		
		name = getString(R.string.user_status)+" "+getString(R.string.user_level_common);
		levelTV.setText(name);
		
	}
	
	// 进行更新数据异步任务 
	final class LoadInfoTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected final Object doInBackground(Object... objects) {
			// The sync runs on the worker thread, and onPostExecute then refreshes on the UI
			// thread so the labels pick up what was synced.
			accountApi.syncUserInfo();
			return null;
		}

		@Override
		protected final void onPostExecute(Object object) {
			super.onPostExecute((Boolean) object);
			refreshInfo();
		}

	}// LoadInfoTask
	
	
	// 注销异步任务 
	final class LogoutTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected final Object doInBackground(Object... objects) {
			// The logout path's result comes from logout; only a true result moves to the
			// login screen.
			return accountApi.logout();
		}

		@Override
		protected final void onPostExecute(Object object) {
			super.onPostExecute((Boolean) object);
			// loadingDialog was created in onPreExecute, which runs before doInBackground, so it
			// is set by now.
			loadingDialog.dismiss();
			// Unboxing throws if logout returns null.
			if ((Boolean) object) {
				// LoginActivity is started first, then the token, id and name are reset to empty
				// strings before this screen finishes; on a false result nothing changes and the
				// screen stays open.
				startActivity(new Intent(getApplicationContext(), LoginActivity.class));
				helper.setUserToken("");
				helper.setUserId("");
				helper.setUserName("");
				
				finish();
			}
		
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// Built on the UI thread before the request runs and, unlike the password-change
			// dialog, made cancellable.
			loadingDialog = new ProgressDialog(UserInfoActivity.this);
			loadingDialog.setTexts(null, getString(R.string.loading_data), null,null);
			loadingDialog.showDialog(created);
			loadingDialog.setCancelable(true);
		}

	}// LogoutTask
	
	/**
	 * Follows the same pattern as SignUpFieldWatcher: fields 1 and 2 trim a character once the
	 * text passes 15, and editing keeps the nested call from setText from re-running the check.
	 */
	final class UserInfoFieldWatcher implements TextWatcher {
		private boolean editing = false;
		private CharSequence temp;// 监听前的文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置
		private int fieldIndex;
		
		public UserInfoFieldWatcher(int index){
			fieldIndex = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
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
					// The old-password field only records the selection and has no length cap.
					editStart = oldPassWord.getSelectionStart();
					editEnd = oldPassWord.getSelectionEnd();
					break;
				case 1:
					editStart = newPassWord.getSelectionStart();
					editEnd = newPassWord.getSelectionEnd();
					if (!editing && temp.length() > 15) {
						Toast.makeText(UserInfoActivity.this, R.string.log_in_toast_passworderror, Toast.LENGTH_LONG).show();
						editing = true;
						// With the cursor at 16, this is delete(15, 16), removing the character
						// before the cursor; the saved position is restored after setText.
						s.delete(editStart - 1, editEnd);
						final int newPosition = editStart;
						newPassWord.setText(s);
						editing = false;
						newPassWord.setSelection(newPosition);
					}
					break;
				case 2:
					editStart = confirmPassWord.getSelectionStart();
					editEnd = confirmPassWord.getSelectionEnd();
					if (!editing && temp.length() > 15) {
						Toast.makeText(UserInfoActivity.this, R.string.log_in_toast_passworderror, Toast.LENGTH_LONG).show();
						editing = true;
						s.delete(editStart - 1, editEnd);
						final int newPosition = editStart;
						confirmPassWord.setText(s);
						editing = false;
						confirmPassWord.setSelection(newPosition);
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

}//UserInfoActivity
