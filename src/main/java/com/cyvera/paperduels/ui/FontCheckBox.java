/*
 * A check box that replaces its typeface with a font from the assets, loaded through FontCache,
 * when its layout XML sets the fontPath attribute of the FontTextView styleable. Both constructors
 * apply it right after the superclass has set up its typeface, so that typeface's style can be
 * carried over.
 */
package com.cyvera.paperduels.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.cyvera.paperduels.R;

public class FontCheckBox extends AppCompatCheckBox {

    public FontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomAttributes(attrs);
    }

    public FontCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomAttributes(attrs);
    }


    private void setCustomAttributes(AttributeSet attrs) {
        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView);

        int n = styledAttributes.getIndexCount();
        // Only attributes actually set in XML are visited.
        for (int i = 0; i < n; i++) {
            int attr = styledAttributes.getIndex(i);

            // fontPath is the only attribute handled; any other attribute of the styleable is
            // passed over unchanged.
            switch (attr) {
                case R.styleable.FontTextView_fontPath:
                    String fontPath = styledAttributes.getString(attr);
                    if (fontPath != null) {
                        Typeface currentTypeface = getTypeface();
                        // Keeps the current bold or italic style on the new typeface;
                        // Typeface.NORMAL is used when there is no current typeface.
                        int typefaceValue = currentTypeface != null ? currentTypeface.getStyle() : Typeface.NORMAL;
                        // A path that fails to load gives null here, and that null is passed
                        // straight to setTypeface.
                        Typeface typefaceAsset = FontCache.getInstance().loadTypeface(getContext().getAssets(), fontPath);
                        super.setTypeface(typefaceAsset, typefaceValue);
                    } 
                    break;
            }
        }

        styledAttributes.recycle();
    }
}
