/*
 * A FontTextView that carries a per-character delay and a Handler for timed posts. The delay is
 * 500 ms unless setCharacterDelay changes it, and the Handler is tied to the looper of the thread
 * that builds the view.
 */
package com.cyvera.paperduels.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

public class AnimatedFontTextView extends FontTextView {
    private CharSequence fullText;
    private int visibleCount;
    private long charDelay;
    private Handler handler;

    private Runnable typingTask = new Runnable() {
        @Override
        public void run() {
            int diff = fullText.length() - visibleCount;
            String suffix = "";
            for (int x = 0; x < diff; x++){
                suffix += " ";
            }
            setText(fullText.subSequence(0, visibleCount++) + suffix);
            if (visibleCount <= fullText.length()) {
                handler.postDelayed(typingTask, charDelay);
            }
        }
    };

    public AnimatedFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        charDelay = 500;
        handler = new Handler();
    }

    /**
     * Takes milliseconds; GameMsg sets 80 here, matching its own per-character timing.
     */
    public void setCharacterDelay(long delayMillis) {
        charDelay = delayMillis;
    }

}
