// Stand-in for the Kotlin Android Extensions accessors of layout widget_google_map (the plugin
// has no Kotlin 2 support): views looked up by id under a root view.
package kotlinx.android.synthetic.main.widget_google_map.view

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.galravan.sdk.ui.R

val View.map_image: ImageView get() = findViewById(R.id.map_image)

val View.map_click: FrameLayout get() = findViewById(R.id.map_click)
