/*
 * Checks that each first-run tip dialog appears once, at its own moment: the home tip right after
 * launch, the dashboard tip the first time a signed-in member opens the drawer, and the rotate tip
 * on the Rewards screen. A final relaunch checks that none of them comes back. The steps must run
 * in this order because each tip covers the screen until it is closed, and the dashboard tip needs
 * a member account. `tip()` finds whichever tip is shown through their shared tag, and `dismiss`
 * waits for one kind of tip, closes it and waits until it has gone.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;

import com.cytavan.powerup.tutorial.TutorialDashDialogFragment;
import com.cytavan.powerup.tutorial.TutorialHomeDialogFragment;
import com.cytavan.powerup.tutorial.TutorialRotateDialogFragment;

import org.junit.Test;

/** The first-run tips: home after the splash, the dashboard when a member opens the drawer, the card on Rewards; each once. */
public class FirstRunTipsTest extends JobTest {

    @Test
    public void eachTipShowsOnceWhereTheAppShowsIt() {
        launch();
        // The home tip sits over the main screen, so it has to be closed before the drawer can be
        // used.
        dismiss(TutorialHomeDialogFragment.class);

        ActionBarManager.instance().openDrawer();
        settle(300);
        click(R.id.drawer_bottomview_nonpur_signintextview);
        // The sign-in form is ready only once its email field exists, and this can take several
        // pumps after the tap.
        assertTrue(waitFor(() -> activity.findViewById(R.id.signin_email_edittext) != null, 5000));
        ((EditText) activity.findViewById(R.id.signin_email_edittext)).setText("pro@example.com");
        ((EditText) activity.findViewById(R.id.signin_pass_edittext)).setText("pro12345");
        click(R.id.signin_signin_textview);
        // Signing in makes a round trip to the local backend, so the check polls for up to 10 s
        // until the user type turns PRO.
        assertTrue(waitFor(() -> App.getUser_2().getType() == User.Type.PRO, 10000));
        settle(500);

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ActionBarManager.instance().openDrawer();
        dismiss(TutorialDashDialogFragment.class);
        ActionBarManager.instance().closeDrawer();
        // The drawer has to be fully closed before it is opened again; otherwise the second open
        // does nothing and the check below proves nothing.
        assertTrue(waitFor(() -> !drawer.isDrawerOpen(Gravity.START), 3000));
        ActionBarManager.instance().openDrawer();
        assertTrue(waitFor(() -> drawer.isDrawerOpen(Gravity.START), 3000));
        settle(300);
        // No tip under the shared tag means the dashboard tip did not come back on the second
        // open.
        assertNull(tip());

        click(R.id.drawer_bottomview_rewardstextview);
        dismiss(TutorialRotateDialogFragment.class);

        // `launch()` clears only the cached preferences, so an empty tag after this restart shows
        // that the record of tips already seen was kept.
        controller.pause().stop().destroy();
        launch();
        settle(500);
        assertNull(tip());
    }

    /**
     * All three tips use this one tag, so the lookup returns whichever tip is showing, or null
     * when none is.
     */
    private Fragment tip() {
        return activity.getSupportFragmentManager().findFragmentByTag("ANY_TUTORIAL_DIALOG_FRAGMENT");
    }

    /** Waits for the tip, then taps its close mark once the tip takes input. */
    private void dismiss(Class<? extends DialogFragment> cls) {
        // The class check stops an earlier tip that is still closing from being taken for the one
        // expected.
        assertTrue(cls.getSimpleName(), waitFor(() -> cls.isInstance(tip()) && ((DialogFragment) tip()).getDialog().isShowing(), 5000));
        // 600 ms lets the dialog finish appearing, because a tap made earlier may not reach the
        // close mark.
        settle(600);
        tip().getView().findViewById(R.id.tutorial_ximageview).performClick();
        // The next step starts only after the tip is removed, so a later `tip()` cannot see this
        // one.
        assertTrue(waitFor(() -> tip() == null, 3000));
    }
}
