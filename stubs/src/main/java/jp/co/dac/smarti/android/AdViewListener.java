package jp.co.dac.smarti.android;

/**
 * Stand-in for AdPapri's listener (the AdPapri SDK can't be had here).
 */
public interface AdViewListener {
	void onAdLoaded();

	void onAdNothing();
}
