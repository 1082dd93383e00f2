/*
 * Shows two service settings and writes each change straight to JeeOPlusPreferences: a spinner of
 * service regions and a tappable row that toggles location updates. setControls reads the stored
 * region and pairs each spinner position with a region id through mRegionIdAdapter. It then
 * preselects the matching entry. onItemSelected writes a newly chosen id and marks preferences
 * changed, while onClick on the row flips the location flag and redraws its check image. The
 * lifecycle callbacks only hand the activity to JeeOPlusAnimationState for slide transitions.
 */
package quarivik.jeeoplus.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class SettingsServiceActivity extends JeeOPlusActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Region ids by spinner position: position 0 stands for id 1 and position 1 for id 2, so this
     * list must stay in step with the entries of the servicesregionname_id array.
     */
    private List<Integer> mRegionIdAdapter = new ArrayList<Integer>();
    /**
     * Read in setControls and updated on each write, so onItemSelected compares against the stored
     * value.
     */
    private int mServiceRegion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it.
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_service);
        setControls();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_right);
    }

    /**
     * Flips the location-update preference and redraws the check image from the re-read
     * preference. The changed flag is left as it is: nothing shown reads this preference, and a
     * region change made before must still be acted on.
     */
    private void checkForUpdateLocation(ImageView imageCtl) {
        // Holds the opposite of the current setting: when updates are enabled it stores
        // LOCATION_UPDATE_FALSE, otherwise LOCATION_UPDATE_TRUE.
        int isChecked = JeeOPlusPreferences.isLocationUpdateEnabled()? JeeOPlusPreferences.LOCATION_UPDATE_FALSE : JeeOPlusPreferences.LOCATION_UPDATE_TRUE;
        JeeOPlusPreferences.setInt(JeeOPlusPreferences.LOCATION_UPDATE_INDICATION, isChecked);
        JeeOPlusHelper.setCheckedImageDrawable(this, imageCtl, JeeOPlusPreferences.isLocationUpdateEnabled());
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
         super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the location row is registered with this listener, so any click reaching here means
        // a tap on that row.
        ImageView imageCheckedCtl = (ImageView) findViewById(R.id.item_selected_id);
        checkForUpdateLocation(imageCheckedCtl);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Writing only on a real change keeps a reselection of the stored region, such as the
        // spinner reporting the position preselected in setControls, from marking preferences
        // changed.
        if (mServiceRegion != mRegionIdAdapter.get(position)) {
            JeeOPlusPreferences.setInt(JeeOPlusPreferences.SERVICE_REGION, mRegionIdAdapter.get(position));
            mServiceRegion = mRegionIdAdapter.get(position);
            JeeOPlusPreferences.setChanged(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void setControls() {
        // Read before the spinner gets its listener and selection, so onItemSelected has the
        // stored value to compare with.
        mServiceRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);

        mRegionIdAdapter.add(new Integer(1));
        mRegionIdAdapter.add(new Integer(2));

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
            R.array.servicesregionname_id, R.layout.simple_spinner);
        adapter.setDropDownViewResource(R.layout.simple_spinner_childitems);

        Spinner regionCtl = (Spinner) findViewById(R.id.region_id);
        regionCtl.setAdapter(adapter);
        regionCtl.setOnItemSelectedListener(this);

        // Example: a stored region of 2 matches index 1, so the spinner opens on its second entry.
        // If the stored value is neither 1 nor 2, nothing is preselected, and the spinner's
        // initial position 0 would then write region 1.
        for (int i = 0; i < mRegionIdAdapter.size(); i ++) {
            if (mServiceRegion == mRegionIdAdapter.get(i)) {
                regionCtl.setSelection(i);
                break;
            }
        }

        View parentCtl = findViewById(R.id.location_layout_id);
        parentCtl.setOnClickListener(this);

        CheckedTextView checkedTextView = (CheckedTextView) findViewById(R.id.update_location_id);
        // The text and the check image are made non-clickable so that taps on them fall through to
        // the row listener set above.
        checkedTextView.setClickable(false);

        ImageView imageCheckedCtl = (ImageView) findViewById(R.id.item_selected_id);
        JeeOPlusHelper.setCheckedImageDrawable(this, imageCheckedCtl, JeeOPlusPreferences.isLocationUpdateEnabled());
        imageCheckedCtl.setClickable(false);

        ImageView imageCtl = (ImageView) findViewById(R.id.services_image_id);
        int color = getResources().getColor(R.color.settings_service_region_background_color);
        CoreHelper.setImagesBackgroundColorAndOvalShape(imageCtl, color, color);

        imageCtl = (ImageView) findViewById(R.id.location_image_id);
        color = getResources().getColor(R.color.settings_service_location_background_color);
        CoreHelper.setImagesBackgroundColorAndOvalShape(imageCtl, color, color);
    }
}
