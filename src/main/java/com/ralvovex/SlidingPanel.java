/*
 * Slides a full-width panel in from the bottom of a RelativeLayout parent, and slides it out again
 * together with the animation loaded from R.anim.fade. setPanelShown drives every change. The
 * panelShown flag it keeps is also what onSaveInstanceState stores and what onRestoreInstanceState
 * replays without animation. The slide duration comes from the slideDuration XML attribute.
 */
package com.ralvovex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration;
    private boolean panelShown = false;
    private Animation fadeAnimation = null;
    /**
     * Attached only to the hide slide, so the panel stays visible while it moves out and becomes
     * GONE once the animation ends.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);
        // The value falls back to 300 ms when the attribute is absent.
        animationDuration = typedAttrs.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        typedAttrs.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    public final void setPanelShown(boolean shown, boolean fade) {
        // Returning on an unchanged state keeps repeated calls from restarting an animation that
        // is already running.
        if (shown == panelShown)
            return;
        // True when some part of the view is visible on screen; a panel that is already off screen
        // is hidden at once instead of animated.
        boolean isShown = getLocalVisibleRect(new Rect());

        TranslateAnimation slideAnim = null;
        // Passing true makes every child animation use the set's interpolator.
        AnimationSet animSet = new AnimationSet(true);
        panelShown = shown;
        if (panelShown) {
            // These RelativeLayout params pin the panel to the parent's bottom edge at full width,
            // so they assume a RelativeLayout parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(params);
            setVisibility(VISIBLE);

            // With a height of 120 px, the panel starts 120 px below its final spot, just out of
            // view, and rises to 0. Before layout, getHeight() is 0 and nothing moves.
            if (fade)
                slideAnim = new TranslateAnimation(0, 0, getHeight(), 0);
        } else if (fade && isShown) {
            slideAnim = new TranslateAnimation(0, 0, 0, getHeight());

            slideAnim.setAnimationListener(hideListener);
            animSet.addAnimation(fadeAnimation);
        } else {
            // Reached when hiding without fade or when nothing is on screen, so no listener is
            // needed.
            setVisibility(GONE);
        }

        // slideAnim stays null when showing without fade, so this check covers that case too.
        if (fade && slideAnim != null) {
            animSet.addAnimation(slideAnim);

            // Setting the duration on the set applies it to each child, the loaded fade animation
            // included.
            animSet.setDuration(animationDuration);
            animSet.setInterpolator(new AccelerateInterpolator(1.0f));
            startAnimation(animSet);
        }
    }

    /**
     * Saves whether the panel is shown, as 1 or 0.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.savedValue = panelShown ? 1 : 0;
        return state;
    }

    /**
     * Shows or hides the panel, without animation, as it was saved.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // panelShown starts false, so a saved 0 returns early in setPanelShown and a saved 1 shows
        // the panel at once.
        setPanelShown(savedState.savedValue != 0, false);
    }

    /**
     * Parcels the shown flag together with the superclass state.
     */
    static class SavedState extends View.BaseSavedState {
        int savedValue;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the int in the same order that writeToParcel writes it.
         */
        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Android needs this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
