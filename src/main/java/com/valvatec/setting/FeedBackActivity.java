/*
 * Collects a feedback message and an optional title, checks them on the main thread and hands the
 * submission to a SubmitFeedbackThread. That worker reads the user name from feedBackSender and
 * posts a Boolean result back through resultHandler. The handler then reacts on the main thread:
 * on success it logs an analytics event, shows a toast and closes the screen; on failure it shows
 * a toast and keeps the screen open.
 */
package com.valvatec.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.BaseActivity;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.util.Analytics;
import com.valvatec.view.MyTitleView;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{
    
    private Button commitButton;
    private EditText contentEdit;
    private EditText titleEdit;
    
    private MyTitleView titleView;
    
    /**
     * Package-private so SubmitFeedbackThread can read the user name from it; it is only assigned
     * in onCreate, before the commit button gets its listener.
     */
    AppPreferences feedBackSender;
    
    /**
     * Built with the no-argument constructor while the activity is being created, so it runs on
     * the main thread and the worker's result can safely show toasts and finish the activity.
     */
    Handler resultHandler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            
            switch(msg.what){
            case 1:
                // A message with what 1 but a null obj is dropped without any toast.
                Boolean ret = (Boolean)msg.obj;
                if(ret != null){
                    if(ret){
                        Analytics.logEvent(FeedBackActivity.this, "3022");
                        Toast.makeText(FeedBackActivity.this, R.string.feed_back_success, Toast.LENGTH_SHORT).show();
                        // Only a successful send closes the screen; on failure the typed text
                        // stays so the user can retry.
                        FeedBackActivity.this.finish();
                    }else{
                        Toast.makeText(FeedBackActivity.this, R.string.feed_back_failure, Toast.LENGTH_SHORT).show();
                    }
                }
                
                break;
                
            default:
             break;
                
            }
        };
    };
    
    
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
    protected void onCreate(Bundle arg0) {
        // Must come before setContentView, otherwise the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback_content_chat);
        
        initTitleView(getString(R.string.feed_back));
        titleView = getTitleView();      
        
        
        feedBackSender = new AppPreferences(FeedBackActivity.this);
        commitButton = (Button)findViewById(R.id.feed_back_commit_btn);
        titleEdit = (EditText)findViewById(R.id.feed_back_title_edt);
        contentEdit = (EditText)findViewById(R.id.feed_back_content_edt);
        
        
        commitButton.setOnClickListener(this);
        super.onCreate(arg0);
    }
    
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch(id){
        case R.id.feed_back_commit_btn:
            
            String content = contentEdit.getText().toString();
            String title = titleEdit.getText().toString();
            // Empty content is refused outright, while an empty title is derived from the content
            // below.
            if(TextUtils.isEmpty(content)){
                Toast.makeText(FeedBackActivity.this, R.string.feed_back_content_is_null, Toast.LENGTH_SHORT).show();
            }else {
                // Without a title, the first 10 characters of the content are used
                if(TextUtils.isEmpty(title)){
                    // Example: content "Hello feedback!" (15 characters) gives the title "Hello
                    // feed", while a 7-character content becomes its own title.
                    if(content.length()>10){
                        title = content.substring(0, 10);
                    }else {
                        title = content;
                    }
                }
                // Each tap with non-empty content starts its own submission thread, and each one
                // posts its own result.
                new SubmitFeedbackThread(this, content, title).start();
            }
            
            break;

        default:
            break;
        }
    }
    
}
