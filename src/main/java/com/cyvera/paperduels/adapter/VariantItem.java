/*
 * Holds one variant row: the value sent to the pick listener, a label text resource and an icon
 * resource loaded by Glide.
 */
package com.cyvera.paperduels.adapter;

public class VariantItem {

    public int value;
    public int label;
    public int iconRes;

    public VariantItem(int value, int label, int iconRes){
        this.value = value;
        this.label = label;
        this.iconRes = iconRes;
    }

}
