/*
 * Measures an ImageView so its drawable keeps its intrinsic width-to-height ratio. The constructor
 * reads fixed settings from XML attributes. onMeasure takes the space offered minus padding, may
 * cap it by a fraction of a chosen ancestor's size, then sizes the view along the fitted axis or
 * axes. With no drawable, no fit flag, or a non-positive intrinsic size where one is needed,
 * measuring falls back to ImageView's own rules.
 */
package com.pritafen.chinesemusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 
 * Image view class that maintains the width and height ratio of the images it displays.
 *
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	
	private final int parentId;
	
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Attribute indices: 0 fit flags (1 = width, 2 = height), 1 height ratio, 2 parent id, 3 width ratio
		this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// -1 means no ancestor cap. The ratios default to 1, and with both at 1 onMeasure skips
		// the ancestor lookup even when an id is set.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		// Returns the TypedArray to the framework's pool, so it must not be read after this.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		if (this.parentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
			ViewParent parent = getParent();
			
			// Walks up until it finds the view with parentId. It stops at the first parent that is
			// not a View, and applies no cap if the match has no layout params.
			while (parent != null) {
				if (parent instanceof View) {
					final View view = (View) parent;
					
					if (view.getId() == this.parentId) {
						final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
						
						if (layoutParams != null) {
							// A positive fixed layout size wins over the measured size, since
							// MATCH_PARENT and WRAP_CONTENT are negative constants.
							final double parentWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
							final double parentHeight = layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight();
							
							final double ratioWidth = parentWidth * this.widthRatio - paddingWidth;
							final double ratioHeight = parentHeight * this.heightRatio - paddingHeight;
							
							// The cap only ever shrinks the space. Example: an ancestor 1000 wide,
							// widthRatio 0.5 and padding 20 give 480, so an offered 700 becomes
							// 480 and an offered 400 stays.
							if (ratioWidth > 0 && maxWidth > ratioWidth) {
								maxWidth = ratioWidth;
							}
							
							if (ratioHeight > 0 && maxHeight > ratioHeight) {
								maxHeight = ratioHeight;
							}
						}
						
						break;
					}
					
					parent = view.getParent();
				}
				else {
					break;
				}
			}
		}
			
		final Drawable d = getDrawable();
		
		if (d != null) {
			if (this.fitWidth && this.fitHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				
				if (w > 0 && h > 0) {
					final double widthScale = maxWidth / w;
					final double heightScale = maxHeight / h;
					// Example: space 300x400 and drawable 100x50 give scales 3 and 8. The smaller,
					// 3, yields 300x150 after adding 0.5 and truncating, so both bounds hold.
					final double scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));
					
					w = scale * w + 0.5;
					h = scale * h + 0.5;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + paddingWidth, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int) h + paddingHeight, MeasureSpec.EXACTLY));
					
					return;
				}
				
			}
			else {
				if (this.fitWidth) {
					final double w = d.getIntrinsicWidth();
					
					if (w > 0) {
						final double h = d.getIntrinsicHeight();
						// Height follows width. Example: maxWidth 200, drawable 100x50 and no
						// padding give 200*50/100+0.5 = 100.5, truncated to 100. The width keeps
						// the parent's mode.
						final int heightSpec = MeasureSpec.makeMeasureSpec((int) (maxWidth * h / w + 0.5) + paddingHeight, MeasureSpec.EXACTLY);
						
						super.onMeasure(MeasureSpec.makeMeasureSpec((int) maxWidth + paddingWidth, widthMode), heightSpec);
						return;
					}
				}
				else if (this.fitHeight) {
					final double h = d.getIntrinsicHeight();
					
					if (h > 0) {
						final double w = d.getIntrinsicWidth();
						// Mirrors the width case: width comes from maxHeight and the drawable's
						// ratio, and the height keeps the parent's mode.
						final int widthSpec = MeasureSpec.makeMeasureSpec((int) (maxHeight * w / h + 0.5) + paddingWidth, MeasureSpec.EXACTLY);
						
						super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec((int) maxHeight + paddingHeight, heightMode));
						return;
					}
				}
			}
		}
		
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
