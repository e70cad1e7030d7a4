// Stand-in for the Kotlin Android Extensions accessors of layout activity_container (the plugin
// has no Kotlin 2 support): views looked up by id in the activity.
package kotlinx.android.synthetic.main.activity_container

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import com.welvedex.ui.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
