/*
 * Shows the details of one shopping item, a product or a book, as the header row of a vertical
 * list, then adds rows fetched on a worker thread: items of the same make, similar items, and
 * brand and price filters. DetailsDataAdapter renders mDetailsList and picks a row layout from
 * each DetailData.mType; each row other than the header hosts a nested list driven by
 * ScrollSubItemDataAdapter. Tapping a nested item opens a filter list or another instance of this
 * activity one level deeper. mDetailsList, mIsDataFetched and the inherited flags mIsUIInitialized
 * and mIsDestroyed pass state between the UI thread and worker threads, and they go into the saved
 * bundle so a restore does not fetch finished rows again. The header's share button opens a picker
 * for a result, and onActivityResult then sends the encoded header item to a chat screen.
 */
package quarivik.jeeoplus.services.shopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceCommonSharingActivity;
import quarivik.jeeoplus.services.shopping.data.BaseViewHolder;
import quarivik.jeeoplus.services.shopping.data.DetailData;
import quarivik.jeeoplus.services.shopping.data.FilterSubItemViewHolder;
import quarivik.jeeoplus.services.shopping.data.ScrollSubItemViewHolder;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * Acts as the listener for the toolbar buy button and as the callback passed to
 * ShoppingHelper.showDetailDescription; that callback does nothing here.
 */
public class ServiceShoppingDetailActivity extends JeeOPlusActivity implements View.OnClickListener, OnDetailsDescriptionDialogShown {
	/**
	 * These keys name both the incoming intent extras and the saved-state entries. KEY_REGION and
	 * KEY_ITEMDATA also name extras sent to ServiceShoppingFilterListActivity, where KEY_ITEMDATA
	 * holds an action-id string instead of an ItemData.
	 */
	private static final String KEY_REGION = "region";
	private static final String KEY_ITEMDATA = "itemdata";
	private static final String KEY_DEPTH = "depth";
	private static final String KEY_DETAILLIST = "detaillist";
	private static final String KEY_DATAFETCHED = "datafetched";

	/**
	 * A child screen gets depth mDepth + 1 and receives the detail item list only while that depth
	 * is below 5. Starting at depth 1, children at depths 2, 3 and 4 get the list; a tap on a
	 * depth-4 screen gives depth 5, and since 5 < 5 is false, no list is copied.
	 */
	private static final int MAX_DEPTH = 5;

	private Toolbar mActionBar;
	private RecyclerView mRecyclerView;

	/**
	 * Index 0 holds the header row for the current item. updateUI appends the fetched rows after
	 * it, and a restore replaces the whole list with the saved one.
	 */
	private ArrayList<DetailData> mDetailsList;
	private ServiceShopping.ItemData mItemData;
	/**
	 * When the intent lacks the extra, the value is -2.
	 */
	private int mRegion;
	/**
	 * When the intent lacks the extra, the depth is 1, so a screen opened from outside counts as
	 * the first level.
	 */
	private int mDepth;
	/**
	 * Column counts for grid rows: filter rows use mFilterGridColumns and other rows use
	 * mSimilarGridColumns, both read from resources in onCreate.
	 */
	private int mSimilarGridColumns;
	private int mFilterGridColumns;
	/**
	 * Becomes true on the UI thread only after the fetched rows are in the list. A restore passes
	 * !mIsDataFetched to setControls, so an unfinished fetch runs again.
	 */
	private boolean mIsDataFetched;
	
	private int mThemePrimaryColor;
	
	/*--------------------------------------------------------------------------------------
											Life Cycle
	---------------------------------------------------------------------------------------*/

	public ServiceShoppingDetailActivity() {
		super();
		// Created here so that setControls, on first creation, finds an empty list and adds the
		// header row.
		mDetailsList = new ArrayList<DetailData>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CoreApplication.trackBreadcrumb(this.getClass().getSimpleName());
		// The theme is set before super.onCreate and setContentView so that the inflated layout
		// uses it.
		setTheme(JeeOPlusPreferences.getMainScreenTheme());

		super.onCreate(savedInstanceState, null, ServiceShoppingActivity.class.getSimpleName(), 0, 0);

		setContentView(R.layout.activity_service_shopping_detail);

		// Both column counts are read before setControls, because bindScrollItem uses them when
		// building grid rows.
		mSimilarGridColumns = getResources().getInteger(R.integer.shoppingdetailactivity_grid_numcolumns);
		mFilterGridColumns = getResources().getInteger(R.integer.shoppingdetailactivity_filter_grid_numcolumns);
		mThemePrimaryColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary)) ;
	
		//If ui is destroyed, when new intent is called UI will be restored and we should not get data from intent as it will be outdated
		if (savedInstanceState != null) {
			// When restoring, the detail list, fetched rows included, comes from the bundle.
			// setControls then adds no second header row, and fetches again only if the saved
			// fetch had not finished.
			restoreState(savedInstanceState);
			restoreUIState(savedInstanceState);
		} else {
			Intent intent = getIntent();
			// A fresh start reads its inputs from the intent; a restore skips this because the
			// intent could be outdated.
			mRegion = intent.getIntExtra(KEY_REGION, -2);
			mItemData = (ServiceShopping.ItemData)intent.getSerializableExtra(KEY_ITEMDATA);
			mDepth = intent.getIntExtra(KEY_DEPTH, 1);

			// A fresh screen always fetches, so the header row is added now and the extra rows
			// arrive later.
			setControls(true);
		}

		JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
	}

	@Override
	public void onBackPressed() {
		// Set before finishing so the worker and restore callbacks, which check mIsDestroyed, stop
		// touching the UI of a closing screen.
		mIsDestroyed = true;

		finish();
		super.onBackPressed();

		// Registers the slide animation for leaving, paired with the incoming one set in onCreate.
		JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving-app and returning-app animation state is recorded on pause and resume, in that
		// pairing.
		JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		JeeOPlusAnimationState.getInstance().setAppIncoming(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Everything needed to rebuild the screen is saved, including the fetched rows. DetailData
		// and its contents must therefore be Serializable, and restoreState reads back the same
		// keys.
		outState.putInt(KEY_REGION, mRegion);
		outState.putSerializable(KEY_ITEMDATA, mItemData);
		outState.putInt(KEY_DEPTH, mDepth);
		outState.putSerializable(KEY_DETAILLIST, mDetailsList);
		outState.putBoolean(KEY_DATAFETCHED, mIsDataFetched);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buyaction_id:
			// Logs a metrics event before opening the product page of the current item.
			CoreHelper.logMetrics(70, 0);

			ShoppingHelper.launchUrl(this, mRegion, mItemData.mData.getProductUrl(), 2);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// Results are ignored until setControls has marked the UI initialised. When a fetch runs,
		// that happens only after the rows arrive, so the handler below never runs before the
		// screen is set up.
		if (!mIsUIInitialized) {
			return;
		}

		switch (requestCode) {
		case JeeOPlusConstants.RESULT_SERVICE_COMMON_SHARING_USERNAME:
			if (resultCode == Activity.RESULT_OK) {
				//Calling in a separate thread to avoid stalling the UI
				Thread thread = new Thread() {
					public void run() {
						// Row 0 is always the header row. It is added first on creation and comes
						// back first from a restore, and the share button exists only on product
						// and book rows, which only the header uses.
						DetailData detailData = mDetailsList.get(0);
						boolean isProductData = detailData.mType == DetailData.TYPE_PRODUCT_DATA;
						// The header row holds exactly one entry, the item shown on this screen.
						ServiceShoppingGridData data = detailData.mDataList.get(0);
						// The item is encoded as a product or as a book depending on the header
						// row type, and the matching extra name below follows the same choice.
						String shoppingEncodedData = isProductData ? ServiceShopping.encodeProductData(mRegion, data)
								: ServiceShopping.encodeBookData(mRegion, data);
						
						// If encoding returns null, nothing is shared and no chat opens.
						if (shoppingEncodedData != null) {
							String to = returnedIntent.getStringExtra(JeeOPlusConstants.PARAM_TO);
							// The sharing state is built from the recipient and the ids copied
							// into the header row from the incoming ItemData.
							ArrayList<String> sharingCurrentState = ShoppingHelper.getSharingCurrentState(to, mRegion, detailData.mActionIds,
									detailData.mStartId, detailData.mEndId, detailData.mDataCount,
									detailData.mDataId, isProductData);

							Intent intent = new Intent(ServiceShoppingDetailActivity.this, ChatActivity.class);
							intent.putExtra(JeeOPlusConstants.PARAM_TO, to);
							intent.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, returnedIntent.getStringExtra(JeeOPlusConstants.PARAM_DISPLAYNAME));
							intent.putExtra("currentstate", sharingCurrentState);
							intent.putExtra("dataid", ShoppingHelper.getOptionId(detailData.mActionIds));
							intent.putExtra(isProductData ? "shoppingproductdata" : "shoppingbookdata", shoppingEncodedData);
							startActivity(intent);
						}
					}
				};
				
				thread.start();
			}

			break;
		}
	}

	/*----------------------------------------------------------------------------
									OnDetailsDescriptionDialogShown
	 *----------------------------------------------------------------------------*/

	@Override
	public void onDetailsDescriptionDialogShown(JeeOPlusAlertDialog alertDialog) {
	}
	
	/*--------------------------------------------------------------------------------------
				   ---------------------------Private methods---------------------------
	---------------------------------------------------------------------------------------*/

	private void restoreState(Bundle savedInstanceState) {
		// Restores the fields saved in onSaveInstanceState; Bundle.getInt and getBoolean return 0
		// and false for absent keys.
		mRegion = savedInstanceState.getInt(KEY_REGION);
		mItemData = (ServiceShopping.ItemData)savedInstanceState.getSerializable(KEY_ITEMDATA);
		mDepth = savedInstanceState.getInt(KEY_DEPTH);
		mDetailsList = (ArrayList<DetailData>) savedInstanceState.getSerializable(KEY_DETAILLIST);
		mIsDataFetched = savedInstanceState.getBoolean(KEY_DATAFETCHED);
	}

	private void restoreUIState(Bundle savedInstanceState) {
		// The UI rebuild is wrapped in a runnable and handed to JeeOPlusHelper.loginAndRestoreUI,
		// which decides when it runs.
		JeeOPlusHelper.loginAndRestoreUI(this, null, true, false, createRestoreStateRunnable(savedInstanceState));
	}

	private Runnable createRestoreStateRunnable(Bundle savedInstanceState) {
		return new Runnable() {
			@Override
			public void run() {
				// Skipped once the screen has been marked destroyed, for example after a back
				// press.
				if (!mIsDestroyed) {
					// Passes true only when the saved fetch had not finished, so finished rows are
					// not fetched twice.
					setControls(!mIsDataFetched);
				}
			}
		};
	}

	/**
	 * isDataRequired is true on first creation, or on a restore whose fetch had not finished. It
	 * adds the header row when the list is empty and starts the background fetch.
	 */
	private void setControls(boolean isDataRequired) {
		mActionBar = (Toolbar) findViewById(R.id.service_toolbar_id);
		// Removes the toolbar's default content insets so the custom title layout can span its
		// full width.
		mActionBar.setContentInsetsAbsolute(0, 0);

		//Set the Title of the Detail activity based on selected product name  
		TextView textCtl = (TextView) (mActionBar.findViewById(R.id.common_actionbar_title_id));
		// The toolbar title is the localised label of the current item.
		textCtl.setText(JeeOPlusLocaleHelper.getLocaleString(mItemData.mData.getLabel(), true));

		View viewCtl = mActionBar.findViewById(R.id.buyaction_id);
		viewCtl.setOnClickListener(this);
		// The buy button gets rounded corners in the shared action colour, matching the discount
		// badges.
		CoreHelper.setRoundedCornerControl(viewCtl, ShoppingHelper.getActionControlBackgroundColor(), R.dimen.dp_4);

		// Example: on first creation the list is empty, so the header is added. On a restore with
		// an unfinished fetch, the saved list already has its header, so none is added.
		if (isDataRequired && mDetailsList.isEmpty()) {
			ArrayList<ServiceShoppingGridData> dataList = new ArrayList<ServiceShoppingGridData>();

			dataList.add(mItemData.mData);
			// The header has no title, no action name and layout id 0. It is a book row when the
			// item has a non-null ISBN and a product row otherwise, and it carries the sharing
			// start, end and data ids and the count from the incoming ItemData.
			mDetailsList.add(new DetailData(null, null, mItemData.mItemIds, 0, dataList, 
					mItemData.mData.getISBN() != null ? DetailData.TYPE_BOOK_DATA : DetailData.TYPE_PRODUCT_DATA,
							mItemData.mSharingStartId, mItemData.mSharingEndId, mItemData.mSharingDataId, mItemData.mCount));
		}
		
		mRecyclerView = (RecyclerView)findViewById(R.id.service_mainpage_recyclerview_id);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		// The adapter reads mDetailsList live through getItemCount, so rows appended later appear
		// after a notify, with no new adapter needed.
		mRecyclerView.setAdapter(new DetailsDataAdapter());
		mRecyclerView.getAdapter().notifyDataSetChanged();
		
		if (isDataRequired) {
			Thread thread = new Thread() {
				public void run() {
					// The fetch calls run off the UI thread; fetchData returns a new list and does
					// not change mDetailsList.
					final ArrayList<DetailData> dataList = fetchData();

					// Checked before posting and again on the UI thread, because the screen can
					// close between the two.
					if (!mIsDestroyed) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!mIsDestroyed) {
									updateUI(dataList);
									// The flags are set only after the rows are added. A save
									// during the fetch therefore records it as unfinished, and
									// share results stay ignored until then.
									mIsDataFetched = true;
									mIsUIInitialized = true;
								}
							}
						});
					}
				}
			};

			thread.start();
		} else {
			// Nothing to fetch, so the screen is ready and can accept share results now.
			mIsUIInitialized = true;
		}
	}

	private void updateUI(final ArrayList<DetailData> dataList) {
		// RecyclerView throws if its data set is changed and notified during a layout pass, so in
		// that case the append and notify are posted to run afterwards.
		if (mRecyclerView.isComputingLayout()) {
			mRecyclerView.post(new Runnable() {
				@Override
				public void run() {
					mDetailsList.addAll(dataList);
					mRecyclerView.getAdapter().notifyDataSetChanged();
				}
			});
		} else {
			// In both branches the list is changed only on the UI thread, in the same step as the
			// notify.
			mDetailsList.addAll(dataList);
			mRecyclerView.getAdapter().notifyDataSetChanged();
		}
	}
	
	private void setProperties(View.OnClickListener listener, View viewCtl, RecyclerView.ViewHolder viewHolder) {
		// The view holder is stored as the tag so the shared onClick can find the tapped cell's
		// position from any of its clickable views.
		viewCtl.setOnClickListener(listener);
		viewCtl.setTag(viewHolder);
	}

	private ArrayList<DetailData> fetchData() {
		ArrayList<DetailData> detailDataList = new ArrayList<DetailData>();
		// One DataBound is reused and reset before each fetch, so the start id, end id and count
		// stored in a row come only from that row's own fetch.
		ServiceShopping.DataBound dataBound = new ServiceShopping.DataBound();

		// Rows are produced in the order of the detail item list. Entries of other types, and
		// fetches that return null or an empty list, add no row.
		for (ServiceShopping.DetailItemData detailItemData : mItemData.mDetailItemList) {
			// Same-make row: fetch the brand filter list, find the entry whose label equals the
			// item's make ignoring case, then fetch items using that entry's data id.
			if (detailItemData.mType.equalsIgnoreCase(ServiceShopping.TYPE_EXPLORE_BRAND)) {
				String make = mItemData.mData.getMake();

				if (make != null && !make.isEmpty()) {
					dataBound.reset();

					ArrayList<ServiceShoppingGridData> dataList = ShoppingHelper.fetchFilterData(mRegion,
							detailItemData.mActionIds, dataBound);

					if (dataList != null && !dataList.isEmpty()) {

						for (ServiceShoppingGridData gridData : dataList) {
							// Example: with make "Acme" and filter labels "Other" and "acme", the
							// second entry matches and its data id is used.
							if (gridData.getLabel().equalsIgnoreCase(make)) {
								dataBound.reset();

								dataList = ShoppingHelper.fetchExploreData(mRegion, detailItemData,
										gridData.getDataId(), dataBound);

								// At least two items are needed, so after the current product is
								// removed at least one remains.
								if (dataList != null && (dataList.size() > 1)) {
									remove(dataList, mItemData.mData.getProductUrl());

									String title = detailItemData.mTitle;

									if (title != null && !title.isEmpty()) {
										// A non-empty title gets the make appended: title "T" with
										// make "Acme" becomes "T Acme". A null or empty title
										// stays as it is.
										title += " " + make;
									}

									detailDataList.add(new DetailData(title, detailItemData.mActionName,
											detailItemData.mActionIds + "," + gridData.getDataId(), detailItemData.mLayoutId,
											dataList, DetailData.TYPE_EXPLORE_BRAND, dataBound.mStartId, dataBound.mEndId, 0, dataBound.mCount));
								}

								// Stops at the first matching brand entry, whether or not it
								// produced a row.
								break;
							}
						}
					}
				}
			} else if (detailItemData.mType.equalsIgnoreCase(ServiceShopping.TYPE_SIMILAR)) {
				dataBound.reset();

				ArrayList<ServiceShoppingGridData> dataList = ShoppingHelper.fetchSimilarData(mRegion, detailItemData, dataBound);

				if (dataList != null && !dataList.isEmpty()) {
					// Only a non-empty result is required here. If the only result was the current
					// product, the row is added with no items.
					remove(dataList, mItemData.mData.getProductUrl());

					detailDataList.add(new DetailData(detailItemData.mTitle, detailItemData.mActionName,
							detailItemData.mActionIds, detailItemData.mLayoutId, dataList, DetailData.TYPE_SIMILAR,
							dataBound.mStartId, dataBound.mEndId, 0, dataBound.mCount));
				}

			} else if (detailItemData.mType.equalsIgnoreCase(ServiceShopping.TYPE_BRAND)) {
				dataBound.reset();

				// Brand and price rows list filter entries, not products, so the current product
				// is not removed from them.
				ArrayList<ServiceShoppingGridData> dataList = ShoppingHelper.fetchFilterData(mRegion,
						detailItemData.mActionIds, dataBound);

				if (dataList != null && !dataList.isEmpty()) {
					detailDataList.add(new DetailData(detailItemData.mTitle, detailItemData.mActionName,
							detailItemData.mActionIds, detailItemData.mLayoutId, dataList, DetailData.TYPE_BRAND,
							dataBound.mStartId, dataBound.mEndId, 0, dataBound.mCount));
				}

			} else if (detailItemData.mType.equalsIgnoreCase(ServiceShopping.TYPE_PRICE)) {
				dataBound.reset();

				ArrayList<ServiceShoppingGridData> dataList = ShoppingHelper.fetchFilterData(mRegion,
						detailItemData.mActionIds, dataBound);

				if (dataList != null && !dataList.isEmpty()) {
					detailDataList.add(new DetailData(detailItemData.mTitle, detailItemData.mActionName,
							detailItemData.mActionIds, detailItemData.mLayoutId, dataList, DetailData.TYPE_PRICE,
							dataBound.mStartId, dataBound.mEndId, 0, dataBound.mCount));
				}
			}
		}

		return detailDataList;
	}

	private void remove(ArrayList<ServiceShoppingGridData> dataList, String productUrl) {
		// Removes only the first entry whose product URL matches ignoring case; any other matches
		// stay.
		for (ServiceShoppingGridData gridData : dataList) {
			if (gridData.getProductUrl().equalsIgnoreCase(productUrl)) {
				dataList.remove(gridData);
				// Leaving the for-each right after the removal avoids the
				// ConcurrentModificationException that the next iteration would throw.
				break;
			}
		}
	}

	/*--------------------------------------------------------------------------------------
										Inner DetailsDataAdapter
	---------------------------------------------------------------------------------------*/
	
	private class DetailsDataAdapter extends RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener {

		/**
		 * Outer adapter with one row per mDetailsList entry: product or book rows for the header
		 * and a scroll row for every other type.
		 */
		public DetailsDataAdapter() {
			super();
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseViewHolder viewHolder = null;
			// The view type is the row's DetailData.mType, as returned by getItemViewType.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (viewType == DetailData.TYPE_PRODUCT_DATA) {
				View itemLayoutView = inflater.inflate(R.layout.service_shoppingdetailactivity_product, null);

				viewHolder = new ProductViewHolder(itemLayoutView);
				((ProductViewHolder)viewHolder).mSharingCtl.setOnClickListener(this);
				CoreHelper.setImagesBackgroundColorAndOvalShape(ServiceShoppingDetailActivity.this, 
						((ProductViewHolder)viewHolder).mSharingCtl, R.attr.colorPrimary);
			} else {
				if (viewType == DetailData.TYPE_BOOK_DATA) {
					View itemLayoutView = inflater.inflate(R.layout.service_shoppingdetailactivity_book, null);

					viewHolder = new BookViewHolder(itemLayoutView);
					((BookViewHolder)viewHolder).mSharingCtl.setOnClickListener(this);
					CoreHelper.setImagesBackgroundColorAndOvalShape(ServiceShoppingDetailActivity.this, 
							((BookViewHolder)viewHolder).mSharingCtl, R.attr.colorPrimary);
				} else {
					// Every other type, including same-make, similar, brand and price rows, uses
					// the layout that hosts a nested list.
					View itemLayoutView = inflater.inflate(R.layout.service_shoppingdetailactivity_layout_scroll_item, null);

					viewHolder = new ScrollLayoutViewHolder(itemLayoutView);
				}
			}

			return viewHolder;
		}

		@Override
		public int getItemViewType(int position) {
			// Using mType as the view type means a holder is recycled only for rows of the same
			// type, which keeps the casts in onBindViewHolder valid.
			return mDetailsList.get(position).mType; 
		}

		@Override
		public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
			DetailData detailData = mDetailsList.get(position);

			if (detailData.mType == DetailData.TYPE_PRODUCT_DATA) {
				bindProductItem((ProductViewHolder) viewHolder, detailData);
			} else if (detailData.mType == DetailData.TYPE_BOOK_DATA) {
				bindBookItem((BookViewHolder) viewHolder, detailData);
			} else {
				bindScrollItem((ScrollLayoutViewHolder) viewHolder, detailData);
			}
		}

		@Override
		public int getItemCount() {
			return mDetailsList.size();
		}

		@Override
		public void onClick(View v) {
			// Clickable views carry their row's DetailData as a tag, set during binding; a view
			// without one is ignored.
			DetailData detailData = (DetailData)v.getTag();

			if (detailData != null) {	
				switch (v.getId()) {
				case R.id.categoryaction_id:
					CoreHelper.logMetrics(67, 0);

					Intent intent = new Intent(ServiceShoppingDetailActivity.this, ServiceShoppingFilterListActivity.class);
					intent.putExtra(KEY_REGION, mRegion);
					// The filter list receives the row's action ids as its item data, and the book
					// flag follows the same ISBN rule as the header row.
					intent.putExtra(KEY_ITEMDATA, detailData.mActionIds);
					intent.putExtra("isbookdata", mItemData.mData.getISBN() != null ? true : false);
					intent.putExtra("title", detailData.mTitle);
					intent.putExtra("res1", R.drawable.shopping_white_36);

					startActivity(intent);
					break;
				case R.id.service_share_id:
					CoreHelper.logMetrics(68, 0);

					intent = new Intent(ServiceShoppingDetailActivity.this, ServiceCommonSharingActivity.class);
					intent.putExtra("title", R.string.title_activity_service_sharing_shopping);
					// The chosen recipient comes back in onActivityResult with this request code.
					startActivityForResult(intent, JeeOPlusConstants.RESULT_SERVICE_COMMON_SHARING_USERNAME);

					break;
				default:
					break;
				}
			}
		}

		private void bindProductItem(ProductViewHolder viewHolder, DetailData detailData) {
			// The header row always holds exactly one entry.
			ServiceShoppingGridData itemData = detailData.mDataList.get(0);
			String str;

			// Lets the adapter's onClick read the row through the tag.
			viewHolder.mSharingCtl.setTag(detailData);

			// Products prefer the thumbnail image; book rows prefer the full image.
			str = itemData.hasThumbnailImageUrl() ? itemData.getThumbnailImageUrl() : itemData.getImageUrl();
			if (str != null && !str.isEmpty()) {
				viewHolder.mImageCtl.setImageUrl(str, ServiceShoppingActivity.getJeeOPlusImageLoaderDelegate().getImageLoader());
			}

			viewHolder.mProductNameCtl.setText(itemData.getLabel());

			str = itemData.getDescription();
			if (str != null && !str.isEmpty()) {
				// This activity is passed both as the context and as the callback notified when
				// the description dialog is shown.
				ShoppingHelper.showDetailDescription(ServiceShoppingDetailActivity.this, ServiceShoppingDetailActivity.this,
						viewHolder.mDescriptionCtl , str, itemData.getLabel());
			} else {
				// With no description, the text view is collapsed with CoreHelper.resetSize.
				CoreHelper.resetSize(viewHolder.mDescriptionCtl);
			}

			// With a positive discount, the base price is struck through and the badge reads the
			// discount followed by the off label, for example 20 gives "20" plus that label.
			// Otherwise the base price collapses and the badge is hidden.
			if (itemData.getDiscount() > 0) {
				viewHolder.mPriceCtl.setText(itemData.getBasePrice());
				viewHolder.mPriceCtl.setPaintFlags(viewHolder.mPriceCtl.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				viewHolder.mDiscountCtl.setText(itemData.getDiscount() + ServiceShoppingDetailActivity.this.getString(R.string.label_off));
				CoreHelper.setRoundedCornerControl(viewHolder.mDiscountCtl, ShoppingHelper.getActionControlBackgroundColor(), R.dimen.dp_4);
			} else {
				viewHolder.mPriceCtl.setHeight(0);
				viewHolder.mDiscountCtl.setVisibility(View.GONE);
			}

			viewHolder.mSellingPriceCtl.setText(itemData.getSellingPrice());

			str = itemData.getShippingCharges();
			// Empty or null shipping charges collapse the text and hide its icon.
			if (str != null && !str.isEmpty()) {
				viewHolder.mShippingChargeCtl.setText(str);
			} else {
				viewHolder.mShippingChargeCtl.setHeight(0);
				viewHolder.mShippingChargeImageCtl.setVisibility(View.GONE);
			}

			viewHolder.mBrandCtl.setText(itemData.getMake());
			viewHolder.mModelCtl.setText(itemData.getModel());

			str = itemData.getEAN();
			// A missing EAN collapses both its value and its label.
			if (str != null && !str.isEmpty()) {
				viewHolder.mEANCtl.setText(str);
			} else {
				CoreHelper.resetSize(viewHolder.mEANCtl);
				CoreHelper.resetSize(viewHolder.mEANLabelCtl);
			}

			// The set drops repeated attributes: if attribute 1 and attribute 3 are both "Red",
			// one slot shows it. A HashSet keeps no insertion order, so which slot gets which
			// attribute is not fixed.
			Set<String> stringSet = new HashSet<String>();

			str = itemData.getAttribute1();
			if (str != null && !str.isEmpty()) {
				stringSet.add(str);
			}

			str = itemData.getAttribute2();
			if (str != null && !str.isEmpty()) {
				stringSet.add(str);
			}

			str = itemData.getAttribute3();
			if (str != null && !str.isEmpty()) {
				stringSet.add(str);
			}

			str = itemData.getAttribute4();
			if (str != null && !str.isEmpty()) {
				stringSet.add(str);
			}

			String[] stringList = new String[stringSet.size()];
			String[] stringArray = stringSet.toArray(stringList);

			//Show the item data relevant data
			for (int i = 0; i < stringArray.length; i++) {
				str = stringArray[i];
				TextView labelCtl;
				TextView infoCtl;
				
				if (i == 0) {
					labelCtl = viewHolder.mInfo1LabelCtl;
					infoCtl = viewHolder.mInfo1Ctl;
				} else if (i == 1) {
					labelCtl = viewHolder.mInfo2LabelCtl;
					infoCtl = viewHolder.mInfo2Ctl;
				} else if (i == 2) {
					labelCtl = viewHolder.mInfo3LabelCtl;
					infoCtl = viewHolder.mInfo3Ctl;
				} else if (i == 3) {
					labelCtl = viewHolder.mInfo4LabelCtl;
					infoCtl = viewHolder.mInfo4Ctl;
				} else {
					continue;
				}

				labelCtl.setVisibility(View.VISIBLE);
				infoCtl.setVisibility(View.VISIBLE);
				infoCtl.setText(str);
			}

			str = itemData.getOffer();
			// The offer area is shown only when an offer text exists.
			if (str != null && !str.isEmpty()) {
				viewHolder.mOfferLayoutCtl.setVisibility(View.VISIBLE);
				viewHolder.mOfferCtl.setText(str);
			} else {
				viewHolder.mOfferLayoutCtl.setVisibility(View.GONE);
			}
		}

		private void bindBookItem(BookViewHolder viewHolder, DetailData detailData) {
			ServiceShoppingGridData itemData = detailData.mDataList.get(0);
			String str;

			viewHolder.mSharingCtl.setTag(detailData);

			// Book rows prefer the full image and fall back to the thumbnail.
			str = itemData.hasImageUrl() ? itemData.getImageUrl() : itemData.getThumbnailImageUrl();
			if (str != null && !str.isEmpty()) {
				viewHolder.mImageCtl.setImageUrl(str, ServiceShoppingActivity.getJeeOPlusImageLoaderDelegate().getImageLoader());
			}

			viewHolder.mProductNameCtl.setText(itemData.getLabel());

			str = itemData.getAuthor();
			if (str != null && !str.isEmpty()) {
				// The author is shown after the "by" label string with one space between them.
				viewHolder.mAuthorCtl.setText(ServiceShoppingDetailActivity.this.getString(R.string.label_by) + " " + str);
			} else {
				CoreHelper.resetSize(viewHolder.mAuthorCtl);
			}

			str = itemData.getDescription();
			if (str != null && !str.isEmpty()) {

				ShoppingHelper.showDetailDescription(ServiceShoppingDetailActivity.this, ServiceShoppingDetailActivity.this,
						viewHolder.mDescriptionCtl, str, itemData.getLabel());
			} else {
				CoreHelper.resetSize(viewHolder.mDescriptionCtl);
			}

			// The same discount display as for products: base price struck through with a badge,
			// or collapsed when the discount is zero or less.
			if (itemData.getDiscount() > 0) {
				viewHolder.mPriceCtl.setText(itemData.getBasePrice());
				viewHolder.mPriceCtl.setPaintFlags(viewHolder.mPriceCtl.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				viewHolder.mDiscountCtl.setText(itemData.getDiscount() + ServiceShoppingDetailActivity.this.getString(R.string.label_off));
				CoreHelper.setRoundedCornerControl(viewHolder.mDiscountCtl, ShoppingHelper.getActionControlBackgroundColor(), R.dimen.dp_4);
			} else {
				viewHolder.mPriceCtl.setHeight(0);
				viewHolder.mDiscountCtl.setVisibility(View.GONE);
			}

			viewHolder.mSellingPriceCtl.setText(itemData.getSellingPrice());

			str = itemData.getShippingCharges();
			if (str != null && !str.isEmpty()) {
				viewHolder.mShippingChargeCtl.setText(str);
			} else {
				viewHolder.mShippingChargeCtl.setHeight(0);
				viewHolder.mShippingChargeImageCtl.setVisibility(View.GONE);
			}

			// The condition is always set, even when it is empty.
			viewHolder.mConditionCtl.setText(itemData.getCondition());

			int qty = itemData.getQuantity();
			// A quantity of zero or less collapses the value and its label.
			if (qty > 0) {
				viewHolder.mQuantityCtl.setText(Integer.toString(qty));
			} else {
				CoreHelper.resetSize(viewHolder.mQuantityCtl);
				CoreHelper.resetSize(viewHolder.mQuantityLabelCtl);
			}

			str = itemData.getISBN();
			// ISBN, EAN and model each collapse together with their label when absent.
			if (str != null && !str.isEmpty()) {
				viewHolder.mISBNCtl.setText(str);
			} else {
				CoreHelper.resetSize(viewHolder.mISBNCtl);
				CoreHelper.resetSize(viewHolder.mISBNLabelCtl);
			}

			str = itemData.getEAN();
			if (str != null && !str.isEmpty()) {
				viewHolder.mEANCtl.setText(str);
			} else {
				CoreHelper.resetSize(viewHolder.mEANCtl);
				CoreHelper.resetSize(viewHolder.mEANLabelCtl);
			}

			str = itemData.getModel();
			if (str != null && !str.isEmpty()) {
				viewHolder.mModelCtl.setText(itemData.getModel());
			} else {
				CoreHelper.resetSize(viewHolder.mModelCtl);
				CoreHelper.resetSize(viewHolder.mModelLabelCtl);
			}

			str = itemData.getOffer();
			if (str != null && !str.isEmpty()) {
				viewHolder.mOfferLayoutCtl.setVisibility(View.VISIBLE);
				viewHolder.mOfferCtl.setText(str);
			} else {
				viewHolder.mOfferLayoutCtl.setVisibility(View.GONE);
			}
		}

		private void bindScrollItem(ScrollLayoutViewHolder viewHolder, DetailData detailData) {
			RecyclerView.LayoutManager layoutManager;

			// A null or empty title hides the title view.
			if (detailData.mTitle == null || detailData.mTitle.isEmpty()) {
				viewHolder.mTitleCtl.setVisibility(View.GONE);
			} else {
				viewHolder.mTitleCtl.setVisibility(View.VISIBLE);
				viewHolder.mTitleCtl.setText(detailData.mTitle);
			}

			// The action link is shown only on similar-item rows with an action name; tapping it
			// opens the filter list for the row's action ids.
			if (detailData.mType == DetailData.TYPE_SIMILAR && detailData.mActionName != null && !detailData.mActionName.isEmpty()) {
				viewHolder.mActionCtl.setText(detailData.mActionName);
				viewHolder.mActionCtl.setOnClickListener(this);
				viewHolder.mActionCtl.setTag(detailData);
			} else {
				viewHolder.mActionCtl.setVisibility(View.GONE);
			}

			// The layout id picks the nested list's arrangement: horizontal for the scroll id,
			// vertical for the list id, and a grid for any other value.
			if (detailData.mLayoutId == ServiceShopping.LAYOUT_SCROLL_ID) {
				layoutManager = new LinearLayoutManager(ServiceShoppingDetailActivity.this, LinearLayoutManager.HORIZONTAL, false);
			} else if (detailData.mLayoutId == ServiceShopping.LAYOUT_LIST_ID) {
				layoutManager = new LinearLayoutManager(ServiceShoppingDetailActivity.this, LinearLayoutManager.VERTICAL, false);
			} else {
				// Filter rows and item rows use separate column counts, both read in onCreate.
				int numColumns = detailData.isFilter() ? mFilterGridColumns : mSimilarGridColumns;

				layoutManager = new GridLayoutManager(ServiceShoppingDetailActivity.this, numColumns, LinearLayoutManager.VERTICAL, false);

				viewHolder.mRecyclerView.setClipToPadding(false);
				viewHolder.mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
					@Override
					public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
						super.getItemOffsets(outRect, itemPosition, parent);

						// The decoration gives every grid cell zero offsets.
						outRect.set(0, 0, 0, 0);
					}
				});
			}
			viewHolder.mRecyclerView.setLayoutManager(layoutManager);

			// Each bind gives the nested list a new adapter for this row's data.
			viewHolder.mRecyclerView.setAdapter(new ScrollSubItemDataAdapter(viewHolder.mRecyclerView, detailData));
			viewHolder.mRecyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Adapter for the items inside one row. It keeps the nested RecyclerView so a click can be
	 * mapped back to a position, and the row's DetailData to read items, type and ids.
	 */
	private class ScrollSubItemDataAdapter extends RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener {
		private RecyclerView mRecyclerView;
		private DetailData mDetailData;

		public ScrollSubItemDataAdapter(RecyclerView recyclerView, DetailData detailData) {
			super();
			mRecyclerView = recyclerView;
			mDetailData = detailData;
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseViewHolder viewHolder = null;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Filter rows use one layout for all their cells; item rows pick grid, scroll or list
			// cells from the row's layout id.
			if (mDetailData.isFilter()) {
				View itemLayoutView = inflater.inflate(R.layout.service_shoppingdetailactivity_layout_filter_subitem, null);

				viewHolder = new FilterSubItemViewHolder(itemLayoutView);
			} else {
				View itemLayoutView;

				if (mDetailData.mLayoutId == ServiceShopping.LAYOUT_GRID_ID) {
					itemLayoutView = inflater.inflate(R.layout.service_shoppingactivity_layout_scroll_griditem, null);
				} else if (mDetailData.mLayoutId == ServiceShopping.LAYOUT_SCROLL_ID) {
					itemLayoutView = inflater.inflate(R.layout.service_shoppingdetailactivity_layout_similar_scroll_subitem, null);
				} else {
					itemLayoutView = inflater.inflate(R.layout.service_shoppingdetailactivity_layout_similar_list_subitem, null);
				}

				viewHolder = new ScrollSubItemViewHolder(itemLayoutView);
			}

			return viewHolder;
		}

		@Override
		public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
			// The whole cell is made clickable with the holder as tag; bindItem and bindFilterItem
			// do the same for the child views.
			setProperties(ScrollSubItemDataAdapter.this, viewHolder.mCategoryLayout, viewHolder);

			ServiceShoppingGridData shoppingData = mDetailData.mDataList.get(position);

			if (mDetailData.isFilter()) {
				bindFilterItem((FilterSubItemViewHolder)viewHolder, shoppingData);
			} else {
				bindItem((ScrollSubItemViewHolder)viewHolder, shoppingData);
			}
		}

		@Override
		public int getItemCount() {
			return mDetailData.mDataList.size();
		}

		@Override
		public void onClick(View v) {
			BaseViewHolder viewHolder = (BaseViewHolder)v.getTag();
			// Returns NO_POSITION when the cell no longer maps to an adapter position; such a
			// click is ignored.
			int position = mRecyclerView.getChildPosition(viewHolder.mCategoryLayout);

			if (position != RecyclerView.NO_POSITION) {
				Intent intent;
				ServiceShoppingGridData gridData = mDetailData.mDataList.get(position);

				if (mDetailData.isFilter()) {
					CoreHelper.logMetrics(67, 0);

					intent = new Intent(ServiceShoppingDetailActivity.this, ServiceShoppingFilterListActivity.class);
					intent.putExtra(KEY_REGION, mRegion);
					// The filter's data id is appended to the row's action ids, and the filter's
					// own label becomes the list title.
					intent.putExtra(KEY_ITEMDATA, mDetailData.mActionIds + "," + gridData.getDataId());
					intent.putExtra("isbookdata", mItemData.mData.getISBN() != null ? true : false);
					intent.putExtra("title", gridData.getLabel());
					intent.putExtra("res1", ShoppingHelper.getBrandOrPriceResourceId(mRegion, mDetailData.mType));

					startActivity(intent);
				} else {
					// Builds the ItemData for the tapped item so a new detail screen can show it.
					ServiceShopping.ItemData itemData = new ServiceShopping.ItemData();

					itemData.mItemIds = mDetailData.mActionIds;
					itemData.mSharingStartId = mDetailData.mStartId;
					itemData.mSharingEndId = mDetailData.mEndId;
					// The sharing data id is the row's start id plus the position, for example
					// start 20 and position 3 give 23.
					itemData.mSharingDataId = mDetailData.mStartId + position;
					itemData.mData = gridData;

					int depth = mDepth + 1 ;

					if (depth < MAX_DEPTH) {
						//Explore details for new item
						itemData.mDetailItemList = mItemData.mDetailItemList;
					}

					//Show the details of the item selected!
					CoreHelper.logMetrics(66, 0);

					// Opens another instance of this same activity for the tapped item, one level
					// deeper.
					intent = new Intent(ServiceShoppingDetailActivity.this, ServiceShoppingDetailActivity.class);
					intent.putExtra(KEY_REGION, mRegion);
					intent.putExtra(KEY_ITEMDATA, itemData);
					intent.putExtra(KEY_DEPTH, depth);

					startActivity(intent);
				}
			}
		}

		private void bindItem(ScrollSubItemViewHolder viewHolder, ServiceShoppingGridData shoppingData) {
			// Every visible part of the cell shares one listener and holder tag, so a tap anywhere
			// on the cell resolves to the same position.
			setProperties(ScrollSubItemDataAdapter.this, viewHolder.mCategoryName, viewHolder);
			setProperties(ScrollSubItemDataAdapter.this, viewHolder.mImageCtl, viewHolder);
			setProperties(ScrollSubItemDataAdapter.this, viewHolder.mSellingPrice, viewHolder);
			setProperties(ScrollSubItemDataAdapter.this, viewHolder.mDiscount, viewHolder);

			viewHolder.mCategoryName.setText(shoppingData.getLabel());

			if (mDetailData.mLayoutId == ServiceShopping.LAYOUT_GRID_ID) {
				// Grid cells limit the item name to two lines.
				viewHolder.mCategoryName.setMaxLines(2);
			}

			// Cells prefer the thumbnail, like the product header does.
			String str = shoppingData.hasThumbnailImageUrl() ? shoppingData.getThumbnailImageUrl() : shoppingData.getImageUrl();
			if (str != null && !str.isEmpty()) {
				viewHolder.mImageCtl.setImageUrl(str, ServiceShoppingActivity.getJeeOPlusImageLoaderDelegate().getImageLoader());
			}

			viewHolder.mSellingPrice.setText(shoppingData.getSellingPrice());

			if (shoppingData.getDiscount() > 0) { 
				viewHolder.mDiscount.setVisibility(View.VISIBLE);

				viewHolder.mDiscount.setText( Integer.toString(shoppingData.getDiscount()) + ServiceShoppingDetailActivity.this.getString(R.string.label_off));
			} else {
				// INVISIBLE, unlike GONE, keeps the badge's space in the layout when there is no
				// discount.
				viewHolder.mDiscount.setVisibility(View.INVISIBLE);
			}
		}

		private void bindFilterItem(FilterSubItemViewHolder viewHolder, ServiceShoppingGridData shoppingData) {
			setProperties(ScrollSubItemDataAdapter.this, viewHolder.mImageCtl, viewHolder);
			setProperties(ScrollSubItemDataAdapter.this, viewHolder.mLabelCtl, viewHolder);
			setProperties(ScrollSubItemDataAdapter.this, viewHolder.mCountCtl, viewHolder);

			// The filter icon depends on the region and the row type, the same resource id passed
			// to the filter list when it is opened.
			viewHolder.mImageCtl.setImageResource(ShoppingHelper.getBrandOrPriceResourceId(mRegion, mDetailData.mType));
			CoreHelper.setImagesBackgroundColorAndOvalShape(ServiceShoppingDetailActivity.this, viewHolder.mImageCtl,
					R.attr.colorThemeStart, R.attr.colorThemeStart);

			viewHolder.mLabelCtl.setText(shoppingData.getLabel());

			// A positive quantity shows in parentheses, for example 12 gives "(12)"; otherwise the
			// count is removed from the layout.
			if (shoppingData.getQuantity() > 0) { 
				viewHolder.mCountCtl.setVisibility(View.VISIBLE);

				viewHolder.mCountCtl.setText( "(" + Integer.toString(shoppingData.getQuantity()) + ")");
			} else {
				viewHolder.mCountCtl.setVisibility(View.GONE);
			}
		}
	}

	/*--------------------------------------------------------------------------------------
											Inner View holders
	 ---------------------------------------------------------------------------------------*/

	private class ScrollLayoutViewHolder extends BaseViewHolder {
		public TextView mTitleCtl;
		public TextView mActionCtl;
		public RecyclerView mRecyclerView;

		/**
		 * Holds the title, the action link and the nested list of a row other than the header.
		 */
		public ScrollLayoutViewHolder(View itemLayoutView) {
			super(itemLayoutView);

			this.mTitleCtl = (TextView) itemLayoutView.findViewById(R.id.categorytitle_id);
			this.mActionCtl = (TextView) itemLayoutView.findViewById(R.id.categoryaction_id);

			this.mRecyclerView = (RecyclerView)itemLayoutView.findViewById(R.id.service_mainpage_layout_scroll_recyclerview_id);
		}
	}

	private class ProductViewHolder extends BaseViewHolder {
		public NetworkImageView mImageCtl;
		public TextView mProductNameCtl;
		public TextView mDescriptionCtl;
		public TextView mPriceCtl;
		public TextView mSellingPriceCtl;
		public ImageView mShippingChargeImageCtl;
		public TextView mShippingChargeCtl;
		public TextView mBrandLabelCtl;
		public TextView mBrandCtl;
		public TextView mModelLabelCtl;
		public TextView mModelCtl;
		public TextView mEANLabelCtl;
		public TextView mEANCtl;
		public TextView mInfo1LabelCtl;
		public TextView mInfo1Ctl;
		public TextView mInfo2LabelCtl;
		public TextView mInfo2Ctl;
		public TextView mInfo3LabelCtl;
		public TextView mInfo3Ctl;
		public TextView mInfo4LabelCtl;
		public TextView mInfo4Ctl;
		public TextView mDiscountCtl;
		public View mOfferLayoutCtl;
		public TextView mOfferCtl;
		public ImageView mSharingCtl;

		/**
		 * Looks up every product view once, so binding only sets values.
		 */
		public ProductViewHolder(View itemLayoutView) {
			super(itemLayoutView);

			this.mImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.categoryimage_id);

			this.mProductNameCtl = (TextView) itemLayoutView.findViewById(R.id.categorylabel_id);
			this.mDescriptionCtl = (TextView) itemLayoutView.findViewById(R.id.description_id);
			this.mPriceCtl = (TextView) itemLayoutView.findViewById(R.id.baseprice_id);
			this.mSellingPriceCtl = (TextView) itemLayoutView.findViewById(R.id.sellingprice_id);
			this.mShippingChargeImageCtl = (ImageView) itemLayoutView.findViewById(R.id.shippingchargeimage_id);
			this.mShippingChargeCtl = (TextView) itemLayoutView.findViewById(R.id.shippingcharge_id);

			this.mBrandLabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_brand_id);
			this.mBrandCtl = (TextView) itemLayoutView.findViewById(R.id.brand_id);
			this.mModelLabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_model_id);
			this.mModelCtl = (TextView) itemLayoutView.findViewById(R.id.model_id);
			this.mEANLabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_ean_id);
			this.mEANCtl = (TextView) itemLayoutView.findViewById(R.id.ean_id);

			this.mInfo1LabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_info1_id);
			this.mInfo1Ctl = (TextView) itemLayoutView.findViewById(R.id.info1_id);
			this.mInfo2LabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_info2_id);
			this.mInfo2Ctl = (TextView) itemLayoutView.findViewById(R.id.info2_id);
			this.mInfo3LabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_info3_id);
			this.mInfo3Ctl = (TextView) itemLayoutView.findViewById(R.id.info3_id);
			this.mInfo4LabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_info4_id);
			this.mInfo4Ctl = (TextView) itemLayoutView.findViewById(R.id.info4_id);

			this.mDiscountCtl = (TextView) itemLayoutView.findViewById(R.id.discount_id);
			this.mOfferLayoutCtl = itemLayoutView.findViewById(R.id.offer_layout_id);
			this.mOfferCtl = (TextView) itemLayoutView.findViewById(R.id.offer_id);
			this.mSharingCtl = (ImageView) itemLayoutView.findViewById(R.id.service_share_id);
		}
	}

	private class BookViewHolder extends BaseViewHolder {
		public NetworkImageView mImageCtl;
		public TextView mProductNameCtl;
		public TextView mAuthorCtl;
		public TextView mDescriptionCtl;
		public TextView mPriceCtl;
		public TextView mSellingPriceCtl;
		public ImageView mShippingChargeImageCtl;
		public TextView mShippingChargeCtl;
		public TextView mConditionLabelCtl;
		public TextView mConditionCtl;
		public TextView mQuantityLabelCtl;
		public TextView mQuantityCtl;
		public TextView mISBNLabelCtl;
		public TextView mISBNCtl;
		public TextView mEANLabelCtl;
		public TextView mEANCtl;
		public TextView mModelLabelCtl;
		public TextView mModelCtl;
		public TextView mDiscountCtl;
		public View mOfferLayoutCtl;
		public TextView mOfferCtl;
		public ImageView mSharingCtl;

		/**
		 * Looks up every book view once; the condition, quantity, ISBN and model fields replace
		 * the product's brand and info slots.
		 */
		public BookViewHolder(View itemLayoutView) {
			super(itemLayoutView);

			this.mImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.categoryimage_id);

			this.mProductNameCtl = (TextView) itemLayoutView.findViewById(R.id.categorylabel_id);
			this.mAuthorCtl = (TextView) itemLayoutView.findViewById(R.id.book_author_id);
			this.mDescriptionCtl = (TextView) itemLayoutView.findViewById(R.id.description_id);
			this.mPriceCtl = (TextView) itemLayoutView.findViewById(R.id.baseprice_id);
			this.mSellingPriceCtl = (TextView) itemLayoutView.findViewById(R.id.sellingprice_id);
			this.mShippingChargeImageCtl = (ImageView) itemLayoutView.findViewById(R.id.shippingchargeimage_id);
			this.mShippingChargeCtl = (TextView) itemLayoutView.findViewById(R.id.shippingcharge_id);

			this.mConditionLabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_condition_id);
			this.mConditionCtl = (TextView) itemLayoutView.findViewById(R.id.condition_id);
			this.mQuantityLabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_quantity_id);
			this.mQuantityCtl = (TextView) itemLayoutView.findViewById(R.id.quantity_id);
			this.mISBNLabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_book_isbn_id);
			this.mISBNCtl = (TextView) itemLayoutView.findViewById(R.id.book_isbn_id);
			this.mEANLabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_ean_id);
			this.mEANCtl = (TextView) itemLayoutView.findViewById(R.id.ean_id);
			this.mModelLabelCtl = (TextView) itemLayoutView.findViewById(R.id.label_book_model_id);
			this.mModelCtl = (TextView) itemLayoutView.findViewById(R.id.book_model_id);

			this.mDiscountCtl = (TextView) itemLayoutView.findViewById(R.id.discount_id);
			this.mOfferLayoutCtl = itemLayoutView.findViewById(R.id.offer_layout_id);
			this.mOfferCtl = (TextView) itemLayoutView.findViewById(R.id.offer_id);
			this.mSharingCtl = (ImageView) itemLayoutView.findViewById(R.id.service_share_id);
		}
	}
}
