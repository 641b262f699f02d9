/*
 * An image button that flips between on and off each time a touch is released while it is enabled,
 * showing image level 1 when on and 0 when off. Only touch toggles call the optional state
 * listener, while setChecked changes the state and image quietly.
 */
package club.ixnezo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class OnOffButton extends ImageView {

    private boolean on = false;

    private StateChangeListener listener;

    public OnOffButton(Context context) {
        super(context);
        init();
    }

    public OnOffButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OnOffButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Level 0 matches the initial off state, so the image agrees with isChecked before any
        // call.
        setImageLevel(0);
    }

    public boolean isChecked() {
        return on;
    }

    /**
     * Does not notify the listener; only onTouchEvent does.
     */
    public void setChecked(boolean on) {
        changeState(on);
    }

    private void changeState(boolean on) {
        this.on = on;
        if (on) {
            setImageLevel(1);
        } else {
            setImageLevel(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Toggling only on ACTION_UP means one press and release flips the state exactly once; a
        // disabled button still consumes touches but stays unchanged.
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            changeState(!on);
            onStateChanged();
        }
        // Returning true for every event, including ACTION_DOWN, keeps the gesture coming to this
        // view so the later ACTION_UP arrives here.
        return true;
    }

    private void onStateChanged() {
        // The field is copied first, so the null check and the call use the same reference.
        StateChangeListener listener = this.listener;
        if (listener != null)
            listener.stateChanged(this, on);
    }

    public void setOnStateChangeListener(StateChangeListener listener) {
        this.listener = listener;
    }

    public interface StateChangeListener {

        void stateChanged(View v, boolean on);

    }

}
