/*
 * Draws a speed gauge made of a background image, a needle image rotated by a matrix, a digital
 * reading, a unit label and nine scale labels, all built as children in onFinishInflate.
 * setSpeedUnit picks a shared static table of angle and speed pairs plus matching scale texts, and
 * setSpeed turns a speed into an angle by interpolating in that table. The needle matrix holds its
 * rotation cumulatively, so mGaugeAngle must always equal the angle already applied; reset and
 * setupView rebuild the matrix at 0 before turning it. onLayout sizes everything from the
 * background's intrinsic size, and RotateHandler animates a turn in ten timed steps.
 */
package com.dranenor.xech.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.xech.Frame;
import com.dranenor.xech.R;
import com.dranenor.xech.SpeedTestApplication;

import java.text.DecimalFormat;

public class GaugeView extends ViewGroup
{
    protected static final String LOGTAG = "GaugeView";
    protected static double piOver180 = Math.PI / 180.0;
    protected static DecimalFormat mZeroPlaceFormat = new DecimalFormat("0");
    protected static DecimalFormat mOnePlaceFormat = new DecimalFormat("0.0");
    protected static DecimalFormat mTwoPlaceFormat = new DecimalFormat("0.00");
    /**
     * Rows of {angle, speed} shared by every GaugeView because it is static; a setSpeedUnit call
     * on any instance replaces it for all, and getGaugeAngle fails until it has been set once.
     */
    protected static int[][] mGaugeSpeedsAndAngles = null;
    private static final float SUFFIX_RELATIVE_SIZE = 0.75f; //this value multiplied by text size page to determine text size of unit label like "#kbps#" on gauge.
    private static final float GaugePositionScaler = 1.2f;

    public final static int GAUGESPEEDANDANGLES_ANGLE_INDEX = 0;
    public final static int GAUGESPEEDANDANGLES_SPEED_INDEX = 1;

    /**
     * Half of the laid-out width and height; stay -1 until the first changed onLayout.
     */
    private float mCenterX = -1;
    private float mCenterY = -1;
    protected int mSpeed = 0;
    /**
     * Angle the needle matrix is currently rotated by; rotateNeedle rotates only by the difference
     * from this value, so it must change whenever the matrix does.
     */
    protected float mGaugeAngle = -1;
    protected SpeedUnit mSpeedUnit = SpeedUnit.kbps;
    private ImageView mBackgroundImageView = null;
    protected TextView mReadingLabel = null;
    protected TextView mUnitText = null;
    protected ImageView mGaugeNeedle = null;
    protected RelativeLayout mGaugeReadings = null;
    protected Matrix mGaugeNeedleMatrix = null;
    protected TextView        mGaugeReading0 = null;
    protected TextView        mGaugeReading1 = null;
    protected TextView        mGaugeReading2 = null;
    protected TextView        mGaugeReading3 = null;
    protected TextView        mGaugeReading4 = null;
    protected TextView        mGaugeReading5 = null;
    protected TextView        mGaugeReading6 = null;
    protected TextView        mGaugeReading7 = null;
    protected TextView        mGaugeReading8 = null;
    /**
     * Fit scale of the background drawable, the smaller of the width and height ratios from
     * onLayout.
     */
    private float mScale = 1.0f;
    /**
     * Display density, read in setupView; -1 until then, so getScaledInt and positionGaugeLabel
     * give wrong sizes if used earlier.
     */
    private float mDensity = -1f;
    private float mLowDensityFactor = 1.0f;
    private float mGaugeNeedleTranslateX = 0.0f;
    private float mGaugeNeedleTranslateY = 0.0f;
    private float mFontScale = 1.0f;
    private float mPivotX = -1.0f;
    private float mPivotY = -1.0f;

    /**
     * Children are created only in onFinishInflate, so a view built with this constructor and
     * never inflated has no background or needle.
     */
    public GaugeView(Context context)
    {
        super(context);
    }

    /**
     * Runs after XML inflation, the only place setupView is called, so every child exists only
     * from here on.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        setupView(getContext());
    }


    public GaugeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GaugeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Positions every child only when the bounds change, because mScale, the centre and the pivot
     * are recomputed each time from the new size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Wrap the Frame utility class to do the calculations.
        if( changed ) {
            // Width and height come from the parent coordinates, while the frames below use this
            // view's own coordinates starting at 0,0.
            final Frame cont = new Frame(l, t, r - l, b - t);

            mCenterX = ((float)cont.getWidth()) / 2.0f;
            mCenterY = ((float)cont.getHeight()) / 2.0f;

            final Frame frame = new Frame(0, 0, cont.getWidth(), cont.getHeight());
            frame.setCenter((int)mCenterX,  (int)mCenterY);
            frame.layout(mBackgroundImageView);
            // Width ratio first, then reduced to the height ratio if smaller, so the background
            // fits both ways; e.g. 800x600 bounds on a 400x350 drawable give min(2.0, 1.714) =
            // 1.714.
            mScale = ((float)cont.getWidth())/((float)mBackgroundImageView.getDrawable().getIntrinsicWidth());
            mScale = Math.min(mScale, ((float)cont.getHeight())/((float)mBackgroundImageView.getDrawable().getIntrinsicHeight()));
            mPivotX = mCenterX;
            // The pivot height is a fixed fraction of the drawable's unscaled height; rotateNeedle
            // multiplies it by 1.1 again when it rotates.
            mPivotY = mBackgroundImageView.getDrawable().getIntrinsicHeight() * 0.46285716f;

            final Frame readingsFrame = new Frame(0, 5, cont.getWidth(), cont.getHeight() - 5);
            readingsFrame.layout(mGaugeReadings);

            final Frame gaugeNeedleFrame = new Frame(0, 0, mGaugeNeedle.getDrawable().getIntrinsicWidth(), mGaugeNeedle.getDrawable().getIntrinsicHeight());
            gaugeNeedleFrame.setCenter((int)mCenterX,  (int)mCenterY);
            // Moves the needle up by 1% of its own height from the exact centre.
            gaugeNeedleFrame.setY((int)(gaugeNeedleFrame.getY() - gaugeNeedleFrame.getHeight() * .01f));

            gaugeNeedleFrame.layout(mGaugeNeedle);

            if( mReadingLabel != null ) {
                // 75x27 dp converted to pixels; with density 2 this is a 150x54 px box, centred
                // horizontally with its top at 64% of the height.
                int readingWidthPx = getScaledInt(75);
                int readingHeightPx = getScaledInt(27);
                Frame centerLabelFrame = new Frame((cont.getWidth() - readingWidthPx)/ 2, (int) (.64f * cont.getHeight()), readingWidthPx, readingHeightPx);
                centerLabelFrame.layout(mReadingLabel);
            }

            if( mUnitText != null ) {
                int unitTextWidthPx = getScaledInt(140);
                int unitTextHeightPx = getScaledInt(30);
                Frame unitTextFrame = new Frame( (cont.getWidth() - unitTextWidthPx) / 2, (int)(.55f * cont.getHeight()), unitTextWidthPx, unitTextHeightPx);
                unitTextFrame.layout(mUnitText);
            }

            // Must follow the mScale and centre updates above, since positionGaugeLabel reads
            // both.
            positionGaugeLabels(getContext());
            // Replaces whatever mFontScale setupView chose, so the final text sizes depend on
            // width and the application's density, not on the density branch in setupView.
            setFontSizes(cont);
        }
    }

    private void setFontSizes( Frame cont ) {
        //scale text size relative to our until gauge size is 400. By multiplying by scaler 1.45, we'll overshoot a bit so that on high res, font isn't too small
        mFontScale = (cont.getWidth()/400.0f) / SpeedTestApplication.getInstance().getDensity() * 1.45f;
        mReadingLabel.setTextSize(14f * mFontScale);
        mUnitText.setTextSize(8f * mFontScale);
        final float gaugeFloatSize = 11f;
        mGaugeReading0.setTextSize(gaugeFloatSize * mFontScale);
        mGaugeReading1.setTextSize(gaugeFloatSize * mFontScale);
        mGaugeReading2.setTextSize(gaugeFloatSize * mFontScale);
        mGaugeReading3.setTextSize(gaugeFloatSize * mFontScale);
        mGaugeReading4.setTextSize(gaugeFloatSize * mFontScale);
        mGaugeReading5.setTextSize(gaugeFloatSize * mFontScale);
        mGaugeReading6.setTextSize(gaugeFloatSize * mFontScale);
        mGaugeReading7.setTextSize(gaugeFloatSize * mFontScale);
        mGaugeReading8.setTextSize(gaugeFloatSize * mFontScale);
    }

    // Measure how big it would like to be.
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // Only the sizes of the measure specs are used, never their modes, and the result keeps
        // the background's aspect ratio at the largest scale that fits both sizes.
        final int width0 = mBackgroundImageView.getDrawable().getIntrinsicWidth();
        final int height0 = mBackgroundImageView.getDrawable().getIntrinsicHeight();
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        float actualScale = measuredWidth / (float)width0;
        actualScale = Math.min(actualScale, measuredHeight / (float)height0);
        // Example: a 400x350 drawable in 800x600 gives a scale of 1.714 and a measured size of
        // 685x600 after truncation.
        measuredWidth = (int)(width0 * actualScale);
        measuredHeight = (int)(height0 * actualScale);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Converts dp to whole pixels, truncating; 75 at density 2.0 gives 150.
     */
    private int getScaledInt( int size ) {
        return (int)(size * mDensity * mLowDensityFactor);
    }

    /**
     * Rebuilds the matrix at angle 0 and sets mGaugeAngle to 0 to match, then turns to the angle
     * for speed 0; with a runnable this turn is animated and the runnable runs after it, and with
     * null the needle jumps at once.
     */
    public void reset( Runnable onCompleteRunnable ) {
        mSpeed = 0;
        setSpeedText(mSpeed);
        resetGaugeNeedleMatrix();
        mGaugeNeedle.setImageMatrix(mGaugeNeedleMatrix);
        mGaugeAngle = 0.0f;
        // For both tables speed 0 maps to -105, so the needle always turns here from 0 down to the
        // start of the scale.
        rotateNeedle(getGaugeAngle(mSpeed), onCompleteRunnable );
    }

    /**
     * Called when a test starts so that gauge is reset to 0.
     * Don't call this method to later in testing flow because needle will be animated conspicuously downward.
     */
    public void testWillStart() {
        reset(null);
    }

    private void resetGaugeNeedleMatrix() {
        // Drops any earlier rotation, so the caller must set mGaugeAngle back to 0 afterwards.
        mGaugeNeedleMatrix.reset();
        mGaugeNeedleMatrix.setScale(mScale, mScale);
        // Example: centre 300 and scale 1.5 give 300/1.5 - 300 = -100; rotateNeedle adds this X
        // shift to its pivot.
        mGaugeNeedleTranslateX = mCenterX / mScale - mCenterX;
        mGaugeNeedleTranslateY = mCenterY / mScale - mCenterY;
        mGaugeNeedleMatrix.postTranslate(mGaugeNeedleTranslateX, mGaugeNeedleTranslateY);

    }

    /**
     * The main initialization method, called once this View has been inflated
     *
     * @param context The context of this View
     */
    private void setupView(Context context)
    {
        // Density below 1 sets mFontScale to 1.2 and density 2 or more cuts it to 0.75 of its
        // current value; this only affects the initial label size from styleGaugeReadingTextView,
        // since setFontSizes overwrites mFontScale in onLayout.
        mDensity = context.getResources().getDisplayMetrics().density;
        Log.v(LOGTAG, String.format("Density is %f", mDensity));
        mLowDensityFactor = 1.0f;
        if (mDensity < 1.0) {
            Log.v(LOGTAG, "Using low density factor");
            mFontScale = 1.2f;
        } else
        if( mDensity >= 2.0f ) {
            mFontScale *= SUFFIX_RELATIVE_SIZE;
        }

        //INFO: Main Background image
        mBackgroundImageView = new ImageView(context);
        //INFO: Create background and add it as a child
        mBackgroundImageView.setImageResource(R.drawable.speedometer);
        mBackgroundImageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Children are added background first and needle last, so the needle draws over the texts
        // and the background under all.
        this.addView(mBackgroundImageView);

        //INFO: Center TextView "Starting" or digital reading
        try {
            mReadingLabel = new TextView(context);
            mReadingLabel.setPadding(0, 0, 0, 0);
            mReadingLabel.setTextColor(0xFFFFFFFF);
            mReadingLabel.setText("");
            mReadingLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mReadingLabel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            mReadingLabel.setVisibility(View.INVISIBLE);
            this.addView(mReadingLabel);
        } catch (Exception e) {
            Log.v(LOGTAG, "Error adding digital speed reading TextView");
        }
        //INFO: Add Units TextView
        try {
            mUnitText = new TextView(context);
            mUnitText.setTextColor(0xFF000000);
            mUnitText.setText(SpeedTestApplication.getInstance().getString(R.string.megabits));
            mUnitText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            mUnitText.setVisibility(View.INVISIBLE);
            mUnitText.setTypeface(Typeface.DEFAULT_BOLD);
            this.addView(mUnitText);
        } catch (Exception e) {
            Log.v(LOGTAG, "Error adding digital speed reading TextView");
        }

        //INFO: Add the gauge readings
        try
        {
            mGaugeReadings = new RelativeLayout(context);
            // Scale labels stay hidden until setSpeedTestStarting shows them.
            mGaugeReadings.setVisibility(View.INVISIBLE);
            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            mGaugeReadings.setLayoutParams(params);
            mGaugeReadings.setBackgroundColor(Color.TRANSPARENT);

            mGaugeReading0 = new TextView(context);
            styleGaugeReadingTextView(mGaugeReading0);
            mGaugeReadings.addView(mGaugeReading0);

            mGaugeReading1 = new TextView(context);
            styleGaugeReadingTextView(mGaugeReading1);
            mGaugeReadings.addView(mGaugeReading1);

            mGaugeReading2 = new TextView(context);
            styleGaugeReadingTextView(mGaugeReading2);
            mGaugeReadings.addView(mGaugeReading2);

            mGaugeReading3 = new TextView(context);
            styleGaugeReadingTextView(mGaugeReading3);
            mGaugeReadings.addView(mGaugeReading3);

            mGaugeReading4 = new TextView(context);
            styleGaugeReadingTextView(mGaugeReading4);
            mGaugeReadings.addView(mGaugeReading4);

            mGaugeReading5 = new TextView(context);
            styleGaugeReadingTextView(mGaugeReading5);
            mGaugeReadings.addView(mGaugeReading5);

            mGaugeReading6 = new TextView(context);
            styleGaugeReadingTextView(mGaugeReading6);
            mGaugeReadings.addView(mGaugeReading6);

            mGaugeReading7 = new TextView(context);
            styleGaugeReadingTextView(mGaugeReading7);
            mGaugeReadings.addView(mGaugeReading7);

            mGaugeReading8 = new TextView(context);
            styleGaugeReadingTextView(mGaugeReading8);
            mGaugeReadings.addView(mGaugeReading8);

            this.addView(mGaugeReadings);
        } catch( Exception ex ) {
            Log.e(LOGTAG, "Error adding Gauge Readings", ex);
        }


        //INFO: Needle image (rotated depending on result speed)
        mGaugeNeedle = new ImageView(context);
        mGaugeNeedle.setImageResource(R.drawable.needle);
        mGaugeNeedle.setScaleType(ImageView.ScaleType.MATRIX);
        // The needle is drawn purely through mGaugeNeedleMatrix, which needs the MATRIX scale type
        // set above.
        this.addView(mGaugeNeedle);

        // The matrix is built at angle 0 before setSpeed(0) below turns the needle, so mGaugeAngle
        // is set to match it, as reset does.
        mGaugeNeedleMatrix = new Matrix();
        // mScale is still 1.0 and the centre still -1 here, so this matrix only has its final
        // scale and shift after reset runs following layout.
        resetGaugeNeedleMatrix();
        mGaugeNeedle.setImageMatrix(mGaugeNeedleMatrix);
        mGaugeAngle = 0.0f;

        //INFO: Update text in the view for valid values., Need these calls to make sure text shows up as soon as view renders :)
        try {
            // The unit must be set before setSpeed, because it fills the angle table that
            // getGaugeAngle reads; setSpeedUnit also calls setSpeed itself.
            setSpeedUnit(SpeedUnit.kbps);
            setSpeed(0);
        } catch (Exception e) {
            Log.v(LOGTAG, "Error adding digital speed reading TextView");
        }

    }

    /**
     * Applies the styles to the text between the first two copies of token and deletes both
     * tokens, returning a SpannableStringBuilder, or the input unchanged when no second token
     * follows.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs)
    {
        // Start and end refer to the points where the cs spans will go, exclusive of the tokens.
        int tokenLen = token.length();
        // Example with "1##M##" and "##": start is 1+2 = 3 and end is the next "##" at 4, so the
        // span covers "M"; deleting 4..6 and then 1..3 leaves "1M" with the span moved to 1..2.
        int start = text.toString().indexOf(token) + tokenLen;
        int end = text.toString().indexOf(token, start);

        if (start > -1 && end > -1)
        {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);

            for (CharacterStyle c : cs)
                ssb.setSpan(c, start, end, 0);

            // The closing token is deleted first so the opening token's indexes are still valid
            // for the second delete.
            ssb.delete(end, end + tokenLen);
            ssb.delete(start - tokenLen, start);

            text = ssb;
        }

        return text;
    }

    private void styleGaugeReadingTextView( TextView tv ) {
        Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
        // Placeholder text styled like the real readings; setGaugeReadings replaces it when the
        // unit is set.
        CharSequence text = setSpanBetweenTokens("0##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE));
        tv.setText(text);
        tv.setTextColor(0xFF000000);
        tv.setTextSize(12f * mFontScale);
        tv.setTypeface(tf);
    }

    /**
     * The first number is the X offset in dp from the centre and the second the Y offset; pairs
     * mirror around X = 0, and positionGaugeLabel uses the sign of X to right-align the labels on
     * the right half.
     */
    private void positionGaugeLabels( Context context ) {
        positionGaugeLabel( mGaugeReading0, -90, 18);
        positionGaugeLabel( mGaugeReading1, -89, -25);
        positionGaugeLabel( mGaugeReading2, -69, -60);
        positionGaugeLabel( mGaugeReading3, -36, -81);
        positionGaugeLabel( mGaugeReading4, 0, -95);
        positionGaugeLabel( mGaugeReading5, 36, -81);
        positionGaugeLabel( mGaugeReading6, 69, -60);
        positionGaugeLabel( mGaugeReading7, 89, -25);
        positionGaugeLabel( mGaugeReading8, 90, 18);
    }

    private void positionGaugeLabel( TextView tv, float angle, float y ) {
        // Offsets are dp scaled by density, the gauge scale and 1.2; example: density 2 and scale
        // 1 make (-69, -60) become -165.6 px and -144 px.
        float xToAdd = mDensity * (angle * mScale) * mLowDensityFactor * GaugePositionScaler;
        float yToAdd = mDensity * (y * mScale) * mLowDensityFactor * GaugePositionScaler;
        try {
            //below, for a label at a given y coord (like 19 or 30), we want the labels, with center position to be at y specified, not top of TextView box. We will subtract half of height so center is actually at y (kind of)
            //left with center at speedometer center. yToAdd value to calculate top TextView position. Note, DP units (~DIP) not pixels.
            int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            float width = (65f * mDensity * mLowDensityFactor);
            float height = (33f * mDensity * mLowDensityFactor);
            float widthAdj = 0f;
            float heightAdj = 0f;
            // The Y offset picks the nudge; with the offsets passed in, 18 takes the first branch,
            // -25 the second, -60 the third, -81 the fourth, and only -95 the last, centred one.
            if( y >= 18 ) {
                widthAdj = 0f;
                heightAdj = -.1f * height;
            } else if( y >= -25 ) {
                widthAdj = -.2f;
                heightAdj = -.05f * height;
            } else if( y >= -60 ) {
                // Example at density 2: width 130 px and height 66 px, so the box moves left 26 px
                // and up 5.28 px.
                widthAdj = -.20f * width;
                heightAdj = -.08f * height;
            } else if( y >= -81) {
                widthAdj = -.20f * width;
                heightAdj = -.2f * height;
            } else {
                //leave alone center
                widthAdj = -.45f * width;
                heightAdj = -.2f * height;
                gravity = Gravity.CENTER;
            }
            if( y == -0.95f  && angle == 0) {
                gravity = Gravity.CENTER;
            }
            if( angle > 0 ) {
                // Mirrors the nudge so the box ends near the point instead of starting there; for
                // (69, -60) at density 2 this is 26 - 130 + 13 = -91 px, with right gravity.
                widthAdj = -1 * widthAdj - width + .1f * width;
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            }

            float left = (mCenterX + xToAdd) + widthAdj;
            float top = mCenterY + yToAdd + heightAdj;
            // Coordinates are relative to mGaugeReadings, not to this view.
            tv.layout((int) (left), (int) (top), (int) (left + width), (int) (top + height));
            tv.setGravity(gravity);
        } catch (Exception ex) {
            Log.e(LOGTAG, "Error adding label to gauge readings", ex);
        }
    }

    private static void setGaugeIncrementsMapping( SpeedUnit speedUnit ) {
        switch( speedUnit ) {
            case kBps: {
                // Each row pairs a needle angle with a speed threshold, both ascending, which
                // getGaugeAngle's linear search relies on; nine rows line up with the nine scale
                // labels.
                mGaugeSpeedsAndAngles = new int[][] {
                        { -105, 0, },
                        { -75,  10*8},
                        { -50,  20*8 },
                        { -25,  50*8 },
                        {0,     100*8 },
                        {25,    500*8 },
                        {50,    1000*8 },
                        {75,    1500*8 },
                        {105,    2000*8 },
                };
                break;
            }
            case Mbps:
            // kbps and Mbps share one table, and their labels in setGaugeReadings are shared the
            // same way.
            case kbps: {
                mGaugeSpeedsAndAngles = new int[][] {
                        { -105, 0, },
                        { -75,  8*128},
                        { -50,  20*128 },
                        { -25,  40*128 },
                        {0,     80*128 },
                        {25,    120*128 },
                        {50,    160*128 },
                        {75,    400*128 },
                        {105,    800*128 },
                };
                break;
            }
        }
    }

    /**
     * Finds the first row whose speed exceeds speed/128 and interpolates between it and the row
     * before; the loop starts at 1 so row i-1 always exists.
     */
    private static float getGaugeAngle(int bitsPerSecond) {
        //convert into kbps, then find correspoding angle. Below calcs assume 1024 (kilo bits)
        int speed = bitsPerSecond / 128;
        float speedLower;
        float speedUpper;
        float angleLower;
        float angleUpper;
        for( int i=1; i<mGaugeSpeedsAndAngles.length; i++ ) {
            speedUpper = mGaugeSpeedsAndAngles[i][GAUGESPEEDANDANGLES_SPEED_INDEX];
            if( speed < speedUpper ) {
                speedLower = mGaugeSpeedsAndAngles[i-1][GAUGESPEEDANDANGLES_SPEED_INDEX];
                angleUpper = mGaugeSpeedsAndAngles[i][GAUGESPEEDANDANGLES_ANGLE_INDEX];
                angleLower = mGaugeSpeedsAndAngles[i-1][GAUGESPEEDANDANGLES_ANGLE_INDEX];
                // Example with the kbps table: 163840/128 = 1280 falls between 1024 and 2560, so
                // the angle is -75 + (256/1536)*25, about -70.83.
                return ((((float)speed - speedLower)/(speedUpper-speedLower)) * (angleUpper - angleLower)) + angleLower;
            }
        }
        // Speeds at or above the last threshold stay at the last angle, 105, so the needle never
        // passes the end of the scale; negative speeds fall into the first segment and give angles
        // below -105.
        return mGaugeSpeedsAndAngles[mGaugeSpeedsAndAngles.length-1][GAUGESPEEDANDANGLES_ANGLE_INDEX];
    }

    /**
     * Shows the digital reading, gauge readings and unit label when a test starts.
     */
    public void setSpeedTestStarting() {
        // The digital reading is shown only the first time, while the scale labels are still
        // hidden; later calls do not show it again.
        if( mGaugeReadings.getVisibility() != View.VISIBLE ) {
            mReadingLabel.setVisibility(View.VISIBLE);
        }
        mGaugeReadings.setVisibility(View.VISIBLE);
        mUnitText.setVisibility(View.VISIBLE);
    }

    /**
     * The needle jumps straight to the new angle; only reset animates.
     */
    public void setSpeed(int speed) {
        mSpeed = speed;
        setSpeedText(mSpeed);
        rotateNeedle(getGaugeAngle(speed), null);
    }

    private void rotateNeedle(float newAngle, Runnable onCompleteRunnable) {
        // Equal angles skip the rotation but still run the runnable at once, so callers of reset
        // always get their callback.
        if( mGaugeAngle != newAngle )
        {
            if( onCompleteRunnable == null ) {
                // The matrix is rotated by the difference only, relative to what it already holds;
                // pivot X includes the reset shift and pivot Y is 1.1 times mPivotY.
                mGaugeNeedleMatrix.postRotate(newAngle - mGaugeAngle,mPivotX + mGaugeNeedleTranslateX,mPivotY * 1.1f);
                mGaugeNeedle.setImageMatrix(mGaugeNeedleMatrix);
                mGaugeAngle = newAngle;
            } else {
                int count = 10;
                // Ten equal steps; e.g. from -105 to -70.83 each step is about 3.42 degrees.
                float angleStep =  (float)(newAngle - mGaugeAngle)/(float)count;
                RotateHandler rotationHandler = new RotateHandler();
                rotationHandler.setStartAngleAndAngleStep(mGaugeAngle, angleStep, count, onCompleteRunnable );
                rotationHandler.start();
            }
        } else {
            if( onCompleteRunnable != null ) {
                onCompleteRunnable.run();
            }
        }
    }

    protected void setSpeedText(int speed)
    {
        if( mReadingLabel != null ) { //the digital label may not have been created
            String speedText = getSpeedText(speed);
            mReadingLabel.setText(speedText);
        }
    }

    /**
     * INFO: Convert a speed in bytes per second to a formatted string using the given speedUnit
     *
     * @param speed The speed in bytes per second
     * @param speedUnit The unit to format the speed in
     * @return A formatted string showing the speed in the given speedUnit
     */
    public static String getSpeedText(int speed, SpeedUnit speedUnit) {
        String speedText = null;
        float kBitPerDecimal = 1024.0f;
        switch (speedUnit) {
            case kbps: {
                // Takes speed as bytes per second; 131072 gives 131072*8/1024 = 1024, formatted
                // "1024".
                float kbpsSpeed = ((float) speed * 8) / kBitPerDecimal;
                speedText = mZeroPlaceFormat.format(kbpsSpeed);
                break;
            }
            case Mbps: {
                // The same 131072 gives 1048576/1048576 = 1.0, formatted "1.00".
                float megabits = ((float) speed * 8) / kBitPerDecimal / kBitPerDecimal;
                speedText = mTwoPlaceFormat.format(megabits);
                break;
            }
            case kBps: {
                // The same 131072 gives 128.0 kilobytes per second, formatted "128.0".
                float kBpsSpeed = (float) speed / kBitPerDecimal;
                speedText = mOnePlaceFormat.format(kBpsSpeed);
                break;
            }
        }
        // Null for any unit not matched by a case above.
        return speedText;
    }

    public String getSpeedText(int speed)
    {
        return getSpeedText(speed, mSpeedUnit);
    }

    public int getSpeedUnitInt()
    {
        return getSpeedUnitInt(mSpeedUnit);
    }

    /**
     * Maps kbps, Mbps and kBps to 0, 1 and 2; any other value stays -1.
     */
    public static int getSpeedUnitInt(SpeedUnit speedUnit)
    {
        int unitInt = -1;
        switch (speedUnit)
        {
            case kbps:
            {
                unitInt = 0;
                break;
            }
            case Mbps:
            {
                unitInt = 1;
                break;
            }
            case kBps:
            {
                unitInt = 2;
                break;
            }
        }

        return unitInt;
    }

    private void setGaugeReadings( SpeedUnit speedUnit ) {
        switch( speedUnit ) {
            case kBps: {
                mGaugeReading0.setText("0");
                mGaugeReading1.setText("10");
                mGaugeReading2.setText("20");
                mGaugeReading3.setText("50");
                mGaugeReading4.setText("100");
                mGaugeReading5.setText("500");
                mGaugeReading6.setText("1000");
                mGaugeReading7.setText("1500");
                mGaugeReading8.setText("2000");
                break;
            }
            case Mbps:
            case kbps: {
                mGaugeReading0.setText("0");
                // The "M" between the tokens is shrunk to 0.75 size, so the label reads "1M" with
                // a smaller suffix.
                mGaugeReading1.setText(GaugeView.setSpanBetweenTokens("1##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE)));
                mGaugeReading2.setText(GaugeView.setSpanBetweenTokens("2.5##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE)));
                mGaugeReading3.setText(GaugeView.setSpanBetweenTokens("5##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE)));
                mGaugeReading4.setText(GaugeView.setSpanBetweenTokens("10##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE)));
                mGaugeReading5.setText(GaugeView.setSpanBetweenTokens("15##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE)));
                mGaugeReading6.setText(GaugeView.setSpanBetweenTokens("20##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE)));
                mGaugeReading7.setText(GaugeView.setSpanBetweenTokens("50##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE)));
                mGaugeReading8.setText(GaugeView.setSpanBetweenTokens("100##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE)));
                break;
            }
        }

    }

    public SpeedUnit getSpeedUnit()
    {
        return mSpeedUnit;
    }

    /**
     * Unlike getSpeedText, unmatched units give an empty string instead of null.
     */
    public static String getSpeedUnitText( SpeedUnit speedUnit ) {
        String unitToDisplay;
        switch (speedUnit)
        {
            case kbps:
            {
                unitToDisplay =  SpeedTestApplication.getInstance().getString(R.string.kbps);
                break;
            }
            case Mbps:
            {
                unitToDisplay =  SpeedTestApplication.getInstance().getString(R.string.mbps);
                break;
            }
            case kBps: {
                unitToDisplay =  SpeedTestApplication.getInstance().getString(R.string.kb_s);
                break;
            }
            default:
            {
                unitToDisplay = "";
                break;
            }
        }
        return unitToDisplay;
    }

    public String getSpeedUnitText()
    {
        return getSpeedUnitText(mSpeedUnit);
    }

    public void setSpeedUnit(SpeedUnit speedUnit)
    {
        // Order matters: the table must be replaced before setSpeed so the current speed is placed
        // on the new scale.
        mSpeedUnit = speedUnit;
        setGaugeIncrementsMapping(speedUnit);
        setGaugeReadings(speedUnit);
        //reapply the current speed with the new mapping
        setSpeed(mSpeed);
        if( mUnitText != null ) {
            switch (speedUnit)
            {
                case kbps:
                {
                    mUnitText.setText(SpeedTestApplication.getInstance().getString(R.string.kbps));
                    break;
                }
                case Mbps:
                {
                    mUnitText.setText(SpeedTestApplication.getInstance().getString(R.string.mbps));
                    break;
                }
                case kBps: {
                    mUnitText.setText(SpeedTestApplication.getInstance().getString(R.string.kb_s));
                    break;
                }
            }
        }
    }

    /**
     * Created on the calling thread, so it needs that thread's Looper and runs its steps there;
     * each rotation gets a new handler.
     */
    private class RotateHandler extends Handler
    {
        private float mAngleStep = 0;
        private float mStartAngle = 0;
        private float mCurrentAngle = 0;
        private int mCount = 10;
        /**
         * Starts at -1 so that the first message, after the increment, applies step 0.
         */
        private int mIndex = -1;
        private Runnable mOnCompleteHandler = null;

        public void setStartAngleAndAngleStep(float startAngle, float angleStep, int count, Runnable onCompleteHandler)
        {
            mCount = count;
            mStartAngle = startAngle;
            mCurrentAngle = startAngle;
            mAngleStep = angleStep;
            mOnCompleteHandler = onCompleteHandler;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Messages 1 to mCount each turn the needle by one step; the message after that posts
            // the runnable 50 ms later, so with ten steps it runs about 160 ms after start.
            mIndex++;
            if (mIndex < mCount)
            {
                mCurrentAngle+=mAngleStep;
                // Passing null makes each step apply at once and update mGaugeAngle, so the last
                // step leaves mGaugeAngle at the target angle.
                rotateNeedle(mCurrentAngle,null);
                Message message = Message.obtain();
                sendMessageDelayed(message, 10);
            }
            else if (mOnCompleteHandler != null )
            {
                postDelayed( mOnCompleteHandler, 50);
            }
        }

        /**
         * Only the first message is sent here; each step in handleMessage sends the next one.
         */
        private void start()
        {
            Message message = Message.obtain();
            sendMessageDelayed(message, 10);
        }
    }
}
