/*
 * Lays out one view per adapter row side by side and scrolls them horizontally by a pixel offset.
 * Every data change rebuilds all rows; onMeasure sizes each row at its natural width and onLayout
 * places them from the left padding shifted by scrollOffset, after clamping it to the content. A
 * horizontal move beyond the touch slop scrolls, and a release without one is an item click on the
 * row under the finger.
 */
package com.valbevel.tools.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal list of adapter rows (the floor list of the navigation screen): every row is laid out
 * left to right, a drag scrolls them, a tap on a row is an item click, setSelection marks a row and
 * scrolls it into view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private int selectedPosition = INVALID_POSITION;
    /**
     * Pixels the rows are shifted left; 0 shows the first row at the left padding, and onLayout
     * keeps it between 0 and content width minus visible width.
     */
    private int scrollOffset = 0;
    private float downX;
    private float lastX;
    /**
     * Set once a gesture moves more than touchSlop from downX; a gesture that sets it ends in no
     * item click.
     */
    private boolean dragging = false;
    private final int touchSlop;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering from the old adapter stops its changes from rebuilding this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        scrollOffset = 0;
        removeAllViewsInLayout();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    /** Asks the adapter for every row again, handing back the row it gave before as convertView. */
    private void rebuild() {
        List<View> old = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Old rows are handed back by index, so the adapter may reuse the view it made for the
            // same position; rows beyond the old count get null.
            View child = adapter.getView(i, i < old.size() ? old.get(i) : null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, i, params, true);
            child.setSelected(i == selectedPosition);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        if (selectedPosition >= 0 && selectedPosition < getChildCount()) {
            return getChildAt(selectedPosition);
        }
        return null;
    }

    @Override
    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    @Override
    public void setSelection(int position) {
        // The position is stored even when no row has it yet, so rebuild marks that row once it
        // exists.
        selectedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        View child = getSelectedView();
        if (child != null && getWidth() > 0) {
            int visible = getWidth() - getPaddingLeft() - getPaddingRight();
            // child.getLeft already includes the scroll shift, so adding scrollOffset back gives
            // the row's place in the content. Example: no padding, 300 visible, offset 0, row at
            // 400 with width 100: its right edge 500 passes 300, so the offset becomes 200 and the
            // row ends at the right edge.
            int left = child.getLeft() - getPaddingLeft() + scrollOffset;
            if (left < scrollOffset) {
                scrollOffset = left;
            } else if (left + child.getWidth() > scrollOffset + visible) {
                scrollOffset = left + child.getWidth() - visible;
            }
        }
        requestLayout();
    }

    private int contentWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    private int clampOffset(int offset) {
        // The largest offset is content width minus visible width, floored at 0 when the rows fit.
        // Example: content 500, visible 300 gives 0 to 200, so 250 becomes 200 and -10 becomes 0.
        int max = contentWidth() - (getWidth() - getPaddingLeft() - getPaddingRight());
        return Math.max(0, Math.min(offset, Math.max(0, max)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Fixed widths are exact; others are measured unspecified, so each row takes its
            // natural width with no limit from this view.
            int childWidthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec;
            if (params.height >= 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else {
                // MATCH_PARENT rows get exactly the height inside the padding, WRAP_CONTENT rows
                // at most that height.
                childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize,
                        params.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
            child.measure(childWidthSpec, childHeightSpec);
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Clamped here because size or adapter changes after the last scroll can leave the offset
        // past the end of the content.
        scrollOffset = clampOffset(scrollOffset);
        int x = getPaddingLeft() - scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    // lastX is reset to the current point so the slop distance is not added to the
                    // first scroll step.
                    lastX = ev.getX();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // A finger moving right gives a positive delta and lowers the offset, showing
                    // earlier rows. Example: lastX 100 and x 130 move the offset 30 pixels toward
                    // the start.
                    scrollOffset = clampOffset(scrollOffset - (int) (ev.getX() - lastX));
                    lastX = ev.getX();
                    requestLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        // Child edges already carry the scroll shift and share this view's
                        // coordinates with the event, so the hit test needs no offset.
                        if (ev.getX() >= child.getLeft() && ev.getX() < child.getRight()) {
                            performItemClick(child, i, adapter.getItemId(i));
                            break;
                        }
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
