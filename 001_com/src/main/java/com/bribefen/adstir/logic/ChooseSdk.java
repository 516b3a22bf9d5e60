/*
 * Picks one ad network id for a view's ad spot from three per-spot preference stores keyed by
 * network id: weights, priorities and stock-over flags. Only ids whose adapter is reported present
 * (value 1) and not flagged stock over take part. Ids with a weight from 1 to 100 go into a
 * weighted random draw. When none qualify, ids with weight 0 and a priority other than "0" or
 * "null" are ranked by priority string. The pick goes into the static CHOOSE_ID, which
 * getChooseSDKId returns.
 */
package com.bribefen.adstir.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bribefen.adstir.AdstirView;
import com.bribefen.adstir.adapters.AdapterBase;
import com.bribefen.adstir.util.AdstirUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class ChooseSdk extends Base {
	private static final String TAG = ChooseSdk.class.getSimpleName();
	
	private AdstirView view;
	/**
	 * Stays "0" when no id qualifies, and that "0" is then published as the choice.
	 */
	private String selectionSDK = "0";
	/**
	 * Static, so it holds the pick of the most recent execute across all instances.
	 */
	public static String CHOOSE_ID;
	
	public ChooseSdk(Context context, AdstirView view) {
		this.context = context;
		this.view = view;
	}
	
	public void execute() {
		Map<Integer, Integer> existMap =
		    AdapterBase.getAdapterExist(this.view);
		
		SharedPreferences pref = this.context.getSharedPreferences(AdstirUtil.getPreferenceWeightKey(view.getSpotNo()), Context.MODE_PRIVATE);
		SharedPreferences pPref = this.context.getSharedPreferences(AdstirUtil.getPreferencePriorityKey(view.getSpotNo()), Context.MODE_PRIVATE);
		
		Map<String,?> prefWeights = pref.getAll();
		Map<String,String> weights = new HashMap<String,String>();
		ArrayList<String> sdkIds = new ArrayList<String>();
		// Keyed by priority string, so a later id with the same priority replaces an earlier one.
		// Order is lexicographic: "1", "10", "2".
		TreeMap<String,String> selectWithPriorityMap = new TreeMap<String, String>();
		SharedPreferences statusPref = this.context.getSharedPreferences(AdstirUtil.getPreferenceWeightStatusKey(view.getSpotNo()),Context.MODE_PRIVATE);
		Log.i(TAG,"preferencesKey = " + AdstirUtil.getPreferenceWeightStatusKey(view.getSpotNo()));
		Log.i(TAG,"SpotNo = " + view.getSpotNo());
		for(String key : prefWeights.keySet()){
			Log.i(TAG,"StockOverCheck " + key + " = "+statusPref.getBoolean(key, true));
		}
		for(String key : prefWeights.keySet()) {
			// A null presence map skips every id, so the later lookups in the priority branch only
			// run on a non-null map.
			if(existMap == null || existMap.get(Integer.valueOf(key)).intValue() != 1){
				continue;
			}
			String weight = prefWeights.get(key).toString();
			
			// weightを数値化
			int weightValue = Integer.valueOf(weight);
			if(!statusPref.getBoolean(key, true)){
				Log.i(TAG,"StockOverCheck");
				continue;
			}

			//weightが0以上100以下の場合
			if (100 >= weightValue && weightValue >= 0) {
				//weightが0の場合
				if(weightValue == 0){
					//priorityを取得
					String priority = pPref.getString(key, "0");
					Log.i(TAG,"priority = " + priority);
					//在庫無しチェック
					if(statusPref.getBoolean(key, true) && !(priority.equals("0")) 
						 && !(priority.equals("null"))){
						selectWithPriorityMap.put(priority, key);
					}
				}
				//weightの数だけ広告配信先選択先のリストに登録
				else{
					// One list slot per weight point: weight 30 for id "2" and 70 for id "5" give
					// 100 slots, so nextInt(100) picks "2" in 30 of 100 cases.
					for (int i = 0; weightValue > i; i++) {
						sdkIds.add(key);
					}
					//登録されたsdkidとweightの組合せをMapへ格納
					weights.put(key, weight);
				}	
			}
		}
		int cnt = sdkIds.size();
		//配信先があるかチェック
		if(cnt == 0) {
			//プライオリティによる選定
			if (!selectWithPriorityMap.isEmpty()) {
				Log.d(TAG, "select with priority.");
				SharedPreferences.Editor pEditor = pPref.edit();
				pEditor.clear();
				int counter = 0;
				// The first priority in string order whose adapter exists is selected; every
				// priority is stored again.
				for(String sPriority : selectWithPriorityMap.keySet()){
                    String v = selectWithPriorityMap.get(sPriority);
                    
                    // counter lets only the first qualifying priority win; every later entry goes
                    // through the else branch.
                    if (counter == 0 && existMap.get(Integer.valueOf(v)).intValue() == 1) {
                    	this.selectionSDK = v;
                        counter++;
                        pEditor.putString(v, sPriority);
                    } else {
                        pEditor.putString(v, sPriority);
                    }
				}
			}
		} 
		else if(cnt > 0) {
			Log.d(TAG,"select with weight.");
		    Random rand = new Random();
		    this.selectionSDK = sdkIds.get(rand.nextInt(cnt));
			Log.d(TAG, "selected sdk=" + selectionSDK);
		} else {
			Log.d(TAG,"select target sdk is none.");
		}
		CHOOSE_ID = this.selectionSDK;
	}
	
	public static String getChooseSDKId () {
		return CHOOSE_ID;
	}
}
