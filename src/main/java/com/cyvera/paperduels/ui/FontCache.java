/*
 * Keeps one process-wide cache of Typeface objects keyed by asset path, so each font file is read
 * from the assets once and shared by every view that names it. The single instance is created on
 * the first getInstance call.
 */
package com.cyvera.paperduels.ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontCache {
    private static FontCache instance;

    private Map<String, Typeface> cache;

    private FontCache() {
        this.cache = new HashMap<String, Typeface>();
    }

    public static FontCache getInstance() {
        if (instance == null) {
            instance = new FontCache();
        }
        return instance;
    }

    public Typeface loadTypeface(AssetManager assetManager, String assetPath) {
        Typeface typeface = null;
        if (this.cache.containsKey(assetPath)) {
            typeface = this.cache.get(assetPath);
        } else {
            try {
                typeface = Typeface.createFromAsset(assetManager, assetPath);
                this.cache.put(assetPath, typeface);
            } catch (Exception e) {
                return null;
            }
        }

        return typeface;
    }

}
