/*
 * An ImageView that can size itself to its drawable's aspect ratio. Attributes read once in the
 * constructor pick which dimension to derive. They can also name an ancestor whose size, scaled by
 * widthRatio and heightRatio, further limits the available space. onMeasure first computes the
 * space left after padding and tightens it from that ancestor. It then builds EXACTLY measure
 * specs from the drawable's intrinsic size and hands them to ImageView.onMeasure. When the
 * drawable is missing, has no usable intrinsic size, or no adjust flag is set, the incoming specs
 * pass through unchanged.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	
	/**
	 * Fractions of the ancestor's size to allow; both default to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Id of the ancestor to measure against. The default -1, used when ancestorId is unset, turns
	 * the ancestor lookup off.
	 */
	private final int parentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// defStyle is used as the default style attribute, with no default style resource.
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The adjust attribute is a bit mask: 1 adjusts width, 2 adjusts height, 3 adjusts both. The
		// default 0 leaves measuring to ImageView.
		this.adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		
		this.parentId = array.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);
		
		this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		// The TypedArray must be recycled after all reads; every value has already been copied
		// into final fields.
		array.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        
        // The starting limits are the spec sizes minus padding, whatever the spec mode, so they
        // describe content space only.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) -  verticalPadding;
        
        // -1 marks that no ancestor limit was found; only positive values are applied later.
        double maxParentWidth = -1;
        double maxParentHeight = -1;
        
        if (this.parentId != -1) {
	        // With both ratios at 1 the ancestor is not consulted at all, even when an ancestorId
	        // is set.
	        if ((this.widthRatio != 1) || (this.heightRatio != 1)) {
		        View parent = (View)getParent();
		        
		        while(parent != null) {
		        	// Only the nearest ancestor with a matching id is used; the loop breaks right
		        	// after it.
		        	if (parent.getId() == this.parentId) {		        		
		        		final ViewGroup.LayoutParams params = parent.getLayoutParams();
		        		
		        		if (params != null) {
		        			// A positive layout width is a fixed pixel size. MATCH_PARENT and
		        			// WRAP_CONTENT are negative constants, so those cases fall back to the
		        			// ancestor's last measured width. Example: a measured width of 400,
		        			// widthRatio 0.5 and padding 20 give 180.
		        			if (params.width > 0) {
		        				maxParentWidth = params.width * this.widthRatio - horizontalPadding;
		        			}
		        			else {
		        				maxParentWidth = parent.getMeasuredWidth() * this.widthRatio - horizontalPadding;
		        			}
		        			
		        			// Height follows the same rule as width, using heightRatio and
		        			// vertical padding.
		        			if (params.height > 0) {
		        				maxParentHeight = params.height * this.heightRatio - verticalPadding;
		        			}
		        			else {
		        				maxParentHeight = parent.getMeasuredHeight() * this.heightRatio - verticalPadding;
		        			}
		        			
		        			// The ancestor only ever lowers a limit, never raises it.
		        			if ((maxParentHeight > 0) && (maxHeight > maxParentHeight)) {
		        				maxHeight = maxParentHeight;
		        			}
		        			
		        			if ((maxParentWidth > 0) && (maxWidth > maxParentWidth)) {
		        				maxWidth = maxParentWidth;
		        			}
		        		}
		        		
		        		break;
		        	}
		        	
		        	parent = (View)parent.getParent();
		        }
	        }
        }
		
        final Drawable d = getDrawable();
        
        if (d != null) {
	        if ((this.adjustWidth) && (this.adjustHeight)) {
	        	final double originalWidth = d.getIntrinsicWidth();
	            final double originalHeight = d.getIntrinsicHeight();
	            
	            // Scales to fit inside both limits. Example: a 200x100 drawable in 300x300 gives
	            // widthScale 1.5 and heightScale 3, so the scale is 1.5 and the result is 300x150 plus
	            // padding. The +0.5 rounds to the nearest pixel.
	            if ((originalWidth > 0) && (originalHeight > 0)) {
	            	final double widthScale = maxWidth / originalWidth;
	                final double heightScale = maxHeight / originalHeight;
	                final double scaleFactor = Math.min(Math.abs(widthScale), Math.abs(heightScale));
	                
	                super.onMeasure(MeasureSpec.makeMeasureSpec((int)((originalWidth * scaleFactor) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((originalHeight * scaleFactor) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
	            }
	            else {
	            	// Drawables without an intrinsic size report -1, so they fall back to normal
	            	// ImageView measuring.
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        }
	        else if (this.adjustWidth) {
	        	// Width-only mode keeps the incoming width spec and derives the height from
	        	// maxWidth. Because the width spec passes through as received, an ancestor limit
	        	// affects only the derived height. Example: maxWidth 300 and a 200x100 drawable
	        	// give a height of 150 plus vertical padding.
	        	final double originalWidth = d.getIntrinsicWidth();
	            final double originalHeight = d.getIntrinsicHeight();
	            
	            if (originalWidth > 0) {
	            	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((maxWidth * originalHeight / originalWidth) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
	            }
	            else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        }
	        else if (this.adjustHeight) {
	        	// Height-only mode keeps the incoming height spec and derives the width from
	        	// maxHeight. Example: maxHeight 300 and a 200x100 drawable give a width of 600
	        	// plus horizontal padding.
	        	final double originalWidth = d.getIntrinsicWidth();
	            final double originalHeight = d.getIntrinsicHeight();
	            
	            if (originalHeight > 0) {
	            	super.onMeasure(MeasureSpec.makeMeasureSpec((int)((originalWidth * maxHeight / originalHeight) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
	            }
	            else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        }
	        else {
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
        }
        else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
