/*
 * An edit text that turns emoticon codes into images after each text change and reports IME events
 * to one optional listener. Key-up events that arrive before the IME reaches them go to the
 * listener first, and the listener may consume them. The input connection is wrapped so keyboards
 * can commit GIF, PNG or JPEG content, whose URI and first MIME type are passed to the same
 * listener. Icon sizing comes from the emotIconUseSize attribute read in init: when it is true the
 * helper uses its fixed sizes, otherwise the current text size.
 */
package quarivik.jeeoplus.core.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v4.os.BuildCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.ui.emoticons.EmotIconHelper;

public class EmotIconEditText extends JeeOPlusEditText {
    /**
     * When true, 0 is passed to the emoticon helper instead of the text size, which makes the
     * helper use fixed icon sizes.
     */
    private boolean mUseEmotIconSize;
    private onKeyPreImeListener mOnKeyPreImeListener;

    public interface onKeyPreImeListener {
        boolean onKeyPreIme(int keyCode, KeyEvent event);
        void handleInputConnection(Uri linkUri, String mimeType);
    }

    /**
     * This constructor skips init, so mUseEmotIconSize stays false and icons follow the text size.
     */
    public EmotIconEditText(Context context) {
        super(context);
    }
    public EmotIconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    public EmotIconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Applies the emoticons to the live editable from getText() rather than to the text
        // argument, so the spans land in the buffer being edited.
        EmotIconHelper.setEmotIcons(getContext(), getText(), mUseEmotIconSize ? 0 : getTextSize());
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP events are offered to the listener. Key-down events, and key-up events
        // the listener declines, get the default handling.
        if ((event.getAction() == KeyEvent.ACTION_UP) && (mOnKeyPreImeListener != null) && mOnKeyPreImeListener.onKeyPreIme(keyCode, event)) {
            return true;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection con = super.onCreateInputConnection(editorInfo);

        // Tells the keyboard which image types this field accepts for rich content commits.
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[] {"image/gif", "image/png", "image/jpg", "image/jpeg"});

        final InputConnectionCompat.OnCommitContentListener callback =
                new InputConnectionCompat.OnCommitContentListener() {
                    @Override
                    public boolean onCommitContent(InputContentInfoCompat inputContentInfo,
                                                   int flags, Bundle opts) {
                        boolean isReleasePermissionRequired = false;

                        // On Android 7.1 and later a keyboard may grant temporary read access to
                        // the URI. That access must be requested before the content is read, and
                        // it is released once the listener returns.
                        if (BuildCompat.isAtLeastNMR1() &&
                                (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                            try {
                                inputContentInfo.requestPermission();
                                isReleasePermissionRequired = true;
                            } catch (Exception e) {
                                // If the grant cannot be taken, the commit is refused by returning
                                // false and the listener is not called.
                                return false;
                            }
                        }

                        if (mOnKeyPreImeListener != null) {
                            mOnKeyPreImeListener.handleInputConnection(inputContentInfo.getContentUri(),
                                    inputContentInfo.getDescription().getMimeType(0));
                        }

                        // The permission is released right after the listener returns, so the
                        // listener has to read the content synchronously.
                        if (isReleasePermissionRequired) {
                            inputContentInfo.releasePermission();
                        }
                        // Returns true even when no listener is set, so the keyboard sees the
                        // content as accepted.
                        return true;
                    }
                };
        // The wrapper routes the keyboard's commitContent calls to the callback above.
        con = InputConnectionCompat.createWrapper(con, editorInfo, callback);

        return con;
    }

    public void setOnKeyPreImeListener(onKeyPreImeListener onKeyPreImeListener) {
        this.mOnKeyPreImeListener = onKeyPreImeListener;
    }

    private void init(Context context, AttributeSet attrs) {
        int styleId = -1;
        if (attrs != null) {
            styleId = attrs.getAttributeResourceValue(JeeOPlusConstants.NAMESPACE_RES_AUTO, "emotIconUseSize", -1);
        }
        // A missing attribute gives -1 and leaves the flag false. Otherwise the referenced boolean
        // resource decides the value.
        mUseEmotIconSize = ((styleId != -1) && context.getResources().getBoolean(styleId)) ? true : false;
    }
}
