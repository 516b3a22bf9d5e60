package com.google.ads.mediation;

/**
 * Stand-in for AdMob's MediationAdRequest (the AdMob SDK can't be had here): the request that
 * mediation hands to a custom event; the custom events here read nothing from it.
 */
public class MediationAdRequest {
}
