/*
 * Callback pair through which an RTBView reports an ad fill or failure.
 */
package com.bribefen.adstir.rtb;

public interface RTBListener {
	void onReceived();
	void onFailed();
}
