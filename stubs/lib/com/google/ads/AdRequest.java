package com.google.ads;

/*
 * Plain stand-in for the AdMob library's AdRequest, not the real library; written from the app's
 * calls. It carries nothing.
 */
public class AdRequest {
}
