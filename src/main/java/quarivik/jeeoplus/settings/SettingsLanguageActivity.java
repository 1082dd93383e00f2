/*
 * Shows a grid of interface languages (the phone's language plus ten fixed ones), marks the
 * current one and switches the app locale when a row is tapped. In onCreate, setControls reads the
 * saved locale into a selected position, builds the row list, sizes the grid from the stored
 * activity width and attaches the adapter. The adapter binds each row from that shared list and
 * selected position. On a click it calls the matching locale setter, stores the new position,
 * rebinds every row and recomputes the action bar title. The constants double as list indexes, so
 * the order of the adds in setControls must follow their values.
 */
package quarivik.jeeoplus.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Locale;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusTextView;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class SettingsLanguageActivity extends JeeOPlusActivity {

    /**
     * Each value is also the adapter position of its row, because setControls adds rows in this
     * same order; onBindViewHolder, onClick and updateActionBarTitle all compare positions against
     * these constants.
     */
    private static final byte OPTION_LOCALE_PHONESETTINGS = 0;
    private static final byte OPTION_LOCALE_ENGLISH = 1;
    private static final byte OPTION_LOCALE_HINDI = 2;
    private static final byte OPTION_LOCALE_BENGALI = 3;
    private static final byte OPTION_LOCALE_GUJARATI = 4;
    private static final byte OPTION_LOCALE_KANNADA = 5;
    private static final byte OPTION_LOCALE_MALAYALAM = 6;
    private static final byte OPTION_LOCALE_MARATHI = 7;
    private static final byte OPTION_LOCALE_PUNJABI = 8;
    private static final byte OPTION_LOCALE_TAMIL = 9;
    private static final byte OPTION_LOCALE_TELUGU = 10;

    /**
     * One entry per grid row, filled once in setControls; index i holds the language whose
     * constant equals i.
     */
    private ArrayList<DataItem> mDataList;
    private RecyclerView mRecyclerView;
    private int mControlSize;
    /**
     * Position of the checked row; stays -1 when no saved locale matches, in which case no row
     * shows a check and the title keeps its English default.
     */
    private int mSelectedPosition = -1;
    /**
     * Tint applied only to the phone-settings icon, picked from the current theme in setControls.
     */
    private int mColorFilter;

    public SettingsLanguageActivity() {
        mDataList = new ArrayList<>();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // The theme is set before super.onCreate and setContentView so the inflated layout and the
        // attribute lookups in setControls use it.
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclerview);
        JeeOPlusPreferences.unregisterChangedListener(this);
        // Needs the content view from the line above, since it looks up R.id.recyclerView.
        setControls();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_right);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation is set after finish so it applies to this activity's exit.
        finish();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_left);
    }

    public void onPause() {
        super.onPause();
        // onPause and onResume pair up so the animation state records the app leaving and
        // returning to the foreground.
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    public void onResume() {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    private void setControls() {
        // Get selected position
        if (JeeOPlusLocaleHelper.isLocalePhoneSettings()) {
            mSelectedPosition = OPTION_LOCALE_PHONESETTINGS;
        } else if (JeeOPlusLocaleHelper.isLocaleEnglish()) {
            mSelectedPosition = OPTION_LOCALE_ENGLISH;
        } else if (JeeOPlusLocaleHelper.isLocaleHindi()) {
            mSelectedPosition = OPTION_LOCALE_HINDI;
        } else if (JeeOPlusLocaleHelper.isLocaleBengali()) {
            mSelectedPosition = OPTION_LOCALE_BENGALI;
        } else if (JeeOPlusLocaleHelper.isLocaleGujarati()) {
            mSelectedPosition = OPTION_LOCALE_GUJARATI;
        } else if (JeeOPlusLocaleHelper.isLocaleKannada()) {
            mSelectedPosition = OPTION_LOCALE_KANNADA;
        } else if (JeeOPlusLocaleHelper.isLocaleMalayalam()) {
            mSelectedPosition = OPTION_LOCALE_MALAYALAM;
        } else if (JeeOPlusLocaleHelper.isLocaleMarathi()) {
            mSelectedPosition = OPTION_LOCALE_MARATHI;
        } else if (JeeOPlusLocaleHelper.isLocalePunjabi()) {
            mSelectedPosition = OPTION_LOCALE_PUNJABI;
        } else if (JeeOPlusLocaleHelper.isLocaleTamil()) {
            mSelectedPosition = OPTION_LOCALE_TAMIL;
        } else if (JeeOPlusLocaleHelper.isLocaleTelugu()) {
            mSelectedPosition = OPTION_LOCALE_TELUGU;
        }

        // The phone-settings row has no bitmap; onBindViewHolder draws a tinted vector icon for
        // position 0 instead, so a null here is never passed to setImageBitmap.
        mDataList.add(new DataItem(null, getString(R.string.language_phone_language)));
        // Each flag bitmap is decoded once here and kept in its DataItem for the life of the
        // activity, so rebinding rows does not decode again.
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(),
                R.drawable.language_english), getString(R.string.language_locale_english)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(),
                R.drawable.language_hindi), getString(R.string.language_locale_hindi)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(),
                R.drawable.language_bengali), getString(R.string.language_locale_bengali)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(),
                R.drawable.language_gujarati), getString(R.string.language_locale_gujarati)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(),
                R.drawable.language_kannada), getString(R.string.language_locale_kannada)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(),
                R.drawable.language_malayalam), getString(R.string.language_locale_malayalam)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(),
                R.drawable.language_marathi), getString(R.string.language_locale_marathi)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(),
                R.drawable.language_punjabi), getString(R.string.language_locale_punjabi)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(),
                R.drawable.language_tamil), getString(R.string.language_locale_tamil)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(),
                R.drawable.language_telugu), getString(R.string.language_locale_telugu)));
        // Light theme tints grey, dark theme tints white, and any other theme reads its
        // colorThemeEnd attribute.
        if (JeeOPlusPreferences.isLightTheme()) {
            mColorFilter = getResources().getColor(R.color.color_grey_600);
        } else if (JeeOPlusPreferences.isDarkTheme()) {
            mColorFilter = getResources().getColor(R.color.color_white);
        } else {
            mColorFilter = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this,
                    JeeOPlusPreferences.getDefaultTheme(), R.attr.colorThemeEnd));
        }

        // Must be at least 1: it is the divisor below and the span count of the grid.
        int size = getResources().getInteger(R.integer.language_numcolumns); // Number of items per row
        int width = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
        // Square icon edge in pixels: the column width less padding on both sides. For example
        // width 1080, 3 columns and 16 px padding give 1080 / 3 - 32 = 328. Integer division drops
        // any remainder.
        mControlSize = (width / size) - (getResources().getDimensionPixelSize(
                R.dimen.medium_padding_size) * 2);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, size,
                GridLayoutManager.VERTICAL, false);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Lets rows draw into the RecyclerView's padding while scrolling instead of being cut off
        // at it.
        mRecyclerView.setClipToPadding(false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(new DataAdapter());
        // Brings the checked language into view when the screen opens.
        mRecyclerView.scrollToPosition(mSelectedPosition);
        updateActionBarTitle();
    }

    /**
     * Picks a title string in the chosen language, defaulting to English. For the phone-settings
     * row it asks which system language is active; otherwise it maps the selected position.
     * English, -1 and any unmatched case keep the English default. Called from setControls and
     * after every click.
     */
    private void updateActionBarTitle() {
        try {
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                int resId = R.string.language_title_english;
                // With phone settings chosen the app follows the device language, so the title
                // follows that language too rather than a fixed choice.
                if (mSelectedPosition == OPTION_LOCALE_PHONESETTINGS) {
                    if (JeeOPlusLocaleHelper.isLocalePhoneSettingsHindi()) {
                        resId = R.string.language_title_hindi;
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsGujarati()) {
                        resId = R.string.language_title_gujarati;
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsTamil()) {
                        resId = R.string.language_title_tamil;
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsPunjabi()) {
                        resId = R.string.language_title_punjabi;
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsMarathi()) {
                        resId = R.string.language_title_marathi;
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsMalayalam()) {
                        resId = R.string.language_title_malayalam;
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsTelugu()) {
                        resId = R.string.language_title_telugu;
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsBengali()) {
                        resId = R.string.language_title_bengali;
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsKannada()) {
                        resId = R.string.language_title_kannada;
                    }
                } else {
                    if (mSelectedPosition == OPTION_LOCALE_HINDI) {
                        resId = R.string.language_title_hindi;
                    } else if (mSelectedPosition == OPTION_LOCALE_GUJARATI) {
                        resId = R.string.language_title_gujarati;
                    } else if (mSelectedPosition == OPTION_LOCALE_TAMIL) {
                        resId = R.string.language_title_tamil;
                    } else if (mSelectedPosition == OPTION_LOCALE_PUNJABI) {
                        resId = R.string.language_title_punjabi;
                    } else if (mSelectedPosition == OPTION_LOCALE_MARATHI) {
                        resId = R.string.language_title_marathi;
                    } else if (mSelectedPosition == OPTION_LOCALE_MALAYALAM) {
                        resId = R.string.language_title_malayalam;
                    } else if (mSelectedPosition == OPTION_LOCALE_TELUGU) {
                        resId = R.string.language_title_telugu;
                    } else if (mSelectedPosition == OPTION_LOCALE_BENGALI) {
                        resId = R.string.language_title_bengali;
                    } else if (mSelectedPosition == OPTION_LOCALE_KANNADA) {
                        resId = R.string.language_title_kannada;
                    }
                }
                // Any exception thrown while building the title is caught below, leaving the
                // previous title in place.
                setActivityTitle(getString(resId));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Also acts as the click listener for every row, reading the tapped position from the view tag
     * set in setProperties.
     */
    private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener{
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because RecyclerView attaches the item view itself; parent is
            // passed only so the layout params resolve.
            View itemLayoutView = inflater.inflate(R.layout.language_itemview, parent, false);
            return new ViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            DataItem item = mDataList.get(position);

            // Only the row's parent view gets the listener; the image, check mark and text are
            // made non-clickable so taps on them do not stop there and reach the parent. Every
            // view carries the position as its tag.
            setProperties(holder.mParentCtl, position, true);
            setProperties(holder.mImageCtl, position, false);
            setProperties(holder.mSelectionImageCtl, position, false);
            setProperties(holder.mTextCtl, position, false);

            if (position == OPTION_LOCALE_PHONESETTINGS) {
                // Views are recycled, so each branch sets both tint and image: a holder that
                // showed the tinted phone icon may later show a flag, which is why the other
                // branch clears the filter.
                holder.mImageCtl.setColorFilter(mColorFilter);
                holder.mImageCtl.setImageDrawable(JeeOPlusBackCompat.getVectorDrawable(
                        getResources(), R.drawable.phone_white_48));
            } else {
                holder.mImageCtl.clearColorFilter();
                holder.mImageCtl.setImageBitmap(item.mResourceImage);
            }
            // Same size for every row, computed once in setControls.
            CoreHelper.setSize(holder.mImageCtl, mControlSize, mControlSize);
            // Resets the font on each bind, since a recycled holder may still carry a script font
            // from a previous row; English and phone settings keep this default.
            holder.mTextCtl.setTypeface(holder.mDefaultTypeface);
            String language = item.mLanguage;
            if (position == OPTION_LOCALE_PHONESETTINGS) {
                // Uses the system resources, so the suffix shows the device language even when the
                // app is set to another one, giving the label text followed by " (" and the device
                // language's display name and ")".
                Locale locale = Resources.getSystem().getConfiguration().locale;
                if (locale != null) {
                    language = language + " (" + locale.getDisplayLanguage() + ")";
                }
            } else if (position == OPTION_LOCALE_HINDI) {
                holder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance()
                        .getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_BENGALI) {
                holder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance()
                        .getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_GUJARATI) {
                // Gujarati and Punjabi get their own fonts; every other non-English language row
                // uses getDevanagariFont.
                holder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance().getGujaratiFont(true));
            } else if (position == OPTION_LOCALE_KANNADA) {
                holder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance()
                        .getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_MALAYALAM) {
                holder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance()
                        .getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_MARATHI) {
                holder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance()
                        .getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_PUNJABI) {
                holder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance()
                        .getPunjabiFont(true));
            } else if (position == OPTION_LOCALE_TAMIL) {
                holder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance()
                        .getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_TELUGU) {
                holder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance()
                        .getDevanagariFont(true));
            }
            holder.mTextCtl.setText(language);

            // Only the row at mSelectedPosition shows the check image; every other row hides it
            // with GONE, so it takes no space.
            boolean selected = position == mSelectedPosition;
            JeeOPlusHelper.setCheckedImageDrawable(SettingsLanguageActivity.this,
                    holder.mSelectionImageCtl, selected);
            holder.mSelectionImageCtl.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        /**
         * Sets the click target only when listener is true; otherwise marks the view
         * non-clickable. The tag is set in both cases, and onClick reads it back.
         */
        private void setProperties(View ctrl, int position, boolean listener) {
            if (listener) {
                ctrl.setOnClickListener(this);
            } else {
                ctrl.setClickable(false);
            }
            ctrl.setTag(position);
        }

        private void resetProperties(View ctrl) {
            ctrl.setOnClickListener(null);
            ctrl.setTag(null);
        }

        @Override
        public int getItemCount() {
            // Always 11 after setControls, so positions run 0 to 10 and every position matches one
            // switch case in onClick.
            return mDataList.size();
        }

        @Override
        public void onClick(View view) {
            // The tag was stored as an int in setProperties, so it unboxes back to the row
            // position.
            int position = (int) view.getTag();
            switch (position) {
                case OPTION_LOCALE_PHONESETTINGS:
                    JeeOPlusLocaleHelper.setLocalePhoneSettings();
                    CoreHelper.logMetrics(144, 0);
                    break;
                case OPTION_LOCALE_ENGLISH:
                    JeeOPlusLocaleHelper.setLocaleEnglish();
                    CoreHelper.logMetrics(145, 0);
                    break;
                case OPTION_LOCALE_HINDI:
                    JeeOPlusLocaleHelper.setLocaleHindi();
                    CoreHelper.logMetrics(146, 0);
                    break;
                case OPTION_LOCALE_BENGALI:
                    JeeOPlusLocaleHelper.setLocaleBengali();
                    CoreHelper.logMetrics(306, 0);
                    break;
                case OPTION_LOCALE_GUJARATI:
                    JeeOPlusLocaleHelper.setLocaleGujarati();
                    CoreHelper.logMetrics(300, 0);
                    break;
                case OPTION_LOCALE_KANNADA:
                    JeeOPlusLocaleHelper.setLocaleKannada();
                    CoreHelper.logMetrics(307, 0);
                    break;
                case OPTION_LOCALE_MALAYALAM:
                    JeeOPlusLocaleHelper.setLocaleMalayalam();
                    CoreHelper.logMetrics(304, 0);
                    break;
                case OPTION_LOCALE_MARATHI:
                    JeeOPlusLocaleHelper.setLocaleMarathi();
                    CoreHelper.logMetrics(303, 0);
                    break;
                case OPTION_LOCALE_PUNJABI:
                    JeeOPlusLocaleHelper.setLocalePunjabi();
                    CoreHelper.logMetrics(302, 0);
                    break;
                case OPTION_LOCALE_TAMIL:
                    JeeOPlusLocaleHelper.setLocaleTamil();
                    CoreHelper.logMetrics(301, 0);
                    break;
                case OPTION_LOCALE_TELUGU:
                    JeeOPlusLocaleHelper.setLocaleTelugu();
                    CoreHelper.logMetrics(305, 0);
                    break;
            }
            // The new position is stored after the locale call; notifyDataSetChanged then rebinds
            // all rows so the check moves from the old row to the new one, and the title is
            // rebuilt for the new language.
            mSelectedPosition = position;
            notifyDataSetChanged();
            updateActionBarTitle();
        }
    }

    /**
     * Caches the row's views once per inflated layout so binding does no lookups.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private View mParentCtl;
        private ImageView mImageCtl;
        private ImageView mSelectionImageCtl;
        private JeeOPlusTextView mTextCtl;
        /**
         * Captured at creation, before any bind changes the font, so onBindViewHolder can restore
         * the layout's original typeface.
         */
        private Typeface mDefaultTypeface;

        private ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mParentCtl = itemLayoutView.findViewById(R.id.language_parent_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
            mSelectionImageCtl = (ImageView) itemLayoutView.findViewById(R.id.item_selected_id);
            mTextCtl = (JeeOPlusTextView) itemLayoutView.findViewById(R.id.text_id);
            mDefaultTypeface = mTextCtl.getTypeface();
        }
    }

    /**
     * One grid row: the flag bitmap, which is null for the phone-settings row, and its localized
     * label.
     */
    private class DataItem {
        private Bitmap mResourceImage;
        private String mLanguage;

        private DataItem(Bitmap resourceImage, String language) {
            mResourceImage = resourceImage;
            mLanguage = language;
        }
    }
}
