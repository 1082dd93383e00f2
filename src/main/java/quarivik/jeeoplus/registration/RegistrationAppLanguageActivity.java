/*
 * Runs the registration screen where the user picks the app language from a grid, then applies it
 * and restarts the app flow. setControls builds one cell per language in mDataList, preselects the
 * option that matches the current locale and attaches DataAdapter. A tap on a cell goes to
 * DataAdapter.onClick, which stores the index in mSelectedPosition, redraws the grid and retitles
 * the action bar in that language as a preview. The ok button calls setAppLocale, which saves the
 * chosen locale, logs a metric for logged-in users and starts either the main screen or the login
 * screen in a fresh task. mSelectedPosition is the state shared by the adapter, the title logic
 * and the locale switch, and list indexes must equal the OPTION_LOCALE constants.
 */
package quarivik.jeeoplus.registration;

import android.content.Intent;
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
import quarivik.jeeoplus.LoginActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chatbot.ChatBotHelper;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusTextView;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class RegistrationAppLanguageActivity extends JeeOPlusActivity implements View.OnClickListener {
    /**
     * One grid cell: a flag bitmap and a display label; the phone-settings cell has a null bitmap
     * because onBindViewHolder draws a vector icon for index 0 instead.
     */
    private class DataItem {
        private Bitmap mResourceImage;
        private String mLanguage;

        private DataItem(Bitmap resourceImage, String language) {
            mResourceImage = resourceImage;
            mLanguage = language;
        }
    }

    /**
     * Order matters: each item's index is compared against the OPTION_LOCALE constants, so adding
     * or moving a language means updating the constants, setControls, the bind branches and the
     * setAppLocale switch together.
     */
    private ArrayList<DataItem> mDataList;
    private RecyclerView mRecyclerView;
    /**
     * Stays -1 when none of the isLocale checks in setControls match; then no cell shows a check
     * mark and updateActionBarTitle falls through to the English title.
     */
    private int mSelectedPosition = -1;
    /**
     * Tint for the phone-settings icon only; other cells clear their filter on bind.
     */
    private int mColorFilter;
    /**
     * Side length in pixels of the square image in every cell, computed once in setControls from
     * the stored activity width.
     */
    private int mControlSize;
    /**
     * These values serve both as list indexes and as selection values; the byte constants widen to
     * int when compared with positions and when used as switch cases on mSelectedPosition.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // The theme is set before super.onCreate and setContentView so the window and inflated
        // views pick up the user's theme.
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration_applanguage);

        JeeOPlusPreferences.unregisterChangedListener(this);
        // Created before setControls, which fills it; the adapter reads this list for both count
        // and binding.
        mDataList = new ArrayList<>();

        setControls();

        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_none);
    }

    /**
     * Not calling super means the back key does nothing, so the ok button is the only way forward
     * from this screen.
     */
    @Override
    public void onBackPressed() {
        //Back press is disabled on this screen.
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
        super.onDestroy();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_none);
    }

    @Override
    public void onClick(View view) {
        // Only the ok button is routed here; grid cells use DataAdapter's own listener.
        switch(view.getId()) {
            case R.id.ok_button_id:
                setAppLocale();
                break;

            default:
                break;
        }
    }

    private void setControls() {
        // First match wins, so phone settings is checked before any explicit language.
        if(JeeOPlusLocaleHelper.isLocalePhoneSettings()) {
            mSelectedPosition = OPTION_LOCALE_PHONESETTINGS;
        } else if(JeeOPlusLocaleHelper.isLocaleEnglish()) {
            mSelectedPosition = OPTION_LOCALE_ENGLISH;
        } else if(JeeOPlusLocaleHelper.isLocaleHindi()) {
            mSelectedPosition = OPTION_LOCALE_HINDI;
        } else if(JeeOPlusLocaleHelper.isLocaleBengali()) {
            mSelectedPosition = OPTION_LOCALE_BENGALI;
        } else if(JeeOPlusLocaleHelper.isLocaleGujarati()) {
            mSelectedPosition = OPTION_LOCALE_GUJARATI;
        } else if(JeeOPlusLocaleHelper.isLocaleKannada()) {
            mSelectedPosition = OPTION_LOCALE_KANNADA;
        } else if(JeeOPlusLocaleHelper.isLocaleMalayalam()) {
            mSelectedPosition = OPTION_LOCALE_MALAYALAM;
        } else if(JeeOPlusLocaleHelper.isLocaleMarathi()) {
            mSelectedPosition = OPTION_LOCALE_MARATHI;
        } else if(JeeOPlusLocaleHelper.isLocalePunjabi()) {
            mSelectedPosition = OPTION_LOCALE_PUNJABI;
        } else if(JeeOPlusLocaleHelper.isLocaleTamil()) {
            mSelectedPosition = OPTION_LOCALE_TAMIL;
        } else if(JeeOPlusLocaleHelper.isLocaleTelugu()) {
            mSelectedPosition = OPTION_LOCALE_TELUGU;
        }
        // Index 0 is the "use phone language" entry; its label gets the device language appended
        // at bind time.
        mDataList.add(new DataItem(null, getString(R.string.language_phone_language)));
        // Each flag is decoded once to a full bitmap and kept in mDataList for the life of the
        // activity.
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(), R.drawable.language_english), getString(R.string.language_locale_english)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(), R.drawable.language_hindi), getString(R.string.language_locale_hindi)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(), R.drawable.language_bengali), getString(R.string.language_locale_bengali)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(), R.drawable.language_gujarati), getString(R.string.language_locale_gujarati)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(), R.drawable.language_kannada), getString(R.string.language_locale_kannada)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(), R.drawable.language_malayalam), getString(R.string.language_locale_malayalam)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(), R.drawable.language_marathi), getString(R.string.language_locale_marathi)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(), R.drawable.language_punjabi), getString(R.string.language_locale_punjabi)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(), R.drawable.language_tamil), getString(R.string.language_locale_tamil)));
        mDataList.add(new DataItem(BitmapFactory.decodeResource(getResources(), R.drawable.language_telugu), getString(R.string.language_locale_telugu)));

        // Light themes tint with grey; other themes resolve colorThemeEnd from the current default
        // theme.
        mColorFilter = JeeOPlusPreferences.isLightTheme() ? getResources().getColor(R.color.color_grey_600) : getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, JeeOPlusPreferences.getDefaultTheme(), R.attr.colorThemeEnd));
        int gridColumn = getResources().getInteger(R.integer.language_numcolumns);
        int activityWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
        // Division happens before the subtraction, so for example a width of 1080 with 3 columns
        // and a padding of 16 gives 1080 / 3 - 32 = 328 pixels per image, leaving room for padding
        // on both sides.
        mControlSize = activityWidth /gridColumn - (getResources().getDimensionPixelSize(R.dimen.medium_padding_size)*2);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, gridColumn, GridLayoutManager.VERTICAL, false);
        mRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // Lets rows draw into the RecyclerView's padding area while scrolling instead of being cut
        // at the padding edge.
        mRecyclerView.setClipToPadding(false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(new DataAdapter());
        // Brings the preselected language into view, which matters when the grid is taller than
        // the screen.
        mRecyclerView.scrollToPosition(mSelectedPosition);

        ImageView actionCtl = (ImageView)findViewById(R.id.ok_button_id);
        actionCtl.setOnClickListener(this);

        // Called last so the initial title matches the preselection found above.
        updateActionBarTitle();
    }

    /**
     * Sets the action bar title in the selected language so the user sees a preview of the choice;
     * any exception is swallowed and the previous title stays.
     */
    private void updateActionBarTitle() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                CharSequence actionBarTitle;
                // For phone settings the title follows the device's language as reported by the
                // isLocalePhoneSettings checks, and falls back to the English title when none of
                // them match.
                if (mSelectedPosition == OPTION_LOCALE_PHONESETTINGS) {
                    if (JeeOPlusLocaleHelper.isLocalePhoneSettingsHindi()) {
                        actionBarTitle = JeeOPlusLocaleHelper.getLocaleHindiString(getString(R.string.language_title_hindi), true);
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsGujarati()) {
                        actionBarTitle = JeeOPlusLocaleHelper.getLocaleGujaratiString(getString(R.string.language_title_gujarati), true);
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsTamil()) {
                        actionBarTitle = JeeOPlusLocaleHelper.getLocaleTamilString(getString(R.string.language_title_tamil), true);
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsPunjabi()) {
                        actionBarTitle = JeeOPlusLocaleHelper.getLocalePunjabiString(getString(R.string.language_title_punjabi), true);
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsMarathi()) {
                        actionBarTitle = JeeOPlusLocaleHelper.getLocaleMarathiString(getString(R.string.language_title_marathi), true);
                    }else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsMalayalam()) {
                        actionBarTitle = JeeOPlusLocaleHelper.getLocaleMalayalamString(getString(R.string.language_title_malayalam), true);
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsTelugu()) {
                        actionBarTitle = JeeOPlusLocaleHelper.getLocaleTeluguString(getString(R.string.language_title_telugu), true);
                    } else if (JeeOPlusLocaleHelper.isLocalePhoneSettingsBengali()) {
                        actionBarTitle = JeeOPlusLocaleHelper.getLocaleBengaliString(getString(R.string.language_title_bengali), true);
                    } else if(JeeOPlusLocaleHelper.isLocalePhoneSettingsKannada()) {
                        actionBarTitle = JeeOPlusLocaleHelper.getLocaleKannadaString(getString(R.string.language_title_kannada), true);
                    } else {
                        actionBarTitle = getString(R.string.language_title_english);
                    }
                } else if (mSelectedPosition == OPTION_LOCALE_HINDI) {
                    actionBarTitle = JeeOPlusLocaleHelper.getLocaleHindiString(getString(R.string.language_title_hindi), true);
                } else if (mSelectedPosition == OPTION_LOCALE_GUJARATI) {
                    actionBarTitle = JeeOPlusLocaleHelper.getLocaleGujaratiString(getString(R.string.language_title_gujarati), true);
                } else if (mSelectedPosition == OPTION_LOCALE_TAMIL) {
                    actionBarTitle = JeeOPlusLocaleHelper.getLocaleTamilString(getString(R.string.language_title_tamil), true);
                } else if (mSelectedPosition == OPTION_LOCALE_PUNJABI) {
                    actionBarTitle = JeeOPlusLocaleHelper.getLocalePunjabiString(getString(R.string.language_title_punjabi), true);
                } else if (mSelectedPosition == OPTION_LOCALE_MARATHI) {
                    actionBarTitle = JeeOPlusLocaleHelper.getLocaleMarathiString(getString(R.string.language_title_marathi), true);
                }else if (mSelectedPosition == OPTION_LOCALE_MALAYALAM) {
                    actionBarTitle = JeeOPlusLocaleHelper.getLocaleMalayalamString(getString(R.string.language_title_malayalam), true);
                } else if (mSelectedPosition == OPTION_LOCALE_TELUGU) {
                    actionBarTitle = JeeOPlusLocaleHelper.getLocaleTeluguString(getString(R.string.language_title_telugu), true);
                } else if (mSelectedPosition == OPTION_LOCALE_BENGALI) {
                    actionBarTitle = JeeOPlusLocaleHelper.getLocaleBengaliString(getString(R.string.language_title_bengali), true);
                } else if(mSelectedPosition == OPTION_LOCALE_KANNADA) {
                    actionBarTitle = JeeOPlusLocaleHelper.getLocaleKannadaString(getString(R.string.language_title_kannada), true);
                } else {
                    // Covers English as well as the unset value -1.
                    actionBarTitle = getString(R.string.language_title_english);
                }
                actionBar.setTitle(actionBarTitle);
            }
        } catch (Exception ex) {

        }
    }

    private void setAppLocale() {
        // When the extra is absent the user is treated as not logged in, which skips metrics and
        // routes to the login screen.
        boolean isLoggedIn = getIntent().getBooleanExtra(JeeOPlusConstants.REGISTRATION_LOGGEDIN, false);
        // If mSelectedPosition is -1 no case matches, so the stored locale is left as it was and
        // only the navigation below runs.
        switch (mSelectedPosition) {
            case OPTION_LOCALE_PHONESETTINGS:
                JeeOPlusLocaleHelper.setLocalePhoneSettings();
                if(isLoggedIn) {
                    // Each language passes its own event id to logMetrics, and only when the user
                    // is logged in.
                    CoreHelper.logMetrics(147, 0);
                }
                break;

            case OPTION_LOCALE_ENGLISH:
                JeeOPlusLocaleHelper.setLocaleEnglish();
                if(isLoggedIn) {
                    CoreHelper.logMetrics(148, 0);
                }
                break;

            case OPTION_LOCALE_HINDI:
                JeeOPlusLocaleHelper.setLocaleHindi();
                if(isLoggedIn) {
                    CoreHelper.logMetrics(149, 0);
                }
                break;

            case OPTION_LOCALE_BENGALI:
                JeeOPlusLocaleHelper.setLocaleBengali();
                if(isLoggedIn) {
                    CoreHelper.logMetrics(314, 0);
                }
                break;

            case OPTION_LOCALE_GUJARATI:
                JeeOPlusLocaleHelper.setLocaleGujarati();
                if(isLoggedIn) {
                    CoreHelper.logMetrics(308, 0);
                }
                break;

            case OPTION_LOCALE_KANNADA:
                JeeOPlusLocaleHelper.setLocaleKannada();
                if(isLoggedIn) {
                    CoreHelper.logMetrics(315, 0);
                }
                break;

            case OPTION_LOCALE_MALAYALAM:
                JeeOPlusLocaleHelper.setLocaleMalayalam();
                if(isLoggedIn) {
                    CoreHelper.logMetrics(312, 0);
                }
                break;

            case OPTION_LOCALE_MARATHI:
                JeeOPlusLocaleHelper.setLocaleMarathi();
                if(isLoggedIn) {
                    CoreHelper.logMetrics(311, 0);
                }
                break;

            case OPTION_LOCALE_PUNJABI:
                JeeOPlusLocaleHelper.setLocalePunjabi();
                if(isLoggedIn) {
                    CoreHelper.logMetrics(310, 0);
                }
                break;

            case OPTION_LOCALE_TAMIL:
                JeeOPlusLocaleHelper.setLocaleTamil();
                if(isLoggedIn) {
                    CoreHelper.logMetrics(309, 0);
                }
                break;

            case OPTION_LOCALE_TELUGU:
                JeeOPlusLocaleHelper.setLocaleTelugu();
                if(isLoggedIn) {
                    CoreHelper.logMetrics(313, 0);
                }
                break;
        }

        // Logged-in users go to the main screen; anyone else goes to login.
        Intent intent = new Intent(this, isLoggedIn ? MainScreenActivity.class : LoginActivity.class);
        if(isLoggedIn) {
            // The FIRST_LOGIN flag is sent only on the main-screen route.
            intent.putExtra(JeeOPlusConstants.FIRST_LOGIN, true);
        }
        // CLEAR_TASK only takes effect together with NEW_TASK, so the target starts as the sole
        // activity of a new task and is built with the newly saved locale.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //Below flag will ensure that existing activity will not be used and new will be created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finishes this screen so it is not left behind the restarted flow.
        finish();
        ChatBotHelper.sendConnectAppBotMessage(true);
    }

    /**
     * Binds each DataItem into a cell; only the cell's parent view listens for taps, and its click
     * handler changes the selection.
     */
    private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) RegistrationAppLanguageActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View itemLayoutView = layoutInflater.inflate(R.layout.language_itemview, parent, false);
            return new ViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            DataItem dataItem = mDataList.get(position);

            // The parent gets the listener and the children are made non-clickable so that taps on
            // the image or text are not consumed by them and reach the parent; every view gets the
            // position as its tag.
            setProperties(viewHolder.mParentCtl, position, true);
            setProperties(viewHolder.mImageCtl, position, false);
            setProperties(viewHolder.mSelectionImageCtl, position, false);
            setProperties(viewHolder.mTextCtl, position, false);

            // Holders are recycled, so the non-phone branch must clear a tint that index 0 may
            // have left on this ImageView.
            if(position == OPTION_LOCALE_PHONESETTINGS) {
                viewHolder.mImageCtl.setColorFilter(mColorFilter);
                viewHolder.mImageCtl.setImageDrawable(JeeOPlusBackCompat.getVectorDrawable(getResources(), R.drawable.phone_white_48));
            } else {
                viewHolder.mImageCtl.clearColorFilter();
                viewHolder.mImageCtl.setImageBitmap(dataItem.mResourceImage);
            }

            // Forces the image to the square size computed in setControls, whatever the bitmap's
            // own size.
            CoreHelper.setSize(viewHolder.mImageCtl, mControlSize, mControlSize);
            String text = dataItem.mLanguage;
            // Resets to the typeface captured when the holder was created, because a recycled
            // holder may still carry a script font from another language.
            viewHolder.mTextCtl.setTypeface(viewHolder.mDefaultTypeface);
            if(position == OPTION_LOCALE_PHONESETTINGS) {
                // Resources.getSystem() reads the device configuration rather than the app's, so
                // the label shows the phone's language as the label followed by the display
                // language in parentheses.
                Locale locale = Resources.getSystem().getConfiguration().locale;
                if(locale != null) {
                    text = text + " (" + locale.getDisplayLanguage() + ")";
                }
            } else if (position == OPTION_LOCALE_HINDI) {
                // Each non-English language gets a script font; English keeps the default set
                // above.
                viewHolder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance().getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_BENGALI) {
                viewHolder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance().getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_GUJARATI) {
                viewHolder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance().getGujaratiFont(true));
            } else if (position == OPTION_LOCALE_KANNADA) {
                viewHolder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance().getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_MALAYALAM) {
                viewHolder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance().getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_MARATHI) {
                viewHolder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance().getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_PUNJABI) {
                viewHolder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance().getPunjabiFont(true));
            } else if (position == OPTION_LOCALE_TAMIL) {
                viewHolder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance().getDevanagariFont(true));
            } else if (position == OPTION_LOCALE_TELUGU) {
                viewHolder.mTextCtl.setTypeface(JeeOPlusApplication.getInstance().getDevanagariFont(true));
            }
            viewHolder.mTextCtl.setText(text);
            // Only the selected cell shows the check image; the rest are GONE so they take no
            // space.
            boolean isSelected = position == mSelectedPosition;
            JeeOPlusHelper.setCheckedImageDrawable(RegistrationAppLanguageActivity.this, viewHolder.mSelectionImageCtl, isSelected);
            viewHolder.mSelectionImageCtl.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }

        /**
         * Makes the view clickable with the adapter's listener, or non-clickable without one, and
         * always tags it with the position read back in onClick.
         */
        private void setProperties(View viewCtl, int position, boolean enableListener) {
            if(enableListener) {
                viewCtl.setOnClickListener(this);
            } else {
                viewCtl.setClickable(false);
            }
            viewCtl.setTag(position);
        }

        private void resetProperties(View viewCtl) {
            viewCtl.setOnClickListener(null);
            viewCtl.setTag(null);
        }

        @Override
        public int getItemCount() {
            // Fixed at eleven once setControls has filled the list.
            return mDataList.size();
        }

        @Override
        public void onClick(View v) {
            // The tag was set in onBindViewHolder, and only the parent view has this listener, so
            // the tag is always an Integer that is unboxed here.
            mSelectedPosition = (int)v.getTag();
            // A full redraw is needed so the old selection hides its check mark and the new one
            // shows it.
            notifyDataSetChanged();
            // Refreshes the title preview for the new choice; the locale itself is saved only when
            // the ok button is pressed.
            updateActionBarTitle();
        }
    }

    /**
     * Caches the cell's child views and its starting typeface so binding does not search the
     * layout again.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private View mParentCtl;
        private ImageView mImageCtl;
        private ImageView mSelectionImageCtl;
        private JeeOPlusTextView mTextCtl;
        private Typeface mDefaultTypeface;

        private ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mParentCtl = itemLayoutView.findViewById(R.id.language_parent_id);
            mImageCtl = (ImageView)itemLayoutView.findViewById(R.id.listimage_id);
            mSelectionImageCtl = (ImageView)itemLayoutView.findViewById(R.id.item_selected_id);
            mTextCtl = (JeeOPlusTextView)itemLayoutView.findViewById(R.id.text_id);
            // Captured right after inflation, before any bind changes the font, so it stays the
            // layout's own typeface.
            mDefaultTypeface = mTextCtl.getTypeface();
        }
    }
}
