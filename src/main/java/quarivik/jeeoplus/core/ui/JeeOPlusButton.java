/*
 * A button that, in a custom locale and outside the layout editor, switches to the app's custom
 * regular or bold typeface. It sets font padding from an optional localeFontPadding attribute and
 * bottom-aligns text whose gravity has no vertical part. Each constructor runs initFont after the
 * superclass has applied the XML attributes, so the bold check sees the style from the layout.
 */
package quarivik.jeeoplus.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;

import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;

public class JeeOPlusButton extends AppCompatButton {

    public JeeOPlusButton(Context context) {
        super(context);

        initFont(context, null);
    }

    public JeeOPlusButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFont(context, attrs);
    }

    public JeeOPlusButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {
        if (!isInEditMode() && JeeOPlusLocaleHelper.isCustomLocale()) {
            Typeface typeface = null;

            // A typeface already bold from XML or theme selects the bold custom font; a null font
            // from the application keeps the current typeface.
            if (getTypeface() != null && getTypeface().isBold()) {
                typeface = CoreApplication.getInstance().getCustomFontBold();
            } else {
                typeface = CoreApplication.getInstance().getCustomFontRegular();
            }

            if (typeface != null) {
                setTypeface(typeface);
            }

            // -1 means the localeFontPadding attribute is absent, and font padding is then turned
            // off; otherwise the referenced boolean resource decides.
            int localeFontPaddingId = -1;

            if (attrs != null) {
                localeFontPaddingId = attrs.getAttributeResourceValue(JeeOPlusConstants.NAMESPACE_RES_AUTO, "localeFontPadding", -1);
            }

            setIncludeFontPadding(localeFontPaddingId == -1 ? false : context.getResources().getBoolean(localeFontPaddingId));

            // In Gravity, CENTER_VERTICAL is 0x10, TOP 0x30 and BOTTOM 0x50, so any explicit
            // vertical gravity passes the check and is kept. Only a gravity with no vertical part
            // changes: LEFT, 0x03, becomes 0x53, which is BOTTOM|LEFT.
            int gravity = getGravity();

            // Unless vertically centered, clear the top bits and align to the bottom
            if ((gravity & Gravity.CENTER_VERTICAL) != Gravity.CENTER_VERTICAL) {
                gravity = (gravity & ~Gravity.TOP) | Gravity.BOTTOM;

                setGravity(gravity);
            }
        }
    }
}
