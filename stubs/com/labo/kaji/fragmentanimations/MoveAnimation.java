/*
 * Small replacement for MoveAnimation of the fragmentanimations library
 * (com.labo.kaji.fragmentanimations), which no registry serves: not the original library.
 * create(direction, enter, duration) slides a view in from, or out to, one side.
 */
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class MoveAnimation extends TranslateAnimation {

    /**
     * Directions of the motion: UP moves towards the top of the screen.
     */
    public static final int UP = 1;
    public static final int DOWN = 2;

    private MoveAnimation(float fromX, float toX, float fromY, float toY) {
        super(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
    }

    /**
     * An entering view moves in the direction from off its own edge into place; a leaving view
     * moves in the direction from its place until it is fully off that side.
     */
    public static MoveAnimation create(int direction, boolean enter, long duration) {
        float fromX = 0f, toX = 0f, fromY = 0f, toY = 0f;
        switch (direction) {
            case UP:
                if (enter) fromY = 1f; else toY = -1f;
                break;
            case DOWN:
                if (enter) fromY = -1f; else toY = 1f;
                break;
            default:
                throw new IllegalArgumentException("Unknown direction: " + direction);
        }
        MoveAnimation animation = new MoveAnimation(fromX, toX, fromY, toY);
        animation.setDuration(duration);
        return animation;
    }
}
