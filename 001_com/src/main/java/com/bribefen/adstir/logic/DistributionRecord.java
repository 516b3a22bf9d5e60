/*
 * Counts one impression per construction in a per-spot result store that NoticeOfResults later
 * reports and clears. The key joins the network id with the seconds value of local midnight, and
 * the spot is also flagged in a shared reporting store.
 */
package com.bribefen.adstir.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bribefen.adstir.util.AdstirUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DistributionRecord extends Base {
	private final String TAG = "DistributionRecord";
	private final String sdk_id;
	private final Integer spotNo;
	private String unixTime;
	
	public DistributionRecord(Context context, String sdk_id, Integer spotNo) {
		this.sdk_id = sdk_id;
		this.spotNo = spotNo;
		this.context = context;
		// Recording happens in the constructor, so creating an instance is itself the count.
		recording();
	}
	
	/**
	 * 配信成功記録
	 *  インプレッション記録
	 */
	public void recording() {
		//インプレッション記録
		SharedPreferences pref = context.getSharedPreferences(AdstirUtil.getPreferenceDistributionResultKey(spotNo), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		// 配信した日付(0時)を取得
		Date dt = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String today = format.format(dt);
		try {
			// Formatting to yyyyMMdd and parsing back drops the time of day in the default time
			// zone, so all impressions of one local day share a key.
			Date fDate = format.parse(today);
			unixTime = Long.toString(fDate.getTime() / 1000L);
		} catch(Exception e) {
			Log.e(TAG, "Exception", e);
		}
		// If parsing failed, unixTime is still null and the key ends in ":null".
		String key = String.format("%s:%s", sdk_id, unixTime);
		int currentImpression = pref.getInt(key, 0);
		currentImpression++;
		editor.putInt(key, currentImpression);
		editor.commit();
		
		//チェックリスト作成
		SharedPreferences reportingPref = context.getSharedPreferences(AdstirUtil.PREFERENCE_REPORTING_KEY, Context.MODE_PRIVATE);
		// A null spot number is stored as "-1"; the flag is written only the first time per spot.
		String spotNoKey = String.valueOf(spotNo == null ? -1 : spotNo);
		if(!(reportingPref.contains(spotNoKey))){
			SharedPreferences.Editor reportingEdit = reportingPref.edit();
			reportingEdit.putBoolean(spotNoKey, true);
			reportingEdit.commit();
		}
	}
}
