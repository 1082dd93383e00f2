/*
 * An edit text that, outside the layout editor and in a custom locale, uses the application's
 * custom bold or regular typeface according to its current style and always turns font padding
 * off. Unlike the button and check views, it reads no localeFontPadding attribute and leaves
 * gravity alone.
 */
package quarivik.jeeoplus.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;

public class JeeOPlusEditText extends AppCompatEditText {

    public JeeOPlusEditText(Context context) {
        super(context);

        initFont(context, null);
    }

    public JeeOPlusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFont(context, attrs);
    }

    public JeeOPlusEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {
        if (!isInEditMode() && JeeOPlusLocaleHelper.isCustomLocale()) {
            Typeface typeface = null;

            // A typeface already bold from XML or theme selects the bold font; a null from the
            // application leaves the current one in place.
            if (getTypeface() != null && getTypeface().isBold()) {
                typeface = CoreApplication.getInstance().getCustomFontBold();
            } else {
                typeface = CoreApplication.getInstance().getCustomFontRegular();
            }

            if (typeface != null) {
                setTypeface(typeface);
            }

            // Font padding is turned off whenever the custom-locale branch runs, with no attribute
            // consulted.
            setIncludeFontPadding(false);
        }
    }
}
