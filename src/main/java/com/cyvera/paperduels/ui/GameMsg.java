/*
 * Shows a one-line game message by revealing it letter by letter while a cursor sweeps and bounces
 * across it. When asked, it then slides the message and the top view down out of the way. The
 * child views are looked up in onFinishInflate, so the layout must provide them before showMessage
 * runs. The current message and repeat flag are remembered, so a size change replays the message
 * centered for the new width. The MessageListener hears when a message finishes or is hidden.
 */
package com.cyvera.paperduels.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;

import com.cyvera.paperduels.R;

public class GameMsg extends FrameLayout {

    private MessageListener listener;

    private AnimatorSet animatorSet;
    private View topView;
    private View cursor;
    private AnimatedFontTextView messageView;
    /**
     * True from showMessage until hideMessage; onSizeChanged uses it to decide whether to replay
     * the message.
     */
    private boolean showing = false;
    private int messageRes;
    private boolean repeatMessage;

    private int viewWidth, viewHeight;

    public GameMsg(Context context) {
        super(context);
        // FrameLayout then also measures children that are GONE, not just visible and invisible
        // ones.
        setMeasureAllChildren(true);
    }

    public GameMsg(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMeasureAllChildren(true);
    }



    public int showMessage(final int msgRes, final boolean repeatMsg) {
        final String text = getContext().getString(msgRes);
        int duration = 0;

        // An empty string shows nothing and returns 0, leaving any current message and the stored
        // state untouched.
        if (text == null || text.isEmpty()){
            return duration;
        }

        showing = true;
        messageRes = msgRes;
        repeatMessage = repeatMsg;

        messageView.setText("");

        if (animatorSet != null){
            animatorSet.cancel();
        }

        // A previous repeat run may have left both views slid down, so they return to their
        // resting place first.
        topView.setTranslationY(0);
        messageView.setTranslationY(0);

        setVisibility(VISIBLE);


        // Allows 80 ms per character, the same step as the bounce below; for example, a
        // 5-character message runs 400 ms.
        duration = (text.length() * 80);


        Paint textPaint = new android.graphics.Paint();
        textPaint.setTypeface(messageView.getTypeface());
        textPaint.setTextSize(getResources().getDimension(R.dimen.gameMsg_charSize));
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        final float messageWidth = bounds.width();
        float messageHeight = bounds.height();

        // Centers the text within viewWidth, which stays 0 until the first onSizeChanged.
        float messageX = ((viewWidth - messageWidth) / 2);
        messageView.setX(messageX);

        final float boxWidth = getResources().getDimension(R.dimen.gameMsg_cellBoxSize);

        float markerXPos = ((boxWidth - messageWidth) / 2);
        float markerYPos = ((boxWidth - messageHeight) / 2);

        ObjectAnimator cursorAnim = ObjectAnimator.ofFloat(cursor, "translationX", markerXPos, markerXPos+messageWidth);
        cursorAnim.setDuration(duration);

        ObjectAnimator cursorBounce = ObjectAnimator.ofFloat(cursor, "translationY", (-markerYPos), -(markerYPos + messageHeight));
        cursorBounce.setDuration(80);
        cursorBounce.setInterpolator(new AnticipateOvershootInterpolator());
        // The bounce runs length times in total, once plus length - 1 repeats, each 80 ms, so it
        // ends together with the sweep. Example: 5 characters give 4 repeats that show 1 to 4
        // letters, then onAnimationEnd shows all 5.
        cursorBounce.setRepeatCount((text.length() - 1));
        cursorBounce.setRepeatMode(ObjectAnimator.REVERSE);
        cursorBounce.addListener(new Animator.AnimatorListener() {

            // Set when the set is cancelled. A cancel is followed by onAnimationEnd, and this flag
            // stops that end from completing the text or notifying the listener.
            private boolean cancelled = false;
            private int index = 1;
            private String messageStr = text;
            private boolean repeat = repeatMsg;

            @Override
            public void onAnimationStart(Animator animation) {
                cursor.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled){

                    messageView.setText(messageStr.subSequence(0, index));
                    if (listener != null) {
                        listener.onMessageFinished();
                    }

                    if (repeat){
                        cursor.setVisibility(View.INVISIBLE);
                        final float cellSize = getResources().getDimension(R.dimen.gameMsg_cellSize);
                        final float borderSize = getResources().getDimension(R.dimen.gameMsg_borderSize);
                        // Slide distance: half of the height left after the border, less one cell.
                        final float offset = ((viewHeight - borderSize) / 2) - cellSize;
                        ObjectAnimator topSlide = ObjectAnimator.ofFloat(topView, "translationY", 0, offset);
                        topSlide.setDuration(600);
                        topSlide.setInterpolator(new AccelerateDecelerateInterpolator());

                        ObjectAnimator messageSlide = ObjectAnimator.ofFloat(messageView, "translationY", 0, offset);
                        messageSlide.setDuration(600);
                        messageSlide.setInterpolator(new AccelerateDecelerateInterpolator());

                        AnimatorSet set2 = new AnimatorSet();
                        set2.playTogether(topSlide, messageSlide);
                        // Kept as animatorSet, so hideMessage and the next message stop the slide.
                        animatorSet = set2;
                        set2.start();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (!cancelled){
                    messageView.setText(messageStr.subSequence(0, index));
                    index++;
                }
            }

        });

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(cursorAnim, cursorBounce);
        animatorSet.start();

        return duration;
    }


    /**
     * Notifies the listener even if the message had already finished, and leaves visibility
     * unchanged.
     */
    public void hideMessage() {
        showing = false;

        if (animatorSet != null){
            animatorSet.cancel();
        }
        if (listener != null) {
            listener.onMessageFinished();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        topView = findViewById(R.id.game_message_topView);
        cursor = findViewById(R.id.game_message_cursor);
        messageView = (AnimatedFontTextView) findViewById(R.id.game_message_text);
        // Matches the 80 ms per character used by showMessage.
        messageView.setCharacterDelay(80);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero sizes and unchanged sizes are ignored. A real change replays a showing message, so
        // its centering and slide use the new size.
        if (w != 0 && h != 0){
            if (w != viewWidth || h != viewHeight) {
                viewWidth = w;
                viewHeight = h;
                if (showing) {
                    showMessage(messageRes, repeatMessage);
                }
            }
        }
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }


    public interface MessageListener {
        void onMessageFinished();
    }

}
