/*
 * A CoordinatorLayout behavior that lifts a MorphButton above a Snackbar: layoutDependsOn links
 * the button to any SnackbarLayout, onDependentViewChanged shifts it as that layout moves, and
 * onDependentViewRemoved resets it.
 */
package com.ralnetia.yeelightmusic.Utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import com.wnafee.vector.MorphButton;

/**
 * Custom floating button animation to use with Snackbar
 */
public final class FabAnimator extends CoordinatorLayout.Behavior<MorphButton> {

    /**
     * The (Context, AttributeSet) constructor lets the behavior be named in layout XML.
     */
    public FabAnimator(final Context context, final AttributeSet attributes) {
        super();
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final MorphButton child,
                     final View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent, final MorphButton child,
                     final View dependency) {
        // Moves the button up by the Snackbar's visible height and never down: height 48 with
        // translation 48 (still hidden) gives 0, while translation 0 gives -48.
        final float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

    @Override
    public void onDependentViewRemoved(final CoordinatorLayout parent, final MorphButton child,
                  final View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        // Returns the button to rest once the Snackbar leaves.
        child.setTranslationY(0);
    }
}
