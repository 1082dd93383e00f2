/*
 * Runs the taxi-booking screen, which shows a map page fragment plus a page fragment chosen by an
 * option id (0 creates a booking, 1 manages one) and a page id, with book and cancel buttons. At
 * start-up a worker thread loads the stored authorization and booking data. It then either
 * refreshes the token or opens the login activity, and finally posts to the UI thread to show the
 * pages through startOption. Network work goes to ServiceUberRequestProcessing, which gets this
 * activity for both constructor arguments; the setters implemented here hold the flags and results
 * it reports. Page fragments are cached per page id, and each swap shows or hides a cached page
 * under a fair lock.
 */
package quarivik.jeeoplus.services.taxi.uber;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SharingState;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.services.ServiceActionListener;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.settings.SettingsActivity;

public class ServiceUberActivity extends JeeOPlusActivity
							     implements View.OnClickListener,
							     SharingState,
							     ServiceActionListener,
							     ServiceUberData {
	/**
	 * Tag under which setMapsPage places the map page in the services container.
	 */
	private static final String KEY_SERVICE_FRAGMENT_TAG = "servicefragmenttag";
	/**
	 * Map page, created once by setMapsPage and afterwards only refreshed with setData;
	 * removeChildFragments removes it.
	 */
	private ServiceUberCreateBookingPage1 mServiceUberCreateBookingPage1;
	private boolean mIsDestroyed;
	private boolean mIsPaused;
	private ProgressDialog mProgressDialog;
	/**
	 * Replaced with a fresh object whenever option 0 starts; getLocation, getZoomLevel and
	 * setLocation dereference it while the option is 0.
	 */
	private CreateBookingData mCreateBookingData;
	/**
	 * Page fragment currently shown in the page container; the next swap hides it.
	 */
	private Fragment mPreviousFragment = null;
	/**
	 * Cache of create-booking pages keyed by page id; createFragmentPage fills ids 1 and 2.
	 */
	private Map<Integer, Fragment> mCreateBookingPages = new HashMap<Integer, Fragment>();
	/**
	 * Cache of manage-booking pages keyed by page id; only id 0 is ever created.
	 */
	private Map<Integer, Fragment> mManageBookingPages = new HashMap<Integer, Fragment>();
	/**
	 * Bookings loaded from the database at start-up; startOption and setCancelControlVisibility
	 * treat index 0 as the latest booking.
	 */
	private ArrayList<BookingStatusData> mBookingStatusData = new ArrayList<BookingStatusData>();
	private ArrayList<ProductDetails> mProductDetails = new ArrayList<ProductDetails>();
	private ErrorCodeData mErrorCodeData = new ErrorCodeData();
	/**
	 * -1 means nothing is selected; every startOption resets it, and it also serves as the
	 * product-details index.
	 */
	private int mBookingStatusSelectedIndex = -1;
	private String mCancelRequestId;
	private boolean mIsProcessingBooking;
	private boolean mIsProcessingBookingInSurgeConfirmation;
	private boolean mIsProcessingCancel;
	/**
	 * Set through setBookingStatusResult; the UI step after createBooking advances only when it
	 * equals 3, and queryBookingStatus puts it back to -1.
	 */
	private byte mBookingStatusResult = -1;
	/**
	 * Static, so the authorization state is shared by every instance of this activity and outlives
	 * a single one.
	 */
	private static AuthorizationData mAuthorizationData = new AuthorizationData();
	/**
	 * Layout params of the page container, captured once in setControls and returned by
	 * getFrameLayoutParams.
	 */
	private ViewGroup.LayoutParams mFrameLayoutParams;

	/**
	 * Built by the field initializer before onCreate runs; its receiver is registered in onCreate
	 * and unregistered in onDestroy.
	 */
	private ServiceUberRequestProcessing mServiceUberRequestProcessing = new ServiceUberRequestProcessing(this, this);
	private int mCurrentOptionId = -1;			//begin with -1 because, if option is 0, then always needs to move to fragment transaction page
	/**
	 * Under option 0, page 1 is the input page and page 2 the in-process page; under option 1,
	 * page 0 is the manage page.
	 */
	private int mCurrentPageId = 1;

	/**
	 * Created in onCreate before the worker thread starts, because setCurrentFragmentPage locks it
	 * on every page swap.
	 */
	private ReentrantLock mLock;
	private Condition mDataAvailableCondition;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CoreApplication.trackBreadcrumb(this.getClass().getSimpleName());

		// A recreated activity with saved state finishes at once, and super.onCreate gets null so
		// no fragments are restored.
		if(savedInstanceState != null)
		{
			super.onCreate(null);
			finish();
		}
		else
		{
			mLock = new ReentrantLock(true);
			mDataAvailableCondition = mLock.newCondition();

			// The theme must be set before super.onCreate and setContentView for the inflated
			// views to use it.
			setTheme(JeeOPlusPreferences.getDefaultTheme());

			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_service_uber);

			setControls();

			// Registered before authorization begins; onDestroy unregisters it.
			mServiceUberRequestProcessing.registerReceiver();

			// Authorization reads the database and may block on network calls, so it runs off the
			// UI thread and posts its UI work back with runOnUiThread.
			Thread workerThread = new Thread(){
				@Override
				public void run() {
					beginUberAuthorization();
				}
			};
			workerThread.start();

			JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving with back always reports RESULT_OK to the caller.
		setResult(RESULT_OK);
		finish();
		super.onBackPressed();
		JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
	}

	@Override
	public void onDestroy() {
		// After the flag is set, worker threads that finish later skip their UI updates through
		// isUIDestroyed.
		mServiceUberRequestProcessing.unregisterReceiver();
		removeChildFragments();
		mIsDestroyed = true;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		mIsPaused = true;
		super.onPause();
		JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
	}

	@Override
	public boolean isUIDestroyed() {
		return mIsDestroyed;
	}

	@Override
	public void onResume() {
		// On return from a pause during a booking request that is not waiting on surge
		// confirmation, the skipped page advance is done now. A pending cancel alone changes
		// nothing here.
		if(mIsPaused)
		{
			if((mIsProcessingBooking || mIsProcessingCancel))
			{
				if(mIsProcessingBooking && !mIsProcessingBookingInSurgeConfirmation)
				{
					queryBookingStatus();
				}
			}
		}

		mIsPaused = false;

		super.onResume();
		JeeOPlusAnimationState.getInstance().setAppIncoming(this);
	}

	@Override
	 protected void onSaveInstanceState(Bundle outState)
	 {
	 }



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_uber_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Create and manage go through startOption, which may redirect them. Refresh is ignored
		// while a booking or cancel is pending. Settings returns true without reaching super.
		boolean isProcessed = true;
		int id = item.getItemId();

		if (id == R.id.service_taxi_uber_createbooking) {
			startOption(0);
		} else if (id == R.id.service_taxi_uber_managebooking) {
			startOption(1);
		} else if (id == R.id.service_taxi_uber_refresh) {
			if ((!mIsProcessingBooking) && (!mIsProcessingCancel)) {
				refreshData();
			}
		} else if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, JeeOPlusConstants.RESULT_CODE_SETTINGS);
			return isProcessed;
		}

		// Create, manage, refresh and unknown items all return the result of the superclass.
		isProcessed = super.onOptionsItemSelected(item);

		return isProcessed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		switch(requestCode)
		{
			// A successful login hands the authorization code to getAuthorizationToken; any other
			// result closes this activity.
			case JeeOPlusConstants.RESULT_UBER_LOGIN:		//login
				switch(resultCode)
				{
					case RESULT_OK:
					{
						getAuthorizationToken(returnedIntent.getStringExtra(JeeOPlusConstants.INTENT_UBER_AUTHORIZATION_CODE));
						break;
					}
					default:
						finish();
				}

				break;
			case JeeOPlusConstants.RESULT_CODE_SETTINGS:		//settings changed
				if(JeeOPlusPreferences.isChanged()) {
					Toast.makeText(this, getString(R.string.apply_changes_next_time), Toast.LENGTH_SHORT)
							.show();
				}
				break;

			// A result other than RESULT_OK or a missing intent passes null as the surge code.
			case JeeOPlusConstants.RESULT_UBER_SURGE_CONFIRMATION:		//surge confirmation
				String surgeConfirmationCode = null;

				if(returnedIntent != null)
					surgeConfirmationCode = returnedIntent.getStringExtra(JeeOPlusConstants.INTENT_UBER_SURGE_CONFIRMATION_CODE);
				setSurgeConfirmationCode((resultCode != RESULT_OK) ? null : surgeConfirmationCode);
				break;
		}

	}

	@Override
	public void onClick(View view)
	{
		// Both ids belong to the buttons wired to this listener in setControls.
		final int id = view.getId();

		switch (id)
		{
			case R.id.service_book_id:
				createBooking();
				break;
			case R.id.service_cancel_id:
				cancelBooking();
				break;
			default:
				break;
		}

	}


		/**
		 * The sharing callbacks return empty strings or null and ignore their arguments.
		 */
		@Override public String getToUserName()
		{
			return "";
		}

		@Override public String getToDisplayName()
		{
			return "";
		}

		@Override public void onSubscriptionCancelled()
		{
		}

	@Override
	public void setSharingGroupNickName(String groupNickName) {
		return;
	}

	@Override
	public String getSharingGroupNickName() {
		return null;
	}

	@Override
	public void setActionDescription(String description) {
			return;
	}

	/**
	 * Forwards to the request processor.
	 */
	@Override
	public void setDataAvailable() {
		mServiceUberRequestProcessing.setDataAvailable();
	}

		@Override
		public ProgressDialog getProgressDialog()
		{
			// Created lazily and shared by the token refresh, booking and cancel flows; it cannot
			// be dismissed by the user, so each flow dismisses it itself.
			if(mProgressDialog == null)
			{
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setCancelable(false);
			}

			return mProgressDialog;
		}

		@Override
		public CreateBookingData getCreateBookingData()
		{
			return mCreateBookingData;
		}

		@Override
		public ArrayList<BookingStatusData> getBookingStatusData()
		{
			return mBookingStatusData;
		}

		@Override
		public void setBookingStatusSelectedIndex(int selectedIndex)
		{
			// A real change of selection redraws the map page; passing the current index does
			// nothing.
			if(mBookingStatusSelectedIndex != selectedIndex) {
				mBookingStatusSelectedIndex = selectedIndex;	//selected booking id
				setMapsPage();
			}
		}

		@Override
		public int getBookingStatusSelectedIndex()
		{
			return mBookingStatusSelectedIndex;	//selected booking id
		}

		@Override
		public ArrayList<ProductDetails> getProductDetails()
		{
			return mProductDetails;
		}

		@Override
		public void setProductDetailsSelectedIndex(int productDetailsSelectedIndex) {
			mBookingStatusSelectedIndex = productDetailsSelectedIndex;
		}

		@Override
		public int getProductDetailsSelectedIndex() {
			return mBookingStatusSelectedIndex;
		}

		@Override
		public void setCancelRequestId(String cancelRequestId)
		{
			mCancelRequestId = cancelRequestId;
		}

		@Override
		public int getOption()
		{
			return mCurrentOptionId;
		}

		@Override
		public int getCurrentPageId()
		{
			return mCurrentPageId;
		}

		@Override
		public ErrorCodeData getErrorCodeData()
		{
			return mErrorCodeData;
		}

	@Override
	public void startOption(int newOptionId) {
		// an existing booking always opens the manage booking option
		if((newOptionId == 0) && !mBookingStatusData.isEmpty())
			newOptionId = 1;

		// Errors are cleared and the selection reset on every option change.
		mErrorCodeData.reset();

		mCurrentOptionId = newOptionId;
		mBookingStatusSelectedIndex = -1;

		if(mCurrentOptionId == 0) {
			// A new booking starts from the last known address, or an empty address when there is
			// none.
			mCreateBookingData = new CreateBookingData();
			mCreateBookingData.mAddress = JeeOPlusLocationManager.getInstance().getLastAddressData();
			if(mCreateBookingData.mAddress == null)
				mCreateBookingData.mAddress = new JeeOPlusAddressData();

			setMapsPage();
			startCreateBooking();
		} else {
			setMapsPage();
			BookingStatusData lastBooking = (mBookingStatusData.isEmpty()) ? null : mBookingStatusData.get(0);

			// For example, startOption(0) with one stored booking is first turned into option 1.
			// If that booking has no driver name, the option goes back to 0 and page 2 is shown
			// for its request id and pickup point.
			if(lastBooking != null && lastBooking.mDriverName == null){			//booking exists but no driver assigned yet
				mCurrentOptionId = 0;

				double latitude = Double.parseDouble(lastBooking.mPickupLatitude);
				double longitude = Double.parseDouble(lastBooking.mPickupLongitude);

				//for create booking querying
				mCreateBookingData = new CreateBookingData();
				mCreateBookingData.mRequestId = lastBooking.mRequestId;

				mCreateBookingData.mAddress = new JeeOPlusAddressData(latitude, longitude);
				showCreateBookingInProcess();
			}
			else{
				startManageBooking();
			}

		}
	}

	@Override
	public ViewGroup.LayoutParams getFrameLayoutParams() {
		return mFrameLayoutParams;
	}

	@Override
	public void setCancelControlVisibility()
	{
		if(!isUIDestroyed())
		{
			// Visible only when the latest booking's status is "accepted" and the manage page
			// (option 1, page 0) or the in-process page (option 0, page 2) is showing. INVISIBLE
			// keeps the button's layout space.
			boolean visible = (!mBookingStatusData.isEmpty() &&
					mBookingStatusData.get(0).mStatus != null &&
					mBookingStatusData.get(0).mStatus.equals("accepted") &&
					(((mCurrentOptionId == 1) && mCurrentPageId == 0) ||
							((mCurrentOptionId == 0) && mCurrentPageId == 2))
			);

			View cancel = findViewById(R.id.service_cancel_id);
			cancel.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public boolean isPaused()
	{
		return mIsPaused;
	}


	@Override
	public AuthorizationData getAuthorizationData()
	{
		return mAuthorizationData;
	}

	/**
	 * Runs on the worker thread started in onCreate; UI changes are posted with runOnUiThread.
	 */
	@Override
	public void beginUberAuthorization(){
		ServiceUberHelper.loadAuthorizationDataFromDatabase(mAuthorizationData);
		ServiceUberHelper.loadBookingStatusDataFromDatabase(mBookingStatusData);

		// A null or empty stored access token sends the user to the login activity.
		if(mAuthorizationData.mAccessToken != null && !mAuthorizationData.mAccessToken.isEmpty())
		{
			if(ServiceUberHelper.isAuthorizationTokenRefreshRequired(mAuthorizationData))
			{
				refreshAuthorizationTokenAndShow();
			}
			else
			{
				// The status check runs here on the worker thread, and the UI step is posted only
				// while the activity still exists.
				final byte bookingStatus = checkBookingStatus();

				if(!isUIDestroyed())
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Status 3 with stored bookings opens the manage option, otherwise the
							// create option; startOption may still redirect either choice.
							boolean processDefault = (bookingStatus == 3 &&
									!mBookingStatusData.isEmpty());
									showServiceUberFragment(false, (processDefault ? 1 : 0));
						}
					});
				}
			}
		}
		else
		{
			showLoginView();
		}
	}


	@Override
	public void revokeAuthorization()
	{
		// The remote revoke runs first, then the local authorization data is reset.
		mServiceUberRequestProcessing.revokeAuthorization();

		resetAuthorization();
	}

	@Override
	public void resetAuthorization()
	{
		ServiceUberHelper.resetAuthorization(mAuthorizationData);
	}


	@Override
	public ParcelableNameValuePair getAuthorizationBearerHeader()
	{
		return ServiceUberHelper.getAuthorizationBearerHeader(mAuthorizationData);
	}


	@Override
	public void getAuthorizationToken(final String code)
	{
			Thread workerThread = new Thread()
			{
				@Override
				public void run(){
					boolean isError = false;

					// A null or empty code skips the token exchange and goes straight to the
					// status check.
					if((code != null) && (!code.isEmpty()))
					{
						isError = mServiceUberRequestProcessing.getAuthorizationToken(code);
					}

					if(!isError)
					{
						// A status result of 1 is handled like a failed exchange: authorization is
						// revoked and showServiceUberFragment(true) finishes the activity.
						isError = checkBookingStatus() == 1;
					}

					 if(isError)
					{
						revokeAuthorization();
					}

					if(!isUIDestroyed()) {
						final boolean isError1 = isError;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								boolean processDefault = (!isError1 && !mBookingStatusData.isEmpty());
								showServiceUberFragment(isError1, (processDefault ? 1 : 0));
							}
						});
					}
				}
			};
		    workerThread.start();
	}

	@Override
	public void setSurgeConfirmationCode(String surgeConfirmationCode)
	{
		mServiceUberRequestProcessing.setSurgeConfirmationCode(surgeConfirmationCode);
	}

	@Override
	public byte checkBookingStatus() {
		return mServiceUberRequestProcessing.checkBookingStatus();
	}

	@Override
	public void setBookingStatusResult(byte value) {
		mBookingStatusResult = value;
	}

	@Override
	public void processBookingStatus(String jsonresponse)
	{
		ServiceUberHelper.processBookingStatus(jsonresponse, mBookingStatusData);
	}

	@Override
	public ServiceUberPubSub getServicePubSub() {
		return null;
	}

	@Override
	public boolean isInSubscriberMode() {
		return false;
	}

	@Override
	public boolean isInPublisherMode() {
		return false;
	}

	@Override
	public void setInProcessingBooking(boolean isInProcessingBooking) {
		mIsProcessingBooking = isInProcessingBooking;
	}

	@Override
	public void setInProcessingBookingInSurgeConfirmation(boolean isInProcessingBookingInSurgeConfirmation) {
		mIsProcessingBookingInSurgeConfirmation = isInProcessingBookingInSurgeConfirmation;
	}

	@Override
	public void setInProcessingCancelRequest(boolean isInProcessingCancelRequest) {
		mIsProcessingCancel = isInProcessingCancelRequest;
	}


	@Override
	public void setLocation(JeeOPlusAddressData addressData, boolean isReverseGeocodingPerformed)
	{
		// Location changes are kept only while the create input page is showing. The page
		// refreshes only after reverse geocoding, once an address has been resolved.
		if(mCurrentOptionId == 0 && mCurrentPageId == 1)
		{
			mCreateBookingData.mAddress = addressData;

			if(isReverseGeocodingPerformed)
			{
				refreshData();
			}
		}
	}
	@Override
	public JeeOPlusAddressData getLocation()
	{
		JeeOPlusAddressData addrData = null;

		// Create mode reads the booking draft's address; manage mode parses the pickup point of
		// the selected booking, and parse failures are tracked and left to the fallback below.
		if(mCurrentOptionId == 0)
		{
			addrData = mCreateBookingData.mAddress;
		}
		else
		{
			if(mBookingStatusSelectedIndex >= 0 && mBookingStatusSelectedIndex < mBookingStatusData.size()) {
				try {
					BookingStatusData data = mBookingStatusData.get(mBookingStatusSelectedIndex);
					Double latitude = Double.parseDouble(data.mPickupLatitude);
					Double longitude = Double.parseDouble(data.mPickupLongitude);
					addrData = new JeeOPlusAddressData(latitude.doubleValue(), longitude.doubleValue());
				} catch (Exception ex) {
					CoreApplication.trackException(ex);
				}
			}
		}

		// Fallback order is the last known address, then an empty address.
		if(addrData == null) {
			JeeOPlusLocationManager locationManager = JeeOPlusLocationManager.getInstance();
			addrData = locationManager.getLastAddressData();
			if(addrData == null)
				addrData = new JeeOPlusAddressData();
		}

		return addrData;
	}

	@Override
	public void setZoomLevel(int zoomLevel) {
		if(mCurrentOptionId == 0 && mCurrentPageId == 1)
		{
			mCreateBookingData.mZoomLevel = zoomLevel;
		}
	}

	@Override
	public int getZoomLevel() {
		// Outside the create option, -2 is returned instead of a stored level.
		return mCurrentOptionId == 0 ?
				mCreateBookingData.mZoomLevel : -2;
	}

	private void setActionControlVisibility() {
		if(!isUIDestroyed())
		{
			// The book button shows only on the create input page (option 0, page 1).
			boolean visible = (mCurrentOptionId == 0 && mCurrentPageId == 1);
			View book = findViewById(R.id.service_book_id);
			book.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);

			setCancelControlVisibility();
		}
	}

	private void refreshData()
	{
		// Picks the cached page for the current option; a page not created yet makes this a no-op.
		Fragment fragment = (mCurrentOptionId == 0) ?
								mCreateBookingPages.get(mCurrentPageId) :
								mManageBookingPages.get(mCurrentPageId);

		if(fragment != null)
			((ServiceNavigationAction)fragment).updateData();
	}

	/**
	 * Animation 1 slides in from the left and 2 from the right; any other value uses none.
	 */
	private void setCurrentFragmentPage(int animationType)		//get the right fragment and show in the activity
	{
		try {
			mLock.lock();

			Fragment serviceFragment = (mCurrentOptionId == 0) ?
					mCreateBookingPages.get(mCurrentPageId) :
					mManageBookingPages.get(mCurrentPageId);
			boolean isCreated = (serviceFragment == null);

			if (isCreated) {
				serviceFragment = createFragmentPage();
				// An option/page pair with no page defined, such as option 1 page 1, leaves the
				// display unchanged; finally still releases the lock.
				if (serviceFragment == null)
					return;
			}

			// The tag joins both ids as digits, so option 0 page 2 gives "02".
			final String tag = Integer.toString(mCurrentOptionId) + Integer.toString(mCurrentPageId);

			FragmentTransaction fmTransactions = getSupportFragmentManager().beginTransaction();

			if (animationType == 1) {
				fmTransactions.setCustomAnimations(R.anim.anim_slide_in_left,
						R.anim.anim_slide_out_right);
			} else if (animationType == 2) {
				fmTransactions.setCustomAnimations(R.anim.anim_slide_in_right,
						R.anim.anim_slide_out_left);
			}

			// Before a new page is added, any fragment the manager still holds under the same tag
			// is removed so two pages never share it.
			if (isCreated) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
				if (fragment != null)
					fmTransactions.remove(fragment);
			}

			if (mPreviousFragment != null)        //for the 1st fragment, its null
				fmTransactions.hide(mPreviousFragment);

			mPreviousFragment = serviceFragment;    //maintain it as the last fragment

			if (isCreated) {
				fmTransactions.add(R.id.service_taxi_framelayout_id, serviceFragment, tag);
			} else {
				fmTransactions.show(serviceFragment);
			}

			fmTransactions.commit();

			// Running the transaction now attaches the fragment before setData is called on it
			// below.
			getSupportFragmentManager().executePendingTransactions();

			// Only reused pages are told to refresh; new ones have just been added.
			if (!isCreated)
				((ServiceNavigationAction) serviceFragment).setData();

		} finally {
			mLock.unlock();
		}
	}

	private Fragment createFragmentPage()
	{
		Fragment serviceFragment = null;

		// Option 0 maps page 1 to Page2 and page 2 to Page3; option 1 maps page 0 to
		// ManageBookingPage1. New pages are cached so later swaps reuse them.
		if(mCurrentOptionId == 0)
		{
			switch(mCurrentPageId)
			{
				case 1:
					serviceFragment = ServiceUberCreateBookingPage2.newInstance(this, mCurrentPageId);
					break;

				case 2:
					serviceFragment = ServiceUberCreateBookingPage3.newInstance(this, mCurrentPageId);
					break;
			}


			if(serviceFragment != null)
				mCreateBookingPages.put(mCurrentPageId, serviceFragment);
		}
		else
		{
			switch(mCurrentPageId)
			{
				case 0:
					serviceFragment = ServiceUberManageBookingPage1.newInstance(this, mCurrentPageId);
					break;
			}

			if(serviceFragment != null)
				mManageBookingPages.put(mCurrentPageId, serviceFragment);
		}


		return serviceFragment;
	}

	/**
	 * Called on the worker thread, and the token refresh blocks it; the dialog is shown and
	 * dismissed through runOnUiThread.
	 */
	private void refreshAuthorizationTokenAndShow()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				getProgressDialog().setMessage(getString(R.string.uber_login));
				getProgressDialog().show();
			}
		});

		boolean isError = mServiceUberRequestProcessing.refreshAuthorizationToken();

		if(!isError)
		{
			isError = checkBookingStatus() == 1;
		}

		if(isError)
		{
			revokeAuthorization();
		}

		if(!isUIDestroyed())
		{
			final boolean isError1 = isError;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(getProgressDialog().isShowing())
					{
						getProgressDialog().dismiss();
					}

					// A failed refresh or status check falls back to the login activity instead of
					// finishing.
					if(isError1)
					{
						showLoginView();
					}
					else
					{
						boolean processDefault = (!isError1 && !mBookingStatusData.isEmpty());
						showServiceUberFragment(false, (processDefault ? 1 : 0));
					}

				}
			});
		}

	}


	private void startCreateBooking() {
		// The page id must be set first, because setCurrentFragmentPage reads it.
		mCurrentPageId = 1;

		setCurrentFragmentPage(0);
		setActionControlVisibility();
	}

	private void showCreateBookingInProcess() {
		mCurrentPageId = 2;

		setCurrentFragmentPage(0);
		setActionControlVisibility();
	}

	private void startManageBooking() {
		mCurrentPageId = 0;

		setCurrentFragmentPage(0);
		setActionControlVisibility();
	}

	private void setControls() {
		View bookCtl = findViewById(R.id.service_book_id);
		bookCtl.setOnClickListener(this);

		View cancelCtl = findViewById(R.id.service_cancel_id);
		cancelCtl.setOnClickListener(this);

		// Captured only once, so later calls keep the original params.
		if(mFrameLayoutParams == null) {
			View frameLayoutCtl = findViewById(R.id.service_taxi_framelayout_id);
			mFrameLayoutParams = frameLayoutCtl.getLayoutParams();
		}
	}

	private void setMapsPage() {
		// The first call puts the map page into the services container and runs the transaction at
		// once so it is attached before use.
		if(mServiceUberCreateBookingPage1 == null){
			mServiceUberCreateBookingPage1 = ServiceUberCreateBookingPage1.newInstance(this, 0);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fmTransactions = fm.beginTransaction();
			fmTransactions.replace(R.id.services_framelayout_id, mServiceUberCreateBookingPage1, KEY_SERVICE_FRAGMENT_TAG);
			fmTransactions.commit();

			fm.executePendingTransactions();
		} else {
			mServiceUberCreateBookingPage1.setData();
		}
	}

	private void showServiceUberFragment(boolean isError, int startOptionId)
	{
		if(isError)
		{
			finish();
		}
		else {
			// Reveals the service containers and hides the status view before the chosen option
			// starts.
			View layout = findViewById(R.id.services_framelayout_id);
			layout.setVisibility(View.VISIBLE);

			layout = findViewById(R.id.service_taxi_uber_layout_id);
			layout.setVisibility(View.VISIBLE);

			layout = findViewById(R.id.service_status_id);
			layout.setVisibility(View.GONE);

			startOption(startOptionId);
		}
	}

	private void showLoginView() {
		// Skipped once the activity is destroyed, because the worker thread can reach this late.
		if(!isUIDestroyed()) {
			Intent intent = new Intent(this, ServiceUberLoginActivity.class);
			startActivityForResult(intent, JeeOPlusConstants.RESULT_UBER_LOGIN);
		}
	}

    private void createBooking()
    {
		// No booking is sent while the error data holds an error.
		if(!mErrorCodeData.isNotEmpty()) {

			getProgressDialog().setMessage(getString(R.string.booking));
			getProgressDialog().show();
			Thread workerThread = new Thread() {
				@Override
				public void run() {
					mServiceUberRequestProcessing.createBooking();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (getProgressDialog().isShowing())
								getProgressDialog().dismiss();
							// The page advances only on result 3 and only when the activity is in
							// the foreground; a paused activity does the advance in onResume.
							if ((mBookingStatusResult == 3) && (!mIsPaused)) {
								queryBookingStatus();
							}
						}
					});
				}
			};
			workerThread.start();
		}
    }

	private void cancelBooking()
	{
		// Without a request id to cancel, only an alert is shown.
		if(mCancelRequestId == null)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(
			        this).setMessage(R.string.select_correct_booking)
			        .setPositiveButton(R.string.ok,
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                    }
			                }).create();
			alertDialog.show();
		}
		else
		{
			getProgressDialog().setMessage(getString(R.string.cancelling));
			getProgressDialog().show();
			Thread workerThread = new Thread() {
				@Override
				public void run() {
					final boolean isError = cancelBookingThreadHandler();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(getProgressDialog().isShowing())
								getProgressDialog().dismiss();

							if(isError) {
								Toast.makeText(ServiceUberActivity.this, R.string.failed_tocancel_booking, Toast.LENGTH_SHORT).show();
							}
							else
							{
								// On success the error data is filled with the no-bookings
								// message, so the current page shows that state when refreshed.
								mErrorCodeData.mErrorCode = "";
								mErrorCodeData.mErrorDescription = getString(R.string.no_bookings_available);
								Fragment fragment = (mCurrentOptionId == 0) ?
										mCreateBookingPages.get(mCurrentPageId) : mManageBookingPages.get(mCurrentPageId);
								((ServiceNavigationAction)fragment).setData();
								setCancelControlVisibility();
							}

							// The cancel-pending flag is cleared on failure as well as on success.
							setInProcessingCancelRequest(false);
						}
					});
				}
			};
			workerThread.start();
		}
	}

	private void queryBookingStatus()
	{
		// The processing flag and stored result are cleared first, so onResume and a later
		// createBooking do not advance a second time.
		setInProcessingBooking(false);
		mBookingStatusResult = -1;

		// Moves one page forward with the right-side slide, for example from create page 1 to page
		// 2.
		mCurrentPageId = mCurrentPageId + 1;
		setCurrentFragmentPage(2);		//next step

		setActionControlVisibility();
	}

	private boolean cancelBookingThreadHandler() {
		boolean isError = mServiceUberRequestProcessing.cancelBooking(mCancelRequestId);
		// The request id is cleared only on success, so a retry after a failure cancels the same
		// request.
		if(!isError)
			mCancelRequestId = null;
		return isError;
	}

	private void removeChildFragments() {
		// The shown page is forgotten so no later swap tries to hide a removed fragment.
		mPreviousFragment = null;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fmTransactions = fm.beginTransaction();

		if (mServiceUberCreateBookingPage1 != null)
			fmTransactions.remove(mServiceUberCreateBookingPage1);

		if (mCreateBookingPages != null) {
			for (Fragment fragment : mCreateBookingPages.values()) {
				if (fragment instanceof ServiceNavigationAction)
					((ServiceNavigationAction) fragment).resetData();
				fmTransactions.remove(fragment);
			}
			mCreateBookingPages.clear();
		}

		if (!mManageBookingPages.isEmpty()) {
			for (Fragment fragment : mManageBookingPages.values()) {
				if (fragment instanceof ServiceNavigationAction)
					((ServiceNavigationAction) fragment).resetData();
				fmTransactions.remove(fragment);
			}
			mManageBookingPages.clear();
		}

		// Called from onDestroy, after state may already be saved, so the commit allows state loss
		// and runs at once.
		fmTransactions.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}
}
