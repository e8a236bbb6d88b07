/* Stand-in for Google Mobile Ads, which no registry here serves: only the members the app calls; no ad ever loads. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
