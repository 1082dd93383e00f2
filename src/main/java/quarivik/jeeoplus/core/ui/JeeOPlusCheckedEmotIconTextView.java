/*
 * A checked text view whose text is passed through EmotIconHelper at the current text size before
 * it is displayed. It inherits the locale font setup of JeeOPlusCheckedTextView.
 */
package quarivik.jeeoplus.core.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import quarivik.jeeoplus.core.ui.emoticons.EmotIconHelper;

public class JeeOPlusCheckedEmotIconTextView extends JeeOPlusCheckedTextView {

    public JeeOPlusCheckedEmotIconTextView(Context context) {
        super(context);
    }

    public JeeOPlusCheckedEmotIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JeeOPlusCheckedEmotIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Null or empty text skips the helper and is stored as given; other text is converted
        // using the text size in effect at this call.
        super.setText(!TextUtils.isEmpty(text) ? EmotIconHelper.getEmotIconString(getContext(), text, getTextSize()) : text, type);
    }
}
