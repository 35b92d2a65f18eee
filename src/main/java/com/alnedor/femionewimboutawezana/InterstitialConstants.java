/*
 * Holds the default interstitial request code in a class that cannot be instantiated.
 */
package com.alnedor.femionewimboutawezana;

final class InterstitialConstants
{
    private InterstitialConstants() {}

    static final int DEFAULT_REQUEST_CODE = 1;
}
