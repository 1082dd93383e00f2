/*
 * Builds a card-style alert dialog whose layout is inflated lazily, on the first call to a content
 * setter, and then shown piece by piece. The constructors only remove the window title and make
 * the window background transparent. Each content setter calls initDialogView, which inflates the
 * layout once and hides the icon, title, divider, message and both buttons, so a part appears only
 * after its own setter makes it visible. Button clicks go through onClick to the stored listeners.
 * setMessageAsync shows a message at once and replaces it with text fetched by a background task.
 */
package quarivik.jeeoplus.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;

public class JeeOPlusAlertDialog extends Dialog implements View.OnClickListener {

    /**
     * Guards initDialogView so the layout is inflated and attached only once; once set it stays
     * true for the dialog's lifetime.
     */
    private boolean mIsDialogViewInitialized;
    private CardView mCardViewLayoutCtl;
    private RelativeLayout mParentLayoutCtl;
    private RelativeLayout mChildLayoutCtl;
    private ImageView mImageCtl;
    private EmotIconTextView mTitleCtl;
    private EmotIconTextView mMessageCtl;
    private JeeOPlusTextView mPositiveCtl;
    private JeeOPlusTextView mNegativeCtl;
    private View mTitleDividerCtl;
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;

    /**
     * Values for the align argument of setChildView; any other byte gets the same handling as
     * CUSTOM_VIEW_ALIGN_NONE, so no placement rule is added.
     */
    public static final byte CUSTOM_VIEW_ALIGN_NONE = 0x0000;
    public static final byte CUSTOM_VIEW_ALIGN_BELOW_TITLE = 0x0001;
    public static final byte CUSTOM_VIEW_ALIGN_BELOW_DESCRIPTION = 0x0002;

    /**
     * Set true when a caller passes its own view to setContentView and cleared by every content
     * setter; initDialogView attaches its layout through super.setContentView, so that step leaves
     * the flag alone.
     */
    private boolean mHasCustomView;

    public JeeOPlusAlertDialog(Context context) {
        super(context);

        init();
    }

    public JeeOPlusAlertDialog(Context context, int theme) {
        super(context, theme);

        init();
    }

    protected JeeOPlusAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        init();
    }

    /**
     * Runs from every constructor before any content exists. requestWindowFeature must come before
     * content is attached to the window, which holds because attaching is deferred to
     * initDialogView. The transparent background leaves the inflated layout as the only visible
     * surface.
     */
    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        mHasCustomView = true;
    }

    /**
     * Routes clicks by view id. Clicking does not dismiss the dialog, so the listener must do
     * that. A button is only visible after its setter ran; one set with a null listener just
     * dismisses the dialog.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.positive_button_id) {
            if (mPositiveListener != null) {
                mPositiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            } else {
                dismiss();
            }
        } else if (v.getId() == R.id.negative_button_id) {
            if (mNegativeListener != null) {
                mNegativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            } else {
                dismiss();
            }
        }
    }

    /**
     * Only positive values change anything, and top and bottom padding are kept. Unlike the
     * content setters it does not call initDialogView, so it must follow a setter that inflated
     * the layout; before that mParentLayoutCtl is still null.
     */
    public void setHorizViewPadding(int horizPadding) {
        if (horizPadding > 0) {
            mParentLayoutCtl.setPadding(horizPadding, mParentLayoutCtl.getPaddingTop(), horizPadding, mParentLayoutCtl.getPaddingBottom());
        }
    }

    /**
     * Applies one value to both top and bottom and keeps left and right; zero or negative input is
     * ignored. It has the same ordering requirement as setHorizViewPadding.
     */
    public void setVerticalViewPadding(int verticalPadding) {
        if (verticalPadding > 0) {
            mParentLayoutCtl.setPadding(mParentLayoutCtl.getPaddingLeft(), verticalPadding, mParentLayoutCtl.getPaddingRight(), verticalPadding);
        }
    }

    public void setChildView(View v, int left, int top, int right, int bottom) {
        setChildView(v, left, top, right, bottom, CUSTOM_VIEW_ALIGN_NONE);
    }

    /**
     * Adds v to the child layout at full width and wrapped height, with the margins given in
     * pixels. With CUSTOM_VIEW_ALIGN_BELOW_TITLE or CUSTOM_VIEW_ALIGN_BELOW_DESCRIPTION the view
     * is placed below the view with that id; otherwise no rule is added. Each call adds one more
     * view.
     */
    public void setChildView(View v, int left, int top, int right, int bottom, byte align) {
        mHasCustomView = false;
        initDialogView();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(left, top, right, bottom);

        if (align == CUSTOM_VIEW_ALIGN_BELOW_TITLE) {
            lp.addRule(RelativeLayout.BELOW, R.id.title_id);
        } else if (align == CUSTOM_VIEW_ALIGN_BELOW_DESCRIPTION) {
            lp.addRule(RelativeLayout.BELOW, R.id.description_id);
        }

        mChildLayoutCtl.addView(v, lp);
    }

    /**
     * animation is a style resource id stored as the window's windowAnimations attribute. It does
     * not touch the layout, so it can be called before or after the content setters.
     */
    public void setAnimation(int animation) {
        getWindow().getAttributes().windowAnimations = animation;
    }

    /**
     * Shows the icon from a drawable resource and then styles it through initIcon, where a
     * fillColor of 0 or a padding of 0 leaves that property as it was.
     */
    public void setIcon(int resId, int fillColor, int padding, ImageView.ScaleType scaleType) {
        mHasCustomView = false;
        initDialogView();
        mImageCtl.setImageResource(resId);

        initIcon(fillColor, padding, scaleType);
    }

    public void setIcon(Drawable drawable, int fillColor, int padding, ImageView.ScaleType scaleType) {
        mHasCustomView = false;
        initDialogView();
        mImageCtl.setImageDrawable(drawable);

        initIcon(fillColor, padding, scaleType);
    }

    /**
     * setIcon passes a theme color to the same helper, so whichever of the two runs last decides
     * the icon background.
     */
    public void setIconBackgroundColorAndOvalShape(int color) {
        mHasCustomView = false;
        initDialogView();

        CoreHelper.setImagesBackgroundColorAndOvalShape(mImageCtl, color, color);
    }

    /**
     * Makes the title and its divider visible together; nothing in this class hides them again.
     */
    public void setTitle(CharSequence title) {
        mHasCustomView = false;
        initDialogView();
        mTitleCtl.setText(title);
        mTitleCtl.setVisibility(View.VISIBLE);
        mTitleDividerCtl.setVisibility(View.VISIBLE);
    }

    public void setTitleTextColor(int color) {
        mHasCustomView = false;
        initDialogView();
        mTitleCtl.setTextColor(color);
    }

    public void setTitleTextStyle(int style) {
        mHasCustomView = false;
        initDialogView();
        mTitleCtl.setTextAppearance(getContext(), style);
    }

    public void setMessage(CharSequence description) {
        mHasCustomView = false;
        initDialogView();
        mMessageCtl.setText(description);
        mMessageCtl.setVisibility(View.VISIBLE);
    }

    /**
     * setLines fixes the message height at exactly maxLines lines. Longer text scrolls inside that
     * height through ScrollingMovementMethod, and the dp_4 dimension adds extra space between
     * lines with a multiplier of 1.
     */
    public void setMessage(CharSequence description, int maxLines) {
        setMessage(description);
        mMessageCtl.setSingleLine(false);
        mMessageCtl.setLines(maxLines);
        mMessageCtl.setLineSpacing(getContext().getResources().getDimension(R.dimen.dp_4), 1);
        mMessageCtl.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Shows description at once with the same multi-line setup as setMessage(CharSequence, int),
     * then starts a DownloadTextTask. The URL is stored with downloadTextTask before execute
     * because doInBackground reads that field and ignores its params. If the download fails or
     * returns empty text, description stays.
     */
    public void setMessageAsync(CharSequence description, String downloadUrl, int maxLines) {
        setMessage(description);
        mMessageCtl.setSingleLine(false);
        mMessageCtl.setLines(maxLines);
        mMessageCtl.setLineSpacing(getContext().getResources().getDimension(R.dimen.dp_4), 1);
        mMessageCtl.setMovementMethod(ScrollingMovementMethod.getInstance());

        DownloadTextTask task = new DownloadTextTask();
        task.downloadTextTask(downloadUrl);

        task.execute();
    }

    public void setMessageTextColor(int color) {
        mHasCustomView = false;
        initDialogView();
        mMessageCtl.setTextColor(color);
    }

    public void setMessageTextGravity(int gravity) {
        mHasCustomView = false;
        initDialogView();
        mMessageCtl.setGravity(gravity);
    }

    public void setMessageTextAutoLinkMask(int mask) {
        mHasCustomView = false;
        initDialogView();
        mMessageCtl.setAutoLinkMask(mask);
    }

    public void setMessageTextStyle(int style) {
        setMessageTextStyle(style, false);
    }

    /**
     * The one-argument form passes false, so calling it also turns the vertical scrollbar off.
     */
    public void setMessageTextStyle(int style, boolean verticalScrollBarEnabled) {
        mHasCustomView = false;
        initDialogView();
        mMessageCtl.setTextAppearance(getContext(), style);
        mMessageCtl.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
    }

    /**
     * The listener may be null; onClick then just dismisses. A second call replaces both the label
     * and the listener. setNegativeButton works the same way.
     */
    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) {
        mHasCustomView = false;
        initDialogView();
        mPositiveCtl.setVisibility(View.VISIBLE);
        mPositiveCtl.setText(text);
        mPositiveListener = l;
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) {
        mHasCustomView = false;
        initDialogView();
        mNegativeCtl.setVisibility(View.VISIBLE);
        mNegativeCtl.setText(text);
        mNegativeListener = l;
    }

    /**
     * Every content setter funnels through here. The first call inflates alertdialog_view, hides
     * each optional part and registers this dialog as the click listener of both buttons. It also
     * colors the negative label white in the dark theme and gives the positive button rounded
     * corners in the theme's colorThemeEnd color. Later calls do nothing.
     */
    private void initDialogView() {
        if (!mIsDialogViewInitialized) {
            View dialogView = getLayoutInflater().inflate(R.layout.alertdialog_view, null);

            mParentLayoutCtl = (RelativeLayout) dialogView.findViewById(R.id.parent_layout_id);

            mImageCtl = (ImageView) dialogView.findViewById(R.id.image_id);
            mImageCtl.setVisibility(View.GONE);

            mCardViewLayoutCtl = (CardView) dialogView.findViewById(R.id.cardview_alertdialog_id);
            mChildLayoutCtl = (RelativeLayout) dialogView.findViewById(R.id.child_layout_id);

            mTitleCtl = (EmotIconTextView) dialogView.findViewById(R.id.title_id);
            mTitleCtl.setVisibility(View.GONE);

            mTitleDividerCtl = dialogView.findViewById(R.id.title_divider_id);
            mTitleDividerCtl.setVisibility(View.GONE);

            mMessageCtl = (EmotIconTextView) dialogView.findViewById(R.id.description_id);
            mMessageCtl.setVisibility(View.GONE);

            mPositiveCtl = (JeeOPlusTextView) dialogView.findViewById(R.id.positive_button_id);
            mPositiveCtl.setOnClickListener(this);
            mPositiveCtl.setVisibility(View.GONE);

            mNegativeCtl = (JeeOPlusTextView) dialogView.findViewById(R.id.negative_button_id);
            mNegativeCtl.setOnClickListener(this);
            mNegativeCtl.setVisibility(View.GONE);

            if (JeeOPlusPreferences.isDarkTheme()) {
                mNegativeCtl.setTextColor(Color.WHITE);
            }

            int themeEndColor = getContext().getResources().getColor(CoreHelper.obtainStyledAttribute(getContext(), R.attr.colorThemeEnd));
            CoreHelper.setRoundedCornerControl(mPositiveCtl, themeEndColor, R.dimen.control_rounded_corner);

            // Calls super directly so the override does not mark the dialog's own layout as a
            // custom view.
            super.setContentView(dialogView);

            mIsDialogViewInitialized = true;
        }
    }

    /**
     * Shared by both setIcon forms; it runs after the image has been set.
     */
    private void initIcon(int fillColor, int padding, ImageView.ScaleType scaleType) {
        mImageCtl.setVisibility(View.VISIBLE);

        // Zero skips the tint, so a fully transparent color, whose value is 0, is never applied as
        // a filter.
        if (fillColor != 0) {
            mImageCtl.setColorFilter(fillColor);
        }

        if (padding != 0) {
            mImageCtl.setPadding(padding, padding, padding, padding);
        }

        mImageCtl.setScaleType(scaleType);

        int backgroundColor;

        if (JeeOPlusPreferences.isDarkTheme()) {
            backgroundColor = Color.DKGRAY;
        } else {
            backgroundColor = Color.WHITE;
        }

        CoreHelper.setImagesBackgroundColorAndOvalShape(mImageCtl, backgroundColor, backgroundColor);

        // Pushes the card down by half the icon size using integer division: a 73 px dimension
        // gives a 36 px top margin. The cast requires the card's parent to supply RelativeLayout
        // params.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCardViewLayoutCtl.getLayoutParams();

        lp.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.alert_dialog_icon_size) / 2;

        mCardViewLayoutCtl.setLayoutParams(lp);
    }

    /**
     * An inner, non-static class, so onPostExecute can call the dialog's setMessage on the main
     * thread once the body arrives.
     */
    private class DownloadTextTask extends AsyncTask<String, String, String> {

        String url;

        public void downloadTextTask(String url) {
            this.url = url;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread. Any exception from the request is caught and leaves the result
         * null, which onPostExecute ignores.
         */
        @Override
        protected String doInBackground(String... params) {
            String text = null;

            try {
                text = JeeOPlusHttpRequestService.getResponseBody(url);
            } catch (Exception e) {
            }

            return text;
        }

        @Override
        protected void onPostExecute(String text) {
            if (text != null && !text.isEmpty()) {
                // Turns each CRLF, CR or LF into a single LF. In the replacement the backslash
                // escapes the newline after it, so a plain newline is inserted: "a\r\nb" becomes
                // "a\nb".
                text = text.replaceAll("(\\r\\n|\\r|\\n)", "\\\n");

                setMessage(text);
            }
        }
    }
}
