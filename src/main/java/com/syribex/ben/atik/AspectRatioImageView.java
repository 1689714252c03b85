/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. Attributes choose
 * whether width, height or both are fitted, and can cap the available space at a fraction of a
 * chosen ancestor's size. onMeasure works out the room inside the padding, shrinks it to the
 * ancestor cap if one applies, then gives the superclass exact specs derived from the drawable.
 * Whenever a needed intrinsic size is missing, it falls back to the incoming specs.
 */
package com.syribex.ben.atik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Create a new instance.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // The fit attribute is a bit set: 1 fits width, 2 fits height and 3 does both. The default
        // of 0 leaves measuring entirely to the superclass.
        fitWidth = (styles.getInt(R.styleable.AspectRatioImageView_fit, 0) & 01) == 01;
        fitHeight = (styles.getInt(R.styleable.AspectRatioImageView_fit, 0) & 02) == 02;

        // View.NO_ID means no ancestor is configured, which disables the ancestor cap.
        parentId = styles.getResourceId(
                R.styleable.AspectRatioImageView_parentId,
                View.NO_ID);

        // Both ratios default to 1, and when both are 1 onMeasure skips the ancestor cap.
        widthRatio = styles.getFloat(
                R.styleable.AspectRatioImageView_widthRatio,
                1);

        heightRatio = styles.getFloat(
                R.styleable.AspectRatioImageView_heightRatio,
                1);

        // The TypedArray must be recycled after reading; every value has already been copied into
        // the final fields.
        styles.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        @SuppressWarnings("unused")
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The available content box starts as the incoming spec sizes minus padding, whatever the
        // spec mode.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (parentId != View.NO_ID && !(widthRatio == 1 && heightRatio == 1)) {
            // Walks up through View parents. It ends with parent null if no ancestor has parentId
            // or a parent that is not a View is reached.
            ViewParent viewParent = getParent();
            View parent = viewParent instanceof View ? (View) viewParent : null;

            // Find nearest ancestor matching specified ID
            while (parent != null) {
                if (parent.getId() == parentId) {
                    break;
                }

                viewParent = parent.getParent();
                parent = viewParent instanceof View ? (View) viewParent : null;
            }

            if (parent != null) {
                // Found nearest ancestor
                ViewGroup.LayoutParams lp = parent.getLayoutParams();
                if (lp != null) {
                    double potentialWidth;
                    double potentialHeight;

                    // A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                    // are negative, so the ancestor's last measured width is used instead.
                    // Example: a fixed width of 400, widthRatio 0.5 and 20 px of horizontal
                    // padding give 180.
                    if (lp.width > 0) {
                        potentialWidth = (lp.width * widthRatio) - paddingWidth;
                    } else {
                        potentialWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
                    }

                    if (lp.height > 0) {
                        potentialHeight = (lp.height * heightRatio) - paddingHeight;
                    } else {
                        potentialHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
                    }

                    // The cap only ever shrinks the room, and it is ignored when it is not
                    // positive, as with an ancestor not yet measured. Example: maxWidth 280 and
                    // potentialWidth 180 make maxWidth 180.
                    maxHeight = potentialHeight > 0 && maxHeight > potentialHeight ? potentialHeight : maxHeight;
                    maxWidth = potentialWidth > 0 && maxWidth > potentialWidth ? potentialWidth : maxWidth;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();

                if (width > 0 && height > 0) {
                    // Takes the smaller scale so the image fits both limits. Example: a 200x100
                    // drawable in 300x300 gives scales of 1.5 and 3, so 1.5 wins and the result is
                    // 300x150. Adding 0.5 before truncating rounds to the nearest pixel, then the
                    // padding is added back.
                    double ratio = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
                    width *= ratio;
                    height *= ratio;

                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec(((int) (width + 0.5)) + paddingWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(((int) (height + 0.5)) + paddingHeight, View.MeasureSpec.EXACTLY)
                    );
                } else {
                    // A drawable with no intrinsic size reports -1, so the superclass measures
                    // normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double width = drawable.getIntrinsicWidth();

                if (width > 0) {
                    // Height follows the available width: maxWidth 300 with a 200x100 drawable
                    // gives 150. The width spec is passed through unchanged.
                    double height = maxWidth * drawable.getIntrinsicHeight() / width;

                    super.onMeasure(
                            widthMeasureSpec,
                            View.MeasureSpec.makeMeasureSpec(((int) (height + 0.5)) + paddingHeight, View.MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double height = drawable.getIntrinsicHeight();

                if (height > 0) {
                    // Mirrors the width case: maxHeight 150 with a 200x100 drawable gives a width
                    // of 300. The height spec is passed through unchanged.
                    double width = drawable.getIntrinsicWidth() * maxHeight / height;

                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec(((int) (width + 0.5)) + paddingWidth, View.MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
