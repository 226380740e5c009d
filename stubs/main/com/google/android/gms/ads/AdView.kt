/*
 * Stand-in for Google Mobile Ads' banner: a plain gray box with a word on it; loading an ad only
 * keeps the request, as no ad is fetched.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    var request: AdRequest? = null
        private set

    init {
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.DKGRAY)
        gravity = Gravity.CENTER
        text = "AD"
    }

    fun loadAd(request: AdRequest) {
        this.request = request
    }
}
