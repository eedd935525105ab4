/*
 * Backs a list of variant rows, each with an icon, a label and a play button, and keeps one row
 * highlighted as the current choice. getView rebinds each row, which may be recycled, every time
 * it is shown. A tap on the row moves the selection and redraws the list. A tap on the play button
 * hands the row's value to the OnPickListener.
 */
package com.cyvera.paperduels.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvera.paperduels.R;

import java.util.ArrayList;

public class VariantAdapter extends ArrayAdapter<VariantItem> {

    /**
     * Index of the highlighted row, or -1 when the adapter was built with a null or empty list.
     */
    private int selectedPosition;
    private OnPickListener listener;
    private int selectedColor;

    public VariantAdapter(Context context, ArrayList<VariantItem> items, boolean darkTheme) {
        super(context, R.layout.item_variant, items);

        if (items != null && items.size() >= 1) {
            selectedPosition = 0;
        } else {
            selectedPosition = -1;
        }

        if (darkTheme) {
            selectedColor = android.support.v4.content.ContextCompat.getColor(context, R.color.itemVariant_selectedTextColor);
        } else {
            selectedColor = android.support.v4.content.ContextCompat.getColor(context, R.color.itemVariant_selectedColor);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setListener(OnPickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_variant, parent, false);
        }

        // The row listener is replaced on every bind because a recycled view still holds the
        // listener for its old position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                // Redrawing every visible row moves the highlight: the old row falls back to
                // transparent and the tapped row takes selectedColor.
                notifyDataSetChanged();
            }
        });

        // Both branches set a background so a recycled view never keeps the highlight of the row
        // it showed before.
        if (position == selectedPosition) {
            convertView.setBackgroundColor(selectedColor);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        final VariantItem item = getItem(position);

        ((TextView) convertView.findViewById(R.id.button_play)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Sends item.value, not the position, to the listener; with no listener set
                    // the tap does nothing.
                    listener.onPick(item.value);
                }
            }
        });
        ((TextView) convertView.findViewById(R.id.text)).setText(item.label);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
        Glide.with(getContext()).load(item.iconRes).into(imageView);

        return convertView;
    }

    public interface OnPickListener {
        void onPick(int variant);
    }

}
