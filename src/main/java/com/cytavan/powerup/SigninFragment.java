/*
 * Presents a sign-in form whose sign-in control is enabled only while the email and password pass
 * local checks, and which submits them through RequestManager. The FromXML fields are used only
 * after super.onCreateView returns, which is where listeners, the account dropdown and the
 * SignInListener registration are set up. The id returned by signIn is held in mSignInMsgId, so
 * the success and error callbacks act only on this fragment's own pending request; an empty id
 * means nothing is pending. onDestroyView undoes the registration and watchers and hides the
 * progress overlay.
 */
package com.cytavan.powerup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavan.powerup.analytics.AnalyticsEventAuthFailure;
import com.cytavan.powerup.analytics.AnalyticsEventForgotPassword;
import com.cytavan.powerup.analytics.AnalyticsEventLogin;
import com.cytavan.powerup.utils.AlertDialogUtil;

import java.util.HashSet;
import java.util.regex.Pattern;
import com.cytavan.utilities.utils.LogUtil.Log;

public class SigninFragment extends BaseFragment implements RequestManager.SignInListener {
    private static final String TAG = "SigninFragment";

    /**
     * Error kinds passed to showSigninError; ERROR_UNKNOWN has no case of its own and takes the
     * default branch.
     */
    private static final int ERROR_UNKNOWN = 0;

    private static final int ERROR_EMAIL_INVALID = 1;

    private static final int ERROR_PASSWORD_INVALID = 2;

    @FromXML(root = true, value = R.layout.fragment_signin)
    private View mRootView = null;

    /**
     * Id of the in-flight sign-in request, or empty when idle; a null result from signIn is turned
     * back into empty so the field is never null.
     */
    private String mSignInMsgId = "";

    @FromXML(R.id.signin_linearlayout)
    private LinearLayout mLinearLayout;

    @FromXML(R.id.signin_email_edittext)
    private AutoCompleteTextView mEmailEditText;

    @FromXML(R.id.signin_pass_edittext)
    private EditText mPassEditText;

    @FromXML(R.id.signin_signin_textview)
    private TextView mSignInTextView;

    @FromXML(R.id.signin_forgotpassword_textview)
    private TextView mForgotPasswordTextView;

    @FromXML(R.id.signin_createaccount_textview)
    private TextView mCreateAccountTextView;

    /**
     * Attached only to the password field, so pressing the keyboard's done key there submits the
     * form.
     */
    private final TextView.OnEditorActionListener mSignInEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    // The sign-in handler never reads its view argument, so passing null is fine.
                    mSignInOnClickListener.onClick(null);
                    handled = true;
                    break;

            }
            // Returning false for other actions leaves them to the default editor handling.
            return handled;
        }
    };

    private final View.OnClickListener mForgotPasswordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (App.guardedAction("SigninFragment.mForgotPasswordOnClickListener")
                    && viewCreated()) {
                App.launchBrowserToURL(getString(R.string.forgot_password_uri));
                // Records the current user's card number and stored email together with the
                // trimmed email typed in the form.
                new AnalyticsEventForgotPassword(App.getUser_2().getCardNumber(),
                        App.getUser_2().getEmailAddress(), mEmailEditText.getText().toString().trim())
                        .send();

            }
        }
    };

    private final View.OnClickListener mCreateAccountOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (App.guardedAction("SigninFragment.mCreateAccountOnClickListener")
                    && viewCreated()) {
                App.launchBrowserToURL(getString(R.string.create_account_uri));
            }
        }
    };

    private final View.OnClickListener mSignInOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (App.guardedAction("SigninFragment.mSignInOnClickListener") && viewCreated()) {
                // validate email and password

                String email = validateAndGetEmail();
                // Both fields are read before either is checked, and the email error wins: with
                // both fields empty, only the email error is shown.
                String password = validateAndGetPassword();

                if (email == null) {
                    showSigninError(ERROR_EMAIL_INVALID);
                } else if (password == null) {
                    showSigninError(ERROR_PASSWORD_INVALID);
                } else {
                    // store email as fallback unique ID
                    App.getUser_2().setFallbackUniqueId(email.toLowerCase(App.LOCALE));

                    // trigger sign in
                    mSignInMsgId = RequestManager.instance().signIn(email, password);

                    if (mSignInMsgId != null) {
                        // Start loading spinner
                        App.hideSoftKeyboardAfterShortDelay();
                        // The overlay stays up until a matching callback arrives or the view is
                        // destroyed.
                        setBlockingProgressVisible(true);
                    } else {
                        mSignInMsgId = "";
                    }
                }
            }
        }
    };

    /**
     * Update sign in enabled state on text change.
     */
    private final TextWatcher mInputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSignInEnabledState();
        }
    };

    @Override
    public void getDataFromResources(Resources res) {
    }

    @Override
    public void onSignInSuccess(final String requestLogID, final User user) {
        // Callbacks for other request ids are ignored, as are any that arrive while idle, since
        // the stored id is then empty.
        if (requestLogID.equals(mSignInMsgId)) {
            // Cleared first so a repeated callback with the same id does nothing.
            mSignInMsgId = "";

            // Successfully logged into account
            setBlockingProgressVisible(false);

            if (viewCreated()) {
                new AnalyticsEventLogin(user.getCardNumber(), user.getEmailAddress(), mEmailEditText
                        .getText().toString().trim()).send();
                // After a successful sign-in the fragment leaves itself by going back.
                onBackPressed();
                user.testLog();
            }
        }
    }

    @Override
    public void onSignInError(String requestLogID, RequestManager.RequestError error) {
        if (requestLogID.equals(mSignInMsgId)) {
            mSignInMsgId = "";
            setBlockingProgressVisible(false);

            if (viewCreated()) {
                // Unlike the success event, this sends the email text untrimmed.
                new AnalyticsEventAuthFailure(App.getUser_2().getCardNumber(), App.getUser_2()
                        .getEmailAddress(), error.getFullErrorMessage(), mEmailEditText.getText()
                        .toString()).send();
                // Every server error maps to the same generic alert.
                showSigninError(ERROR_UNKNOWN);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Leaves the sign-in screen with no menu items.
        ActionBarManager.instance().clearMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // Resize mode lets the form shrink above the keyboard while visible; onPause restores pan
        // mode.
        App.setSoftInputModeAdjustResize();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        App.setSoftInputModeAdjustPan();
        // Hides the keyboard so it does not stay open over the next screen.
        App.hideSoftKeyboardAfterShortDelay(true);
    }

    @Override
    public int getEnterAnimResId() {
        return R.anim.translate_frombottom;
    }

    @Override
    public int getPopExitAnimResId() {
        return R.anim.translate_tobottom;
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        Log.i(TAG, "createViewState");

        // hide action bar tabs
        ActionBarManager.instance().beginConfiguration().withoutTabs()
                .withUpNavigation(R.string.sign_in, 1).withPaddedView(mRootView).commit();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        mPassEditText.setOnEditorActionListener(mSignInEditorActionListener);
        mSignInTextView.setOnClickListener(mSignInOnClickListener);
        mForgotPasswordTextView.setOnClickListener(mForgotPasswordOnClickListener);
        mCreateAccountTextView.setOnClickListener(mCreateAccountOnClickListener);

        // Device accounts are loaded before the watchers are attached.
        setDropdownAccounts();

        mEmailEditText.addTextChangedListener(mInputTextWatcher);
        mPassEditText.addTextChangedListener(mInputTextWatcher);
        // Watchers fire only on change, so the initial state is set here; with both fields empty
        // the control starts disabled.
        updateSignInEnabledState();

        RequestManager.instance().addSignInListener(this);

        // adjust for window insets
        setAdjustForWindowInsets(true, mRootView, mLinearLayout);

        return mRootView;
    }

    /**
     * Offers device account names that match Patterns.EMAIL_ADDRESS as email suggestions. The
     * HashSet keeps a name shared by several accounts to one entry, and its order is unspecified.
     * If nothing matches, no adapter is set and there are no suggestions.
     */
    private void setDropdownAccounts() {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(App.context());
        Account[] accounts = accountManager.getAccounts();
        final HashSet<String> accountsEmailSet = new HashSet<String>();
        for (final Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                accountsEmailSet.add(account.name);
            }
        }
        if (!accountsEmailSet.isEmpty()) {
            final ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(App.context(), R.layout.view_autocomplete_dropdown,
                            accountsEmailSet.toArray(new String[accountsEmailSet.size()]));
            mEmailEditText.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        setBlockingProgressVisible(false);
        RequestManager.instance().removeSignInListener(this);
        // Guards against views never having been bound.
        if (mEmailEditText != null) {
            mEmailEditText.removeTextChangedListener(mInputTextWatcher);
        }
        if (mPassEditText != null) {
            mPassEditText.removeTextChangedListener(mInputTextWatcher);
        }
        super.onDestroyView();
    }

    /**
     * All three kinds show the same message and differ only in focus handling: the email text is
     * selected so typing replaces it, while the password is cleared.
     */
    private void showSigninError(int errorType) {
        if (viewCreated()) {
            switch (errorType) {
                case ERROR_EMAIL_INVALID:
                    AlertDialogUtil.showAlertDialog(null, R.string.error_signin_unknown);
                    mEmailEditText.selectAll();
                    mEmailEditText.requestFocus();
                    break;
                case ERROR_PASSWORD_INVALID:
                    AlertDialogUtil.showAlertDialog(null, R.string.error_signin_unknown);
                    mPassEditText.setText("");
                    mPassEditText.requestFocus();
                    break;
                default:
                    AlertDialogUtil.showAlertDialog(null, R.string.error_signin_unknown);
            }
        }
    }

    private String validateAndGetEmail() {
        String email = null;

        if (viewCreated()) {
            email = mEmailEditText.getText().toString();
            // Accepts text whose first "@" is neither the first nor the last character: "@x" fails
            // at index 0, "a@" fails because index 1 equals length minus one, and "a@b" passes.
            // Only the first "@" is checked, so "a@b@" also passes.
            if (email == null || !email.contains("@") || email.indexOf("@") == 0
                    || email.indexOf("@") == email.length() - 1) {
                email = null;
            }
        }

        return email;
    }

    private String validateAndGetPassword() {
        String password = null;

        if (viewCreated()) {
            password = mPassEditText.getText().toString();
            // Any non-empty password passes, spaces included.
            if (password == null || password.length() == 0) {
                password = null;
            }
        }

        return password;
    }

    private void updateSignInEnabledState() {
        if (viewCreated()) {
            // The password is checked first, so the email is only examined when a password is
            // present.
            boolean signInEnabled = (validateAndGetPassword() != null) && (validateAndGetEmail() != null);
            mSignInTextView.setEnabled(signInEnabled);
        }
    }
}
