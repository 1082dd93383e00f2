/*
 * Shows the settings menu as a ListView whose rows each pair a label, an icon and a colored circle
 * taken from three parallel arrays at the same index. A tap is dispatched on the raw row position:
 * most rows start another settings screen, while the rating and feedback rows call helpers
 * instead. The OPTION_ constants must therefore match the order of those arrays. The screen
 * registers a slide-in from the bottom on create and a slide toward the top on back, and passes
 * pause and resume to the shared animation state.
 */
package quarivik.jeeoplus.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class SettingsActivity extends JeeOPlusActivity {
    /**
     * Row positions in the list. Each value must equal the index of its entry in the three arrays
     * built in setControls, because onItemClick compares these constants with the tapped position
     * directly.
     */
    private static final byte OPTION_CHAT_SETTINGS = 0;
    private static final byte OPTION_THEMES = 1;
    private static final byte OPTION_NOTIFICATIONS = 2;
    private static final byte OPTION_LANGUAGE = 3;
    private static final byte OPTION_ACCOUNT = 4;
    private static final byte OPTION_PRIVACY = 5;
    private static final byte OPTION_SERVICE = 6;
    private static final byte OPTION_RATING = 7;
    private static final byte OPTION_FEEDBACK = 8;
    private static final byte OPTION_ABOUT = 9;

    private ListView mListView;
    /**
     * Parallel arrays of resource ids indexed by row position: labels, icons, and icon background
     * colors. All three must hold the same number of entries, ten here, or getView reads past the
     * end of a shorter one.
     */
    private Integer[] mSettingsLabelList;
    private Integer[] mSettingsImageList;
    private Integer[] mSettingsImageBackgroundList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // The theme is set before super.onCreate so that the views inflated next pick it up.
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listview);

        // setControls looks up listview_id, so it must run after setContentView has inflated the
        // layout.
        setControls();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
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

    private void setControls() {
        // This array also backs the adapter, so its length sets how many rows the list shows.
        mSettingsLabelList = new Integer[] {
                R.string.chat_settings,
                R.string.settings_theme,
                R.string.settings_notifications,
                R.string.settings_language,
                R.string.account,
                R.string.privacy,
                R.string.settings_service,
                R.string.rate_jeeoplus,
                R.string.feedback,
                R.string.about
        };

        // The final 0 is never drawn as an icon. getView recognises the last index as the about
        // row and gives it its own image instead.
        mSettingsImageList = new Integer[] {
                R.drawable.chat_settings_white_24,
                R.drawable.color_lens_white_36,
                R.drawable.settings_notification_white_24,
                R.drawable.settings_chat_textsize_white_24,
                R.drawable.settings_account_white_24,
                R.drawable.settings_privacy_white_24,
                R.drawable.settings_service_white_24,
                R.drawable.settings_rate_white_24,
                R.drawable.settings_feedback_white_24,
                0

        };

        // getView resolves a color for every row before it branches, so the last row still needs a
        // valid color resource even though the about row never uses it.
        mSettingsImageBackgroundList = new Integer[] {
                R.color.settings_chat_background_color,
                R.color.settings_themes_background_color,
                R.color.settings_notifications_background_color,
                R.color.settings_language_background_color,
                R.color.settings_account_background_color,
                R.color.settings_privacy_background_color,
                R.color.settings_services_background_color,
                R.color.settings_ratejeeoplus_background_color,
                R.color.settings_feedback_background_color,
                android.R.color.transparent
        };

        // The adapter reads mSettingsLabelList in its constructor, so it is created only after the
        // arrays above are filled.
        SettingsAdapter adapter = new SettingsAdapter();

        mListView = (ListView)findViewById(R.id.listview_id);
        mListView.setVerticalScrollBarEnabled(false);
        // Clearing the divider and setting its height to 0 together remove the separator lines
        // between rows.
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Cases are listed out of numeric order but are matched by value. For example,
                // position 1 matches OPTION_THEMES and goes through setAppTheme. A position with
                // no case does nothing.
                switch (position) {
                    case OPTION_CHAT_SETTINGS: {
                        Intent intent = new Intent(SettingsActivity.this, SettingsChatSettingActivity.class);
                        startActivity(intent);
                        break;
                    }

                    case OPTION_NOTIFICATIONS: {
                        Intent intent = new Intent(SettingsActivity.this, SettingsNotificationActivity.class);
                        startActivity(intent);
                        break;
                    }

                    case OPTION_THEMES: {
                        setAppTheme();
                        break;
                    }

                    case OPTION_LANGUAGE: {
                        Intent intent = new Intent(SettingsActivity.this, SettingsLanguageActivity.class);
                        startActivity(intent);
                        break;
                    }

                    case OPTION_ACCOUNT: {
                        Intent intent = new Intent(SettingsActivity.this, SettingsAccountActivity.class);
                        startActivity(intent);
                        break;
                    }

                    case OPTION_PRIVACY: {
                        Intent intent = new Intent(SettingsActivity.this, SettingsPrivacyActivity.class);
                        startActivity(intent);

                        break;
                    }

                    case OPTION_SERVICE: {
                        Intent intent = new Intent(SettingsActivity.this, SettingsServiceActivity.class);
                        startActivity(intent);
                        break;
                    }

                    case OPTION_RATING: {
                        // Rating and feedback do not open a settings screen; they hand this
                        // activity to helpers that leave the app or compose a message.
                        JeeOPlusHelper.launchPlayStoreWithJeeOPlus(SettingsActivity.this);
                        break;
                    }

                    case OPTION_FEEDBACK: {
                        JeeOPlusHelper.sendJeeOPlusFeedback(SettingsActivity.this);
                        break;
                    }

                    case OPTION_ABOUT: {
                        Intent intent = new Intent(SettingsActivity.this, SettingsAboutActivity.class);
                        startActivity(intent);
                        break;
                    }
                }
            }
        });

        // Asks the list to rebuild its rows now that the arrays, the adapter and the click
        // listener are all in place.
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts the theme picker screen for the themes row.
     */
    private void setAppTheme() {
        Intent intent = new Intent(this, SettingsThemeActivity.class);
        startActivity(intent);
    }

    /**
     * Adapter over the label ids. getView inflates a fresh row on every call and ignores
     * convertView, so no state from one row can leak into another.
     */
    private class SettingsAdapter extends ArrayAdapter<Integer> {
        public SettingsAdapter() {
            super(SettingsActivity.this, 0, mSettingsLabelList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
            convertView = inflater.inflate(R.layout.settings_list_item, parent, false);

            TextView textCtl =(TextView)convertView.findViewById(android.R.id.text1);
            textCtl.setText(getString(mSettingsLabelList[position]));

            ImageView imageCtl = (ImageView)convertView.findViewById(R.id.listimage_id);
            // The about row is found by being the last index rather than by OPTION_ABOUT. With ten
            // entries, position 9 matches. Adding an entry after about would change which row gets
            // the logo.
            boolean isConnectPosition = (position == (mSettingsImageList.length - 1)); //OPTION_ABOUT
            int color = getResources().getColor(mSettingsImageBackgroundList[position]);
            // The image is forced to a square of settings_image_size pixels before either branch
            // styles it.
            int size = getResources().getDimensionPixelSize(R.dimen.settings_image_size);
            CoreHelper.setSize(imageCtl, size, size);

            // The about row shows the app logo on its own background drawable with no padding, so
            // the image fills the whole square.
            if (isConnectPosition) {
                imageCtl.setImageResource(R.drawable.jeeoplus);
                imageCtl.setBackgroundResource(R.drawable.jeeoplus_background);
                imageCtl.setPadding(0, 0, 0, 0);
            } else {
                // Every other row draws its vector icon over an oval filled with that row's color,
                // inset by dp_10 on each side.
                imageCtl.setImageDrawable(JeeOPlusBackCompat.getVectorDrawable(getResources(), mSettingsImageList[position]));
                CoreHelper.setImagesBackgroundColorAndOvalShape(imageCtl, color, color);

                int padding = getResources().getDimensionPixelSize(R.dimen.dp_10);
                imageCtl.setPadding(padding, padding, padding, padding);
            }

            return convertView;
        }
    }
}
