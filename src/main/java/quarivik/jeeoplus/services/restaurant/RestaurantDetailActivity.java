/*
 * Shows one restaurant's details from a RestaurantItemData passed in the launching intent: a photo
 * strip, rating, call and order buttons, address and distance, cuisine, price, opening-hour and
 * establishment chips, and user reviews. onCreate reads the intent extras and calls setControls.
 * setControls builds the fixed sections on the UI thread and starts three asynchronous loads:
 * reverse geocoding through AddressResultReceiver, and photos and reviews on plain background
 * threads that post their results back with runOnUiThread. Each click handler except the review
 * expand toggles checks mIsInSubscriberMode first and, when it is set, only shows a snackbar. A
 * static s_instance lets other code reach the live activity, and
 * setSubscriberCloseActivityOnResume makes the activity close itself through onBackPressed the
 * next time it returns to the foreground, reporting that flag in its result.
 */
package quarivik.jeeoplus.services.restaurant;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.AppBarLayout;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.LocationShowActivity;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.WebViewActivity;
import quarivik.jeeoplus.core.permissions.PermissionCallState;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionLocationState;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.PhotoDataAdapter;
import quarivik.jeeoplus.services.PhotoViewDataProvider;
import quarivik.jeeoplus.services.ServiceDataBound;
import quarivik.jeeoplus.services.restaurant.data.PhotoItemData;
import quarivik.jeeoplus.services.restaurant.data.RestaurantItemData;
import quarivik.jeeoplus.services.restaurant.data.ReviewItemData;
import quarivik.jeeoplus.services.restaurant.data.UserItemData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;

public class  RestaurantDetailActivity extends JeeOPlusPermissionActivity implements AppBarLayout.OnOffsetChangedListener,
        PhotoViewDataProvider, PermissionCallState, PermissionLocationState {
    /**
     * The live detail activity, or null once it has been dismissed or destroyed; it is only set in
     * onCreate when the activity is not being restored.
     */
    private static RestaurantDetailActivity s_instance;
    /**
     * Review text is collapsed to MIN_REVIEW_LINES lines and expanded to MAX_REVIEW_LINES lines by
     * toggleReviewControl.
     */
    private static int MIN_REVIEW_LINES = 6;
    private static int MAX_REVIEW_LINES = 256;
    private Toolbar mToolBar;
    private RecyclerView mPhotoRecyclerView;
    private RestaurantItemData mRestaurantData;
    private JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;
    /**
     * Filled by the photo background thread and read on the UI thread by the PhotoViewDataProvider
     * methods and the scroll listener; it stays empty until that thread has run.
     */
    private ArrayList<PhotoItemData> mPhotoDetails = new ArrayList<>();
    private TextView mCategoryImageCountCtl;
    private String mEstablishmentType;
    private int mRegion;
    /**
     * mIsPaused is true between onPause and the next onResume, and onResume reads it to tell a
     * return to the foreground from the first start.
     */
    private boolean mIsInSubscriberMode, mIsPaused;
    private String mSharingFromDisplayName;
    private int mDetailsBackgroundColor;
    /**
     * Set only through setSubscriberCloseActivityOnResume; once true, the next resume after a
     * pause closes the activity and the value is sent back as the dismiss extra.
     */
    private boolean mSubscriberCloseActivityOnResume;
    private AddressResultReceiver mAddressResultReceiver;
    /**
     * Null until AddressResultReceiver gets result code 0; while it is null, the map button does
     * nothing on the Play services path of showLocationData.
     */
    private JeeOPlusAddressData mAddressData;

    public static RestaurantDetailActivity getInstance() {
        return s_instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(this.getClass().getSimpleName());
        // A saved state means the system is recreating this activity. It is finished at once
        // instead of rebuilt, and super.onCreate is still called, with null so nothing is
        // restored, because an Activity must call through to super.onCreate before finishing.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
        } else {
            // s_instance is cleared in onBackPressed and onDestroy, so getInstance can return this
            // activity until back is pressed, close is called or the activity is destroyed.
            s_instance = this;
            setTheme(JeeOPlusPreferences.getMainScreenTheme());
            super.onCreate(savedInstanceState, null, ServiceRestaurantActivity.class.getSimpleName(), 0, 0);
            setContentView(R.layout.activity_service_restaurantdetail);
            mRegion = getIntent().getIntExtra(JeeOPlusConstants.INTENT_REGION, 0);
            // The intent must carry the detail data: setControls dereferences mRestaurantData
            // without a null check.
            mRestaurantData = (RestaurantItemData) getIntent().getSerializableExtra(JeeOPlusConstants.PARAM_DETAIL_INFO);
            mEstablishmentType = getIntent().getStringExtra(JeeOPlusConstants.PARAM_RESTAURANT_ESTABLISHMENT);
            mIsInSubscriberMode = getIntent().getBooleanExtra(JeeOPlusConstants.PARAM_ISSUBSCRIBER, false);
            mSharingFromDisplayName = getIntent().getStringExtra(JeeOPlusConstants.PARAM_FROM);
            // A pixel dimension read from resources; it is passed as the third argument of the
            // image loader delegate used for the photo strip and review avatars.
            int cacheSize = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.settings_imagegallery_item_height);
            mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(this, true, cacheSize);
            // setControls needs mRestaurantData, mRegion, the subscriber flag and the image loader
            // delegate, so it runs only after all intent extras are read and the delegate is
            // built.
            setControls();
            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
        }
    }

    @Override
    public void onBackPressed() {
        // Cleared first so getInstance stops returning an activity that is about to finish.
        s_instance = null;
        clearImageLoader();

        // The result has to be set before finish so the caller receives it; the extra tells it
        // whether this close came from the subscriber close-on-resume path.
        Intent data = new Intent();
        data.putExtra(JeeOPlusConstants.INTENT_SERVICE_DETAILACTIVITY_DISMISS, mSubscriberCloseActivityOnResume);
        setResult(RESULT_OK, data);
        finish();

        super.onBackPressed();

        // A subscriber-triggered close uses no exit animation; a normal back press slides the
        // screen out.
        JeeOPlusAnimationState.getInstance().setOutgoing(this, mSubscriberCloseActivityOnResume ?
                R.anim.anim_none : R.anim.anim_slide_in_top);
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points at this activity, so a newer detail activity that has
        // already replaced s_instance keeps its reference.
        if (s_instance == this) {
            s_instance = null;
        }
        // Safe to call again after onBackPressed: the first call nulls the delegate, so this one
        // does nothing.
        clearImageLoader();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Set before super.onPause so the pause state is already recorded when the base class
        // runs.
        mIsPaused = true;
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        // Only a return from the background closes the activity; on the first onResume mIsPaused
        // is still false. The close is posted to the main looper, so onBackPressed runs after this
        // onResume and super.onResume have completed rather than in the middle of them.
        if (mIsPaused && mSubscriberCloseActivityOnResume) {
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPermissionCallState(byte actionId, Object data) {
        // Called back by the permission flow; the data object for ACTION_CALL is the phone number
        // string to dial.
        if (actionId == PermissionHelper.ACTION_CALL) {
            JeeOPlusHelper.makeCall(this, (String) data);
        }
    }

    @Override
    public void onPermissionLocationState(byte actionId) {
        // The map button requests ACTION_LOCATION through doActionWithPermission, and this handler
        // carries it on to showLocationData.
        if (actionId == PermissionHelper.ACTION_LOCATION) {
            showLocationData();
        }
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        // Fades the photo strip as the app bar collapses. For example, an offset of -150 with a
        // total scroll range of 300 gives 0.5, so the strip is drawn at half opacity. At full
        // collapse the ratio reaches 1 and the strip becomes fully transparent.
        float percentage = (float) Math.abs(verticalOffset) / (float) appBarLayout.getTotalScrollRange();
        // Clamped so the alpha computed below never goes negative.
        if (percentage > 1.0f) {
            percentage = 1.0f;
        }

        mPhotoRecyclerView.setAlpha(1.0f - percentage);
    }

    @Override
    public int getPhotoViewCount() {
        // Reports an empty list while finishing, so the photo adapter, which receives this
        // activity as its provider, stops asking for items.
        return isFinishing() ? 0 : mPhotoDetails.size();
    }

    @Override
    public String getPhotoViewItemLabel(int index) {
        return isFinishing() ? null : mPhotoDetails.get(index).getCaption();
    }

    @Override
    public String getPhotoViewItemUrl(int index) {
        return isFinishing() ? null : mPhotoDetails.get(index).getUrlThumbnail();
    }

    /**
     * Public entry point for other code, reached through getInstance, to dismiss the screen with
     * the same result and cleanup as a back press.
     */
    public void close() {
        onBackPressed();
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * Only arms the flag; nothing closes until the activity is paused and then resumed.
     */
    public void setSubscriberCloseActivityOnResume() {
        mSubscriberCloseActivityOnResume = true;
    }

    private void setControls() {
        // background color of the detail sections
        int backgroundColor = JeeOPlusPreferences.isDarkTheme() ? R.color.color_black2 : android.R.color.background_light;
        // Read once and reused for every detail section and for each review card added later in
        // addReviewData.
        mDetailsBackgroundColor = getResources().getColor(backgroundColor);

        int colorPrimaryDark = getResources().getColor(
                JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorThemeStart));
        int colorPrimary = getResources().getColor(
                JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));

        // fetch address details of service
        mAddressResultReceiver = new AddressResultReceiver(new Handler());
        // Reverse geocoding runs only when the restaurant has a location. Its result comes back
        // through the receiver on the main thread, because the Handler is created here on the UI
        // thread. Without a location mAddressData stays null.
        if (mRestaurantData.getLocation() != null) {
            JeeOPlusLocationManager.getInstance().startIntentService(mAddressResultReceiver,
                    mRestaurantData.getLocation().getLatitude(), mRestaurantData.getLocation().getLongitude());
        }

        mToolBar = (Toolbar) findViewById(R.id.toolbar_id);
        mToolBar.setContentInsetsAbsolute(0, 0);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout_id);
        appBarLayout.addOnOffsetChangedListener(this);

        mPhotoRecyclerView = (RecyclerView) findViewById(R.id.service_photos_recyclerview_id);
        mCategoryImageCountCtl = (TextView) findViewById(R.id.categoryimagecount_id);
        // Called only after mPhotoRecyclerView and mCategoryImageCountCtl are assigned, because
        // the thread's UI callback and scroll listener use both.
        fetchRestaurantPhotos();

        TextView categoryLabelCtl = (TextView) findViewById(R.id.categorylabel_id);
        categoryLabelCtl.setText(mRestaurantData.getName());

        RestaurantItemData.UserRating userRating = mRestaurantData.getUserRating();
        if (userRating != null) {
            int backColor;
            String colorValue = userRating.getRatingColor();
            if (colorValue != null) {
                // The rating colour is a hex string with no alpha. For example "ff0000" parses to
                // 0xff0000, whose alpha byte is zero, so it would draw fully transparent without
                // the next step.
                backColor = Integer.parseInt(colorValue, 16);
            } else {
                backColor = getResources().getColor(R.color.color_darkgrey);
            }
            // Forces full opacity: 0xff0000 becomes 0xffff0000. The grey fallback is made opaque
            // the same way.
            backColor = ColorUtils.setAlphaComponent(backColor, 0xff);

            TextView categoryRatingCtl = (TextView) findViewById(R.id.category_rating_id);
            categoryRatingCtl.setText(Double.toString(userRating.getAggregateRating()));
            CoreHelper.setRoundedCornerControl(categoryRatingCtl, backColor, R.dimen.restaurant_rating_corner_radius);

            TextView categoryRatingVotesCtl = (TextView) findViewById(R.id.category_ratingvotes_id);
            categoryRatingVotesCtl.setText(Integer.toString(userRating.getVotes()));

            TextView categorytRatingTextCtl = (TextView) findViewById(R.id.category_ratingtext_id);
            if (userRating.getRatingText() != null) {
                categorytRatingTextCtl.setText(userRating.getRatingText());
                CoreHelper.setRoundedCornerControl(categorytRatingTextCtl, backColor, R.dimen.restaurant_rating_corner_radius);
            } else {
                categorytRatingTextCtl.setVisibility(View.GONE);
            }
        }

        TextView phoneNumberCtl = (TextView) findViewById(R.id.category_phonenumber_id);
        CoreHelper.setRoundedCornerControl(phoneNumberCtl, colorPrimaryDark, R.dimen.service_common_action_corner_radius);
        // The button is styled either way, but without phone numbers no click listener is
        // attached, so tapping it does nothing.
        if (mRestaurantData.getPhoneNumbers() != null) {
            phoneNumberCtl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsInSubscriberMode) {
                        showSubscriberMessage();
                    } else {
                        RestaurantHelper.showPhoneNumbersDialog(RestaurantDetailActivity.this,
                                R.id.service_detail_layout_id, mRestaurantData.getPhoneNumbers());
                    }
                }
            });
        }

        TextView onlineOrderCtl = (TextView) findViewById(R.id.category_onlineorder_id);
        // Online ordering needs both flags: the restaurant offers delivery and is delivering now.
        // Otherwise the control is passed to CoreHelper.resetSize instead of being styled and
        // wired.
        if (mRestaurantData.getHasOnlineDelivery() && mRestaurantData.getIsDeliveringNow()) {
            CoreHelper.setRoundedCornerControl(onlineOrderCtl, colorPrimaryDark, R.dimen.service_common_action_corner_radius);
            onlineOrderCtl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsInSubscriberMode) {
                        showSubscriberMessage();
                    } else {
                        RestaurantHelper.launchUrlOrDeepLink(RestaurantDetailActivity.this,
                                mRestaurantData.getUrl(), mRestaurantData.getUrlDeepLink(), JeeOPlusConstants.RESULT_RESTAURANT_ORDERONLINE);
                    }
                }
            });
        } else {
            CoreHelper.resetSize(onlineOrderCtl);
        }

        View addressLayout = findViewById(R.id.service_detail_addresslayout_id);
        addressLayout.setBackgroundColor(mDetailsBackgroundColor);

        ImageView distanceCtl = (ImageView) findViewById(R.id.category_distanceimage_id);
        TextView distanceTextCtl = (TextView) findViewById(R.id.category_distance_id);
        // Distance is shown only when the region is supported, a location exists and the helper
        // returns text; in every other case both the icon and the text are hidden.
        if (RestaurantHelper.isSupportedRegion(mRegion) && mRestaurantData.getLocation() != null) {
            String distanceText = RestaurantHelper.getDistanceText(this, mRegion,
                    mRestaurantData.getLocation().getLatitude(), mRestaurantData.getLocation().getLongitude());
            if (distanceText != null) {
                distanceTextCtl.setText(distanceText);
            } else {
                distanceCtl.setVisibility(View.GONE);
                distanceTextCtl.setVisibility(View.GONE);
            }
        } else {
            distanceCtl.setVisibility(View.GONE);
            distanceTextCtl.setVisibility(View.GONE);
        }

        ImageView addressMapCtl = (ImageView) findViewById(R.id.service_detail_addressmap_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(addressMapCtl, colorPrimary, colorPrimary);
        addressMapCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsInSubscriberMode) {
                    showSubscriberMessage();
                } else {
                    // The location action is routed through the permission base class;
                    // onPermissionLocationState then calls showLocationData for ACTION_LOCATION.
                    RestaurantDetailActivity.super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_LOCATION, PermissionHelper.ACTION_LOCATION);
                }
            }
        });

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cuisineLayout = findViewById(R.id.service_restaurantdetail_cuisinelayout_id);
        cuisineLayout.setBackgroundColor(mDetailsBackgroundColor);

        FlexboxLayout cuisineFlexboxLayout = (FlexboxLayout) findViewById(R.id.service_restaurantdetail_cuisine_layout_id);
        String cuisineValue = mRestaurantData.getCuisines();

        FrameLayout frameLayout;
        TextView chipTextCtl;
        // Cuisines arrive as one comma-separated string. Each token is trimmed and becomes a chip,
        // so "Italian, Pizza" yields the chips "Italian" and "Pizza". The chip is inflated before
        // nextToken is called, so the final pass inflates one more chip that is never added when
        // the tokenizer throws.
        if (cuisineValue != null && !cuisineValue.isEmpty()) {
            try {
                StringTokenizer stringTokenizer = new StringTokenizer(cuisineValue, ",");
                while (true) {
                    frameLayout = (FrameLayout) inflater.inflate(R.layout.service_common_chip, null);
                    chipTextCtl = (TextView) frameLayout.findViewById(android.R.id.text1);
                    CoreHelper.setRoundedCornerControl(chipTextCtl, colorPrimaryDark, R.dimen.service_common_action_corner_radius);

                    chipTextCtl.setText(stringTokenizer.nextToken().trim());
                    cuisineFlexboxLayout.addView(frameLayout);
                }
            } catch (Exception exc) {
                // the loop ends when the tokenizer runs out of tokens
            }
        } else {
            // With no cuisines a single grey placeholder chip is added, without the rounded
            // background the real chips get.
            frameLayout = (FrameLayout) inflater.inflate(R.layout.service_common_chip, null);
            chipTextCtl = (TextView) frameLayout.findViewById(android.R.id.text1);
            chipTextCtl.setText(getString(R.string.error_no_cuisines_found));
            chipTextCtl.setTextColor(getResources().getColor(R.color.color_lightgrey));
            cuisineFlexboxLayout.addView(frameLayout);
        }

        ImageView cuisineMenuCtl = (ImageView) findViewById(R.id.service_restaurantdetail_cuisinemenu_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(cuisineMenuCtl, colorPrimary, colorPrimary);
        // The menu button keeps its oval styling but gets a click listener only when a menu URL
        // exists; the menu opens in the in-app WebViewActivity.
        if (mRestaurantData.getUrlMenu() != null) {
            cuisineMenuCtl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsInSubscriberMode) {
                        showSubscriberMessage();
                    } else {
                        Intent intent = new Intent(RestaurantDetailActivity.this, WebViewActivity.class);
                        intent.putExtra(JeeOPlusConstants.PARAM_URL, mRestaurantData.getUrlMenu());
                        intent.putExtra(JeeOPlusConstants.PARAM_ACTIVITY_TITLE, getString(R.string.service_zomato_title));
                        startActivity(intent);
                    }
                }
            });
        }

        View infoLayout = findViewById(R.id.service_detail_infolayout_id);
        infoLayout.setBackgroundColor(mDetailsBackgroundColor);

        TextView priceCtl = (TextView) findViewById(R.id.category_pricelabel_id);
        // Builds "<symbol> <cost> <for two label>". For regions 1 and 2 the symbol is used as
        // given; for other regions it is passed through JeeOPlusHelper.getCurrencySymbol. Without
        // a symbol the text starts straight with the cost, for example "40 " followed by the
        // label.
        String currencyValue = "";
        if (mRestaurantData.getCurrencySymbol() != null) {
            if (mRegion == 1 || mRegion == 2) {
                currencyValue = mRestaurantData.getCurrencySymbol();
            } else {
                currencyValue = JeeOPlusHelper.getCurrencySymbol(mRestaurantData.getCurrencySymbol());
            }

            currencyValue += " ";
        }
        currencyValue += mRestaurantData.getAverageCostForTwo() + " " +
                getResources().getString(R.string.label_for_two_people);
        priceCtl.setText(currencyValue);

        FlexboxLayout timingsFlexboxLayout = (FlexboxLayout) findViewById(R.id.service_detail_infohours_layout_id);
        String timingsValue = mRestaurantData.getTimings();
        if (timingsValue != null && !timingsValue.isEmpty()) {
            try {
                StringTokenizer stringTokenizer = new StringTokenizer(timingsValue, ",");
                // colonValue holds the text of a parenthesised group still being collected; it is
                // empty when no group is open.
                String nextValue, colonValue = "";
                // tokens inside parentheses are joined back into a single chip
                while (true) {
                    nextValue = stringTokenizer.nextToken();
                    // Parenthesised lists contain commas, so a token with "(" and no ")" starts
                    // collecting tokens until one with ")" closes the group. For "9 AM to 5 PM
                    // (Mon, Tue, Wed), 6 PM to 11 PM" the tokens are "9 AM to 5 PM (Mon", " Tue",
                    // " Wed)" and " 6 PM to 11 PM". The first three become one chip, "9 AM to 5 PM
                    // (Mon,  Tue,  Wed)"; tokens are not trimmed here, so the joins carry double
                    // spaces. If no closing ")" arrives before the tokens run out, the collected
                    // text and the last token become one chip.
                    if (nextValue.contains("(") && !nextValue.contains(")") && stringTokenizer.hasMoreTokens()) {
                        colonValue += nextValue + ", ";
                        continue;
                    }

                    if (!colonValue.isEmpty()) {
                        // Inside an open group, a token without ")" is appended and the loop moves
                        // on, unless it is the last token. A token with ")", or the last token,
                        // closes the group, and the joined text becomes the chip.
                        if (!nextValue.contains(")") && stringTokenizer.hasMoreTokens()) {
                            colonValue += nextValue + ", ";
                            continue;
                        } else {
                            nextValue = colonValue + nextValue;
                            colonValue = "";
                        }
                    }

                    frameLayout = (FrameLayout) inflater.inflate(R.layout.service_common_chip, null);
                    chipTextCtl = (TextView) frameLayout.findViewById(android.R.id.text1);
                    CoreHelper.setRoundedCornerControl(chipTextCtl, colorPrimaryDark, R.dimen.service_common_action_corner_radius);

                    chipTextCtl.setText(nextValue);
                    timingsFlexboxLayout.addView(frameLayout);
                }
            } catch (Exception exc) {
                // the loop ends when the tokenizer runs out of tokens
            }
        } else {
            frameLayout = (FrameLayout) inflater.inflate(R.layout.service_common_chip, null);
            chipTextCtl = (TextView) frameLayout.findViewById(android.R.id.text1);
            chipTextCtl.setText(getString(R.string.error_no_timings_found));
            chipTextCtl.setTextColor(getResources().getColor(R.color.color_lightgrey));
            timingsFlexboxLayout.addView(frameLayout);
        }

        FlexboxLayout establishmentFlexboxLayout = (FlexboxLayout) findViewById(R.id.service_restaurantdetail_infoestablishment_layout_id);
        // The section is hidden only when there is no establishment type and no online delivery;
        // otherwise it gets one or two chips. The online ordering chip here depends only on
        // getHasOnlineDelivery, not on whether the restaurant is delivering now.
        if (mEstablishmentType == null && !mRestaurantData.getHasOnlineDelivery()) {
            establishmentFlexboxLayout.setVisibility(View.GONE);
        } else {
            if (mEstablishmentType != null) {
                frameLayout = (FrameLayout) inflater.inflate(R.layout.service_common_chip, null);
                TextView establishmentTextCtl = (TextView) frameLayout.findViewById(android.R.id.text1);
                CoreHelper.setRoundedCornerControl(establishmentTextCtl, colorPrimaryDark, R.dimen.service_common_action_corner_radius);
                establishmentTextCtl.setText(mEstablishmentType);
                establishmentFlexboxLayout.addView(frameLayout);
            }

            if (mRestaurantData.getHasOnlineDelivery()) {
                frameLayout = (FrameLayout) inflater.inflate(R.layout.service_common_chip, null);
                TextView onlineDeliveryCtl = (TextView) frameLayout.findViewById(android.R.id.text1);
                CoreHelper.setRoundedCornerControl(onlineDeliveryCtl, colorPrimaryDark, R.dimen.service_common_action_corner_radius);
                onlineDeliveryCtl.setText(getString(R.string.label_online_ordering));
                establishmentFlexboxLayout.addView(frameLayout);
            }
        }

        // Started after the fixed sections are built; review cards are appended later on the UI
        // thread by setReviewsData.
        fetchReviews();

        // One listener is shared by the attribution layout, its text and its image, so a tap on
        // any of them opens the restaurant through RestaurantHelper.showZomatoApp.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsInSubscriberMode) {
                    showSubscriberMessage();
                } else {
                    RestaurantHelper.showZomatoApp(RestaurantDetailActivity.this, mRestaurantData.getUrl(),
                            mRestaurantData.getUrlDeepLink());
                }
            }
        };

        View zomatoLayoutCtl = findViewById(R.id.powered_by_zomato_layout_id);
        zomatoLayoutCtl.setOnClickListener(listener);

        TextView poweredByCtl = (TextView) findViewById(R.id.powered_by_zomato_id);
        // The underline flag is OR-ed into the existing paint flags so the other flags stay set.
        poweredByCtl.setPaintFlags(poweredByCtl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        poweredByCtl.setOnClickListener(listener);

        ImageView poweredByImageCtl = (ImageView) findViewById(R.id.powered_by_zomato_image_id);
        poweredByImageCtl.setOnClickListener(listener);

        TextView actionCtl = (TextView) findViewById(R.id.categoryaction_id);
        CoreHelper.setRoundedCornerControl(actionCtl, RestaurantHelper.getActionControlBackgroundColor(), R.dimen.service_common_action_control_radius);

        // The label is chosen here, and the click handler below checks the same two flags again
        // when tapped to pick ordering online or the phone dialog.
        if (mRestaurantData.getHasOnlineDelivery() && mRestaurantData.getIsDeliveringNow()) {
            actionCtl.setText(R.string.action_order_now);
        } else {
            actionCtl.setText(R.string.action_call);
        }

        actionCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsInSubscriberMode) {
                    showSubscriberMessage();
                } else {
                    if (mRestaurantData.getHasOnlineDelivery() && mRestaurantData.getIsDeliveringNow()) {
                        RestaurantHelper.launchUrlOrDeepLink(RestaurantDetailActivity.this,
                                mRestaurantData.getUrl(), mRestaurantData.getUrlDeepLink(), JeeOPlusConstants.RESULT_RESTAURANT_ORDERONLINE);
                    } else {
                        RestaurantHelper.showPhoneNumbersDialog(RestaurantDetailActivity.this,
                                R.id.service_detail_layout_id, mRestaurantData.getPhoneNumbers());
                    }
                }
            }
        });
    }

    private void fetchRestaurantPhotos() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Runs off the UI thread. getPhotoListData fills mPhotoDetails in place, and the
                // list is cleared first so it holds only this restaurant's photos.
                mPhotoDetails.clear();
                ServiceRestaurant.getInstance().getPhotoListData(mRegion,
                        mRestaurantData.getId(), mPhotoDetails);

                // Checked twice, here and inside the Runnable, because the activity can start
                // finishing between posting and running, and the views must not be touched then.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                TextView categoryCountCtl = (TextView) findViewById(R.id.categoryimagecount_id);
                                categoryCountCtl.setVisibility(mPhotoDetails.isEmpty() ? View.GONE : View.VISIBLE);

                                if (mPhotoDetails.isEmpty()) {
                                    // INVISIBLE rather than GONE keeps the strip's space in the
                                    // app bar while the status text is shown.
                                    mPhotoRecyclerView.setVisibility(View.INVISIBLE);

                                    TextView statusCtl = (TextView) findViewById(R.id.service_photos_status_id);
                                    statusCtl.setVisibility(View.VISIBLE);
                                } else {
                                    // A horizontal strip whose adapter gets this activity as its
                                    // data provider; the adapter reads mPhotoDetails through the
                                    // getPhotoView methods.
                                    mPhotoRecyclerView.setLayoutManager(new LinearLayoutManager(RestaurantDetailActivity.this,
                                            LinearLayoutManager.HORIZONTAL, false));
                                    mPhotoRecyclerView.setAdapter(new PhotoDataAdapter(RestaurantDetailActivity.this,
                                            mJeeOPlusImageLoaderDelegate.getImageLoader()));
                                    mPhotoRecyclerView.getAdapter().notifyDataSetChanged();
                                    mPhotoRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                                            super.onScrollStateChanged(recyclerView, newState);
                                        }

                                        @Override
                                        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                                            super.onScrolled(recyclerView, dx, dy);
                                            LinearLayoutManager layoutManager = (LinearLayoutManager) mPhotoRecyclerView.getLayoutManager();
                                            // The counter shows a 1-based position over the total:
                                            // the first fully visible item at index 2 out of 7
                                            // photos gives "3/7". NO_POSITION, when no item is
                                            // fully visible, leaves the previous text in place.
                                            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                                            if (firstVisibleItem != RecyclerView.NO_POSITION) {
                                                String pos = Integer.toString(firstVisibleItem + 1) + "/" +
                                                        Integer.toString(mPhotoDetails.size());
                                                mCategoryImageCountCtl.setText(pos);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private void showLocationData() {
        // Any result other than SUCCESS takes the fallback path: a maps web query built from
        // latitude and longitude, opened with ACTION_VIEW, and only when a location exists.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
            if (mRestaurantData.getLocation() != null) {
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" +
                        mRestaurantData.getLocation().getLatitude() + "," +
                        mRestaurantData.getLocation().getLongitude()));
                startActivity(mapIntent);
            }
        } else {
            // With Play services present, the geocoded address data goes to LocationShowActivity.
            // Until AddressResultReceiver has delivered it, the tap does nothing.
            if (mAddressData != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(JeeOPlusConstants.INTENT_ADDRESS_DATA, mAddressData);
                Intent intent = new Intent(JeeOPlusApplication.getInstance(), LocationShowActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    private void fetchReviews() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The list is local and final so the UI Runnable can hand exactly this result to
                // setReviewsData.
                final ArrayList<ReviewItemData> reviewItemDataList = new ArrayList<>();
                ServiceDataBound serviceDataBound = new ServiceDataBound();
                // A ServiceDataBound with a count of zero is passed along with the list to
                // getReviewListData.
                serviceDataBound.setCount(0);
                ServiceRestaurant.getInstance().getReviewListData(mRegion, mRestaurantData.getId(),
                        reviewItemDataList, serviceDataBound);

                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked on the UI thread, as the activity may have started
                            // finishing after the Runnable was posted.
                            if (!isFinishing()) {
                                setReviewsData(reviewItemDataList);
                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private void setReviewsData(ArrayList<ReviewItemData> reviewItemDataList) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FlexboxLayout reviewsFlexboxLayout = (FlexboxLayout) findViewById(R.id.service_restaurantdetail_reviewusers_layout_id);

        // Only a completely empty list gets the grey placeholder chip. A non-empty list in which
        // no review has user data adds nothing at all.
        if (reviewItemDataList.isEmpty()) {
            FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.service_common_chip, null);
            TextView chipTextCtl = (TextView) frameLayout.findViewById(android.R.id.text1);
            chipTextCtl.setText(getString(R.string.error_no_reviews_found));
            chipTextCtl.setTextColor(getResources().getColor(R.color.color_lightgrey));
            reviewsFlexboxLayout.addView(frameLayout);
        } else {
            for (ReviewItemData reviewItemData : reviewItemDataList) {
                // Reviews without user data are skipped, because addReviewData reads the user's
                // name and profile image unconditionally.
                if (reviewItemData.getUserItemData() != null) {
                    addReviewData(inflater, reviewsFlexboxLayout, reviewItemData);
                }
            }
        }
    }

    private void addReviewData(LayoutInflater inflater, FlexboxLayout reviewsFlexboxLayout,
                               ReviewItemData reviewItemData) {
        // Inflated without a parent and added to the flexbox at the end, after all of its fields
        // are filled.
        View reviewConvertView = inflater.inflate(R.layout.service_restaurant_review_item, null);

        View detailLayout = reviewConvertView.findViewById(R.id.service_restaurantdetail_reviewlayout_id);
        detailLayout.setBackgroundColor(mDetailsBackgroundColor);

        final UserItemData userItemData = reviewItemData.getUserItemData();
        NetworkImageView networkImageView = (NetworkImageView) reviewConvertView.findViewById(R.id.listimage_id);
        // With no profile image URL, a placeholder drawable is used and CoreHelper sets the avatar
        // background from the user's name.
        if (userItemData.getUrlProfileImage() != null) {
            networkImageView.setImageUrl(userItemData.getUrlProfileImage(), mJeeOPlusImageLoaderDelegate.getImageLoader());
        } else {
            networkImageView.setImageResource(R.drawable.emptyprofileimage_36_white);
            CoreHelper.setProfileImageControlBackground(userItemData.getName(), networkImageView);
        }
        networkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsInSubscriberMode) {
                    showSubscriberMessage();
                } else {
                    RestaurantHelper.launchUrlOrDeepLink(RestaurantDetailActivity.this, userItemData.getUrlProfile(),
                            userItemData.getProfileDeepLink(), 0);
                }
            }
        });

        TextView userTextCtl = (TextView) reviewConvertView.findViewById(R.id.category_user_id);
        userTextCtl.setText(userItemData.getName());

        int backColor;
        String colorValue = reviewItemData.getRatingColor();
        if (colorValue != null) {
            // Same colour handling as the restaurant rating: six-digit hex parsed base 16, then
            // alpha forced to 0xff so the badge is opaque.
            backColor = Integer.parseInt(colorValue, 16);
        } else {
            backColor = getResources().getColor(R.color.color_darkgrey);
        }
        backColor = ColorUtils.setAlphaComponent(backColor, 0xff);

        TextView ratingCtl = (TextView) reviewConvertView.findViewById(R.id.category_rating_id);
        ratingCtl.setText(Double.toString(reviewItemData.getRating()));
        CoreHelper.setRoundedCornerControl(ratingCtl, backColor, R.dimen.restaurant_rating_corner_radius);

        final ImageView groupImageCtl = (ImageView) reviewConvertView.findViewById(R.id.groupitem_image_id);
        final TextView reviewTextCtl = (TextView) reviewConvertView.findViewById(R.id.category_text_id);
        // Each card starts collapsed, and tapping either the arrow or the review text toggles the
        // same pair of controls.
        groupImageCtl.setImageResource(R.drawable.expand_more_grey_24);
        groupImageCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleReviewControl(reviewTextCtl, groupImageCtl);
            }
        });

        reviewTextCtl.setText(reviewItemData.getReviewText());
        reviewTextCtl.setMaxLines(MIN_REVIEW_LINES);
        reviewTextCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleReviewControl(reviewTextCtl, groupImageCtl);
            }
        });

        TextView userReviewTimeCtl = (TextView) reviewConvertView.findViewById(R.id.category_reviewtime_id);
        userReviewTimeCtl.setText(reviewItemData.getReviewTimeFriendly());

        TextView userReviewLikesCtl = (TextView) reviewConvertView.findViewById(R.id.category_reviewlikes_id);
        userReviewLikesCtl.setText(Integer.toString(reviewItemData.getLikesCount()) + " " +
                getString(R.string.label_reviews));

        TextView userReviewCommentsCtl = (TextView) reviewConvertView.findViewById(R.id.category_reviewcomments_id);
        userReviewCommentsCtl.setText(Integer.toString(reviewItemData.getCommentsCount()) + " " +
                getString(R.string.label_comments));

        reviewsFlexboxLayout.addView(reviewConvertView);
    }

    private void toggleReviewControl(TextView reviewTextCtl, ImageView groupImageCtl) {
        // The text view's tag records the state for each card on its own: null means collapsed and
        // "1" means expanded. The first tap sets "1", shows up to 256 lines and flips the arrow;
        // the next tap clears the tag and goes back to 6 lines.
        if (reviewTextCtl.getTag() == null) {
            groupImageCtl.setImageResource(R.drawable.expand_less_grey_24);
            reviewTextCtl.setTag("1");
            reviewTextCtl.setMaxLines(MAX_REVIEW_LINES);
        } else {
            groupImageCtl.setImageResource(R.drawable.expand_more_grey_24);
            reviewTextCtl.setTag(null);
            reviewTextCtl.setMaxLines(MIN_REVIEW_LINES);
        }
    }

    private void showSubscriberMessage() {
        String message = getString(R.string.sharing_inprocess_message);
        // String.replace swaps every "#" in the message for the sharer's display name taken from
        // the intent.
        message = message.replace("#", mSharingFromDisplayName);
        JeeOPlusHelper.showSnackbar(this, R.id.service_detail_layout_id, message);
    }

    private void clearImageLoader() {
        // The null check makes a second call a no-op, since both onBackPressed and onDestroy call
        // this method.
        if (mJeeOPlusImageLoaderDelegate != null) {
            mJeeOPlusImageLoaderDelegate.reset();
            mJeeOPlusImageLoaderDelegate = null;
        }
    }

    /**
     * Receives the reverse-geocoding result on the Handler it was built with, which is the UI
     * thread's, so it can update views directly.
     */
    private class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 0 is handled; any other code leaves mAddressData null, and the map
            // button then does nothing.
            if (resultCode == 0) {
                mAddressData = (JeeOPlusAddressData) resultData.getParcelable(JeeOPlusLocationManager.FetchAddressIntentService.RESULT_KEY_NAME);
                if (mAddressData.mAddress == null || mAddressData.mAddress.isEmpty()) {
                    mAddressData.mAddress = getString(R.string.location_service_address_notfound);
                }

                TextView textView = (TextView) findViewById(R.id.service_detail_address_id);
                textView.setText(mAddressData.mAddress);

                // The name is prepended after the text view is set, so the screen shows only the
                // address while LocationShowActivity gets both. A name "N" and address "A" become
                // "N\nA".
                mAddressData.mAddress = mRestaurantData.getName() + "\n" + mAddressData.mAddress;
            }
        }
    }
}
