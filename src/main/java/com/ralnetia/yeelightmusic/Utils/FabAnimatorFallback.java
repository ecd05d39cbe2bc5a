/*
 * The same Snackbar-following behavior for a FloatingActionButton: CoordinatorLayout links the
 * button to any SnackbarLayout through layoutDependsOn, shifts it as the Snackbar moves, and
 * resets it when the Snackbar is removed.
 */
package com.ralnetia.yeelightmusic.Utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom FloatingActionButton animation to use with Snackbar
 */
public final class FabAnimatorFallback extends CoordinatorLayout.Behavior<FloatingActionButton> {

    public FabAnimatorFallback(final Context context, final AttributeSet attributes) {
        super();
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final FloatingActionButton child,
                     final View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent, final FloatingActionButton child,
                     final View dependency) {
        // min(0, translation - height) raises the button by the part of the Snackbar on screen,
        // e.g. height 60 and translation 20 give -40; returning true tells the layout the child
        // moved.
        final float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

    @Override
    public void onDependentViewRemoved(final CoordinatorLayout parent, final FloatingActionButton child,
                  final View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        // Translation 0 restores the button's laid-out position.
        child.setTranslationY(0);
    }
}
