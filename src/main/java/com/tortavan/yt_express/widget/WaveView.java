/*
 * Draws two filled sine waves over the lower part of the view and animates them by advancing one
 * shared phase from a Runnable that reposts itself. start() sets the running flag and posts the
 * first frame. Each frame advances the phase, invalidates the view and reposts itself until stop()
 * clears the flag and removes the callback. Detaching drops the pending frame but keeps the flag,
 * so reattaching resumes the loop. Both waves are built in one reused Path, and the front wave
 * sits lower and a quarter period behind the back one.
 */
package com.tortavan.yt_express.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 波浪动画：两条正弦波从底部向右流动。{@link #start()} 开始，{@link #stop()} 停止。
 */
public class WaveView extends View {

    /**
     * Milliseconds between frames, which gives roughly 60 frames a second.
     */
    private static final long FRAME_DELAY = 16;

    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Wave phase in radians, shared by both waves and wrapped by the frame loop.
     */
    private float phase;
    /**
     * Stays true across detach, so onAttachedToWindow knows whether to restart the loop.
     */
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // A frame that was already queued when stop() ran ends here without reposting.
            if (!running) {
                return;
            }
            // At 0.08 rad per frame, a full cycle of 2π takes about 79 frames, roughly 1.3 s.
            // Subtracting 2π keeps the float small, and because sine has period 2π the drawn wave
            // does not jump.
            phase += 0.08f;
            if (phase > Math.PI * 2) {
                phase -= Math.PI * 2;
            }
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(Color.parseColor("#552870FF"));
        frontPaint.setStyle(Paint.Style.FILL);
        frontPaint.setColor(Color.parseColor("#882870FF"));
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // Removing first keeps at most one frame queued; a second queued frame would double the
        // speed.
        removeCallbacks(frame);
        post(frame);
    }

    public void stop() {
        running = false;
        removeCallbacks(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        // No frames are posted while detached. running is left as it is, so onAttachedToWindow can
        // restart the loop.
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            removeCallbacks(frame);
            post(frame);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // For a view 200 px high, the amplitude is 20. The back wave is centred at 110 and the
        // front wave at 130, so their crests reach 90 and 110.
        float amplitude = height / 10f;
        drawWave(canvas, width, height, amplitude, height * 0.55f, phase, backPaint);
        drawWave(canvas, width, height, amplitude, height * 0.65f, phase + (float) Math.PI / 2, frontPaint);
    }

    /**
     * Builds a closed shape: from the bottom-left corner, along the curve sampled every 4 px, then
     * down to the bottom-right corner. k fits one wavelength to the width, and subtracting shift
     * moves the crests right as the phase grows.
     */
    private void drawWave(Canvas canvas, int width, int height, float amplitude, float level, float shift, Paint paint) {
        path.reset();
        path.moveTo(0, height);
        float k = (float) (2 * Math.PI / width);
        for (int x = 0; x <= width; x += 4) {
            path.lineTo(x, level + amplitude * (float) Math.sin(k * x - shift));
        }
        // The 4 px step can stop short of the edge. For a width of 1001, the last sample is at
        // 1000, so this adds the exact end point.
        path.lineTo(width, level + amplitude * (float) Math.sin(k * width - shift));
        path.lineTo(width, height);
        path.close();
        canvas.drawPath(path, paint);
    }
}
