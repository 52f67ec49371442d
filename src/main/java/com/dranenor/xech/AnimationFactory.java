/*
 * Static helpers that start view animations: fades from animation resources or built in code,
 * slides sized in fractions of the view's own size, and a decelerating rotation for an image view.
 * Each helper builds a fresh animation and starts it on the view at once, and every slide helper
 * first clears the view's running animation. Only rotateImage can report completion, through
 * LocalAnimationListener.
 */
package com.dranenor.xech;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class AnimationFactory
{
	/**
	 * Adapts Runnables to Animation callbacks; each callback runs its Runnable only when one is
	 * stored, and only the completion Runnable has a setter.
	 */
	public static class LocalAnimationListener implements Animation.AnimationListener
	{
		private Runnable	mRunWhenStarting;
		private Runnable	mRunWhenComplete;
		private Runnable	mRunWhenRepeating;

		public LocalAnimationListener()
		{
			mRunWhenStarting = null;
			mRunWhenComplete = null;
			mRunWhenRepeating = null;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (mRunWhenComplete != null)
				mRunWhenComplete.run();
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
			if (mRunWhenRepeating != null)
				mRunWhenRepeating.run();
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			if (mRunWhenStarting != null)
				mRunWhenStarting.run();
		}

		public void setRunWhenComplete(Runnable r)
		{
			mRunWhenComplete = r;
		}

		public Runnable getRunWhenComplete()
		{
			return mRunWhenComplete;
		}
	}

	/**
	 * Runs only when the view is not already VISIBLE, so a GONE or INVISIBLE view fades in and a
	 * visible one is left alone.
	 */
	public static void fadeInView(View v)
	{
		if (v.getVisibility() != View.VISIBLE)
		{
			Animation anim = AnimationUtils.loadAnimation(v.getContext().getApplicationContext(), R.anim.fade_in);
			v.startAnimation(anim);
			v.setVisibility(View.VISIBLE);
		}
	}

	public static void fadeOutView(View v)
	{
		if (v.getVisibility() != View.INVISIBLE)
		{
			Animation anim = AnimationUtils.loadAnimation(v.getContext().getApplicationContext(), R.anim.fade_out);
			v.startAnimation(anim);
			v.setVisibility(View.INVISIBLE);
		}
	}

	public static void fadeFromAndToAlpha(View v, float fromAlpha, float toAlpha)
	{
		AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
		anim.setDuration(100);
		// Keeps the target alpha once the animation ends.
		anim.setFillAfter(true);
		v.startAnimation(anim);
		// Fading to 0 leaves visibility as it was, so the view keeps its layout space and only its
		// drawn alpha is held at zero.
		if (toAlpha > 0)
			v.setVisibility(View.VISIBLE);
	}

	public static void panInFromLeft(View v, long duration)
	{
		// Offsets are fractions of the view's own width: for a 300 px wide view, X runs from -300
		// px to 0, sliding in to its layout position.
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		anim.setDuration(duration);
		// Cancels any running animation, including a held pan-out offset, before the new one
		// starts.
		v.clearAnimation();
		v.startAnimation(anim);
	}

	public static void panInFromRight(View v, long duration)
	{
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		anim.setDuration(duration);
		v.clearAnimation();
		v.startAnimation(anim);
	}

	public static void panOutToRight(View v, long duration)
	{
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		// Holds the view one width to the right after the slide ends, with its visibility
		// unchanged, until a later clearAnimation removes the offset.
		anim.setFillAfter(true);
		anim.setDuration(duration);
		v.clearAnimation();
		v.startAnimation(anim);
	}

	public static void panOutToLeft(View v, long duration)
	{
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				-1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		anim.setFillAfter(true);
		anim.setDuration(duration);
		v.clearAnimation();
		v.startAnimation(anim);
	}

	public static void panInFromBottom(View v, long duration)
	{
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		anim.setDuration(duration);
		v.clearAnimation();
		v.startAnimation(anim);
	}

	/*
	 * Animate the rotation of an image view
	 */
	public static void rotateImage(ImageView imageViewToAnimate, float fromDegrees, float toDegrees, float pivotX,
			float pivotY, int durationMillisecs, Runnable runWhenDone)
	{
		// The true argument makes children share the set's decelerating interpolator, so the
		// rotation slows toward its end.
		AnimationSet as = new AnimationSet(true); // Animation group
		as.setInterpolator(new DecelerateInterpolator());

		if (runWhenDone != null)
		{
			LocalAnimationListener al = new LocalAnimationListener();
			al.setRunWhenComplete(runWhenDone);
			as.setAnimationListener(al);
		}

		// This constructor takes pivotX and pivotY as absolute pixels; e.g. 0 to 90 about (w/2,
		// h/2) turns the image a quarter turn about its center.
		RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
		rotateAnimation.setDuration(durationMillisecs);
		rotateAnimation.setFillAfter(true);

		as.addAnimation(rotateAnimation);

		// Fill-after on the set keeps the final angle on screen once the rotation ends.
		as.setFillAfter(true);

		imageViewToAnimate.startAnimation(as);
	}

}
