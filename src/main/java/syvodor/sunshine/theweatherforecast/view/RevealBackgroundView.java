package syvodor.sunshine.theweatherforecast.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import syvodor.sunshine.theweatherforecast.utils.Interfaces;

/**
 * Draws a filled circle that grows from a screen point until it covers the view, then fills the
 * whole view. Every state change is reported to the OnStateChangeListener; STATE_FINISHED (3)
 * means the screen's content may be shown.
 */
public class RevealBackgroundView extends View {

    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_FILL_STARTED = 1;
    public static final int STATE_FINISHED = 3;

    /**
     * Duration of the growing circle in milliseconds.
     */
    private static final int FILL_TIME = 400;

    /**
     * The dark backdrop the screens' light content is shown on, the same colour as the drawer.
     */
    private static final int FILL_COLOR = Color.argb(255, 35, 35, 37);

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int state = STATE_NOT_STARTED;
    private ValueAnimator revealAnimator;
    private int currentRadius;
    private int startLocationX;
    private int startLocationY;
    private Interfaces.OnStateChangeListener onStateChangeListener;

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(FILL_COLOR);
    }

    /**
     * Registers the listener without calling it; it hears the following state changes.
     */
    public void setOnStateChangeListener(Interfaces.OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    /**
     * Starts the reveal from a point in screen coordinates (as getLocationOnScreen gives them).
     * A null or short array starts from the centre of the view. The view should be laid out, e.g.
     * call this from an OnPreDrawListener.
     */
    public void startFromLocation(int[] tapLocationOnScreen) {
        changeState(STATE_FILL_STARTED);
        int[] viewLocation = new int[2];
        getLocationOnScreen(viewLocation);
        if (tapLocationOnScreen != null && tapLocationOnScreen.length >= 2) {
            startLocationX = tapLocationOnScreen[0] - viewLocation[0];
            startLocationY = tapLocationOnScreen[1] - viewLocation[1];
        } else {
            startLocationX = getWidth() / 2;
            startLocationY = getHeight() / 2;
        }

        if (revealAnimator != null) {
            revealAnimator.cancel();
        }
        revealAnimator = ValueAnimator.ofInt(0, getCoveringRadius());
        revealAnimator.setDuration(FILL_TIME);
        revealAnimator.setInterpolator(new AccelerateInterpolator());
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentRadius = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    changeState(STATE_FINISHED);
                }
            }
        });
        revealAnimator.start();
    }

    /**
     * Jumps to the filled view, e.g. when the screen is recreated. The state is reported on the
     * next turn of the main looper, because the callers still set up their views after this call.
     */
    public void setToFinishedFrame() {
        if (revealAnimator != null) {
            revealAnimator.cancel();
            revealAnimator = null;
        }
        state = STATE_FINISHED;
        invalidate();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onStateChangeListener != null) {
                    onStateChangeListener.onStateChange(STATE_FINISHED);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_FINISHED) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        } else if (state == STATE_FILL_STARTED) {
            canvas.drawCircle(startLocationX, startLocationY, currentRadius, fillPaint);
        }
    }

    /**
     * The distance from the start point to the farthest corner of the view.
     */
    private int getCoveringRadius() {
        int dx = Math.max(startLocationX, getWidth() - startLocationX);
        int dy = Math.max(startLocationY, getHeight() - startLocationY);
        return (int) Math.ceil(Math.hypot(dx, dy));
    }

    private void changeState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        invalidate();
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(state);
        }
    }
}
