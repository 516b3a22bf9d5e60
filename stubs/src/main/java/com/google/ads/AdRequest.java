package com.google.ads;

/**
 * Stand-in for AdMob's AdRequest (the AdMob SDK can't be had here): the request that loadAd takes;
 * the adapter sets nothing on it.
 */
public class AdRequest {
}
