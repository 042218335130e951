/*
 * A LinearLayout that fades itself out and goes GONE each time it is made visible, and keeps its
 * visibility across saved state. Showing the panel posts a runnable with the fade loaded from
 * R.anim.fade. The listener tracks whether that fade is running and hides the panel when it ends.
 * Restoring goes through setVisibility, so a panel saved as visible fades out again after it is
 * recreated.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    /**
     * True from the start of the fade to its end; while it is set, setVisibility posts no further
     * fade.
     */
    private boolean animating = false;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            animating = false;
            // Passing GONE here posts nothing, because setVisibility posts only for VISIBLE.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
            animating = true;
        }
    };
    private Animation fadeAnimation = null;

    static class SavedState extends BaseSavedState {
        int savedVisibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            savedVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedVisibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The duration comes from the first SlidingPanel styleable attribute, in milliseconds, and
        // defaults to 300.
        animationDuration = a.getInt(0, 300);
        a.recycle();


        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(animationDuration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /** Once shown, the panel fades out and hides; the fade starts later, unless it is hidden by then. */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE && !animating) {
            // Posting defers the starter until after the current message on the view's UI thread.
            post(new AnimationStarter(this, fadeAnimation));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Only the visibility is stored beyond the superclass state.
        state.savedVisibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Casts without a check, so the state passed in must be the SavedState this view wrote.
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        setVisibility(saved.savedVisibility);
    }

}
