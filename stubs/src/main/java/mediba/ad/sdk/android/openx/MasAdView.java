package mediba.ad.sdk.android.openx;

import android.content.Context;

import standin.StandInAdView;

/**
 * Stand-in for Mediba's view (the Mediba SDK can't be had here): shows its auID and answers start
 * with onReceiveAd, or onFailedToReceiveAd when the auID is empty.
 */
public class MasAdView extends StandInAdView {
	private String auid;
	private MasAdListener listener;

	public MasAdView(Context context) {
		super(context, null, "Mediba");
	}

	public void setAuid(String auid) {
		this.auid = auid;
		showId(auid);
	}

	public void setAdListener(MasAdListener listener) {
		this.listener = listener;
	}

	public void start() {
		answer(auid, () -> {
			if (listener != null) {
				listener.onReceiveAd();
			}
		}, () -> {
			if (listener != null) {
				listener.onFailedToReceiveAd();
			}
		});
	}
}
