/*
 * Unlike nend's SDK view, this view loads no ad and only shows the spot id and API key.
 */
package net.nend.android;

import android.content.Context;

import standin.StandInAdView;

/**
 * Stand-in for nend's view (the nend SDK can't be had here): shows its spot id and API key.
 */
public class NendAdView extends StandInAdView {
	public NendAdView(Context context, int spotId, String apiKey) {
		super(context, null, "nend");
		showId(spotId + "/" + apiKey);
	}
}
