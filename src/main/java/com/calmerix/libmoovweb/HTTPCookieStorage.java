package com.calmerix.libmoovweb;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class HTTPCookieStorage {
	  private static final String TAG = Constants.TAG_PREFIX + "Cookie";
	
      private HTTPCookieStorage() {
    	  //nothing to do here
      }

      /**
       * Given a URL should return the host to set the cookie.
       *
       * @param request Valid URL to inspect
       * @return Host of the cookie. {@code null} if no valid host found on the 
       * URL.
       */
      public static String getMoovCookieHost(final String request) {
          String output = null;
          try {
              final URL url = new URL(request);

              output = url.getHost();
              if (!Utilities.isIPAddress(output)) {
                  // Not an IP Address
                  String[] tokens = output.split("\\.");
                  int tokensSize = tokens.length;
                  if (tokensSize > 2) {
                      // Host Name: keep only the last two labels, e.g. sub.example.example -> example.example
                        StringBuilder sb = new StringBuilder();
                      // From Android 4.0 on the cookie domain gets a leading dot.
                    	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    		  sb.append('.');
                    	  }
                        output = 
                            sb.append(tokens[tokensSize - 2])
                              .append('.')
                              .append(tokens[tokensSize - 1])
                              .toString();
                  }
              }
          } catch (MalformedURLException e) {
              Log.e(TAG, "ERROR parsing the server", e);
          }
          if (Log.isLoggable(TAG, Log.VERBOSE)) {
              Log.v(TAG, "Cookie host for request " + request + " -> " + output);
          }
          return output;
      }

      /**
       * Stores the Moov cookie for the given host in the {@link CookieManager}.
       * 
       * <pre>
       * {@code     
       *   moov_client=
       *   |          appName=Browse
       *   |     +--> &appVersion=1.0.0
       *   |     +--> &runtime=libmoovweb-2.0.0-SNAPSHOT
       *   |     +--> &uuid=0000000000000000
       *   |     +--> &osVersion=8
       *   |     +--> &osName=Android
       *   |     +--> &model=sdk
       *   |     +--> &tags=test-keys
       *   +--------> ;max-age=31536000
       * }
       * </pre>
       * 
       * @param cookieManager The {@link CookieManager} configured for the active WebView.
       * @param host The cookie's host to set; nothing is stored if {@code null}.
       * @param activity The running {@link Activity} used to generate the cookie's data.
       */
      public static void insertCalmerixCookie(CookieManager cookieManager,
              String host, Activity activity) {
          if (host != null) {
          	final String cookie = getMoovCookieValue(activity);
	            if (Log.isLoggable(TAG, Log.VERBOSE)) {
	                Log.v(TAG, "New cookie -> " + cookie);
	            }
	            cookieManager.setAcceptCookie(true);
	            cookieManager.setCookie(host, cookie);
	            if (Log.isLoggable(TAG, Log.VERBOSE)) {
	                Log.v(TAG, "New Stored cookies -> " + cookieManager.getCookie(host));
	            }
          }
      }

      /**
       * Returns the Calmerix Cookie value for the current state.
       * 
       * @return The Cookie Value
       */
      public static String getMoovCookieValue(Activity activity) {
          final StringBuilder sb = new StringBuilder(150);
          sb.append("moov_client=");
          try {
              final String appName = URLEncoder.encode(getApplicationName(activity), Constants.UTF_8_ENCODING);
              sb.append("appName=").append(appName);
              final String appVersion = URLEncoder.encode(getVersionName(activity), Constants.UTF_8_ENCODING);
              sb.append("&appVersion=").append(appVersion);
              final String runtime = URLEncoder.encode(Constants.LIBMOOVWEB_NAME, Constants.UTF_8_ENCODING);
              sb.append("&runtime=").append(runtime);
              
              String androidUuid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
              if (androidUuid == null) {
                  androidUuid = "simulator";
              }
              final String encodedUuid = URLEncoder.encode(androidUuid, Constants.UTF_8_ENCODING);
              sb.append("&uuid=").append(encodedUuid);
              
              final String sdkVersion = 
            		  URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), Constants.UTF_8_ENCODING);
              sb.append("&osVersion=").append(sdkVersion);
              sb.append("&osName=Android");
              final String model = URLEncoder.encode(Build.MODEL, Constants.UTF_8_ENCODING);
              sb.append("&model=").append(model);
              String tags = URLEncoder.encode(Build.TAGS, Constants.UTF_8_ENCODING);
              sb.append("&tags=").append(tags);
              
          } catch (UnsupportedEncodingException e) {
              Log.e(TAG, "Error encoding the cookie", e);
              sb.append("&truncated=true");
              
          } finally {
              // one year in seconds
              sb.append(";max-age=").append(31536000L);
          }
          return sb.toString();
      }

      private static String getApplicationName(Activity activity) {
          final Context ctx = activity.getApplicationContext();
          final Resources appR = ctx.getResources();
          return appR.getText(appR.getIdentifier("app_name", "string",
                  ctx.getPackageName())).toString();
      }

      private static String getVersionName(Activity activity) {
          String output = null;
          try {
              final PackageInfo pinfo = activity.getApplicationContext()
                      .getPackageManager()
                      .getPackageInfo(activity.getPackageName(), 0);
              output = pinfo.versionName;
          } catch (PackageManager.NameNotFoundException e) {
              Log.e(TAG, "ERROR getting version name", e);
          }
          return output;
      }

}
