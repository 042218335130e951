/*
 * Runnable that starts a stored Animation on a View when run, holding the view only weakly so a
 * pending task does not keep it alive.
 */
package com.mivorio.dev137436.app248515;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation animation;

    private final WeakReference<View> viewRef;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        // The weak reference may be cleared before run, so get() can return null, which the guard
        // treats as nothing to do.
        View view = this.viewRef.get();
        Animation animation = this.animation;
        // Hidden, collected or missing inputs make the run do nothing.
        if (!(view == null || animation == null || view.getVisibility() == View.GONE)) {
            view.startAnimation(animation);
        }
    }
}
