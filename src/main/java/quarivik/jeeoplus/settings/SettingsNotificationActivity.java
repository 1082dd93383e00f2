/*
 * Shows a three-row settings list for notification sound, vibration and conversation tone, and
 * flips the matching stored preference when a row is tapped. setControls fills three parallel
 * resource arrays indexed by the OPTION_ positions, hands them to an inner ArrayAdapter and
 * registers the activity as the click listener. The adapter reads the stored preferences to draw
 * each row's check mark. onItemClick routes a tap to a toggle method that writes the new value and
 * redraws only the tapped row's mark. Sound and vibration share one bit-flag integer, while the
 * conversation tone is a separate integer setting.
 */
package quarivik.jeeoplus.settings;

import android.app.Notification;
import android.os.Bundle;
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

public class SettingsNotificationActivity extends JeeOPlusActivity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    /**
     * Row positions. They must match the order of the three parallel arrays built in setControls,
     * since onItemClick and getView compare the list position against them.
     */
    private static final byte OPTION_NOTIFICATION_SOUND = 0;
    private static final byte OPTION_NOTIFICATION_VIBRATE = 1;
    private static final byte OPTION_NOTIFICATION_CONVERSATION = 2;
    /**
     * Parallel arrays indexed by row position: string ids for labels, drawable ids for icons and
     * color ids for the icon circles. The label array also fixes the adapter's row count.
     */
    private Integer [] mSettingsLabelList;
    private Integer [] mSettingsImageList;
    private Integer [] mSettingsImageBackgroundList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // The theme is applied before setContentView inflates the layout, so the inflated views
        // pick it up.
        setTheme(JeeOPlusPreferences.getDefaultTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        setControls();
        // Registers the slide-in-from-right animation for entering this screen with the shared
        // animation state.
        JeeOPlusAnimationState.getInstance().setIncoming(
                SettingsNotificationActivity.this, R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Leaving uses the left slide, paired with the right slide set in onCreate.
        JeeOPlusAnimationState.getInstance().setOutgoing(
                SettingsNotificationActivity.this, R.anim.anim_slide_in_left);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pause and resume report this activity to the shared animation state as leaving or
        // entering the app.
        JeeOPlusAnimationState.getInstance().setAppOutgoing(SettingsNotificationActivity.this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(SettingsNotificationActivity.this);
    }

    @Override
    public void onDestroy() {
        // The adapter is detached and the list reference dropped on teardown. The null check
        // covers a destroy that happens before setControls assigned the field.
        if (mListView != null) {
            mListView.setAdapter(null);
            mListView = null;
        }
        super.onDestroy();
    }

    @Override
    public void  onItemClick (AdapterView<?> parent, View itemClicked, int position, long id) {
        // Each case finds the check-mark image inside the tapped row and passes it on, so only
        // that row's icon is redrawn rather than the whole list. Any other position is ignored.
        switch (position) {
            case OPTION_NOTIFICATION_SOUND: {
                ImageView imageCtl = (ImageView) itemClicked.findViewById(R.id.item_selected_id);
                toggleNotificationSound(imageCtl);
                break;
            }
            case OPTION_NOTIFICATION_VIBRATE: {
                ImageView imageCtl = (ImageView) itemClicked.findViewById(R.id.item_selected_id);
                toggleNotificationVibrate(imageCtl);
                break;
            }
            case OPTION_NOTIFICATION_CONVERSATION: {
                ImageView imageCtl = (ImageView) itemClicked.findViewById(R.id.item_selected_id);
                toggleNotificationConversation(imageCtl);
                break;
            }
            default:
                break;
        }
    }

    private void setControls() {

        mSettingsLabelList = new Integer[]{R.string.settings_notification_sound,
                    R.string.settings_notification_vibrate,
                    R.string.settings_notification_conversation};

        mSettingsImageList = new Integer[]{R.drawable.settings_notification_sound_white_24,
                    R.drawable.settings_notification_vibrate_white_24,
                    R.drawable.settings_notification_conversation_white_24};

        mSettingsImageBackgroundList = new Integer[]{R.color.settings_notifications_tone_background_color,
                    R.color.settings_notifications_vibrate_background_color,
                    R.color.settings_notifications_conversation_background_color};

        // The adapter constructor reads mSettingsLabelList, so the adapter has to be created after
        // the arrays are filled.
        SettingsAdapter settingsAdapter = new SettingsAdapter();

        mListView = (ListView)findViewById(R.id.listview_id);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setOnItemClickListener(SettingsNotificationActivity.this);
        mListView.setAdapter(settingsAdapter);
        settingsAdapter.notifyDataSetChanged();
    }

    private class SettingsAdapter extends ArrayAdapter<Integer> {
        public SettingsAdapter() {
            super(SettingsNotificationActivity.this, 0, mSettingsLabelList);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A fresh row is inflated on each call and replaces the passed-in view, so every row
            // reflects the preferences as they stand when it is drawn.
            view = getLayoutInflater().inflate(R.layout.settings_listitem_image_checkedtext, null);

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(getString(mSettingsLabelList[position]));

            int imageBackgroundColor =
                    SettingsNotificationActivity.this.getResources().getColor(
                            mSettingsImageBackgroundList[position]);

            int size = SettingsNotificationActivity.this.getResources().
                    getDimensionPixelSize(R.dimen.settings_image_size);

            ImageView imageCtl = (ImageView) view.findViewById(R.id.listimage_id);
            imageCtl.setImageDrawable(JeeOPlusBackCompat.getVectorDrawable(
                    SettingsNotificationActivity.this.getResources(), mSettingsImageList[position]));

            CoreHelper.setSize(imageCtl, size, size);
            CoreHelper.setImagesBackgroundColorAndOvalShape(imageCtl, imageBackgroundColor,
                    imageBackgroundColor);

            // Indication flags: bit 1 is sound, bit 2 is vibration
            int indication = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_INDICATION);

            // Example: with the stored flags at 3 (sound and vibration both set), the sound row
            // tests 3 & DEFAULT_SOUND (1) = 1 and is checked. The vibration row tests 3 &
            // DEFAULT_VIBRATE (2) = 2 and is checked too.
            if (position == OPTION_NOTIFICATION_SOUND) {
                boolean isSelected = (indication & Notification.DEFAULT_SOUND) == Notification.DEFAULT_SOUND;
                ImageView imageCtl1 = (ImageView) view.findViewById(R.id.item_selected_id);
                JeeOPlusHelper.setCheckedImageDrawable(
                        SettingsNotificationActivity.this, imageCtl1, isSelected);
            }
            else if (position == OPTION_NOTIFICATION_VIBRATE) {
                boolean isSelected = (indication & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE;
                ImageView imageCtl1 = (ImageView) view.findViewById(R.id.item_selected_id);
                JeeOPlusHelper.setCheckedImageDrawable(
                        SettingsNotificationActivity.this, imageCtl1, isSelected);
            }
            else if (position == OPTION_NOTIFICATION_CONVERSATION) {
                // The conversation row ignores the flag integer. It is checked only when its own
                // setting equals the TRUE constant, and any other stored value shows it unchecked.
                boolean isSelected = (JeeOPlusPreferences.getInt(
                            JeeOPlusPreferences.NOTIFICATION_CONVERSATION_TONE) == JeeOPlusPreferences.NOTIFICATION_CONVERSATION_TRUE);
                ImageView imageCtl1 = (ImageView) view.findViewById(R.id.item_selected_id);
                JeeOPlusHelper.setCheckedImageDrawable(
                        SettingsNotificationActivity.this, imageCtl1, isSelected);
            }

            return view;
        }
    }

    /**
     * Flips the sound bit in the shared flag integer and leaves the other bits untouched. Example:
     * flags 3 become 3 & ~1 = 2 (vibration only), and flags 2 become 2 | 1 = 3.
     */
    private void toggleNotificationSound(ImageView imageCtl) {

        int indication = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_INDICATION);

        if ((indication & Notification.DEFAULT_SOUND) == Notification.DEFAULT_SOUND) {
            indication &= ~Notification.DEFAULT_SOUND;
        }
        else {
            indication |= Notification.DEFAULT_SOUND;
        }

        JeeOPlusPreferences.setInt(JeeOPlusPreferences.NOTIFICATION_INDICATION, indication);

        boolean isSelected = false;
        // The check mark comes from a fresh read of the stored value rather than the local
        // variable, so the icon shows what the preferences store returns after the write.
        indication = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_INDICATION);

        if ((indication & Notification.DEFAULT_SOUND) == Notification.DEFAULT_SOUND) {
            isSelected = true;
        }

        JeeOPlusHelper.setCheckedImageDrawable(SettingsNotificationActivity.this, imageCtl,
                isSelected);
    }

    /**
     * Same pattern as toggleNotificationSound, applied to the vibration bit: flags 3 become 3 & ~2
     * = 1, and flags 1 become 1 | 2 = 3.
     */
    private void toggleNotificationVibrate(ImageView imageCtl) {

        int indication = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_INDICATION);

        if ((indication & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE) {
            indication &= ~Notification.DEFAULT_VIBRATE;
        }
        else {
            indication |= Notification.DEFAULT_VIBRATE;
        }

        JeeOPlusPreferences.setInt(JeeOPlusPreferences.NOTIFICATION_INDICATION, indication);

        boolean isSelected = false;
        indication = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_INDICATION);

        if ((indication & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE) {
            isSelected = true;
        }

        JeeOPlusHelper.setCheckedImageDrawable(SettingsNotificationActivity.this, imageCtl,
                isSelected);
    }

    private void toggleNotificationConversation(ImageView imageCtl) {

        int conversationTone = JeeOPlusPreferences.getInt(JeeOPlusPreferences.NOTIFICATION_CONVERSATION_TONE);
        // TRUE becomes FALSE. Any other stored value, including one never set, becomes TRUE, so a
        // tap always leaves one of the two constants stored.
        int indicationTone = (conversationTone == JeeOPlusPreferences.NOTIFICATION_CONVERSATION_TRUE ? JeeOPlusPreferences.NOTIFICATION_CONVERSATION_FALSE : JeeOPlusPreferences.NOTIFICATION_CONVERSATION_TRUE);

        JeeOPlusPreferences.setInt(JeeOPlusPreferences.NOTIFICATION_CONVERSATION_TONE, indicationTone);

        // Read back after the write, using the same rule getView applies to this row.
        boolean isSelected = (JeeOPlusPreferences.getInt(
                        JeeOPlusPreferences.NOTIFICATION_CONVERSATION_TONE) == JeeOPlusPreferences.NOTIFICATION_CONVERSATION_TRUE);
        JeeOPlusHelper.setCheckedImageDrawable(SettingsNotificationActivity.this, imageCtl,
                isSelected);
    }
}
