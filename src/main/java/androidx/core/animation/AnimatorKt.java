/*
 * Attaches Kotlin function callbacks to an Animator as a single AnimatorListener. doOnEnd goes
 * through the masked addListener, which nulls each callback whose bit is set and passes the rest
 * on. The four-callback addListener builds an anonymous listener that calls each callback only
 * when it is non-null. It then registers that listener on the animator and returns it. No state is
 * kept beyond what the listener's closures capture.
 */
package androidx.core.animation;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.animation.Animator;

public final class AnimatorKt {
    /**
     * Mask 14 is 2+4+8, so only onEnd is kept.
     */
    public static final Animator.AnimatorListener doOnEnd(Animator animator, Function1<? super Animator, Unit> onEnd) {
        return addListener(animator, onEnd, null, null, null, 14, null);
    }

    /**
     * Null callbacks are skipped, so any subset can be passed.
     */
    public static final Animator.AnimatorListener addListener(Animator animator, final Function1<? super Animator, Unit> onEnd, final Function1<? super Animator, Unit> onStart,
                                               final Function1<? super Animator, Unit> onCancel, final Function1<? super Animator, Unit> onRepeat) {
        // The four callbacks are captured as final parameters, so the listener always calls the
        // functions it was built with.
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                if (onRepeat != null) {
                    onRepeat.invoke(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each event checks only its own callback, so a missing callback never stops
                // another event from reaching its function.
                if (onEnd != null) {
                    onEnd.invoke(animation);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (onCancel != null) {
                    onCancel.invoke(animation);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (onStart != null) {
                    onStart.invoke(animation);
                }
            }
        };
        // The listener is already attached when returned; keep the result to remove it later.
        animator.addListener(listener);
        return listener;
    }

    // Each set bit of mask leaves the matching callback out
    public static Animator.AnimatorListener addListener(Animator animator, Function1 onEnd, Function1 onStart, Function1 onCancel, Function1 onRepeat, int mask, Object marker) {
        // Bits: 1 onEnd, 2 onStart, 4 onCancel, 8 onRepeat. marker is never read.
        if ((mask & 1) != 0) {
            onEnd = null;
        }

        if ((mask & 2) != 0) {
            onStart = null;
        }

        if ((mask & 4) != 0) {
            onCancel = null;
        }

        if ((mask & 8) != 0) {
            onRepeat = null;
        }

        // A mask of 0 keeps all four callbacks. A mask of 15 drops them all but still attaches a
        // listener, which then does nothing.
        return addListener(animator, onEnd, onStart, onCancel, onRepeat);
    }
}
