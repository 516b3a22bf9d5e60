package jp.co.cyberagent;

import android.content.Context;

import standin.StandInAdView;

/**
 * Stand-in for AMoAd's view (the AMoAd SDK can't be had here): shows its sid.
 */
public class AMoAdView extends StandInAdView {
	public AMoAdView(Context context) {
		super(context, null, "AMoAd");
	}

	public void setSid(String sid) {
		showId(sid);
	}

	/** The stand-in does not rotate ads. */
	public void setInterval(int interval) {
	}

	/** The stand-in has nothing to fetch: its line is shown from setSid on. */
	public void requestFreshAd() {
	}
}
