/*
 * Radio button that, outside the layout editor and only when a custom locale is active, swaps in
 * the application's custom regular or bold font. It also sets font padding from an optional XML
 * attribute and moves the text to the bottom unless it is vertically centred. All three
 * constructors run initFont after the superclass has applied the XML attributes, so the inherited
 * typeface and gravity are already known.
 */
package quarivik.jeeoplus.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.view.Gravity;

import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;

public class JeeOPlusRadioButton extends AppCompatRadioButton {
    public JeeOPlusRadioButton(Context context) {
        super(context);
        initFont(context, null);
    }

    public JeeOPlusRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);
    }

    public JeeOPlusRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {
        if (isInEditMode() || !JeeOPlusLocaleHelper.isCustomLocale())
            return;

        Typeface tf = null;
        // Boldness is read from the typeface the XML gave; if the chosen custom font is null, the
        // current typeface stays.
        if (getTypeface() != null && getTypeface().isBold())
            tf = CoreApplication.getInstance().getCustomFontBold();
        else
            tf = CoreApplication.getInstance().getCustomFontRegular();

        if (tf != null)
            setTypeface(tf);

        // Check XML attribute for includeFontPadding
        int nResId = -1;
        if (attrs != null) {
            String namespace = JeeOPlusConstants.NAMESPACE_RES_AUTO;
            nResId = attrs.getAttributeResourceValue(namespace, "localeFontPadding", -1);
        }
        // Padding stays off unless localeFontPadding references a boolean resource that is true,
        // so a missing attribute also disables it.
        setIncludeFontPadding(nResId != -1 && context.getResources().getBoolean(nResId));

        //
        // Force bottom-gravity for the custom locale font
        //
        int gravity = getGravity();
        // A gravity that contains the centre-vertical bits, such as CENTER, is left alone;
        // TOP|START becomes BOTTOM|START.
        if ((gravity & Gravity.CENTER_VERTICAL) != Gravity.CENTER_VERTICAL) {
            gravity = gravity & (~Gravity.TOP);
            gravity = gravity | Gravity.BOTTOM;
            setGravity(gravity);
        }
    }
}
