/*
 * Mirrors an Uber booking screen between peers over pub/sub, with the fragment passed to the
 * constructor as the only shared state. Incoming payloads are parsed as protobuf BookingData or
 * UIStateData and pushed into that fragment through its pubsub setters. Outgoing changes are read
 * from the fragment, built into protobuf messages, encrypted through CoreHelper and published on a
 * new background thread for each call. A full booking snapshot is published under the
 * current-state id, while single UI actions go under the action-state id, tagged with a UISTATE id
 * that tells the receiver which optional fields to read. The static translate methods turn
 * received protobuf booking data back into the Java model objects.
 */
package quarivik.jeeoplus.services.taxi.uber;

import android.location.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;

import org.jivesoftware.smack.util.StringUtils;

public class ServiceUberPubSub extends JeeOPlusPubSub {
    /**
     * Values written into UIStateData's id field by the publishers and matched by handleUIState;
     * sender and receiver must agree on each number, or the message falls through every branch and
     * is ignored.
     */
    private static final int						UISTATE_MAPLOCATION_ID = 1;
    private static final int						UISTATE_CAR_SELECTEDINDEX_ID = 2;
    private static final int						UISTATE_BOOKINGSTATUS_SELECTEDINDEX_ID = 3;
    private static final int						UISTATE_CAR_DETAILSVISIBILITY_ID = 4;

    /**
     * Source of every outgoing value and target of every incoming one; the publish threads call
     * its getters from their own thread, and no method checks it for null.
     */
    private ServiceUberFragment  					mServiceUberFragment;


    /**
     * Uses Smack's parseName to keep only the local part of each JID, so JIDs whose local parts
     * are P and Q give "uberservice_P:Q"; swapping the arguments gives a different node name.
     */
    public static String getNodeName(String of_jid, String with_jid) {
        return "uberservice_" + StringUtils.parseName(of_jid) + ":" + StringUtils.parseName(with_jid); }

    /**
     * Same as the two-argument form plus "/" and additional_name, which is appended as is; a null
     * additional_name is concatenated as the text "null".
     */
    public static String getNodeName(String of_jid, String with_jid, String additional_name) {
        return "uberservice_" + StringUtils.parseName(of_jid) + ":" + StringUtils.parseName(with_jid) + "/" + additional_name;
    }

    /**
     * The base pub/sub manager is set up before the fragment is stored, so the fragment field is
     * still null while initPubSubManager runs.
     */
    public ServiceUberPubSub(ServiceUberFragment serviceUberFragment) {
        super.initPubSubManager();
        mServiceUberFragment = serviceUberFragment;
    }

    /**
     * Passes the base class's sharing-mode notification straight to the fragment.
     */
    @Override
    protected void handleSharingModeChanges() {
        mServiceUberFragment.handleSharingModeChanges();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Receiving messages
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    protected void handleWelcomeMessage(byte[] messageBytes) {
    }

    /**
     * Welcome and headline messages are accepted but change nothing; only current-state and
     * UI-state payloads reach the fragment.
     */
    @Override
    protected void handleHeadlineMessage(byte[] messageBytes) {
    }

    /**
     * The bytes go straight into parseFrom with no decryption step here, so they must already be
     * the serialized BookingData; the whole parsed object is handed to the fragment.
     */
    @Override
    protected void handleCurrentState(byte[] encryptedData) {
        try { // Unmarshall the State data
            JeeOPlusServiceUber.BookingData bookingData = JeeOPlusServiceUber.BookingData.parseFrom(encryptedData);
            mServiceUberFragment.pubsubSetCurrentState(bookingData);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Dispatches on the id; each branch runs only when every optional field it needs is present,
     * so an unknown id or a message missing a field is ignored without error.
     */
    @Override
    protected void handleUIState(byte[] encryptedData) {
        try { // Unmarshall the UIState data
            JeeOPlusServiceUber.UIStateData uiStateData = JeeOPlusServiceUber.UIStateData.parseFrom(encryptedData);
            int id = uiStateData.getId();
            // All four fields are required; buildMapLocationUIState leaves the address out when it
            // is null, so a map update sent with a null address is ignored here.
            if (id == UISTATE_MAPLOCATION_ID && uiStateData.hasLatitude() && uiStateData.hasLongitude() &&
                    uiStateData.hasAddress() && uiStateData.hasZoomLevel()) {
                mServiceUberFragment.pubsubSetMapLocation(uiStateData.getLatitude(), uiStateData.getLongitude(),
                        uiStateData.getAddress(), uiStateData.getZoomLevel());
            } else if (id == UISTATE_CAR_SELECTEDINDEX_ID && uiStateData.hasCarSelectedIndex()) {
                mServiceUberFragment.pubsubSetCarSelection(uiStateData.getCarSelectedIndex());
            } else if (id == UISTATE_BOOKINGSTATUS_SELECTEDINDEX_ID && uiStateData.hasBookingStatusSelectedIndex()) {
                mServiceUberFragment.pubsubSetBookingStatusSelection(uiStateData.getBookingStatusSelectedIndex());
            } else if (id == UISTATE_CAR_DETAILSVISIBILITY_ID && uiStateData.hasCarSelectedIndex() && uiStateData.hasCarDetailsIndex() && uiStateData.hasCarDetailsVisibility()) {
                // Only VISIBLE maps to true; INVISIBLE or any other enum value gives false, the
                // inverse of the mapping in buildCarDetailsUIState.
                boolean visibility = uiStateData.getCarDetailsVisibility() == JeeOPlusServiceUber.UIStateData.Visibility.VISIBLE ? true : false;
                mServiceUberFragment.pubsubSetCarDetailsVisibility(uiStateData.getCarSelectedIndex(), uiStateData.getCarDetailsIndex(), visibility);
            }
        } catch (Exception e) {
            // Parse errors and fragment exceptions end the call silently, as in
            // handleCurrentState.
            return;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Publishing messages encoded
    // ----------------------------------------------------------------------------------------------------------------
    public String getCurrentState() {
        // Encoded rather than encrypted form of the same snapshot getEncryptedCurrentState
        // produces; each call rebuilds it from the fragment, so two calls can differ if the
        // fragment changed in between.
        return CoreHelper.encodeProtoData(buildCurrentState());
    }

    public String getEncryptedCurrentState() {
        return CoreHelper.encryptProtoData(buildCurrentState());
    }

    /**
     * The snapshot is built inside the new thread, so it reflects the fragment when the thread
     * runs, not when this method was called; each call starts its own thread, so two quick calls
     * may publish in either order.
     */
    public void setCurrentState() {
        Thread publishThread = new Thread() {
            public void run() {
                String encryptedData = getEncryptedCurrentState();
                // A null result from encryptProtoData means nothing is published and no error is
                // reported.
                if (encryptedData != null) {
                    ServiceUberPubSub.super.publish(JeeOPlusPubSub.CURRENTSTATE_ID, JeeOPlusPubSub.NAMESPACE_PUBSUB_CURRENTSTATE, JeeOPlusPubSub.CURRENTSTATE_ID, encryptedData); } } };
        publishThread.start();
    }

    /**
     * Unlike the other publishers, the map values are captured as final arguments at call time
     * instead of being read from the fragment on the background thread.
     */
    public void setMapData(final double latitude, final double longitude, final String address, final int zoomLevel) {
        Thread publishThread = new Thread() {
            public void run() {
                // The UIStateData is built with the map-location id, encrypted, and published
                // under the action-state id and namespace; nothing is sent if encryption returns
                // null.
                String encryptedData = CoreHelper.encryptProtoData(buildMapLocationUIState(UISTATE_MAPLOCATION_ID, latitude, longitude, address, zoomLevel));
                if (encryptedData != null) {
                    ServiceUberPubSub.super.publish(JeeOPlusPubSub.ACTIONSTATE_ID, JeeOPlusPubSub.NAMESPACE_PUBSUB_ACTIONSTATE, JeeOPlusPubSub.ACTIONSTATE_ID, encryptedData); } } };
        publishThread.start();
    }

    /**
     * The selected product index is read from the fragment when the thread runs, not when this
     * method is called.
     */
    public void setCarSelectedIndex() {
        Thread publishThread = new Thread() {
            public void run() {
                String encryptedData = CoreHelper.encryptProtoData(buildCarSelectionUIState(UISTATE_CAR_SELECTEDINDEX_ID, mServiceUberFragment.getProductDetailsSelectedIndex()));
                if (encryptedData != null) {
                    ServiceUberPubSub.super.publish(JeeOPlusPubSub.ACTIONSTATE_ID, JeeOPlusPubSub.NAMESPACE_PUBSUB_ACTIONSTATE, JeeOPlusPubSub.ACTIONSTATE_ID, encryptedData); } } };
        publishThread.start();
    }

    /**
     * Same pattern as setCarSelectedIndex, but reading the booking-status selection and tagging it
     * with the booking-status id.
     */
    public void setBookingStatusSelectedIndex() {
        Thread publishThread = new Thread() {
            public void run() {
                String encryptedData = CoreHelper.encryptProtoData(buildBookingStatusSelectionUIState(UISTATE_BOOKINGSTATUS_SELECTEDINDEX_ID, mServiceUberFragment.getBookingStatusSelectedIndex()));
                if (encryptedData != null) {
                    ServiceUberPubSub.super.publish(JeeOPlusPubSub.ACTIONSTATE_ID, JeeOPlusPubSub.NAMESPACE_PUBSUB_ACTIONSTATE, JeeOPlusPubSub.ACTIONSTATE_ID, encryptedData); } } };
        publishThread.start();
    }

    /**
     * The car index comes from the fragment's current product selection, while the details index
     * and visibility come from the caller.
     */
    public String getCarDetailsVisibilityData(int detailsIndex, boolean visibility) {
        return CoreHelper.encodeProtoData(buildCarDetailsUIState(UISTATE_CAR_DETAILSVISIBILITY_ID, mServiceUberFragment.getProductDetailsSelectedIndex(), detailsIndex, visibility));
    }

    public String getEncryptedCarDetailsVisibilityData(int detailsIndex, boolean visibility) {
        return CoreHelper.encryptProtoData(buildCarDetailsUIState(UISTATE_CAR_DETAILSVISIBILITY_ID, mServiceUberFragment.getProductDetailsSelectedIndex(), detailsIndex, visibility));
    }

    /**
     * Publishes the encrypted car-details message on its own thread; the product selection is read
     * when that thread runs, so a selection change in between is what gets sent.
     */
    public void setCarDetailsVisibility(final int detailsIndex, final boolean visibility) {
        Thread publishThread = new Thread() {
            public void run() {
                String encryptedData = getEncryptedCarDetailsVisibilityData(detailsIndex, visibility);
                if (encryptedData != null) {
                    ServiceUberPubSub.super.publish(JeeOPlusPubSub.ACTIONSTATE_ID, JeeOPlusPubSub.NAMESPACE_PUBSUB_ACTIONSTATE, JeeOPlusPubSub.ACTIONSTATE_ID, encryptedData); } } };
        publishThread.start();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Create UIState data objects
    // ----------------------------------------------------------------------------------------------------------------
    private JeeOPlusServiceUber.UIStateData buildMapLocationUIState(int stateId, double latitude, double longitude, String address, int zoomLevel) {
        // Id, coordinates and zoom are always set; only the address is optional, which matters
        // because the receiver demands all four.
        JeeOPlusServiceUber.UIStateData.Builder uiStateDataBuilder = JeeOPlusServiceUber.UIStateData.newBuilder()
                .setId(stateId).setLatitude(latitude).setLongitude(longitude).setZoomLevel(zoomLevel);
        // Generated protobuf setters throw NullPointerException on null, so nullable strings are
        // set only when present.
        if (address != null) { uiStateDataBuilder.setAddress(address); }
        return uiStateDataBuilder.build(); }

    private JeeOPlusServiceUber.UIStateData buildCarSelectionUIState(int id, int selectedProductIndex) {
        // Sets only the id and the product index; the receiver requires the car index for this id.
        JeeOPlusServiceUber.UIStateData.Builder uiStateDataBuilder = JeeOPlusServiceUber.UIStateData.newBuilder()
                .setId(id).setCarSelectedIndex(selectedProductIndex);
        return uiStateDataBuilder.build();
    }

    private JeeOPlusServiceUber.UIStateData buildBookingStatusSelectionUIState(int id, int selectedProductIndex) {
        // The parameter named selectedProductIndex carries the booking-status selection here and
        // lands in the booking-status field.
        JeeOPlusServiceUber.UIStateData.Builder uiStateDataBuilder = JeeOPlusServiceUber.UIStateData.newBuilder()
                .setId(id).setBookingStatusSelectedIndex(selectedProductIndex);
        return uiStateDataBuilder.build();
    }

    private JeeOPlusServiceUber.UIStateData buildCarDetailsUIState(int id, int selectedProductIndex, int detailsIndex, boolean visibility) {
        // true becomes VISIBLE and false becomes INVISIBLE, so the flag always crosses as one of
        // those two enum values.
        JeeOPlusServiceUber.UIStateData.Builder uiStateDataBuilder = JeeOPlusServiceUber.UIStateData.newBuilder()
                .setId(id).setCarSelectedIndex(selectedProductIndex).setCarDetailsIndex(detailsIndex).setCarDetailsVisibility(visibility ?
                        JeeOPlusServiceUber.UIStateData.Visibility.VISIBLE : JeeOPlusServiceUber.UIStateData.Visibility.INVISIBLE);
        return uiStateDataBuilder.build();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Create BookingData object
    // ----------------------------------------------------------------------------------------------------------------
    private JeeOPlusServiceUber.BookingData buildCurrentState() {
        // createBookingData may be null and is then left out, but the two lists and the error data
        // are used without a null check and must be non-null.
        CreateBookingData createBookingData = mServiceUberFragment.getCreateBookingData();
        List<BookingStatusData> bookingStatusDataList = mServiceUberFragment.getBookingStatusData();
        List<ProductDetails> productDetailsList = mServiceUberFragment.getProductDetails();
        // The option, page and both selection indexes are always written; the nested parts below
        // are added only as present.
        JeeOPlusServiceUber.BookingData.Builder bookingDataBuilder = JeeOPlusServiceUber.BookingData.newBuilder();
        bookingDataBuilder.setOptionId(mServiceUberFragment.getOption());
        bookingDataBuilder.setCurrentPageId(mServiceUberFragment.getCurrentPageId());
        ErrorCodeData errorCodeData = mServiceUberFragment.getErrorCodeData();
        // Error code and description are written only when the error data reports them, so a
        // receiver can tell "no error" from an empty value.
        if (errorCodeData.hasErrorCode()) { bookingDataBuilder.setErrorCode(errorCodeData.mErrorCode); }
        if (errorCodeData.hasErrorDescription()) { bookingDataBuilder.setErrorDescription(errorCodeData.mErrorDescription); }
        bookingDataBuilder.setBookingStatusSelectedIndex(mServiceUberFragment.getBookingStatusSelectedIndex());
        bookingDataBuilder.setProductDetailsSelectedIndex(mServiceUberFragment.getProductDetailsSelectedIndex());
        // With no booking in progress the message simply has no create-booking part.
        if (createBookingData != null) { setCreateBookingData(bookingDataBuilder, createBookingData); }
        // Status entries are numbered by list position; products carry no index and are reordered
        // by base price on receipt.
        setBookingStatusDataList(bookingDataBuilder, bookingStatusDataList);
        setProductDetailsList(bookingDataBuilder, productDetailsList);
        return bookingDataBuilder.build();
    }

    /**
     * Coordinates are written only when an address object exists; zoom is always written; every
     * reference field is copied only when non-null because the protobuf setters reject null.
     */
    private void setCreateBookingData(JeeOPlusServiceUber.BookingData.Builder owner, CreateBookingData createBookingData) {
        JeeOPlusServiceUber.BookingData.CreateBookingData.Builder builder = JeeOPlusServiceUber.BookingData.CreateBookingData.newBuilder();
        if (createBookingData.mAddress != null) {
            builder.setLatitude(createBookingData.mAddress.mLatitude);
            builder.setLongitude(createBookingData.mAddress.mLongitude);
            // The address text is optional even when coordinates are present, but
            // translateCreateBookingData rebuilds an address only when all three arrive.
            if (createBookingData.mAddress.mAddress != null) { builder.setAddress(createBookingData.mAddress.mAddress); } }
        builder.setZoomLevel(createBookingData.mZoomLevel);
        if (createBookingData.mProductId != null) { builder.setProductId(createBookingData.mProductId); }
        if (createBookingData.mProductName != null) { builder.setProductName(createBookingData.mProductName); }
        if (createBookingData.mSurgeFactor != null) { builder.setSurgeFactor(createBookingData.mSurgeFactor); }
        if (createBookingData.mRequestId != null) { builder.setRequestId(createBookingData.mRequestId); }
        if (createBookingData.mETAInMts != null) { builder.setEtaInMts(createBookingData.mETAInMts); }
        if (createBookingData.mSurgeConfirmationUrl != null) { builder.setSurgeConfirmationUrl(createBookingData.mSurgeConfirmationUrl); }
        if (createBookingData.mSurgeConfirmationId != null) { builder.setSurgeConfirmationId(createBookingData.mSurgeConfirmationId); }
        owner.setCreateBookingData(builder.build());
    }

    private void setBookingStatusDataList(JeeOPlusServiceUber.BookingData.Builder owner, List<BookingStatusData> bookingStatusDataList) {
        // Numbering starts at 0 and rises by one per entry, so the first status is 0, the second
        // 1, and so on; the receiver keys on this number.
        int index = 0;
        for (BookingStatusData data : bookingStatusDataList) {
            JeeOPlusServiceUber.BookingData.BookingStatusData.Builder builder = JeeOPlusServiceUber.BookingData.BookingStatusData.newBuilder();
            builder.setIndex(index);
            if (data.mRequestId != null) { builder.setRequestId(data.mRequestId); }
            if (data.mStatus != null) { builder.setStatus(data.mStatus); }
            if (data.mETAInMts != null) { builder.setEtaInMts(data.mETAInMts); }
            if (data.mSurgeFactor != null) { builder.setSurgeFactor(data.mSurgeFactor); }
            if (data.mVehicleMake != null) { builder.setVehicleMake(data.mVehicleMake); }
            if (data.mVehicleModel != null) { builder.setVehicleModel(data.mVehicleModel); }
            if (data.mVehicleNumberPlate != null) { builder.setVehicleNumberPlate(data.mVehicleNumberPlate); }
            if (data.mVehiclePictureUrl != null) { builder.setVehiclePictureUrl(data.mVehiclePictureUrl); }
            if (data.mDriverName != null) { builder.setDriverName(data.mDriverName); }
            if (data.mDriverPhoneNumber != null) { builder.setDriverPhoneNumber(data.mDriverPhoneNumber); }
            if (data.mDriverRating != null) { builder.setDriverRating(data.mDriverRating); }
            if (data.mDriverPictureUrl != null) { builder.setDriverPictureUrl(data.mDriverPictureUrl); }
            if (data.mVehicleLatitude != null) { builder.setVehicleLatitude(data.mVehicleLatitude); }
            if (data.mVehicleLongitude != null) { builder.setVehicleLongitude(data.mVehicleLongitude); }
            if (data.mVehicleBearing != null) { builder.setVehicleBearing(data.mVehicleBearing); }
            if (data.mPickupLatitude != null) { builder.setPickupLatitude(data.mPickupLatitude); }
            if (data.mPickupLongitude != null) { builder.setPickupLongitude(data.mPickupLongitude); }
            owner.addBookingStatusData(builder.build());
            index++;
        }
    }

    /**
     * Numeric fields are always written, so zero crosses as a real value; only the reference
     * fields are checked for null.
     */
    private void setProductDetailsList(JeeOPlusServiceUber.BookingData.Builder owner, List<ProductDetails> productDetailsList) {
        for (ProductDetails data : productDetailsList) {
            JeeOPlusServiceUber.BookingData.ProductDetails.Builder builder = JeeOPlusServiceUber.BookingData.ProductDetails.newBuilder();
            builder.setCapacity(data.mCapacity);
            if (data.mId != null) { builder.setId(data.mId); }
            if (data.mImageUrl != null) { builder.setImageUrl(data.mImageUrl); }
            if (data.mName != null) { builder.setName(data.mName); }
            if (data.mDescription != null) { builder.setDescription(data.mDescription); }
            builder.setCostPerMinute(data.mCostPerMinute);
            if (data.mDistanceUnit != null) { builder.setDistanceUnit(data.mDistanceUnit); }
            builder.setMinimumCost(data.mMinimumCost);
            builder.setCostPerDistance(data.mCostPerDistance);
            builder.setBasePrice(data.mBasePrice);
            builder.setCancellationFee(data.mCancellationFee);
            if (data.mCurrencyCode != null) { builder.setCurrencyCode(data.mCurrencyCode); }
            builder.setTimeEstimateMts(data.mTimeEstimateMts);
            builder.setSurgeFactor(data.mSurgeFactor);
            // Products are appended in the fragment's list order.
            owner.addProductDetails(builder.build());
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Translate BookingData object (protobuf -> Java)
    // ----------------------------------------------------------------------------------------------------------------
    public static CreateBookingData translateCreateBookingData(JeeOPlusServiceUber.BookingData.CreateBookingData data) {
        // Fields missing from the message keep whatever CreateBookingData's constructor leaves.
        CreateBookingData resultData = new CreateBookingData();
        // An address is rebuilt only when latitude, longitude and text are all present; a sender
        // with coordinates but a null address string therefore yields no address here at all.
        if (data.hasLatitude() && data.hasLongitude() && data.hasAddress()) {
            Address address = new Address(Locale.ENGLISH);
            address.setLatitude(data.getLatitude());
            address.setLongitude(data.getLongitude());
            address.setAddressLine(0, data.getAddress());
            resultData.mAddress = new JeeOPlusAddressData(data.getLatitude(), data.getLongitude(), address);
        }
        // Each field is copied only when its has-check passes; fields that are absent keep their
        // defaults.
        if (data.hasZoomLevel()) { resultData.mZoomLevel = data.getZoomLevel(); }
        if (data.hasProductId()) { resultData.mProductId = data.getProductId(); }
        if (data.hasProductName()) { resultData.mProductName = data.getProductName(); }
        if (data.hasSurgeFactor()) { resultData.mSurgeFactor = data.getSurgeFactor(); }
        if (data.hasRequestId()) { resultData.mRequestId = data.getRequestId(); }
        if (data.hasEtaInMts()) { resultData.mETAInMts = data.getEtaInMts(); }
        if (data.hasSurgeConfirmationUrl()) { resultData.mSurgeConfirmationUrl = data.getSurgeConfirmationUrl(); }
        if (data.hasSurgeConfirmationId()) { resultData.mSurgeConfirmationId = data.getSurgeConfirmationId(); }
        return resultData;
    }

    public static ArrayList<BookingStatusData> translateBookingStatusData(List<JeeOPlusServiceUber.BookingData.BookingStatusData> dataList) {
        // Entries are keyed by their index, so two entries with the same index leave only the
        // later one.
        HashMap<Integer, BookingStatusData> bookingStatusMap = new HashMap<Integer, BookingStatusData>();
        for (JeeOPlusServiceUber.BookingData.BookingStatusData data : dataList) {
            // Each absent field keeps the default of a new BookingStatusData.
            BookingStatusData resultData = new BookingStatusData();
            if (data.hasRequestId()) { resultData.mRequestId = data.getRequestId(); }
            if (data.hasStatus()) { resultData.mStatus = data.getStatus(); }
            if (data.hasEtaInMts()) { resultData.mETAInMts = data.getEtaInMts(); }
            if (data.hasSurgeFactor()) { resultData.mSurgeFactor = data.getSurgeFactor(); }
            if (data.hasVehicleMake()) { resultData.mVehicleMake = data.getVehicleMake(); }
            if (data.hasVehicleModel()) { resultData.mVehicleModel = data.getVehicleModel(); }
            if (data.hasVehicleNumberPlate()) { resultData.mVehicleNumberPlate = data.getVehicleNumberPlate(); }
            if (data.hasVehiclePictureUrl()) { resultData.mVehiclePictureUrl = data.getVehiclePictureUrl(); }
            if (data.hasDriverName()) { resultData.mDriverName = data.getDriverName(); }
            if (data.hasDriverPhoneNumber()) { resultData.mDriverPhoneNumber = data.getDriverPhoneNumber(); }
            if (data.hasDriverRating()) { resultData.mDriverRating = data.getDriverRating(); }
            if (data.hasDriverPictureUrl()) { resultData.mDriverPictureUrl = data.getDriverPictureUrl(); }
            if (data.hasVehicleLatitude()) { resultData.mVehicleLatitude = data.getVehicleLatitude(); }
            if (data.hasVehicleLongitude()) { resultData.mVehicleLongitude = data.getVehicleLongitude(); }
            if (data.hasVehicleBearing()) { resultData.mVehicleBearing = data.getVehicleBearing(); }
            if (data.hasPickupLatitude()) { resultData.mPickupLatitude = data.getPickupLatitude(); }
            if (data.hasPickupLongitude()) { resultData.mPickupLongitude = data.getPickupLongitude(); }
            // The index read here is the position number assigned in setBookingStatusDataList.
            bookingStatusMap.put(data.getIndex(), resultData);
        }
        ArrayList<BookingStatusData> bookingStatusList = new ArrayList<BookingStatusData>();
        // The list order is the HashMap's iteration order, which the HashMap contract does not tie
        // to the index values.
        bookingStatusList.addAll(bookingStatusMap.values());
        return bookingStatusList;
    }

    public static ArrayList<ProductDetails> translateProductDetailsData(List<JeeOPlusServiceUber.BookingData.ProductDetails> dataList) {
        // Products are collected in received order first and then sorted, so the returned order
        // depends only on base price and the stable sort.
        ArrayList<ProductDetails> sortedList = new ArrayList<ProductDetails>();
        for (JeeOPlusServiceUber.BookingData.ProductDetails data : dataList) {
            ProductDetails resultData = new ProductDetails();
            if (data.hasCapacity()) { resultData.mCapacity = data.getCapacity(); }
            if (data.hasId()) { resultData.mId = data.getId(); }
            if (data.hasImageUrl()) { resultData.mImageUrl = data.getImageUrl(); }
            if (data.hasName()) { resultData.mName = data.getName(); }
            if (data.hasDescription()) { resultData.mDescription = data.getDescription(); }
            if (data.hasCostPerMinute()) { resultData.mCostPerMinute = data.getCostPerMinute(); }
            if (data.hasDistanceUnit()) { resultData.mDistanceUnit = data.getDistanceUnit(); }
            if (data.hasMinimumCost()) { resultData.mMinimumCost = data.getMinimumCost(); }
            if (data.hasCostPerDistance()) { resultData.mCostPerDistance = data.getCostPerDistance(); }
            if (data.hasBasePrice()) { resultData.mBasePrice = data.getBasePrice(); }
            if (data.hasCancellationFee()) { resultData.mCancellationFee = data.getCancellationFee(); }
            if (data.hasCurrencyCode()) { resultData.mCurrencyCode = data.getCurrencyCode(); }
            if (data.hasTimeEstimateMts()) { resultData.mTimeEstimateMts = data.getTimeEstimateMts(); }
            if (data.hasSurgeFactor()) { resultData.mSurgeFactor = data.getSurgeFactor(); }
            // Every received product is kept, including ones with no fields set.
            sortedList.add(resultData);
        }
        // Sorts by base price, lowest first; Collections.sort is stable, so equal prices keep
        // their received order, e.g. prices 5, 2, 5 come out as 2, then the first 5, then the
        // second 5.
        Collections.sort(sortedList, new Comparator<ProductDetails>() {
            @Override
            public int compare(ProductDetails productDetails, ProductDetails productDetails2) {
                // Returns -1, 1 or 0 from two direct comparisons, so ties report 0 and leave the
                // stable order unchanged.
                return productDetails.mBasePrice < productDetails2.mBasePrice ? -1 : (productDetails.mBasePrice > productDetails2.mBasePrice ? 1 : 0);
            }
        });
        return sortedList;
    }
}
