/*
 * Copies a loaded Google NativeAd into the unified mapper fields that the mediation layer reads.
 * The constructor copies the extras and every text, rating or store field that is non-null. It
 * builds an icon only when both a drawable and a uri exist. It then fills the media view and the
 * AdChoices view from the first image or text available, and leaves click and impression tracking
 * to the Google SDK rather than handling them in this mapper.
 */
package com.adsdk.core

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAd

class AdmobNativeAdMapper(nativeAd: NativeAd, context: Context) : UnifiedNativeAdMapper() {
    private val context: Context = context

    init {
        this.extras = nativeAd.extras

        val headline = nativeAd.headline
        if (headline != null) {
            this.headline = headline
        }

        val body = nativeAd.body
        if (body != null) {
            this.body = body
        }

        val callToAction = nativeAd.callToAction
        if (callToAction != null) {
            this.callToAction = callToAction
        }

        // The icon is skipped entirely if either its drawable or its uri is null, because
        // AdmobNativeImage needs both.
        if(nativeAd.icon != null) {
            val drawable = nativeAd.icon!!.drawable
            val uri = nativeAd.icon!!.uri
            if(drawable != null && uri != null) {
                this.icon = AdmobNativeImage(drawable, uri, nativeAd.icon!!.scale)
            }
        }

        val starRating = nativeAd.starRating
        if(starRating != null) {
            this.starRating = starRating
        }

        val advertiser = nativeAd.advertiser
        if(advertiser != null) {
            this.advertiser = advertiser
        }

        val price = nativeAd.price
        if(price != null) {
            this.price = price
        }

        val store = nativeAd.store
        if(store != null) {
            this.store = store
        }

        populateMediaView(nativeAd)
        populateAdChoices(nativeAd)

        overrideClickHandling = false
        overrideImpressionRecording = false
    }

    // Prefers the first AdChoices image, falling back to the AdChoices text.
    fun populateAdChoices(ad: NativeAd) {
        @Suppress("DEPRECATION")
        val adChoicesText = ad.adChoicesInfo?.text
        val images = ad.adChoicesInfo?.images
        // If the first image has no drawable, nothing is set and the text is not tried as a
        // fallback.
        if(!images.isNullOrEmpty()) {
            val imageView = ImageView(this.context)
            val drawable = images[0].drawable
            drawable?.let {
                imageView.setImageDrawable(it)
                adChoicesContent = imageView
            }
        } else if(!adChoicesText.isNullOrEmpty()) {
            val textView = TextView(this.context)
            textView.text = adChoicesText
            adChoicesContent = textView
        }
    }

    fun populateMediaView(nativeAppInstallAd: NativeAd) {
        val images = nativeAppInstallAd.images
        // Only the first image is used; an empty list or a null drawable leaves mediaView and the
        // aspect ratio unset.
        if (images.isNotEmpty()) {
            val image = images[0]
            val imageView = ImageView(this.context)
            val drawable = image.drawable
            drawable?.let {
                imageView.setImageDrawable(it)
                mediaView = imageView
                // Intrinsic width divided by intrinsic height, e.g. a drawable of 1200 by 628
                // pixels gives about 1.91.
                val aspectRatio = it.intrinsicWidth.toFloat() / it.intrinsicHeight.toFloat()
                mediaContentAspectRatio = aspectRatio
            }
        }
    }

    /**
     * Image holder that returns exactly the drawable, scale and uri it was built with; the
     * constructor uses it for the icon field.
     */
    class AdmobNativeImage(drawable: Drawable, imageUri: Uri, scale: Double) : com.google.android.gms.ads.formats.NativeAd.Image() {
        private val drawable: Drawable = drawable
        private val imageUri: Uri = imageUri
        private val scale: Double = scale

        override fun getDrawable(): Drawable {
            return drawable
        }

        override fun getScale(): Double {
            return scale
        }

        override fun getUri(): Uri {
            return imageUri
        }
    }
}
