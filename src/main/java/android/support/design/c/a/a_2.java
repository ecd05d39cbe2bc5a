package android.support.design.c.a;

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
public class a_2 extends CardView implements CircularRevealWidget {
    /**
     * While this is null, draw and isOpaque fall back to the plain view; every other method
     * assumes it is set.
     */
    private CircularRevealHelper d;

    public a_2(Context context) {
        this(context, null);
    }

    public a_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        d = new CircularRevealHelper(this);
    }

    @Override
    public void buildCircularRevealCache() {
        d.buildCircularRevealCache();
    }

    @Override
    public void actualDraw(Canvas canvas) {
        // Calls the superclass draw directly, skipping the override below so the call does not go
        // back through d.
        super.draw(canvas);
    }

    @Override
    public void destroyCircularRevealCache() {
        d.destroyCircularRevealCache();
    }

    @Override
    public boolean actualIsOpaque() {
        // Uses the superclass answer, skipping the override below that would ask d.
        return super.isOpaque();
    }

    @Override
    public void draw(Canvas canvas) {
        if (d != null) {
            d.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    public Drawable getCircularRevealOverlayDrawable() {
        return d.getCircularRevealOverlayDrawable();
    }

    @Override
    public int getCircularRevealScrimColor() {
        return d.getCircularRevealScrimColor();
    }

    @Override
    public CircularRevealWidget.RevealInfo getRevealInfo() {
        return d.getRevealInfo();
    }

    @Override
    public boolean isOpaque() {
        return d != null ? d.isOpaque() : super.isOpaque();
    }

    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        d.setCircularRevealOverlayDrawable(drawable);
    }

    @Override
    public void setCircularRevealScrimColor(int color) {
        d.setCircularRevealScrimColor(color);
    }

    @Override
    public void setRevealInfo(CircularRevealWidget.RevealInfo revealInfo) {
        d.setRevealInfo(revealInfo);
    }

}
