package mediba.ad.sdk.android.openx;

/**
 * Stand-in for Mediba's MasAdListener (the Mediba SDK can't be had here): the callbacks that a
 * MasAdView makes; each does nothing unless a subclass overrides it.
 */
public abstract class MasAdListener {
	public void onReceiveAd() {
	}

	public void onReceiveRefreshedAd() {
	}

	public void onFailedToReceiveAd() {
	}

	public void onFailedToReceiveRefreshedAd() {
	}
}
