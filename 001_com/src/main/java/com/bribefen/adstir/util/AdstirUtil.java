/*
 * Holds shared constants for the ad SDK, such as network numbers, a retry count, the API base
 * address, on/off flag values, time spans and a delimiter, and builds the keys under which
 * per-spot data is stored in preferences. Each getPreference…Key method passes its base key to
 * getPreferenceKeyBySpotNo, so values for different spots are kept under separate keys.
 */
package com.bribefen.adstir.util;

public class AdstirUtil {
	public static final String ADSTIR_SDK_VERSION = "1.2.9";
	
	public static final int NETWORK_ADMOB = 2;
	public static final int NETWORK_ADSTA = 3;
	public static final int NETWORK_ADMAKER = 4;
	public static final int NETWORK_ADLANTIS = 5;
    public static final int NETWORK_ADSTIR  = 7;
	public static final int NETWORK_I_MOBILE = 10;
	public static final int NETWORK_AMOAD = 12;
	
	public static final int requestAdRetryNum = 3;
	
	public static String ADSTIR_API_DOMAIN = "http://api.ad-stir.com/";
	
	/**
	 * Integer flag values: 1 stands for on and 0 for off.
	 */
	public final static int ENABLE = 1;
    public final static int DISABLE = 0;
    /**
     * Spans in seconds: 3600 for one hour and 1800 for the weight update span.
     */
    public static int ONE_HOUR_SECOND  = 60 * 60;
    public static int UPDATE_WEIGHTS_SECOND = 30 * 60;
    
    public static String DELIMITER = ":delimiter:";
	
	/**
	 * These base keys are package-private; code outside the package reaches them only through the
	 * public getters below, which add the spot suffix.
	 */
	static final String PREFERENCE_SETTING_SDK_DATA_KEY = "settingSdkData";
    static final String PREFERENCE_WEIGHT_KEY = "distWeiths";
    static final String PREFERENCE_WEIGHT_STATUS_KEY = "distStatus";
    static final String PREFERENCE_PRIORITY_KEY = "distPriority";
    static final String PREFERENCE_SDK_INITIAL_KEY = "initialSdkSettings";
    static final String PREFERENCE_DISTRIBUTION_RESULT_KEY = "distResults";
    public static final String SDK_SETTINGS = "sdkSettings";
    public static final String PREFERENCE_REPORTING_KEY = "reporting";
    
    /**
     * A null spot returns the prefix unchanged; otherwise an underscore and the number are
     * appended. For example, settingSdkData with spot 12 gives settingSdkData_12. Because of the
     * underscore, the unsuffixed key never matches a numbered one.
     */
    static String getPreferenceKeyBySpotNo(String keyPrefix, Integer spotNo) {
    	if (spotNo == null) {
    		return keyPrefix;
    	}
    	StringBuilder builder = new StringBuilder(keyPrefix);
    	builder.append("_").append(spotNo);
    	return builder.toString();
    }
    
    public static String getPreferenceSdkInitialKey(Integer spotNo) {
    	return getPreferenceKeyBySpotNo(PREFERENCE_SDK_INITIAL_KEY, spotNo);
    }

    public static String getPreferenceSettingSdkDataKey(Integer spotNo) {
    	return getPreferenceKeyBySpotNo(PREFERENCE_SETTING_SDK_DATA_KEY, spotNo);
    }

    
    
    public static String getPreferenceDistributionResultKey(Integer spotNo) {
    	return getPreferenceKeyBySpotNo(PREFERENCE_DISTRIBUTION_RESULT_KEY, spotNo);
    }

    public static String getPreferenceWeightKey(Integer spotNo) {
    	return getPreferenceKeyBySpotNo(PREFERENCE_WEIGHT_KEY, spotNo);
    }

    public static String getPreferenceWeightStatusKey(Integer spotNo) {
    	return getPreferenceKeyBySpotNo(PREFERENCE_WEIGHT_STATUS_KEY, spotNo);
    }

    public static String getPreferencePriorityKey(Integer spotNo) {
    	return getPreferenceKeyBySpotNo(PREFERENCE_PRIORITY_KEY, spotNo);
    }

}
