/*
 * Sends one feedback entry off the main thread, using the user name from the activity's
 * feedBackSender, then posts the Boolean outcome to the activity's resultHandler as a message with
 * what 1.
 */
package com.valvatec.setting;

import android.os.Message;

import com.valvatec.api.task.FeedbackSender;

final class SubmitFeedbackThread extends Thread {
	

	SubmitFeedbackThread(FeedBackActivity activity, String content, String title) {
		this.activity = activity;
		this.content = content;
		this.title = title;
	}

	final FeedBackActivity activity;
	final String content;
	final String title;
    @Override
    public final void run() {
        FeedbackSender sender = new FeedbackSender(activity);
        boolean ret = sender.submitFeedback(activity.feedBackSender.getUserName(), content, title);
        if(activity.resultHandler != null){
            Message msg = new Message();
            // what 1 is the only case resultHandler acts on; the boolean is boxed into the Boolean
            // the handler casts it back to.
            msg.what = 1;
            msg.obj = ret;
            activity.resultHandler.sendMessage(msg);
        }
    }
}
