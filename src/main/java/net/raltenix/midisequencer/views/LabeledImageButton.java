package net.raltenix.midisequencer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import net.raltenix.midisequencer.R;

/**
 * Image button that writes its content description under its image, so that what the button does
 * shows in a word and not only by its icon.
 */
public class LabeledImageButton extends AppCompatImageButton {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text size, 10sp scaled by the display metrics, must be set before the bottom padding
        // below reads the font spacing.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(ContextCompat.getColor(context, R.color.textPrimary));
        // The word's line sits in the bottom padding, under the image
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) Math.ceil(mPaint.getFontSpacing()));
    }

    private String word() {
        // With no description, nothing is drawn and no width is added.
        return getContentDescription() != null ? getContentDescription().toString() : "";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The button widens to fit the whole word but never gets narrower than the image, and
        // resolveSize still keeps to the parent's limit.
        int width = (int) Math.ceil(mPaint.measureText(word())) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(Math.max(width, getMeasuredWidth()), widthMeasureSpec), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // ascent is negative, so the baseline sits one ascent below the top of the added bottom
        // padding, which puts the word right under the image.
        canvas.drawText(word(), getWidth() / 2f, getHeight() - getPaddingBottom() - mPaint.ascent(), mPaint);
    }
}
