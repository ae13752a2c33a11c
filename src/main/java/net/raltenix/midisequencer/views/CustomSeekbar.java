/*
 * Draws and drags a 0..100 slider whose axis depends on its size. onMeasure picks default sizes,
 * while onDraw and onTouchEvent ask isHorizontal, which reads the laid-out width and height. A
 * touch moves only the current axis's position and keeps the other as setSelection left it. Both
 * positions go to the listener: OnChange on down and move, OnChanged on lift or cancel.
 */
package net.raltenix.midisequencer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import net.raltenix.midisequencer.R;

/**
 * Slider with two positions, 0..100: position1 on the horizontal axis (pan) and position2 on the
 * vertical axis (faders, 0 at the bottom). The axis comes from the view's shape: a bar at least
 * twice as wide as tall is horizontal, anything else is a vertical fader.
 */
public class CustomSeekbar extends View {

    public interface OnChangeListener {
        void OnChange(CustomSeekbar seekbar, int position1, int position2);
        void OnChanged(CustomSeekbar seekbar, int position1, int position2);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private int mPosition1 = 0;
    private int mPosition2 = 0;
    private OnChangeListener mOnChangeListener;

    public CustomSeekbar(Context context) {
        this(context, null);
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setSelection(int position1, int position2) {
        // Values are clamped with no listener call, so 130 shows as 100 and setting positions in
        // code never comes back as OnChange.
        mPosition1 = Math.max(0, Math.min(100, position1));
        mPosition2 = Math.max(0, Math.min(100, position2));
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mOnChangeListener = listener;
    }

    private boolean isHorizontal() {
        // Exactly twice as wide counts as horizontal: 320 by 160 px is a bar, 319 by 160 px is a
        // fader.
        return getWidth() >= 2 * getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int thickness = (int) (48 * mDensity);
        int length = (int) (160 * mDensity);
        // A fader when only the height is imposed, a horizontal bar otherwise
        boolean vertical = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY;
        // resolveSize keeps the default unless the spec fixes or caps the size: with density 2 and
        // only the height fixed, the width becomes 96 px; otherwise the defaults are 320 by 96 px.
        setMeasuredDimension(resolveSize(vertical ? thickness : length, widthMeasureSpec),
                resolveSize(vertical ? length : thickness, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = 12 * mDensity, half = 2 * mDensity, thumb = 8 * mDensity;
        float w = getWidth(), h = getHeight(), cx = w / 2, cy = h / 2;
        // Half the thumb's extent across the track, capped at 16 dp so a thick view doesn't get a
        // huge thumb.
        float across = Math.min(isHorizontal() ? h : w, 32 * mDensity) / 2;
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.divider));
        if (isHorizontal()) {
            // The track runs from pad to w - pad: with density 1 and w = 224, position 50 puts the
            // thumb at 12 + 200 * 0.5 = 112.
            float x = pad + (w - 2 * pad) * mPosition1 / 100f;
            canvas.drawRoundRect(pad, cy - half, w - pad, cy + half, half, half, mPaint);
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.accent));
            canvas.drawRoundRect(x - thumb, cy - across, x + thumb, cy + across, half, half, mPaint);
        } else {
            // Screen y grows downward, so position 0 sits at h - pad and 100 at pad; the
            // primary-coloured fill then runs from y to the bottom.
            float y = h - pad - (h - 2 * pad) * mPosition2 / 100f;
            canvas.drawRoundRect(cx - half, pad, cx + half, h - pad, half, half, mPaint);
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary));
            canvas.drawRoundRect(cx - half, y, cx + half, h - pad, half, half, mPaint);
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.accent));
            canvas.drawRoundRect(cx - across, y - thumb, cx + across, y + thumb, half, half, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float pad = 12 * mDensity;
        if (isHorizontal()) {
            mPosition1 = toPosition(event.getX() - pad, getWidth() - 2 * pad);
        } else {
            // Measured up from the bottom padding to match onDraw; a touch past either end clamps
            // to 0 or 100.
            mPosition2 = toPosition(getHeight() - pad - event.getY(), getHeight() - 2 * pad);
        }
        invalidate();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (mOnChangeListener != null) {
                mOnChangeListener.OnChange(this, mPosition1, mPosition2);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_UP) {
                performClick();
            }
            if (mOnChangeListener != null) {
                mOnChangeListener.OnChanged(this, mPosition1, mPosition2);
            }
        }
        return true;
    }

    private static int toPosition(float offset, float range) {
        // A view with no room between the paddings, such as one under 24 dp long, yields 0 instead
        // of dividing by zero or a negative range.
        if (range <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(100, Math.round(offset * 100f / range)));
    }
}
