/*
 * Shows an About screen with the app version, expandable privacy policy and terms panels rendered
 * in WebViews, and feedback entries that open an email chooser. The @FromXML fields hold the
 * layout's views. onCreateView wires the listeners and registers with RequestManager. On first
 * creation, onActivityCreated shows "retrieving" pages and starts both requests, keeping their
 * message ids. The request callbacks render a result only when its id matches the stored one;
 * onDestroyView removes every listener added in onCreateView, and the @SaveInstanceState HTML
 * fields let a rebuilt view show loaded pages again.
 */
package com.cytavan.powerup;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytavan.powerup.analytics.AnalyticsEventAboutFeedback;
import com.cytavan.powerup.analytics.AnalyticsEventAboutPrivacyPolicy;
import com.cytavan.powerup.analytics.AnalyticsEventAboutTerms;
import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;
import com.cytavan.utilities.utils.LogUtil.Log;

public class AboutFragment extends BaseFragment implements RequestManager.GetPrivacyPolicyListener,
        RequestManager.GetTermsAndConditionsListener {
    /**
     * Layout root returned from onCreateView; it takes the bottom window inset as padding, and its
     * inner height limits how tall an expanded panel may grow.
     */
    @FromXML(root = true, value = R.layout.fragment_about)
    private ViewGroup mRootView;
    @FromXML(R.id.about_versiontextview)
    private TextView mVersionTextView;
    @FromXML(R.id.about_sendfeedbackcontainer)
    private ExpandableLinearLayout mSendFeedbackExpandView;
    @FromXML(R.id.about_privacypolicycontainer)
    private ExpandableLinearLayout mPrivacyPolicyExpandView;
    @FromXML(R.id.about_termsandconditionscontainer)
    private ExpandableLinearLayout mTermsAndConditionsExpandView;
    @FromXML(R.id.about_aboutastoretextview)
    private View mFeedbackAboutStoreView;
    @FromXML(R.id.about_aboutourapptextview)
    private View mFeedbackAboutAppView;
    @FromXML(R.id.about_aboutyourordertextview)
    private View mFeedbackAboutOrderView;
    @FromXML(R.id.about_termsandconditionswebview)
    private WebView mTermsAndConditionsWebView;
    @FromXML(R.id.about_privacypolicywebview)
    private WebView mPrivacyPolicyWebView;

    /**
     * Text read in getDataFromResources; the placeholder pages, failure pages and email parameters
     * below all read these fields.
     */
    private String mRetrievingPrivacyPolicy;
    private String mRetrievingTermsAndConditions;
    private String mGetPrivacyPolicyFail;
    private String mGetTermsAndConditionsFail;
    private String mAboutAppRecipient;
    private String mAboutOrderRecipient;
    private String mAboutStoreRecipient;
    private String mAboutAppSubject;
    private String mAboutOrderSubject;
    private String mAboutStoreSubject;
    private String mChooseAnEmailClient;
    /**
     * Final HTML after font-style injection, either the fetched page or a failure page;
     * placeholder pages are never stored here, so a restored view shows only a result.
     */
    @SaveInstanceState
    private String mTermsAndConditionsHTML;
    @SaveInstanceState
    private String mPrivacyPolicyHTML;

    /**
     * Ids returned when the requests were issued; a callback whose id differs is ignored, and a
     * null id from RequestManager is stored as an empty string so the field is never null.
     */
    private String mGetPrivacyPolicyMsgId = "";
    private String mGetTermsAndConditionsMsgId = "";

    /**
     * Wraps a plain message in a heading so status and failure text can be shown as a page in the
     * WebViews.
     */
    private static final String MSG_HTML_START = "<html><head></head><body><h1>";
    private static final String MSG_HTML_END = "</h1></body></html>";

    @Override
    public void getDataFromResources(Resources res) {
        mRetrievingPrivacyPolicy = res.getString(R.string.retrieving_privacy_policy);
        mRetrievingTermsAndConditions = res.getString(R.string.retrieving_terms_and_conditions);
        mGetPrivacyPolicyFail = res.getString(R.string.failed_to_get_privacy_policy);
        mGetTermsAndConditionsFail = res.getString(R.string.failed_to_get_terms_and_conditions);
        mAboutAppRecipient = res.getString(R.string.about_app_recipient);
        mAboutOrderRecipient = res.getString(R.string.about_order_recipient);
        mAboutStoreRecipient = res.getString(R.string.about_store_recipient);
        mAboutAppSubject = res.getString(R.string.about_app_subject);
        mAboutOrderSubject = res.getString(R.string.about_order_subject);
        mAboutStoreSubject = res.getString(R.string.about_store_subject);
        mChooseAnEmailClient = res.getString(R.string.choose_an_email_client);
    }

    @Override
    public void onGetTermsAndConditionsSuccess(String msgId, String html) {
        // Renders only for the outstanding request while views exist; this id is not cleared, so a
        // later callback with the same id renders again.
        if (viewCreated() && msgId.equals(mGetTermsAndConditionsMsgId)) {
            mTermsAndConditionsHTML = App.injectCustomFontStyleIntoHTML(html);
            // The asset base URL lets relative references in the page resolve against the app's
            // asset folder.
            mTermsAndConditionsWebView.loadDataWithBaseURL("file:///android_asset/", mTermsAndConditionsHTML, "text/html", null, null);
        }
    }

    @Override
    public void onGetTermsAndConditionsError(String msgId, RequestManager.RequestError error) {
        if (viewCreated() && msgId.equals(mGetTermsAndConditionsMsgId)) {
            // After the shared error handling, the failure page replaces the placeholder and is
            // saved like a real result.
            handleRequestError(error);
            mTermsAndConditionsHTML = App.injectCustomFontStyleIntoHTML(MSG_HTML_START + mGetTermsAndConditionsFail + MSG_HTML_END);
            mTermsAndConditionsWebView.loadDataWithBaseURL("file:///android_asset/", mTermsAndConditionsHTML, "text/html", null, null);
        }
    }

    @Override
    public void onGetPrivacyPolicySuccess(String msgId, String html) {
        // The id is cleared before the view check, so the response is used up even when no view
        // exists to show it.
        if (msgId.equals(mGetPrivacyPolicyMsgId)) {
            mGetPrivacyPolicyMsgId = "";
            if (viewCreated()) {
                mPrivacyPolicyHTML = App.injectCustomFontStyleIntoHTML(html);
                mPrivacyPolicyWebView.loadDataWithBaseURL("file:///android_asset/", mPrivacyPolicyHTML, "text/html", null, null);
            }
        }
    }

    @Override
    public void onGetPrivacyPolicyError(String msgId, RequestManager.RequestError error) {
        if (msgId.equals(mGetPrivacyPolicyMsgId)) {
            mGetPrivacyPolicyMsgId = "";
            if (viewCreated()) {
                handleRequestError(error);
                mPrivacyPolicyHTML = App.injectCustomFontStyleIntoHTML(MSG_HTML_START + mGetPrivacyPolicyFail + MSG_HTML_END);
                mPrivacyPolicyWebView.loadDataWithBaseURL("file:///android_asset/", mPrivacyPolicyHTML, "text/html", null, null);
            }
        }
    }

    /**
     * Keeps the root's left, top and right padding and replaces only the bottom, which then
     * reduces the height given to an expanded panel.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener =
            new MainDrawerLayout.WindowInsetsAvailableListener() {
                @Override
                public void onWindowInsetsAvailable(Rect insets) {
                    if (viewCreated()) {
                        mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), insets.bottom);
                    }
                }
            };

    private final View.OnClickListener mSendFeedbackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The guard key joins the listener name with the clicked view's id, so each feedback
            // entry is gated separately by App.guardedAction.
            if (App.guardedAction("AboutFragment.mSendFeedbackOnClickListener:" + ViewUtil.uniqueViewId(v))) {
                if (viewCreated()) {
                    String recipient = null, subject = null, msg = null;
                    // Only app feedback gets a body, and only when the version line is visible; it
                    // is hidden when the version lookup failed.
                    if (v == mFeedbackAboutAppView) {
                        recipient = mAboutAppRecipient;
                        subject = mAboutAppSubject;
                        if (mVersionTextView.getVisibility() == View.VISIBLE) {
                            msg = mVersionTextView.getText().toString();
                        }
                    } else if (v == mFeedbackAboutOrderView) {
                        recipient = mAboutOrderRecipient;
                        subject = mAboutOrderSubject;
                    } else if (v == mFeedbackAboutStoreView) {
                        recipient = mAboutStoreRecipient;
                        subject = mAboutStoreSubject;
                    }
                    // A null recipient means the click came from an unmatched view, so neither the
                    // email nor the analytics event is sent.
                    if (recipient != null) {
                        // ACTION_SENDTO with a mailto URI limits the handlers to email clients;
                        // the recipient is also passed as EXTRA_EMAIL.
                        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                        if (subject != null) emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        if (msg != null) emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        try {
                            // A launch failure only shows a toast, and the analytics event below
                            // is sent either way.
                            startActivity(Intent.createChooser(emailIntent, mChooseAnEmailClient));
                        } catch (Exception e) {
                            ToastUtil.showToast(R.string.failed_to_launch_mail_client);
                        }
                        new AnalyticsEventAboutFeedback(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress()).send();
                    }
                }
            }
        }
    };

    private final View.OnClickListener mOnTestbedClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            App.navigateToFragment(new TestbedFragment(), true);
        }
    };

    public final static String TAG = "AboutFragment";

    /**
     * Before a policy panel expands, its height is set to the root's inner height minus the other
     * two panels' collapsed heights. For example, a root 1000 tall with top padding 100 and bottom
     * padding 48, and two collapsed panels of 120 each, gives 1000-100-48-120-120 = 612. The
     * feedback panel is left at its own height.
     */
    final private ExpandableLinearLayout.ExpansionChangeListener mExpansionChangeListener = new ExpandableLinearLayout.ExpansionChangeListener() {
        @Override
        public void beforeExpansionChange(ExpandableLinearLayout layout, boolean expand) {
            if (layout == mPrivacyPolicyExpandView) {
                layout.setExpandedHeight(mRootView.getHeight() - mRootView.getPaddingTop() - mRootView.getPaddingBottom() - mTermsAndConditionsExpandView.getCollapsedHeight() - mSendFeedbackExpandView.getCollapsedHeight());
            } else if (layout == mTermsAndConditionsExpandView) {
                layout.setExpandedHeight(mRootView.getHeight() - mRootView.getPaddingTop() - mRootView.getPaddingBottom() - mPrivacyPolicyExpandView.getCollapsedHeight() - mSendFeedbackExpandView.getCollapsedHeight());
            }
        }

        @Override
        public void onExpansionChange(ExpandableLinearLayout layout, boolean expand) {
        }

        @Override
        public void afterExpansionChange(ExpandableLinearLayout layout, boolean expand) {
            // Analytics fire only after a policy or terms panel finishes expanding, not on
            // collapse.
            if (expand) {
                if (layout == mPrivacyPolicyExpandView) {
                    new AnalyticsEventAboutPrivacyPolicy(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress()).send();
                }
                else if (layout == mTermsAndConditionsExpandView) {
                    new AnalyticsEventAboutTerms(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress()).send();
                }
            }
        }
    };

    @Override
    public int getEnterAnimResId() {
        return R.anim.fade_in;
    }

    @Override
    public int getPopExitAnimResId() {
        return R.anim.fade_out;
    }

    /**
     * Sets up the action bar with up navigation, no tabs and a solid background, and pads the root
     * view for it.
     */
    @Override
    public void createViewState1(Bundle savedInstanceState) {
        Log.i(TAG, "createViewState");
        ActionBarManager.instance().beginConfiguration().withoutTabs().withUpNavigation(R.string.about)
                .withSolidBackground().withPaddedView(mRootView).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // The view fields are used right after this call, so it must run first.
        super.onCreateView(inflater, container, savedInstanceState);

        // Update version.
        try {
            mVersionTextView.setVisibility(View.VISIBLE);
            mVersionTextView.setText(getResources().getString(R.string.version) + " " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (Exception e) {
            mVersionTextView.setVisibility(View.GONE);
        }

        // Saved pages from before a view rebuild are shown again here; otherwise the WebViews wait
        // for onActivityCreated or a callback.
        if (mTermsAndConditionsHTML != null && !mTermsAndConditionsHTML.isEmpty()) {
            mTermsAndConditionsWebView.loadDataWithBaseURL("file:///android_asset/", mTermsAndConditionsHTML, "text/html", null, null);
        }

        if (mPrivacyPolicyHTML != null && !mPrivacyPolicyHTML.isEmpty()) {
            mPrivacyPolicyWebView.loadDataWithBaseURL("file:///android_asset/", mPrivacyPolicyHTML, "text/html", null, null);
        }

        mPrivacyPolicyExpandView.setExpansionChangeListener(mExpansionChangeListener);
        mTermsAndConditionsExpandView.setExpansionChangeListener(mExpansionChangeListener);
        mSendFeedbackExpandView.setExpansionChangeListener(mExpansionChangeListener);
        mFeedbackAboutAppView.setOnClickListener(mSendFeedbackOnClickListener);
        mFeedbackAboutOrderView.setOnClickListener(mSendFeedbackOnClickListener);
        mFeedbackAboutStoreView.setOnClickListener(mSendFeedbackOnClickListener);

        // These registrations pair with the removals in onDestroyView; callbacks still test
        // viewCreated() in case they arrive without a view.
        RequestManager.instance().addGetPrivacyPolicyListener(this);
        RequestManager.instance().addGetTermsAndConditionsListener(this);
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on first creation: show the "retrieving" pages, then issue both requests, so the
        // placeholders appear before any callback can replace them.
        if (justCreated()) {
            mPrivacyPolicyWebView.loadDataWithBaseURL("file:///android_asset/", App.injectCustomFontStyleIntoHTML(MSG_HTML_START + mRetrievingPrivacyPolicy + MSG_HTML_END), "text/html", null, null);
            mTermsAndConditionsWebView.loadDataWithBaseURL("file:///android_asset/", App.injectCustomFontStyleIntoHTML(MSG_HTML_START + mRetrievingTermsAndConditions + MSG_HTML_END), "text/html", null, null);
            mGetPrivacyPolicyMsgId = RequestManager.instance().getPrivacyPolicy();
            if (mGetPrivacyPolicyMsgId == null)
                mGetPrivacyPolicyMsgId = "";
            mGetTermsAndConditionsMsgId = RequestManager.instance().getTermsAndConditions();
            if (mGetTermsAndConditionsMsgId == null)
                mGetTermsAndConditionsMsgId = "";
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        // Listeners are removed before the base teardown so that no callback reaches views being
        // released.
        RequestManager.instance().removeGetPrivacyPolicyListener(this);
        RequestManager.instance().removeGetTermsAndConditionsListener(this);
        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        super.onDestroyView();
    }
}
