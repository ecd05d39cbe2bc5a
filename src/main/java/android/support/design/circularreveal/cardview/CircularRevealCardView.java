/*
 * Lets a CardView show its contents through a circular reveal by handing the work to a
 * CircularRevealHelper. draw and isOpaque go to the helper first. actualDraw and actualIsOpaque
 * are the routes back to the card's own drawing and opacity. The reveal info, scrim colour,
 * overlay drawable and cache calls are forwarded to the helper unchanged. The helper is the only
 * state, and each view creates its own helper once, in the two-argument constructor.
 */
package android.support.design.circularreveal.cardview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.design.circularreveal.CircularRevealHelper;
import android.support.design.circularreveal.CircularRevealWidget;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

/**
 * A view that can show its contents with a circular reveal.
 */
public class CircularRevealCardView extends CardView implements CircularRevealWidget {
    /**
     * While this is null, draw and isOpaque fall back to the plain view; every other method
     * assumes it is set.
     */
    private CircularRevealHelper helper;

    public CircularRevealCardView(Context context) {
        // Passes null attributes so the helper is created in one constructor only.
        this(context, null);
    }

    public CircularRevealCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This runs only after super returns, so a draw or isOpaque call made while CardView is
        // being built still sees helper as null.
        helper = new CircularRevealHelper(this);
    }

    @Override
    public void buildCircularRevealCache() {
        helper.buildCircularRevealCache();
    }

    @Override
    public void actualDraw(Canvas canvas) {
        // Calls the superclass draw directly, skipping the override below so the call does not go
        // back through helper.
        super.draw(canvas);
    }

    @Override
    public void destroyCircularRevealCache() {
        helper.destroyCircularRevealCache();
    }

    @Override
    public boolean actualIsOpaque() {
        // Uses the superclass answer, skipping the override below that would ask helper.
        return super.isOpaque();
    }

    @Override
    public void draw(Canvas canvas) {
        if (helper != null) {
            // The helper gets the canvas; actualDraw above is how CardView's own drawing is
            // reached without coming back here.
            helper.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    public Drawable getCircularRevealOverlayDrawable() {
        return helper.getCircularRevealOverlayDrawable();
    }

    @Override
    public int getCircularRevealScrimColor() {
        return helper.getCircularRevealScrimColor();
    }

    @Override
    public CircularRevealWidget.RevealInfo getRevealInfo() {
        return helper.getRevealInfo();
    }

    @Override
    public boolean isOpaque() {
        // Uses the same null check as draw, so it also gives a plain answer during construction.
        return helper != null ? helper.isOpaque() : super.isOpaque();
    }

    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        helper.setCircularRevealOverlayDrawable(drawable);
    }

    @Override
    public void setCircularRevealScrimColor(int color) {
        helper.setCircularRevealScrimColor(color);
    }

    @Override
    public void setRevealInfo(CircularRevealWidget.RevealInfo revealInfo) {
        helper.setRevealInfo(revealInfo);
    }

}
