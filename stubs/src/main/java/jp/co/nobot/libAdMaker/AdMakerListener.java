package jp.co.nobot.libAdMaker;

/**
 * Stand-in for AdMaker's listener (the AdMaker SDK can't be had here).
 */
public interface AdMakerListener {
	void onReceiveAdMaker();

	void onFailedToReceiveAdMaker();
}
