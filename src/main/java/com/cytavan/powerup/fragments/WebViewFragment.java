/*
 * Displays either a remote URL or a supplied HTML string in a WebView, depending on whether the
 * html argument is null. URL mode enables JavaScript and wide-viewport layout, and shows blocking
 * progress until the page finishes. HTML mode turns these off and resolves relative references
 * against the app's assets folder. Link clicks stay in the view only for the listed domains; all
 * other links open in the external browser. An optional share item offers a chooser to share or
 * open the URL argument, and Back walks the web history before leaving.
 */
package com.cytavan.powerup.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cytavan.powerup.ActionBarManager;
import com.cytavan.powerup.BaseFragment;
import com.cytavan.powerup.FromXML;
import com.cytavan.powerup.MainActivity;
import com.cytavan.powerup.R;
import com.cytavan.utilities.utils.LogUtil;
import com.cytavan.utilities.utils.NavUtil;

public class WebViewFragment extends BaseFragment
{
	private static final String TAG = "WebViewFragment";

	private static final String EXTRA_TITLE_RES_ID = "extra_title_res_id";
	private static final String EXTRA_SHOW_SHARE = "EXTRA_SHOW_SHARE";
	private static final String EXTRA_URL = "extra_url";
	private static final String EXTRA_HTML = "extra_html";

	/**
	 * A URL counts as listed when any entry occurs anywhere in its text.
	 */
	private static final String[] NO_REDIRECT_DOMAINS = {

			"feedback.example",
			"comments.survey.example",
			"main.survey.example",
			"experience.survey.example"

	};

	@FromXML(root = true, value = R.layout.fragment_webview)
	private ViewGroup mRootView;
	@FromXML(R.id.webview)
	private WebView mWebView;

	private String mUrl;
	private int mTitleResId;

	public static WebViewFragment newInstance(String url, String html, int titleResId, boolean showShare)
	{
		WebViewFragment fragment = new WebViewFragment();

		Bundle args = new Bundle();
		args.putString(EXTRA_URL, url);
		args.putString(EXTRA_HTML, html);
		args.putInt(EXTRA_TITLE_RES_ID, titleResId);
		args.putBoolean(EXTRA_SHOW_SHARE, showShare);
		fragment.setArguments(args);
		return fragment;
	}

	private void openOrShare()
	{
		Intent openIntent = new Intent(Intent.ACTION_VIEW);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		openIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, mUrl);
		openIntent.setData(Uri.parse(mUrl));
		// The chooser is built around the share intent, with the view intent added as an extra
		// initial option, so the user can either share the URL as text or open it.
		Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.open_or_share));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]
		{ openIntent });
		NavUtil.safeLaunchIntent((MainActivity) getActivity(), chooserIntent);
	}

	@Override
	protected void getDataFromResources(Resources r)
	{
	}

	@Override
	public void createViewState1(Bundle savedInstanceState)
	{
		LogUtil.Log.i(TAG, "createViewState");
		ActionBarManager.instance().beginConfiguration().withUpNavigation(mTitleResId)
																.withTranslucentBackground()
																.commit();
	}

	@Override
	public boolean onActionBarEvent(int menuId)
	{
		LogUtil.Log.i(TAG, "onActionBarEvent " + menuId);

		if (menuId == R.id.action_share)
		{
			openOrShare();
			return true;
		}
		else
		{
			return super.onActionBarEvent(menuId);
		}
	}

	@Override
	public boolean onBackPressed()
	{
		// Back is consumed while the WebView has pages to go back to; only at the first page does
		// the fragment's normal handling run.
		if (mWebView.canGoBack())
		{
			mWebView.goBack();
			return true;
		}
		else
		{
			return super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (!viewCreated())
		{
			return;
		}
		LogUtil.Log.i(TAG, "onCreateOptionsMenu");

		ActionBarManager.instance().clearMenu(menu);

		Bundle args = getArguments();
		// The share item appears only when newInstance was given showShare true; a missing key
		// reads as false.
		boolean showShare = args.getBoolean(EXTRA_SHOW_SHARE);

		if (showShare)
		{
			ActionBarManager.instance().addActionItemShare(menu, inflater);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LogUtil.Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		Bundle args = getArguments();
		mUrl = args.getString(EXTRA_URL);
		String html = args.getString(EXTRA_HTML);
		// Used by createViewState1 for the action bar title; a missing key gives 0.
		mTitleResId = args.getInt(EXTRA_TITLE_RES_ID);

		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			mWebView.getSettings().setMixedContentMode(0);
		}
		// The client is attached before any load, so onPageFinished fires for the first page too.
		mWebView.setWebViewClient(mWebViewClient);
		if (html == null)
		{

			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.loadUrl(mUrl);
			// onPageFinished in the WebView client hides this progress again.
			setBlockingProgressVisible(true);
		}
		else
		{
			mWebView.getSettings().setLoadWithOverviewMode(false);
			mWebView.getSettings().setUseWideViewPort(false);
			mWebView.getSettings().setJavaScriptEnabled(false);
			mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		}

		return mRootView;
	}

	private final WebViewClient mWebViewClient = new WebViewClient()
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// This also runs in HTML mode, where no progress was shown.
			setBlockingProgressVisible(false);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// listed domains stay in the web view, everything else opens in the browser
			for (String domain : NO_REDIRECT_DOMAINS)
			{
				if (url.contains(domain))
				{
					// Returning false lets the WebView load the URL itself; returning true tells
					// it the navigation was handled here.
					return false;
				}
			}
			NavUtil.launchBrowserToURL((MainActivity) getActivity(), url, R.string.failed_to_launch_browser);
			return true;
		}
	};
}
