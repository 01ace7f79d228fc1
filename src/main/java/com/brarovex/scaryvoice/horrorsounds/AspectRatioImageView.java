package com.brarovex.scaryvoice.horrorsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Custom ImageView subclass that resizes in height or width to always preserve the aspect ratio of the real image */
public class AspectRatioImageView extends ImageView {
    /**Bit 1 of the adjust attribute. On its own, the height gets set from the available width and the drawable's aspect ratio.*/
    private final boolean adjustWidth;
    /**Bit 2 of the adjust attribute. On its own, the width gets set from the available height and the drawable's aspect ratio.*/
    private final boolean adjustHeight;

    /**ID of an ancestor View whose size limits this view's size, or View.NO_ID if there is none. */
    private final int parentViewId;

    /**Fraction of the ancestor View's width that this {@link AspectRatioImageView}'s width may take at most.*/
    private final double widthRatio;

    /**Fraction of the ancestor View's height that this {@link AspectRatioImageView}'s height may take at most.*/
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // An adjust value of 3 sets both bits, which fits the image inside both maxima.
        adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Restrict sizes relative to the ancestor View's size if requested to do so
        if ((parentViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
            for (View parentView = (View)getParent(); parentView != null; parentView = (View)parentView.getParent()) {
                if (parentView.getId() == parentViewId) {
                    final ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // Uses the ancestor's fixed layout size when positive, otherwise its last
                        // measured size. A width of 400, ratio 0.5 and padding 20 give a 180 px
                        // limit.
                        final double maxWidthRestriction = (parentLayoutParams.width > 0) ? (parentLayoutParams.width * widthRatio - paddingWidth) : (parentView.getMeasuredWidth() * widthRatio - paddingWidth);
                        final double maxHeightRestriction = (parentLayoutParams.height > 0) ? (parentLayoutParams.height * heightRatio - paddingHeight) : (parentView.getMeasuredHeight() * heightRatio - paddingHeight);
                        // Non-positive limits are ignored, and a limit can only shrink the
                        // maximum, never grow it.
                        if ((maxHeightRestriction > 0) && (maxHeight > maxHeightRestriction)) maxHeight = maxHeightRestriction;
                        if ((maxWidthRestriction > 0) && (maxWidth > maxWidthRestriction)) maxWidth = maxWidthRestriction;
                    }
                    // Stops at the first ancestor with a matching ID, even if it has no layout
                    // params.
                    break;
                }
            }
        }

        final Drawable drawable = getDrawable();
        // If there is an image for this ImageView, try to set its height/width so that its aspect ratio is preserved.
        if ((drawable != null) && ((adjustWidth) || (adjustHeight))) {
            if ((adjustWidth) && (adjustHeight)) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to normal
                // measuring.
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // Scales to fit both maxima: an 800x600 image in a 400x400 box gives min(0.5,
                    // 0.667) = 0.5, so 400x300 plus padding.
                    final double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(ratio * intrinsicHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Adding 0.5 before the cast rounds to the nearest pixel: a width of 300 with
                    // a 600x400 image gives a height of 200.
                    final int newHeight = (int)(maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5);
                    // The width spec passes through unchanged; only the height is forced.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirrors the width case: only the width is forced, and the height spec is
                    // kept.
                    final int newWidth = (int)(maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
