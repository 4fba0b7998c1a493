/*
 * Shows one rich push inbox message in a web view, looked up by the ID passed through newInstance.
 * onCreate resolves the message, and onCreateView loads it into the web view and turns on the
 * progress indicator. When the page finishes, the web view client hides that indicator and marks
 * the message read. Every link the page tries to open goes to an ACTION_VIEW intent instead of the
 * web view. An insets listener, registered for the life of the view, sizes a navigation bar
 * background strip and the web view's bottom margin.
 */
package com.cytavan.powerup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cytavan.powerup.analytics.AnalyticsEventMessageDetails;
import com.cytavan.powerup.utils.ToastUtil;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;
import com.urbanairship.widget.RichPushMessageWebView;
import com.urbanairship.widget.UAWebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import com.cytavan.utilities.utils.LogUtil.Log;

public class MessageDetailFragment extends BaseFragment
{
  /**
   * The ID travels in the arguments bundle so it is restored with the fragment; onCreate reads it
   * back under MESSAGE_ID_KEY.
   */
  public static MessageDetailFragment newInstance(String msgId)
  {
    MessageDetailFragment mdf = new MessageDetailFragment();
    Bundle args = new Bundle();
    args.putString(MESSAGE_ID_KEY, msgId);
    mdf.setArguments(args);
    return mdf;
  }

  /** The Constant TAG. */
  private static final String TAG = "MessageDetailFragment";
  /** The Constant MESSAGE_ID_KEY. */
  private static final String MESSAGE_ID_KEY = "MessageDetailFragment.MESSAGE_ID_KEY";
  /** The message */
  private RichPushMessage mMessage;
  /** The root view. */
  @FromXML(root = true, value = R.layout.fragment_message_detail)
  private View mRootView;
  @FromXML(R.id.message_details_webview)
  private RichPushMessageWebView mWebView;
  @Override public void getDataFromResources(Resources res)
  {}
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    Log.i(TAG, "onCreateOptionsMenu");
    ActionBarManager.instance().clearMenu(menu);
  }
  @Override public void onCreate(Bundle savedInstanceState)
  {
    Log.i(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    try
    {
      // Any exception here, including missing arguments, is dropped and leaves mMessage null,
      // which onCreateView reports with a toast instead of loading anything.
      mMessage = RichPushInbox.shared().getMessage(getArguments().getString(MESSAGE_ID_KEY));
    }
    catch (Exception e)
    {}
    setHasOptionsMenu(true);
  }
  @Override public void createViewState1(Bundle savedInstanceState)
  {
    ActionBarManager.instance().beginConfiguration().withoutTabs().withUpNavigation(R.string.message).withSolidBackground().withPaddedView(mRootView).commit();
  }
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.i(TAG, "onCreateView");
    super.onCreateView(inflater, container, savedInstanceState);
    // **************************************************
    // ***   SEND VIEW METRICS   ***
    // **************************************************
    new AnalyticsEventMessageDetails(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress()).send();
    // **************************************************
    mRootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
    // The web view client is only installed when a message exists, so mMessage is set whenever
    // onPageFinished runs.
    if (mMessage != null)
    {
      mWebView = (RichPushMessageWebView) mRootView.findViewById(R.id.message_details_webview);
      mWebView.setWebViewClient(mWebViewClient);
      mWebView.loadRichPushMessage(mMessage);
      // Turned off in onPageFinished, and again in onDestroyView in case the view goes away before
      // the page finishes.
      App.setIndefiniteProgressVisible(true);
    }
    else
    {
      ToastUtil.showToast(R.string.message_currently_unavailable);
    }
    // Paired with the removal in onDestroyView so a destroyed view stops receiving inset
    // callbacks.
    MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    return mRootView;
  }
  @Override public void onDestroyView()
  {
    Log.i(TAG, "onDestroyView");
    super.onDestroyView();
    App.setIndefiniteProgressVisible(false);
    MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
  }
  private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener()
  {
    @Override public void onWindowInsetsAvailable(Rect insets)
    {
      if (viewCreated())
      {
        // Only a bottom inset above zero and under 100 dp shows the strip; if App.dpToPx(100)
        // gives 300, an inset of 126 shows a 126-pixel strip and lifts the web view by 126, while
        // 0 or 300 and above hide the strip and clear the margin.
        if (insets.bottom < App.dpToPx(100) && insets.bottom > 0)
        {
          Log.e(TAG, "TRYING");
          mNavBarBGView.setVisibility(View.VISIBLE);
          ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mNavBarBGView.getLayoutParams();
          mlp.height = insets.bottom;
          mlp = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
          mlp.bottomMargin = insets.bottom;
          // Changing layout params alone does not re-measure, so both views need a new layout
          // pass.
          mNavBarBGView.requestLayout();
          mWebView.requestLayout();
        }
        else
        {
          mNavBarBGView.setVisibility(View.GONE);
          ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mNavBarBGView.getLayoutParams();
          mlp.height = 0;
          mlp = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
          mlp.bottomMargin = 0;
          mNavBarBGView.requestLayout();
          mWebView.requestLayout();
        }
      }
    }
  };
  /** The Navigation Bar Background View */
  @FromXML(R.id.message_details_navbarbgview)
  private View mNavBarBGView;
  private final UAWebViewClient mWebViewClient = new UAWebViewClient()
  {
    @Override public void onPageFinished(WebView view, String url)
    {
      try
      {
        // Errors from the library's own handling are ignored so the indicator is still hidden and
        // the message still marked read.
        super.onPageFinished(view, url);
      }
      catch (Exception ignored)
      {}
      App.setIndefiniteProgressVisible(false);
      /**
       * Marks the message as read once it has been displayed
       */
      try
      {
        mMessage.markRead();
      }
      catch (Exception ignored)
      {}
    }
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      String decodedCallback = url;
      // Links wrapped in this callback form carry the real target percent-encoded after q=, so a q
      // value of a%20b opens a b; other URLs are opened as they are.
      if (url.startsWith("ua://callback/url/?q="))
      {
        String callbackParam = url.substring("ua://callback/url/?q=".length());
        try
        {
          decodedCallback = URLDecoder.decode(callbackParam, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
          // Returning false lets the web view load the URL itself, and this is the only path that
          // does.
          return false;
        }
        catch (IllegalArgumentException e)
        {
          // A malformed escape such as a trailing % makes decode throw, so the undecoded parameter
          // is used as the target.
          decodedCallback = callbackParam;
        }
      }
      Intent openBrowser = new Intent(Intent.ACTION_VIEW);
      openBrowser.setData(Uri.parse(decodedCallback));
      try
      {
        // Fails when no activity handles the URI or the fragment is detached; the toast is shown
        // only while an activity is attached.
        startActivity(openBrowser);
      }
      catch (Exception e)
      {
        Activity a = getActivity();
        if (a != null)
        {
          ToastUtil.showToast(R.string.failed_to_launch_browser);
        }
      }
      // Returning true keeps the web view on the message page while the link opens elsewhere.
      return true;
    }
  };
}
