package com.welvevex.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes one or both dimensions from the drawable's intrinsic aspect ratio. The
 * available space can first be capped by a scaled ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * If {@code true}, the height is calculated from the given width.
     */
    private final boolean heightFromWidth;

    /**
     * If {@code true}, the width is calculated from the given height.
     */
    private final boolean widthFromHeight;


    /**
     * The id of the ancestor view we will take height/width values from
     */
    private final int parentViewId;
    /**
     * The width ratio of the parent view
     */
    private final double widthRatio;

    /**
     * The height ratio of the parent view
     */
    private final double heightRatio;


    /**
     * Constructor for the AspectRatioImageView class.
     *
     * @param context  the context of the AspectRatioImageView
     * @param attrs    all the attributes given to the AspectRatioImageView
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor for the AspectRatioImageView class.
     *
     * @param context  the context of the AspectRatioImageView
     * @param attrs    all the attributes given to the AspectRatioImageView
     * @param defStyle the style to use
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // aspectMode is a bit mask. Bit 1 derives height from width and bit 2 derives width from
        // height. Value 3 fits the drawable inside the available box, and the default 0 leaves
        // measuring to ImageView.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0 /* default */) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0 /* default */) & 2) == 2;
        // NO_ID means no ancestor limit.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // All values are copied into final fields before the TypedArray is recycled, so it must
        // not be read after this line.
        a.recycle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int givenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int givenHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();

        // Content size excludes padding, which is added back when the EXACTLY specs are built. The
        // size is used whatever the spec mode, so an UNSPECIFIED spec usually gives 0 here.
        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // Limit the available size by the scaled dimensions of the given ancestor view
        ViewParent parent;
        View parentView;

        // The ancestor is only looked up when an id is set and at least one ratio differs from
        // 1.0.
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0) ) {
            parent = getParent();
            // Walks up to the nearest ancestor with the id and stops at the first non-View parent.
            while (parent != null && parent instanceof View) {
                parentView = (View) parent;
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // An explicit pixel size wins. MATCH_PARENT and WRAP_CONTENT are negative,
                        // so they fall back to the last measured size, which is 0 before the
                        // ancestor's first measure.
                        double parentWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width
                                : parentView.getMeasuredWidth();
                        // Example: an ancestor 1000 px wide with ratio 0.5 and 20 px horizontal
                        // padding caps the width at 480.
                        parentWidth *= widthRatio;
                        parentWidth -= paddingW;

                        double parentHeight = parentLayoutParams.height > 0 ? parentLayoutParams.height : parentView.getMeasuredHeight();
                        parentHeight *= heightRatio;
                        parentHeight -= paddingH;

                        // A non-positive cap, such as from an unmeasured ancestor, is ignored. The
                        // caps only ever shrink the size.
                        if (parentWidth > 0 && width > parentWidth) {
                            width = parentWidth;
                        }
                        if (parentHeight > 0 && height > parentHeight) {
                            height = parentHeight;
                        }
                    }

                    // Only the nearest matching ancestor is used, even if its layout params are
                    // null.
                    break;
                }

                parent = parentView.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            // Both flags set: scale the drawable to fit inside the available space
            if (heightFromWidth && widthFromHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                // Don't divide with zeros
                if (dw > 0 && dh > 0) {
                    // Calculate aspect ratios
                    double ratioW = Math.abs(width / dw);
                    double ratioH = Math.abs(height / dh);

                    // Take the smaller aspect ratio for scaling
                    double ratio = Math.min(ratioW, ratioH);

                    // Example: a 200x100 drawable in 300x300 gives ratios 1.5 and 3. The smaller,
                    // 1.5, yields 300x150. Adding 0.5 before the int cast rounds non-negative
                    // values to nearest.
                    width = (int) (dw * ratio + 0.5);
                    height = (int) (dh * ratio + 0.5);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) width + paddingW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) height + paddingH, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so default ImageView
                    // measuring applies.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                double dw = d.getIntrinsicWidth();
                // Don't divide with zeros
                if (dw > 0) {
                    double dh = d.getIntrinsicHeight();
                    // Example: width 300 with a 200x100 drawable gives height 150. The width spec
                    // is passed on unchanged.
                    height = (int) (0.5 + width * dh / dw);

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) height + paddingH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double dh = d.getIntrinsicHeight();
                // Don't divide by zeros
                if (dh > 0) {
                    double dw = d.getIntrinsicWidth();
                    // Example: height 150 with a 200x100 drawable gives width 300. The height spec
                    // is passed on unchanged.
                    width = (int) (0.5 + height * dw / dh);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) width + paddingW, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
