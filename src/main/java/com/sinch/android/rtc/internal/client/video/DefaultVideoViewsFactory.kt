package com.sinch.android.rtc.internal.client.video

import android.content.Context
import android.os.Handler
import android.os.Looper

import org.webrtc.SurfaceViewRenderer

/**
 * The default implementation of video views factory, using Android context.
 */
internal class DefaultVideoViewsFactory(private val context: Context) : VideoViewsFactory {

    private val mainThreadHandler = Handler(Looper.getMainLooper())

    override fun createSurfaceViewRenderers(
        onCreated: (SurfaceViewRenderer, SurfaceViewRenderer) -> Unit
    ) {
        // Create the renderers on the main thread
        mainThreadHandler.postAtFrontOfQueue {
            onCreated(SurfaceViewRenderer(context), SurfaceViewRenderer(context))
        }
    }
}
