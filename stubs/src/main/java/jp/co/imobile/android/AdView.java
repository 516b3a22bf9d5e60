package jp.co.imobile.android;

import android.content.Context;

import standin.StandInAdView;

/**
 * Stand-in for i-mobile's view (the i-mobile SDK can't be had here): shows its media and spot ids.
 */
public class AdView extends StandInAdView {
	private AdView(Context context) {
		super(context, null, "i-mobile");
	}

	public static AdView create(Context context, int mediaId, int spotId) {
		AdView view = new AdView(context);
		view.showId(mediaId + "/" + spotId);
		return view;
	}

	/** The stand-in has nothing to fetch: its line is shown from create on. */
	public void start() {
	}
}
