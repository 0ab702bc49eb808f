/*
 * Robolectric tests of phone registration against the test server. One test follows a player from
 * the login popup to Register1Activity, asks for a code, registers, and checks the saved login
 * state, shared preferences and the LOGIN_SUCCESS broadcast. The others cover the field checks in
 * order, the code button's countdown, failed code requests, the certify and kid-ban follow-up
 * screens, the agreement pages and closing the screen.
 */
package com.soldeza.sdk.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.soldeza.sdk.game.activity.Anti_TipActivity;
import com.soldeza.sdk.game.activity.RealName_Activity;
import com.soldeza.sdk.game.activity.Register1Activity;
import com.soldeza.sdk.game.activity.User_WebView_Activity;
import com.soldeza.sdk.game.activity.YiJitanchung;
import com.soldeza.sdk.game.util.Constants;
import com.soldeza.sdk.game.util.TfyUtil;
import com.soldeza.sdk.game.web.AppConfigUse;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends SdkTestBase {

    /**
     * Built with no intent extras, as when the screen is opened directly.
     */
    private static Register1Activity open() {
        return Robolectric.buildActivity(Register1Activity.class).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Asks for a code as a player does (a toast from an earlier screen doesn't count), types it with a password, agrees and registers; waits until handled. */
    private static void register(Register1Activity screen, String mobile, BooleanSupplier handled) throws Exception {
        ShadowToast.reset();
        type(screen, R.id.text_phone, mobile);
        screen.findViewById(R.id.get_code).performClick();
        waitForToast(text(R.string.look_code));
        // The code is read back from the test server for this mobile, so it is always the one just
        // sent.
        type(screen, R.id.text_code, server.codeFor(mobile));
        // The password is built from the mobile so later asserts can predict it.
        type(screen, R.id.text_password, "pw" + mobile);
        ((CheckBox) screen.findViewById(R.id.check)).setChecked(true);
        screen.findViewById(R.id.btn_register_port1).performClick();
        // Callers pass their own condition, because success finishes the screen while some
        // outcomes only start another.
        waitFor(handled);
    }

    /**
     * Full path: TfyUtil.login starts the popup and its phone button starts registration. Success
     * toasts register_success, finishes both screens, copies userid, token and loginid into
     * Constants, saves name, password and the account list, and sends one LOGIN_SUCCESS with the
     * same userid and token.
     */
    @Test
    public void playerRegistersFromTheLoginPopup() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        TfyUtil.login(game);
        // Each screen is built from the intent its predecessor started, so the hand-off itself is
        // under test.
        YiJitanchung popup = Robolectric.buildActivity(YiJitanchung.class, shadowOf(game).getNextStartedActivity()).setup().get();
        popup.findViewById(R.id.btn_phone_register).performClick();
        Register1Activity screen = Robolectric.buildActivity(Register1Activity.class, shadowOf(popup).getNextStartedActivity()).setup().get();
        List<Intent> logins = receive(Constants.LOGIN_SUCCESS);
        String mobile = newMobile();

        register(screen, mobile, screen::isFinishing);

        assertEquals(text(R.string.register_success), ShadowToast.getTextOfLatestToast());
        // The popup finishes too, not just the registration screen.
        assertTrue(popup.isFinishing());
        JSONObject answer = server.last("register2.php");
        assertEquals(answer.getString("userid"), Constants.TFYuserid);
        assertEquals(answer.getString("token"), Constants.TFYToken);
        assertEquals(answer.getString("loginid"), Constants.Loginid);
        SharedPreferences prefs = screen.getSharedPreferences(Constants.getLoginDataKey(), 0);
        assertEquals(mobile, prefs.getString("tfy_name", null));
        assertEquals("pw" + mobile, prefs.getString("tfy_pwd", null));
        // tfy_members is stored as JSON text, so the entry is found by its name field.
        assertTrue(prefs.getString("tfy_members", "").contains("\"name\":\"" + mobile + "\""));
        waitFor(() -> logins.size() == 1);
        assertEquals(Constants.TFYuserid, logins.get(0).getStringExtra("userid"));
        assertEquals(Constants.TFYToken, logins.get(0).getStringExtra("token"));
    }

    /**
     * After a code is sent the button's text ends in get_code_later on the light background; 60
     * seconds of main-looper time bring back get_code_again and the normal background.
     */
    @Test
    public void codeArrivesAndTheButtonCountsDown() throws Exception {
        Register1Activity screen = open();
        String mobile = newMobile();
        type(screen, R.id.text_phone, mobile);
        TextView getCode = screen.findViewById(R.id.get_code);
        getCode.performClick();
        waitForToast(text(R.string.look_code));
        assertNotNull(server.codeFor(mobile));
        assertTrue(getCode.getText().toString().endsWith(text(R.string.get_code_later)));
        assertEquals(R.drawable.button_short_light, shadowOf(getCode.getBackground()).getCreatedFromResId());

        // Advancing the looper's clock runs the countdown's delayed steps without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(text(R.string.get_code_again), getCode.getText().toString());
        assertEquals(R.drawable.button_short, shadowOf(getCode.getBackground()).getCreatedFromResId());
    }

    /**
     * An empty phone toasts at once; a short number reaches the server, which rejects its format;
     * with no server reachable the request toasts content_fail.
     */
    @Test
    public void codeNeedsAPhoneTheServerTakesAndAServer() throws Exception {
        Register1Activity screen = open();
        screen.findViewById(R.id.get_code).performClick();
        assertEquals(text(R.string.please_enter_your_phonenumber), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.text_phone, "12345");
        screen.findViewById(R.id.get_code).performClick();
        // Awaited rather than checked at once, since this message arrives after the server
        // answers.
        waitForToast("手机号格式不正确");
        // Points requests at a local address with nothing serving it, so the code request fails.
        AppConfigUse.sCommonUrl = "http://127.0.0.1:1/";
        screen = open();
        type(screen, R.id.text_phone, newMobile());
        screen.findViewById(R.id.get_code).performClick();
        waitForToast(text(R.string.content_fail));
    }

    /**
     * Checks run in a fixed order, each one toasting and stopping before the server is asked:
     * agreement checkbox, phone, password, then code. Only with all four filled is register2.php
     * called, and a wrong code keeps the screen open.
     */
    @Test
    public void registerChecksEachFieldThenTheCode() throws Exception {
        Register1Activity screen = open();
        int sent = server.calls("register2.php");
        View register = screen.findViewById(R.id.btn_register_port1);
        register.performClick();
        assertEquals(text(R.string.go_to_check), ShadowToast.getTextOfLatestToast());
        ((CheckBox) screen.findViewById(R.id.check)).setChecked(true);
        register.performClick();
        assertEquals(text(R.string.please_enter_your_phonenumber), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.text_phone, newMobile());
        register.performClick();
        assertEquals(text(R.string.set_passwd), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.text_password, "pw");
        register.performClick();
        assertEquals(text(R.string.set_code), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.text_code, "000000");
        register.performClick();
        waitForToast("验证码错误");
        // A single server call across all five clicks shows the earlier checks stop without asking
        // the server.
        assertEquals(sent + 1, server.calls("register2.php"));
        assertFalse(screen.isFinishing());
    }

    /**
     * With isCertify 1, a successful registration starts RealName_Activity with the userid, a
     * user_type of "null" and is_bind_mobile 1; with isKidBanned 1 it starts Anti_TipActivity;
     * with neither flag it just finishes and sets the userid.
     */
    @Test
    public void certifyAndKidBannedOpenTheirScreens() throws Exception {
        server.isCertify = "1";
        Register1Activity screen = open();
        register(screen, newMobile(), screen::isFinishing);
        Intent realName = shadowOf(screen).getNextStartedActivity();
        assertEquals(RealName_Activity.class.getName(), realName.getComponent().getClassName());
        assertEquals(Constants.TFYuserid, realName.getStringExtra("userid"));
        assertEquals("null", realName.getStringExtra("user_type"));
        assertEquals("1", realName.getStringExtra("is_bind_mobile"));

        server.isCertify = "0";
        server.isKidBanned = "1";
        Register1Activity banned = open();
        // Waits for the started intent rather than for the screen to finish.
        register(banned, newMobile(), () -> shadowOf(banned).peekNextStartedActivity() != null);
        assertEquals(Anti_TipActivity.class.getName(), shadowOf(banned).getNextStartedActivity().getComponent().getClassName());

        server.isKidBanned = null;
        Register1Activity unflagged = open();
        register(unflagged, newMobile(), unflagged::isFinishing);
        assertEquals(server.last("register2.php").getString("userid"), Constants.TFYuserid);
    }

    /**
     * The license and privacy links each open User_WebView_Activity with its own agreement page
     * URL.
     */
    @Test
    public void agreementAndPrivacyOpenTheirPages() {
        Register1Activity screen = open();
        screen.findViewById(R.id.text_license).performClick();
        assertEquals("https://sdk-portal.example/agreement/3", pageShown(User_WebView_Activity.class, shadowOf(screen).getNextStartedActivity()));
        screen.findViewById(R.id.text_privacy).performClick();
        assertEquals("https://sdk-portal.example/agreement/1", pageShown(User_WebView_Activity.class, shadowOf(screen).getNextStartedActivity()));
    }

    /**
     * Both the close and back images finish the screen; each is tried on a fresh one.
     */
    @Test
    public void closeAndBackLeaveTheScreen() {
        for (int id : new int[]{R.id.img_close, R.id.img_back}) {
            Register1Activity screen = open();
            screen.findViewById(id).performClick();
            assertTrue(screen.isFinishing());
        }
    }
}
