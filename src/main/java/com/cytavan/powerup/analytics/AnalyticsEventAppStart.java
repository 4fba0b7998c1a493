/*
 * Builds the app start analytics event by capturing the device and environment when it is
 * constructed: timezone offset in minutes, platform name, Wi-Fi or cellular connection, app
 * version name, OS release, model and Bluetooth adapter name. The app version, network and device
 * name helpers each catch their own failures and fall back to an empty string. Unlike the other
 * events, its JSON body has no user-data block, only these seven labelled values under "data".
 */
package com.cytavan.powerup.analytics;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.cytavan.powerup.App;
import com.cytavan.utilities.utils.LogUtil.Log;

import java.util.Calendar;

/**
 * App start event with device and environment attributes.
 *
 */
public class AnalyticsEventAppStart extends AnalyticsEventBase
{

  /**
   * Instances sit in the Java-serialized analytics buffer, so changing this makes stored buffers
   * unreadable, and Analytics then starts from an empty list.
   */
  private static final long serialVersionUID = 3;
  private int      _timezoneOffset      = 0;
  private String   _osType              = "";
  private String   _netType             = "";
  private String   _appVersion          = "";
  private String   _osVersion           = "";
  private String   _model               = "";
  private String   _deviceName          = "";
  public static final String OS_NAME              = "Android";
  private static final String CONNECTIONTYPE_WIFI  = "WIFI";
  private static final String CONNECTIONTYPE_MOBILE= "CELL";
  private static final String MODEL_LABEL           = "model";
  private static final String TIMEZONE_LABEL        = "tz";
  private static final String OSVERSION_LABEL       = "osver";
  private static final String DEVICENAME_LABEL      = "un";
  private static final String OS_LABEL              = "platform";
  private static final String APPVERSION_LABEL      = "app_version";
  private static final String NETTYPE_LABEL         = "nettype";

  public AnalyticsEventAppStart()
  {
    super();

    // Every value is read here once and kept in a field, so a buffered event reports the device
    // state at creation, not at send time.
    initEvent();
    setEventType(AnalyticsEventType.START);
    setTimezone(getTimezoneOffsetMinutes());
    setOSType(OS_NAME);
    setNetType(getNetworkConnectionType());
    setAppVersion(getApplicationVersion());
    setOSVersion(Build.VERSION.RELEASE.toString());
    setModel(Build.MODEL);
    setDeviceName(getNameFromDevice());
  }


/**
   * Gets the time offset for timezone.
   * 
   * @return Number of minutes for timezone offset.
 */
  public int getTimezoneOffset()
  {
    return(_timezoneOffset);
  }
  
  /**
   * Expects minutes, as produced by getTimezoneOffsetMinutes; the value is written unchanged under
   * "tz".
   */
  public void setTimezone(int val)
  {
    _timezoneOffset = val;
  }
  /**
   * Gets the Operating System (OS).
   */
  public String getOSType()
  {
    return(_osType);
  }
  
  public void setOSType(String val)
  {
    _osType = val;
  }

  /**
   * Gets the Network Type.
   */
  public String getNetType()
  {
    return(_netType);
  }
  
  public void setNetType(String val)
  {
    _netType = val;
  }

  /**
   * Gets the App version of the device.
   */
  public String getAppVersion()
  {
    return(_appVersion);
  }
  
  public void setAppVersion(String val)
  {
    _appVersion = val;
  }
  
  /**
   * Gets the Operating System (OS) Version.
   */
  public String getOSVersion()
  {
    return(_osVersion);
  }
  
  public void setOSVersion(String val)
  {
    _osVersion = val;
  }

  /**
   * Gets the Model of the device.
   */
  public String getModel()
  {
    return(_model);
  }
  
  public void setModel(String val)
  {
    _model = val;
  }  
  
  /**
   * Gets the device name.
   */
  public String getDeviceName()
  {
    return(_deviceName);
  }
  
  public void setDeviceName(String val)
  {
    _deviceName = val;
  }
  
  /**
   * Gets the time offset for timezone in minutes.
   * 
   * @return Number of minutes for timezone offset.
   */
  private int getTimezoneOffsetMinutes()
  {
    int minutes = 0;
    
    Calendar cal = Calendar.getInstance();
    // getOffset at the current instant includes any daylight saving shift, and integer division by
    // 60,000 turns milliseconds into minutes: UTC+5:30 gives 19,800,000 / 60,000 = 330, and UTC-5
    // gives -300.
    minutes = cal.getTimeZone().getOffset(cal.getTimeInMillis())/(60*1000);
    return(minutes);
  }
  
  /**
   * Gets the app version number
   * 
   * @return String
   */
  private String getApplicationVersion()
  {
    String appVersion = "";
  
    try
    {
      // With no current activity this throws a NullPointerException, which the catch below logs,
      // leaving the version as an empty string.
      PackageInfo pInfo = App.currentActivity().getPackageManager().getPackageInfo(App.currentActivity().getPackageName(), 0);
      appVersion = pInfo.versionName;
    }
    catch(Exception e)
    {
      Log.e("Error setting Application Version : ", e.toString());
    }

    return (appVersion);    
  }  
  
  /**
   * Gets the current network connection type.
   * 
   * @return One of the following: CONNECTIONTYPE_MOBILE, CONNECTIONTYPE_WIFI or an empty string if not connected.
   */
  private String getNetworkConnectionType ()
  {
    String netConnectionType = "";
    
    Activity activity = App.currentActivity();
    if (activity != null)
    {
      try
      {
        ConnectivityManager connec = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connec != null)
        {
          final NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
          final NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
          
          // Wi-Fi is checked first, so when both networks report connected the result is WIFI;
          // with neither connected, no activity or any exception, it stays empty.
          if (wifi != null && wifi.isConnected())
            netConnectionType = CONNECTIONTYPE_WIFI;
          else if (mobile != null && mobile.isConnected())
            netConnectionType = CONNECTIONTYPE_MOBILE;
        }
      }
      catch (Exception ex)
      {
      }
    }
    
    return(netConnectionType);
  }
  
  /**
   * Gets the name of the device. 
   * 
   * @return Name of the device.
   */
  private String getNameFromDevice()
  {
    String deviceName = "";
  
    try
    {
      // getDefaultAdapter returns null on devices without Bluetooth, so getName then throws and
      // the catch leaves the name empty.
      BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
      deviceName = myDevice.getName();
    }
    catch(Exception e)
    {
      Log.e("Error locating Device Name : ", e.toString());
    }

    return (deviceName);    
  }  


  /**
   * Serialize the event body data to JSON.
   */
  @Override
  protected String SerializeEventDataJson()
  {
    // Each label is paired with its getter value, the timezone as an int; there is no empty-label
    // user-data entry, and card number and email are never set on this event.
    String eventData = ConstructJsonElements(new Object[] {TIMEZONE_LABEL, getTimezoneOffset(), 
                                                           OS_LABEL, getOSType(),
                                                           NETTYPE_LABEL, getNetType(),
                                                           APPVERSION_LABEL,getAppVersion(),
                                                           OSVERSION_LABEL,getOSVersion(),
                                                           MODEL_LABEL,getModel(),
                                                           DEVICENAME_LABEL,getDeviceName()});
    // An empty combined result is returned unwrapped rather than as an empty "data" object.
    if (eventData.length() != 0)
      eventData = "\"data\":{"+eventData+"}";
    
    return(eventData);
  }

}
