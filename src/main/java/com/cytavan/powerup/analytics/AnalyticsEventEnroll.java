/*
 * Builds an ENROLL analytics event that describes the app and device. The constructor reads the
 * app name, processor count, architecture and package name through App.context() and the runtime,
 * and serialization adds the platform and model. Unlike the other event classes beside it, it sets
 * no loyalty card or email and omits the base user data.
 */
package com.cytavan.powerup.analytics;

import android.content.Context;
import android.os.Build;

import com.cytavan.powerup.App;

public class AnalyticsEventEnroll extends AnalyticsEventBase {

	private static final long serialVersionUID = 3L;

	private static final String APPNAME_LABEL                  = "app_name";
	private static final String OSCPU_LABEL                    = "oscpu";
	private static final String OSARCH_LABEL                   = "osarch";
	private static final String MACADDRESS_LABEL               = "mac_addr";
	private static final String APPID_LABEL                    = "app_id";
	private static final String PLATFORM_LABEL                 = "platform";
	private static final String MODEL_LABEL                    = "model";
	
	private String _appName = "";
	private int _osCpu = 0;
	private String _osArch = "";
	private String _macAddress = "";
	private String _appId = "";
	
	public AnalyticsEventEnroll() {
		super();
		initEvent();
		setEventType(AnalyticsEventType.ENROLL);
		final Context context = App.context();
		// Each lookup has its own try block, so one failing source falls back to an empty string
		// or zero and leaves the others filled.
		try {
			_appName = context.getString(context.getApplicationInfo().labelRes);
		} catch (Exception e) {
			_appName = "";
		}
		try {
			_osCpu = Runtime.getRuntime().availableProcessors();
		} catch (Exception e) {
			_osCpu = 0;
		}
		try {
			_osArch = System.getProperty("os.arch");
		} catch (Exception e) {
			_osArch = "";
		}
		_macAddress = ""; // MAC address is not collected
		try {
			_appId = context.getPackageName();
		} catch (Exception e) {
			_appId = "";
		}
	}
	
	@Override
	protected String SerializeEventDataJson() {
		// Zero processors goes out as an empty string and a nonzero count as a boxed Integer. The
		// platform is fixed text, and the model is read from Build at serialization time, not at
		// construction.
		String json = ConstructJsonElements(
				APPNAME_LABEL, _appName,
				OSCPU_LABEL, _osCpu != 0 ? _osCpu : "",
				OSARCH_LABEL, _osArch,
				MACADDRESS_LABEL, _macAddress,
				APPID_LABEL, _appId,
				PLATFORM_LABEL, "Android",
				MODEL_LABEL, Build.MODEL
				
				);
		
		if (json.length() != 0) {
			json = "\"data\":{" + json + "}";
		}
		return json;
	}
}
