// Stand-in for com.wnafee.vector.MorphButton (com.wnafee:vector-compat, which no registry serves):
// a two-state button with a plain look, a word and a colour for each state, and no morph animation.
package com.wnafee.vector;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class MorphButton extends Button {

    public enum MorphState { START, END }

    private MorphState state = MorphState.START;

    public MorphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setState(MorphState.START, false);
    }

    /**
     * The animate argument is ignored and the new look is set at once, where the library's button
     * animates the change.
     */
    public void setState(MorphState state, boolean animate) {
        this.state = state;
        setText(state == MorphState.START ? "Start" : "Stop");
        setTextColor(Color.WHITE);
        setBackgroundColor(state == MorphState.START ? Color.rgb(27, 94, 32) : Color.rgb(183, 28, 28));
    }

    // A tap switches the state before the click listener runs
    @Override
    public boolean performClick() {
        setState(state == MorphState.START ? MorphState.END : MorphState.START, true);
        return super.performClick();
    }
}
