/*
 * Grows a view by the navigation bar height once its first layout pass has finished. On Jelly Bean
 * and later the listener removes itself before resizing. On Lollipop and later it also clears the
 * view's elevation.
 */
package com.ralnetia.yeelightmusic

import android.content.Context
import android.os.Build
import android.support.design.widget.CoordinatorLayout
import android.view.View
import android.view.ViewTreeObserver
import com.ralnetia.yeelightmusic.Utils.YeelightUtils

/**
 * Attached by MusicActivity.attachLayoutListener to snackbar views.
 */
class LayoutHeightListener(private val view: View, private val context: Context) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.elevation = 0F
        }

        // The cast throws unless the view's parent is a CoordinatorLayout.
        val layoutParams = view.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.height = view.height + YeelightUtils.navigationBarHeight(context)
        view.layoutParams = layoutParams
    }

}
