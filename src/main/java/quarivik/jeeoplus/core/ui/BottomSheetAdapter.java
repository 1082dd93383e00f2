/*
 * Binds the items of a JeeOPlusBottomSheetDialog into a RecyclerView. The dialog owns the list and
 * answers the count and per-position lookups, while the adapter inflates one row layout per item,
 * shows its icon, label and checked marker, and tints the icon by its state byte. Each row's views
 * carry their ViewHolder as a tag, and only the row layout gets this adapter as its click
 * listener, so a tap reaches the dialog's selectItem with that layout. Tint colours are read from
 * resources on first use and then cached for the adapter's lifetime.
 */
package quarivik.jeeoplus.core.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.utils.CoreHelper;

public class BottomSheetAdapter extends RecyclerView.Adapter<BottomSheetAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Item state codes read by onBindViewHolder. STATE_NONE, like any value other than 1 to 3,
     * clears the icon tint.
     */
    public static final byte STATE_NONE = 0;
    public static final byte STATE_DEFAULT = 1;
    public static final byte STATE_RECOMMENDED = 2;
    public static final byte STATE_UNRECOMMENDED = 3;

    private final Context mParent;
    private final JeeOPlusBottomSheetDialog mJeeOPlusBottomSheetDialog;
    /**
     * Boxed so that null can mean "not yet resolved"; each colour is looked up at most once per
     * adapter.
     */
    private Integer mColorFilterDefault;
    private Integer  mColorFilterRecommended;
    private Integer  mColorFilterUnrecommended;

    public BottomSheetAdapter(Context actv, JeeOPlusBottomSheetDialog dialog) {
        super();
        mParent =  actv;
        mJeeOPlusBottomSheetDialog = dialog;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemLayoutView = inflater.inflate(R.layout.bottom_sheet_common_layout_item, parent, false);
        ViewHolder vh = new ViewHolder(itemLayoutView);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Listeners and tags are set again on every bind because a recycled holder may be bound to
        // another position. The child views are made non-clickable so their taps are handled by
        // the row layout, which has the listener.
        setProperties(holder.mItemLayout, holder, true);
        setProperties(holder.imageCtl, holder, false);
        setProperties(holder.labelCtl, holder, false);
        setProperties(holder.stateImageCtl, holder, false);

        BottomSheetItem item = mJeeOPlusBottomSheetDialog.getItem(position);
        holder.imageCtl.setImageResource(item.mImageResId);
        holder.labelCtl.setText(item.mLabel);
        // The marker is hidden with GONE rather than INVISIBLE, so unchecked rows leave no empty
        // space for it.
        if (item.mIsChecked) {
            holder.stateImageCtl.setVisibility(View.VISIBLE);
            CoreHelper.setImagesBackgroundColorAndOvalShape(mParent, holder.stateImageCtl, R.attr.colorPrimary);
        } else {
            holder.stateImageCtl.setVisibility(View.GONE);
        }
        // For example, an item built with state 2 gets the light green tint, state 3 gets the red
        // one, and state 0 gets no tint.
        if (item.mState == STATE_DEFAULT) {
            holder.imageCtl.setColorFilter(getDefaultColor());
        } else if  (item.mState == STATE_RECOMMENDED) {
            holder.imageCtl.setColorFilter(getRecommendedColor());
        } else if  (item.mState == STATE_UNRECOMMENDED) {
            holder.imageCtl.setColorFilter(getUnrecommendedColor());
        } else {
            holder.imageCtl.clearColorFilter();
        }
    }

    @Override
    public int getItemCount() {
        return mJeeOPlusBottomSheetDialog.getItemSize();
    }

    @Override
    public void onClick(View v) {
        // The tag is the holder set in setProperties, so this relies on the view having gone
        // through onBindViewHolder first.
        ViewHolder holder = (ViewHolder) v.getTag();
		mJeeOPlusBottomSheetDialog.selectItem(holder.mItemLayout);
    }

    private void setProperties(View viewCtl, ViewHolder holder, boolean setListener){
        if (setListener) {
            viewCtl.setOnClickListener(this);
        } else {
            viewCtl.setClickable(false);
        }
        viewCtl.setTag(holder);
    }

    /**
     * Resolved from the theme only on the first call, so a later theme change is not reflected
     * until a new adapter is created.
     */
    private int getDefaultColor() {
        if (mColorFilterDefault == null) {
            if (JeeOPlusPreferences.isDarkTheme()) {
                mColorFilterDefault = mParent.getResources().getColor(R.color.color_grey_600);
            } else {
                // In the light theme, colorPrimary is taken from the main screen theme preference
                // rather than from the context's current theme.
                mColorFilterDefault = mParent.getResources().getColor(CoreHelper.obtainStyledAttribute(mParent,
                        JeeOPlusPreferences.getMainScreenTheme(), R.attr.colorPrimary));
            }
        }
        return mColorFilterDefault;
    }

    private int getRecommendedColor() {
        if (mColorFilterRecommended == null) {
            mColorFilterRecommended = mParent.getResources().getColor(R.color.color_lightgreen_800);
        }
        return mColorFilterRecommended;
    }

    private int getUnrecommendedColor() {
        if (mColorFilterUnrecommended == null) {
            mColorFilterUnrecommended = mParent.getResources().getColor(R.color.actionbar_background_color_red_500);
        }
        return mColorFilterUnrecommended;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mItemLayout;
        public ImageView imageCtl;
        public TextView labelCtl;
        public ImageView stateImageCtl;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            mItemLayout = itemLayoutView.findViewById(R.id.layout_id);
            imageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            labelCtl = (TextView) itemLayoutView.findViewById(R.id.text1);
            stateImageCtl = (ImageView) itemLayoutView.findViewById(R.id.state);
        }
    }

    /**
     * Plain row model. The label goes through the locale helper once, here, so a later locale
     * change does not update an item that already exists.
     */
    public static class BottomSheetItem {
        public int mImageResId;
        public CharSequence mLabel;
        public byte mId;
        public boolean mIsChecked;
        public byte mState;

        public BottomSheetItem(int res, String data, byte id, boolean checked, byte state) {
            mImageResId = res;
            mLabel = JeeOPlusLocaleHelper.getLocaleString(data, true);
            mId =id;
            mIsChecked = checked;
            mState = state;
        }
    }
}
