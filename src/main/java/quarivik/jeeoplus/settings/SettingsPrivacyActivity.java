/*
 * Shows a single-row privacy settings list whose row opens the blocked-contacts screen and
 * displays how many contacts are blocked. setControls builds one-element parallel resource arrays
 * and an inner ArrayAdapter. getView reads the current block count each time the row is drawn.
 * onItemClick launches the blocked screen for a result, and onActivityResult asks the adapter to
 * redraw so the count is refreshed when that screen returns.
 */
package quarivik.jeeoplus.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;

public class SettingsPrivacyActivity extends JeeOPlusActivity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    /**
     * Position of the only row. It indexes the one-element arrays set up in setControls.
     */
    private static final byte OPTION_BLOCKED_LIST = 0;
    private Integer [] mSettingsLabelList;
    private Integer [] mSettingsImageList;
    private Integer [] mSettingsImageBackgroundList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // The theme is set before setContentView so the inflated list uses it.
        setTheme(JeeOPlusPreferences.getDefaultTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        setControls();
        JeeOPlusAnimationState.getInstance().setIncoming(
                SettingsPrivacyActivity.this, R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        JeeOPlusAnimationState.getInstance().setOutgoing(
                SettingsPrivacyActivity.this, R.anim.anim_slide_in_left);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pause and resume report this activity to the shared animation state as leaving or
        // entering the app.
        JeeOPlusAnimationState.getInstance().setAppOutgoing(SettingsPrivacyActivity.this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(SettingsPrivacyActivity.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Only the request code is checked, so the list is redrawn whatever the result code. The
        // count is recomputed in getView even when the blocked screen was left with back.
        switch (requestCode) {
            case JeeOPlusConstants.RESULT_PRIVACY_BLOCKED_ACTIVITY:
                ((SettingsAdapter)(mListView.getAdapter())).notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View itemClicked, int position, long id) {
        switch (position) {
            case OPTION_BLOCKED_LIST:
                // Started for a result with RESULT_PRIVACY_BLOCKED_ACTIVITY so onActivityResult
                // can recognise this return.
                Intent intent = new Intent(SettingsPrivacyActivity.this,
                        SettingsPrivacyBlockedActivity.class);

                startActivityForResult(intent, JeeOPlusConstants.RESULT_PRIVACY_BLOCKED_ACTIVITY);
                break;
            default:
                break;
        }
    }

    private void setControls() {

        // Each array holds one entry, which gives the adapter a single row.
        mSettingsLabelList = new Integer[]{R.string.blocked_contacts};
        mSettingsImageList = new Integer[]{R.drawable.block_white_24};

        mSettingsImageBackgroundList = new Integer[]{R.color.block_color};

        SettingsAdapter settingsAdapter = new SettingsAdapter();

        mListView = (ListView)findViewById(R.id.listview_id);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setOnItemClickListener(SettingsPrivacyActivity.this);
        mListView.setAdapter(settingsAdapter);
        settingsAdapter.notifyDataSetChanged();
    }

    private class SettingsAdapter extends ArrayAdapter<Integer> {
        public SettingsAdapter() {
            super(SettingsPrivacyActivity.this, 0, mSettingsLabelList);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A new row view is inflated on every call, so the block count below is read fresh
            // whenever the list redraws.
            view = getLayoutInflater().inflate(R.layout.settings_listitem_image_checkedtext, null);

            int imageBackgroundColor =
                    SettingsPrivacyActivity.this.getResources().getColor(
                            mSettingsImageBackgroundList[position]);

            int size = SettingsPrivacyActivity.this.getResources().
                    getDimensionPixelSize(R.dimen.settings_image_size);
            ImageView dataImageCtl = (ImageView) view.findViewById(R.id.listimage_id);
            dataImageCtl.setImageDrawable(
                    JeeOPlusBackCompat.getVectorDrawable(
                            SettingsPrivacyActivity.this.getResources(), mSettingsImageList[position]));

            CoreHelper.setSize(dataImageCtl, size, size);
            CoreHelper.setImagesBackgroundColorAndOvalShape(dataImageCtl, imageBackgroundColor,
                    imageBackgroundColor);

            TextView dataTextCtl = (TextView) view.findViewById(android.R.id.text1);
            if (position == OPTION_BLOCKED_LIST) {
                // With no blocked contacts the plain label is shown; otherwise the count is
                // appended.
                int blockCount = JeeOPlusContactList.getBlockListCount();

                if (blockCount == 0) {
                    dataTextCtl.setText(getString(mSettingsLabelList[position]));
                }
                else {
                    String basicText = getString(mSettingsLabelList[position]);
                    // Example: with 3 blocked contacts the text becomes the label followed by two
                    // spaces and "(3)". Both spans run from the end of the label to the end of the
                    // string, so only the count suffix is bold and drawn in the icon's background
                    // color.
                    String updatedText = basicText + "  (" + String.format("%d", blockCount) + ")";

                    SpannableString spannableString = new SpannableString(updatedText);

                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(imageBackgroundColor);
                    spannableString.setSpan(foregroundColorSpan, basicText.length(),
                            updatedText.length(), 0);

                    StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                    spannableString.setSpan(styleSpan, basicText.length(), updatedText.length(), 0);

                    dataTextCtl.setText(spannableString);
                }

                ImageView imageCtl1 = (ImageView) view.findViewById(R.id.item_selected_id);
                // This row opens another screen rather than toggling, so the check-mark image is
                // hidden. INVISIBLE keeps its space in the layout, unlike GONE.
                imageCtl1.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }
}
