/*
 * Opens About from the drawer and waits until the About fragment is on top and both web views hold
 * their legal texts. It then checks the version label, the font placed in each page, the privacy
 * section growing when tapped, and the feedback mail that the chooser carries. top reads the
 * fragment in the main container, and page returns the HTML last given to a web view.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** About from the drawer: the version, the legal texts from the backend stand-in, and feedback by e-mail. */
public class AboutJobTest extends JobTest {

    @Test
    public void aboutShowsVersionLegalTextsAndWritesFeedback() {
        launch();
        ActionBarManager.instance().openDrawer();
        // Gives the drawer 300 ms before its About entry is tapped.
        settle(300);
        click(R.id.drawer_bottomview_nonpur_abouttextview);
        assertTrue(waitFor(() -> top() instanceof AboutFragment && page(R.id.about_termsandconditionswebview).contains("Trade estimates")
                && page(R.id.about_privacypolicywebview).contains("What we collect"), 5000));
        assertEquals("Version 1.0", findText("Version").getText().toString());
        // the app's font goes into each page's head
        assertTrue(page(R.id.about_termsandconditionswebview).contains("@font-face")
                && page(R.id.about_privacypolicywebview).contains("@font-face"));

        ExpandableLinearLayout privacy = (ExpandableLinearLayout) activity.findViewById(R.id.about_privacypolicycontainer);
        // The height before the tap is the baseline; growth beyond it shows that the section
        // expanded.
        int collapsed = privacy.getHeight();
        findText("Privacy policy").performClick();
        assertTrue(waitFor(() -> privacy.getHeight() > collapsed, 3000));

        click(R.id.about_aboutourapptextview);
        // The chooser is the activity started next; the mail intent it offers sits in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the bare address.
        assertEquals("app-feedback@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback about the app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Version 1.0", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private String page(int id) {
        // Reads what the Robolectric shadow recorded from loadDataWithBaseURL, so the checks look
        // at the HTML passed in, not at rendered text.
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }
}
