package com.drariren.iranhdm.Tools;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class Animations {
    /** Grows the view about its centre to the given scale and keeps it there. */
    public static void scaleView(View view, float scale) {
        ScaleAnimation animation = new ScaleAnimation(1f, scale, 1f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(200);
        view.startAnimation(animation);
    }
}
