/*
 * Progress bar that draws a caption in black 12sp text centred over the bar, after the bar itself
 * is drawn; setText stores the caption and invalidates so the bar redraws with it.
 */
package kr.co.valreto.android.orangefile.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 진행률 위에 글자를 그리는 가로 프로그레스 바
 */
public class TextProgressBar extends ProgressBar {
    private String text = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // ascent is negative, so a baseline of (height - ascent - descent) / 2 centres the glyphs
        // vertically: height 40, ascent -11 and descent 3 give 24.
        canvas.drawText(text, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
