// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for
// activity_main; that plugin cannot run under kotlin-maven-plugin. Just the two views the app uses.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.Button
import com.ralnetia.yeelightmusic.R

/**
 * Looks the view up on every read, where the plugin's accessors cache it.
 */
val Activity.swiperefresh: SwipeRefreshLayout
    get() = findViewById(R.id.swiperefresh)

val Activity.helpButton: Button
    get() = findViewById(R.id.helpButton)
