package com.dranenor.xech.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranenor.xech.R;
import com.dranenor.xech.SpeedTestApplication;

/**
 * Base activity that hosts the subclass layout inside a fixed-size container frame and reveals it
 * only after the container has been measured.
 */
public abstract class DranenorActivity extends Activity {

    private View mContentView = null;
    private ViewGroup mContainerView = null;
    /**
     * Stays -1 until the posted runnable in onCreate reads the laid-out container size.
     */
    private int mMaxWidth = -1;
    private int mMaxHeight = -1;

    //=========================================================================
    //
    // Overridden Activity Methods
    //
    //=========================================================================
    
    /**
     * Inflates the content view into the container view and sizes it once the
     * container has been laid out.
     */
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutId = getContentLayoutId();
        // A layout id of 0 means no content view is built, so the container, sizing and
        // sizingComplete callback never happen and mContentView stays null.
        if (layoutId != 0) {
            final ViewGroup containerView = getContainerView();
            this.setContentView(containerView);

            // Hide the view until we're ready to make it visible.
            mContentView = this.getLayoutInflater().inflate(layoutId, null);
            mContentView.setVisibility(View.INVISIBLE);
            containerView.addView(mContentView);

            // Width and height are 0 before the first layout pass, so sizing is deferred to a
            // message that runs after the container is laid out.
            containerView.post(new Runnable() {
                public void run() {
                    mMaxWidth = containerView.getWidth();
                    mMaxHeight = containerView.getHeight();
                    sizeContentView();
                    sizeBgImage();
                    // Shown only after sizing so the user never sees the unsized layout.
                    mContentView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    protected void onResume() {
        super.onResume();
    }
    
    //=========================================================================
    //
    // Getters
    //
    //=========================================================================

    /**
     * Return the newly inflated content view
     * @return The content view
     */
    protected View getContentView() { return mContentView; }

    /**
     * Called when child must know that DranenorActivity has finished sizing
     * content view
     */
    protected void contentViewSizingComplete() { }

    /**
     * The max width available to the content of the activity. Will return -1 if
     * unset by calling sizeContentView.
     *
     * @return The width of the main view or -1
    */
    protected int getMaxWidth() { return mMaxWidth; }
    /**
     * The max height available to the content of the activity. Will return -1 if
     * unset by calling sizeContentView.
     *
     * @return The height of the main view or -1
    */
    protected int getMaxHeight() { return mMaxHeight; }

    /**
     * @return content layout id
     */
    protected abstract int getContentLayoutId();

    //=========================================================================
    //
    // Internal methods
    //
    //=========================================================================
    
    /**
     * Inflate the main ViewGroup to contain the content view.  Create it if
     * we need to.
     * @return The view to contain the content view
     */
    private ViewGroup getContainerView() {
        // The container is built once and reused on later calls.
        if ( mContainerView == null ) {
            // Determine the size and create the frame.
            int width = mMaxWidth;
            // When called from onCreate both values are still -1, so the caps below do not apply
            // and the frame gets the -1 width and height passed straight into its layout params.
            int height = mMaxHeight;
            
            float density = SpeedTestApplication.getInstance().getDensity();

            // Caps the frame at 360x640 density-independent units; with density 2.0 a 1080 px
            // width becomes 720 px.
            if (width / density > 360) {
                width = (int)(360 * density);
            }
            if (height / density > 640) {
                height = (int)(640 * density);
            }

            final FrameLayout containerView = new FrameLayout(this);
            FrameLayout.LayoutParams containerViewParams = new FrameLayout.LayoutParams(width, height);
            containerView.setLayoutParams(containerViewParams);
            containerView.setBackgroundColor(Color.RED);
            mContainerView = containerView;
        }
        
        return mContainerView;
    }
    
    /**
     * Causes the content view to fill the container view.
     */
    private void sizeContentView() {
        FrameLayout.LayoutParams contentViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        contentViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mContentView.setLayoutParams(contentViewParams);
        
        // Subclasses hook here; it runs before the background image is scaled and before the
        // content becomes visible.
        this.contentViewSizingComplete();
    }
    
    /**
     * Scales a view with id bg_image so the image covers the whole view while keeping its aspect
     * ratio.
     */
    private void sizeBgImage() {
        ImageView bgImage = (ImageView)mContentView.findViewById(R.id.bg_image);
        if (bgImage != null) {
            bgImage.setScaleType(ImageView.ScaleType.MATRIX);
        
            int w = bgImage.getWidth();
            int h = bgImage.getHeight();

            Matrix m = new Matrix();
        
            // Scale uniformly so the image covers the whole view.
            int bmw = bgImage.getDrawable().getIntrinsicWidth();
            int bmh = bgImage.getDrawable().getIntrinsicHeight();
        
            float scaleX = (float)w / bmw;
            float scaleY = (float)h / bmh;
            // The larger factor covers the view and crops the overflow; a 100x200 drawable in a
            // 300x300 view gets scale 3, giving 300x600.
            float scale = Math.max(scaleX, scaleY);
        
            m.setScale(scale, scale);
        
            bgImage.setImageMatrix(m);
        }
    }
}
