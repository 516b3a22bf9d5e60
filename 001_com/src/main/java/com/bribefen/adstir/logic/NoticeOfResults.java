/*
 * Reports the impression counts stored by DistributionRecord to the report endpoint and deletes
 * the ones the server accepts. notified first reads every "sdkId:date" key in the spot's result
 * store and groups the counts by date. It then sends one form-encoded POST per date, with the
 * counts as a JSON "data" string, and removes that date's keys only on HTTP 200. Dates that fail
 * or are rejected stay stored and are sent again by a later call. One HTTP client serves all posts
 * and is shut down at the end.
 */
package com.bribefen.adstir.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bribefen.adstir.util.AdstirUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeOfResults extends Base{
	private final String TAG = "NoticeOfResults";
	private final String app_id;
	private final String ver;
	private final Integer spotNo;
	private final int HTTP_OK = 200;
	
	public NoticeOfResults(Context context, String app_id, String ver, Integer spotNo) {
		this.app_id = app_id;
		this.ver = AdstirUtil.ADSTIR_SDK_VERSION;
		this.spotNo = spotNo;
		this.context = context;
	}
	
	public void notified(){
		//SharedPreferences 初期化
		SharedPreferences pref = context.getSharedPreferences(AdstirUtil.getPreferenceDistributionResultKey(spotNo), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
	    
		//日付ごとにreportする情報を仕分け {日付: {sdk_id:impression}}
		Map<String, ?> keys = pref.getAll();
		// Maps each date to a map from network id to count as text. For example, keys "2:D"=5,
		// "3:D"=1 and "2:E"=4 give {D: {2:"5", 3:"1"}, E: {2:"4"}} and two posts.
		Map<String, Map<String, String>> map4Date = new HashMap<String, Map<String, String>>();
		
		for (String key : keys.keySet()) {
			String[] keyArray = key.split(":");
			//要素が2つ未満のキーは不正として消す
			int keyArrayCount = keyArray.length;
			// Keys without a colon cannot be grouped and are deleted right away.
			if (keyArrayCount < 2) {
				editor.remove(key);
				editor.commit();
				continue;
			}
			// Only the first two colon-separated parts are used; any further parts are ignored
			// here.
			String sdk_id = keyArray[0];
			String resultDate = keyArray[1];
			//impressionの数を取得
			int impression = pref.getInt(key, 0);
			String impressionStr = Integer.toString(impression);
			if (map4Date.containsKey(resultDate)) {
				Map<String, String> alreadyHash = map4Date.get(resultDate);
				alreadyHash.put(sdk_id, impressionStr);
				map4Date.put(resultDate, alreadyHash);
			} else {
				Map<String, String> newHash = new HashMap<String, String>();
				newHash.put(sdk_id, impressionStr);
				map4Date.put(resultDate, newHash);
			}
		}
		
		DefaultHttpClient client = new DefaultHttpClient();
        //ConnectionTimeout
        HttpParams httpparams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpparams, 2000);
        HttpConnectionParams.setSoTimeout(httpparams, 2000);
        String reqUrl = String.format("%sreport/", AdstirUtil.ADSTIR_API_DOMAIN);
        
        for (String notifyDate : map4Date.keySet()) {
        	JSONObject bodyMap = new JSONObject();
	        Map<String, String> resultMap = map4Date.get(notifyDate);
	        JSONArray dataArray = new JSONArray();
	        ArrayList<String> sdkList = new ArrayList<String>();
	        for (String notifySdkId : resultMap.keySet()) {
	            String imp = resultMap.get(notifySdkId);
	            
	            try {
	            	JSONObject jBody = new JSONObject();
	            	jBody.put("sdk_id", notifySdkId);
	            	jBody.put("impression", imp);
	            	dataArray.put(jBody);
	            } catch (JSONException e) {
	            	Log.e(TAG, "JSONException", e);
	            }
	            // Rebuilds each key as it was recorded, so this list deletes exactly the counts
	            // this post covered.
	            sdkList.add(String.format("%s:%s", notifySdkId, notifyDate));
	        }
	        
	        try {
        		bodyMap.put("data", dataArray);
        	} catch (JSONException e) {
        		Log.e(TAG, "JSON Save Data Exception", e);
        	}
	        HttpPost request = new HttpPost(reqUrl);
	
	        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("Content-Type", "application/json; charset=UTF-8"));
	        params.add(new BasicNameValuePair("data", bodyMap.toString()));
	        // The date field carries the key's date part as stored, which is the seconds value of
	        // local midnight as text.
	        params.add(new BasicNameValuePair("date", notifyDate));
	        params.add(new BasicNameValuePair("ver", this.ver));
	        params.add(new BasicNameValuePair("app_id", this.app_id));
	        if (this.spotNo != null) {	
	            params.add(new BasicNameValuePair("ad_spot_no", this.spotNo.toString()));
	        }

	        try {
	        	Log.d(TAG, "Report API URL: " + reqUrl);
				Log.d(TAG, params.toString());
	        	request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	        	
		        HttpResponse response = client.execute(request);
		        int responseCode = response.getStatusLine().getStatusCode();
		        // Reading the body to its end frees the client's connection for the next date.
		        EntityUtils.consume(response.getEntity());
		        
		        // Only a 200 deletes keys. Any other code or an exception keeps them, so they are
		        // sent again on the next call.
		        if(responseCode == HTTP_OK){
		        	int sdkCount = sdkList.size();
		        	for (int i = 0; i < sdkCount; i++) {
		        		String removeKey = sdkList.get(i);
		        		editor.remove(removeKey);
		        		editor.commit();
		        		Log.i(TAG, String.format("remove preference data, spotNo: %s, key: %s", spotNo, removeKey));
		        	}
		        } else {
		        	Log.w(TAG, "Report API Warning. response code=" + responseCode);
		        }
	        } catch (Exception e) {
	        	Log.e(TAG, "Report API Exception", e);
	        }
        }
        // The shutdown comes after the loop, so all dates share one client and its connections.
        client.getConnectionManager().shutdown();
	}
}
