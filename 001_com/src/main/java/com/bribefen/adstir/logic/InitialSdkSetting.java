/*
 * Downloads per-network setup values for an app and an optional ad spot, and stores them in a
 * per-spot preference store keyed by network id. The constructor runs the whole request at once on
 * the calling thread. The response is one JSON object whose "data" array holds one object per
 * network. For each listed network id the needed fields are read and, when there are several,
 * joined with the delimiter into one string. Errors are only logged, so the store keeps whatever
 * was written before a failure.
 */
package com.bribefen.adstir.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bribefen.adstir.util.AdstirUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitialSdkSetting extends Base{
	private final String TAG = "InitialSdkSetting";
	private final String app_id;
	private final Integer spotNo;
	private final int HTTP_OK = 200;
	
	public InitialSdkSetting(Context context, String app_id, Integer spotNo) {
		this.app_id = app_id;
		this.spotNo = spotNo;
		this.context = context;
		
		execute();
	}
	
	public void execute() {
		//request
		StringBuilder reqUrlSb = new StringBuilder(String.format("%sinitial/?app_id=%s&ver=%s", AdstirUtil.ADSTIR_API_DOMAIN, app_id, AdstirUtil.ADSTIR_SDK_VERSION));
		if (spotNo != null) {
			reqUrlSb.append("&ad_spot_no=").append(spotNo);
		}
		String reqUrl = reqUrlSb.toString();
		Log.i("InitialSdkSettinghttprequest",reqUrl);
		DefaultHttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(reqUrl);
        HttpParams params = client.getParams();
        // Connecting and waiting for data each give up after 2000 ms, and a timeout lands in the
        // generic catch.
        HttpConnectionParams.setConnectionTimeout(params, 2000);
        HttpConnectionParams.setSoTimeout(params, 2000);
        String delimiter = AdstirUtil.DELIMITER;
        try {
			HttpResponse response = client.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode == HTTP_OK) {
				Log.i("InitialSDKSetting","requestOK");
				// プリファレンス宣言
				SharedPreferences pref = context.getSharedPreferences(AdstirUtil.getPreferenceSdkInitialKey(spotNo), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				
				HttpEntity entity = response.getEntity();
				InputStreamReader reader = new InputStreamReader(entity.getContent());
				BufferedReader bufReader = new BufferedReader(reader);
			    StringBuilder strBuilder = new StringBuilder();
			    // Only the first line of the body is read, so the JSON has to arrive on one line.
			    // An empty body appends "null", which fails to parse and is logged as a
			    // JSONException.
			    strBuilder.append(bufReader.readLine());
			    JSONObject json = new JSONObject(strBuilder.toString());
			    JSONArray data = json.getJSONArray("data");
			    int dataCount = data.length();
			    // An empty array leaves the stored values untouched. A non-empty one clears them
			    // first, so networks absent from the response are dropped.
			    if(dataCount != 0){
			    	editor.clear();
				    for (int i = 0; i < dataCount; i++) {
				    	JSONObject dataPerSdk = data.getJSONObject(i);
			             String sdkId = dataPerSdk.getString("sdk_id");
			             String putValue = "";
			             // A non-numeric sdk_id throws NumberFormatException into the generic
			             // catch and ends the loop. The clear and any entries committed before it
			             // stay applied.
			             switch(Integer.valueOf(sdkId)){
			                case 2:
			                	putValue = dataPerSdk.getString("adUnitID");
			                    break;
			                case 3:
			                    putValue = String.format("%s%s%s", dataPerSdk.getString("ADSTA_MEDIA_ID"), delimiter,
			                            dataPerSdk.getString("ADSTA_SLOT_ID"));
			                    break;
			                case 4:
			                    String siteId  = dataPerSdk.getString("SiteID");
			                    String zoneId  = dataPerSdk.getString("ZoneID");
			                    String adUrl    = dataPerSdk.getString("AdUrl");
			                    // For id 4 the value is siteId, zoneId and adUrl in that order,
			                    // separated by two delimiters.
			                    putValue = String.format("%s%s%s%s%s", siteId, delimiter, zoneId, delimiter, adUrl);
			                    break;
			                case 5:
			                	putValue  = dataPerSdk.getString("publisherID");
			                    break;
			                case 9:
			                    putValue = String.format("%s%s%s", dataPerSdk.getString("spotID"), delimiter,
			                            dataPerSdk.getString("apiKey"));
			                    break;
			                case 10:
			                    putValue = String.format("%s%s%s", dataPerSdk.getString("mediaId"), delimiter,
			                            dataPerSdk.getString("spotId"));
			                    break;
			                case 12:
			                    putValue = dataPerSdk.getString("SID");
			                    break;
			                case 15:
			                    putValue = dataPerSdk.getString("appID");
			                    break;
			                case 26:
			                    putValue = dataPerSdk.getString("auID");
			                    break;
			                // Ids not listed still get an entry, holding the empty string.
			                default:
			                    break;
			             }
			             if (sdkId == null) {
			             	Log.e(TAG, "sdk_id is blank.");
			             } else {
			            	 editor.putString(sdkId, putValue);
			            	 // Each entry is committed at once, so a later failure does not undo
			            	 // earlier ones.
			            	 editor.commit();
			             }
			       }
			    }
			}
        } catch (JSONException e) {
        	Log.e(TAG, "JSONException. ", e);
        } catch (Exception e) {
        	Log.e(TAG, "Failed HttpRequest. ", e);
        }			
        // Runs after both success and caught errors, releasing the client's connections.
        client.getConnectionManager().shutdown();
	}
}
