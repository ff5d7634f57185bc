package com.zallevia.dldq.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zallevia.dldq.R;

/**
 * Lays its children one after another in rows (or columns when orientation is vertical) and
 * starts a new row when the next child does not fit or asks for one with layout_newLine.
 * horizontalSpacing and verticalSpacing are the gaps between children and between rows; a child's
 * layout_horizontalSpacing / layout_verticalSpacing replace them after that child.
 */
public class FlowLayout extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int mHorizontalSpacing = 0;
    private int mVerticalSpacing = 0;
    private int mOrientation = HORIZONTAL;
    private boolean mDebugDraw = false;
    private Paint mDebugPaint;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout, defStyle, 0);
        try {
            mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
            mVerticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
            mOrientation = a.getInteger(R.styleable.FlowLayout_orientation, HORIZONTAL);
            mDebugDraw = a.getBoolean(R.styleable.FlowLayout_debugDraw, false);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean horizontal = mOrientation == HORIZONTAL;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int mainMode = horizontal ? MeasureSpec.getMode(widthMeasureSpec) : MeasureSpec.getMode(heightMeasureSpec);
        // Length a row may take; rows never wrap when the parent sets no limit.
        int mainLimit = mainMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : (horizontal ? widthSize : heightSize);

        int lineMain = 0;       // length used in the current row, with the spacing after its last child
        int lineThickness = 0;  // thickest child in the current row
        int lineGap = 0;        // gap after the current row
        int lastSpacing = 0;    // spacing after the last child of the current row
        int totalCross = 0;     // rows above the current one, with their gaps
        int maxMain = 0;        // longest row

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // A child is measured against the whole width (or height), never the rest of a row.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            int childMain = horizontal ? childWidth : childHeight;
            int childCross = horizontal ? childHeight : childWidth;
            int spacing = horizontal ? lp.getHorizontalSpacing(mHorizontalSpacing)
                    : lp.getVerticalSpacing(mVerticalSpacing);
            int gap = horizontal ? lp.getVerticalSpacing(mVerticalSpacing)
                    : lp.getHorizontalSpacing(mHorizontalSpacing);

            if (lineMain > 0 && (lp.newLine || lineMain + childMain > mainLimit)) {
                maxMain = Math.max(maxMain, lineMain - lastSpacing);
                totalCross += lineThickness + lineGap;
                lineMain = 0;
                lineThickness = 0;
                lineGap = 0;
            }

            lp.mainPos = lineMain;
            lp.crossPos = totalCross;
            lineMain += childMain + spacing;
            lastSpacing = spacing;
            lineThickness = Math.max(lineThickness, childCross);
            lineGap = Math.max(lineGap, gap);
        }
        maxMain = Math.max(maxMain, lineMain - lastSpacing);
        totalCross += lineThickness;

        int width = (horizontal ? maxMain : totalCross) + getPaddingLeft() + getPaddingRight();
        int height = (horizontal ? totalCross : maxMain) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean horizontal = mOrientation == HORIZONTAL;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int x = getPaddingLeft() + (horizontal ? lp.mainPos : lp.crossPos) + lp.leftMargin;
            int y = getPaddingTop() + (horizontal ? lp.crossPos : lp.mainPos) + lp.topMargin;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mDebugDraw) {
            return;
        }
        // debugDraw outlines every child, to check the spacing.
        if (mDebugPaint == null) {
            mDebugPaint = new Paint();
            mDebugPaint.setColor(Color.RED);
            mDebugPaint.setStyle(Paint.Style.STROKE);
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                canvas.drawRect(child.getLeft(), child.getTop(), child.getRight() - 1, child.getBottom() - 1,
                        mDebugPaint);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        private static final int NO_SPACING = -1;

        /** Start a new row with this child */
        public boolean newLine = false;
        /** Spacing after this child, NO_SPACING for the layout's own */
        public int horizontalSpacing = NO_SPACING;
        public int verticalSpacing = NO_SPACING;

        /** Position worked out by onMeasure: along the row, and of the row */
        int mainPos;
        int crossPos;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
            try {
                newLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
                horizontalSpacing = a.getDimensionPixelSize(
                        R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, NO_SPACING);
                verticalSpacing = a.getDimensionPixelSize(
                        R.styleable.FlowLayout_LayoutParams_layout_verticalSpacing, NO_SPACING);
            } finally {
                a.recycle();
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        int getHorizontalSpacing(int defaultSpacing) {
            return horizontalSpacing == NO_SPACING ? defaultSpacing : horizontalSpacing;
        }

        int getVerticalSpacing(int defaultSpacing) {
            return verticalSpacing == NO_SPACING ? defaultSpacing : verticalSpacing;
        }
    }
}
