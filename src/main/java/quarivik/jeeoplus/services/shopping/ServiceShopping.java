/*
 * Fetches shopping content for a singleton service over the JeeOPlusConnection and decodes it into
 * ServiceShoppingGridData lists. It also encodes a single product or book to base64 text for
 * sharing, and decodes such text back. getData sends an IQShopping request, then blocks on a
 * one-slot queue until another thread hands the reply to setData. The reply's base64 protobuf
 * payload is then dispatched by data type to one of four parsers, each appending to the caller's
 * list. A fair lock lets only one getData run at a time, and the first options reply is kept so
 * later requests for id "-1" skip the round trip; the stored region decides availability and the
 * main page address.
 */
package quarivik.jeeoplus.services.shopping;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.services.shopping.iq.IQShopping;

import org.jivesoftware.smack.packet.IQ;

public class ServiceShopping
{
    public static final int IMAGE_ELECTRONICS_ID = 1;
    public static final int IMAGE_FASHION_ID = 2;
    public static final int IMAGE_HOME_ID = 3;
    public static final int IMAGE_MORE_ID = 4;

    public static final String TYPE_BRAND = "brand";
    public static final String TYPE_PRICE = "price";
    public static final String TYPE_SIMILAR = "similar";
    public static final String TYPE_EXPLORE_BRAND = "explorebrand";

    public static final int LAYOUT_DATA = 0;
    public static final int LAYOUT_SCROLL_ID = 1;
    public static final int LAYOUT_LIST_ID = 2;
    public static final int LAYOUT_GRID_ID = 3;
    public static final int LAYOUT_IMAGE_ID = 4;

    /**
     * Only ids 1 through 4 are accepted; LAYOUT_DATA (0) and any other value return false, so for
     * example 5 or -1 is rejected.
     */
    public static boolean isSupportedLayout(int layoutId)
    {
        switch(layoutId)
        {
            case LAYOUT_SCROLL_ID:
            case LAYOUT_LIST_ID:
            case LAYOUT_GRID_ID:
            case LAYOUT_IMAGE_ID:
                return true;
            default:
                return false;
        }
    }

    public static final int MAX_PRODUCTS_FETCH_COUNT = 10;

    private static final String MAIN_PAGE_IN = "https://shopping.example/shopping/v1/main.json";
    private static final String MAIN_PAGE_US = "https://shopping.example/shopping_us/v1/main.json";

    /**
     * Created lazily by getInstance and cleared by reset; it also owns the cached options reply,
     * so dropping it forgets that cache.
     */
    private static ServiceShopping ourInstance = null;

    /**
     * Returns the same instance until reset is called, after which the next call builds a fresh
     * one with an empty queue and no cached options.
     */
    public static ServiceShopping getInstance()
    {
        if(ourInstance == null)
            ourInstance = new ServiceShopping();
        return ourInstance;
    }

    public static void reset()
    {
        ourInstance = null;
    }

    /**
     * Reads the stored service region on each call, so a changed preference takes effect
     * immediately; only region 1 counts as available, even though getMainPageUrl also maps region
     * 2.
     */
    public static boolean isAvailable()
    {
        int serviceRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
        return (serviceRegion == 1);
    }

    /**
     * Region 1 and region 2 each map to their own main page address; any other stored value yields
     * null, so callers must check for null.
     */
    public static String getMainPageUrl()
    {
        int serviceRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
        if(serviceRegion == 1)
            return MAIN_PAGE_IN;
        else if(serviceRegion == 2)
            return MAIN_PAGE_US;
        else
            return null;
    }

    /**
     * Holds at most one reply; with capacity 1, setData's offer drops a reply when one is already
     * waiting, which is why getData clears it before each send.
     */
    private ArrayBlockingQueue<IQData> mIQData = new ArrayBlockingQueue<>(1);
    /**
     * First options reply whose sequence id is "-1", kept for the life of this instance and reused
     * by getData for later "-1" requests.
     */
    private IQData mOptionsIQData = null;
    /**
     * Fair lock serialising getData callers in arrival order, so each waits for its own reply
     * without another caller clearing the queue mid-wait.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();

    /**
     * Paging state shared between caller and getData: the start and end ids are sent with each
     * request and replaced by those in the reply, so passing the same object back asks for the
     * following range.
     */
    public static class DataBound implements Serializable
    {
        public int mCount;
        public int mStartId;
        public int mEndId;
        public int mDataType;

        public DataBound()
        {
            reset();
        }

        public boolean isEmpty()
        {
            return (mCount == 0);
        }

        /**
         * Uses -2 as the marker for no ids and no type, the same value getData treats as a missing
         * data type in a reply.
         */
        public void reset()
        {
            mCount = 0;
            mStartId = -2;
            mEndId = -2;
            mDataType = -2;
        }
    }

    // Returns 5 on success, 1 on send error, 2 on timeout, 3 when no data, 4 on unexpected error
    public byte getData(int region, String dataId, List<ServiceShoppingGridData> dataList, DataBound dataBound)
    {
        try
        {
            // Held for the whole call, including the wait of up to 60 seconds below, so a second
            // caller blocks here until the first one returns.
            mLock.lock();
            // A cached options reply short-circuits the request: for dataId "-1" the list and
            // bound are filled from mOptionsIQData and no packet is sent. dataId must not be null,
            // since equals is called on it.
            if((dataId.equals("-1"))&&(null != mOptionsIQData))
            {
                processIQData(mOptionsIQData, dataList);
                dataBound.mDataType = mOptionsIQData.mDataType;
                dataBound.mCount = mOptionsIQData.mCount;
                dataBound.mStartId = mOptionsIQData.mStartId;
                dataBound.mEndId = mOptionsIQData.mEndId;
                return 5;
            }

            IQShopping iqShopping = new IQShopping();

            // The current start and end ids from the bound go into the request; after a reset both
            // are -2.
            iqShopping.setData(region, dataId, dataBound.mStartId, dataBound.mEndId);
            iqShopping.setType(IQ.Type.GET);
            // Every request uses the same fixed packet id, so replies cannot be told apart by id;
            // the lock and the queue clear keep just one request from this service in flight.
            iqShopping.setPacketID("JeeOPlusServiceShoppingInfo");

            try
            {
                // Discards any reply left over from an earlier, timed-out request before sending,
                // so the poll below does not pick up stale data.
                mIQData.clear();

                // Issue iq
                JeeOPlusConnection connection = JeeOPlusConnection.getInstance();
                connection.sendPacket(iqShopping);
            }
            catch (Exception ex)
            {
                // A send failure ends the call with 1 and leaves the list and the bound untouched.
                return 1;
            }

            // Wait for shopping data
            while(true)
            {
                try
                {
                    // Blocks up to 60 seconds for setData; a null result means nothing arrived and
                    // maps to 2.
                    IQData iqData = mIQData.poll(60L, TimeUnit.SECONDS);
                    if(null == iqData)
                        return 2;

                    // The type is copied before the count check, so a reply with count 0 still
                    // updates mDataType while mCount, mStartId and mEndId keep their previous
                    // values.
                    dataBound.mDataType = iqData.mDataType;

                    int count = iqData.mCount;
                    if(count == 0)
                        return 3;
                    else
                        dataBound.mCount = iqData.mCount;

                    dataBound.mStartId = iqData.mStartId;
                    dataBound.mEndId = iqData.mEndId;

                    // A reply that has a count but no sequence id, no payload or type -2 returns 3
                    // after the count and ids have already been written to the bound.
                    if((null == iqData.mDataSequenceId)||(iqData.mDataSequenceId.isEmpty())||
                       (null == iqData.mbase64Data)||(iqData.mbase64Data.isEmpty())||
                       (iqData.mDataType == -2))
                        return 3;

                    processIQData(iqData, dataList);

                    // Caches only the first options reply whose sequence id is "-1"; later ones
                    // are parsed but not stored. For example, a first request with dataId "-1"
                    // stores its reply, and the next such request takes the shortcut above.
                    if((iqData.mDataSequenceId.equals("-1"))&&(null == mOptionsIQData))
                        mOptionsIQData = iqData;

                    return 5;
                }
                catch (InterruptedException ex)
                {
                    // An interrupt restarts the poll with a fresh 60 second timeout instead of
                    // ending the call.
                    continue;
                }
                catch(Exception ex)
                {
                    // Any other failure is reported and falls through to return 4.
                    CoreApplication.trackException(ex);
                    break;
                }
            }

            return 4;
        }
        finally
        {
            // Released on every return path, including the cached shortcut and the early error
            // returns.
            mLock.unlock();
        }
    }

    /**
     * Hands a parsed reply to the waiting getData; if a reply is already queued, offer returns
     * false and this one is dropped.
     */
    public void setData(IQData iqData)
    {
        mIQData.offer(iqData);
    }

    /**
     * One decoded reply: a base64 protobuf payload plus its type, item count, sequence id and the
     * id range it covers.
     */
    public static class IQData
    {
        public int mDataType;
        public int mCount;
        public String mDataSequenceId;
        public String mbase64Data;
        public int mStartId;
        public int mEndId;

        public IQData(String dataSequenceId, String base64Data, int dataType, int count, int startId, int endId)
        {
            mDataSequenceId = dataSequenceId;
            mbase64Data = base64Data;
            mDataType = dataType;
            mCount = count;
            mStartId = startId;
            mEndId = endId;
        }
    }

    /**
     * The constructors of this and the other list-holding classes create empty lists, so callers
     * can add entries without null checks.
     */
    public static class OptionData implements Serializable
    {
        public String mDisplayName;
        public String mToolbarName;
        public int mImageId;
        public ArrayList<ItemData> mCategoryList;

        public OptionData()
        {
            mCategoryList = new ArrayList<>();
        }
    }

    public static class AdvertisementData implements Serializable
    {
        public String mUrl;
        public String mImageUrl;

        public AdvertisementData(String url, String imageUrl)
        {
            mUrl = url;
            mImageUrl = imageUrl;
        }
    }

    public static class ItemData implements Serializable
    {
        public ServiceShoppingGridData mData;
        public ArrayList<DetailItemData> mDetailItemList;
        public String mItemIds;
        public int mCount;
        public int mSharingStartId;
        public int mSharingEndId;
        public int mSharingDataId;

        public ItemData()
        {
            mDetailItemList = new ArrayList<>();
        }
    }

    public static class DetailItemData implements Serializable
    {
        public String mTitle;
        public String mType;
        public String mActionName;
        public String mActionIds;
        public int mLayoutId;
        public int mCount;
        public int mDisplayCount;
    }

    public static class DealsData implements Serializable
    {
        public String mTitle;
        public ArrayList<ItemData> mItemList;
        public String mActionIds;
        public String mActionName;
        public int mLayoutId;
        public int mBookCount;
        public int mBookDisplayCount;

        public DealsData()
        {
            mItemList = new ArrayList<>();
        }
    }

    // Data types: 1 options, 2 products, 3 books, 4 advertisement
    private void processIQData(IQData iqData, List<ServiceShoppingGridData> dataList)
    {
        // Dispatches by type; any value other than 1 to 4 appends nothing, and getData still
        // returns 5 for it unless the type is -2.
        if(iqData.mDataType == 1)
            processOptionsIQData(iqData, dataList);
        else if(iqData.mDataType == 4)
            processAdvertisementIQData(iqData, dataList);
        else if(iqData.mDataType == 2)
            processProductsIQData(iqData, dataList);
        else if(iqData.mDataType == 3)
            processBooksIQData(iqData, dataList);
    }

    /**
     * Result of decoding shared text: the region it was encoded with and a single item.
     */
    public static class SharingShoppingData implements Serializable
    {
        public int mRegion;
        public ServiceShoppingGridData mData;
    }

    /**
     * Reverses encodeProductData: base64 text to bytes, bytes to the protobuf message, then one
     * grid item through getProductsData. Any failure, such as bad base64 or a malformed message,
     * is tracked and gives null.
     */
    public static SharingShoppingData getProductsShoppingData(String text)
    {
        SharingShoppingData shoppingData;
        try
        {
            shoppingData = new SharingShoppingData();
            byte[] protoBytes = CoreHelper.fromBase64String(text, false);
            JeeOPlusShopping.SharingShoppingProductsData sharingShopping = JeeOPlusShopping.SharingShoppingProductsData.parseFrom(protoBytes);

            shoppingData.mRegion = sharingShopping.getRegion();
            shoppingData.mData = getProductsData(sharingShopping.getItemData());
        }
        catch(Exception ex)
        {
            CoreApplication.trackException(ex);
            shoppingData = null;
        }
        return shoppingData;
    }

    /**
     * Same steps as getProductsShoppingData, using the books message and getBooksData; null on any
     * failure.
     */
    public static SharingShoppingData getBooksShoppingData(String text)
    {
        SharingShoppingData shoppingData;
        try
        {
            shoppingData = new SharingShoppingData();
            byte[] protoBytes = CoreHelper.fromBase64String(text, false);
            JeeOPlusShopping.SharingShoppingBooksData sharingShopping = JeeOPlusShopping.SharingShoppingBooksData.parseFrom(protoBytes);

            shoppingData.mRegion = sharingShopping.getRegion();
            shoppingData.mData = getBooksData(sharingShopping.getItemData());
        }
        catch(Exception ex)
        {
            CoreApplication.trackException(ex);
            shoppingData = null;
        }
        return shoppingData;
    }

    /**
     * Builds a products message for one item and returns it as base64 text, or null if any step
     * fails.
     */
    public static String encodeProductData(int region, ServiceShoppingGridData data)
    {
        String text = null;

        try
        {
            JeeOPlusShopping.SharingShoppingProductsData.Builder shoppingDataBuilder = JeeOPlusShopping.SharingShoppingProductsData.newBuilder();
            JeeOPlusShopping.ShoppingProductsData.ItemData.Builder itemDataBuilder  = JeeOPlusShopping.ShoppingProductsData.ItemData.newBuilder();

            // The name goes in as UTF-8 bytes and is read back by getProductsData with the UTF-8
            // charset. The first seven fields are set without checks, so a null from any of these
            // getters makes the builder throw and the method return null.
            itemDataBuilder.setName(ByteString.copyFromUtf8(data.getLabel()));
            itemDataBuilder.setImageUrl(data.getImageUrl());
            itemDataBuilder.setUrl(data.getProductUrl());
            itemDataBuilder.setMake(data.getMake());
            itemDataBuilder.setModel(data.getModel());
            itemDataBuilder.setBasePrice(data.getBasePrice());
            itemDataBuilder.setSellingPrice(data.getSellingPrice());

            // The optional fields from here on are written only when present, so on decode
            // getProductsData's has checks leave them at the grid item's defaults.
            String thumbnailUrl = data.getThumbnailImageUrl();
            if((null != thumbnailUrl)&&(!thumbnailUrl.isEmpty()))
                itemDataBuilder.setUrlThumbnail(thumbnailUrl);

            String shippingCharges = data.getShippingCharges();
            if((null != shippingCharges)&&(!shippingCharges.isEmpty()))
                itemDataBuilder.setShippingCharges(shippingCharges);

            int discount = data.getDiscount();
            // A discount of 0 or less is left out; for example 0 is not written, so the decoded
            // item never has setDiscount called.
            if(discount > 0)
                itemDataBuilder.setDiscount(discount);

            String offer = data.getOffer();
            if((null != offer)&&(!offer.isEmpty()))
                itemDataBuilder.setOffer(offer);

            String attribute = data.getAttribute1();
            if((null != attribute)&&(!attribute.isEmpty()))
                itemDataBuilder.setAttribute1(attribute);

            attribute = data.getAttribute2();
            if((null != attribute)&&(!attribute.isEmpty()))
                itemDataBuilder.setAttribute2(attribute);

            attribute = data.getAttribute3();
            if((null != attribute)&&(!attribute.isEmpty()))
                itemDataBuilder.setAttribute3(attribute);

            attribute = data.getAttribute4();
            if((null != attribute)&&(!attribute.isEmpty()))
                itemDataBuilder.setAttribute4(attribute);

            String ean = data.getEAN();
            if((null != ean)&&(!ean.isEmpty()))
                itemDataBuilder.setEan(ean);

            shoppingDataBuilder.setRegion(region);
            shoppingDataBuilder.setItemData(itemDataBuilder.build());
            JeeOPlusShopping.SharingShoppingProductsData shoppingData = shoppingDataBuilder.build();
            ByteArrayOutputStream bos = null;

            // Serialises and encodes in its own try so the stream is closed in finally; an
            // exception from close itself reaches the outer catch.
            try
            {
                bos = new ByteArrayOutputStream();
                shoppingData.writeTo(bos);
                text = CoreHelper.toBase64String(bos.toByteArray(), false);
            }
            catch(Exception ex)
            {
                CoreApplication.trackException(ex);
            }
            finally
            {
                if(null != bos)
                    bos.close();
            }
        }
        catch(Exception ex)
        {
            CoreApplication.trackException(ex);
        }

        return text;
    }

    /**
     * Books counterpart of encodeProductData; here ISBN, EAN, condition and quantity are also
     * written without checks, so a null string among them also yields null.
     */
    public static String encodeBookData(int region, ServiceShoppingGridData data)
    {
        String text = null;

        try
        {
            JeeOPlusShopping.SharingShoppingBooksData.Builder shoppingDataBuilder = JeeOPlusShopping.SharingShoppingBooksData.newBuilder();
            JeeOPlusShopping.ShoppingBooksData.ItemData.Builder itemDataBuilder  = JeeOPlusShopping.ShoppingBooksData.ItemData.newBuilder();

            itemDataBuilder.setName(ByteString.copyFromUtf8(data.getLabel()));
            itemDataBuilder.setImageUrl(data.getImageUrl());
            itemDataBuilder.setUrl(data.getProductUrl());
            itemDataBuilder.setIsbn(data.getISBN());
            itemDataBuilder.setEan(data.getEAN());
            itemDataBuilder.setCondition(data.getCondition());
            itemDataBuilder.setQuantity(data.getQuantity());
            itemDataBuilder.setBasePrice(data.getBasePrice());
            itemDataBuilder.setSellingPrice(data.getSellingPrice());

            String thumbnailUrl = data.getThumbnailImageUrl();
            if((null != thumbnailUrl)&&(!thumbnailUrl.isEmpty()))
                itemDataBuilder.setUrlThumbnail(thumbnailUrl);

            int discount = data.getDiscount();
            if(discount > 0)
                itemDataBuilder.setDiscount(discount);

            String offer = data.getOffer();
            if((null != offer)&&(!offer.isEmpty()))
                itemDataBuilder.setOffer(offer);

            String author = data.getAuthor();
            if((null != author)&&(!author.isEmpty()))
                itemDataBuilder.setAuthor(author);

            String model = data.getModel();
            if((null != model)&&(!model.isEmpty()))
                itemDataBuilder.setModel(model);

            shoppingDataBuilder.setRegion(region);
            shoppingDataBuilder.setItemData(itemDataBuilder.build());
            JeeOPlusShopping.SharingShoppingBooksData shoppingData = shoppingDataBuilder.build();
            ByteArrayOutputStream bos = null;

            try
            {
                bos = new ByteArrayOutputStream();
                shoppingData.writeTo(bos);
                text = CoreHelper.toBase64String(bos.toByteArray(), false);
            }
            catch(Exception ex)
            {
                CoreApplication.trackException(ex);
            }
            finally
            {
                if(null != bos)
                    bos.close();
            }
        }
        catch(Exception ex)
        {
            CoreApplication.trackException(ex);
        }

        return text;
    }

    /**
     * Turns an options payload into one grid item per entry, each keyed by the entry's own id
     * instead of -1.
     */
    private void processOptionsIQData(IQData iqData, List<ServiceShoppingGridData> dataList)
    {
        try
        {
            byte[] protoBytes = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusShopping.ShoppingOptionsData protoData = JeeOPlusShopping.ShoppingOptionsData.parseFrom(protoBytes);

            for(int index = 0; index < protoData.getItemCount(); index++)
            {
                JeeOPlusShopping.ShoppingOptionsData.ItemData itemData = protoData.getItemData(index);
                ServiceShoppingGridData data = new ServiceShoppingGridData(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING, itemData.getId());
                if(itemData.hasName())
                    data.setLabel(itemData.getName());
                if(itemData.hasImage())
                {
                    // Image bytes are decoded to a Bitmap here; bytes that BitmapFactory cannot
                    // decode give a null bitmap instead of an exception.
                    byte[] buffer = itemData.getImage().toByteArray();
                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    data.setImage(imageBitmap);
                }
                if(itemData.hasDiscount())
                    data.setDiscount(itemData.getDiscount());
                if(itemData.hasImageUrl())
                    data.setImageUrl(itemData.getImageUrl());
                // The entry's count is stored as the item's quantity.
                if(itemData.hasCount())
                    data.setQuantity(itemData.getCount());

                // The message-level filter flag is copied onto every item.
                data.setFilter(protoData.getIsFilter());
                dataList.add(data);
            }
        }
        catch(Exception ex)
        {
            // A parse failure adds nothing, while a failure partway through the loop leaves the
            // items already added in the list.
            CoreApplication.trackException(ex);
        }
    }

    /**
     * An advertisement payload that parses yields exactly one item with id -1, even when none of
     * the optional fields is present.
     */
    private void processAdvertisementIQData(IQData iqData, List<ServiceShoppingGridData> dataList)
    {
        try
        {
            byte[] protoBytes = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusShopping.ShoppingAdvertisementData protoData = JeeOPlusShopping.ShoppingAdvertisementData.parseFrom(protoBytes);

            ServiceShoppingGridData data = new ServiceShoppingGridData(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING, -1);
            if(protoData.hasImageUrl())
                data.setImageUrl(protoData.getImageUrl());
            if(protoData.hasUrl())
                data.setProductUrl(protoData.getUrl());
            if(protoData.hasProductDescription())
                data.setAdvProductDescription(protoData.getProductDescription());
            if(protoData.hasOffer())
                data.setOffer(protoData.getOffer());
            dataList.add(data);
        }
        catch(Exception ex)
        {
            CoreApplication.trackException(ex);
        }
    }

    /**
     * One item per product entry, built by getProductsData, which the sharing decoder also uses.
     */
    private void processProductsIQData(IQData iqData, List<ServiceShoppingGridData> dataList)
    {
        try
        {
            byte[] protoBytes = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusShopping.ShoppingProductsData protoData = JeeOPlusShopping.ShoppingProductsData.parseFrom(protoBytes);

            for(int index = 0; index < protoData.getItemCount(); index++)
            {
                JeeOPlusShopping.ShoppingProductsData.ItemData itemData = protoData.getItemData(index);
                dataList.add(getProductsData(itemData));
            }
        }
        catch(Exception ex)
        {
            CoreApplication.trackException(ex);
        }
    }

    /**
     * Maps only the fields the entry has; every item gets id -1 and filter false.
     */
    private static ServiceShoppingGridData getProductsData(JeeOPlusShopping.ShoppingProductsData.ItemData itemData)
    {
        ServiceShoppingGridData data = new ServiceShoppingGridData(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING, -1);
        if(itemData.hasName())
        {
            String name;
            try
            {
                // The name field holds raw bytes; a decoding failure leaves an empty label instead
                // of dropping the item.
                name = new String(itemData.getName().toByteArray(), "UTF-8");
            }
            catch (Exception ex)
            {
                CoreApplication.trackException(ex);
                name = "";
            }

            data.setLabel(name);
        }
        if(itemData.hasImageUrl())
            data.setImageUrl(itemData.getImageUrl());
        if(itemData.hasUrlThumbnail())
            data.setThumbnailImageUrl(itemData.getUrlThumbnail());
        if(itemData.hasUrl())
            data.setProductUrl(itemData.getUrl());
        if(itemData.hasMake())
            data.setMake(itemData.getMake());
        if(itemData.hasModel())
            data.setModel(itemData.getModel());
        if(itemData.hasBasePrice())
            data.setBasePrice(itemData.getBasePrice());
        if(itemData.hasSellingPrice())
            data.setSellingPrice(itemData.getSellingPrice());
        if(itemData.hasShippingCharges())
            data.setShippingCharges(itemData.getShippingCharges());
        if(itemData.hasDiscount())
            data.setDiscount(itemData.getDiscount());
        if(itemData.hasOffer())
            data.setOffer(itemData.getOffer());
        if(itemData.hasAttribute1())
            data.setAttribute1(itemData.getAttribute1());
        if(itemData.hasAttribute2())
            data.setAttribute2(itemData.getAttribute2());
        if(itemData.hasAttribute3())
            data.setAttribute3(itemData.getAttribute3());
        if(itemData.hasAttribute4())
            data.setAttribute4(itemData.getAttribute4());
        if(itemData.hasEan())
            data.setEAN(itemData.getEan());
        if(itemData.hasDescription())
            data.setDescription(itemData.getDescription());

        data.setFilter(false);
        return data;
    }

    /**
     * Books counterpart of processProductsIQData, with the same partial-list behaviour on failure.
     */
    private void processBooksIQData(IQData iqData, List<ServiceShoppingGridData> dataList)
    {
        try
        {
            byte[] protoBytes = CoreHelper.fromBase64String(iqData.mbase64Data, false);
            JeeOPlusShopping.ShoppingBooksData protoData = JeeOPlusShopping.ShoppingBooksData.parseFrom(protoBytes);

            for(int index = 0; index < protoData.getItemCount(); index++)
            {
                JeeOPlusShopping.ShoppingBooksData.ItemData itemData = protoData.getItemData(index);
                dataList.add(getBooksData(itemData));
            }
        }
        catch(Exception ex)
        {
            CoreApplication.trackException(ex);
        }
    }

    /**
     * Like getProductsData but with book fields such as ISBN, condition, quantity and author;
     * items likewise get id -1 and filter false.
     */
    private static ServiceShoppingGridData getBooksData(JeeOPlusShopping.ShoppingBooksData.ItemData itemData)
    {
        ServiceShoppingGridData data = new ServiceShoppingGridData(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_SHOPPING, -1);
        if(itemData.hasName())
        {
            String name;
            try
            {
                name = new String(itemData.getName().toByteArray(), "UTF-8");
            }
            catch (Exception ex)
            {
                CoreApplication.trackException(ex);
                name = "";
            }

            data.setLabel(name);
        }
        if(itemData.hasImageUrl())
            data.setImageUrl(itemData.getImageUrl());
        if(itemData.hasUrlThumbnail())
            data.setThumbnailImageUrl(itemData.getUrlThumbnail());
        if(itemData.hasUrl())
            data.setProductUrl(itemData.getUrl());
        if(itemData.hasIsbn())
            data.setISBN(itemData.getIsbn());
        if(itemData.hasEan())
            data.setEAN(itemData.getEan());
        if(itemData.hasCondition())
            data.setCondition(itemData.getCondition());
        if(itemData.hasQuantity())
            data.setQuantity(itemData.getQuantity());
        if(itemData.hasBasePrice())
            data.setBasePrice(itemData.getBasePrice());
        if(itemData.hasSellingPrice())
            data.setSellingPrice(itemData.getSellingPrice());
        if(itemData.hasShippingCharges())
            data.setShippingCharges(itemData.getShippingCharges());
        if(itemData.hasDiscount())
            data.setDiscount(itemData.getDiscount());
        if(itemData.hasOffer())
            data.setOffer(itemData.getOffer());
        if(itemData.hasAuthor())
            data.setAuthor(itemData.getAuthor());
        if(itemData.hasModel())
            data.setModel(itemData.getModel());
        if(itemData.hasDescription())
            data.setDescription(itemData.getDescription());

        data.setFilter(false);
        return data;
    }
}
