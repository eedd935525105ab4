package com.cyvera.paperduels.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.cyvera.paperduels.R;

/**
 * Checkbox whose typeface comes from an asset path given as attribute 0 of the FontTextView
 * styleable.
 */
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
        // Only attributes actually set in XML are visited; index 0 is the font asset path.
        for (int i = 0; i < n; i++) {
            int attr = styledAttributes.getIndex(i);

            switch (attr) {
                case 0:
                    String fontStyle = styledAttributes.getString(attr);
                    if (fontStyle != null) {
                        Typeface currentTypeface = getTypeface();
                        // Keeps the current bold or italic style on the new typeface; 0
                        // (Typeface.NORMAL) is used when there is no current typeface.
                        int typefaceValue = currentTypeface != null ? currentTypeface.getStyle() : 0;
                        // loadTypeface returns null when the asset cannot be loaded.
                        Typeface typefaceAsset = FontCache.getInstance().loadTypeface(getContext().getAssets(), fontStyle);
                        super.setTypeface(typefaceAsset, typefaceValue);
                    } 
                    break;
            }
        }

        styledAttributes.recycle();
    }
}
