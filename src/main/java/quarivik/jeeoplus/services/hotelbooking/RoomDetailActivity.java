/*
 * Shows one hotel room's details: label, maximum guests, availability, nights, price, description,
 * grouped facilities and a horizontal photo strip that fades as the app bar collapses. Its inputs
 * come only through the static setters, which must be called before the activity starts, because
 * onCreate's setControls reads them at once. Leaving the screen goes through setReturnValue, which
 * clears those statics and the static instance and returns a boolean under either the dismiss key
 * or the action key. The activity also serves as the PhotoViewDataProvider for the photo adapter,
 * answering counts and URLs from the room details.
 */
package quarivik.jeeoplus.services.hotelbooking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.HashMap;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.PhotoDataAdapter;
import quarivik.jeeoplus.services.PhotoViewDataProvider;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingHotelItemData;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingRoomItemData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;

public class RoomDetailActivity extends JeeOPlusActivity implements
        AppBarLayout.OnOffsetChangedListener,
        PhotoViewDataProvider
{
    /**
     * Set in onPause and cleared in onResume; onResume reads it before clearing, so it tells
     * whether this resume follows a pause.
     */
    private boolean mIsPaused;

    private boolean mIsInSubscriberMode;
    /**
     * Set only by setSubscriberCloseActivityOnResume and never reset; once true, the next resume
     * after a pause closes the screen, and the dismiss result carries true.
     */
    private boolean mSubscriberCloseActivityOnResume;
    private String mSharingFromDisplayName;
    private Toolbar mToolBar;

    /**
     * Holds the live screen from onCreate until setReturnValue clears it, so getInstance returns
     * null before creation and after the screen has set its result.
     */
    private static RoomDetailActivity s_instance;
    public static RoomDetailActivity getInstance() { return s_instance;}

    /**
     * These four statics are the screen's inputs; setControls dereferences mRoomItemData and
     * mRoomDetails directly, so opening the screen without setting them throws a
     * NullPointerException.
     */
    private static HotelBookingSelectorData mHotelBookingSelectorData;
    public static void setHotelBookingSelectorData(final HotelBookingSelectorData selectorData) { mHotelBookingSelectorData = selectorData; }
    private static HotelBookingHotelItemData mHotelItemData;
    public static void setHotelItemData(final HotelBookingHotelItemData itemData) { mHotelItemData = itemData; }
    private static HotelBookingRoomItemData mRoomItemData;
    public static void setRoomItemData(final HotelBookingRoomItemData itemData) { mRoomItemData = itemData; }
    private static JeeOPlusHotelBooking.RoomDetail mRoomDetails;
    public static void setRoomDetails(final JeeOPlusHotelBooking.RoomDetail details) { mRoomDetails = details; }

    /**
     * Static, so the placeholder is decoded on the first setControls and reused by every later
     * instance in the same process.
     */
    private static Bitmap mProductImagePlaceHolder = null;
    private JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;
    private RecyclerView mPhotoRecyclerView;

    private int mDetailsBackgroundColor;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // A recreated instance finishes immediately instead of rebuilding, so the screen is only
        // ever built from data supplied through the static setters.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
            return;
        }

        s_instance = this;

        setTheme(JeeOPlusPreferences.getMainScreenTheme());
        super.onCreate(savedInstanceState, null, ServiceHotelBookingActivity.class.getSimpleName(), 0, 0);
        setContentView(R.layout.activity_service_hotel_roomdetail);

        mIsInSubscriberMode = getIntent().getBooleanExtra(JeeOPlusConstants.PARAM_ISSUBSCRIBER, false);
        mSharingFromDisplayName = getIntent().getStringExtra(JeeOPlusConstants.PARAM_FROM);

        // The delegate must exist before setControls, because the photo adapter takes its image
        // loader; the gallery item height is passed to it.
        int height = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.settings_imagegallery_item_height);
        mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(this, true, height);

        setControls();

        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
    }

    @Override
    public void onBackPressed()
    {
        // Order matters: the loader is released, then setReturnValue clears the statics and sets
        // the result, and finish runs before the default back handling.
        clearImageLoader();
        setReturnValue(JeeOPlusConstants.INTENT_SERVICE_DETAILACTIVITY_DISMISS, mSubscriberCloseActivityOnResume);
        finish();
        super.onBackPressed();
        // When closing because of the subscriber flag, no exit animation is played; a normal back
        // press slides the screen out.
        JeeOPlusAnimationState.getInstance().setOutgoing(this,
                mSubscriberCloseActivityOnResume ? R.anim.anim_none : R.anim.anim_slide_in_top);
    }

    @Override
    public void onDestroy()
    {
        // Clear image loader
        clearImageLoader();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        mIsPaused = true;
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume()
    {
        // The close is posted rather than called directly, so super.onResume and the animation
        // call below complete before onBackPressed runs.
        if (mIsPaused && mSubscriberCloseActivityOnResume) {
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }
        mIsPaused = false;
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
    {
        // Collapse fraction from the app bar offset, clamped to 1; for example, an offset of -150
        // with a range of 300 gives 0.5, so the photos are drawn at half alpha, and fully
        // collapsed hides them.
        float fraction = (float) Math.abs(verticalOffset) / (float) appBarLayout.getTotalScrollRange();
        if (fraction > 1.0f)
            fraction = 1.0f;
        mPhotoRecyclerView.setAlpha(1.0f - fraction);
    }

    public int getPhotoViewCount()
    {
        // After the result is set the room details are null, so a finishing screen reports zero
        // photos instead of dereferencing them.
        return isFinishing() ? 0 : mRoomDetails.getImageDataCount();
    }

    public String getPhotoViewItemLabel(int position)
    {
        // Photos carry no labels.
        return null;
    }

    public String getPhotoViewItemUrl(int position)
    {
        // Uses the 300-sized image URL of the item at the adapter position; null while finishing,
        // for the same reason as the count.
        return isFinishing() ? null :
                mRoomDetails.getImageData(position).getImageUrl300();
    }

    /**
     * Routes through onBackPressed so an external close gets the same cleanup, result and
     * animation as a back press.
     */
    public void close()
    {
        onBackPressed();
    }

    public boolean isPaused()
    {
        return mIsPaused;
    }

    public void setSubscriberCloseActivityOnResume()
    {
        mSubscriberCloseActivityOnResume = true;
    }

    // Helpers
    private void setControls()
    {
        if (mProductImagePlaceHolder == null)
            mProductImagePlaceHolder = BitmapFactory.decodeResource(this.getResources(), R.drawable.shopping_item_photo_grey);

        // The info and facilities panels use near-black in the dark theme and the platform light
        // background otherwise.
        int backgroundColor = JeeOPlusPreferences.isDarkTheme() ? R.color.color_black2 : android.R.color.background_light;
        mDetailsBackgroundColor = getResources().getColor(backgroundColor);

        int themeColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this,
                R.attr.colorThemeStart));

        LayoutInflater li = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mToolBar = (Toolbar) findViewById(R.id.toolbar_id);
        mToolBar.setContentInsetsAbsolute(0,0);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout_id);
        appBarLayout.addOnOffsetChangedListener(this);

        mPhotoRecyclerView = (RecyclerView) findViewById(R.id.service_photos_recyclerview_id);

        TextView categoryLabelCtl = (TextView) findViewById(R.id.categorylabel_id);
        categoryLabelCtl.setText(mRoomItemData.getLabel());

        TextView maxGuestsLabelCtl = (TextView) findViewById(R.id.label_maxguests_id);
        HotelBookingHelper.setText(maxGuestsLabelCtl, getString(R.string.max_guests));
        TextView maxGuestsCtl = (TextView) findViewById(R.id.maxguests_id);
        HotelBookingHelper.setText(maxGuestsCtl, Integer.toString(mRoomItemData.getMaxPersons()));

        // Rooms Available
        TextView categoryavailableroomsCtl = (TextView) findViewById(R.id.categoryavailablerooms_id);
        // Availability text is built from the hotel item data and tinted with the theme's start
        // color.
        HotelBookingHelper.setAvailableRoomsLabel(this, categoryavailableroomsCtl, themeColor, mHotelItemData);

        View infoLayout = findViewById(R.id.service_detail_infolayout_id);
        infoLayout.setBackgroundColor(mDetailsBackgroundColor);

        // Nights
        TextView nightsLabelCtl = (TextView) findViewById(R.id.category_nightslabel_id);
        HotelBookingHelper.setNightsLabel(this, nightsLabelCtl, mHotelBookingSelectorData);

        // The price comes from the first entry of the room's price list; an empty list makes
        // get(0) throw.
        String priceLabel = HotelBookingHelper.getPriceLabel(mRoomItemData.getPriceList().get(0), mHotelBookingSelectorData);
        TextView priceLabelCtl = (TextView) findViewById(R.id.category_pricelabel_id);
        HotelBookingHelper.setText(priceLabelCtl, priceLabel);

        String description;
        TextView descriptionCtl = (TextView) findViewById(R.id.category_description_id);
        try {
            // The description bytes are decoded as UTF-8; any failure is reported and replaced
            // with the "unknown" string, so the screen still opens.
            description = new String(mRoomDetails.getDescription().toByteArray(), "UTF-8");
        } catch (Exception e) {
            CoreApplication.trackException(e);
            description = getString(R.string.unknown);
        }
        descriptionCtl.setText(description);

        View facilitiesLayout = findViewById(R.id.service_detail_facilitieslayout_id);
        facilitiesLayout.setBackgroundColor(mDetailsBackgroundColor);

        addFacilitiesData(li);

        TextView categoryImageCountCtl = (TextView) findViewById(R.id.categoryimagecount_id);
        // No images: the counter is removed, the strip is hidden but keeps its space, and the
        // status text is shown in its place.
        if (mRoomDetails.getImageDataCount() == 0) {
            categoryImageCountCtl.setVisibility(View.GONE);
            mPhotoRecyclerView.setVisibility(View.INVISIBLE);
            TextView photosStatusCtl = (TextView) findViewById(R.id.service_photos_status_id);
            photosStatusCtl.setVisibility(View.VISIBLE);
        } else {
            categoryImageCountCtl.setVisibility(View.VISIBLE);
            mPhotoRecyclerView.setVisibility(View.VISIBLE);

            // The counter starts at the first image, for example "1/5" for five images.
            String imageCount = "1/" + Integer.toString(mRoomDetails.getImageDataCount());
            categoryImageCountCtl.setText(imageCount);

            // Image collage
            mPhotoRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            mPhotoRecyclerView.setHasFixedSize(true);
            // The adapter gets this activity as its data source, so it reads counts and URLs
            // through getPhotoViewCount and getPhotoViewItemUrl.
            PhotoDataAdapter imageAdapter = new PhotoDataAdapter(this, mJeeOPlusImageLoaderDelegate.getImageLoader());
            mPhotoRecyclerView.setAdapter(imageAdapter);
            imageAdapter.notifyDataSetChanged();
            mPhotoRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    // Counter follows the first fully visible photo, for example position 2 of 5
                    // shows "3/5"; while no photo is fully visible, NO_POSITION leaves the text as
                    // it was.
                    int position = ((LinearLayoutManager)mPhotoRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        String label = Integer.toString(position + 1) + "/" + Integer.toString(mRoomDetails.getImageDataCount());
                        categoryImageCountCtl.setText(label);
                    }
                }
            });
        }

        // Action Button
        TextView categoryActionCtl = (TextView) findViewById(R.id.categoryaction_id);
        CoreHelper.setRoundedCornerControl(categoryActionCtl, HotelBookingHelper.getActionControlBackgroundColor(),
                R.dimen.service_common_action_control_radius);
        categoryActionCtl.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v)
            {
                // Subscribers only see a message naming the sender, and the screen stays open.
                if (mIsInSubscriberMode) {
                    HotelBookingHelper.showSubscriberMessage(RoomDetailActivity.this, mSharingFromDisplayName);
                } else {
                    // Otherwise the action is reported as true to the caller and the screen closes
                    // without an exit animation.
                    setReturnValue(JeeOPlusConstants.INTENT_SERVICE_DETAILACTIVITY_ACTION, true);
                    finish();
                    JeeOPlusAnimationState.getInstance().setOutgoing(RoomDetailActivity.this, R.anim.anim_none);
                }
            }
        });
    }

    private void setReturnValue(final String key, boolean value)
    {
        // Clearing the statics here means every new opening must set all inputs again, and no room
        // data outlives the screen.
        s_instance = null;
        mHotelBookingSelectorData = null;
        mHotelItemData = null;
        mRoomItemData = null;
        mRoomDetails = null;
        Intent data = new Intent();
        data.putExtra(key, value);
        setResult(Activity.RESULT_OK, data);
    }

    private void addFacilitiesData(LayoutInflater li)
    {
        FlexboxLayout flex = (FlexboxLayout) findViewById(R.id.service_hotelbookingdetail_facilities_layout_id);
        // Facilities arrive as flat type/name pairs and are grouped by type name before display.
        if (!mRoomDetails.getFacilityTypesList().isEmpty()) {
            try {
                HashMap<String, ArrayList<String>> facilityMap = new HashMap<>();

                for (JeeOPlusHotelBooking.RoomDetail.FacilityTypeData detail : mRoomDetails.getFacilityTypesList()) {
                    String typeName = new String(detail.getTypeName().toByteArray(), "UTF-8");
                    String facilityName = new String(detail.getFacilityName().toByteArray(), "UTF-8");

                    // The first facility of a type creates its list; later ones append, so for
                    // example two "Bath" entries and one "View" entry yield two headers with two
                    // and one items.
                    ArrayList<String> facilityList = facilityMap.get(typeName);
                    if (facilityList == null) {
                        facilityList = new ArrayList<>();
                        facilityList.add(facilityName);
                        facilityMap.put(typeName, facilityList);
                    } else {
                        facilityList.add(facilityName);
                    }
                }

                int color = getResources().getColor(R.color.hotel_filter_subtitle_text_color);
                int childLeftPadding = getResources().getDimensionPixelSize(R.dimen.dp_32);

                // Type headers follow the helper's sorted order, while facilities under each
                // header keep their arrival order and are indented by the child padding.
                for (String typeName : HotelBookingHelper.getSortedList(facilityMap.keySet())) {
                    TextView tv = (TextView)li.inflate(R.layout.text_list_item_small, null);
                    tv.setText(typeName);
                    tv.setTextColor(color);

                    flex.addView(tv);

                    for (String facilityName : facilityMap.get(typeName)) {
                        tv = (TextView)li.inflate(R.layout.text_list_item_small, null);
                        tv.setText(facilityName);

                        // Adjust for indent
                        tv.setPadding(childLeftPadding, tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());

                        flex.addView(tv);
                    }
                }

                // Success skips the fallback chip; any exception drops to the chip below, and
                // views already added before the failure stay in the layout.
                return;
            } catch (Exception e) {}
        }

        // Shown when there are no facilities or they could not be read
        FrameLayout frame = (FrameLayout)li.inflate(R.layout.service_common_chip, null);
        TextView tv = (TextView)frame.findViewById(android.R.id.text1);
        tv.setText(getString(R.string.error_no_facilities_found));
        tv.setTextColor(getResources().getColor(R.color.color_lightgrey));
        flex.addView(frame);
    }
    private void clearImageLoader()
    {
        // The null check lets onBackPressed and onDestroy both call this, so the loader is reset
        // only once.
        if (mJeeOPlusImageLoaderDelegate != null) {
            mJeeOPlusImageLoaderDelegate.reset();
            mJeeOPlusImageLoaderDelegate = null;
        }
    }
}
