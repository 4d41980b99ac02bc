/*
 * Drives the login screen with Robolectric against the replacement school server from AppTestCase.
 * Each test types, taps the button or sends the keyboard action, then waits for the started
 * activity, the HUD dialog text or the shake animations. The server cases turn on
 * SchoolServer.databaseDown or stop the server, and AppTestCase's @After restarts it and clears
 * the flag. Several tests end with noThreadLoopsIn, so no callback thread of ActivityLogin is
 * still looping when the next test starts.
 */
package com.valnevan.mac.pxxttest6.Pages.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.AppTestCase;
import com.valnevan.mac.pxxttest6.Pages.Main.ActivityMain;
import com.valnevan.mac.pxxttest6.widget.EditTextWithDel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import school.SchoolServer;

public class ActivityLoginTest extends AppTestCase {

    // As the splash screen starts it.
    static ActivityLogin start() {
        // setup takes the activity through create to resumed and visible, as a real launch does.
        return Robolectric.buildActivity(ActivityLogin.class, new Intent(context(), ActivityLogin.class)).setup().get();
    }

    // Types as a user does: each field focused in turn.
    static ActivityLogin typed(String name, String password) {
        ActivityLogin login = start();
        focus(login, login.passwordInput).setText(password);
        focus(login, login.nameInput).setText(name);
        return login;
    }

    // Robolectric's getCurrentFocus() answers only what the test sets, not the focused view.
    static EditTextWithDel focus(ActivityLogin login, EditTextWithDel field) {
        field.requestFocus();
        shadowOf(login).setCurrentFocus(field);
        return field;
    }

    static void assertOpensMain(ActivityLogin login, String name) {
        Intent main = nextStarted(login);
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertEquals(name, main.getStringExtra("username"));
        assertEquals(login.getString(R.string.Url), main.getStringExtra("urlStr"));
        // Waits instead of asserting, since the finish can land after the started intent has been
        // seen.
        waitFor(login::isFinishing);
    }

    static int hudIcon(ActivityLogin login) {
        // Reads which drawable resource the HUD's ImageView background was built from, so a test
        // can tell the success icon from the warning icon.
        return shadowOf(((ImageView) login.progressHud.customView).getBackground()).getCreatedFromResId();
    }

    @Test
    public void rightPasswordKeepsNameAndOpensMain() {
        ActivityLogin login = typed("2023001", SchoolServer.USERS.get("2023001"));
        login.loginButton.performClick();
        assertOpensMain(login, "2023001");
        assertEquals(R.drawable.progresshudsuccess, hudIcon(login));
        // The name is kept in the "userinfo" preferences; keptNameLogsInAtOnce shows that a kept
        // name skips the form.
        assertEquals("2023001", context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("name", ""));
    }

    @Test
    public void wrongPasswordShakesBothFieldsAndShowsServerMessage() {
        // Frames come with the clock, so the shake does not run the HUD's 1 s out at once.
        ShadowChoreographer.setPaused(true);
        ActivityLogin login = typed("2023001", "000000");
        login.loginButton.performClick();
        // Waiting for the dialog text also gives the failed request's callback and the shakes time
        // to run.
        dialogWith("用户名或密码错误");
        assertNotNull(login.nameInput.getAnimation());
        assertNotNull(login.passwordInput.getAnimation());
        assertNull(shadowOf(login).peekNextStartedActivity());
        noThreadLoopsIn(ActivityLogin.class);
    }

    @Test
    public void emptyNameShakesItAndSendsNoRequest() {
        ActivityLogin login = typed("", "123456");
        login.loginButton.performClick();
        dialogWith("用户名不能为空");
        assertEquals(R.drawable.progresshudwaring, hudIcon(login));
        assertNotNull(login.nameInput.getAnimation());
        assertNull(login.passwordInput.getAnimation());
        // No shown dialog held the loading text, which shows that no login request began.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(texts(dialog.getWindow().getDecorView()).contains("正在登录..."));
        }
    }

    @Test
    public void serverErrorPageAndUnreachableServerShowTheirMessages() {
        ActivityLogin login = typed("2023001", "123456");
        // With the database down the server still answers, so the page it returns decides the
        // message.
        SchoolServer.databaseDown = true;
        login.loginButton.performClick();
        dialogWith("服务器错误，请稍后再试");
        // Stopping the server turns the second tap into a connection failure rather than an error
        // page.
        SchoolServer.stop();
        login.loginButton.performClick();
        dialogWith("登录失败，请稍后再试");
        assertNull(shadowOf(login).peekNextStartedActivity());
        noThreadLoopsIn(ActivityLogin.class);
    }

    @Test
    public void hudTimerDismissesOnlyItsOwnHud() {
        ActivityLogin login = start();
        login.showIconHud(login.successType);
        login.showMessageHud("正在登录...");
        // elapse(1200) outlasts the 1 s timer started by the icon HUD, yet the message HUD shown
        // after it is still up.
        elapse(1200);
        assertTrue(login.progressHud.isShowing());
        login.showIconMessageHud(login.warningType, "用户名不能为空");
        login.showMessageHud("正在登录...");
        // The same check runs for a warning HUD with text followed by a message HUD.
        elapse(1000);
        assertTrue(login.progressHud.isShowing());
    }

    @Test
    public void passwordKeyboardActionLogsIn() {
        ActivityLogin login = typed("2023001", "123456");
        // IME_ACTION_DONE on the password field logs in as the button does.
        focus(login, login.passwordInput).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertOpensMain(login, "2023001");
    }

    @Test
    public void secondBackClosesAfterToast() {
        ActivityLogin login = start();
        // The first back press only shows the toast and keeps the activity.
        login.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void keptNameLogsInAtOnce() {
        // A name already in "userinfo" makes the login screen open the main screen straight from
        // start, with no typing.
        context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("name", "2023002").commit();
        assertOpensMain(start(), "2023002");
    }

    @Test
    public void clearButtonShowsWithFocusAndTextAndClears() {
        ActivityLogin login = start();
        EditTextWithDel name = login.nameInput;
        name.requestFocus();
        assertNull(name.getCompoundDrawables()[2]);
        name.setText("2023001");
        assertNotNull(name.getCompoundDrawables()[2]);
        login.passwordInput.requestFocus();
        assertNull(name.getCompoundDrawables()[2]);
        name.requestFocus();
        // A release at x 5 is left of the icon, so the text stays.
        name.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("2023001", name.getText().toString());
        // At the width minus 5, the release falls inside the right padding that holds the icon, so
        // the text clears and the icon goes away.
        name.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, name.getWidth() - 5, 5, 0));
        assertEquals("", name.getText().toString());
        assertNull(name.getCompoundDrawables()[2]);
    }
}
