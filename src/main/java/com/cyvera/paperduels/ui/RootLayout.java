/*
 * A relative layout that sizes its child contentView. The child is full width when the layout is
 * narrower than the screen_contentWidth dimension, and otherwise takes the fixed
 * menu_contentWidth. The chosen width is remembered, so the child is changed only when that choice
 * flips.
 */
package com.cyvera.paperduels.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyvera.paperduels.R;

public class RootLayout extends RelativeLayout {

    private int contentWidth;

    public RootLayout(Context context) {
        super(context);
        loadWidth();
    }

    public RootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadWidth();
    }

    public RootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadWidth();
    }

    private void loadWidth() {
        try {
            contentWidth = (int) getResources().getDimension(R.dimen.root_defaultWidth);
        } catch (Exception e){
            // If the dimension cannot be read, the remembered width starts as MATCH_PARENT.
            contentWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    private Runnable layoutRequest = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Skips the first sizing, where the old size is 0, and any collapse to zero.
        if (w != 0 && h != 0 && oldw != 0 && oldh != 0){
            int dim;
            if (w < getResources().getDimension(R.dimen.screen_contentWidth)) {
                dim = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                dim = (int) getResources().getDimension(R.dimen.menu_contentWidth);
            }
            View view = findViewById(R.id.contentView);

            if (view != null && contentWidth != dim){
                contentWidth = dim;
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = dim;
                view.setLayoutParams(params);
                // The layout request is posted rather than made inside the size change, so it runs
                // after the current layout pass.
                post(layoutRequest);
            }
        }
    }
}
