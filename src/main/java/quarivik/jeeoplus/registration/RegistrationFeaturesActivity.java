/*
 * Shows a six-item feature grid during registration and moves on to mobile verification once the
 * storage-permission callback arrives. onCreate sets the theme and layout, then setControls reads
 * the country code from the launching intent, fills a three-column RecyclerView through
 * FeatureAdapter and wires the sign-up control to request the storage permission.
 * onPermissionStorageState then starts RegistrationVerifyMobile1Activity with that saved country
 * code and closes this screen. The three parallel resource arrays are shared by index between the
 * adapter's binding and its item count.
 */
package quarivik.jeeoplus.registration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionStorageState;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.ui.AnimationHelper;

public class RegistrationFeaturesActivity extends JeeOPlusPermissionActivity implements PermissionStorageState
{
    /**
     * Image, label and background-color arrays are read at the same position in onBindViewHolder,
     * while the item count comes from this array alone, so all three must keep the same length and
     * order; with six entries each, position 4 shows the fifth image, label and color.
     */
    private int[] mStepImageResources = {R.drawable.jeeoplus_features_1, R.drawable.jeeoplus_features_2,
            R.drawable.jeeoplus_features_3, R.drawable.jeeoplus_features_4,
            R.drawable.jeeoplus_features_5, R.drawable.jeeoplus_features_6};

    private int[] mStepLabelResources = {R.string.jeeoplus_features_1, R.string.jeeoplus_features_2, R.string.jeeoplus_features_3,
                                        R.string.jeeoplus_features_4, R.string.jeeoplus_features_5, R.string.jeeoplus_features_6};

    private int[] mStepBackgroundColors = {R.color.jeeoplus_features_1, R.color.jeeoplus_features_2,
            R.color.jeeoplus_features_3, R.color.jeeoplus_features_4,
            R.color.jeeoplus_features_5, R.color.jeeoplus_features_6};

    /**
     * Filled from the intent in setControls and forwarded unchanged to the verification screen; it
     * stays null if the launching intent carried no country code.
     */
    private String mCurrentCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        setTheme(JeeOPlusPreferences.getDefaultTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrationjeeoplusfeatures);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        setControls();
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_fade_in);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    public void onPermissionStorageState(byte actionId)
    {
        // actionId is not read, so every callback leads to the verification screen; finish() takes
        // this screen off the back stack so back does not return to it.
        Intent intent = new Intent(this, RegistrationVerifyMobile1Activity.class);
        intent.putExtra(JeeOPlusConstants.PARAM_COUNTRY_CODE,  mCurrentCountryCode);
        startActivity(intent);
        finish();
    }

    private void setControls()
    {
        mCurrentCountryCode = getIntent().getStringExtra(JeeOPlusConstants.PARAM_COUNTRY_CODE);
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

        // Clipping to padding is off so items near the edges can draw into the list padding
        // instead of being cut off.
        recyclerView.setClipToPadding(false);
        final int decorOffset = getResources().getDimensionPixelSize(R.dimen.medium_padding_size);
        // Each item gets the medium padding on all four sides, so two neighbouring items end up
        // separated by twice that value; both overloads set the same offsets so either call path
        // gives the same spacing.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                outRect.set(decorOffset, decorOffset, decorOffset, decorOffset);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(decorOffset, decorOffset, decorOffset, decorOffset);
            }
        });

        FeatureAdapter featureAdapter = new FeatureAdapter();
        // Three columns laid out vertically, so the six features fill two rows of three.
        RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(featureAdapter);
        featureAdapter.notifyDataSetChanged();

        View viewCtl = findViewById(R.id.signup_id);

        viewCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking only requests the storage permission; this listener does not navigate,
                // moving on is left to onPermissionStorageState.
                RegistrationFeaturesActivity.super.requestPermission(PermissionHelper.PERMISSION_RESULT_STORAGE);
            }
        });

        CoreHelper.setRoundedCornerControl(viewCtl, getResources().getColor(R.color.jeeoplus_background_color),
                R.dimen.control_rounded_corner);

        AnimationHelper.startAnimation(viewCtl, this, true,600, R.anim.anim_slide_in_bottom, null);
        viewCtl = findViewById(R.id.jeeoplus_logo_layout_id);
        AnimationHelper.startAnimation(viewCtl, this, true,600, R.anim.anim_slide_in_top, null);
    }


    private class FeatureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemLayoutView = ((LayoutInflater)parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.jeeoplus_features_item, null);
            return new FeatureViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, int position) {
            FeatureViewHolder viewHolder = (FeatureViewHolder)baseViewHolder;
            // The position's color is passed for both color arguments of the oval shape.
            int color = getResources().getColor(mStepBackgroundColors[position]);

            CoreHelper.setImagesBackgroundColorAndOvalShape(viewHolder.mImageCtl, color, color);
            viewHolder.mImageCtl.setImageResource(mStepImageResources[position]);
            viewHolder.mNameCtl.setText(getResources().getString(mStepLabelResources[position]));

            // The centre animation starts on every bind, so an item replays it whenever it is
            // bound again.
            AnimationHelper.startCenterAnimation(viewHolder.mParentLayoutCtl, RegistrationFeaturesActivity.this, true, null);
        }

        @Override
        public int getItemCount()
        {
            return mStepImageResources.length;
        }
    }

    private class FeatureViewHolder extends RecyclerView.ViewHolder
    {
        public View mParentLayoutCtl;
        public ImageView mImageCtl;
        public TextView mNameCtl;

        public FeatureViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);
            // Child views are looked up once here and cached, so binding does not repeat
            // findViewById.
            mParentLayoutCtl = itemLayoutView.findViewById(R.id.parent_layout_id);
            mImageCtl = (ImageView)itemLayoutView.findViewById(R.id.jeeoplus_features_image_id);
            mNameCtl = (TextView)itemLayoutView.findViewById(R.id.jeeoplus_features_label_id);
        }
    }
}
