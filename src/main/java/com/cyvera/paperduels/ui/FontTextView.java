/*
 * A text view that swaps in the font named by its fontPath XML attribute, loaded through
 * FontCache, while keeping the style the superclass already applied. Without the attribute it
 * keeps its default typeface.
 */
package com.cyvera.paperduels.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.cyvera.paperduels.R;

public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomAttributes(attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomAttributes(attrs);
    }


    private void setCustomAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView);
        // Reads the attribute directly by index; getString returns null when the layout does not
        // set it, which skips the font change.
        String fontPath = a.getString(R.styleable.FontTextView_fontPath);
        if (fontPath != null) {
            Typeface currentTypeface = getTypeface();
            // Keeps the current bold or italic style; Typeface.NORMAL is used when there is no
            // current typeface.
            int typefaceValue = currentTypeface != null ? currentTypeface.getStyle() : Typeface.NORMAL;
            // An asset that cannot be loaded yields null here, and that null is passed on as the
            // typeface.
            Typeface typefaceAsset = FontCache.getInstance().loadTypeface(getContext().getAssets(), fontPath);
            super.setTypeface(typefaceAsset, typefaceValue);
        }
        a.recycle();
    }
}
