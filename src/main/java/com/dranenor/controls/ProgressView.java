package com.dranenor.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.dranenor.speedtestengine.SpeedTestEngine;

/**
 * Draws a nine-patch bar filled from the left by m_PercentComplete, or the disabled image when not
 * enabled.
 */
public class ProgressView extends View
{
	public static final String LOGTAG = "ProgressView";

	/**
	 * -1 marks "no resource"; without a completed image the enabled view draws nothing.
	 */
	private int m_CompletedImageResource = -1;
	private int m_DisabledImageResource = -1;

	private int m_CompletedImageViewWidth = -1;

	private NinePatchDrawable m_CompletedImageView = null;
	private NinePatchDrawable m_DisabledImageView = null;

	private float m_PercentComplete = 0;
	private float m_Density = 1.0f;

	private boolean m_Enabled = true;
	
	private boolean mDebug = false;

	public ProgressView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setupView(context, attrs);
	}
	
	public ProgressView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		setupView(context, attrs);
	}
	
	public ProgressView(Context context) 
	{
		super(context);
		setupView(context, null);
	}	

	// Initialize

	/****************************************************************************************
	 * 
	 * @access: 				private
	 * 
	 * @function:				setupView(Context context, AttributeSet attrs)
	 * 
	 * @description:			Initializes the view
	 * 
	 * @return type:			void
	 *
	 * @parameters
	 * 
	 * @parameter #1			Context context 
	 * @parameter type			context
	 * 
	 * @parameter #2			AttributeSet attrs 
	 * @parameter type			attrs
	 * 
	 ****************************************************************************************/
	private void setupView(Context context, AttributeSet attrs)
	{
		mDebug = SpeedTestEngine.getInstance().isDebug();
		
		//Get our initial values
		if (attrs != null)
		{
			// Attributes are read from the "com.dranenor.controls" namespace; missing ones keep the
			// field defaults above.
			m_CompletedImageResource = attrs.getAttributeResourceValue("com.dranenor.controls", "completedImageSrc", m_CompletedImageResource);
			m_DisabledImageResource = attrs.getAttributeResourceValue("com.dranenor.controls", "disabledImageSrc", m_DisabledImageResource);
			m_PercentComplete = attrs.getAttributeFloatValue("com.dranenor.controls", "percentComplete", m_PercentComplete);
			m_Enabled = attrs.getAttributeBooleanValue("com.dranenor.controls", "enabled", m_Enabled);
		}

		//Save some useful information
		m_Density = SpeedTestEngine.getInstance().getDensity();

		//Load images
		Resources resources = getResources();

		//Load the image and get the width
		if (m_CompletedImageResource != -1)
		{
			m_CompletedImageView = (NinePatchDrawable)resources.getDrawable(m_CompletedImageResource);
			// Measured here, so the completed image must be a nine-patch; the cast above fails
			// otherwise.
			m_CompletedImageViewWidth = m_CompletedImageView.getIntrinsicWidth();
		}

		//Load the disabled image if we need to
		if (m_DisabledImageResource != -1)
			m_DisabledImageView = (NinePatchDrawable)resources.getDrawable(m_DisabledImageResource);

	}

	// onDraw

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		//Save the width and height
		int actualWidth = this.getWidth();
		int actualHeight = this.getHeight();
		
		// Fraction of the full width, e.g. width 300 with 0.25 gives 75 pixels; a value above 1
		// draws past the view edge.
		int newWidth = (int) (actualWidth*m_PercentComplete);
		
		//Determine if we should draw the completion or not
		if (m_Enabled)
		{
			// Only the left portion is covered; the rest of the view stays undrawn.
			if (m_CompletedImageView != null)
			{
				m_CompletedImageView.setBounds(0,  0, newWidth, actualHeight);
				m_CompletedImageView.draw(canvas);
			}
		}
		else if (m_DisabledImageResource != -1)
		{
			m_DisabledImageView.setBounds(0,  0, newWidth, actualHeight);
			m_DisabledImageView.draw(canvas);
		}
	}
	
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	// Setters

	public void setPercentComplete(float percentComplete)
	{
		// Skips invalidate when unchanged to avoid redundant redraws.
		if (m_PercentComplete != percentComplete)
		{
			m_PercentComplete = percentComplete;

			invalidate();		
		}
	}

	/**
	 * Shadows View.setEnabled without calling super and without invalidate, so the new state shows
	 * only on the next redraw.
	 */
	public void setEnabled(boolean enabled)
	{
		m_Enabled = enabled;
	}
}
