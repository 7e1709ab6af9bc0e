/*
 * Builds the error report URL. After the common parameters it appends a snapshot of device and SDK
 * state (location, push, Bluetooth and Wi-Fi status, which SDK services are running, network
 * state, storage capacities) and the details of an SdkException. Each state probe starts from a
 * default, usually "0", and returns that default when the context is null, a permission is missing
 * or the probe throws, so a failing check does not stop the report. Absent exception fields become
 * empty strings through nullToEmpty. All of these values are read when getUrl() first calls
 * addParams(), not at construction.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import jp.evvetro.android.obfuscated.core.StorageInfo;
import jp.evvetro.android.obfuscated.error.SdkException;
import jp.evvetro.android.obfuscated.file.DeviceInfo;
import jp.evvetro.android.obfuscated.file.NetworkUtils;
import jp.evvetro.android.obfuscated.prefs.MemberStore;
import jp.evvetro.android.obfuscated.preference.ServiceState;

/**
 *
 * エラーログ送信クラス.
 *
 */
public final class ErrorReport extends BaseReport {
	/** エラー情報 */
	final private SdkException exception;
	/** その他エラーメッセージ */
	final private String extraMessage;
	
	public ErrorReport(Context context, SdkException error) {
		super(context);
		this.exception = error;
		this.extraMessage = null;
	}
	
	/**
	 * The extra message is joined to the exception's own message in getErrorMessage(); the
	 * two-argument constructor leaves it null.
	 */
	public ErrorReport(Context context, SdkException error, String message) {
		super(context);
		this.exception = error;
		this.extraMessage = message;
	}

    /**
    *
    * @return 総ストレージ容量
    */
   protected static String getTotalStorageCapacity() {
      String totalStorageSpace;
      try {
    	  // Any exception from StorageInfo yields null rather than a number; the free-capacity
    	  // method below does the same.
    	  totalStorageSpace = String.valueOf(StorageInfo.getTotalCapacity());
      } catch (Exception e) {
    	  totalStorageSpace = null;
      }
      return totalStorageSpace;

   }

   /**
    * @return 空きストレージ容量
    */
    protected static String getFreeStorageCapacity() {
      String freeStorageSpace;
      try {
    	  freeStorageSpace = String.valueOf(StorageInfo.getFreeCapacity());
      } catch (Exception e) {
    	  freeStorageSpace = null;
      }
      return freeStorageSpace;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final void addParams() {
       builder.appendQueryParameter("cp_tccm", getTccm());
       builder.appendQueryParameter("cp_act", "ppm2_error");
       builder.appendQueryParameter("cp_loc_pm", getLocationPermission());
       builder.appendQueryParameter("cp_sdk_push_pm", getSdkPushPermission());
       builder.appendQueryParameter("cp_bl_pm", getBluetoothState());
       builder.appendQueryParameter("cp_wf_pm", getWifiState());
       builder.appendQueryParameter("sdk_started", getSdkStarted());
       builder.appendQueryParameter("beacon_started", getBeaconStarted());
       builder.appendQueryParameter("geoarea_started", getGeoareaStarted());
       builder.appendQueryParameter("wifi_started", getWifiStarted());
       builder.appendQueryParameter("network_state", getNetworkState());
       builder.appendQueryParameter("total_storage_capacity", ErrorReport.getTotalStorageCapacity());
       builder.appendQueryParameter("free_storage_capacity", ErrorReport.getFreeStorageCapacity());
       builder.appendQueryParameter("stack_trace", nullToEmpty(getStackTrace()));
       builder.appendQueryParameter("error_code", nullToEmpty(getErrorCode()));
       builder.appendQueryParameter("error_name", nullToEmpty(getErrorName()));
       builder.appendQueryParameter("error_message", nullToEmpty(getErrorMessage()));
       // This class always sends the count as "0".
       builder.appendQueryParameter("duplicate_count", "0");
    }

    /**
     *
     * @return エラー時の識別タイプ
     */
    @Override
    protected final String getType() {
       return "error";
    }
    
    /**
     * 位置情報の許可状態をチェックして返します。
     *
     * @return 許可状態
     */
    protected final String getLocationPermission() {
	       // Result codes: "0" when the context is null, neither location permission is granted,
	       // or the provider check throws; "2" when a permission is granted but both network and
	       // GPS providers are off; "3" when at least one of them is on. For example, coarse
	       // permission with only GPS on gives "3".
	       String result = "0";

	       if (context != null) {
	          if (jp.evvetro.android.obfuscated.file.DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
	                jp.evvetro.android.obfuscated.file.DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	             try {
	                // A null LocationManager makes the next call throw, and the empty catch then
	                // leaves "0".
	                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) ;
	                boolean isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	                boolean isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	                if (isNetworkEnable || isGpsEnable) {
	                   result = "3";
	                } else {
	                   result = "2";
	                }
	             } catch (Exception e) {
	             }
	          }
	       }
	       return result;
	    }
    
    /**
     * プッシュの権限を取得します。
     *
     * @return 状態
     */
    protected final String getSdkPushPermission() {
       String value = "0";
       try {
          // Only a true answer from MemberStore gives "1"; false or an exception leaves "0".
          if (MemberStore.isPushEnabled(this.context)) {
             value = "1";
          }
       } catch (Exception e) {
       }
       return value;
    }

    /**
     * Bluetooth権限の許可状態を取得します。
     *
     * @return 許可状態
     */
    protected final String getBluetoothState() {
       String result = "0";

       if (context != null) {
          try {
             // Gives "1" only when the OS version code is at least 443, both BLUETOOTH and
             // BLUETOOTH_ADMIN are granted, and the default adapter exists and is enabled; in
             // every other case the result is "0".
             if (DeviceInfo.getOsVersionCode() >= 443) {
                if (jp.evvetro.android.obfuscated.file.DeviceInfo.hasPermission(context, Manifest.permission.BLUETOOTH) &&
                      jp.evvetro.android.obfuscated.file.DeviceInfo.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
                   BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                   if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                      result = "1";
                   }
                }
             }
          } catch (Exception e) {
          }
       }
       return result;
    }

    /**
     * Wi-Fi権限の許可状態を取得します。
     *
     * @return 許可状態
     */
    protected final String getWifiState() {
       String result = "0";

       if (context != null) {
          // Both Wi-Fi permissions are required; with either one missing the radio is not checked
          // and "0" is returned even if Wi-Fi is on.
          if (jp.evvetro.android.obfuscated.file.DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE) &&
                jp.evvetro.android.obfuscated.file.DeviceInfo.hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)) {
             try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiManager.isWifiEnabled()) {
                   result = "1";
                } else {
                   result = "0";
                }
             } catch (Exception e) {
             }
          }
       }
       return result;
    }

    /**
     * SDK状態を取得します。
     * @return "0"：停止中、"1"：動作中
     */
    protected final String getSdkStarted() {
       // The four started flags share one pattern: "1" only when ServiceState reports the service
       // running, and "0" for a null context, a false answer or any exception.
       String state = "0";

       if (context != null) {
          try {
             boolean isStarted = ServiceState.isSdkStarted(context);
             if (isStarted) {
                state = "1";
             }
          } catch (Exception e) {
          }
       }
       return state;
    }

    /**
     * iBeacon状態を取得します。
     * @return "0"：停止中、"1"：動作中
     */
    protected final String getBeaconStarted() {
       String state = "0";

       if (context != null) {
          try {
             boolean isStarted = ServiceState.isBeaconStarted(context);
             if (isStarted) {
                state = "1";
             }
          } catch (Exception e) {
          }
       }
       return state;
    }

    /**
     * Geoデータ状態を取得します。
     * @return "0"：停止中、"1"：動作中
     */
    protected final String getGeoareaStarted() {
       String state = "0";

       if (context != null) {
          try {
             boolean isStarted = ServiceState.isGeoAreaStarted(context);
             if (isStarted) {
                state = "1";
             }
          } catch (Exception e) {
          }
       }
       return state;
    }

    /**
     * Wi-Fi状態を取得します。
     * @return "0"：停止中、"1"：動作中
     */
    protected final String getWifiStarted() {
       String state = "0";

       if (context != null) {
          try {
             boolean isStarted = ServiceState.isWifiStarted(context);
             if (isStarted) {
                state = "1";
             }
          } catch (Exception e) {
          }
       }
       return state;
    }

    /**
     * ネットワーク状態を取得します。
     * @return ネットワーク状態
     */
    protected final String getNetworkState() {
       String result = "0";

       if (context != null) {
          try {
             // The integer from NetworkUtils is sent as its decimal text; a null context or an
             // exception falls back to "0".
             int networkState = NetworkUtils.getNetworkState(context);
             result = String.valueOf(networkState);
          } catch (Exception e) {
          }
       }
       return result;
    }

    /**
    *
    * @return スタックトレース情報
    */
   protected final String getStackTrace() {
      String stackTrace = null;
      // Joins the error name and every non-null frame, writing the literal "%2d" before each
      // frame. With name "E" and frames "a" and "b" the result is "E%2da%2db". A null error name
      // appears as the text "null".
      if (exception != null && exception.getStackTrace() != null) {
         StringBuilder buf = new StringBuilder("");
         buf.append(exception.getErrorName());
         for (StackTraceElement traceElement : exception.getStackTrace()) {
            if (traceElement != null) {
               buf.append("%2d");
               buf.append(traceElement.toString());
            }
         }
         stackTrace = buf.toString();
      }
      return stackTrace;
   }

   /**
   *
   * @return エラーコード
   */
  protected final String getErrorCode() {
     String result = null;
     if (exception != null) {
        // Only a missing exception gives null, which addParams sends as an empty string.
        result = String.valueOf(exception.getErrorCode());
     }
     return result;
  }

  /**
  *
  * @return エラー名
  */
   protected final String getErrorName() {
      String result = null;
      // Unlike getStackTrace(), this method keeps a null error name as null, and addParams then
      // sends it as an empty parameter.
      if (exception != null && exception.getErrorName() != null) {
         result = exception.getErrorName();
      }
      return result;
   }

   /**
   *
   * @return エラーコードの内容
   */
    protected final String getErrorMessage() {
       String result = null;
       if (exception != null) {
          // With an extra message, the exception message and the extra message are joined by a
          // newline, and a null exception message becomes empty first. For example, "timeout" and
          // "retry" give "timeout\nretry", while a null message and "retry" give "\nretry".
          // Without an exception the extra message is dropped and null is returned.
          if (extraMessage != null) {
        	result = new StringBuilder(nullToEmpty(exception.getMessage())).append("\n").append(extraMessage).toString();
          } else {
        	result = exception.getMessage();  
          }
       }
       return result;
    }

}
