// Stand-in for Google Mobile Ads (not served): names the network whose extras an AdRequest carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
