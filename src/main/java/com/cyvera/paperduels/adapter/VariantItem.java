package com.cyvera.paperduels.adapter;

/**
 * label is passed to setText as a string resource id; value is what OnPickListener.onPick
 * receives.
 */
public class VariantItem {

    public int value;
    public int label;
    public int iconRes;

    public VariantItem(int Value, int Label, int IconRes){
        value = Value;
        label = Label;
        iconRes = IconRes;
    }

}
