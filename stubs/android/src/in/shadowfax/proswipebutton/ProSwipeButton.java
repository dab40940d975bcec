// Stands in for ProSwipeButton (in.shadowfax.proswipebutton), which no registry here serves:
// a plain button that calls its listener when swiped across the set share of its width, and
// shows a result icon. Only the members the app calls.
package in.shadowfax.proswipebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Unlike ProSwipeButton, nothing slides under the finger: only the horizontal distance between
 * press and release counts.
 */
public class ProSwipeButton extends RelativeLayout {

    public interface OnSwipeListener {
        void onSwipeConfirm();
    }

    private final TextView textView;
    private final ImageView resultIcon;
    private float swipeDistance = 0.85f;
    private OnSwipeListener onSwipeListener;
    private float downX;
    /** Set by a completed swipe; new swipes are ignored until the result icon resets. */
    private boolean swiped;

    public ProSwipeButton(Context context) {
        this(context, null);
    }

    public ProSwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        resultIcon = new ImageView(context);
        resultIcon.setVisibility(View.GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(textView, params);
        addView(resultIcon, new LayoutParams(params));
        setClickable(true);
    }

    public float getSwipeDistance() {
        return swipeDistance;
    }

    /** The share of the width (0 to 1) a swipe must cover to count. */
    public void setSwipeDistance(float swipeDistance) {
        this.swipeDistance = swipeDistance;
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (event.getX() - downX >= getWidth() * swipeDistance) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** A completed swipe (a click, e.g. from accessibility, counts as one). */
    @Override
    public boolean performClick() {
        super.performClick();
        if (!swiped) {
            swiped = true;
            if (onSwipeListener != null) {
                onSwipeListener.onSwipeConfirm();
            }
        }
        return true;
    }

    /** Shows a success or failure icon in place of the text; with shouldReset the text and swiping return after a second. */
    public void showResultIcon(boolean isSuccess, boolean shouldReset) {
        textView.setVisibility(View.INVISIBLE);
        resultIcon.setImageResource(isSuccess ? android.R.drawable.checkbox_on_background : android.R.drawable.ic_delete);
        resultIcon.setVisibility(View.VISIBLE);
        if (shouldReset) {
            postDelayed(() -> {
                resultIcon.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                swiped = false;
            }, 1000);
        }
    }
}
