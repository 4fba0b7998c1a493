/*
 * Builds the OkHttp client for React Native's network module, pinning one host read from string
 * resources to two keys and attaching a React cookie jar.
 */
package com.cytavan.powerup;

import android.content.Context;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class CertificatePinningClientFactory implements OkHttpClientFactory
{
	private Context mContext;

	public CertificatePinningClientFactory(Context context)
	{
		mContext = context;
	}

	@Override
	public OkHttpClient createNewNetworkModuleClient()
	{
		String hostname = mContext.getResources().getString(R.string.hostname);
		String sslKey1 = mContext.getResources().getString(R.string.ssl_key1);
		String sslKey2 = mContext.getResources().getString(R.string.ssl_key2);

		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		// OkHttp accepts a certificate chain that matches any pin registered for the host, so
		// either key alone is enough to connect.
		builder.certificatePinner(new CertificatePinner.Builder()
			.add(hostname, sslKey1)
			.add(hostname, sslKey2)
			.build());
			
		builder.cookieJar(new ReactCookieJarContainer());

		return builder.build();
	}
}
