package com.dranenor.xech.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import com.dranenor.xech.AnimationFactory;
import com.dranenor.xech.Frame;
import com.dranenor.xech.R;

import java.util.ArrayList;

/**
 * Radar sphere with five rings that pulse once for each ping sample; samples queue while a pulse
 * is running and a completion callback runs after the last one.
 */
public class PingView extends ViewGroup {

    protected static final String LOGTAG = "PingView";

    private ImageView mSphereImageView = null;
    private LayoutParams mRingSize = null;
    private Frame mFrame = null;
    private Runnable mUpdateProgressCallback = null;
    private ImageView[] mRingImageViews = null;
    private Runnable mAllPingsCompleteRunnable = null;
    /**
     * Positive ping readings in arrival order; mPingSamplesIndex is the last one already animated,
     * -1 for none.
     */
    private ArrayList<Integer> mPingSamples = new ArrayList<Integer>();
    private int mPingSamplesIndex = -1;
    private boolean mReadingsComplete = false;
    private Runnable mAnimationCompleteRunnable = null;
    private boolean mAnimationRunning = false;

    public PingView(Context context) {
        super(context);

        addChildren(context, null);
    }

    public PingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        addChildren(context, attrs);
    }

    public PingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        addChildren(context, attrs);
    }

    private void addChildren(Context context, AttributeSet attrs) {
        // Must disable clipping else animation will be restricted to view size.
        setClipChildren(false);
        
        Drawable sphereDrawable = this.getResources().getDrawable(R.drawable.radar_pingtest);
        mSphereImageView = new ImageView(context);
        mSphereImageView.setImageDrawable(sphereDrawable);
        mSphereImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mSphereImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(mSphereImageView);

        addRingViews(context);
    }

    private void addRingViews(Context context) {
        ImageView ring1 = null;
        ImageView ring2 = null;
        ImageView ring3 = null;
        ImageView ring4 = null;
        ImageView ring5 = null;
        
        for (int r = 0; r < 5; r++) {
            ImageView ringImageView = new ImageView(context);
            ringImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ringImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ringImageView.setVisibility(View.INVISIBLE);
            this.addView(ringImageView);
    
            int resourceId = 0;
            switch (r) {
                case 0:
                    resourceId = R.drawable.radar_ping_1;
                    ring1 = ringImageView;
                    break;
                case 1:
                    resourceId = R.drawable.radar_ping_2;
                    ring2 = ringImageView;
                    break;
                case 2:
                    resourceId = R.drawable.radar_ping_3;
                    ring3 = ringImageView;
                    break;
                case 3:
                    resourceId = R.drawable.radar_ping_4;
                    ring4 = ringImageView;
                    break;
                case 4:
                    resourceId = R.drawable.radar_ping_5;
                    ring5 = ringImageView;
                    break;
    
            }
            ringImageView.setImageResource(resourceId);
        }
        // Array order sets the pulse order: ring 1 starts first and ring 5 last.
        mRingImageViews = new ImageView[5];
        mRingImageViews[0] = ring1;
        mRingImageViews[1] = ring2;
        mRingImageViews[2] = ring3;
        mRingImageViews[3] = ring4;
        mRingImageViews[4] = ring5;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (changed) {
            mFrame = new Frame(l, t, r-l, b-t);
            int centerX = mFrame.getCenterX();
            int centerY = mFrame.getCenterY();

            // Scale the old frame width and height to fit the new parent size.
            float percentage = 1.0f;
            int childWidth;
            int childHeight;
            boolean scale = false;
            childWidth = mSphereImageView.getDrawable().getIntrinsicWidth();
            childHeight  = mSphereImageView.getDrawable().getIntrinsicHeight();
            if (childWidth > mFrame.getWidth() || childHeight > mFrame.getHeight()) {
                scale = true;
                percentage = (float)mFrame.getWidth() / childWidth;
                // The smaller ratio keeps the whole sphere inside the frame; rings use the same
                // factor so they stay concentric with it.
                percentage = Math.min(percentage, (float)mFrame.getHeight() / childHeight);
                childWidth = (int)(childWidth * percentage);
                childHeight = (int)(childHeight * percentage);
            }
            Frame childsFrame = new Frame(0, 0, childWidth, childHeight);
            childsFrame.setCenter(centerX, centerY);
            childsFrame.layout(mSphereImageView);

            // Handle the ring views next.
            int numberOfViews = mRingImageViews.length;
            for (int i = 0; i < numberOfViews; i++) {
                ImageView ringImageView = mRingImageViews[i];
                Frame ringImageViewsFrame = new Frame(0, 0, ringImageView.getDrawable().getIntrinsicWidth(), ringImageView.getDrawable().getIntrinsicHeight());
                if (scale) {
                    ringImageViewsFrame.setWidth((int)(ringImageViewsFrame.getWidth() * percentage));
                    ringImageViewsFrame.setHeight((int)(ringImageViewsFrame.getHeight() * percentage));
                }
                ringImageViewsFrame.setCenter(centerX, centerY);
                ringImageViewsFrame.layout(ringImageView);
            }
        }
    }
    
    /**
     * Called to reset the PingView after a device or wifi network transition
     * which may have cancelled currently running animations.
     */
    public void reset() {
        Log.v(LOGTAG, "reset called");
        // Just clear everything out and start fresh.
        mPingSamples.clear();
        mPingSamplesIndex = -1;
        mAllPingsCompleteRunnable = null;
        mReadingsComplete = false;
        mAnimationRunning = false;
    }
    
    /**
     * Set the callback to run when all ping animations are complete.
     */
    public void readingsComplete(final Runnable onCompleteRunnable) {
        mReadingsComplete = true;
        Log.v(LOGTAG, "readingsComplete called");

        // Store the callback in case we have to store it to be invoked later.
        mAllPingsCompleteRunnable = onCompleteRunnable;

        // If no pulse is running and every sample has already been animated, finish at once;
        // otherwise the last pulse's completion calls the callback.
        if (!mAnimationRunning) {
            if (mPingSamplesIndex + 1 == mPingSamples.size()) {
                Log.v(LOGTAG, "PingView reset called which shouldn't normally happen as animations take longer than pings");
                pingAnimationComplete();
            }
        }
    }
    
    /*
     * Add another individual ping result which will cause the next group of radar waves to pulse from the sphere.
     */
    public void setValue(final int value) {
        Log.v(LOGTAG, "Adding new ping result");
        runNextAnimation(value);
    }

    /**
     * Two alpha animations in one set: the first runs from transparent to fully visible over
     * fadeInTime, the second fades from fully visible to transparent after fadeInTime plus
     * fadeSustainTime.
     */
    private AnimationSet getFadeInFadeOutAnimation(final long fadeInTime, final long fadeSustainTime, final long fadeOutTime) {
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setRepeatCount(0);

        // First animation is to fade the ring in.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setFillBefore(true);
        fadeInAnimation.setDuration(fadeInTime);
        animationSet.addAnimation(fadeInAnimation);

        // Second animation is to sustain the ring for a bit and then fade it out.
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setStartOffset(fadeInTime + fadeSustainTime);
        fadeOutAnimation.setDuration(fadeOutTime);
        animationSet.addAnimation(fadeOutAnimation);

        animationSet.setFillAfter(true);

        return animationSet;
    }

    /**
     * One shared runnable serves every pulse; only the last ring's listener uses it.
     */
    private Runnable getAnimationCompleteRunable() {
        if (mAnimationCompleteRunnable == null) {
            mAnimationCompleteRunnable = new Runnable() {
                public void run() {
                    pingAnimationComplete();
                }
            };
        }
        return mAnimationCompleteRunnable;
    }

    private AnimationFactory.LocalAnimationListener getAnimationCompleteListener() {
        AnimationFactory.LocalAnimationListener nextAnimationListener = new AnimationFactory.LocalAnimationListener();
        nextAnimationListener.setRunWhenComplete(getAnimationCompleteRunable());

        return nextAnimationListener;
    }

    // Synchronized so that mPingSamplesIndex and mPingSamples are not modified at the
    // same time by pingAnimationComplete().
    private synchronized void runNextAnimation(final int value) {

        // Values of 0 or less are not stored, so -2 can serve as the internal signal to continue.
        if (value > 0) {
            // Only positive values are readings.
            mPingSamples.add(value);
        }
        
        // Only run if -2 (this is the result of a pingAnimationComplete() call), or if not currently running an animation and there is samples to animate.
        if ( (value  == -2) || ( !mAnimationRunning &&  (mPingSamplesIndex + 1 < mPingSamples.size()) ) ) {
            mAnimationRunning = true;
            // Each sample is animated once; the index moves forward before the pulse starts.
            final Integer thisPingValue = mPingSamples.get(++mPingSamplesIndex);

            long startOffset = 0;
            final long fadeInTime = 100;
            final long fadeSustainTime = fadeInTime;
            final long fadeOutTime = 200;
            // One ring cycle is 100 + 100 + 200 = 400 ms.
            final long pingCycleDuration = fadeInTime + fadeSustainTime + fadeOutTime;

            final int numViews = mRingImageViews.length;
            Log.v(LOGTAG, "Starting Ring animations");
            for (int i = 0; i < numViews; i++) {
                final ImageView ringImageView = mRingImageViews[i];

                final AnimationSet pingAnimationSet = getFadeInFadeOutAnimation(fadeInTime, fadeSustainTime, fadeOutTime);
                pingAnimationSet.setDuration(pingCycleDuration);

                // The last ring's animation signals that this ping animation is complete.
                if (i == (numViews - 1)) {
                    pingAnimationSet.setAnimationListener(PingView.this.getAnimationCompleteListener());
                }

                postDelayed(new Runnable() {
                    public void run() {
                        Log.v(LOGTAG, "Running next Ring animation");
                        if (ringImageView.getVisibility() == View.INVISIBLE) {
                            ringImageView.setVisibility(View.VISIBLE);
                        }
                        ringImageView.startAnimation(pingAnimationSet);
                    }
                }, startOffset);

                // Rings start 100 ms apart, so five rings start at 0, 100, 200, 300 and 400 ms and
                // the pulse ends at about 800 ms.
                startOffset += fadeInTime;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        // Determine the width and height based on our scalable resources.
        int resourceWidth = mSphereImageView.getDrawable().getIntrinsicWidth();
        int resourceHeight  = mSphereImageView.getDrawable().getIntrinsicHeight();

        int measuredWidth;
        int measuredHeight;

        //Decode the width parameters from the MeasureSpec
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Fits the sphere drawable in the given size with its aspect ratio kept; 200x100 in
        // 300x300 gives factor 1.5 and 300x150.
        float percentage = (float)widthSize / resourceWidth;
        percentage = Math.min(percentage, heightSize/ (float)resourceHeight);
        measuredWidth = (int)(resourceWidth * percentage);
        measuredHeight = (int)(resourceHeight * percentage);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setUpdateProgressCallback(Runnable callback) {
        mUpdateProgressCallback = callback;
    }

    private void hideRingImageViews() {
        int count = mRingImageViews.length;
        for (int i = 0; i < count; i++) {
            mRingImageViews[i].setVisibility(View.INVISIBLE);
        }
    }

    private void pingAnimationComplete() {

        mAnimationRunning = false;
        Log.v(LOGTAG, String.format("Ping animation Complete. %d left with index %d.", mPingSamples.size(), mPingSamplesIndex));

        // Another queued sample: report progress once per pulse and start the next pulse straight
        // away.
        if (mPingSamplesIndex + 1 < mPingSamples.size()) {
            // Update the progress view as part of the main loop.
            // We just keep updating the counter in the callback instead of trying to know where we are against
            // the 5 ping readings.
            if (mUpdateProgressCallback != null) {
                mUpdateProgressCallback.run();
            }

            // Run the next animation -- just using -2 as 'value' as we use real readings -- not -2.
            runNextAnimation(-2);
        } else {
            // All received samples have been animated; finish only once readings are complete.
            if (mReadingsComplete) {
                hideRingImageViews();

                // Run callback when all rings have completed animating
                if (mAllPingsCompleteRunnable != null) {
                    Log.v(LOGTAG, "Calling complete callback");
                    mAllPingsCompleteRunnable.run();
                    mAllPingsCompleteRunnable = null;
                    // Cleared only when the callback ran, so a later readingsComplete is needed to
                    // finish again.
                    mReadingsComplete = false;
                }

                // Resets the queue so the next test starts from the first sample.
                mPingSamplesIndex = -1;
                mPingSamples.clear();
            }
        }
    }
}
