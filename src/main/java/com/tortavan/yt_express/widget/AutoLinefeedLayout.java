package com.tortavan.yt_express.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动换行布局：子 View 从左到右排列，一行放不下时换到下一行。
 * 调用 {@link #relayoutToAlign()} 后，除最后一行外每行多余的宽度平均分给该行的子 View，使各行两端对齐。
 */
public class AutoLinefeedLayout extends ViewGroup {

    private boolean align;
    private final List<List<View>> rows = new ArrayList<>();
    private final List<Integer> rowHeights = new ArrayList<>();

    public AutoLinefeedLayout(Context context) {
        this(context, null);
    }

    public AutoLinefeedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLinefeedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Lays the children out again with each full row stretched to the whole width. */
    public void relayoutToAlign() {
        align = true;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - paddingH;

        rows.clear();
        rowHeights.clear();
        List<View> row = new ArrayList<>();
        List<Integer> rowWidths = new ArrayList<>();
        int lineWidth = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (!row.isEmpty() && lineWidth + w > maxLineWidth) {
                rows.add(row);
                rowWidths.add(lineWidth);
                rowHeights.add(lineHeight);
                row = new ArrayList<>();
                lineWidth = 0;
                lineHeight = 0;
            }
            row.add(child);
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
        }
        if (!row.isEmpty()) {
            rows.add(row);
            rowWidths.add(lineWidth);
            rowHeights.add(lineHeight);
        }

        if (align && maxLineWidth != Integer.MAX_VALUE) {
            for (int r = 0; r < rows.size() - 1; r++) {
                List<View> children = rows.get(r);
                int extra = maxLineWidth - rowWidths.get(r);
                if (extra <= 0) {
                    continue;
                }
                int share = extra / children.size();
                int remainder = extra - share * children.size();
                for (int c = 0; c < children.size(); c++) {
                    View child = children.get(c);
                    int width = child.getMeasuredWidth() + share + (c == children.size() - 1 ? remainder : 0);
                    child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
                rowWidths.set(r, maxLineWidth);
            }
        }

        int contentWidth = 0;
        int contentHeight = 0;
        for (int r = 0; r < rows.size(); r++) {
            contentWidth = Math.max(contentWidth, rowWidths.get(r));
            contentHeight += rowHeights.get(r);
        }
        int width = resolveSize(Math.max(contentWidth + paddingH, getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = resolveSize(Math.max(contentHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < rows.size(); i++) {
            int rowHeight = rowHeights.get(i);
            int left = getPaddingLeft();
            for (View child : rows.get(i)) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                int childTop = top + lp.topMargin + (rowHeight - h - lp.topMargin - lp.bottomMargin) / 2;
                int childLeft = left + lp.leftMargin;
                child.layout(childLeft, childTop, childLeft + w, childTop + h);
                left = childLeft + w + lp.rightMargin;
            }
            top += rowHeight;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }
}
