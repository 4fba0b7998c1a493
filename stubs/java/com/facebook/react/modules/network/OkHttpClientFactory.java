// Stand-in for the cross-platform UI framework's hook by which an app builds the HTTP client of its network module.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public interface OkHttpClientFactory
{
    /** The client the network module is to use. */
    OkHttpClient createNewNetworkModuleClient();
}
