package quarivik.jeeoplus.core.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the spanned text in the given typeface, such as a script font from assets.
 * With regularStyle false the text is bold: a typeface that has no bold style of its own is
 * drawn with fake bold. A null typeface, as a font that failed to load gives, keeps the paint's
 * own typeface and only applies the style.
 */
public class JeeOPlusTypefaceSpan extends MetricAffectingSpan {
    private final Typeface mTypeface;
    private final boolean mRegularStyle;

    public JeeOPlusTypefaceSpan(Typeface typeface, boolean regularStyle) {
        mTypeface = typeface;
        mRegularStyle = regularStyle;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        apply(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        apply(textPaint);
    }

    private void apply(Paint paint) {
        if (mTypeface != null) {
            paint.setTypeface(mTypeface);
        }

        Typeface typeface = paint.getTypeface();
        boolean isBold = (typeface != null) && typeface.isBold();
        paint.setFakeBoldText(!mRegularStyle && !isBold);
    }
}
