/*
 * Adapts Mediba ad callbacks to a generic InvocationHandler: each overridden MasAdListener
 * callback passes its own name as a string to the handler, which tells events apart by that string
 * alone.
 */
package com.bribefen.adstir.bridge.medibaad;

import java.lang.reflect.InvocationHandler;

import mediba.ad.sdk.android.openx.MasAdListener;

public class Adstir2MedibaAdListener extends MasAdListener {

	private InvocationHandler listener;

	/**
	 * Events arriving before a handler is set are dropped, because invoke skips a null handler.
	 */
	public void setAdListener(InvocationHandler listener) {
		this.listener = listener;
	}
	
	// Forwards the event name to the handler in the proxy argument; handler errors are ignored
	private void invoke(String methodName) {
		if(listener != null)
			try { listener.invoke(methodName, null, null); } catch(Throwable e) {}
	}
	
	@Override
	public void onReceiveAd() {
		invoke("onReceiveAd");
	}

	@Override
	public void onReceiveRefreshedAd() {
		invoke("onReceiveRefreshedAd");
	}

	@Override
	public void onFailedToReceiveAd() {
		invoke("onFailedToReceiveAd");
	}

	@Override
	public void onFailedToReceiveRefreshedAd() {
		invoke("onFailedToReceiveRefreshedAd");
	}

}
