/*
 * Carries out account operations against the server: sign-up, login, password check and change,
 * password recovery, logout, purchase upload and profile sync. The constructor starts requests and
 * turns on HTTPS on the inherited apiClient, and every later call goes through that builder. Each
 * method posts a form, classifies the reply with parseErrno or isSuccessResponse, and on success
 * writes the returned account fields into the inherited prefs store. signUp, login and
 * resetPassword hash passwords with PasswordHasher.md5 before sending, and they store the hash
 * rather than the plain text.
 */
package com.valvatec.api.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.valvatec.network.BaseApi;
import com.valvatec.util.Analytics;
import com.valvatec.util.JsonUtil;
import com.valvatec.util.PasswordHasher;

public final class UserAccountClient extends BaseApi {
    Handler handler;

    /**
     * startRequests and enableHttps run once here instead of in each method, so the HTTPS setting
     * covers every call on this instance.
     */
    public UserAccountClient(final Context context) {
        super(context);
        this.handler = null;
        this.context = context;
        this.startRequests();
        this.apiClient.enableHttps();
    }

    /**
     * Returns the server's errno, where 0 means success, or -1 when no reply arrived. Only on 0
     * are the token, deadline, level and user id saved, together with the user name and the hashed
     * password. Any other code leaves prefs unchanged.
     */
    public final int signUp(final String userName, final String password) {
        final String hashedPassword = PasswordHasher.md5(password);
        final String postForm = this.postForm(this.apiClient.getSignUpRequest(userName, hashedPassword));
        Analytics.logEvent(this.context, "1003");
        if (postForm != null) {
            final int parseErrno = this.parseErrno(postForm);
            switch (parseErrno) {
                default: {
                    return parseErrno;
                }
                case 0: {
                    final String deadline = JsonUtil.getJsonString(postForm, "deadline");
                    final String token = JsonUtil.getJsonString(postForm, "token");
                    final String level = JsonUtil.getJsonString(postForm, "level");
                    final String userId = JsonUtil.getJsonString(postForm, "user_id");
                    this.prefs.setUserToken(token);
                    this.prefs.setUserDeadline(deadline);
                    this.prefs.setUserLevel(level);
                    this.prefs.setUserId(userId);
                    this.prefs.setUserName(userName);
                    this.prefs.setUserPassword(hashedPassword);
                    return parseErrno;
                }
            }
        }
        else {
            Analytics.logEvent(this.context, "1004");
            return -1;
        }
    }

    /**
     * Uses the same result codes as signUp. On success it also stores use_day and extra_life,
     * which the server sends as strings.
     */
    public final int login(final String userName, final String password) {
        int extraLife = 0;
        final String hashedPassword = PasswordHasher.md5(password);
        final String postForm = this.postForm(this.apiClient.getLoginRequest(userName, hashedPassword));
        Analytics.logEvent(this.context, "1003");
        if (postForm != null) {
            final int parseErrno = this.parseErrno(postForm);
            switch (parseErrno) {
                default: {
                    return parseErrno;
                }
                case 0: {
                    final String deadline = JsonUtil.getJsonString(postForm, "deadline");
                    final String token = JsonUtil.getJsonString(postForm, "token");
                    final String level = JsonUtil.getJsonString(postForm, "level");
                    final String userId = JsonUtil.getJsonString(postForm, "user_id");
                    final String useDayText = JsonUtil.getJsonString(postForm, "use_day");
                    final String extraLifeText = JsonUtil.getJsonString(postForm, "extra_life");
                    int useDay;
                    try {
                        useDay = Integer.parseInt(useDayText);
                        // A negative or unparseable use_day is stored as 0: "-3" and "abc" both
                        // become 0, while "12" stays 12.
                        if (useDay < 0) {
                            useDay = 0;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        useDay = 0;
                    }
                    try {
                        // extra_life keeps its starting 0 if parsing fails. Unlike use_day, a
                        // negative value is stored as it is.
                        extraLife = Integer.parseInt(extraLifeText);
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                    this.prefs.setUserUseDay(useDay);
                    this.prefs.setUserExtraLife(extraLife);
                    this.prefs.setUserToken(token);
                    this.prefs.setUserDeadline(deadline);
                    this.prefs.setUserLevel(level);
                    this.prefs.setUserId(userId);
                    this.prefs.setUserName(userName);
                    this.prefs.setUserPassword(hashedPassword);
                    return parseErrno;
                }
            }
        }
        else {
            Analytics.logEvent(this.context, "1004");
            return -1;
        }
    }

    /**
     * Returns 1 if the password is accepted, 0 if not, -1 if there was no response.
     */
    public final int checkPassword(final String password) {
        // No analytics events are logged here, unlike the other methods, and any non-zero errno
        // maps to 0.
        final String postForm = this.postForm(this.apiClient.getUserCheckRequest(password));
        return postForm != null ? this.parseErrno(postForm) == 0 ? 1 : 0 : -1;
    }

    /**
     * Sends both passwords hashed and returns errno, or -1 when no reply arrived. Only errno 0
     * replaces the stored password hash.
     */
    public final int resetPassword(final String oldPassword, final String newPassword) {
        final String hashedOldPassword = PasswordHasher.md5(oldPassword);
        final String hashedNewPassword = PasswordHasher.md5(newPassword);
        final String postForm = this.postForm(this.apiClient.getUpdatePasswordRequest(hashedOldPassword, hashedNewPassword));
        Analytics.logEvent(this.context, "1003");
        if (postForm != null) {
            final int parseErrno = this.parseErrno(postForm);
            if (parseErrno == 0) {
                this.prefs.setUserPassword(hashedNewPassword);
            }
            return parseErrno;
        }
        Analytics.logEvent(this.context, "1004");
        return -1;
    }

    /**
     * Returns the server's errno unchanged, or -1 when no reply arrived; nothing is stored.
     */
    public final int forgetPassword(final String userName) {
        final String postForm = this.postForm(this.apiClient.getForgetRequest(userName));
        Analytics.logEvent(this.context, "1003");
        if (postForm != null) {
            return this.parseErrno(postForm);
        }
        Analytics.logEvent(this.context, "1004");
        return -1;
    }

    /**
     * Returns true only for errno 0. Any other errno, or no reply, logs event 1004 and returns
     * false. No stored account field is cleared here.
     */
    public final boolean logout() {
        final String postForm = this.postForm(this.apiClient.getLogoutRequest());
        Analytics.logEvent(this.context, "1003");
        if (postForm != null) {
            switch (this.parseErrno(postForm)) {
                default: {
                    Analytics.logEvent(this.context, "1004");
                    return false;
                }
                case 0: {
                    return true;
                }
            }
        }
        Analytics.logEvent(this.context, "1004");
        return false;
    }

    /**
     * Returns true whenever the reply passes isSuccessResponse, whatever its status. A status
     * other than 1 clears the stored deadline and sets the level to "1". A missing status changes
     * nothing. A non-numeric status throws out of this method, since nothing here catches it.
     */
    public final boolean uploadPurchase(final int type, final String subId, final String subToken, final long expiryTime) {
        final String postForm = this.postForm(this.apiClient.getPurchaseUploadRequest(type, subId, subToken, expiryTime));
        Analytics.logEvent(this.context, "1003");
        if (postForm != null) {
            final boolean successResponse = this.isSuccessResponse(postForm);
            if (successResponse) {
                final Object status = JsonUtil.optJsonValue(postForm, "status");
                if (status != null && Integer.parseInt(String.valueOf(status)) != 1) {
                    this.prefs.setUserDeadline("");
                    this.prefs.setUserLevel("1");
                }
                return successResponse;
            }
        }
        else {
            Analytics.logEvent(this.context, "1004");
        }
        return false;
    }

    /**
     * Returns true after the profile fields are stored. It returns false for an empty reply or one
     * that fails isSuccessResponse.
     */
    public final boolean syncUserInfo() {
        boolean synced = false;
        // a pending purchase upload counts as already synced
        if (this.prefs.getUnfinishedTransactions().contains("action_user_purchase_upload")) {
            return true;
        }
        final String postForm = this.postForm(this.apiClient.getUserInfoRequest());
        Analytics.logEvent(this.context, "1003");
        // TextUtils.isEmpty treats an empty string as no reply as well, where the other methods
        // check only for null.
        if (TextUtils.isEmpty(postForm)) {
            Analytics.logEvent(this.context, "1004");
        } else if (this.isSuccessResponse(postForm)) {
            final String userName = JsonUtil.getJsonString(postForm, "user_name");
            final String nickName = JsonUtil.getJsonString(postForm, "nick_name");
            final String status = JsonUtil.getJsonString(postForm, "status");
            final String level = JsonUtil.getJsonString(postForm, "level");
            final String deadline = JsonUtil.getJsonString(postForm, "deadline");
            final String useDayText = JsonUtil.getJsonString(postForm, "use_day");
            final String extraLifeText = JsonUtil.getJsonString(postForm, "extra_life");
            int useDay = 0;
            try {
                // use_day is clamped as in login: a negative or unparseable value is stored as 0.
                final int parsed = useDay = Integer.parseInt(useDayText);
                if (parsed < 0) {
                    useDay = 0;
                }
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            int extraLife = 0;
            // After a successful parse, the labelled break skips the reset below. A parse failure
            // falls through to it, so extra_life ends as 0.
            parseExtraLife: {
                try {
                    extraLife = Integer.parseInt(extraLifeText);
                    break parseExtraLife;
                }
                catch (NumberFormatException ex2) {
                    ex2.printStackTrace();
                }
                extraLife = 0;
            }
            this.prefs.setNickName(nickName);
            this.prefs.setUserName(userName);
            this.prefs.setUserStatus(status);
            this.prefs.setUserLevel(level);
            this.prefs.setUserDeadline(deadline);
            this.prefs.setUserUseDay(useDay);
            this.prefs.setUserExtraLife(extraLife);
            synced = true;
        }
        return synced;
    }
}
