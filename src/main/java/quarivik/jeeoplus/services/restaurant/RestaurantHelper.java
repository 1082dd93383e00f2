/*
 * Static helpers for the restaurant service. They read IQ query replies from an XmlPullParser and
 * hand the extracted text, plus any paging numbers, to ServiceRestaurant on a new thread. They
 * copy generated state messages into LocationItemData and RestaurantSelectorData, and they build
 * dialogs for phone numbers and for choosing a place. The location helpers resolve the user's
 * place in one of two ways: from the location manager's last address, or from the coordinates,
 * search text and result index that saveLastLocation stores in JeeOPlusPreferences.
 * setCurrentLocation does this on a worker thread and posts runnables back to the UI thread, while
 * getCurrentLocationItemData does it on the caller's thread. The three single-data builders take
 * that resolved location, pick one random collection, category or establishment, and fill a
 * RestaurantSingleData for display.
 */
package quarivik.jeeoplus.services.restaurant;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.StringTokenizer;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.WebViewActivity;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceDataBound;
import quarivik.jeeoplus.services.restaurant.data.CategoryItemData;
import quarivik.jeeoplus.services.restaurant.data.CollectionRestaurantItemData;
import quarivik.jeeoplus.services.restaurant.data.CuisineItemData;
import quarivik.jeeoplus.services.restaurant.data.EstablishmentItemData;
import quarivik.jeeoplus.services.restaurant.data.LocationItemData;
import quarivik.jeeoplus.services.restaurant.data.RestaurantItemData;
import quarivik.jeeoplus.services.restaurant.utils.PhoneNumberAdapter;
import quarivik.jeeoplus.services.restaurant.utils.PlaceDataAdapter;
import quarivik.jeeoplus.services.restaurant.utils.PlaceUpdateThread;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only static members; it is declared abstract so it cannot be instantiated directly.
 */
public abstract class RestaurantHelper
{
    //parse a common iq data event
    public static void parseCommonIQData(XmlPullParser parser, String namespaceIQ, final byte dataId, String namespaceError) throws Exception
    {
        // Stays null if no data element with text is seen, and null is then what gets passed on to
        // ServiceRestaurant.
        String data = null;
        // True until the first query start tag has been handled, so the namespace is checked only
        // once and any later query tags are treated like ordinary child elements.
        boolean iqFlag = true;
        boolean done = false;
        // Records which element the parser is inside, so a following TEXT event can be routed to
        // the right variable.
        eDataType dataType = eDataType.UNKNOWN;
        while (!done)
        {
            // Each loop step pulls exactly one event, so the method consumes the stream up to and
            // including the closing query tag; the caller's parser is left just after it.
            int eventType = parser.next();
            String name;
            String namespace;
            if (eventType == XmlPullParser.START_TAG)
            {
                name = parser.getName();
                if (iqFlag && name.equals(JeeOPlusConstants.IQ_Query))
                {
                    iqFlag = false;
                    namespace = parser.getNamespace();
                    // A query element with no namespace is accepted without checking; only a
                    // present, different namespace is rejected.
                    if(namespace != null)
                    {
                        if( !namespace.equals(namespaceIQ))
                        {
                            // The caller-supplied message becomes the exception text, and the
                            // exception propagates out of this method, so no thread is started and
                            // no data is delivered.
                            throw new Exception(namespaceError);
                        }
                    }
                }
                else
                {
                    // The comparison ignores case, so <DATA> or <Data> also marks the text that
                    // follows as the payload.
                    if (name.equalsIgnoreCase("data"))
                    {
                        dataType = eDataType.DATA;
                    }
                    else
                    {
                        dataType = eDataType.UNKNOWN;
                    }
                }
            }
            else if(eventType == XmlPullParser.TEXT)
            {
                if(dataType == eDataType.DATA)
                {
                    // If the data element yields more than one TEXT event, each one overwrites the
                    // previous, so only the last piece is kept.
                    data = parser.getText();
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                // Every end tag clears the mode, so text between elements (for example whitespace
                // after </data>) is not taken as payload.
                dataType = eDataType.UNKNOWN;
                if (parser.getName().equals(JeeOPlusConstants.IQ_Query))
                {
                    done = true;
                }
            }
            else if (eventType == XmlPullParser.END_DOCUMENT)
            {
                // Reaching the end of the document without a closing query tag still finishes
                // normally and delivers whatever was collected so far.
                done = true;
                break;
            }
        }

        // Copied into a final local because the anonymous thread below can capture only final or
        // effectively final variables.
        final String _base64Data = data;
        // ServiceRestaurant.setData runs on a separate thread, so this method returns before the
        // data is stored, and callers cannot assume it is available on return.
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                ServiceRestaurant.getInstance().setData(new ServiceRestaurant.IQData(dataId, _base64Data));
            }
        };
        thread.start();
    }

    //parse a common iq data event
    public static void parseCommonIQDataWithBounds(XmlPullParser parser, String namespaceIQ, final byte dataId, String namespaceError) throws Exception
    {
        // Same loop as parseCommonIQData, with three extra numeric elements that describe paging
        // bounds.
        String data = null, text;
        // These defaults are what reach ServiceRestaurant when the element is missing or its text
        // is empty: 0 for the count and -2 for each id.
        int count = 0;
        int startid = -2;
        int endid = -2;
        boolean iqFlag = true;
        boolean done = false;
        eDataType dataType = eDataType.UNKNOWN;
        while (!done)
        {
            int eventType = parser.next();
            String name;
            if (eventType == XmlPullParser.START_TAG)
            {
                name = parser.getName();
                if (iqFlag && name.equals(JeeOPlusConstants.IQ_Query))
                {
                    iqFlag = false;
                    String namespace = parser.getNamespace();
                    if(namespace != null)
                    {
                        if( !namespace.equals(namespaceIQ))
                        {
                            throw new Exception(namespaceError);
                        }
                    }
                }
                else
                {
                    // All tag-name checks ignore case, like the data check; any other child name
                    // resets the mode to UNKNOWN so its text is ignored.
                    if (name.equalsIgnoreCase("totalcount"))
                    {
                        dataType = eDataType.COUNT;
                    }
                    else if(name.equalsIgnoreCase("startid"))
                    {
                        dataType = eDataType.START_ID;
                    }
                    else if(name.equalsIgnoreCase("endid"))
                    {
                        dataType = eDataType.END_ID;
                    }
                    else if (name.equalsIgnoreCase("data"))
                    {
                        dataType = eDataType.DATA;
                    }
                    else
                    {
                        dataType = eDataType.UNKNOWN;
                    }
                }
            }
            else if(eventType == XmlPullParser.TEXT)
            {
                if(dataType == eDataType.COUNT)
                {
                    text = parser.getText();
                    if(text != null && !text.isEmpty())
                    {
                        // Integer.parseInt throws NumberFormatException for text such as "12a" or
                        // " 12"; nothing here catches it, so the whole parse fails and no thread
                        // is started.
                        count = Integer.parseInt(text);
                    }
                }
                else if(dataType == eDataType.START_ID)
                {
                    text = parser.getText();
                    if(text != null && !text.isEmpty())
                    {
                        // For example, <startid>20</startid> sets startid to 20; if the element is
                        // absent, -2 stays.
                        startid = Integer.parseInt(text);
                    }
                }
                else if(dataType == eDataType.END_ID)
                {
                    text = parser.getText();
                    if(text != null && !text.isEmpty())
                    {
                        endid = Integer.parseInt(text);
                    }
                }
                else if(dataType == eDataType.DATA)
                {
                    // The payload is stored as received, with no decoding here.
                    data = parser.getText();
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                // Clearing the mode on every end tag keeps trailing whitespace text from being
                // parsed as a number for the fields above.
                dataType = eDataType.UNKNOWN;
                if (parser.getName().equals(JeeOPlusConstants.IQ_Query))
                {
                    done = true;
                }
            }
            else if (eventType == XmlPullParser.END_DOCUMENT)
            {
                done = true;
                break;
            }
        }

        // Final copies of every collected value, needed for capture by the anonymous thread below.
        final String _base64Data = data;
        final int _count = count;
        final int _startid = startid;
        final int _endid = endid;
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                // Uses the five-argument IQData constructor, which carries the count and the id
                // bounds alongside the data.
                ServiceRestaurant.getInstance().setData(new ServiceRestaurant.IQData(dataId, _base64Data, _count, _startid, _endid));
            }
        };
        thread.start();
    }

    /**
     * Public and not final, so other code can change this limit; setCurrentLocation and
     * getCurrentLocationItemData read it when searching by saved text.
     */
    public static int MAX_PLACE_RESULTS = 10;

    /**
     * Parse modes shared by both IQ parsers: UNKNOWN means "ignore text", and the other values
     * name the element whose text comes next.
     */
    private enum eDataType
    {
        UNKNOWN,
        COUNT,
        START_ID,
        END_ID,
        DATA
    }

    /**
     * Fallback web address, used by launchUrlOrDeepLink when the deep link fails and no page URL
     * was given.
     */
    private static final String ZOMATO_URL = "https://www.zomato.com";

    /**
     * Default deep-link target, used when the caller passes no deep link of its own.
     */
    private static final String ZOMATO_DEEPLINK_URL = "zomato://";

    /**
     * Passes 0 as the request code; launchUrlOrDeepLink starts activities with startActivity and
     * never reads that argument.
     */
    public static void showZomatoApp(Activity activity, String url, String deeplinkUrl)
    {
        launchUrlOrDeepLink(activity, url, deeplinkUrl, 0);
    }

    /**
     * Tries the deep link first and opens the web page in WebViewActivity only if starting the
     * deep link throws. Either way it records one metric, 30 for a deep link and 31 for the web
     * fallback.
     */
    public static void launchUrlOrDeepLink(Activity activity, String url, String deeplinkUrl, int requestCode)
    {
        boolean deepLinked = true;
        try
        {
            if(deeplinkUrl == null)
                deeplinkUrl = ZOMATO_DEEPLINK_URL;
            // Uri.parse does not check the scheme; the failure this depends on comes from
            // startActivity, which throws when no installed app handles the URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl));
            activity.startActivity(intent);
        }
        catch (Exception e)
        {
            //fall back to the web page when the deep link can't be opened
            deepLinked = false;
            if(url == null)
                url = ZOMATO_URL;
            // The fallback opens an in-app WebViewActivity rather than an external browser,
            // passing the URL and a fixed title through intent extras.
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra(JeeOPlusConstants.PARAM_URL,url);
            intent.putExtra(JeeOPlusConstants.PARAM_ACTIVITY_TITLE,activity.getString(R.string.service_zomato_title));
            activity.startActivity(intent);
        }
        // Runs after the try/catch, so exactly one metric is logged per call, unless the fallback
        // startActivity itself throws.
        CoreHelper.logMetrics(deepLinked ? 30 : 31, 0);
    }

    /**
     * Copies only the fields the message reports as present; absent fields keep whatever default a
     * new LocationItemData has.
     */
    public static LocationItemData parseLocationData(JeeOPlusServiceRestaurant.StateData.ZomatoLocation zomatoLocation)
    {
        LocationItemData locationItemData = new LocationItemData();
        try
        {
            if(zomatoLocation.hasId())
            {
                locationItemData.setId(zomatoLocation.getId());
            }
            if(zomatoLocation.hasEntityType())
            {
                locationItemData.setEntityType(zomatoLocation.getEntityType());
            }
            if(zomatoLocation.hasTitle())
            {
                // Text fields come as byte strings and are decoded as UTF-8 here; the numeric
                // fields are copied as they are.
                locationItemData.setTitle(new String(zomatoLocation.getTitle().toByteArray(), "UTF-8"));
            }
            if(zomatoLocation.hasLatitude())
            {
                locationItemData.setLatitude(zomatoLocation.getLatitude());
            }
            if(zomatoLocation.hasLongitude())
            {
                locationItemData.setLongitude(zomatoLocation.getLongitude());
            }
            if(zomatoLocation.hasCityId())
            {
                locationItemData.setCityId(zomatoLocation.getCityId());
            }
            if(zomatoLocation.hasCityName())
            {
                locationItemData.setCityName(new String(zomatoLocation.getCityName().toByteArray(), "UTF-8"));
            }
            if(zomatoLocation.hasCountryId())
            {
                locationItemData.setCountryId(zomatoLocation.getCountryId());
            }
            if(zomatoLocation.hasCountryName())
            {
                locationItemData.setCountryName(new String(zomatoLocation.getCountryName().toByteArray(), "UTF-8"));
            }
        }
        catch (Exception e)
        {
            // A failure part-way through is logged, and the partly filled object is still returned
            // rather than null.
            CoreApplication.trackException(e);
        }
        return locationItemData;
    }

    /**
     * Replaces the selector's filter with the one in the message.
     */
    public static void setFilterData(RestaurantSelectorData selectorData, JeeOPlusServiceRestaurant.StateData.FilterData filterData)
    {
        try
        {
            // Cleared first so that a field absent from this message does not keep the value from
            // an earlier filter.
            selectorData.clearFilterData();

            if(filterData.hasEntityId())
            {
                selectorData.setFilterEntityId(filterData.getEntityId());
            }
            if(filterData.hasEntityType())
            {
                selectorData.setFilterEntityType(new String(filterData.getEntityType().toByteArray(), "UTF-8"));
            }
            if(filterData.hasSearch())
            {
                selectorData.setFilterSearch(new String(filterData.getSearch().toByteArray(), "UTF-8"));
            }
            if(filterData.hasLatitude())
            {
                selectorData.setFilterLatitude(filterData.getLatitude());
            }
            if(filterData.hasLongitude())
            {
                selectorData.setFilterLongitude(filterData.getLongitude());
            }
            if(filterData.hasRadius())
            {
                selectorData.setFilterRadius(filterData.getRadius());
            }
            if(filterData.hasCategoryId())
            {
                selectorData.setFilterCategoryId(filterData.getCategoryId());
            }

            ArrayList<CuisineItemData> cuisineList = new ArrayList<CuisineItemData>();
            CuisineItemData cuisineItemData;
            JeeOPlusServiceRestaurant.StateData.ItemData itemData;
            // The cuisine list is rebuilt from scratch and set even when empty, so an empty
            // message list clears any previous cuisines.
            for(int i=0; i<filterData.getCuisineListList().size(); i++)
            {
                itemData = filterData.getCuisineListList().get(i);
                cuisineItemData = new CuisineItemData();
                cuisineItemData.setId(itemData.getId());
                cuisineItemData.setName(new String(itemData.getName().toByteArray(), "UTF-8"));
                cuisineList.add(cuisineItemData);
            }
            selectorData.setFilterCuisineList(cuisineList);
        }
        catch (Exception e)
        {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Restores a saved selector state and returns true only if every step ran without an
     * exception. On failure the selector may be partly updated.
     */
    public static boolean setSelectorState(RestaurantSelectorData selectorData, JeeOPlusServiceRestaurant.StateData stateData, boolean addFilterData)
    {
        boolean result = false;
        try
        {
            if(stateData.hasLocation())
            {
                LocationItemData locationItemData = parseLocationData(stateData.getLocation());
                selectorData.setLocation(locationItemData);
            }
            else
            {
                // A state without a location clears it rather than keeping the previous one.
                selectorData.setLocation(null);
            }
            // Absent values reset to fixed defaults, 0 for the id and null for the name, so stale
            // values from the previous selection are dropped.
            selectorData.setGoingForId(stateData.hasGoingForId() ? stateData.getGoingForId() : 0);
            selectorData.setGoingForName(stateData.hasGoingForName() ? new String(stateData.getGoingForName().toByteArray(), "UTF-8") : null);
            selectorData.setIsGoingForOnlineOrder(stateData.getIsGoingForOnlineOrder());
            selectorData.setSortOrder(stateData.getSortOrder());

            // With addFilterData false, the selector's existing filter fields are left exactly as
            // they were.
            if(addFilterData)
            {
                setFilterData(selectorData, stateData.getFilterData());
            }
            result = true;
        }
        catch (Exception e)
        {
            CoreApplication.trackException(e);
        }
        return result;
    }

    /**
     * Splits a comma-separated phone string into a list and shows it in a dialog. A tap dismisses
     * the dialog and asks the hosting activity to place a call with permission handling; a long
     * press copies the number.
     */
    public static void showPhoneNumbersDialog(final Activity activity, final int resId, String phoneNumbers)
    {
        final ArrayList<String> phoneNumberList = new ArrayList<String>();
        try
        {
            // StringTokenizer skips empty tokens, so "123,,456" gives two numbers; spaces are
            // kept, so "123, 456" gives "123" and " 456".
            StringTokenizer st = new StringTokenizer(phoneNumbers, ",");
            // The loop has no exit test; it ends when nextToken throws once the tokens run out,
            // and that exception is swallowed below.
            while(true)
            {
                String phoneNumber = st.nextToken();
                phoneNumberList.add(phoneNumber);
            }
        }
        catch (Exception e)
        {
            //no more tokens
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dlgView = inflater.inflate(R.layout.listview, null);

        // The primary theme color is resolved from the activity's styled attribute, so the icon
        // background follows the current theme.
        int color = activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));

        int viewMarginHoriz = activity.getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
        int viewMarginVert = activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        int iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.large_padding_size);
        final JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(R.drawable.phone_white, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
        alertDialog.setIconBackgroundColorAndOvalShape(color);
        alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(activity.getString(R.string.phone_numbers), true));
        alertDialog.setChildView(dlgView, 0, viewMarginVert, 0, 0, JeeOPlusAlertDialog.CUSTOM_VIEW_ALIGN_BELOW_TITLE);
        alertDialog.setHorizViewPadding(viewMarginHoriz);

        PhoneNumberAdapter adapter = new PhoneNumberAdapter(activity, resId, phoneNumberList);
        ListView listView = (ListView)dlgView.findViewById(R.id.listview_id);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                alertDialog.dismiss();
                // The cast assumes the caller is a JeeOPlusPermissionActivity; for any other
                // activity, it throws when an item is tapped, not when the dialog opens.
                JeeOPlusPermissionActivity permissionActivity = (JeeOPlusPermissionActivity)activity;
                // The number at the tapped position is passed on as the call target; the dialog is
                // already dismissed at this point.
                permissionActivity.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_CALL, PermissionHelper.ACTION_CALL, phoneNumberList.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                copyPhoneNumberToClipboard(activity, resId, phoneNumberList.get(position));
                // Returning true consumes the long press, so the normal click handler does not
                // also fire and start a call.
                return true;
            }
        });

        // The listeners are attached before the adapter is set, and the adapter is notified after
        // show so the list is laid out once the dialog is visible.
        listView.setAdapter(adapter);
        alertDialog.show();
        adapter.notifyDataSetChanged();
    }

    /**
     * If the clipboard service is unavailable, nothing is copied and no snackbar is shown.
     */
    public static void copyPhoneNumberToClipboard(Activity activity, int resId, String phoneNumber)
    {
        ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboardManager != null)
        {
            // The clip is labeled "text" and holds the number exactly as passed, including any
            // spaces left by the tokenizer.
            ClipData clipData = ClipData.newPlainText("text", phoneNumber);
            clipboardManager.setPrimaryClip(clipData);
            JeeOPlusHelper.showSnackbar(activity, resId, R.string.status_phonenumber_copied);
        }
    }

    /**
     * Returns false only in two cases: restaurantRegionId 1 with a user region other than 91, and
     * restaurantRegionId 2 with a user region other than 1. Every other id is accepted without
     * checking.
     */
    public static boolean isSupportedRegion(int restaurantRegionId)
    {
        try
        {
            // The region is read from the user's form data; a missing or non-numeric value throws
            // and is logged below.
            int region = Integer.parseInt(CurrentUserData.getInstance().getUserData().getFormData(UserDataForm.eElementType.REGION).mValue);
            if(restaurantRegionId == 1)
            {
                if(region != 91)
                    return false;
            }
            else if(restaurantRegionId == 2)
            {
                if(region != 1)
                    return false;
            }
        }
        catch (Exception e)
        {
            CoreApplication.trackException(e);
        }
        // Also reached after an exception, so a region that cannot be read counts as supported.
        return true;
    }

    /**
     * Builds text such as "3.5 <unit label>" for the distance from the current position to the
     * given point. It returns null when there is no location manager, when either coordinate is
     * exactly 0.0, when serviceRegion is neither 1 nor 2, or when the computed distance is exactly
     * 0.
     */
    public static String getDistanceText(Context context, int serviceRegion, double latitude, double longitude)
    {
        String distanceText = null;
        if(JeeOPlusLocationManager.getInstance() != null && latitude != 0.0 && longitude != 0.0)
        {
            // The pattern "0.0" always prints one decimal and rounds half-even: 3.46 becomes
            // "3.5", and 0.04 becomes "0.0" even though the distance is not zero.
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            // Region 1 measures in kilometers and region 2 in miles, each with its own label
            // string.
            if(serviceRegion == 1)
            {
                float distance = JeeOPlusLocationManager.getInstance().getDistanceToKM(latitude, longitude);
                // An exact zero is treated as "distance unknown" and yields no text at all.
                if(distance == 0.0f)
                    return null;
                distanceText = decimalFormat.format(distance) + " " + context.getString(R.string.distance_kilometers_away);
            }
            else if(serviceRegion == 2)
            {
                float distance = JeeOPlusLocationManager.getInstance().getDistanceToMiles(latitude, longitude);
                if(distance == 0.0f)
                    return null;
                distanceText = decimalFormat.format(distance) + " " + context.getString(R.string.distance_miles_away);
            }
        }
        return distanceText;
    }

    /**
     * Uses the address in the English locale and returns its raw Address only when the formatted
     * address text is present and non-empty; otherwise it returns null, which sends callers to the
     * saved-preference path.
     */
    public static Address getLastAddress()
    {
        JeeOPlusAddressData addressData = (JeeOPlusLocationManager.getInstance() != null) ? JeeOPlusLocationManager.getInstance().getLastAddressDataEnglishLocale() : null;
        return ((addressData != null) && (addressData.mRawAddress != null) && (addressData.mAddress != null) && (!addressData.mAddress.isEmpty())) ? addressData.mRawAddress : null;
    }

    /**
     * The coordinates are stored as floats, so they keep only about seven significant digits. The
     * saved index refers to a position in the filtered search results that setCurrentLocation and
     * getCurrentLocationItemData later rebuild from the same search text.
     */
    public static void saveLastLocation(String searchText, int searchIndex, double latitude, double longitude)
    {
        //save the location
        JeeOPlusPreferences.setFloat(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_LATITUDE, (float)latitude);
        JeeOPlusPreferences.setFloat(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_LONGITUDE, (float)longitude);
        JeeOPlusPreferences.setString(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_SEARCHTEXT, searchText);
        JeeOPlusPreferences.setInt(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_SEARCHINDEX, searchIndex);
    }

    /**
     * Resolves the current place on a background thread, sets it on selectorData, then posts
     * updateRunnable, or posts noResultsRunnable when nothing is found. It follows the same two
     * paths as getCurrentLocationItemData.
     */
    public static void setCurrentLocation(final Activity activity, final RestaurantSelectorData selectorData, final Runnable updateRunnable, final Runnable noResultsRunnable)
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                // Each candidate search below adds results to this shared list, and the isEmpty
                // checks keep later candidates from running once one has found something.
                ArrayList<LocationItemData> locationList = new ArrayList<LocationItemData>();
                // Holds the most recently tried encoded query; in the address path, it is what
                // gets decoded and saved when a result is found.
                String searchText = "";
                Address lastAddress = getLastAddress();
                if(lastAddress == null)
                {
                    //retrieve the saved location
                    double latitude = JeeOPlusPreferences.getFloat(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_LATITUDE);
                    double longitude = JeeOPlusPreferences.getFloat(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_LONGITUDE);

                    //check if the latitude longitude are present
                    if(latitude != 0 || longitude != 0)
                    {
                        //now frame the search text and search for the location
                        searchText = JeeOPlusPreferences.getString(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_SEARCHTEXT);
                        try
                        {
                            // URL-encoded before the search, so a saved text of "Main St" is sent
                            // as "Main+St".
                            searchText = URLEncoder.encode(searchText, "UTF-8");
                        }
                        catch (Exception e1)
                        {
                            if((noResultsRunnable != null) && (activity != null) && (!activity.isFinishing()))
                            {
                                activity.runOnUiThread(noResultsRunnable);
                            }
                            return;
                        }
                        // The saved coordinates are used only to decide that a saved location
                        // exists; the search itself passes 0, 0 and relies on the text, returning
                        // up to MAX_PLACE_RESULTS entries.
                        ServiceRestaurant.getInstance().getLocationListData(selectorData.getRegion(), 0, 0, searchText, MAX_PLACE_RESULTS, locationList);
                        // Nothing is posted if the activity has gone away while the search ran.
                        if((activity != null) && (!activity.isFinishing()))
                        {
                            //first remove any group locations
                            String entityType;
                            // Walks backwards so that removing an entry does not shift the entries
                            // still to be checked.
                            for(int i=locationList.size()-1; i>=0; i--)
                            {
                                entityType = locationList.get(i).getEntityType();
                                if(ServiceRestaurant.isEntityTypeGroup(entityType))
                                {
                                    locationList.remove(i);
                                }
                            }
                            //check whether there is a location present
                            if(locationList.isEmpty())
                            {
                                activity.runOnUiThread(noResultsRunnable);
                            }
                            else
                            {
                                //retrieve the last search index
                                int searchIndex = JeeOPlusPreferences.getInt(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_SEARCHINDEX);
                                // The saved index selects from the filtered list. For example,
                                // index 2 with three non-group results picks the third; if fewer
                                // remain, no location is set.
                                if(searchIndex < locationList.size())
                                {
                                    //update the location
                                    selectorData.setLocation(locationList.get(searchIndex));
                                    // updateRunnable goes to the UI thread because this code runs
                                    // on the worker thread.
                                    activity.runOnUiThread(updateRunnable);
                                }
                                else
                                {
                                    if(noResultsRunnable != null)
                                    {
                                        activity.runOnUiThread(noResultsRunnable);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        if((noResultsRunnable != null) && (activity != null) && (!activity.isFinishing()))
                        {
                            activity.runOnUiThread(noResultsRunnable);
                        }
                    }
                }
                else
                {
                    //at first check for second line of address
                    if(locationList.isEmpty() && (lastAddress.getMaxAddressLineIndex() >= 1) && (lastAddress.getAddressLine(1) != null))
                    {
                        // An encoding or lookup exception is swallowed so the next, broader
                        // candidate can still be tried.
                        try
                        {
                            searchText = URLEncoder.encode(lastAddress.getAddressLine(1), "UTF-8");
                            ServiceRestaurant.getInstance().getLocationListData(selectorData.getRegion(), lastAddress.getLatitude(), lastAddress.getLongitude(), searchText, 1, locationList);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    //check for thorough fare
                    if(locationList.isEmpty() && (lastAddress.getThoroughfare() != null))
                    {
                        try
                        {
                            searchText = URLEncoder.encode(lastAddress.getThoroughfare(), "UTF-8");
                            ServiceRestaurant.getInstance().getLocationListData(selectorData.getRegion(), lastAddress.getLatitude(), lastAddress.getLongitude(), searchText, 1, locationList);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    //check for sublocality
                    if(locationList.isEmpty() && (lastAddress.getSubLocality() != null))
                    {
                        try
                        {
                            searchText = URLEncoder.encode(lastAddress.getSubLocality(), "UTF-8");
                            ServiceRestaurant.getInstance().getLocationListData(selectorData.getRegion(), lastAddress.getLatitude(), lastAddress.getLongitude(), searchText, 1, locationList);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    //check for locality
                    if(locationList.isEmpty() && (lastAddress.getLocality() != null))
                    {
                        try
                        {
                            searchText = URLEncoder.encode(lastAddress.getLocality(), "UTF-8");
                            ServiceRestaurant.getInstance().getLocationListData(selectorData.getRegion(), lastAddress.getLatitude(), lastAddress.getLongitude(), searchText, 1, locationList);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    // As in the saved path, results are dropped silently if the activity finished
                    // during the lookups.
                    if((activity != null) && (!activity.isFinishing()))
                    {
                        //check whether there is a location present
                        if(locationList.isEmpty())
                        {
                            activity.runOnUiThread(noResultsRunnable);
                        }
                        else
                        {
                            //save the location
                            try
                            {
                                // Stores the query that actually matched (decoded back to plain
                                // text) with index 0, so a later run without an address can repeat
                                // the same search and pick the same first result.
                                saveLastLocation(URLDecoder.decode(searchText, "UTF-8"), 0, lastAddress.getLatitude(), lastAddress.getLongitude());
                            }
                            catch (Exception e)
                            {
                            }
                            //update the location
                            selectorData.setLocation(locationList.get(0));
                            activity.runOnUiThread(updateRunnable);
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Opens the place-picker dialog. A PlaceUpdateThread watches the text field and, together with
     * PlaceDataAdapter, fills the list; the adapter also receives the dialog and updateRunnable
     * for when a place is chosen.
     */
    public static void updateCurrentLocation(Activity activity, final RestaurantSelectorData selectorData, final Runnable updateRunnable)
    {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dlgView = inflater.inflate(R.layout.service_restaurant_options_place, null);
        // The worker is started before the dialog is built, so it is already running when the
        // first text change arrives.
        final PlaceUpdateThread placeUpdateThread = new PlaceUpdateThread(activity, dlgView, selectorData);
        placeUpdateThread.start();

        int color = activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));

        int viewMarginHoriz = activity.getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
        int viewMarginVert = activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        int iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.large_padding_size);
        final JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        alertDialog.setIcon(R.drawable.location_white_24, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
        alertDialog.setIconBackgroundColorAndOvalShape(color);
        alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(activity.getString(R.string.service_selectplace_title), true));
        alertDialog.setChildView(dlgView, 0, viewMarginVert, 0, 0, JeeOPlusAlertDialog.CUSTOM_VIEW_ALIGN_BELOW_TITLE);
        alertDialog.setHorizViewPadding(viewMarginHoriz);

        EditText editCtl = (EditText)dlgView.findViewById(R.id.service_restaurant_destination_id);
        // Every keystroke marks the worker as composing, and after each change it gets a delayed
        // pause of TEXT_TYPING_TIMEOUT, so searches wait for a break in typing.
        editCtl.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                placeUpdateThread.setComposing(PlaceUpdateThread.CHANGED_PLACE_TEXT);
            }

            public void afterTextChanged(Editable s)
            {
                placeUpdateThread.setDelayedPaused(PlaceUpdateThread.CHANGED_PLACE_TEXT, PlaceUpdateThread.TEXT_TYPING_TIMEOUT);
            }
        });
        ArrayList<LocationItemData> placeDataList = new ArrayList<LocationItemData>();
        LocationItemData locationItemData = selectorData.getLocation();
        // With a current location, the field is prefilled with its title and the cursor placed at
        // the end, and the list starts with that single entry.
        if(locationItemData != null)
        {
            // setText here triggers the text watcher added above, so the prefilled title also
            // starts the worker's composing and delay cycle.
            editCtl.setText(locationItemData.getTitle());
            editCtl.setSelection(locationItemData.getTitle().length());
            placeDataList.add(locationItemData);
        }

        RecyclerView listCtl = (RecyclerView)dlgView.findViewById(R.id.listview_id);
        // A vertical, non-reversed linear layout shows the results top to bottom in list order.
        listCtl.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        RecyclerView.Adapter adapter = new PlaceDataAdapter(activity, alertDialog, listCtl, placeDataList, selectorData, placeUpdateThread, updateRunnable);
        listCtl.setAdapter(adapter);

        alertDialog.show();
        // The adapter is notified only after the dialog is shown, the same order as in
        // showPhoneNumbersDialog.
        listCtl.getAdapter().notifyDataSetChanged();
    }

    /**
     * Synchronous version of the lookup in setCurrentLocation, run on the caller's thread. It
     * returns the resolved place, or null when no saved location exists, the encoding fails,
     * nothing is found, or the saved index is out of range.
     */
    public static LocationItemData getCurrentLocationItemData(int serviceRegion)
    {
        ArrayList<LocationItemData> locationList = new ArrayList<LocationItemData>();
        Address lastAddress = getLastAddress();
        String searchText;

        if(lastAddress == null)
        {
            //retrieve the saved location
            double latitude = JeeOPlusPreferences.getFloat(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_LATITUDE);
            double longitude = JeeOPlusPreferences.getFloat(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_LONGITUDE);

            //check if the latitude longitude are present
            if(latitude != 0 || longitude != 0)
            {
                //now frame the search text and search for the location
                searchText = JeeOPlusPreferences.getString(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_SEARCHTEXT);
                try
                {
                    searchText = URLEncoder.encode(searchText, "UTF-8");
                }
                catch (Exception e1)
                {
                    return null;
                }
                // Searches by the saved text only, with 0, 0 for the coordinates, and asks for up
                // to MAX_PLACE_RESULTS entries.
                ServiceRestaurant.getInstance().getLocationListData(serviceRegion, 0, 0, searchText, MAX_PLACE_RESULTS, locationList);
                //first remove any group locations
                String entityType;
                // Group entity types are dropped before indexing, so the saved index counts only
                // the non-group results.
                for(int i=locationList.size()-1; i>=0; i--)
                {
                    entityType = locationList.get(i).getEntityType();
                    if(ServiceRestaurant.isEntityTypeGroup(entityType))
                    {
                        locationList.remove(i);
                    }
                }
                //check whether there is a location present
                if(!locationList.isEmpty())
                {
                    //retrieve the last search index
                    int searchIndex = JeeOPlusPreferences.getInt(JeeOPlusPreferences.RESTAURANT_LAST_LOCATION_SEARCHINDEX);
                    // For example, a saved index of 1 with two remaining results returns the
                    // second; a saved index of 3 in that case returns null.
                    if(searchIndex < locationList.size())
                    {
                        return locationList.get(searchIndex);
                    }
                }
            }
        }
        else
        {
            //at first check for second line of address
            if(locationList.isEmpty() && (lastAddress.getAddressLine(1) != null))
            {
                try
                {
                    searchText = URLEncoder.encode(lastAddress.getAddressLine(1), "UTF-8");
                    ServiceRestaurant.getInstance().getLocationListData(serviceRegion, lastAddress.getLatitude(), lastAddress.getLongitude(), searchText, 1, locationList);
                }
                catch (Exception e)
                {
                }
            }
            //check for thorough fare
            if(locationList.isEmpty() && (lastAddress.getThoroughfare() != null))
            {
                try
                {
                    searchText = URLEncoder.encode(lastAddress.getThoroughfare(), "UTF-8");
                    ServiceRestaurant.getInstance().getLocationListData(serviceRegion, lastAddress.getLatitude(), lastAddress.getLongitude(), searchText, 1, locationList);
                }
                catch (Exception e)
                {
                }
            }
            //check for sublocality
            if(locationList.isEmpty() && (lastAddress.getSubLocality() != null))
            {
                try
                {
                    searchText = URLEncoder.encode(lastAddress.getSubLocality(), "UTF-8");
                    ServiceRestaurant.getInstance().getLocationListData(serviceRegion, lastAddress.getLatitude(), lastAddress.getLongitude(), searchText, 1, locationList);
                }
                catch (Exception e)
                {
                }
            }
            //check for locality
            if(locationList.isEmpty() && (lastAddress.getLocality() != null))
            {
                try
                {
                    searchText = URLEncoder.encode(lastAddress.getLocality(), "UTF-8");
                    ServiceRestaurant.getInstance().getLocationListData(serviceRegion, lastAddress.getLatitude(), lastAddress.getLongitude(), searchText, 1, locationList);
                }
                catch (Exception e)
                {
                }
            }
            //check whether there is a location present
            if(!locationList.isEmpty())
            {
                // Unlike setCurrentLocation, this path does not save the matched query back to
                // preferences.
                return locationList.get(0);
            }
        }
        return null;
    }

    /**
     * Serializable holder for one suggestion card. The collection builder fills the description
     * and the place count; the category and establishment builders leave those null and take their
     * image from a random restaurant's thumbnail.
     */
    public static class RestaurantSingleData implements Serializable
    {
        /**
         * Holds the id of the chosen collection, category or establishment, according to which
         * builder made the object.
         */
        public int mDataId;
        public String mImageUrl;
        public String mTitle;
        public String mDescription;
        public String mUrl;
        public String mLocation;
        public String mCountPlaces;
        public LocationItemData mLocationItemData;
        /**
         * The bare item name, while mTitle adds a localized prefix and the quoted name.
         */
        public String mItemTitle;
    }

    /**
     * Picks one random collection near the current place; it returns null when no place resolves,
     * the collection list is empty, or the chosen entry is null.
     */
    public static RestaurantSingleData getCollectionsSingleData()
    {
        RestaurantSingleData restaurantSingleData = null;
        int serviceRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
        LocationItemData locationItemData = getCurrentLocationItemData(serviceRegion);
        if(locationItemData != null)
        {
            ArrayList<CollectionRestaurantItemData> collectionsDetails = new ArrayList<CollectionRestaurantItemData>();
            // Requests up to 20 collections for the place's coordinates and city id.
            ServiceRestaurant.getInstance().getCollectionRestaurantListData(serviceRegion, locationItemData.getLatitude(), locationItemData.getLongitude(), locationItemData.getCityId(), 20, collectionsDetails);
            if(!collectionsDetails.isEmpty())
            {
                // Seeded with the current time in milliseconds, then nextInt(size) picks an index
                // from 0 to size-1; for five collections, that is 0 to 4.
                Random random = new Random(Calendar.getInstance().getTimeInMillis());
                int index = random.nextInt(collectionsDetails.size());
                CollectionRestaurantItemData collectionRestaurantItemData =  collectionsDetails.get(index);
                if(collectionRestaurantItemData != null)
                {
                    restaurantSingleData = new RestaurantSingleData();
                    restaurantSingleData.mLocationItemData = locationItemData;
                    restaurantSingleData.mDataId = collectionRestaurantItemData.getId();
                    restaurantSingleData.mItemTitle = collectionRestaurantItemData.getTitle();
                    // The title is the localized collections label followed by the collection
                    // title in double quotes.
                    restaurantSingleData.mTitle = JeeOPlusApplication.getInstance().getString(R.string.label_restaurant_collections) + " \"" + collectionRestaurantItemData.getTitle() + "\"";
                    restaurantSingleData.mDescription = collectionRestaurantItemData.getDescription();
                    restaurantSingleData.mLocation = JeeOPlusApplication.getInstance().getString(R.string.location) + ": " + locationItemData.getCityName();
                    restaurantSingleData.mImageUrl = collectionRestaurantItemData.getUrlImage();
                    // The count is rendered as the number followed by the localized places label,
                    // for example "12 " plus that label.
                    restaurantSingleData.mCountPlaces = Integer.toString(collectionRestaurantItemData.getCount()) + " " + JeeOPlusApplication.getInstance().getString(R.string.label_places);
                }
            }
        }
        return restaurantSingleData;
    }

    /**
     * Picks a random category, searches restaurants in it around the current place, and uses one
     * random result's thumbnail as the image; it returns null when any of these steps yields
     * nothing.
     */
    public static RestaurantSingleData getCategoriesSingleData()
    {
        RestaurantSingleData restaurantSingleData = null;
        int serviceRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
        LocationItemData locationItemData = getCurrentLocationItemData(serviceRegion);
        if(locationItemData != null)
        {
            // The category list is cached in a RestaurantSelectorData static, so it is fetched
            // only while that cache is empty and is reused on later calls.
            if(RestaurantSelectorData.getCategoryList().isEmpty())
            {
                //retrieve the category list
                ArrayList<CategoryItemData> categoriesDetails = new ArrayList<CategoryItemData>();
                ServiceRestaurant.getInstance().getCategoryListData(serviceRegion, categoriesDetails);
                if(categoriesDetails.isEmpty())
                {
                    // An empty fetch leaves the cache empty, so the next call tries the fetch
                    // again.
                    return restaurantSingleData;
                }
                RestaurantSelectorData.setCategoryList(categoriesDetails);
            }
            Random random = new Random(Calendar.getInstance().getTimeInMillis());
            // The cache is non-empty here, either from an earlier call or from the fetch just
            // made, so nextInt never receives zero.
            int index = random.nextInt(RestaurantSelectorData.getCategoryList().size());
            CategoryItemData categoryItemData =  RestaurantSelectorData.getCategoryList().get(index);
            if(categoryItemData != null)
            {
                ArrayList<RestaurantItemData> restaurantItemData = new ArrayList<RestaurantItemData>();
                ServiceDataBound serviceDataBound = new ServiceDataBound();
                // A fresh selector is built for this one search, so the user's own selector and
                // filter are not touched.
                RestaurantSelectorData selectorData = new RestaurantSelectorData(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT, serviceRegion);
                selectorData.setLocation(locationItemData);
                selectorData.setFilterCategoryId(categoryItemData.getId());
                // The bounds 0 to 10 limit the search to the first page of results.
                serviceDataBound.mStartId = 0;
                serviceDataBound.mEndId = 10;
                ServiceRestaurant.getInstance().getRestaurantSearchListData(serviceRegion, selectorData, true, restaurantItemData, serviceDataBound);
                if(!restaurantItemData.isEmpty())
                {
                    random = new Random(Calendar.getInstance().getTimeInMillis());
                    // A second random pick, this time among the restaurants found, chooses the
                    // thumbnail.
                    index = random.nextInt(restaurantItemData.size());
                    restaurantSingleData = new RestaurantSingleData();
                    restaurantSingleData.mLocationItemData = locationItemData;
                    restaurantSingleData.mDataId = categoryItemData.getId();
                    restaurantSingleData.mItemTitle = categoryItemData.getName();
                    restaurantSingleData.mTitle = JeeOPlusApplication.getInstance().getString(R.string.service_restaurant_search_categories) + " \"" + categoryItemData.getName() + "\"";
                    // Uses the location title here, where the collection builder uses the city
                    // name.
                    restaurantSingleData.mLocation = JeeOPlusApplication.getInstance().getString(R.string.location) + ": " + locationItemData.getTitle();
                    restaurantSingleData.mImageUrl = restaurantItemData.get(index).getUrlThumbnail();
                }
            }
        }
        return restaurantSingleData;
    }

    /**
     * Same flow as getCategoriesSingleData, but it picks an establishment type and searches with
     * it as the going-for id instead of a category filter.
     */
    public static RestaurantSingleData getEstablishmentSingleData()
    {
        RestaurantSingleData restaurantSingleData = null;
        int serviceRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
        LocationItemData locationItemData = getCurrentLocationItemData(serviceRegion);
        if(locationItemData != null)
        {
            // The establishment list is also cached in a static and fetched only while empty,
            // using the coordinates and city id of the place resolved on that first fetch.
            if(RestaurantSelectorData.getEstablishmentList().isEmpty())
            {
                //retrieve the establishment list
                ArrayList<EstablishmentItemData> establishmentsDetails = new ArrayList<EstablishmentItemData>();
                ServiceRestaurant.getInstance().getEstablishmentListData(serviceRegion, locationItemData.getLatitude(), locationItemData.getLongitude(), locationItemData.getCityId(), establishmentsDetails);
                if(establishmentsDetails.isEmpty())
                {
                    return restaurantSingleData;
                }
                RestaurantSelectorData.setEstablishmentList(establishmentsDetails);
            }

            Random random = new Random(Calendar.getInstance().getTimeInMillis());
            int index = random.nextInt(RestaurantSelectorData.getEstablishmentList().size());
            EstablishmentItemData establishmentItemData =  RestaurantSelectorData.getEstablishmentList().get(index);
            if(establishmentItemData != null)
            {
                ArrayList<RestaurantItemData> restaurantItemData = new ArrayList<RestaurantItemData>();
                ServiceDataBound serviceDataBound = new ServiceDataBound();
                RestaurantSelectorData selectorData = new RestaurantSelectorData(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_RESTAURANT, serviceRegion);
                selectorData.setLocation(locationItemData);
                // The establishment id is set as the going-for id, not as a filter category, which
                // is how this search differs from the category one.
                selectorData.setGoingForId(establishmentItemData.getId());
                serviceDataBound.mStartId = 0;
                serviceDataBound.mEndId = 10;
                ServiceRestaurant.getInstance().getRestaurantSearchListData(serviceRegion, selectorData, true, restaurantItemData, serviceDataBound);
                if(!restaurantItemData.isEmpty())
                {
                    random = new Random(Calendar.getInstance().getTimeInMillis());
                    index = random.nextInt(restaurantItemData.size());
                    restaurantSingleData = new RestaurantSingleData();
                    restaurantSingleData.mLocationItemData = locationItemData;
                    restaurantSingleData.mDataId = establishmentItemData.getId();
                    restaurantSingleData.mItemTitle = establishmentItemData.getName();
                    restaurantSingleData.mTitle = JeeOPlusApplication.getInstance().getString(R.string.service_restaurant_search_establishments) + " \"" + establishmentItemData.getName() + "\"";
                    restaurantSingleData.mLocation = JeeOPlusApplication.getInstance().getString(R.string.location) + ": " + locationItemData.getTitle();
                    // The image comes from a randomly chosen restaurant's thumbnail, so repeated
                    // calls can show different images for the same establishment.
                    restaurantSingleData.mImageUrl = restaurantItemData.get(index).getUrlThumbnail();
                }
            }
        }
        return restaurantSingleData;
    }

    /**
     * Reads the color from the application's resources, not from an activity theme, so every
     * caller gets the same color whatever screen it is on.
     */
    public static int getActionControlBackgroundColor()
    {
        return JeeOPlusApplication.getInstance().getResources().getColor(R.color.service_common_action_background_color);
    }
}
