package jp.Adlantis.Android;

import android.content.Context;

import standin.StandInAdView;

/**
 * Stand-in for Adlantis's view (the Adlantis SDK can't be had here): shows its publisher id.
 */
public class AdlantisView extends StandInAdView {
	public AdlantisView(Context context) {
		super(context, null, "Adlantis");
	}

	public void setPublisherID(String publisherId) {
		showId(publisherId);
	}
}
