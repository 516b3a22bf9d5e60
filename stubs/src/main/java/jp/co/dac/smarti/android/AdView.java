package jp.co.dac.smarti.android;

import android.content.Context;
import android.util.AttributeSet;

import standin.StandInAdView;

/**
 * Stand-in for AdPapri's view (the AdPapri SDK can't be had here), inflated from the app's layout:
 * shows the spotId that the layout gives it and answers loadAd with onAdLoaded, or onAdNothing
 * when it has none.
 */
public class AdView extends StandInAdView {
	private final String spotId;
	private AdViewListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs, "AdPapri");
		spotId = attrs == null ? null : attrs.getAttributeValue(null, "spotId");
		showId(spotId);
	}

	public void setAdViewListener(AdViewListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		answer(spotId, () -> {
			if (listener != null) {
				listener.onAdLoaded();
			}
		}, () -> {
			if (listener != null) {
				listener.onAdNothing();
			}
		});
	}

	public void showAd() {
		setVisibility(VISIBLE);
	}

	public void cancel() {
		cancelAnswers();
	}
}
