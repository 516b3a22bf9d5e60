/*
 * Downloads per-network weights and priorities for an app and ad spot into three per-spot
 * preference stores keyed by network id, which ChooseSdk reads: weight, priority and a stock-over
 * flag. setParams and setSpotNo must be called before request, which builds its URL and store
 * names from those fields. Downloaded values replace the stored ones only when a replacement is
 * due: every stored network has been flagged through stockOver, the stores are empty, or init was
 * called. Otherwise the response is parsed and then discarded.
 */
package com.bribefen.adstir.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bribefen.adstir.util.AdstirUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class Weights extends Base {
	private final String TAG = "Weights";
	private final int HTTP_OK = 200;
	
	/**
	 * The number of stored weights that are stock over, counted by stockOver. When every one is,
	 * the next request stores the downloaded weights afresh.
	 */
	private int stockOverCheck;
	/**
	 * Recomputed at the start of each request; decides whether this response replaces the stores.
	 */
	private boolean initCheck = false;
	/**
	 * Set by init and cleared only when a replacement actually happens.
	 */
	private boolean isFirst;
	
	private String appId;
	private Integer spotNo;
	
	public Weights(Context context) {
		this.context = context;
	}
	
	public void request() {
		//preference
		SharedPreferences pref = context.getSharedPreferences(AdstirUtil.getPreferenceWeightKey(spotNo), Context.MODE_PRIVATE);
		SharedPreferences statusPref = context.getSharedPreferences(AdstirUtil.getPreferenceWeightStatusKey(spotNo),Context.MODE_PRIVATE);
		SharedPreferences priorityPref = context.getSharedPreferences(AdstirUtil.getPreferencePriorityKey(spotNo), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		SharedPreferences.Editor statusEditor = statusPref.edit();
		SharedPreferences.Editor priorityEditor = priorityPref.edit();
		//stockOverCheck判定
		if(this.stockOverCheck == pref.getAll().size()){
			this.initCheck = true;
		}
		else if(this.isFirst){
			this.initCheck = true;
		}
		else{
			this.initCheck = false;
		}
		//reqUrl
        Locale locale = Locale.getDefault();
		// If setParams was not called, appId is formatted as "null" in the URL. The default locale
		// is sent in its toString form.
		StringBuilder reqUrlSb = new StringBuilder(String.format("%sweight/?app_id=%s&ver=%s&locale=%s", AdstirUtil.ADSTIR_API_DOMAIN, appId, AdstirUtil.ADSTIR_SDK_VERSION, locale));
		if (spotNo != null) {	
			reqUrlSb.append("&ad_spot_no=").append(String.valueOf(spotNo));	
		}
        String reqUrl = reqUrlSb.toString();
		HttpGet request = new HttpGet(reqUrl);
		DefaultHttpClient client = new DefaultHttpClient();
		// ConnectionTimeout
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 2000);
        HttpConnectionParams.setSoTimeout(params, 2000);
        
        Log.i(TAG, "requestUrl = " + reqUrl);
		try {
			HttpResponse response = client.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode == HTTP_OK) {
				Log.i("weights","requestOK");
				// レスポンス読み込み
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				InputStreamReader reader = new InputStreamReader(inputStream);
				BufferedReader bufReader = new BufferedReader(reader);
			    //受け取ったレスポンスを文字列に変換
			    StringBuilder strBuilder = new StringBuilder();
			    // Only the first line of the body is parsed, so the JSON has to come on one line.
			    strBuilder.append(bufReader.readLine());
			    //パース
			    JSONObject json = new JSONObject(strBuilder.toString());
			    JSONArray data = json.getJSONArray("data");
			    //JSONArrayの数を取得
			    int dataCount = data.length();
			    strBuilder.delete(0, responseCode);
			    Log.i(TAG,"dataCount = " + dataCount);
			    //Preferenceに登録する
			    if(! (dataCount == 0) && this.initCheck){
			    	// All three stores are cleared together, so no weight, flag or priority
			    	// survives for a network missing from the response.
			    	editor.clear();
			    	statusEditor.clear();
			    	priorityEditor.clear();
			    	this.isFirst = false;
					Log.i(TAG,"Preferences Init");
			    	for(int i = 0; i < dataCount; ++i){
			    		//parseJsonをSharedPreferencesに格納
			    		JSONObject info = data.getJSONObject(i);
			    		String weight = info.getString("weight");
			    		String sdk_id = info.getString("sdk_id");
			    		String priority = info.getString("priority");
			    		editor.putString(sdk_id, weight);
			    		// Each downloaded network starts with its stock-over flag cleared, so
			    		// ChooseSdk considers it again.
			    		statusEditor.putBoolean(sdk_id, true);
			    		priorityEditor.putString(sdk_id, priority);
			    		editor.commit();
						statusEditor.commit();
						priorityEditor.commit();
			    		}
			    	
			    }
			}
		}catch(Exception e){
			Log.e(TAG, "Exception", e);
		}
		client.getConnectionManager().shutdown();
 	}
	
	/**
	 * パラメータセット
	 * @param appId
	 */
	public void setParams(String appId) {
		this.appId = appId;
	}
	
	public void setSpotNo(Integer spotNo) {
		this.spotNo = spotNo;
	}
	
	/**
	 * Flags one network as stock over, which ChooseSdk then skips, and recounts the flagged
	 * networks among the stored weights. For example, with weights for 2 and 5, stockOver("2")
	 * gives 1 and then stockOver("5") gives 2, so the next request replaces the stores.
	 */
	public void stockOver(String sdkId){
		Log.i(TAG,"StockOver.");
		//preference
		Log.i(TAG,"preferencesKey = " + AdstirUtil.getPreferenceWeightStatusKey(spotNo));
		SharedPreferences statusPref = context.getSharedPreferences(AdstirUtil.getPreferenceWeightStatusKey(spotNo),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = statusPref.edit();
		editor.putBoolean(sdkId, false);
		editor.commit();
		SharedPreferences pref = context.getSharedPreferences(AdstirUtil.getPreferenceWeightKey(spotNo), Context.MODE_PRIVATE);
		Map<String,?> prefWeights = pref.getAll();
		this.stockOverCheck = 0;
		for(String key : prefWeights.keySet()){
			// A network with no stored flag counts as not stock over, matching ChooseSdk's default
			// of true.
			if(!statusPref.getBoolean(key, true)){
				this.stockOverCheck++;
			}
			Log.i(TAG,"StockOverCheck " + key + " = "+statusPref.getBoolean(key, true));
		}
	}
	
	//次回リクエストで設定を初期化するためのフラグ
	public void init(){
		// Makes the next request replace the stores with whatever non-empty data it downloads.
		this.isFirst = true;
	}
}
