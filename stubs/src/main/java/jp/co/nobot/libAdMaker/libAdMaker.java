package jp.co.nobot.libAdMaker;

import android.content.Context;

import standin.StandInAdView;

/**
 * Stand-in for AdMaker's view (the AdMaker SDK can't be had here): shows its site and zone ids and
 * answers start with onReceiveAdMaker, or onFailedToReceiveAdMaker when the site id is empty.
 */
public class libAdMaker extends StandInAdView {
	public String siteId;
	public String zoneId;
	private AdMakerListener listener;

	public libAdMaker(Context context) {
		super(context, null, "AdMaker");
	}

	/** The stand-in fetches nothing from the ad URL. */
	public void setUrl(String url) {
	}

	public void setAdMakerListener(AdMakerListener listener) {
		this.listener = listener;
	}

	public void start() {
		showId(siteId + "/" + zoneId);
		answer(siteId, () -> {
			if (listener != null) {
				listener.onReceiveAdMaker();
			}
		}, () -> {
			if (listener != null) {
				listener.onFailedToReceiveAdMaker();
			}
		});
	}
}
