package android.support.design.c.a;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.design.c.d;
import android.support.v7.widget.ab;

/**
 * A view that can show its contents with a circular reveal.
 */
public class a_2 extends ab implements d {
    /**
     * While this is null, draw and isOpaque fall back to the plain view; every other method
     * assumes it is set.
     */
    private android.support.design.c.c d;

    @Override
    public void a() {
        d.a();
    }

    @Override
    public void a(Canvas canvas) {
        // Calls the superclass draw directly, skipping the override below so the call does not go
        // back through d.
        super.draw(canvas);
    }

    @Override
    public void b() {
        d.b();
    }

    @Override
    public boolean c() {
        // Uses the superclass answer, skipping the override below that would ask d.
        return super.isOpaque();
    }

    @Override
    public void draw(Canvas canvas) {
        if (d != null) {
            d.a(canvas);
        } else {
            super.draw(canvas);
        }
    }

    public Drawable getCircularRevealOverlayDrawable() {
        return d.e();
    }

    @Override
    public int getCircularRevealScrimColor() {
        return d.d();
    }

    @Override
    public d.d_2 getRevealInfo() {
        return d.c();
    }

    @Override
    public boolean isOpaque() {
        return d != null ? d.f() : super.isOpaque();
    }

    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        d.a(drawable);
    }

    @Override
    public void setCircularRevealScrimColor(int color) {
        d.a(color);
    }

    @Override
    public void setRevealInfo(d.d_2 revealInfo) {
        d.a(revealInfo);
    }

}
