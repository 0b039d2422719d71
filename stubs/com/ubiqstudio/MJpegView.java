/*
 * Stand-in for com.ubiqstudio.MJpegView of an outside library that no registry serves: a view
 * that reads the frames of an MJpegInputStream on a background thread and draws the latest one,
 * scaled to fit and centred.
 */
package com.ubiqstudio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;

public class MJpegView extends View {

    /**
     * The stream being played; a reading thread ends as soon as this no longer names its own
     * stream, or when its stream ends or is closed.
     */
    private volatile MJpegInputStream source;
    private volatile Bitmap frame;

    public MJpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSource(final MJpegInputStream stream) {
        source = stream;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (source == stream) {
                        final Bitmap bitmap = stream.readMjpegFrame();

                        if (bitmap != null && source == stream) {
                            frame = bitmap;
                            postInvalidate();
                        }
                    }
                } catch (IOException e) {
                    // the stream ended or its owner closed it: playback stops
                }
            }
        }).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        source = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Bitmap bitmap = frame;

        if (bitmap != null) {
            final Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }
}
