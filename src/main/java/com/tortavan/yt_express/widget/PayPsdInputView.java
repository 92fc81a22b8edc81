package com.tortavan.yt_express.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 支付密码输入框：6 个格子，每输入一位显示一个圆点，最多 6 位。
 * 每次内容变化回调 {@link OnTextChangedListener#onTextChanged(EditText)}。
 */
public class PayPsdInputView extends EditText {

    private static final int MAX_COUNT = 6;

    public interface OnTextChangedListener {
        void onTextChanged(EditText text);
    }

    private OnTextChangedListener onTextChangedListener;
    private Paint borderPaint;
    private Paint dotPaint;
    private final RectF rect = new RectF();

    public PayPsdInputView(Context context) {
        this(context, null);
    }

    public PayPsdInputView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PayPsdInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Math.max(1f, density));
        borderPaint.setColor(Color.parseColor("#CCCCCC"));
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.parseColor("#333333"));

        setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_COUNT)});
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setCursorVisible(false);
        setLongClickable(false);
        setTextColor(Color.TRANSPARENT);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") == null) {
            // The boxes are drawn here; the default EditText underline is not wanted.
            setBackgroundColor(Color.WHITE);
        }
    }

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also reached from the super constructor, before this class's fields are set.
        if (onTextChangedListener != null) {
            onTextChangedListener.onTextChanged(this);
        }
        invalidate();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The cursor always stays after the last digit.
        CharSequence text = getText();
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            setSelection(text.length());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (borderPaint == null) {
            return;
        }
        float stroke = borderPaint.getStrokeWidth();
        float left = getPaddingLeft() + stroke / 2;
        float top = getPaddingTop() + stroke / 2;
        float right = getWidth() - getPaddingRight() - stroke / 2;
        float bottom = getHeight() - getPaddingBottom() - stroke / 2;
        if (right <= left || bottom <= top) {
            return;
        }
        rect.set(left, top, right, bottom);
        canvas.drawRect(rect, borderPaint);
        float cellWidth = (right - left) / MAX_COUNT;
        for (int i = 1; i < MAX_COUNT; i++) {
            float x = left + cellWidth * i;
            canvas.drawLine(x, top, x, bottom, borderPaint);
        }
        int count = getText() == null ? 0 : Math.min(MAX_COUNT, getText().length());
        float radius = Math.min(cellWidth, bottom - top) / 8f;
        float cy = (top + bottom) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + cellWidth * i + cellWidth / 2f, cy, radius, dotPaint);
        }
    }
}
