/*
 * Text view that, during construction, picks the application's bold or regular custom typeface to
 * match the inherited one. It takes font padding from the localeFontPadding attribute and moves
 * text that is not vertically centred to the bottom. All of this is skipped in the layout editor
 * and when no custom locale is active, which leaves the view as AppCompatTextView builds it.
 */
package quarivik.jeeoplus.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;

public class JeeOPlusTextView extends AppCompatTextView {
    public JeeOPlusTextView(Context context) {
        super(context);
        initFont(context, null);
    }

    public JeeOPlusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);
    }

    public JeeOPlusTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {
        if (isInEditMode() || !JeeOPlusLocaleHelper.isCustomLocale())
            return;

        Typeface tf = null;
        if (getTypeface() != null && getTypeface().isBold())
            tf = CoreApplication.getInstance().getCustomFontBold();
        else
            tf = CoreApplication.getInstance().getCustomFontRegular();

        // If the application has no custom font of the chosen weight, the inherited typeface
        // stays.
        if (tf != null)
            setTypeface(tf);

        // Check XML attribute for includeFontPadding
        int nResId = -1;
        if (attrs != null)
            nResId = attrs.getAttributeResourceValue(JeeOPlusConstants.NAMESPACE_RES_AUTO, "localeFontPadding", -1);
        // The attribute must be a resource reference, and only a referenced boolean that is true
        // turns padding on, so the default is off.
        setIncludeFontPadding(nResId != -1 && context.getResources().getBoolean(nResId));

        //
        // Force bottom-gravity for the custom locale font
        //
        int gravity = getGravity();
        // Clearing the TOP bits before adding BOTTOM keeps the horizontal flags, so TOP|END
        // becomes BOTTOM|END.
        if ((gravity & Gravity.CENTER_VERTICAL) != Gravity.CENTER_VERTICAL) {
            gravity = gravity & (~Gravity.TOP);
            gravity = gravity | Gravity.BOTTOM;
            setGravity(gravity);
        }
    }
}
