/*
 * Holds one image URL as a Moshi-serialized value, with a static factory for Java callers.
 */
package com.criteo.publisher.advancednative

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.net.URL

@Keep
@JsonClass(generateAdapter = true)
data class CriteoMedia(
    /**
     * Returns the fully qualified image Uri.
     */
    @Json(name = "imageUrl")
    val imageUrl: URL,
) {
    companion object {
        /**
         * JvmStatic lets Java call CriteoMedia.create(url), which simply delegates to fromUrl.
         */
        @JvmStatic
        fun create(url: URL) = fromUrl(url)

        internal fun fromUrl(imageUrl: URL) = CriteoMedia(imageUrl = imageUrl)
    }
}
