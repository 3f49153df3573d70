/*
 * Decorates the catalog grid. On screens that are not sw600dp it draws one-pixel divider borders
 * around each content and space cell, using the theme's listDivider drawable. On sw600dp screens
 * it draws no borders; it sets each content cell to itemWidth, sets full-row cells to the screen
 * width minus the margins, pads the list on the left, and adds vertical gaps between rows.
 * refreshLayoutInfo works out the span count, item width and spacing again on every draw and
 * offset query, so both follow the current screen size.
 */
package jp.co.calnera.discplus.fragment.top;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import jp.co.calnera.discplus.fragment.adapter.CatalogListItemAdapter;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

/**
 * カタログリストのグリッド表示用の区切り線と余白を設定する．
 */
public class CatalogListItemDecoration extends RecyclerView.ItemDecoration {

    final static private String TAG = "ItemDecoration";

    /**
     * Theme attribute that gives the drawable used for the cell borders.
     */
    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };

    private Drawable mDivider;
    /** Layout info. */
    int spanCount;
    /**
     * Cell width to use when the screen is wide enough for it; refreshLayoutInfo recalculates it
     * from the screen width each time.
     */
    int itemWidth = 540;
    int screenWidth;
    int spacing;

    public CatalogListItemDecoration(Context context) {
        // The styled attributes are recycled right after the drawable is read from them.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawGrid(c, parent);
    }

    /**
     * 枠線を引く部分．
     */
    public void drawGrid(Canvas c, RecyclerView parent) {
        refreshLayoutInfo(parent);

        if (DeviceUtil.isSw600dp(parent.getContext())) {
            // Left padding equal to one gap; with the cell widths set below, this places the
            // columns away from the left edge.
            parent.setPadding(spacing,0,0,0);
        }
        final int childCount = parent.getChildCount();
        final CatalogListItemAdapter adapter = (CatalogListItemAdapter)parent.getAdapter();

        for (int i = 0; i < childCount; i++) {
            final View childView = parent.getChildAt(i);

            // On sw600dp screens space cells are skipped, so they get neither a border nor a new
            // width.
            if (DeviceUtil.isSw600dp(parent.getContext()) && parent.getChildViewHolder(childView) instanceof CatalogListItemAdapter.SpaceHolder) {
                continue;
            } else if (parent.getChildViewHolder(childView) instanceof CatalogListItemAdapter.ItemViewHolder ||
                    parent.getChildViewHolder(childView) instanceof CatalogListItemAdapter.SpaceHolder) {
                final View child = parent.getChildAt(i);
                if (!DeviceUtil.isSw600dp(parent.getContext())) {
                    // 下
                    int left = child.getLeft() ;
                    int right = child.getRight();
                    // Each edge is a one-pixel strip along the cell. The left and right strips
                    // reach one pixel beyond the top and bottom so the corners join.
                    int top = child.getBottom() - 1;
                    int bottom = child.getBottom() ;
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(c);

                    // 左
                    left = child.getLeft();
                    right = child.getLeft() + 1;
                    top = child.getTop() - 1;
                    bottom = child.getBottom() + 1;
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(c);
                    // 上
                    left = child.getLeft();
                    right = child.getRight();
                    top = child.getTop() ;
                    bottom = child.getTop() + 1;
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(c);

                    // 右
                    left = child.getRight() - 1;
                    right = child.getRight();
                    top = child.getTop() - 1;
                    bottom = child.getBottom() + 1;

                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(c);

                } else {
                    // ViewGroup.LayoutParamsの幅を変更する
                    ViewGroup.LayoutParams params = childView.getLayoutParams();
                    // On sw600dp screens content and space cells get the width computed in
                    // refreshLayoutInfo.
                    params.width = itemWidth;
                    childView.setLayoutParams(params);
                }
            } else {
                // ViewGroup.LayoutParamsの幅を変更する
                if (DeviceUtil.isSw600dp(parent.getContext())) {
                    ViewGroup.LayoutParams params = parent.getChildAt(i).getLayoutParams();
                    // Spinner, footer and blank rows span the screen minus one gap on each side.
                    // For example, screen width 1000 and spacing 33 give a width of 934.
                    params.width = screenWidth - spacing * 2;
                    parent.getChildAt(i).setLayoutParams(params);
                }
            }
        }
    }

    /**
     * 余白の部分の判定を行う．
     */
    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // スペーシング設定する
        refreshLayoutInfo(parent);

        int position = parent.getChildAdapterPosition(view);
        // Row index in the grid. For example, position 7 with 3 columns is row 2.
        int row = (int)Math.floor((float)position / (float)spanCount);

        int count = parent.getAdapter().getItemCount();

        // The last adapter item, which is the trailing stub row, gets no offsets, and neither does
        // any cell on a screen that is not sw600dp.
        if(position == count-1 || !DeviceUtil.isSw600dp(parent.getContext())) {

            outRect.top = 0;
            outRect.right = 0;
            outRect.bottom = 0;
            outRect.left = 0;
        }else{
            // 上下余白
            int dp = (int) (40 * DeviceUtil.getDP(parent.getContext()));
            // The first row gets the full 40dp gap above it and inner rows get half, so two
            // neighbouring rows add up to 40dp between them. The row holding the last item gets
            // the full gap below.
            outRect.top = (row == 0) ? dp : dp/2;
            outRect.bottom = (row == ((count -1) /spanCount)) ? dp : dp/2;
        }
    }

    private void refreshLayoutInfo(RecyclerView parent) {
        // Three columns only on sw600dp screens in landscape; two in every other case.
        spanCount = DeviceUtil.isVertical(parent.getContext()) || !DeviceUtil.isSw600dp(parent.getContext()) ? 2 : 3;

        screenWidth = (int) DeviceUtil.getWidth(parent.getContext());
        itemWidth = 540;
        // itemWidth shrinks when the columns would not fit. For example, width 1000 and 2 columns:
        // 540 × 2 = 1080 > 1000, so itemWidth = 1000 × 0.9 / 2 = 450.
        if (screenWidth < itemWidth * spanCount) {
            itemWidth= (int) (screenWidth * 0.9 / spanCount);
        }
        int screenHeight = (int) DeviceUtil.getHeight(parent.getContext());

        // Leftover width split into spanCount + 1 equal gaps. For example, (1000 − 900) / 3 = 33.
        spacing = (screenWidth - itemWidth*spanCount)/(spanCount+1);
    }
}
