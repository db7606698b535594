/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio. The boundDimension flags
 * choose how: with both set, the image is scaled to fit the available box, and with one set, the
 * other side follows from the drawable's ratio. An ancestor whose id is parentId can first shrink
 * that box to a fraction of its own size. Without a drawable, a known intrinsic size or any flag,
 * ImageView's own measuring is used.
 */
package com.lorrerel.joker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

// An ImageView which keeps the aspect ratio of its drawable, optionally limited
// to a fraction of the size of a given ancestor view.
public class AspectRatioImageView extends ImageView {

    private final boolean widthBound;
	private final boolean heightBound;

	/**
	 * Stays -1 when the attribute is absent, which turns off the ancestor cap.
	 */
	private final int parentId;
	/**
	 * Both ratios default to 1.0, and the cap is skipped only when both stay at 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attributeSet, final int defStyle) {
		super(context, attributeSet, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // bound dimension flags: 1 = width, 2 = height
        widthBound = (a.getInt(R.styleable.AspectRatioImageView_boundDimension, 0) & 1) == 1;
        heightBound = (a.getInt(R.styleable.AspectRatioImageView_boundDimension, 0) & 2) == 2;

        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int thisHorizPad, thisVertPad;
		thisHorizPad = getPaddingLeft() + getPaddingRight();
		thisVertPad = getPaddingTop() + getPaddingBottom();

		double maxWidth, maxHeight;
		// Padding is subtracted here whatever the spec mode, and it is added back to every exact
		// spec built below.
		maxWidth = MeasureSpec.getSize(widthMeasureSpec) - thisHorizPad;
		maxHeight = MeasureSpec.getSize(heightMeasureSpec) - thisVertPad;

		// If the parent is set and the width and height ratios are set, use
		// them to restrict the maximum available width and height
		if(parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// find the parent
			for(ViewParent viewParent = this.getParent(); viewParent != null; viewParent = viewParent.getParent()) {
				// The walk stops at the first parent that is not a View, such as the view root, or
				// at the first id match.
				if(!(viewParent instanceof View)) {
					break;
				}
				if(((View) viewParent).getId() == parentId) {
					final ViewGroup.LayoutParams layoutParams = ((View) viewParent).getLayoutParams();
					if(layoutParams != null) {
						final double parentWidth, parentHeight;
						// A positive layout size is used as it is; MATCH_PARENT, WRAP_CONTENT and
						// 0 are not positive, so they fall back to the last measured size.
						parentWidth =
								layoutParams.width > 0 ? layoutParams.width : ((View) viewParent).getMeasuredWidth();
						parentHeight =
								layoutParams.height > 0 ? layoutParams.height : ((View) viewParent).getMeasuredHeight();
						final double newMaxWidth, newMaxHeight;
						newMaxWidth = (parentWidth * widthRatio) - thisHorizPad;
						newMaxHeight = (parentHeight * heightRatio) - thisVertPad;
						// The cap can only shrink the box, and a non-positive result is ignored;
						// e.g. a 400 px wide ancestor, ratio 0.5 and 20 px padding give 180, which
						// replaces a larger 300.
						if(newMaxWidth > 0 && maxWidth > newMaxWidth) {
							maxWidth = newMaxWidth;
						}
						if(newMaxHeight > 0 && maxHeight > newMaxHeight) {
							maxHeight = newMaxHeight;
						}
					}
					break;
				}
			}
		}

		// if the intrinsic size of the image is known, calculate actual size
		final Drawable drawable;
		drawable = getDrawable();
		if(drawable != null) {
			double drawableWidth, drawableHeight;
			double drawableRatio, maxSideRatioFit;
			if(widthBound && heightBound) { // fixed ratio, honour both
			// dimensions
				drawableWidth = drawable.getIntrinsicWidth();
				drawableHeight = drawable.getIntrinsicHeight();
				// A drawable without an intrinsic size reports -1, so a non-positive size falls
				// back to ImageView's measuring.
				if(drawableWidth > 0 && drawableHeight > 0) {
					// The tighter side sets the scale; e.g. a 200x100 drawable in a 300x300 box
					// gives min(1.5, 3.0) = 1.5 and an exact 300x150 plus padding, where adding
					// 0.5 rounds to the nearest pixel.
					maxSideRatioFit = Math.min(Math.abs(maxWidth / drawableWidth),
							Math.abs(maxHeight / drawableHeight));

					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) ((drawableWidth * maxSideRatioFit) + 0.5) + thisHorizPad, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) ((drawableHeight * maxSideRatioFit) + 0.5) + thisVertPad, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(widthBound) { // only width bound
				drawableWidth = drawable.getIntrinsicWidth();

				if(drawableWidth > 0) {
					drawableRatio = drawable.getIntrinsicHeight();
					drawableRatio = drawableRatio / drawableWidth;

					// The width spec passes through unchanged and the height is forced; e.g.
					// maxWidth 300 and a 200x100 drawable give a ratio of 0.5 and an exact height
					// of 150 plus padding.
					drawableHeight = maxWidth * drawableRatio;

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (drawableHeight + 0.5) + thisVertPad,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(heightBound) { // only height bound
				drawableHeight = drawable.getIntrinsicHeight();

				if(drawableHeight > 0) {
					drawableRatio = drawable.getIntrinsicWidth();
					drawableRatio = drawableRatio / drawableHeight;

					// This mirrors the width case: the width becomes maxHeight times width over
					// height, and the height spec passes through.
					drawableWidth = maxHeight * drawableRatio;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (drawableWidth + 0.5) + thisHorizPad,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else { // no bound dimension, let ImageView figure it
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else { // no drawable, let ImageView figure it
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
