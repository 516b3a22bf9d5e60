/*
 * Sample activity that embeds an AdstirView without a spot number in its main layout. It has two
 * buttons: one only logs clicks, and the other runs AdstirTerminate. AdstirTerminate also runs
 * from onDestroy.
 */
package com.bribefen.adstir;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class AdstirsdkActivity extends Activity {
	private String TAG = "AdstirSDKActivity";
	public static Activity context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		// The one-argument constructor passes a null spot number, so this view's preferences use
		// the no-spot key.
		AdstirView adstirView = new AdstirView(this);
		mainLayout.addView(adstirView);


		Button button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "clicked.");
			}
		});

        Log.e(TAG,"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAADDDDDDDDDDDDDDDS");

        Button terminate = (Button) findViewById(R.id.button2);
        terminate.setText("終了(のときに呼ばれるメソッド実行)");
        terminate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating the object is enough, because the AdstirTerminate constructor sends the
                // reports.
                new AdstirTerminate(AdstirsdkActivity.this);
            }
        });

        Log.e(TAG,"EDDEDEDEDEEEEEEEEee@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestory");
        // This runs the same reporting again, so clicking the button and then leaving the activity
        // reports twice.
        new AdstirTerminate(AdstirsdkActivity.this);
    }
}
