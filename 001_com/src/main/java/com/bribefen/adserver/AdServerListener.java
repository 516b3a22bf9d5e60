/*
 * Receives the outcome of each ad request cycle: an ad was shown, or none was.
 */
package com.bribefen.adserver;

public interface AdServerListener {

    public void onReceived();
    public void onFailed();

}
