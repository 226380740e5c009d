/*
 * Stand-in for Google Mobile Ads' ad request: carries nothing, as no ad is fetched.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
