package com.cytavan.powerup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;


/** Job tests of members: the drawer opened and the sign-in made the way a user does them. */
public abstract class MemberJobTest extends JobTest {

    /** Starts the program and closes the first-run tip with its X, as a user does at first launch. */
    @Override
    protected MainActivity launch() {
        super.launch();
        waitFor(() -> tip() != null && tip().getDialog() != null, 3000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        if (tip() != null && tip().getDialog() != null) {
            tip().getDialog().findViewById(R.id.tutorial_ximageview).performClick();
            waitFor(() -> tip() == null, 3000);
        }
        return activity;
    }

    private android.support.v4.app.DialogFragment tip() {
        return (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ANY_TUTORIAL_DIALOG_FRAGMENT");
    }

    /** Opens the drawer with the action bar's profile icon. */
    protected void openDrawer() {
        // a user taps the icon once a closing drawer has gone
        waitFor(() -> !drawer().isDrawerVisible(Gravity.START), 3000);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue("drawer opens", waitFor(() -> drawer().isDrawerOpen(Gravity.START), 5000));
        userPause();
    }

    protected DrawerLayout drawer() {
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    /** The drawer's Sign in row, then on the Sign in screen the email and password typed. */
    protected void typeCredentials(String email, String password) {
        openDrawer();
        click(R.id.drawer_bottomview_nonpur_signintextview);
        assertTrue("sign-in screen", waitFor(() -> activity.findViewById(R.id.signin_email_edittext) != null, 5000));
        ((EditText) activity.findViewById(R.id.signin_email_edittext)).setText(email);
        ((EditText) activity.findViewById(R.id.signin_pass_edittext)).setText(password);
    }

    /** Types the credentials and taps Sign in. */
    protected void enterCredentials(String email, String password) {
        typeCredentials(email, password);
        click(R.id.signin_signin_textview);
    }

    /** Signs in and waits until the sign-in screen has closed on the member's account. */
    protected void signIn(String email, String password) {
        enterCredentials(email, password);
        assertTrue("signed in", waitFor(() -> activity.findViewById(R.id.signin_email_edittext) == null
                && App.getUser_2().getType() != User.Type.GUEST, 10000));
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id) != null && activity.findViewById(id).isShown();
    }

    /** The message of the alert on screen, or null. */
    protected String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }
}
