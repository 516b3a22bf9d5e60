package com.inmobi.androidsdk;

/**
 * Stand-in for InMobi's request (the InMobi SDK can't be had here).
 */
public class IMAdRequest {
	private boolean testMode;

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	boolean isTestMode() {
		return testMode;
	}
}
