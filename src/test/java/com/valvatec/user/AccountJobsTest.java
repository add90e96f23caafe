/*
 * Robolectric tests that walk the account screens by typing into fields and clicking buttons,
 * against the server setUp selects with StandIn.use. Most tests build their starting state with
 * accountOnServer or signedIn, which call UserAccountClient directly. A test then opens a screen
 * through loginScreen, userInfoScreen or checkAccountScreen and checks the toast, the started
 * activity or service, or the stored AppPreferences values. Some also ask the server itself
 * through a second client call. assertToast covers refusals made on the click itself, and
 * assertServerToast waits with idleUntil for refusals that come back from a request.
 */
package com.valvatec.user;

import static com.valvatec.Host.app;
import static com.valvatec.Host.idleUntil;
import static com.valvatec.Host.launch;
import static com.valvatec.Host.next;
import static com.valvatec.Host.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.StandIn;
import com.valvatec.api.task.DeviceRegistrar;
import com.valvatec.api.task.UserAccountClient;
import com.valvatec.launcher.activity.AddGestureActivity;
import com.valvatec.launcher.activity.AppSettingsActivity;
import com.valvatec.launcher.activity.CheckAccountActivity;
import com.valvatec.launcher.activity.GuideActivity;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.component.MyService;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.setting.FeedBackActivity;
import com.valvatec.util.PasswordHasher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The account jobs (first launch, sign up, sign in, lost password, profile, log out, identity check, feedback) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Numbers the addresses newEmail makes; static, so it keeps counting across the tests of this
     * class.
     */
    private static final AtomicInteger users = new AtomicInteger();
    /**
     * Preferences the tests read and preset; made anew in setUp after the server is selected.
     */
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The server is selected before any screen or client is made, so every request goes to it.
        StandIn.use(app());
        prefs = new AppPreferences(app());
        // Each test is a new process: the flag a sign-up leaves for the login screen below it starts clear.
        SignUpActivity.registered = false;
    }

    @Test
    public void firstLaunchStartsInitAndGuide() throws Exception {
        Activity login = launch(LoginActivity.class);
        // On a fresh install the login screen starts MyService with action_init_app;
        // runStartedServices runs it.
        Intent service = shadowOf(app()).peekNextStartedService();
        assertEquals("action_init_app", service.getAction());
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        runStartedServices();
        // The wait lasts until device registration has stored a device id.
        assertTrue(idleUntil(() -> !prefs.getCloudReturnDeviceId().isEmpty()));

        // The guide is the next activity the login screen started.
        Activity guide = next(login);
        assertTrue(guide instanceof GuideActivity);
        // The video's surface going (home key, screen off) leaves the guide alive.
        List<Activity> destroyed = new ArrayList<>();
        // A dynamic proxy serves as the lifecycle callback: it records each activity passed to
        // onActivityDestroyed and returns null from every call, which fits because each callback
        // method returns void.
        app().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                Application.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onActivityDestroyed")) destroyed.add((Activity) args[0]);
                    return null;
                }));
        ((GuideActivity) guide).surfaceDestroyed(((SurfaceView) guide.findViewById(R.id.surface)).getHolder());
        assertTrue(destroyed.isEmpty());
        // Skip finishes only the guide, leaving the login screen open with its sign-in button.
        guide.findViewById(R.id.skip).performClick();
        assertTrue(guide.isFinishing());
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.sign_in));

        // Only the first launch shows the guide.
        launch(LoginActivity.class);
        // The second launch starts no activity, so the guide does not come back.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void signUpOpensLauncher() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.btn_create).performClick();
        Activity signUp = next(login);
        // A fresh address, so the server has no account for it yet.
        String email = newEmail();
        type(signUp, R.id.sign_up_email, email);
        type(signUp, R.id.sign_up_password, "secret123");
        type(signUp, R.id.sign_up_confirm, "secret123");
        signUp.findViewById(R.id.sign_up).performClick();
        // The request runs in the background; the screen finishing is the sign that the answer
        // came back.
        assertTrue(idleUntil(signUp::isFinishing));

        assertEquals(app().getString(R.string.register_in_success), ShadowToast.getTextOfLatestToast());
        assertStarted(Launcher.class);
        // After the Launcher, the after-login service action follows; the stored user name and
        // non-empty token show sign-up also signed the device in.
        assertEquals("action_init_after_login", shadowOf(app()).getNextStartedService().getAction());
        assertEquals(email, prefs.getUserName());
        assertFalse(prefs.getToken().isEmpty());
        // The account now exists on the server.
        assertEquals(0, new UserAccountClient(app()).login(email, "secret123"));
    }

    @Test
    public void signInOpensLauncher() throws Exception {
        String email = accountOnServer("secret123");
        Activity login = loginScreen();
        type(login, R.id.sign_in_username, email);
        type(login, R.id.sign_in_password, "secret123");
        login.findViewById(R.id.sign_in).performClick();
        // The sign-in request runs in the background and the login screen finishes when it
        // succeeds.
        assertTrue(idleUntil(login::isFinishing));

        assertStarted(Launcher.class);
        assertEquals("action_init_after_login", shadowOf(app()).getNextStartedService().getAction());
        assertFalse(prefs.getUserId().isEmpty());
        // Sign-in stores the user id and PasswordHasher's MD5 of the typed password, the hash the
        // identity check later compares against.
        assertEquals(PasswordHasher.md5("secret123"), prefs.getUserPassword());
    }

    @Test
    public void lostPasswordIsAskedFor() throws Exception {
        String email = accountOnServer("secret123");
        Activity login = loginScreen();
        // sign_fpwd opens the lost-password screen.
        login.findViewById(R.id.sign_fpwd).performClick();
        Activity getback = next(login);
        type(getback, R.id.getback_email_username, email);
        getback.findViewById(R.id.getback_reset).performClick();
        // The screen finishes only once the server accepts the reset request.
        assertTrue(idleUntil(getback::isFinishing));
        assertEquals(app().getString(R.string.get_back_password_succeed), ShadowToast.getTextOfLatestToast());

        // An address with a plus sign reaches the server as typed: its account is made and its reset asked for.
        String plus = "a+" + newEmail();
        // A zero result from the client means success, as in the other direct calls.
        assertEquals(0, new UserAccountClient(app()).signUp(plus, "secret123"));
        assertEquals(0, new UserAccountClient(app()).forgetPassword(plus));
    }

    @Test
    public void profileShowsUserAndChangesPassword() throws Exception {
        String email = signedIn("secret123");
        Activity info = userInfoScreen();
        // The profile loads the user's details in the background; the wait ends when the e-mail
        // field contains the signed-in address.
        assertTrue(idleUntil(() -> text(info, R.id.userinfo_email).contains(email)));

        type(info, R.id.user_info_old_password, "secret123");
        type(info, R.id.user_info_new_password, "newpass456");
        type(info, R.id.user_info_confirm_password, "newpass456");
        info.findViewById(R.id.user_info_change_ok).performClick();
        assertTrue(idleUntil(info::isFinishing));
        assertEquals(app().getString(R.string.change_password_succeed), ShadowToast.getTextOfLatestToast());

        // The new password works on the server and in the local identity check; the old one no longer.
        UserAccountClient client = new UserAccountClient(app());
        // The server refuses the old password with code 2004 and accepts the new one with 0.
        assertEquals(2004, client.login(email, "secret123"));
        assertEquals(0, client.login(email, "newpass456"));
        Activity check = checkAccountScreen();
        type(check, R.id.edit_pas, "newpass456");
        check.findViewById(R.id.check).performClick();
        // The check finishes right after the click, with no wait, so the change also replaced the
        // local password hash.
        assertTrue(check.isFinishing());
        assertStarted(AddGestureActivity.class);
    }

    @Test
    public void logoutSignsOut() throws Exception {
        String email = signedIn("secret123");
        // The token is kept before logout so the test can show below that the server voided it.
        String token = prefs.getToken();
        Activity info = userInfoScreen();
        info.findViewById(R.id.user_info_change_logout).performClick();
        assertTrue(idleUntil(info::isFinishing));

        // Logout finishes the profile and opens a login screen that stays open, with the stored
        // token cleared.
        Activity login = next(info);
        assertTrue(login instanceof LoginActivity);
        assertFalse(login.isFinishing());
        assertTrue(prefs.getToken().isEmpty());
        // The settings screen shows nobody signed in, and the old token is void on the server.
        Activity settings = launch(AppSettingsActivity.class);
        assertEquals(app().getString(R.string.not_login), text(settings, R.id.account_name));
        prefs.setUserToken(token);
        // With the old token put back, syncing fails, so the server no longer accepts it.
        assertFalse(new UserAccountClient(app()).syncUserInfo());
    }

    @Test
    public void identityCheckOpensGestureChange() throws Exception {
        signedIn("secret123");
        // The local hash matches: no request.
        Activity check = checkAccountScreen();
        type(check, R.id.edit_pas, "secret123");
        check.findViewById(R.id.check).performClick();
        // Finishing at once after the click, with no wait, shows no request was needed; the
        // started intent carries mode set to true for the gesture editor.
        assertTrue(check.isFinishing());
        Intent gesture = shadowOf(app()).getNextStartedActivity();
        assertEquals(AddGestureActivity.class.getName(), gesture.getComponent().getClassName());
        assertTrue(gesture.getBooleanExtra("mode", false));

        // The local hash differs (changed elsewhere): the server decides (user/check).
        prefs.setUserPassword(PasswordHasher.md5("older1"));
        Activity check2 = checkAccountScreen();
        type(check2, R.id.edit_pas, "secret123");
        check2.findViewById(R.id.check).performClick();
        assertTrue(idleUntil(check2::isFinishing));
        assertStarted(AddGestureActivity.class);
    }

    @Test
    public void feedbackIsSent() throws Exception {
        // Feedback needs a signed-in account.
        signedIn("secret123");
        Activity settings = launch(AppSettingsActivity.class);
        settings.findViewById(R.id.feedback_layout).performClick();
        Activity feedback = next(settings);
        assertTrue(feedback instanceof FeedBackActivity);
        type(feedback, R.id.feed_back_content_edt, "The vault could show file sizes.");
        feedback.findViewById(R.id.feed_back_commit_btn).performClick();
        // The non-empty text is sent, and the screen finishes with feed_back_success once the
        // server accepts it.
        assertTrue(idleUntil(feedback::isFinishing));
        assertEquals(app().getString(R.string.feed_back_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        Activity login = loginScreen();
        // The checks are hit in field order: each assertToast clicks with one more field filled,
        // so each toast names the first field still empty.
        assertToast(R.string.log_in_toast_emailempty, login, R.id.sign_in);
        type(login, R.id.sign_in_username, "a@example.org");
        assertToast(R.string.log_in_toast_passwordempty, login, R.id.sign_in);

        Activity signUp = launch(SignUpActivity.class);
        assertToast(R.string.log_in_toast_emailempty, signUp, R.id.sign_up);
        type(signUp, R.id.sign_up_email, "a@example.org");
        assertToast(R.string.log_in_toast_passwordempty, signUp, R.id.sign_up);
        type(signUp, R.id.sign_up_password, "secret123");
        assertToast(R.string.log_in_toast_confirmempty, signUp, R.id.sign_up);

        assertToast(R.string.log_in_toast_emailempty, launch(GetbackPassword.class), R.id.getback_reset);

        // The profile and identity-check screens need a signed-in account, so one is made partway
        // through.
        signedIn("secret123");
        Activity info = userInfoScreen();
        assertToast(R.string.profile_cur_pswnb, info, R.id.user_info_change_ok);
        type(info, R.id.user_info_old_password, "secret123");
        assertToast(R.string.profile_new_pswnb, info, R.id.user_info_change_ok);
        type(info, R.id.user_info_new_password, "newpass456");
        assertToast(R.string.profile_cfm_pswnb, info, R.id.user_info_change_ok);

        assertToast(R.string.not_null, checkAccountScreen(), R.id.check);
        assertToast(R.string.feed_back_content_is_null, launch(FeedBackActivity.class), R.id.feed_back_commit_btn);
    }

    @Test
    public void badEmailIsRefused() throws Exception {
        // Three malformed addresses, one per screen: no @ sign, a domain without a dot, and a
        // space inside; each is refused before any request.
        Activity login = loginScreen();
        type(login, R.id.sign_in_username, "someone.example.org");
        type(login, R.id.sign_in_password, "secret123");
        assertToast(R.string.log_in_toast_emailerror, login, R.id.sign_in);

        Activity signUp = launch(SignUpActivity.class);
        type(signUp, R.id.sign_up_email, "someone@example");
        type(signUp, R.id.sign_up_password, "secret123");
        type(signUp, R.id.sign_up_confirm, "secret123");
        assertToast(R.string.log_in_toast_emailerror, signUp, R.id.sign_up);

        Activity getback = launch(GetbackPassword.class);
        type(getback, R.id.getback_email_username, "some one@example.org");
        assertToast(R.string.log_in_toast_emailerror, getback, R.id.getback_reset);
    }

    @Test
    public void passwordRules() throws Exception {
        Activity signUp = launch(SignUpActivity.class);
        type(signUp, R.id.sign_up_email, newEmail());
        // abc12, five characters, is refused with log_in_toast_passworderror; abcdefgh has no
        // digit and gets char_num_password.
        type(signUp, R.id.sign_up_password, "abc12");
        type(signUp, R.id.sign_up_confirm, "abc12");
        assertToast(R.string.log_in_toast_passworderror, signUp, R.id.sign_up);
        type(signUp, R.id.sign_up_password, "abcdefgh");
        type(signUp, R.id.sign_up_confirm, "abcdefgh");
        assertToast(R.string.char_num_password, signUp, R.id.sign_up);
        type(signUp, R.id.sign_up_password, "secret123");
        type(signUp, R.id.sign_up_confirm, "secret124");
        // A confirm that differs is refused and the confirm field is emptied.
        assertToast(R.string.log_in_toast_confirmerror, signUp, R.id.sign_up);
        assertEquals("", text(signUp, R.id.sign_up_confirm));

        // The profile's change form applies the same rules to the new password: ab1 is refused,
        // 12345678 has no letter, and a differing confirm; none of them finishes the screen.
        signedIn("secret123");
        Activity info = userInfoScreen();
        type(info, R.id.user_info_old_password, "secret123");
        type(info, R.id.user_info_new_password, "ab1");
        type(info, R.id.user_info_confirm_password, "ab1");
        assertToast(R.string.log_in_toast_passworderror, info, R.id.user_info_change_ok);
        type(info, R.id.user_info_new_password, "12345678");
        type(info, R.id.user_info_confirm_password, "12345678");
        assertToast(R.string.char_num_password, info, R.id.user_info_change_ok);
        type(info, R.id.user_info_confirm_password, "12345679");
        assertToast(R.string.log_in_toast_confirmerror, info, R.id.user_info_change_ok);
        assertFalse(info.isFinishing());
    }

    @Test
    public void wrongPasswordAndUnknownAccount() throws Exception {
        String email = accountOnServer("secret123");
        Activity login = loginScreen();
        type(login, R.id.sign_in_username, email);
        type(login, R.id.sign_in_password, "wrong123");
        // The server refuses a wrong password for a known account with log_in_password_error and
        // an unknown address with log_in_account_error; the same screen is reused for both.
        assertServerToast(R.string.log_in_password_error, login, R.id.sign_in);
        type(login, R.id.sign_in_username, newEmail());
        assertServerToast(R.string.log_in_account_error, login, R.id.sign_in);
        assertFalse(login.isFinishing());

        Activity getback = launch(GetbackPassword.class);
        type(getback, R.id.getback_email_username, newEmail());
        // Lost-password is asked for an address with no account.
        assertServerToast(R.string.log_in_account_error, getback, R.id.getback_reset);
        assertFalse(getback.isFinishing());

        // Signing up an e-mail that already has an account fails.
        Activity signUp = launch(SignUpActivity.class);
        type(signUp, R.id.sign_up_email, email);
        type(signUp, R.id.sign_up_password, "secret123");
        type(signUp, R.id.sign_up_confirm, "secret123");
        assertServerToast(R.string.log_in_failed, signUp, R.id.sign_up);
        assertFalse(signUp.isFinishing());

        signedIn("secret123");
        Activity info = userInfoScreen();
        // The old password is checked by the server, which rejects wrong123 with
        // old_password_error.
        type(info, R.id.user_info_old_password, "wrong123");
        type(info, R.id.user_info_new_password, "newpass456");
        type(info, R.id.user_info_confirm_password, "newpass456");
        assertServerToast(R.string.old_password_error, info, R.id.user_info_change_ok);
        assertFalse(info.isFinishing());

        Activity check = checkAccountScreen();
        type(check, R.id.edit_pas, "wrong123");
        // A wrong password does not match the local hash, so it goes to the server, which refuses
        // it.
        assertServerToast(R.string.log_in_password_error, check, R.id.check);
        assertFalse(check.isFinishing());
        assertNull(shadowOf(check).getNextStartedActivity()); // no gesture editor
    }

    @Test
    public void noNetworkIsToldBeforeAnyRequest() throws Exception {
        signedIn("secret123");
        // A null active network makes the app see no connection; each screen that sends a request
        // must refuse with network_fail before sending anything.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // The user id is cleared before the login screen, as accountOnServer does; the user name
        // stays and is typed below.
        prefs.setUserId("");
        Activity login = loginScreen();
        type(login, R.id.sign_in_username, prefs.getUserName());
        type(login, R.id.sign_in_password, "secret123");
        assertToast(R.string.network_fail, login, R.id.sign_in);

        Activity signUp = launch(SignUpActivity.class);
        type(signUp, R.id.sign_up_email, newEmail());
        type(signUp, R.id.sign_up_password, "secret123");
        type(signUp, R.id.sign_up_confirm, "secret123");
        assertToast(R.string.network_fail, signUp, R.id.sign_up);

        Activity getback = launch(GetbackPassword.class);
        type(getback, R.id.getback_email_username, prefs.getUserName());
        assertToast(R.string.network_fail, getback, R.id.getback_reset);

        // The identity check still passes offline on the local hash, and only a differing one needs the network.
        Activity check = checkAccountScreen();
        type(check, R.id.edit_pas, "other123");
        // The refusal leaves the check open, so the matching password can be tried next on the
        // same screen.
        assertToast(R.string.network_fail, check, R.id.check);
        type(check, R.id.edit_pas, "secret123");
        check.findViewById(R.id.check).performClick();
        assertTrue(check.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());
        // None of the refused screens has finished.
        assertFalse(login.isFinishing() || signUp.isFinishing() || getback.isFinishing());
    }

    @Test
    public void userNumberLimitIsShown() throws Exception {
        // One device holds at most 5 accounts (stand-in data); a 6th, made elsewhere, cannot sign in on it.
        UserAccountClient client = new UserAccountClient(app());
        // The stranger's account is made while the stored device id is elsewhere; registerDevice
        // then gives this device its own id.
        prefs.setCloudReturnDeviceId("elsewhere");
        String stranger = newEmail();
        assertEquals(0, client.signUp(stranger, "secret123"));
        assertTrue(new DeviceRegistrar(app()).registerDevice());
        // Five more sign-ups from this device fill its limit.
        for (int i = 0; i < 5; i++) {
            assertEquals(0, client.signUp(newEmail(), "secret123"));
        }
        // The user id left by the last sign-up is cleared before the login screen opens.
        prefs.setUserId("");
        Activity login = loginScreen();
        type(login, R.id.sign_in_username, stranger);
        type(login, R.id.sign_in_password, "secret123");
        login.findViewById(R.id.sign_in).performClick();
        // The wait needs a showing dialog with a message view whose text is user_number_limit.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && app().getString(R.string.user_number_limit).equals(text(ShadowDialog.getLatestDialog(), R.id.message))));
        assertFalse(login.isFinishing());
    }

    // ---- the steps the tests share

    private static String newEmail() {
        return "user" + users.incrementAndGet() + "." + System.nanoTime() % 100000 + "@example.org";
    }

    /** An account the stand-in holds, made by the app's own client on this device; nobody is signed in. */
    private String accountOnServer(String password) {
        // The device is registered only when no device id is stored yet.
        if (prefs.getCloudReturnDeviceId().isEmpty()) assertTrue(new DeviceRegistrar(app()).registerDevice());
        String email = newEmail();
        assertEquals(0, new UserAccountClient(app()).signUp(email, password));
        // The four values are cleared after sign-up so nobody is signed in when the helper
        // returns.
        prefs.setUserId("");
        prefs.setUserToken("");
        prefs.setUserName("");
        prefs.setUserPassword("");
        return email;
    }

    /** An account the stand-in holds, signed in on this device. */
    private String signedIn(String password) {
        String email = accountOnServer(password);
        // A zero result means the client login succeeded; logoutSignsOut reads the token it left
        // in AppPreferences.
        assertEquals(0, new UserAccountClient(app()).login(email, password));
        return email;
    }

    /** The sign-in screen after the first launch. */
    private Activity loginScreen() throws Exception {
        // Marking the first launch done skips the init service and guide that
        // firstLaunchStartsInitAndGuide expects on a fresh install.
        prefs.markFirstInAppDone();
        return launch(LoginActivity.class);
    }

    /** The profile screen, reached from the settings' account row. */
    private Activity userInfoScreen() throws Exception {
        Activity settings = launch(AppSettingsActivity.class);
        settings.findViewById(R.id.account_layout).performClick();
        Activity info = next(settings);
        assertTrue(info instanceof UserInfoActivity);
        return info;
    }

    /** The identity check the settings' private-gesture row opens. */
    private Activity checkAccountScreen() throws Exception {
        Activity settings = launch(AppSettingsActivity.class);
        // The private-gesture row opens the identity check, not the gesture editor itself.
        settings.findViewById(R.id.priv_guesture_layout).performClick();
        Activity check = next(settings);
        assertTrue(check instanceof CheckAccountActivity);
        return check;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertStarted(Class<?> type) {
        // Takes the next started-activity intent from the application's shadow, so each call
        // consumes one intent.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /** A click the screen refuses at once, with this toast. */
    private static void assertToast(int message, Activity activity, int button) {
        // Clearing toasts first means a toast left from an earlier step cannot pass the check; the
        // refusal must happen within the click, with no waiting.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** A click whose request the server refuses, with this toast. */
    private static void assertServerToast(int message, Activity activity, int button) throws Exception {
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        // Waits for any toast, then compares it, so a different message fails the assertion
        // instead of timing out.
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
    }
}
