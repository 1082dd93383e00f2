/*
 * A text view that swaps emoticon codes for image spans whenever text is set. Icons use the
 * helper's fixed size when the emotIconUseSize attribute is true, otherwise the view's text size.
 */
package quarivik.jeeoplus.core.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.ui.emoticons.EmotIconHelper;

public class EmotIconTextView extends JeeOPlusTextView {
    private boolean mUseEmotIconSize;

    public EmotIconTextView(Context context) {
        super(context);
    }
    public EmotIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    public EmotIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text is passed through unchanged. The superclass constructor already calls
        // setText before init runs, so text set from the layout is converted with the flag still
        // false.
        super.setText(TextUtils.isEmpty(text) ? text :  EmotIconHelper.getEmotIconString(getContext(),
                text, mUseEmotIconSize ? 0: getTextSize()), type);
    }

    private void init(Context context, AttributeSet attrs) {
        int styleId = (attrs != null)
                ? attrs.getAttributeResourceValue(JeeOPlusConstants.NAMESPACE_RES_AUTO, "emotIconUseSize", -1)
                : -1;

        // Only an attribute that references a boolean resource set to true turns on fixed sizing.
        mUseEmotIconSize = ((styleId != -1) && context.getResources().getBoolean(styleId)) ? true : false;
    }
}
