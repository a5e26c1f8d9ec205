/*
 * Plays two short pop animations on views the caller supplies, each ending with those views
 * hidden. animationInstagram grows a circle background and an icon together while fading the
 * circle out, then chains a hold step and a shrink of the icon to zero. animationVoteAnimation
 * runs the same grow, hold and shrink on the icon alone. Each call first sets visibility, scale
 * and alpha to the animation's starting values and then builds a new AnimatorSet. Its end listener
 * calls the matching public reset method, which callers can also call directly to hide the views.
 */
package net.norderio.androidapps.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class AnimationUtils {

    /**
     * Shared by every animator here: decelerate for the grow and fade steps, accelerate for the
     * shrink, so the icon pops out fast and collapses with rising speed.
     */
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    public static void animationInstagram(final ImageView iconImageView, final View circleBackground) {

        // These starting values match the first keyframe of each animator below, so the first
        // frame doesn't jump from whatever state an earlier run left.
        circleBackground.setVisibility(View.VISIBLE);
        iconImageView.setVisibility(View.VISIBLE);
        circleBackground.setScaleY(0.1f);
        circleBackground.setScaleX(0.1f);
        circleBackground.setAlpha(1f);
        iconImageView.setScaleY(0.1f);
        iconImageView.setScaleX(0.1f);

        AnimatorSet animatorSet = new AnimatorSet();

        // The circle reaches full size at 200 ms. Its fade starts at 150 ms and lasts 200 ms, so
        // it is transparent at 350 ms, just after the icon reaches full size at 300 ms.
        ObjectAnimator circleScaleYIn = ObjectAnimator.ofFloat(circleBackground, "scaleY", 0.1f, 1f);
        circleScaleYIn.setDuration(200);
        circleScaleYIn.setInterpolator(decelerateInterpolator);
        ObjectAnimator circleScaleXIn = ObjectAnimator.ofFloat(circleBackground, "scaleX", 0.1f, 1f);
        circleScaleXIn.setDuration(200);
        circleScaleXIn.setInterpolator(decelerateInterpolator);
        ObjectAnimator circleFadeOut = ObjectAnimator.ofFloat(circleBackground, "alpha", 1f, 0f);
        circleFadeOut.setDuration(200);
        circleFadeOut.setStartDelay(150);
        circleFadeOut.setInterpolator(decelerateInterpolator);

        ObjectAnimator iconScaleYGrow = ObjectAnimator.ofFloat(iconImageView, "scaleY", 0.1f, 1f);
        iconScaleYGrow.setDuration(300);
        iconScaleYGrow.setInterpolator(decelerateInterpolator);
        ObjectAnimator iconScaleXGrow = ObjectAnimator.ofFloat(iconImageView, "scaleX", 0.1f, 1f);
        iconScaleXGrow.setDuration(300);
        iconScaleXGrow.setInterpolator(decelerateInterpolator);

        // These keep the scale at 1, giving the shrink step something to follow in the chain.
        ObjectAnimator iconScaleYHold = ObjectAnimator.ofFloat(iconImageView, "scaleY", 1f, 1f);
        iconScaleYGrow.setDuration(300);
        iconScaleYGrow.setInterpolator(decelerateInterpolator);
        ObjectAnimator iconScaleXHold = ObjectAnimator.ofFloat(iconImageView, "scaleX", 1f, 1f);
        iconScaleXGrow.setDuration(300);
        iconScaleXGrow.setInterpolator(decelerateInterpolator);

        // Collapses the icon from full size to zero over 300 ms, speeding up toward the end.
        ObjectAnimator iconScaleYShrink = ObjectAnimator.ofFloat(iconImageView, "scaleY", 1f, 0f);
        iconScaleYShrink.setDuration(300);
        iconScaleYShrink.setInterpolator(accelerateInterpolator);
        ObjectAnimator iconScaleXShrink = ObjectAnimator.ofFloat(iconImageView, "scaleX", 1f, 0f);
        iconScaleXShrink.setDuration(300);
        iconScaleXShrink.setInterpolator(accelerateInterpolator);

        // playTogether starts all five at once, and the fade still waits out its 150 ms delay. The
        // hold step is chained after iconScaleYGrow alone, which is enough because the X grow has
        // the same duration. The shrink follows the hold.
        animatorSet.playTogether(circleScaleYIn, circleScaleXIn, circleFadeOut, iconScaleYGrow, iconScaleXGrow);
        animatorSet.play(iconScaleYHold).with(iconScaleXHold).after(iconScaleYGrow);
        animatorSet.play(iconScaleYShrink).with(iconScaleXShrink).after(iconScaleYHold);

        // onAnimationEnd fires once the whole set is over, including after a cancel, so the views
        // end up hidden in both cases. Scale is left as the animation left it; the next call sets
        // it again.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resetInstagram(iconImageView, circleBackground);
            }
        });

        animatorSet.start();
    }

    public static void resetInstagram(final ImageView iconImageView, final View circleBackground) {
        circleBackground.setVisibility(View.GONE);
        iconImageView.setVisibility(View.GONE);
    }

    /**
     * Same grow, hold and shrink sequence as animationInstagram, without the circle background.
     */
    public static void animationVoteAnimation(final ImageView iconImageView) {

        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setScaleY(0.1f);
        iconImageView.setScaleX(0.1f);

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator iconScaleYGrow = ObjectAnimator.ofFloat(iconImageView, "scaleY", 0.1f, 1f);
        iconScaleYGrow.setDuration(300);
        iconScaleYGrow.setInterpolator(decelerateInterpolator);
        ObjectAnimator iconScaleXGrow = ObjectAnimator.ofFloat(iconImageView, "scaleX", 0.1f, 1f);
        iconScaleXGrow.setDuration(300);
        iconScaleXGrow.setInterpolator(decelerateInterpolator);

        ObjectAnimator iconScaleYHold = ObjectAnimator.ofFloat(iconImageView, "scaleY", 1f, 1f);
        iconScaleYGrow.setDuration(300);
        iconScaleYGrow.setInterpolator(decelerateInterpolator);
        ObjectAnimator iconScaleXHold = ObjectAnimator.ofFloat(iconImageView, "scaleX", 1f, 1f);
        iconScaleXGrow.setDuration(300);
        iconScaleXGrow.setInterpolator(decelerateInterpolator);

        ObjectAnimator iconScaleYShrink = ObjectAnimator.ofFloat(iconImageView, "scaleY", 1f, 0f);
        iconScaleYShrink.setDuration(300);
        iconScaleYShrink.setInterpolator(accelerateInterpolator);
        ObjectAnimator iconScaleXShrink = ObjectAnimator.ofFloat(iconImageView, "scaleX", 1f, 0f);
        iconScaleXShrink.setDuration(300);
        iconScaleXShrink.setInterpolator(accelerateInterpolator);

        // Same chaining as in animationInstagram: the hold follows the Y grow, the shrink follows
        // the hold.
        animatorSet.playTogether(iconScaleYGrow, iconScaleXGrow);
        animatorSet.play(iconScaleYHold).with(iconScaleXHold).after(iconScaleYGrow);
        animatorSet.play(iconScaleYShrink).with(iconScaleXShrink).after(iconScaleYHold);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resetVoteAnimation(iconImageView);
            }
        });

        animatorSet.start();
    }

    /**
     * Only hides the icon. animationVoteAnimation restores visibility and scale at its next start.
     */
    public static void resetVoteAnimation(final ImageView iconImageView) {
        iconImageView.setVisibility(View.GONE);
    }
}
