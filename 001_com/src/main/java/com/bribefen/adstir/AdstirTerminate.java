/*
 * Sends pending result reports when the app shuts down, and all the work happens in the
 * constructor. It reads the app ID and version from the manifest meta-data. Then, for each key
 * stored in the reporting preferences, it turns the key into a spot number and sets that spot's
 * SDK-settings flag to false. It then starts a NoticeOfResultsTask for that spot.
 */
package com.bribefen.adstir;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bribefen.adstir.logic.NoticeOfResultsTask;
import com.bribefen.adstir.util.AdstirUtil;

import java.util.Map;

public class AdstirTerminate {
    private Context context;
    private String TAG = "Terminate";
    private String ADSTIR_APP_ID, ADSTIR_APP_VERSION;

    public AdstirTerminate(Context context){
        this.context = context;
        init();
    }

    public void init(){
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);

            // If the meta-data lookup throws, the catch leaves both IDs null, and the loop below
            // still runs and passes those nulls to each task.
            ADSTIR_APP_ID = appInfo.metaData.getString("ADSTIR_APP_ID");
            ADSTIR_APP_VERSION = appInfo.metaData.getString("ADSTIR_APP_VERSION");

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        SharedPreferences reportingPref = context.getSharedPreferences(AdstirUtil.PREFERENCE_REPORTING_KEY, Context.MODE_PRIVATE);
        Map<String, ?> reportings = reportingPref.getAll();

        for (String reportSpotNoKey : reportings.keySet()){
            try{
                // The key "-1" stands for a view with no spot number and maps to null, while "3"
                // maps to 3. A key such as "abc" throws and is skipped by the catch below.
                Integer spotNo = "-1".equals(reportSpotNoKey) ? null : Integer.valueOf(reportSpotNoKey);
                String settingSdkDataKey = AdstirUtil.getPreferenceSettingSdkDataKey(spotNo);

                SharedPreferences pref = context.getSharedPreferences(settingSdkDataKey, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(AdstirUtil.SDK_SETTINGS, false);
                // commit() writes the flag synchronously, so it is stored before the task for this
                // spot starts.
                editor.commit();

                NoticeOfResultsTask noticeOfResultsTask = new NoticeOfResultsTask(context, ADSTIR_APP_ID, ADSTIR_APP_VERSION, spotNo);
                noticeOfResultsTask.execute();
                Log.d(TAG, "notifiedSelectAdResults.");
            } catch(NumberFormatException e){
                Log.e(TAG, "Convert Integer reportSpotNoKey", e);
            }
        }
    }
}
