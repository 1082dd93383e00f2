/*
 * Shows one hotel's detail screen: category stars, room availability, address with a map button,
 * price, check-in and check-out chips, description, grouped facilities and a horizontal photo
 * strip. All of it is built once in onCreate through setControls from three static data fields,
 * which callers fill through the static setters before starting the activity. The activity is also
 * the photo adapter's data source and fades the photo strip as the app bar collapses. Leaving by
 * back, close or the action button goes through setReturnValue, which clears the static data and
 * s_instance and returns a result extra naming the exit taken. In subscriber mode the map and
 * action buttons only show a message naming the sharer.
 */
package quarivik.jeeoplus.services.hotelbooking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.LocationShowActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.PhotoDataAdapter;
import quarivik.jeeoplus.services.PhotoViewDataProvider;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingHotelItemData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Acts as its own app bar offset listener to fade the photo strip, and as the
 * PhotoViewDataProvider that PhotoDataAdapter reads image count and URLs from.
 */
public class HotelBookingDetailActivity extends JeeOPlusActivity implements AppBarLayout.OnOffsetChangedListener, PhotoViewDataProvider {

    private Toolbar mToolBar;
    /**
     * Decoded lazily in setControls and, being static, kept for the life of the process and shared
     * by every instance.
     */
    private static Bitmap mProductImagePlaceHolder = null;
    private int mDetailsBackgroundColor;
    /**
     * Static inputs set before launch and read without null checks in setControls; setReturnValue
     * sets them back to null when the screen is left.
     */
    private static HotelBookingHotelItemData mHotelItemData;
    private static JeeOPlusHotelBooking.HotelDetail mHotelDetails;
    private boolean mIsInSubscriberMode;
    private String mSharingFromDisplayName;
    /**
     * Set in onCreate only on a fresh start; cleared by setReturnValue and by onDestroy when it
     * still points at this instance.
     */
    private static HotelBookingDetailActivity s_instance = null;
    private RecyclerView mPhotoRecyclerView;
    private JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;
    /**
     * Once set, the next onResume that follows a pause backs out of the screen, and the same value
     * becomes the dismiss result and picks the exit animation.
     */
    private boolean mSubscriberCloseActivityOnResume;
    /**
     * True between onPause and the next onResume; read by onResume and exposed through isPaused.
     */
    private boolean mIsPaused;
    private static HotelBookingSelectorData mHotelBookingSelectorData;

    /**
     * Returns null before any fresh onCreate and after the screen has been left through
     * setReturnValue or destroyed.
     */
    public static HotelBookingDetailActivity getInstance()
    {
        return s_instance;
    }

    /**
     * Must be called before the activity starts, because setControls reads the place and country
     * names and the price settings from it.
     */
    public static void setHotelBookingSelectorData(HotelBookingSelectorData selectorData)
    {
        mHotelBookingSelectorData = selectorData;
    }

    /**
     * Must be set before launch; supplies label, class, price, availability and coordinates.
     */
    public static void setHotelItemData(HotelBookingHotelItemData itemData) {
        mHotelItemData = itemData;
    }

    /**
     * Must be set before launch; supplies address, description, check-in and check-out times,
     * facilities and the photo list.
     */
    public static void setHotelDetails(JeeOPlusHotelBooking.HotelDetail details) {
        mHotelDetails = details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Recorded before the restore check, so a restored instance that is closed right away
        // still leaves a breadcrumb.
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // A restored instance is closed right away instead of being rebuilt
        if (savedInstanceState != null)
        {
            // Passing null keeps the base class from restoring any saved state; s_instance is not
            // touched on this path.
            super.onCreate(null);
            finish();
        }
        else {
            // Assigned before the views are built, so getInstance already returns this screen
            // while setControls runs.
            s_instance = this;

            // The theme has to be applied before super.onCreate and setContentView so that
            // inflated views and the colorThemeStart and colorPrimary attributes read in
            // setControls come from it.
            setTheme(JeeOPlusPreferences.getMainScreenTheme());
            super.onCreate(savedInstanceState, null,
                    ServiceHotelBookingActivity.class.getSimpleName(), 0, 0);
            setContentView(R.layout.activity_service_hotel_hoteldetail);

            //----------------------------------------------------------------------------------------------
            mIsInSubscriberMode = getIntent().getBooleanExtra(JeeOPlusConstants.PARAM_ISSUBSCRIBER, false);
            // Null when the extra is absent; it is only used to name the sharer in the subscriber
            // message.
            mSharingFromDisplayName = getIntent().getStringExtra(JeeOPlusConstants.PARAM_FROM);
            //-----------------------------------------------------------------------------------------------

            int imageDimensions = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.settings_imagegallery_item_height);

            // Created before setControls because the photo adapter there takes this delegate's
            // image loader; images are sized to the gallery item height.
            mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(this, true, imageDimensions);

            setControls();

            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
        }
    }

    //-------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Releases the image loader first; clearImageLoader nulls the delegate, so the later call
        // from onDestroy does nothing.
        clearImageLoader();

        // The dismiss value is true only when the close was started through
        // setSubscriberCloseActivityOnResume, false for a plain back press or close.
        setReturnValue(JeeOPlusConstants.INTENT_SERVICE_DETAILACTIVITY_DISMISS, mSubscriberCloseActivityOnResume);
        finish();
        super.onBackPressed();
        // A forced close leaves without animation; a normal back slides the screen out.
        JeeOPlusAnimationState.getInstance().setOutgoing(this, mSubscriberCloseActivityOnResume ? R.anim.anim_none : R.anim.anim_slide_in_top);
    }

    //-------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        clearImageLoader();
        // Compared with this so that a newer instance which has already replaced s_instance is not
        // cleared by an older one being destroyed.
        if (s_instance == this) {
            s_instance = null;
        }

        super.onDestroy();
    }

    //-------------------------------------------------------------------------------------

    @Override
    public void onPause()
    {
        // Marked before calling super so that onResume can tell a return from the background from
        // the first resume after onCreate.
        mIsPaused = true;
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    //-------------------------------------------------------------------------------------

    @Override
    public void onResume()
    {
        // Only a resume after a pause closes the screen, so the first onResume after onCreate
        // never does even if the flag is already set.
        if (mIsPaused && mSubscriberCloseActivityOnResume)
        {
            // Posting defers onBackPressed until this onResume and the base resume have finished,
            // so finishing does not start inside the lifecycle callback.
            Handler handler = new Handler();
            handler.post(new Runnable() {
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

    //----------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //-------------------------------------------------------------------------------------

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

        // Turns the collapse distance into a fraction, for example offset -150 with a scroll range
        // of 300 gives 0.5 and alpha 0.5; values past the range are clamped to 1, which makes the
        // strip fully transparent.
        float percent = ((float) Math.abs(offset)) / ((float) appBarLayout.getTotalScrollRange());
        if (percent > 1) {
            percent = 1;
        }
        float alpha = 1 - percent;

        mPhotoRecyclerView.setAlpha(alpha);
    }

    //-------------------------------------------------------------------------------------

    @Override
    public int getPhotoViewCount() {
        // Returns 0 once finishing, because setReturnValue has by then nulled mHotelDetails while
        // the adapter may still ask for items.
        return (isFinishing() ? 0 : mHotelDetails.getImageDataCount());
    }

    //-------------------------------------------------------------------------------------

    @Override
    public String getPhotoViewItemLabel(int index) {

        // Photos have no captions, so every label is null.
        return (null);
    }

    //-------------------------------------------------------------------------------------

    @Override
    public String getPhotoViewItemUrl(int index) {

        // Same finishing guard as the count; the adapter gets the 300-size image URL for each
        // index.
        return (isFinishing() ? null : mHotelDetails.getImageData(index).getImageUrl300());
    }

    //-------------------------------------------------------------------------------------

    public void close()
    {
        // Closes the same way as a back press, so callers get the dismiss result and exit
        // animation.
        onBackPressed();
    }

    //-------------------------------------------------------------------------------------

    @Override
    public boolean isPaused()
    {
        return (mIsPaused);
    }

    //-------------------------------------------------------------------------------------

    public void setSubscriberCloseActivityOnResume()
    {
        // Takes effect on the next resume after a pause, or as the dismiss result value if the
        // user backs out first.
        mSubscriberCloseActivityOnResume = true;
    }

    //----------------------------------------------------------------------------------------------------------------------------

    private void setControls() {

        // Decoded only if no earlier instance in this process has done so.
        if (mProductImagePlaceHolder == null) {
            mProductImagePlaceHolder = BitmapFactory.decodeResource(this.getResources(), R.drawable.shopping_item_photo_grey);
        }

        // Section background follows the app theme: dark grey-black in the dark theme, light
        // background otherwise.
        mDetailsBackgroundColor = getResources().getColor(JeeOPlusPreferences.isDarkTheme() ? R.color.color_black2 : android.R.color.background_light);

        // The helper resolves a theme attribute to a color resource id, which getColor then turns
        // into the color value.
        int themeStartColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(HotelBookingDetailActivity.this, R.attr.colorThemeStart));
        int themePrimaryColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(HotelBookingDetailActivity.this, R.attr.colorPrimary));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mToolBar = (Toolbar) findViewById(R.id.toolbar_id);
        // Zero insets let the toolbar's custom content reach both edges.
        mToolBar.setContentInsetsAbsolute(0, 0);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout_id);
        // Registers onOffsetChanged, which needs mPhotoRecyclerView, found just after; the
        // callback fires only once layout runs, after setControls returns.
        appBarLayout.addOnOffsetChangedListener(this);

        mPhotoRecyclerView = (RecyclerView) findViewById(R.id.service_photos_recyclerview_id);

        //----------------------------------------------------------------------------------------------------

        TextView categoryLabelText = (TextView) findViewById(R.id.categorylabel_id);
        categoryLabelText.setText(mHotelItemData.getLabel());

        // Stays 0.0 when the exact class is missing or not a number, which hides the whole star
        // row below.
        double categoryStars = 0.0;
        try {
            categoryStars = Double.parseDouble(mHotelItemData.getExactClass());
        }
        catch (Exception ex){
            CoreApplication.trackException(ex);
        }

        LinearLayout categoryStarLayout = (LinearLayout) findViewById(R.id.categorystar_id);
        ViewGroup.LayoutParams layoutParams = categoryStarLayout.getLayoutParams();

        // A zero height hides the row while leaving it in the layout, so the views under it move
        // up.
        if (categoryStars == 0.0) {
            layoutParams.height = 0;
            categoryStarLayout.setLayoutParams(layoutParams);
        } else {
            layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.hotelbooking_star_size);
            categoryStarLayout.setLayoutParams(layoutParams);

            ImageView[] categoryStar = new ImageView[]{
                    (ImageView) findViewById(R.id.categorystar1_id),
                    (ImageView) findViewById(R.id.categorystar2_id),
                    (ImageView) findViewById(R.id.categorystar3_id),
                    (ImageView) findViewById(R.id.categorystar4_id),
                    (ImageView) findViewById(R.id.categorystar5_id)
            };

            // The integer part gives the full stars and the remainder shows a half part, for
            // example 3.5 gives three full stars, 3.5 % 3 = 0.5, and a half star in the fourth
            // slot.
            int numStars = (int) categoryStars;
            boolean hasFraction = ((categoryStars % numStars) > 0.0);

            Bitmap starFullBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star_full_18);
            // All five slots are blanked first so no star image from the layout stays behind.
            for (int i = 0; i < 5; i++) {
                categoryStar[i].setImageBitmap(null);
            }

            // At most five full stars are drawn; a class of 7 fills all five slots.
            for (int i = 0; (i < numStars) && (i < 5); i++) {
                categoryStar[i].setImageBitmap(starFullBitmap);
            }

            // The half star goes in the slot right after the last full star, and only when such a
            // slot exists, so 5.5 draws five full stars and no half.
            if (hasFraction && (numStars < 5)) {
                Bitmap starHalfBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star_half_18);
                categoryStar[numStars].setImageBitmap(starHalfBitmap);
            }
        }

        TextView availableRoomsText = (TextView) findViewById(R.id.categoryavailablerooms_id);
        HotelBookingHelper.setAvailableRoomsLabel(this, availableRoomsText, themeStartColor, mHotelItemData);

        //----------------------------------------------------------------------------------------------------

        View layout = findViewById(R.id.service_detail_addresslayout_id);
        layout.setBackgroundColor(mDetailsBackgroundColor);

        String address = null;
        try {
            // The address is decoded from its raw bytes as UTF-8; any failure is logged and the
            // unknown label is shown instead.
            address = new String(mHotelDetails.getAddress().toByteArray(), "UTF-8");
        } catch (Exception e) {
            CoreApplication.trackException(e);
            address = getString(R.string.unknown);
        }

        // Adds a second line made of the place name and country name from the selector data.
        address = address + "\n" + mHotelBookingSelectorData.getPlaceName() + ", " + mHotelBookingSelectorData.getCountryName();

        TextView addressText = (TextView) findViewById(R.id.service_detail_address_id);
        addressText.setText(address);

        // The map screen gets the hotel label as its first line, then the full two-line address.
        final String locationAddress = mHotelItemData.getLabel() + "\n" + address;

        ImageView addressMapImage = (ImageView) findViewById(R.id.service_detail_addressmap_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(addressMapImage, themePrimaryColor, themePrimaryColor);
        addressMapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //----------------------------------------------------------------------------------------------
                if (mIsInSubscriberMode) {
                    // In subscriber mode a message naming the sharer is shown and no map is
                    // opened.
                    HotelBookingHelper.showSubscriberMessage(HotelBookingDetailActivity.this, mSharingFromDisplayName);

                    return;
                }
                //----------------------------------------------------------------------------------------------

                showLocationData(locationAddress);
            }
        });

        //----------------------------------------------------------------------------------------------------

        layout = findViewById(R.id.service_detail_infolayout_id);
        layout.setBackgroundColor(mDetailsBackgroundColor);

        // The price label is built from the hotel's minimum total price and the selector data.
        String price = HotelBookingHelper.getPriceLabel(mHotelItemData.getMinTotalPrice(), mHotelBookingSelectorData);
        TextView priceLabelText = (TextView) findViewById(R.id.category_pricelabel_id);
        HotelBookingHelper.setText(priceLabelText, price);

        TextView priceDescriptionText = (TextView) findViewById(R.id.category_pricedescription_id);
        HotelBookingHelper.setPriceDescriptionLabel(this, priceDescriptionText, mHotelBookingSelectorData);

        FlexboxLayout flexboxLayout = (FlexboxLayout) findViewById(R.id.service_detail_infohours_layout_id);

        try {
            // Twelve-hour pattern: a check-in time of 14:00 prints as 02:00 PM after upper-casing;
            // the AM/PM text follows the default locale.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a");
            // The midnight label is kept when a time is missing, empty or has hour 0, so 00:30
            // also shows as midnight because only the hour is checked.
            String checkinFromStr = getString(R.string.label_midnight);
            String checkoutToStr = getString(R.string.label_midnight);

            String time = mHotelDetails.getCheckinFrom();
            if ((time != null) && (!time.isEmpty()))
            {
                // LocalTime.parse throws on text it cannot read, which sends control to the catch
                // below, where a single error chip replaces both timing chips.
                LocalTime dt = LocalTime.parse(time);
                if (dt.getHourOfDay() > 0)
                {
                    checkinFromStr = fmt.print(dt).toUpperCase();
                }
            }

            time = mHotelDetails.getCheckoutTo();
            if ((time != null) && (!time.isEmpty()))
            {
                LocalTime dt = LocalTime.parse(time);
                if (dt.getHourOfDay() > 0)
                {
                    checkoutToStr = fmt.print(dt).toUpperCase();
                }
            }

            // Both times are parsed before any chip is added, so a parse failure never leaves a
            // lone check-in chip next to the error chip.
            String timing =
                            getString(R.string.label_checkin) + " " +
                                    getString(R.string.label_from) + " " +
                                    checkinFromStr;

            // Inflated with no parent, so the chip's root layout parameters are not applied and
            // the flexbox gives it default ones when it is added.
            FrameLayout checkinChipLayout = (FrameLayout) inflater.inflate(R.layout.service_common_chip, null);
            // The variable is reused for the chip text; the real price description view was
            // already filled above.
            priceDescriptionText = (TextView) checkinChipLayout.findViewById(android.R.id.text1);
            CoreHelper.setRoundedCornerControl(priceDescriptionText, themeStartColor, R.dimen.service_common_action_corner_radius);
            priceDescriptionText.setText(timing);
            flexboxLayout.addView(checkinChipLayout);

            timing = getString(R.string.label_checkout) + " " +
                    getString(R.string.label_until) + " " +
                    checkoutToStr;

            FrameLayout checkoutChipLayout = (FrameLayout) inflater.inflate(R.layout.service_common_chip, null);
            priceDescriptionText = (TextView) checkoutChipLayout.findViewById(android.R.id.text1);
            CoreHelper.setRoundedCornerControl(priceDescriptionText, themeStartColor, R.dimen.service_common_action_corner_radius);
            priceDescriptionText.setText(timing);
            flexboxLayout.addView(checkoutChipLayout);
        }
        catch (Exception e)
        {
            FrameLayout errorChipLayout = (FrameLayout) inflater.inflate(R.layout.service_common_chip, null);
            TextView errorChipText = (TextView) errorChipLayout.findViewById(android.R.id.text1);
            errorChipText.setText(getString(R.string.error_no_timings_found));
            errorChipText.setTextColor(getResources().getColor(R.color.color_lightgrey));
            flexboxLayout.addView(errorChipLayout);
        }

        TextView descriptionText = (TextView) findViewById(R.id.category_description_id);

        String description = null;
        try {
            // Decoded from raw bytes as UTF-8 like the address; on failure the unknown label is
            // shown and the exception is logged.
            description = new String(mHotelDetails.getDescription().toByteArray(), "UTF-8");
        } catch (Exception e) {
            CoreApplication.trackException(e);
            description = getString(R.string.unknown);
        }

        descriptionText.setText(description);

        layout = findViewById(R.id.service_detail_facilitieslayout_id);
        layout.setBackgroundColor(mDetailsBackgroundColor);
        // Facilities are added into their own flexbox under the section whose background is set
        // just above.
        addFacilitiesData(inflater);

        //----------------------------------------------------------------------------------------------------

        final TextView categoryImageCountCtl = (TextView) findViewById(R.id.categoryimagecount_id);

        // With no images the counter is removed and the strip is made invisible, not gone, so it
        // keeps its space in the app bar while the status text shows.
        if (mHotelDetails.getImageDataCount() == 0) {
            categoryImageCountCtl.setVisibility(View.GONE);

            mPhotoRecyclerView.setVisibility(View.INVISIBLE);

            TextView photosStatusText = (TextView) findViewById(R.id.service_photos_status_id);
            photosStatusText.setVisibility(View.VISIBLE);
        } else {
            categoryImageCountCtl.setVisibility(View.VISIBLE);
            mPhotoRecyclerView.setVisibility(View.VISIBLE);

            // The counter starts at the first image, for example "1/6" for six photos.
            String text = "1/" + Integer.toString(mHotelDetails.getImageDataCount());
            categoryImageCountCtl.setText(text);

            mPhotoRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            mPhotoRecyclerView.setHasFixedSize(true);
            // The adapter pulls count and URLs back through this activity's PhotoViewDataProvider
            // methods and loads them through the delegate's loader.
            PhotoDataAdapter imageAdapter = new PhotoDataAdapter(this,  mJeeOPlusImageLoaderDelegate.getImageLoader());
            mPhotoRecyclerView.setAdapter(imageAdapter);
            imageAdapter.notifyDataSetChanged();
            // After each scroll the counter shows the first fully visible photo, for example
            // position 2 of 7 gives "3/7".
            mPhotoRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    int visiblePosition = ((LinearLayoutManager) mPhotoRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                    // NO_POSITION comes back while no photo is fully visible, for example halfway
                    // through a swipe, and then the previous counter text stays.
                    if (visiblePosition != RecyclerView.NO_POSITION) {
                        String text = Integer.toString(visiblePosition + 1) + "/" + Integer.toString(mHotelDetails.getImageDataCount());
                        categoryImageCountCtl.setText(text);
                    }
                }
            });
        }

        //----------------------------------------------------------------------------------------------------

        TextView actionCtl = (TextView) findViewById(R.id.categoryaction_id);
        // The action button's rounded background color comes from HotelBookingHelper, not from the
        // theme colors read above.
        CoreHelper.setRoundedCornerControl(actionCtl, HotelBookingHelper.getActionControlBackgroundColor(), R.dimen.service_common_action_control_radius);
        actionCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //----------------------------------------------------------------------------------------------
                if (mIsInSubscriberMode) {
                    // Subscribers only see the message naming the sharer; no result is set and the
                    // screen stays open.
                    HotelBookingHelper.showSubscriberMessage(HotelBookingDetailActivity.this, mSharingFromDisplayName);
                }
                else {
                    //----------------------------------------------------------------------------------------------

                    setReturnValue(JeeOPlusConstants.INTENT_SERVICE_DETAILACTIVITY_ACTION, true);
                    // The action result is set to true before finishing, and the screen leaves
                    // without an exit animation; the image loader is reset later in onDestroy.
                    finish();
                    JeeOPlusAnimationState.getInstance().setOutgoing(HotelBookingDetailActivity.this, R.anim.anim_none);

                    //----------------------------------------------------------------------------------------------
                }
                //----------------------------------------------------------------------------------------------
            }
        });
    }

    /**
     * Clears s_instance and all three static inputs before setting the result, so after any exit
     * getInstance returns null and the data must be set again before the next launch.
     */
    private void setReturnValue(String key, boolean value)
    {
        s_instance = null;
        mHotelBookingSelectorData = null;
        mHotelItemData = null;
        mHotelDetails = null;

        Intent intent = new Intent();
        intent.putExtra(key, value);
        // The result is always RESULT_OK; the caller tells the exits apart by which extra key is
        // present.
        setResult(Activity.RESULT_OK, intent);
    }

    //-------------------------------------------------------------------------------------

    private void showLocationData(String locationAddress)
    {
        // A latitude or longitude of exactly 0.0 is treated as missing, and tapping the map button
        // then does nothing.
        if ((mHotelItemData.getLatitude() == 0.0) || (mHotelItemData.getLongitude() == 0.0)) {
            return;
        }

        // Without usable Google Play services the coordinates open in a maps web URL as
        // "latitude,longitude"; otherwise the in-app location screen is used.
        int googlePlayServicesAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (googlePlayServicesAvailability != ConnectionResult.SUCCESS)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + mHotelItemData.getLatitude() + "," + mHotelItemData.getLongitude()));
            startActivity(intent);
        }
        else {
            // The in-app map gets the coordinates together with the label-plus-address text as a
            // parcelable in the bundle.
            JeeOPlusAddressData addressData = new JeeOPlusAddressData(mHotelItemData.getLatitude(), mHotelItemData.getLongitude(), locationAddress);

            Bundle bundle = new Bundle();
            bundle.putParcelable(JeeOPlusConstants.INTENT_ADDRESS_DATA, addressData);

            // The intent is built with the application context, which is enough for an explicit
            // activity target.
            Intent intent = new Intent(JeeOPlusApplication.getInstance(), LocationShowActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    //---------------------------------------------------------------------------------------------------------------------------

    private void addFacilitiesData(LayoutInflater inflater)
    {
        FlexboxLayout flexboxLayout = (FlexboxLayout) findViewById(R.id.service_hotelbookingdetail_facilities_layout_id);

        // An empty facility list skips straight to the "no facilities" chip below.
        if (!mHotelDetails.getFacilityTypesList().isEmpty()) {

            try
            {
                // Groups facility names under their decoded type name, keeping each type's names
                // in arrival order; repeated names are kept.
                HashMap<String, ArrayList<String>> facilityMap = new HashMap<String, ArrayList<String>>();
                ArrayList<String> facilityList;

                String typeName;
                String facilityName;

                for (JeeOPlusHotelBooking.HotelDetail.FacilityTypeData data : mHotelDetails.getFacilityTypesList()) {
                    typeName = new String(data.getTypeName().toByteArray(), "UTF-8");
                    facilityName = new String(data.getFacilityName().toByteArray(), "UTF-8");

                    facilityList = facilityMap.get(typeName);
                    if (facilityList == null) {
                        ArrayList<String> newFacilityList = new ArrayList<String>();
                        newFacilityList.add(facilityName);
                        facilityMap.put(typeName, newFacilityList);
                    } else {
                        facilityList.add(facilityName);
                    }
                }

                final int color = getResources().getColor(R.color.hotel_filter_subtitle_text_color);
                int childLeftPadding = getResources().getDimensionPixelSize(R.dimen.dp_32);
                TextView typeView;
                TextView facilityView;

                // Types come out in the order HotelBookingHelper.getSortedList gives; each type
                // header is drawn in the subtitle color, followed by its facilities indented by
                // the dp_32 padding.
                for (String key : HotelBookingHelper.getSortedList(facilityMap.keySet())) {

                    typeView = (TextView) inflater.inflate(R.layout.text_list_item_small, null);
                    typeView.setText(key);
                    typeView.setTextColor(color);
                    flexboxLayout.addView(typeView);

                    for (String facility : facilityMap.get(key)) {
                        facilityView = (TextView) inflater.inflate(R.layout.text_list_item_small, null);
                        facilityView.setText(facility);
                        facilityView.setPadding(childLeftPadding, facilityView.getPaddingTop(), facilityView.getPaddingRight(), facilityView.getPaddingBottom());
                        flexboxLayout.addView(facilityView);
                    }
                }

                // Returning here skips the fallback chip; any exception while decoding or
                // inflating falls through to it, after whatever rows were already added.
                return;
            } catch (Exception e) { }
        }

        FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.service_common_chip, null);
        TextView emptyFacilityText = (TextView) frameLayout.findViewById(android.R.id.text1);
        emptyFacilityText.setText(getString(R.string.error_no_facilities_found));
        emptyFacilityText.setTextColor(getResources().getColor(R.color.color_lightgrey));
        flexboxLayout.addView(frameLayout);
    }

    //-------------------------------------------------------------------------------------

    private void clearImageLoader()
    {
        // The null check and the reset-then-null order make repeated calls from onBackPressed and
        // onDestroy release the loader only once.
        if (mJeeOPlusImageLoaderDelegate != null) {
            mJeeOPlusImageLoaderDelegate.reset();
            mJeeOPlusImageLoaderDelegate = null;
        }
    }
}
