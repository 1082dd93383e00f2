/*
 * Lets the user pick an app theme from a grid of preview cards and saves it when the OK button is
 * pressed. setControls builds the theme list into the static mThemeData if it is not already
 * there, finds the index of the current default theme, and hands that index to ThemeAdapter. The
 * adapter draws each card from cached preview drawables and highlights the card at
 * mSelectionIndex. A tap on a card moves the highlight and updates mSelectionIndex. onOkClick
 * compares that index with the stored theme position and saves only when they differ.
 */
package quarivik.jeeoplus.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.JeeOPlusPreferences.JeeOPlusTheme;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class SettingsThemeActivity extends JeeOPlusActivity {
    /**
     * Static, so the list read from preferences outlives this activity, and later instances only
     * search it for the selected index.
     */
    private static JeeOPlusTheme[] mThemeData;

    private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();
    private ThemeAdapter mThemeAdapter;

    /**
     * Index into mThemeData of the highlighted theme; it stays -1 until setControls finds a match
     * or falls back to 0.
     */
    private int mSelectionIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_theme);
        JeeOPlusPreferences.unregisterChangedListener(this);
        setControls();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_left);
    }

    @Override
    public void onPause() {
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    public void onDestroy() {
        // Releases the preview drawables decoded by bindViewControls; the field is nulled
        // afterwards, so no binding may run after this point.
        mBitmapCache.release();
        mBitmapCache = null;
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.theme_view_id);
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        mThemeAdapter = null;
        super.onDestroy();
    }

    private void onOkClick(View view) {
        // Saving happens only when the highlighted index differs from the stored theme position;
        // otherwise OK just closes the screen with the slide-out animation.
        int currentPosition = JeeOPlusPreferences.getCurrentThemePosition();
        if (currentPosition != mSelectionIndex) {
            //close the message store db
            JeeOPlusMessageStore.getInstance().closeDB();
            JeeOPlusPreferences.saveTheme(mSelectionIndex);
        }

        finish();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_left);
    }

    private void setControls() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.theme_view_id);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        int defaultThemeId = JeeOPlusPreferences.getDefaultTheme();

        // On a later creation the cached list is only searched, stopping at the first theme whose
        // default theme id matches. The else branch builds the list and has no break, so it keeps
        // the last match.
        if (mThemeData != null) {
            for (int i = 0; i < mThemeData.length; i ++) {
                if (mThemeData[i].mDefaultTheme == defaultThemeId) {
                    mSelectionIndex = i;
                    break;
                }
            }
        } else {
            ArrayList<JeeOPlusTheme> themeData = JeeOPlusPreferences.getThemeData();
            mThemeData = new JeeOPlusTheme[themeData.size()];
            for (int i = 0; i < themeData.size(); i ++) {
                mThemeData[i] = themeData.get(i);

                if (mThemeData[i].mDefaultTheme == defaultThemeId) {
                    mSelectionIndex = i;
                }
            }
        }

        // Example: if the stored default theme matches no entry of a three-theme list, the first
        // theme is highlighted; an empty list leaves the index at -1.
        if (mSelectionIndex == -1 && mThemeData.length > 0) {
            mSelectionIndex = 0;
        }

        // The grid layout, with a column count taken from resources, replaces the horizontal
        // linear manager set above, so the grid is what is shown.
        int columns = getResources().getInteger(R.integer.themes_grid_numcolumns);
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false);

        recyclerView.setClipToPadding(false);
        recyclerView.setLayoutManager(layoutManager);
        mThemeAdapter = new ThemeAdapter();
        recyclerView.setAdapter(mThemeAdapter);

        mThemeAdapter.notifyDataSetChanged();
        // Scrolls so the highlighted theme is in view when the screen opens.
        recyclerView.getLayoutManager().scrollToPosition(mSelectionIndex);

        final ImageView imageCtl = (ImageView) findViewById(R.id.ok_button_id);
        // A press plays the button's centre animation and passes AnimationHelper a runnable that
        // calls onOkClick, so saving and closing are left to the helper's callback.
        imageCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        onOkClick(imageCtl);
                    }
                };

                AnimationHelper.startCenterAnimation(imageCtl, SettingsThemeActivity.this, false, runnable);
            }
        });

        AnimationHelper.startCenterAnimation(imageCtl, SettingsThemeActivity.this, true, null);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        private View mThemeLayout;
        private RelativeLayout mLayout;
        private TextView mThemeName;
        private ImageView mActionbar;
        private ImageView mChatbody;

        public ViewHolder (View itemLayoutView) {
            super(itemLayoutView);

            mThemeLayout = itemLayoutView.findViewById(R.id.theme_layout_id);
            mLayout = (RelativeLayout) itemLayoutView.findViewById(R.id.layout_id);
            mThemeName = (TextView) itemLayoutView.findViewById(R.id.settings_theme_name_id);
            mActionbar = (ImageView) itemLayoutView.findViewById(R.id.settings_theme_chat_actionbar_id);
            mChatbody = (ImageView) itemLayoutView.findViewById(R.id.settings_theme_chat_body_id);
        }

        /**
         * Selected cards get a dark grey background with text in the theme item background colour;
         * unselected ones get a light grey background with dark grey text.
         */
        public void setSelection(boolean isSelected) {
            int colorDaryGrey = getResources().getColor(R.color.color_darkgrey);
            int color = getResources().getColor(R.color.theme_item_background_color);
            int colorLightGrey = getResources().getColor(R.color.color_lightgrey2);
            mLayout.setBackgroundColor(isSelected ? colorDaryGrey : colorLightGrey);
            mThemeName.setTextColor(isSelected ? color : colorDaryGrey);
        }
    }

    /**
     * Binds mThemeData to cards and serves as the click listener for each card's views, finding
     * the card's holder through the view tag.
     */
    private class ThemeAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {
        /**
         * Holder last drawn as selected, so a tap can clear its highlight before highlighting the
         * new one; it is set in onBindViewHolder for the card at mSelectionIndex and in onClick.
         */
        private ViewHolder mSelectionViewHolder;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View itemLayoutView = inflater.inflate(R.layout.settings_theme_item, null);
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            bindViewControls(viewHolder, position);

            // Every bind sets the highlight one way or the other, because a recycled holder may
            // still carry the look of a previously selected card.
            if (position == mSelectionIndex) {
                mSelectionViewHolder = viewHolder;
                viewHolder.setSelection(true);
            } else {
                viewHolder.setSelection(false);
            }
        }

        @Override
        public int getItemCount() {
            return mThemeData.length;
        }

        @Override
        public void onClick(View view) {
            ViewHolder viewHolder;

            // Views without a holder tag are ignored; setProperties tags the layout, the name and
            // both preview images of each card.
            if (view.getTag() != null) {
                viewHolder = (ViewHolder) view.getTag();

                if (mSelectionViewHolder != null) {
                    mSelectionViewHolder.setSelection(false);
                }
                mSelectionViewHolder = viewHolder;
                mSelectionViewHolder.setSelection(true);
                setCurrentSelection(mSelectionViewHolder);
                CoreHelper.logMetrics(141, 0);
            }
        }

        private void bindViewControls(ViewHolder viewHolder, int position) {
            JeeOPlusTheme themeData = mThemeData[position];

            // The layout, the name and both previews each get this adapter as click listener and
            // the holder as tag, so a tap on any of them selects the card.
            setProperties(viewHolder.mLayout, viewHolder);
            viewHolder.mThemeName.setText(getString(themeData.mNameResId));
            setProperties(viewHolder.mThemeName, viewHolder);

            // Preview drawables are cached by resource id, decoded on the first miss and reused on
            // later binds, including by other themes that share the same preview.
            Drawable drawable = mBitmapCache.get(themeData.mThemePreviewActionbarId);
            if (drawable == null) {
                drawable = mBitmapCache.put(getResources(), themeData.mThemePreviewActionbarId, themeData.mThemePreviewActionbarId);
            }
            viewHolder.mActionbar.setImageDrawable(drawable);
            setProperties(viewHolder.mActionbar, viewHolder);

            // -1 means no colour. Only cards using the common actionbar preview take colorPrimary
            // from their theme's style, and getColor below uses the value as a colour resource id.
            int color = -1;
            if (themeData.mThemePreviewActionbarId == R.drawable.settings_theme_preview_actionbar_common) {
                color = JeeOPlusHelper.obtainStyledAttribute(SettingsThemeActivity.this, themeData.mDefaultTheme, R.attr.colorPrimary);
            }

            // Example: a theme with its own actionbar preview keeps -1 here, becomes transparent,
            // and both previews have their backgrounds cleared instead of tinted.
            if (color == -1) {
                color = android.R.color.transparent;
            }

            if (color == android.R.color.transparent) {
                JeeOPlusBackCompat.setBackground(viewHolder.mActionbar, null);
            } else {
                viewHolder.mActionbar.setBackgroundColor(getResources().getColor(color));
            }

            drawable = mBitmapCache.get(themeData.mThemePreviewChatBodyId);
            if (drawable == null) {
                drawable = mBitmapCache.put(getResources(), themeData.mThemePreviewChatBodyId, themeData.mThemePreviewChatBodyId);
            }
            viewHolder.mChatbody.setImageDrawable(drawable);

            // The chat body preview gets the same background as the actionbar, so both previews
            // show the theme colour.
            if (color == android.R.color.transparent) {
                JeeOPlusBackCompat.setBackground(viewHolder.mChatbody, null);
            } else {
                viewHolder.mChatbody.setBackgroundColor(getResources().getColor(color));
            }

            setProperties(viewHolder.mChatbody, viewHolder);
        }

        private void setProperties(View viewCtl, ViewHolder viewHolder) {
            viewCtl.setOnClickListener(mThemeAdapter);
            viewCtl.setTag(viewHolder);
        }

        private void setCurrentSelection(ViewHolder viewHolder) {
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.theme_view_id);
            // The new index is the RecyclerView's position for the card's theme layout, so
            // onOkClick saves the theme of the tapped card.
            mSelectionIndex = recyclerView.getChildPosition(viewHolder.mThemeLayout);
            recyclerView.scrollToPosition(mSelectionIndex);
        }
    }
}
