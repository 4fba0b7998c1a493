// Stand-in for the push SDK's web view client, which the app subclasses; it adds nothing to WebViewClient.
package com.urbanairship.widget;

import android.webkit.WebViewClient;

public class UAWebViewClient extends WebViewClient
{
}
