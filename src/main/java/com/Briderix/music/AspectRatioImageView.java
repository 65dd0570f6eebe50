package com.Briderix.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's intrinsic aspect ratio, optionally first capping
 * the available size at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean ratioFromWidth;
	private final boolean ratioFromHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
    public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // ratioFrom is a bit set: bit 1 derives height from width, bit 2 derives width from
        // height, and both together fit the drawable inside both bounds.
        ratioFromWidth = (a.getInt(R.styleable.AspectRatioImageView_ratioFrom, 0) & 1) == 1;
        ratioFromHeight = (a.getInt(R.styleable.AspectRatioImageView_ratioFrom, 0) & 2) == 2;
        // -1 means no ancestor cap. Both ratios default to 1, and the cap is applied only when at
        // least one ratio differs from 1.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
    	final int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
    	final int paddingHorz = getPaddingLeft() + getPaddingRight();
    	final int paddingVert = getPaddingTop() + getPaddingBottom();
    	// Content size after padding; this goes negative when padding exceeds the spec size.
    	double width = View.MeasureSpec.getSize(widthMeasureSpec) - paddingHorz;
    	double height = View.MeasureSpec.getSize(heightMeasureSpec) - paddingVert;

    	// Walks up the hierarchy to the first ancestor with parentId. If no ancestor matches before
    	// the window root, whose parent is not a View, no cap is applied.
    	if ((parentId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
	    	View parent = (getParent() instanceof View) ? (View)getParent() : null; 
	    	for ( ; ; ) {
	    		if (parent == null) {
	    			break;
	    		} else if (parent.getId() == parentId) {
	    			android.view.ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
	    			if (parentLayoutParams != null) {
	    				final double parentWidth;
	    				final double parentHeight;
	    				// A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
	    				// the ancestor's last measured size is used instead; a cap that is not
	    				// positive is ignored. Example: 400px wide, widthRatio 0.5, padding 20
	    				// gives a cap of 180.
	    				if (parentLayoutParams.width > 0) {
	    					parentWidth = (parentLayoutParams.width * widthRatio) - paddingHorz;
	    				} else {
	    					parentWidth = (parent.getMeasuredWidth() * widthRatio) - paddingHorz;
	    				}
	    				if (parentLayoutParams.height > 0) {
	    					parentHeight = (parentLayoutParams.height * heightRatio) - paddingVert; 
	    				} else {
	    					parentHeight = (parent.getMeasuredHeight() * heightRatio) - paddingVert;
	    				}
	    				if ((parentWidth > 0.0D) && (width > parentWidth)) {
	    					width = parentWidth;
	    				}
	    				if ((parentHeight > 0.0D) && (height > parentHeight)) {
	    					height = parentHeight;
	    				}
	    			}
	    			break;
	    		} else {   
	    			parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
	    		}    		
	    	}
    	}
    	
        Drawable d = getDrawable();
        
        if (d != null) {
        	if (ratioFromWidth && ratioFromHeight) {
            	double drawableWidth = d.getIntrinsicWidth(); 
            	double drawableHeight = d.getIntrinsicHeight(); 
            	if ((drawableWidth > 0.0D) && (drawableHeight > 0.0D)) { 
            		// The smaller scale keeps the drawable inside both bounds. Example: bounds
            		// 300x300 and drawable 200x100 give min(1.5, 3) = 1.5, so 300x150 plus
            		// padding. abs turns a negative bound into a positive scale. An unspecified height
            		// of 0, as in a vertical scroll container, is no bound, so width alone gives it.
            		final double ratio = ((heightMode == MeasureSpec.UNSPECIFIED) && (heightSpecSize == 0)) ? Math.abs(width / drawableWidth)
            				: Math.min(Math.abs(width / drawableWidth), Math.abs(height / drawableHeight));
            		// Adding 0.5 before the int cast rounds non-negative values to the nearest
            		// pixel.
            		width = ((int)((drawableWidth * ratio) + 0.5D)) + paddingHorz; 
            		height = ((int)((drawableHeight * ratio) + 0.5D)) + paddingVert;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY));   
                    return;
            	} else {
            		// No intrinsic size to scale from, so measure normally.
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            		return;
            	}
        	} else if (ratioFromWidth) {
            	double drawableWidth = d.getIntrinsicWidth();
        		if (drawableWidth > 0.0D) {
		            // Width keeps the incoming spec and only height is forced. Example: width 300
		            // and drawable 200x100 give height 150 plus paddingVert.
		            double ratio = width / drawableWidth;
		            super.onMeasure(widthMeasureSpec,
		            		MeasureSpec.makeMeasureSpec((int)((d.getIntrinsicHeight() * ratio) + 0.5D) + paddingVert, MeasureSpec.EXACTLY));   
		            return;
        		} else {
            		// No intrinsic size to scale from, so measure normally.
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            		return;
        		}
        	} else if (ratioFromHeight) {                
            	double drawableHeight = d.getIntrinsicHeight();   
        		if (drawableHeight > 0.0D) {
	        		// Mirror of the width case: height keeps the incoming spec and width is forced
	        		// exactly.
	        		double ratio = height / drawableHeight;
		            super.onMeasure(MeasureSpec.makeMeasureSpec((int)((d.getIntrinsicWidth() * ratio) + 0.5D) + paddingHorz, MeasureSpec.EXACTLY),
		                    heightMeasureSpec);    
		            return;
        		} else {
            		// No intrinsic size to scale from, so measure normally.
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            		return;
        		}
        	}
        }   
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
