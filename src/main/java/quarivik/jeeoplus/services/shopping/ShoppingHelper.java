/*
 * Static helpers for the shopping screens. The fetch methods write a row range into the caller's
 * DataBound and call ServiceShopping.getInstance().getData, which fills a list. A status of 5 with
 * a non-empty list counts as success; anything else yields null. The view helpers fill book and
 * product detail dialogs, attach or detach listeners on recycled views, and open a shopping URL in
 * WebViewActivity. getSharingCurrentState rebuilds the page stack from a comma-separated query,
 * checks every level against fetched data, encodes it and creates a pubsub node for sharing.
 */
package quarivik.jeeoplus.services.shopping;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.WebViewActivity;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.services.shopping.data.DetailData;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;

/**
 * Has only static members, and being abstract it cannot be instantiated directly.
 */
public abstract class ShoppingHelper{
	/**
	 * Asks for one randomly chosen row out of itemData.mCount by setting start and end to the same
	 * index. mCount must be above zero, or nextInt throws IllegalArgumentException; with mCount 10
	 * the index is 0 to 9.
	 */
	public static ServiceShoppingGridData fetchItemData(int regionCode,ServiceShopping.ItemData itemData, ServiceShopping.DataBound dataBound){
		byte status;
		ArrayList<ServiceShoppingGridData> items = new ArrayList<>();
		ServiceShoppingGridData fetchedItem = null;
		int selection;
		// Seeded from the current time in milliseconds, so two calls in the same millisecond pick
		// the same index.
		Random random = new Random(Calendar.getInstance().getTimeInMillis());
		selection = random.nextInt(itemData.mCount);

		dataBound.mStartId = selection;
		dataBound.mEndId = selection;
		dataBound.mCount = itemData.mCount;
		// The caller's dataBound is passed on, so the range written above stays visible to the
		// caller after the call.
		status = ServiceShopping.getInstance().getData(regionCode,itemData.mItemIds,items,dataBound);

		// Status 5 is the value every fetch in this class treats as success; only the first
		// returned item is used.
		if(status == 5 && !items.isEmpty())
			fetchedItem = items.get(0);

		return fetchedItem;
	}

	/**
	 * Unlike the random overload, this keeps whatever range the caller already put in dataBound.
	 */
	public static ArrayList<ServiceShoppingGridData> fetchItemData(int regionCode,String itemIds, ServiceShopping.DataBound dataBound){
		byte status;
		ArrayList<ServiceShoppingGridData> items = new ArrayList<>();

		status = ServiceShopping.getInstance().getData(regionCode,itemIds,items,dataBound);
		if(status != 5 || items.isEmpty())
			items = null;

		return items;
	}

	/**
	 * Picks a random window of mBookDisplayCount rows, shifted back so it ends inside mBookCount.
	 * With count 20 and display 5, a draw of 18 becomes 15 and the range is 15 to 19. mBookCount
	 * must be above zero for nextInt.
	 */
	public static ArrayList<ServiceShoppingGridData> fetchBookMagazineData(int regionCode,ServiceShopping.DealsData bookMagData, ServiceShopping.DataBound dataBound) {
		byte status;
		ArrayList<ServiceShoppingGridData> items = new ArrayList<>();
		int selection;
		Random random = new Random(Calendar.getInstance().getTimeInMillis());

		selection = random.nextInt(bookMagData.mBookCount);
		if(selection + bookMagData.mBookDisplayCount > bookMagData.mBookCount) {
			selection = bookMagData.mBookCount - bookMagData.mBookDisplayCount;
			// When the display count exceeds the total, the start is held at 0 rather than going
			// negative.
			if(selection < 0)
				selection = 0;
		}

		dataBound.mStartId = selection;
		dataBound.mEndId = selection + bookMagData.mBookDisplayCount - 1;
		status = ServiceShopping.getInstance().getData(regionCode,bookMagData.mActionIds,items,dataBound);
		if (status != 5 || items.isEmpty())
			items = null;

		return items;
	}

	public static ArrayList<ServiceShoppingGridData> fetchExploreData(int regionCode,ServiceShopping.DetailItemData exploreData,int id,ServiceShopping.DataBound dataBound) {
		byte status;
		ArrayList<ServiceShoppingGridData> items = new ArrayList<>();

		// The range always starts at 1. With mDisplayCount 6 it is 1 to 5, which is five rows.
		dataBound.mStartId = 1;
		dataBound.mEndId = exploreData.mDisplayCount - 1;
		// The extra id is appended as one more comma-separated field of the query.
		status = ServiceShopping.getInstance().getData(regionCode,exploreData.mActionIds + "," + id,items,dataBound);
		if (status != 5 || items.isEmpty())
			items = null;

		return items;
	}

	/**
	 * Uses the same clamped random window as fetchBookMagazineData, but with mCount and
	 * mDisplayCount. mCount must be above zero.
	 */
	public static ArrayList<ServiceShoppingGridData> fetchSimilarData(int regionCode,ServiceShopping.DetailItemData similarData,ServiceShopping.DataBound dataBound) {
		byte status;
		ArrayList<ServiceShoppingGridData> similarItems = new ArrayList<>();

		int selection;
		Random random = new Random(Calendar.getInstance().getTimeInMillis());

		selection = random.nextInt(similarData.mCount);
		if(selection + similarData.mDisplayCount > similarData.mCount) {
			selection = similarData.mCount - similarData.mDisplayCount;
			if(selection < 0)
				selection = 0;
		}

		dataBound.mStartId = selection;
		dataBound.mEndId = selection + similarData.mDisplayCount - 1;
		status = ServiceShopping.getInstance().getData(regionCode,similarData.mActionIds, similarItems, dataBound);
		if(status != 5 || similarItems.isEmpty())
			similarItems = null;

		return similarItems;
	}

	public static ArrayList<ServiceShoppingGridData> fetchFilterData(int regionCode,String itemIds,ServiceShopping.DataBound dataBound){
		byte status;
		ArrayList<ServiceShoppingGridData> items = new ArrayList<>();

		// Uses the same -2 start and end pair that getSharingCurrentState writes for its
		// intermediate pages.
		dataBound.mStartId = -2;
		dataBound.mEndId = -2;
		status = ServiceShopping.getInstance().getData(regionCode,itemIds,items,dataBound);
		if(status != 5 || items.isEmpty())
			items = null;

		return items;
	}

	/**
	 * object must implement OnClickListener and OnTouchListener, and also OnLongClickListener when
	 * actionLocked is false; otherwise the casts throw ClassCastException. The holder goes into
	 * the tag so a listener handed the view can reach it through getTag.
	 */
	public static void setProperties(Object object,View viewCtl,RecyclerView.ViewHolder viewHolder,boolean actionLocked){
		viewCtl.setOnClickListener((View.OnClickListener)object);
		viewCtl.setOnTouchListener((View.OnTouchListener)object);
		viewCtl.setTag(viewHolder);
		// When actionLocked is true, any long-click listener already on the view stays in place.
		// resetProperties is what clears it.
		if(!actionLocked)
			viewCtl.setOnLongClickListener((View.OnLongClickListener)object);
	}

	/**
	 * Undoes everything setProperties attaches, so a recycled view keeps no holder or listener
	 * from its previous binding.
	 */
	public static void resetProperties(View viewCtl){
		viewCtl.setOnClickListener(null);
		viewCtl.setTag(null);
		viewCtl.setOnLongClickListener(null);
		viewCtl.setOnTouchListener(null);
	}

	/**
	 * Shows the description control underlined as a link. Each click inflates a fresh layout and a
	 * new dialog holding the full description and the category label. The callback gets the dialog
	 * when it opens and null when it is dismissed, which lets the caller track the dialog
	 * currently on screen.
	 */
	public static void showDetailDescription(final Activity activity, final OnDetailsDescriptionDialogShown detailsDescriptionDialogShown,
		TextView descriptionCtl,final String description,final String categoryLabel){
		descriptionCtl.setVisibility(View.VISIBLE);
		descriptionCtl.setPaintFlags(descriptionCtl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		descriptionCtl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				JeeOPlusAlertDialog alertDialog;
				View layoutView;
				ImageView imageCtl;
				TextView descriptionLabelCtl;
				// This local shadows the parameter of the same name. Inside the handler it refers
				// to the text view in the dialog, not the clicked control.
				TextView descriptionCtl;
				LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
				layoutView = layoutInflater.inflate(R.layout.service_shopping_product_details_description, null);
				imageCtl = (ImageView) layoutView.findViewById(R.id.description_image_id);
				CoreHelper.setImagesBackgroundColorAndOvalShape(activity, imageCtl, R.attr.colorThemeStart);
				descriptionLabelCtl = (TextView) layoutView.findViewById(R.id.description_label_id);
				descriptionLabelCtl.setText(categoryLabel);
				descriptionCtl = (TextView) layoutView.findViewById(R.id.description_id);
				descriptionCtl.setText(description);
				alertDialog = new JeeOPlusAlertDialog(activity);
				alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
				// Fills the dialog with the inflated layout, passing four zero arguments.
				alertDialog.setChildView(layoutView, 0, 0, 0, 0);
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						detailsDescriptionDialogShown.onDetailsDescriptionDialogShown(null);
					}
				});
				// The callback is told before show(), so it already holds the dialog by the time
				// the dialog appears.
				detailsDescriptionDialogShown.onDetailsDescriptionDialogShown(alertDialog);
				alertDialog.show();
			}
		});
	}

	/**
	 * Logs metric 64, then binds one book into dialogView. An optional field that is null or empty
	 * has its control collapsed with CoreHelper.resetSize, together with its label where the
	 * layout has one.
	 */
	public static void setBookDetails(Activity activity,OnDetailsDescriptionDialogShown detailsDescriptionDialogShown,
		View dialogView,ServiceShoppingGridData itemData,ImageLoader imageLoader){
		CoreHelper.logMetrics(64, 0);

		NetworkImageView itemImageCtl;
		TextView itemLabelCtl;
		TextView basePriceCtl;
		TextView sellingPriceCtl;
		TextView discountCtl;
		TextView shippingChargeCtl;
		TextView conditionCtl;
		TextView quantityCtl;
		TextView isbnCtl;
		TextView eanCtl;
		View offerLayoutCtl;
		TextView offerCtl;
		TextView modelCtl;
		TextView authorCtl;
		TextView descriptionCtl;
		String shippingCharges;
		int quantity;
		String isbn;
		String ean;
		String author;
		String model;
		String description;
		String offer;

		itemImageCtl = (NetworkImageView) dialogView.findViewById(R.id.categoryimage_id);
		itemLabelCtl = (TextView) dialogView.findViewById(R.id.categorylabel_id);

		basePriceCtl = (TextView) dialogView.findViewById(R.id.baseprice_id);
		sellingPriceCtl = (TextView) dialogView.findViewById(R.id.sellingprice_id);
		discountCtl = (TextView) dialogView.findViewById(R.id.discount_id);
		shippingChargeCtl = (TextView) dialogView.findViewById(R.id.shippingcharge_id);

		conditionCtl = (TextView) dialogView.findViewById(R.id.condition_id);
		quantityCtl = (TextView) dialogView.findViewById(R.id.quantity_id);
		isbnCtl = (TextView) dialogView.findViewById(R.id.book_isbn_id);
		eanCtl = (TextView) dialogView.findViewById(R.id.book_ean_id);

		offerLayoutCtl = dialogView.findViewById(R.id.offer_layout_id);
		offerCtl = (TextView) dialogView.findViewById(R.id.offer_id);

		modelCtl = (TextView) dialogView.findViewById(R.id.book_model_id);
		authorCtl = (TextView) dialogView.findViewById(R.id.book_author_id);

		descriptionCtl = (TextView) dialogView.findViewById(R.id.book_description_id);

		// The bitmap icon wins. Otherwise the thumbnail URL is preferred over the full image URL.
		// With none of them the image view is left as it was.
		if(itemData.hasIcon())
			itemImageCtl.setImageBitmap(itemData.getIcon());
		else if(itemData.hasImageUrl() || itemData.hasThumbnailImageUrl())
			itemImageCtl.setImageUrl(itemData.hasThumbnailImageUrl()?itemData.getThumbnailImageUrl():itemData.getImageUrl(),imageLoader);

		itemLabelCtl.setText(itemData.getLabel());

		// A positive discount shows the base price struck through next to the discount. For
		// example, 15 becomes "15" followed by the discount_postfix string. Otherwise the base
		// price is squeezed to height 0 and the discount is removed from layout.
		if(itemData.getDiscount() > 0) {
			basePriceCtl.setText(itemData.getBasePrice());
			basePriceCtl.setPaintFlags(basePriceCtl.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			discountCtl.setText(Integer.toString(itemData.getDiscount()) + activity.getString(R.string.discount_postfix));
		} else {
			basePriceCtl.setHeight(0);
			discountCtl.setVisibility(View.GONE);
		}

		sellingPriceCtl.setText(itemData.getSellingPrice());

		shippingCharges = itemData.getShippingCharges();
		// A null or empty shipping charge is shown as the free-shipping label.
		if(shippingCharges != null && !shippingCharges.isEmpty())
			shippingChargeCtl.setText(shippingCharges);
		else
			shippingChargeCtl.setText(activity.getString(R.string.label_shipping_free));

		conditionCtl.setText(itemData.getCondition());
		quantity = itemData.getQuantity();
		// A quantity of zero or less collapses both the value and its label.
		if(quantity > 0)
			quantityCtl.setText(Integer.toString(quantity));
		else {
			CoreHelper.resetSize(quantityCtl);

			TextView labelQuantityCtl = (TextView) dialogView.findViewById(R.id.label_quantity_id);
			CoreHelper.resetSize(labelQuantityCtl);
		}

		isbn = itemData.getISBN();
		if(isbn != null && !isbn.isEmpty())
			isbnCtl.setText(isbn);
		else {
			CoreHelper.resetSize(isbnCtl);

			TextView isbnlabelCtl = (TextView) dialogView.findViewById(R.id.label_book_isbn_id);
			CoreHelper.resetSize(isbnlabelCtl);
		}

		ean = itemData.getEAN();
		if(ean != null && !ean.isEmpty())
			eanCtl.setText(ean);
		else {
			CoreHelper.resetSize(eanCtl);

			TextView eanlabelCtl = (TextView) dialogView.findViewById(R.id.label_book_ean_id);
			CoreHelper.resetSize(eanlabelCtl);
		}

		author = itemData.getAuthor();
		// Author has no separate label control, so the text is prefixed with the label_by string
		// and a space.
		if(author != null && !author.isEmpty())
			authorCtl.setText(activity.getString(R.string.label_by) + " " + author);
		else
			CoreHelper.resetSize(authorCtl);

		model = itemData.getModel();
		if(model != null && !model.isEmpty())
			modelCtl.setText(model);
		else {
			CoreHelper.resetSize(modelCtl);

			TextView labelmodelCtl = (TextView) dialogView.findViewById(R.id.label_book_model_id);
			CoreHelper.resetSize(labelmodelCtl);
		}

		description = itemData.getDescription();

		// Only a non-empty description turns the control into the tappable link that opens the
		// dialog.
		if(description != null && !description.isEmpty())
			showDetailDescription(activity, detailsDescriptionDialogShown, descriptionCtl, description, itemData.getLabel());
		else
			CoreHelper.resetSize(descriptionCtl);

		offer = itemData.getOffer();
		// INVISIBLE rather than GONE, so the offer area keeps its space in the layout when there
		// is no offer.
		if(offer != null && !offer.isEmpty()){
			offerCtl.setText(offer);
			offerLayoutCtl.setVisibility(View.VISIBLE);
		} else
			offerLayoutCtl.setVisibility(View.INVISIBLE);
	}

	/**
	 * Logs metric 65 and binds a general product the same way as setBookDetails. Differences:
	 * brand comes from getMake, brand and model are always set, and up to four attributes fill the
	 * info slots.
	 */
	public static void setProductDetails(Activity activity,OnDetailsDescriptionDialogShown detailsDescriptionDialogShown,
		View dialogView,ServiceShoppingGridData itemData,ImageLoader imageLoader){
		CoreHelper.logMetrics(65, 0);

		NetworkImageView itemImageCtl;
		TextView itemLabelCtl;
		TextView basePriceCtl;
		TextView sellingPriceCtl;
		TextView discountCtl;
		TextView shippingChargeCtl;
		TextView modelCtl;
		TextView brandCtl;
		View offerLayoutCtl;
		TextView offerCtl;

		TextView eanCtl;
		TextView descriptionCtl;
		String shippingCharges;
		String ean;
		String description;
		String offer;

		TextView labelinfoCtl;
		TextView infoCtl;
		Set<String> infoSet;
		String attribute;
		String[] infoArray;
		String[] infoValues;

		itemImageCtl = (NetworkImageView) dialogView.findViewById(R.id.categoryimage_id);
		itemLabelCtl = (TextView) dialogView.findViewById(R.id.categorylabel_id);

		basePriceCtl = (TextView) dialogView.findViewById(R.id.baseprice_id);
		sellingPriceCtl = (TextView) dialogView.findViewById(R.id.sellingprice_id);
		discountCtl = (TextView) dialogView.findViewById(R.id.discount_id);
		shippingChargeCtl = (TextView) dialogView.findViewById(R.id.shippingcharge_id);

		brandCtl = (TextView) dialogView.findViewById(R.id.brand_id);
		modelCtl = (TextView) dialogView.findViewById(R.id.model_id);

		offerLayoutCtl = dialogView.findViewById(R.id.offer_layout_id);
		offerCtl = (TextView) dialogView.findViewById(R.id.offer_id);

		eanCtl = (TextView) dialogView.findViewById(R.id.ean_id);

		descriptionCtl = (TextView) dialogView.findViewById(R.id.book_description_id);

		if(itemData.hasIcon())
			itemImageCtl.setImageBitmap(itemData.getIcon());
		else if(itemData.hasImageUrl() || itemData.hasThumbnailImageUrl())
			itemImageCtl.setImageUrl(itemData.hasThumbnailImageUrl()?itemData.getThumbnailImageUrl():itemData.getImageUrl(),imageLoader);

		itemLabelCtl.setText(itemData.getLabel());

		description = itemData.getDescription();
		if(description != null && !description.isEmpty())
			showDetailDescription(activity,detailsDescriptionDialogShown,descriptionCtl,description,itemData.getLabel());
		else
			CoreHelper.resetSize(descriptionCtl);

		if(itemData.getDiscount() > 0) {
			basePriceCtl.setText(itemData.getBasePrice());
			basePriceCtl.setPaintFlags(basePriceCtl.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			discountCtl.setText(Integer.toString(itemData.getDiscount()) + activity.getString(R.string.discount_postfix));
		} else {
			basePriceCtl.setHeight(0);
			discountCtl.setVisibility(View.GONE);
		}

		sellingPriceCtl.setText(itemData.getSellingPrice());

		shippingCharges = itemData.getShippingCharges();
		if(shippingCharges != null && !shippingCharges.isEmpty())
			shippingChargeCtl.setText(shippingCharges);
		else
			shippingChargeCtl.setText(activity.getString(R.string.label_shipping_free));

		brandCtl.setText(itemData.getMake());
		modelCtl.setText(itemData.getModel());

		ean = itemData.getEAN();
		if(ean != null && !ean.isEmpty())
			eanCtl.setText(ean);
		else {
			CoreHelper.resetSize(eanCtl);

			TextView eanlabelCtl = (TextView) dialogView.findViewById(R.id.label_ean_id);
			CoreHelper.resetSize(eanlabelCtl);
		}

		// The attributes are collected into a HashSet, so empty values and exact duplicates are
		// dropped. Two attributes with the same text fill only one slot.
		infoSet = new HashSet<>();
		attribute = itemData.getAttribute1();
		if(attribute != null && !attribute.isEmpty())
			infoSet.add(attribute);

		attribute = itemData.getAttribute2();
		if(attribute != null && !attribute.isEmpty())
			infoSet.add(attribute);

		attribute = itemData.getAttribute3();
		if(attribute != null && !attribute.isEmpty())
			infoSet.add(attribute);

		attribute = itemData.getAttribute4();
		if(attribute != null && !attribute.isEmpty())
			infoSet.add(attribute);

		infoArray = new String[infoSet.size()];
		infoValues = infoSet.toArray(infoArray);
		// Slots info1 to info4 are filled in the set's iteration order, not in attribute1 to
		// attribute4 order. Only the filled slots and their labels are made visible; the rest keep
		// the visibility set by the layout.
		for(int i = 0; i < infoValues.length; ++i) {
			attribute = infoValues[i];

			if(i == 0) {
				labelinfoCtl = (TextView) dialogView.findViewById(R.id.label_info1_id);
				infoCtl = (TextView) dialogView.findViewById(R.id.info1_id);
			} else if(i == 1) {
				labelinfoCtl = (TextView) dialogView.findViewById(R.id.label_info2_id);
				infoCtl = (TextView) dialogView.findViewById(R.id.info2_id);
			} else if(i == 2) {
				labelinfoCtl = (TextView) dialogView.findViewById(R.id.label_info3_id);
				infoCtl = (TextView) dialogView.findViewById(R.id.info3_id);
			} else if(i == 3) {
				labelinfoCtl = (TextView) dialogView.findViewById(R.id.label_info4_id);
				infoCtl = (TextView) dialogView.findViewById(R.id.info4_id);
			} else
				continue;

			labelinfoCtl.setVisibility(View.VISIBLE);

			infoCtl.setVisibility(View.VISIBLE);
			infoCtl.setText(attribute);
		}

		offer = itemData.getOffer();
		if(offer != null && !offer.isEmpty()){
			offerCtl.setText(offer);
			offerLayoutCtl.setVisibility(View.VISIBLE);
		} else
			offerLayoutCtl.setVisibility(View.INVISIBLE);
	}

	public static void launchUrl(Activity activity,int regionCode,String shoppingurl,int selection){
		String inviteCode;
		Intent intent;

		// A stored non-empty invite code is appended. For region 1 it goes in as a query
		// parameter, so "...?x=1" with code AB becomes "...?x=1&subtrackid=AB"; this relies on the
		// URL already containing a query. For any other region it is added as a trailing path
		// segment.
		inviteCode = JeeOPlusPreferences.getString(JeeOPlusPreferences.INVITE_CODE);
		if(inviteCode != null && !inviteCode.isEmpty()) {
			if(regionCode == 1)
				shoppingurl += "&subtrackid=" + inviteCode;
			else
				shoppingurl += "/" + inviteCode;
		}

		intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra(JeeOPlusConstants.PARAM_URL, shoppingurl);
		intent.putExtra(JeeOPlusConstants.PARAM_ACTIVITY_TITLE, activity.getString(R.string.title_activity_shopping));
		activity.startActivity(intent);
	}

	/**
	 * Returns the second comma-separated field as an int, so "-1,7,3" gives 7. A query with no
	 * comma throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
	 * NumberFormatException.
	 */
	public static int getOptionId(String itemQuery){
		String[] ids = itemQuery.split(",");
		return Integer.parseInt(ids[1]);
	}

	// Rebuilds the page stack for the given query, publishes it under a new pubsub node and returns the sharing state.
	public static ArrayList<String> getSharingCurrentState(String to, int regionSelection, String currentdataquery,
		int productDataStart,int productDataEnd,int productdatacount,int productSelection,boolean hasServiceToolbar) {
		ArrayList<String> state;
		String[] query;
		ServiceShoppingContainerFragment.PageData pageData;
		byte status;
		String queryId;
		boolean found;
		int dataId;
		ServiceShoppingPubSub serviceShoppingPubSub;
		JeeOPlusServiceShopping.StateData pubsubState;
		String pubnode;
		String encodedPubsubState;
		HashMap<Integer, ServiceShoppingContainerFragment.PageData> pages = new HashMap<>();
		int pId;
		boolean filterSelected;
		int searchCategory;

		// Field 1 is the option id, and each later field selects an item within the level named by
		// the fields before it.
		query = currentdataquery.split(",");
		if(query.length < 2)
			return null;

		dataId = Integer.parseInt(query[1]);

		// Options other than deals and category carry one more field. Without the service toolbar
		// the length must be exactly 5 (or 4 for deals and category), with three (or two) levels.
		// With the toolbar, exactly that length means a filter is selected. A longer query adds
		// one more level, and fields past that level are not read.
		if(dataId != ServiceShoppingGridFragment.OPTION_ID_DEALS && dataId != ServiceShoppingGridFragment.OPTION_ID_CATEGORY) {
			if (hasServiceToolbar && query.length < 5 || !hasServiceToolbar && query.length != 5)
				return null;

			filterSelected = hasServiceToolbar && query.length == 5;
			searchCategory = (hasServiceToolbar && !filterSelected) ? 4 : 3;
		} else {
			if (hasServiceToolbar && query.length < 4 || !hasServiceToolbar && query.length != 4)
				return null;

			filterSelected = hasServiceToolbar && query.length == 4;
			searchCategory = (hasServiceToolbar && !filterSelected) ? 3 : 2;
		}

		queryId = "-1";
		// For "-1,7,12,30,45" with option 7 neither deals nor category and no toolbar, there are
		// three levels. Their page queries are "-1,7", "-1,7,12" and "-1,7,12,30", and the items
		// to select are 12, 30 and 45. Each page query always starts with "-1" whatever field 0
		// holds.
		for(pId = 1; pId <= searchCategory; ++pId) {
			queryId += "," + query[pId];
			pageData = new ServiceShoppingContainerFragment.PageData();
			pageData.mDataId = Integer.parseInt(query[pId+1]);

			pageData.mDataQuery = queryId;
			pageData.mOriginalDataQuery = queryId;

			pageData.mCurrentSelectionDataId = queryId;

			pageData.mItemsData.clear();
			pageData.mErrorDescription = null;
			pageData.mDataBound.mDataType = -2;
			pageData.mDataBound.mStartId = -2;
			pageData.mDataBound.mEndId = -2;
			// Each level is fetched with -2 type and bounds. A failed fetch, or an item id missing
			// from the results, abandons the whole state before anything is published.
			status = ServiceShopping.getInstance().getData(regionSelection,pageData.mOriginalDataQuery,pageData.mItemsData,pageData.mDataBound);
			if (status != 5 || pageData.mItemsData.isEmpty())
				return null;

			found = false;
			for(int i = 0; i < pageData.mItemsData.size(); ++i) {
				if(pageData.mDataId == pageData.mItemsData.get(i).getDataId()) {
					found = true;
					// Stores where the selected id sits in the fetched list, so the rebuilt page
					// can restore that selection.
					pageData.mSelectionIndex = i;
					break;
				}
			}
			if(!found)
				return null;

			pages.put(pId-1, pageData);
		}

		// After the loop pId is one past the last level, so this product page goes in at key
		// pId-1, right after the level pages. In the example above that is key 3.
		pageData = new ServiceShoppingContainerFragment.PageData();
		pageData.mDataId = -2L;
		pageData.mDataQuery = currentdataquery;
		pageData.mOriginalDataQuery = currentdataquery;

		pageData.mCurrentSelectionDataId = currentdataquery;

		pageData.mItemsData.clear();
		pageData.mErrorDescription = null;
		// filterSelected can only be true with a toolbar, so type 3 is chosen exactly when there
		// is no service toolbar, and type 2 otherwise.
		pageData.mDataBound.mDataType = (!hasServiceToolbar && !filterSelected) ? 3 : 2;
		pageData.mDataBound.mStartId = productDataStart;
		pageData.mDataBound.mEndId = productDataEnd;
		pageData.mDataBound.mCount = productdatacount;
		pageData.mSelectionIndex = productSelection;
		pages.put(pId-1, pageData);

		// The product page is passed as the current page index. A null state aborts before any
		// node work.
		pubsubState = ServiceShoppingPubSub.buildCurrentState(regionSelection,dataId,pId-1,pages);
		if(pubsubState == null)
			return null;

		encodedPubsubState = CoreHelper.encodeProtoData(pubsubState);

		serviceShoppingPubSub = new ServiceShoppingPubSub(null);
		// Sharing continues only when isNodeNotAvailable reports true for the node named from the
		// recipient to this user. Only then is the node named the other way round, from this user
		// to the recipient, created. Checking first means a refused share creates no node.
		pubnode = ServiceShoppingPubSub.getNodeName(to,JeeOPlusConnection.getInstance().getBareJID());
		if(!serviceShoppingPubSub.isNodeNotAvailable(pubnode))
			return null;

		pubnode = ServiceShoppingPubSub.getNodeName(JeeOPlusConnection.getInstance().getBareJID(),to);
		serviceShoppingPubSub.createNode(pubnode);

		// The returned list is positional: region, publisher sharing mode, node name, encoded
		// state, and "0" as the last entry.
		state = new ArrayList<>();
		state.add(Integer.toString(regionSelection));
		state.add(Byte.toString(JeeOPlusPubSub.SHARINGMODE_PUBLISHER));
		state.add(pubnode);
		state.add(encodedPubsubState);
		state.add(Integer.toString(0));
		return state;
	}

	/**
	 * Sorts the caller's list in place by label. A null element in the list would throw
	 * NullPointerException from getLabel.
	 */
	public static void sortByName(ArrayList<ServiceShoppingGridData> items){
		Collections.sort(items,new Comparator<ServiceShoppingGridData>() {
			@Override
			public int compare(ServiceShoppingGridData serviceShoppingGridData, ServiceShoppingGridData serviceShoppingGridData2) {
				// Compares labels ignoring case. A null label sorts after every non-null label, two
				// null labels compare equal, and the stable sort keeps their relative order.
				return (serviceShoppingGridData.getLabel() != null && serviceShoppingGridData2.getLabel() != null) ?
					serviceShoppingGridData.getLabel().compareToIgnoreCase(serviceShoppingGridData2.getLabel()) :
					(serviceShoppingGridData.getLabel() == null ? (serviceShoppingGridData2.getLabel() == null ? 0 : 1) : -1);
			}
		});
	}

	public static int getBrandOrPriceResourceId(int regionCode,byte filterAction){
		int resId = 0;

		// A brand filter always gets the brand icon. Any other filter gets a price icon, and
		// region 1 uses the rupee variant.
		if (filterAction == DetailData.TYPE_BRAND)
			resId = R.drawable.service_shopping_brand_white_48;
		else
		if (regionCode == 1)
			resId = R.drawable.service_shopping_price_rupee_white_48;
		else
			resId = R.drawable.service_shopping_price_white_48;

		return resId;
	}

	/**
	 * Reads the color through the application instance, so callers need no Context of their own.
	 */
	public static int getActionControlBackgroundColor(){
		return JeeOPlusApplication.getInstance().getResources().getColor(R.color.service_common_action_background_color);
	}
}
