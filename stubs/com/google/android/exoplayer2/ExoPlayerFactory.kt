// Stand-in for ExoPlayerFactory, which the served exoplayer 2.14.2 no longer has: builds the
// player through SimpleExoPlayer.Builder.
package com.google.android.exoplayer2

import android.content.Context

object ExoPlayerFactory {
    fun newSimpleInstance(context: Context): SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()
}
