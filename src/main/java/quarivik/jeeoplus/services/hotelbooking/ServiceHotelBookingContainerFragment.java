/*
 * Hosts the hotel booking service as a container fragment that switches between two child pages,
 * hotel options and room options. Each page is a ServiceHotelBookingFragment stored in mPages,
 * with its ServicePageData in mPageData under the same page id. Selector data arrives through
 * setData, or restoreState rebuilds it from an encoded string list. From there the container
 * creates pages, runs slide transitions and drives the toolbar of previous/next, refresh, filter,
 * sort, reconfigure and reserve controls. It also runs a publish/subscribe sharing session through
 * ServiceHotelBookingPubSub, guarded by one fair lock whose two conditions hand work between
 * worker threads and the UI thread. Inner adapters back the sort and filter dialogs, and two
 * static classes hold the per-page lists.
 */
package quarivik.jeeoplus.services.hotelbooking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SharingState;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.chattools.OnServiceSelectorDataListener;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.WebViewActivity;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.pubsub.JeeOPlusPubSub;
import quarivik.jeeoplus.services.ServiceActionListener;
import quarivik.jeeoplus.services.ServiceFragment;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.services.ServicePageData;
import quarivik.jeeoplus.services.ServiceRestoreState;
import quarivik.jeeoplus.services.ServiceSelectorData;
import quarivik.jeeoplus.services.ServiceSharingData;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingHotelItemData;
import quarivik.jeeoplus.services.hotelbooking.data.HotelBookingRoomItemData;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelCityList;
import quarivik.jeeoplus.services.hotelbooking.iq.IQHotelCityListProvider;
import quarivik.jeeoplus.ui.rangeseekbar.RangeSeekBar;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoader;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Besides being the page container, this class is the sharing callback (HotelBookingSharingData,
 * ServiceSharingData) for its pubsub object. It is also the receiver of the hotel city list
 * (ServiceHotelCityList).
 */
public class ServiceHotelBookingContainerFragment extends Fragment implements ServiceFragment, View.OnClickListener,
		View.OnTouchListener, HotelBookingSharingData, ServiceSharingData, ServiceHotelCityList {
	/**
	 * Page ids are the keys of mPages and mPageData, and their decimal strings are the child
	 * fragment tags. showNextItem and showPreviousItem move mCurrentPageId by exactly one between
	 * these two values.
	 */
	public final static int PAGE_ID_HOTEL_OPTIONS = 0;
	public final static int PAGE_ID_ROOM_OPTIONS = 1;
	/**
	 * Value before any page is shown. isPageReadyAndDataValid skips the page's validateData while
	 * mCurrentPageId is at or below it.
	 */
	private static final int PAGE_ID_UNKNOWN = -1;

	/**
	 * Passed to setCurrentFragmentPage to pick slide animations; TRANSITION_NONE adds no custom
	 * animation to the transaction.
	 */
	public static final int TRANSITION_NONE = 0;
	public static final int TRANSITION_LEFT_IN = 1;
	public static final int TRANSITION_RIGHT_IN = 2;

	/**
	 * Fragment shown by the last transaction; the next page switch hides it.
	 * removeChildFragmentsNoCommit resets it to null so no removed fragment is hidden later.
	 */
	private Fragment mPreviousFragment = null;
	private FragmentManager mFragmentManager;
	/**
	 * Captured once from the frame layout the pages are added to, on the first setData or
	 * restoreState, and handed to pages through getFrameLayoutParams.
	 */
	private ViewGroup.LayoutParams mFrameLayoutParams;
	/**
	 * Page fragments by page id. They are replaced wholesale whenever setData, restoreState or an
	 * incoming shared state clears and rebuilds the pages.
	 */
	private Map<Integer, Fragment> mPages = new HashMap<Integer, Fragment>();
	private Map<Integer, ServicePageData> mPageData = new HashMap<Integer, ServicePageData>();
	/**
	 * Page currently shown. Shared-state replay also sets it to the publisher's page id before
	 * pages are rebuilt.
	 */
	private int mCurrentPageId = PAGE_ID_UNKNOWN;
	
	private HotelBookingSelectorData mHotelBookingSelectorData;
	private JeeOPlusHotelBooking.CityList mHotelPlaceList;
	/**
	 * True while the restoreState worker replays saved state. onResume checks it so missed sharing
	 * events are not replayed during a restore.
	 */
	private boolean mIsInRestoreMode;
	/**
	 * Fair lock serialising page switches with the sharing handshakes. Threads waiting on either
	 * condition release it while they wait, which lets the UI thread take it in
	 * setCurrentFragmentPage.
	 */
	private ReentrantLock mLock = new ReentrantLock(true);
	/**
	 * Subscriber side: a worker applying publisher state waits here until setDataAvailable is
	 * called.
	 */
	private Condition mDataAvailableCondition = mLock.newCondition();
	/**
	 * Publisher side: the *Async methods wait here until the pubsub object calls
	 * setSharingDataDone.
	 */
	private Condition mSharingCondition = mLock.newCondition();
	/**
	 * Set when a sharing update arrives while no activity is attached or the host is paused;
	 * onResume then replays the node items once.
	 */
	private boolean mSharingEventsMissedOnPause;
	private ProgressDialog mProgressDialog;
	/**
	 * When true, the next successful start of sharing shows the publishing or subscribing
	 * snackbar, after which it is cleared.
	 */
	private boolean mShowSharingMessage;
	private int mLayoutStyle;
	private TextView mServiceLabel;
	private ImageView mSharingImageCtl;
    private SharingState mSharingState;
    private boolean mIsIndependentClient;
	private boolean mIsDarkTheme;
	private boolean mIsSharingScenarioInProgress;
	private String mSharingUserName;
	private String mSharingDisplayName;
	private boolean mIsConnectAppUser;
	private ServiceHotelBookingPubSub mServiceHotelBookingPubSub;
	/**
	 * Subscriber count seen by the publisher: raised on each subscriber start message, lowered on
	 * stop, and never below zero.
	 */
	private int mSubscriberAvailable;
	/**
	 * Booking link set by a page through setReserveUrl. reserveRoom opens it, or shows the
	 * select-rooms error while it is null.
	 */
	private String mReserveUrl;

	/**
	 * Stores the host and theme settings directly on the new instance; the arguments Bundle stays
	 * empty. The client counts as independent whenever the host is not a ChatActivity, which hides
	 * the share control in setControls.
	 */
	public static ServiceHotelBookingContainerFragment newInstance(SharingState sharingState, int layoutStyle) {
		Bundle args = new Bundle();
		ServiceHotelBookingContainerFragment fragment = new ServiceHotelBookingContainerFragment();
		fragment.mSharingState = sharingState;
		fragment.mLayoutStyle = layoutStyle;
        fragment.mIsIndependentClient = !(sharingState instanceof ChatActivity);
		fragment.mIsDarkTheme = JeeOPlusPreferences.isDarkTheme();
		fragment.mSharingUserName = sharingState.getToUserName();
		fragment.mSharingDisplayName = sharingState.getToDisplayName();
		fragment.mIsConnectAppUser = JeeOPlusHelper.isConnectAppUser(fragment.mSharingUserName);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The view is inflated only when savedInstanceState is null. With saved state it returns null,
	 * so onViewCreated and setControls do not run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CoreApplication.trackBreadcrumb(getClass().getSimpleName());
		
		View view = null;
		if (savedInstanceState == null)
			view = inflater.inflate(R.layout.service_hotelbooking_common, container, false);
			
		return view;
	}
	
	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		setControls(view);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Replays sharing events missed while paused, but only in subscriber mode and outside a
	 * restore.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mSharingEventsMissedOnPause && !isInRestoreMode() && isInSubscriberMode()) {
			// If the publisher's node is gone, the subscription is dropped and the share icon
			// reset instead of replaying.
			if (mServiceHotelBookingPubSub.isNodeNotAvailable(mServiceHotelBookingPubSub.getNodeName())) {
				resetSharingMode();
				updateSharingModeControls();
			} else {
				// The details panel of the current page is re-applied first, from its stored bound
				// and selection, so the replayed items land on the same view.
				ServiceHotelBookingFragment fragment = (ServiceHotelBookingFragment) mPages.get(mCurrentPageId);
				int index = fragment.getDetailsWindowId();
				// -2 is the value this class uses for "no details window" (getState writes it when
				// no page exists), so only a real details id is re-applied.
				if (index != -2) {
					ServicePageData pageData = mPageData.get(mCurrentPageId);
					fragment.setCurrentSelectionWithProductDetails(pageData.mDataBound.mCount, pageData.mDataBound.mStartId,
							pageData.mDataBound.mEndId, pageData.mSelectedId, index, false);
				}

				// Node items are processed on a worker thread so the pubsub work stays off the UI
				// thread.
				Thread thread = new Thread() {
					@Override
					public void run() {
						mServiceHotelBookingPubSub.processNodeItems(mServiceHotelBookingPubSub.getNodeName());
					}
				};
				thread.start();
			}
		}
		// Cleared on every resume, so missed events are replayed at most once per pause.
		mSharingEventsMissedOnPause = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Tears the service down for the host, which commits the given transaction itself.
	 */
	@Override
	public void removeChildFragments(FragmentManager fm, FragmentTransaction fmTransactions, boolean resetServerConnections) {
        HotelBookingHelper.resetHotelCityListCallback();
        removeChildFragmentsNoCommit(fm, fmTransactions);
        // The stop message must go out before resetSharingMode. The message reads the current
        // mode, and the reset drops the pubsub object so both mode checks would then be false.
        if (resetServerConnections)
            sendStopSharingMessage();

		resetSharingMode(resetServerConnections);
		// Clears the host's shared image loader when the host provides one.
		if (mSharingState instanceof JeeOPlusImageLoader)
			((JeeOPlusImageLoader)mSharingState).clearImageLoader();
	}
	
	/**
	 * In subscriber mode, touches on toolbar controls pulse the share icon once and are consumed
	 * by returning true, so those controls never receive a click.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isInSubscriberMode())
			animateSharingControl(1);
		return isInSubscriberMode();
	}
	
	/**
	 * Clicks are ignored while the current page reports it is not ready.
	 */
	@Override
	public void onClick(View view) {
		ServiceNavigationAction serviceNavigationAction = ((ServiceNavigationAction)mPages.get(mCurrentPageId));
		if (serviceNavigationAction != null && !serviceNavigationAction.isReady())
			return;
		
		int id = view.getId();
		// Share and refresh work in every mode. They get no touch listener in setControls, so
		// their clicks are never consumed by onTouch.
		if (id == R.id.service_share_id) {
			shareActions();
		} else if (id == R.id.service_refresh_id) {
			refreshData();
		} else if (!isInSubscriberMode()) {
			switch (id) {
			case R.id.next_item_id:
			case R.id.next_item_layout_id:
				showNextItem();
				break;
			case R.id.previous_item_id:
			case R.id.previous_item_layout_id:
				showPreviousItem();
				break;
			case R.id.service_filter_id:
				showFilterDialog();
				break;
			case R.id.service_reconfig_id:
				showReconfigDialog();
				break;
			case R.id.service_reserveroom_id:
				reserveRoom();
				break;
			case R.id.service_sort_id:
				showSortDialog();
				break;
			}
		}
	}

	/**
	 * This service has no single data id; the int overload of setData is a no-op and the
	 * selector-data overload is used instead.
	 */
	@Override
	public int getDataId() {
		return -1;
	}

	@Override
	public void setData(FragmentManager fm, int dataId) {
	}
	
	/**
	 * Main entry when the user picks a search: resets pages and takes the sharing session carried
	 * by the selector data.
	 */
	@Override
	public void setData(FragmentManager fm, ServiceSelectorData selectorData) {
		// The frame layout params are read only once, on the first call.
		if (mFrameLayoutParams == null) {
			View view = getView().findViewById(R.id.service_hotelbooking_framelayout_id);
			mFrameLayoutParams = view.getLayoutParams();
		}
		mFragmentManager = fm;
		mPages.clear();
		mPageData.clear();

		mHotelBookingSelectorData = (HotelBookingSelectorData)selectorData;
		mServiceHotelBookingPubSub = mHotelBookingSelectorData.getServiceHotelBookingPubSub();
		// The selector data's pubsub reference is cleared after handing it over, so from here on
		// the session is held only through this container.
		mHotelBookingSelectorData.setServiceHotelBookingPubSub(null);
		mHotelPlaceList = mHotelBookingSelectorData.getHotelPlaceList();
		mSubscriberAvailable = mHotelBookingSelectorData.getSubscriberAvailability();
		if (mServiceHotelBookingPubSub != null) {
			mServiceHotelBookingPubSub.setSharingData(this);
			updateSharingModeControls();
			// A publisher only needs its icon to show whether anyone subscribes.
			if (isInPublisherMode()) {
				JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
			} else if (isInSubscriberMode()) {
                // Pending publisher state and UI state are taken and cleared from the selector, so
                // each is applied only once.
                final JeeOPlusServiceHotelBooking.StateData stateData = mHotelBookingSelectorData.getSharingStateData();
                mHotelBookingSelectorData.setSharingStateData(null);
                final JeeOPlusServiceHotelBooking.UIStateData uiStateData = mHotelBookingSelectorData.getSharingUIStateData();
                mHotelBookingSelectorData.setSharingUIStateData(null);
                // Both calls below wait on mDataAvailableCondition until the UI thread has applied
                // the state, so they run on a worker thread rather than the UI thread.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        sharingSetCurrentState(stateData);
                        sharingSetUIState(uiStateData);
                        // An invalid shared state resets sharing inside sharingSetCurrentState. In
                        // that case the hotel options page is opened as in a normal start.
                        if (!isInSubscriberMode() && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCurrentPageId = PAGE_ID_HOTEL_OPTIONS;
                                    setCurrentFragmentPage(TRANSITION_LEFT_IN);
                                }
                            });
                        }
                    }
                };
                thread.start();
                // Returning here leaves page creation to the shared state, which sets
                // mCurrentPageId from the publisher.
                return;
            }
        }

		// Non-subscriber start: show the hotel options page sliding in from the left.
		mCurrentPageId = PAGE_ID_HOTEL_OPTIONS;
		setCurrentFragmentPage(TRANSITION_LEFT_IN);
	}

	@Override
	public boolean isInSharingMode() {
		// && binds tighter than ||: a publisher counts only with at least one subscriber, while a
		// subscriber always counts.
		return isInPublisherMode() && mSubscriberAvailable > 0 || isInSubscriberMode();
	}

	@Override
	public void animateSharingControl(int repeatCount) {
		Animation animZoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_zoom_out);
		// A count of 1 gives the short pulse from onTouch. Animation.INFINITE keeps pulsing while
		// shareActions runs, until updateSharingModeControls clears the animation.
		animZoomOut.setRepeatCount(repeatCount);
		mSharingImageCtl.startAnimation(animZoomOut);
	}
	
	@Override
	public ArrayList<String> getChildFragmentTags() {
		ArrayList<String> tags = new ArrayList<String>();
		for (Fragment fragment : mPages.values()) {
			if (fragment != null) {
				tags.add(fragment.getTag());
			}
		}
		
		return tags;
	}
	
	@Override
	public ArrayList<String> getState() {
        // Ensures a pubsub object exists even when not sharing, since its current state and
        // details data are part of the saved list.
        initServicePubSub();
		ArrayList<String> state = new ArrayList<String>();
		String nodeName = mServiceHotelBookingPubSub.getNodeName();
		// A missing node name is saved as "" so the list keeps its fixed positions.
		if (nodeName == null)
			nodeName = "";
		state.add(Integer.toString(mHotelBookingSelectorData.getRegion()));
		state.add(Byte.toString(mServiceHotelBookingPubSub.getSharingMode()));
		state.add(nodeName);
		state.add(mServiceHotelBookingPubSub.getCurrentState());
		state.add(Integer.toString(mSubscriberAvailable));
		// -2 stands for "no details window" when no page fragment exists.
		ServiceHotelBookingFragment fragment = (ServiceHotelBookingFragment)mPages.get(mCurrentPageId);
		int detailId;
		if (fragment != null)
			detailId = fragment.getDetailsWindowId();
		else
			detailId = -2;

		String detailsData = mServiceHotelBookingPubSub.getUIProductDetailsIdData(mCurrentPageId, detailId, true);
		if (detailsData != null && !detailsData.isEmpty())
			state.add(detailsData);
		else
			state.add("");
		// The city list is read back by restoreState with fromBase64String and CityList.parseFrom;
		// "" when no list is held.
		state.add(isHotelListAvailable() ? CoreHelper.encodeProtoData(mHotelPlaceList) : "");
		return state;
	}

	@Override
	public void restoreState(FragmentManager fm, int dataId, final ArrayList<String> encodedState, final ServiceRestoreState serviceRestoreState) {
		if (mFrameLayoutParams == null) {
			View view = getView().findViewById(R.id.service_hotelbooking_framelayout_id);
			mFrameLayoutParams = view.getLayoutParams();
		}
		mFragmentManager = fm;
		mPages.clear();
		mPageData.clear();

		int region = Integer.parseInt(encodedState.get(JeeOPlusConstants.RESTORE_REGION));
		// Only the region comes from the saved list here; the remaining search fields arrive later
		// through handleCurrentState.
		mHotelBookingSelectorData = new HotelBookingSelectorData(JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING, region);
		String hotelplaceList = encodedState.get(JeeOPlusConstants.RESTORE_PRIVATE_DATA1);
		if (hotelplaceList != null && !hotelplaceList.isEmpty()) {
			try {
				mHotelPlaceList = JeeOPlusHotelBooking.CityList.parseFrom(CoreHelper.fromBase64String(hotelplaceList, false));
				mHotelBookingSelectorData.setHotelPlaceList(mHotelPlaceList);
			} catch (Exception e) {
				CoreApplication.trackException(e);
			}
		} else {
			// An empty saved list is reported as an exception for tracking, but the restore still
			// goes on.
			Exception exception = new Exception("Hotel place list is empty while restoring in container.");
			CoreApplication.trackException(exception);
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				// Calls to onServiceRestoreBegin and onServiceRestoreEnd bracket the whole worker,
				// including its failure path.
				if (serviceRestoreState != null)
					serviceRestoreState.onServiceRestoreBegin();
				// Set before any pubsub call so that onResume does not replay node items during
				// the restore.
				mIsInRestoreMode = true;
				try {
					initServicePubSub();

					boolean isInPubSub = false;
					byte pubsubMode = Byte.parseByte(encodedState.get(JeeOPlusConstants.RESTORE_PUBSUB_MODE));
					String nodeName = encodedState.get(JeeOPlusConstants.RESTORE_PUBSUB_NODENAME);
					// 2: subscriber mode, 1: publisher mode
					if (pubsubMode == JeeOPlusPubSub.SHARINGMODE_SUBSCRIBER) {
						// A subscriber re-subscribes with the full JID and reads the node's
						// current items live, instead of using the saved copy.
						JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
						if (mServiceHotelBookingPubSub.subscribe(nodeName, conn.getFullJID())) {
							mServiceHotelBookingPubSub.setSubscriberMode();
							isInPubSub = true;
							// Cleared before processNodeItems so the live items are handled
							// normally, and so the saved state below is not replayed on top of
							// them.
							mIsInRestoreMode = false;
							mServiceHotelBookingPubSub.processNodeItems(nodeName);
						}
					} else if (pubsubMode == JeeOPlusPubSub.SHARINGMODE_PUBLISHER) {
						// A publisher re-attaches to its existing node; restore mode stays on so
						// its saved state is replayed below.
						if (mServiceHotelBookingPubSub.restoreNode(nodeName)) {
							mServiceHotelBookingPubSub.setPublisherMode();
							isInPubSub = true;
						}
					}

					// Control updates are posted to the UI thread because this runs on the worker.
					if (isInPubSub && getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateSharingModeControls();
								mSubscriberAvailable = Integer.parseInt(encodedState.get(JeeOPlusConstants.RESTORE_SUBSCRIBER_AVAILABILITY));
								if (isInPublisherMode())
									JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
							}
						});
					} else {
						// With no sharing re-established, the saved node name is cleared so
						// setSharingMode will not try to reuse that node.
						JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
					}

					// Reached for a publisher or when not sharing: the saved state and, if
					// present, the saved details data are fed back through the pubsub handlers.
					if (mIsInRestoreMode) {
						byte[] dataBuffer = CoreHelper.fromBase64String(encodedState.get(JeeOPlusConstants.RESTORE_CURRENT_STATE), false);
						mServiceHotelBookingPubSub.handleCurrentState(dataBuffer);
						String detailsData = encodedState.get(JeeOPlusConstants.RESTORE_DETAILS_DATA);
						if (detailsData != null && !detailsData.isEmpty()) {
                            dataBuffer = CoreHelper.fromBase64String(detailsData, false);
                            mServiceHotelBookingPubSub.handleUIState(dataBuffer);
                        }
					}
				} catch (Exception e) {
					CoreApplication.trackException(e);
				}

				// Any failure above is logged, and restore mode still ends and onServiceRestoreEnd
				// is still called.
				mIsInRestoreMode = false;
				if (serviceRestoreState != null)
					serviceRestoreState.onServiceRestoreEnd();
			}
		};
		thread.start();
	}

	public boolean isInRestoreMode() { return mIsInRestoreMode; }

	public FragmentManager getSupportFragmentManager() { return mFragmentManager; }
	
	/**
	 * Created on first use, non-cancelable, and the same dialog is reused afterwards.
	 */
	public ProgressDialog getProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setCancelable(false);
		}
		
		return mProgressDialog;
	}

	/**
	 * Called by pages to show their navigation arrows, the reserve control and the label text.
	 */
	public void setServiceActionControl(boolean showPrevious, boolean showNext, boolean showActionCtl, String title) {
		setActionControlVisibility(showPrevious, showNext, showActionCtl);
		setServiceLabel(title);
	}

	public void setReserveUrl(String url) {
		mReserveUrl = url;
	}
	
	/**
	 * The getters below return the live maps and objects, not copies; changes made through them
	 * change the container's state.
	 */
	public ServicePageData getPageDataItem(int pageid) {
		return mPageData.get(pageid);
	}
	
	public Map<Integer, ServicePageData> getPageData() {
		return mPageData;
	}
	
	public ViewGroup.LayoutParams getFrameLayoutParams() {
		return mFrameLayoutParams;
	}
	
	public HotelBookingSelectorData getHotelBookingSelectorData() {
		return mHotelBookingSelectorData;
	}

	/**
	 * Returns null when the host does not implement JeeOPlusImageLoader.
	 */
	public ImageLoader getServiceImageLoader() {
		if (mSharingState instanceof JeeOPlusImageLoader) {
			JeeOPlusImageLoader imageLoader = (JeeOPlusImageLoader) mSharingState;
			return imageLoader.getImageLoader();
		}
		return null;
	}

	/**
	 * False while a page exists that is not ready. With validate set, the page's validateData must
	 * also pass, unless no page exists or the id is still unknown.
	 */
	private boolean isPageReadyAndDataValid(boolean validate) {
		ServiceNavigationAction serviceNavigationAction = (ServiceNavigationAction)mPages.get(mCurrentPageId);
		return !(serviceNavigationAction != null && !serviceNavigationAction.isReady())
				&& (!validate || mCurrentPageId <= PAGE_ID_UNKNOWN || serviceNavigationAction == null || serviceNavigationAction.validateData());
	}
	
	public void showPreviousItem() {
		if (isPageReadyAndDataValid(false)) {
			// Controls and label are hidden before the switch and are not restored here.
			setActionControlVisibility(false, false, false);
			setServiceLabel(null);
			// Moves one page back; there is no lower-bound check in this method.
			mCurrentPageId--;
			setCurrentFragmentPage(TRANSITION_LEFT_IN);
		}
	}
	
	/**
	 * Forward navigation validates the current page first, so a page can refuse to advance, for
	 * example when its data check fails.
	 */
	public void showNextItem() {
		if (isPageReadyAndDataValid(true)) {
			setActionControlVisibility(false, false, false);
			setServiceLabel(null);
			mCurrentPageId++;
			setCurrentFragmentPage(TRANSITION_RIGHT_IN);
		}
	}

	/**
	 * Opens the booking link a page provided, or tells the user to select rooms when none is set.
	 */
	public void reserveRoom() {
		if (mReserveUrl != null)
			launchUrl(mReserveUrl, JeeOPlusConstants.RESULT_RESERVE_HOTELROOM);
		else
			JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_hotelbooking_parent_layout_id, R.string.error_select_rooms);
	}

	/**
	 * Opens the url in WebViewActivity under the hotel booking title.
	 */
	public void launchUrl(String url, int requestCode) {
		String invitecode = JeeOPlusPreferences.getString(JeeOPlusPreferences.INVITE_CODE);
		// A stored invite code is appended as "&label=<code>"; without one the url is used
		// unchanged.
		String shoppingurl = (invitecode != null && !invitecode.isEmpty()) ? url + "&label=" + invitecode : url;
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra(JeeOPlusConstants.PARAM_URL, shoppingurl);
		intent.putExtra(JeeOPlusConstants.PARAM_ACTIVITY_TITLE, getString(R.string.title_activity_hotelbooking));
		getActivity().startActivity(intent);
	}

	private boolean isHotelListAvailable() {
		// True only when a city list is held and it has at least one entry.
		return mHotelPlaceList != null && !mHotelPlaceList.getItemDataList().isEmpty();
	}
	
	/**
	 * The three actions below record the operation in the current page's data before asking the
	 * page to act, and do nothing when no page exists.
	 */
	private void refreshData() {
		Fragment fragment = mPages.get(mCurrentPageId);
		if (fragment != null) {
			mPageData.get(mCurrentPageId).mAction = ServicePageData.eAction.SEARCHING;
			((ServiceNavigationAction)fragment).updateData();
		}
	}
	
	private void filterData() {
		Fragment fragment = mPages.get(mCurrentPageId);
		if (fragment != null) {
			mPageData.get(mCurrentPageId).mAction = ServicePageData.eAction.FILTERING;
			((ServiceNavigationAction)fragment).filterData();
		}
	}
	
	private void sortData() {
		Fragment fragment = mPages.get(mCurrentPageId);
		if (fragment != null) {
			mPageData.get(mCurrentPageId).mAction = ServicePageData.eAction.SORTING;
			((ServiceNavigationAction)fragment).sortData();
		}
	}
	
	/**
	 * Shows the page for mCurrentPageId under the lock, reusing its fragment or creating one.
	 */
	private void setCurrentFragmentPage(int transitionDirection) {
		try {
			mLock.lock();
			boolean isNewFragment = false;
			Fragment fragment = mPages.get(mCurrentPageId);
			if (fragment == null)
				isNewFragment = true;
	
			// A page is also rebuilt when its id is not below the number of page data entries.
			// This catches page data cleared while the fragment entry stayed.
			if (!isNewFragment && mCurrentPageId >= mPageData.size())
				isNewFragment = true;
			
			if (isNewFragment) {
				fragment = createFragmentPage();
				// Returning inside try still releases the lock through finally.
				if (fragment == null)
					return;
			}

			// The page id doubles as fragment tag, so stale fragments from an earlier run can be
			// found by it.
			final String tag = Integer.toString(mCurrentPageId);
			FragmentTransaction fmTransactions = mFragmentManager.beginTransaction();
			// LEFT_IN slides the page in from the left (backward); RIGHT_IN slides it in from the
			// right (forward).
			if (transitionDirection == TRANSITION_LEFT_IN)
				fmTransactions.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
			else if (transitionDirection == TRANSITION_RIGHT_IN)
				fmTransactions.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
			
			// The previous page is hidden, not removed, so going back can show it again with its
			// state kept.
			if (mPreviousFragment != null)
				fmTransactions.hide(mPreviousFragment);
			mPreviousFragment = fragment;
			
			if (isNewFragment) {
				// A fragment still registered under the same tag, but not in mPages, would
				// duplicate the page and is removed in the same transaction.
				Fragment staleFragment = mFragmentManager.findFragmentByTag(tag);
				if (staleFragment != null)
					fmTransactions.remove(staleFragment);
			}
			
			if (isNewFragment)
				fmTransactions.add(R.id.service_hotelbooking_framelayout_id, fragment, tag);
			else
				fmTransactions.show(fragment);
	
			// Executed synchronously so the page is attached before its action is set and setData
			// is called.
			fmTransactions.commit();
			mFragmentManager.executePendingTransactions();
	
			mPageData.get(mCurrentPageId).mAction = ServicePageData.eAction.SEARCHING;
			// Only reused pages are told to reload; a newly added page is not called here.
			if (!isNewFragment)
				((ServiceNavigationAction)fragment).setData();
		} finally {
			mLock.unlock();
		}
	}
	
	/**
	 * Always puts a new fragment in mPages. Existing page data is kept, so data rebuilt from a
	 * shared state survives page creation.
	 */
	private Fragment createFragmentPage() {
		Fragment fragment = ServiceHotelBookingFragment.newInstance(this, mCurrentPageId, mLayoutStyle, !mIsIndependentClient);
		mPages.put(mCurrentPageId, fragment);
		if (!mPageData.containsKey(mCurrentPageId)) {
			// Page 0 gets HotelPageData; any other id gets RoomPageData.
			ServicePageData data = mCurrentPageId == PAGE_ID_HOTEL_OPTIONS ? new HotelPageData() : new RoomPageData();
			mPageData.put(mCurrentPageId, data);
		}
		
		return fragment;
	}
	
	/**
	 * Styles and wires the toolbar once the view exists.
	 */
	private void setControls(View view) {
		final View viewCtl = view.findViewById(R.id.service_hotelbooking_parent_layout_id);
		// A standalone host in dark theme gets a transparent background instead of the layout's
		// own.
		if (mIsIndependentClient && JeeOPlusPreferences.isDarkTheme())
			viewCtl.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		int colorFilter = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getContext(), JeeOPlusPreferences.getMainScreenTheme(), R.attr.colorPrimary));
		ImageView iconCtl = view.findViewById(R.id.service_icon_id);
		iconCtl.setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
		
		ImageView previousCtl = view.findViewById(R.id.previous_item_id);
		CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), previousCtl, R.attr.colorPrimary);
		ImageView nextCtl = view.findViewById(R.id.next_item_id);
		CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), nextCtl, R.attr.colorPrimary);
		
		mServiceLabel = view.findViewById(R.id.service_label_id);
		if (mIsIndependentClient && mIsDarkTheme) {
			int textColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorDarker));
			mServiceLabel.setTextColor(textColor);
		}
		mSharingImageCtl = view.findViewById(R.id.service_share_id);
		// The share control is shown only inside a chat host.
		mSharingImageCtl.setVisibility(!mIsIndependentClient ? View.VISIBLE : View.GONE);
		CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), mSharingImageCtl, R.attr.colorPrimary);
		mSharingImageCtl.setOnClickListener(this);

		// Navigation, reserve, reconfigure, filter and sort controls also get the touch listener,
		// so in subscriber mode onTouch consumes them before a click.
		setActionListener(R.id.previous_item_layout_id);
		setActionListener(R.id.previous_item_id);
		setActionListener(R.id.next_item_layout_id);
		setActionListener(R.id.next_item_id);
		setActionListener(R.id.service_reserveroom_id);

		ImageView imageServiceReconfigView = view.findViewById(R.id.service_reconfig_id);
		CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageServiceReconfigView, R.attr.colorPrimary);
		imageServiceReconfigView.setOnClickListener(this);
		imageServiceReconfigView.setOnTouchListener(this);

		// Refresh gets only a click listener, so it keeps working in subscriber mode.
		ImageView imageServiceRefreshView = view.findViewById(R.id.service_refresh_id);
		CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageServiceRefreshView, R.attr.colorPrimary);
		imageServiceRefreshView.setOnClickListener(this);

		ImageView imageServiceFilterView = view.findViewById(R.id.service_filter_id);
		CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageServiceFilterView, R.attr.colorPrimary);
		imageServiceFilterView.setOnClickListener(this);
		imageServiceFilterView.setOnTouchListener(this);

		ImageView imageServiceSortView = view.findViewById(R.id.service_sort_id);
		CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageServiceSortView, R.attr.colorPrimary);
		imageServiceSortView.setOnClickListener(this);
		imageServiceSortView.setOnTouchListener(this);
	}
	
	private void setActionListener(int resId) {
		View viewCtl = getView().findViewById(resId);
		viewCtl.setOnClickListener(this);
		viewCtl.setOnTouchListener(this);
	}
	
	/**
	 * Also clears the host's action description whenever the label changes.
	 */
	private void setServiceLabel(String text) {
		mServiceLabel.setText(text);
		if (mSharingState instanceof ServiceActionListener) {
			ServiceActionListener actionListener = (ServiceActionListener) mSharingState;
			actionListener.setActionDescription(null);
		}
	}
	
	/**
	 * Does nothing when the view is gone.
	 */
	private void setActionControlVisibility(boolean showPrevious, boolean showNext, boolean showActionCtl) {
		if (getView() != null) {
			View viewCtl = getView().findViewById(R.id.previous_item_layout_id);
			// Arrows become INVISIBLE so they keep their space, while refresh, filter and sort
			// below become GONE.
			viewCtl.setVisibility(showPrevious ? View.VISIBLE : View.INVISIBLE);
			viewCtl = getView().findViewById(R.id.next_item_layout_id);
			viewCtl.setVisibility(showNext ? View.VISIBLE : View.INVISIBLE);
			
			// Refresh, filter and sort stay hidden unless the current page exists and reports
			// support for them.
			boolean isRefreshAvailable = false;
			boolean isFilterAvailable = false;
			boolean isSortAvailable = false;
			Fragment fragment = mPages.get(mCurrentPageId);
			if (fragment != null) {
				isRefreshAvailable = ((ServiceNavigationAction)fragment).isRefreshAvailable();
				isFilterAvailable = ((ServiceNavigationAction)fragment).isFilterAvailable();
				isSortAvailable = ((ServiceNavigationAction)fragment).isSortAvailable();
			}

			viewCtl = getView().findViewById(R.id.service_refresh_id);
			viewCtl.setVisibility(isRefreshAvailable ? View.VISIBLE : View.GONE);
			viewCtl = getView().findViewById(R.id.service_filter_id);
			viewCtl.setVisibility(isFilterAvailable ? View.VISIBLE : View.GONE);
			viewCtl = getView().findViewById(R.id.service_sort_id);
			viewCtl.setVisibility(isSortAvailable ? View.VISIBLE : View.GONE);

			viewCtl = getView().findViewById(R.id.service_reserveroom_id);

			// The reserve control gets its rounded background each time it is shown or hidden.
			CoreHelper.setRoundedCornerControl(viewCtl, HotelBookingHelper.getActionControlBackgroundColor(),
					R.dimen.service_common_action_control_radius);
			viewCtl.setVisibility(!showActionCtl ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public ServiceHotelBookingPubSub getServicePubSub()
	{
		return mServiceHotelBookingPubSub;
	}

	/**
	 * Both mode checks are false when no pubsub object exists.
	 */
	@Override
	public boolean isInSubscriberMode() {
		return mServiceHotelBookingPubSub != null && mServiceHotelBookingPubSub.isInSubscriberMode();
	}

	@Override
	public boolean isInPublisherMode() {
		return mServiceHotelBookingPubSub != null && mServiceHotelBookingPubSub.isInPublisherMode();
	}

	@Override
	public String getSharingDisplayName() {
		return mSharingDisplayName;
	}
	
	/**
	 * Toggles sharing on or off in answer to the share control.
	 */
	@Override
	public void shareActions() {
		// A second tap while a toggle is running is ignored.
		if (mIsSharingScenarioInProgress)
			return;

		// Without a server connection only the no-network message is shown.
		if (!JeeOPlusConnection.isServerConnected())
			showNetworkTimeoutMsg(JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION);
		else {
			// The icon pulses without end until updateSharingModeControls clears it after the
			// toggle.
			mIsSharingScenarioInProgress = true;
			animateSharingControl(Animation.INFINITE);
			Thread thread = new Thread() {
				@Override
				public void run() {
					sharingHandleModeChanges();
					// Cleared when the worker finishes, whether the toggle succeeded or not.
					mIsSharingScenarioInProgress = false;
				}
			};
			thread.start();
		}
	}

	@Override
	public void processSharingMessageData(JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData sharingMessageData) {
		if (sharingMessageData.mStatusId == JeeOPlusConstants.SHARING_SUBSCRIBER_START) {
			mSubscriberAvailable++;
		} else if (sharingMessageData.mStatusId == JeeOPlusConstants.SHARING_SUBSCRIBER_STOP && mSubscriberAvailable > 0) {
			mSubscriberAvailable--;
		}
		// Only a publisher's icon reflects whether subscribers are present.
		if (isInPublisherMode())
			JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
	}
	
	@Override
	public boolean isAvailableToSubscribe() {
		initServicePubSub();
		JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
		// Argument order is the reverse of the publisher node built in setSharingMode. The peer's
		// name first and this user's bare JID second names the node the peer would publish to this
		// user.
		String subscriberNodeName = ServiceHotelBookingPubSub.getNodeName(mSharingUserName, conn.getBareJID());
		return !mServiceHotelBookingPubSub.isNodeNotAvailable(subscriberNodeName);
	}
	
	public int getCurrentPageId() {
		return mCurrentPageId;
	}
	
	public Map<Integer, Fragment> getPages() {
		return mPages;
	}
	
	/**
	 * Wakes the one worker waiting in sharingSetCurrentState or sharingSetUIState. signal, not
	 * signalAll, releases only one waiter.
	 */
	public void setDataAvailable() {
		try {
			mLock.lock();
			mDataAvailableCondition.signal();
		} finally {
			mLock.unlock();
		}
	}

	@Override
	public void setSharingDataDone() {
		try {
			mLock.lock();
			mSharingCondition.signal();
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Toggles the sharing mode on the shareActions worker.
	 */
	@Override
	public void sharingHandleModeChanges() {
		try {
			mLock.lock();
			// Order matters in both branches. The stop message is sent while the mode still
			// exists, and the start message is sent only after setSharingMode has chosen a mode.
			if (mServiceHotelBookingPubSub != null && !mServiceHotelBookingPubSub.isNotInSharingMode()) {
				sendStopSharingMessage();
				resetSharingMode();
			} else {
				setSharingMode();
				sendStartSharingMessage();
			}

			// Icon updates are posted because this runs off the UI thread.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateSharingModeControls();
					}
				});
			}
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Applies a publisher's full state on a worker thread and blocks until the UI thread has used
	 * it.
	 */
	@Override
	public void sharingSetCurrentState(final JeeOPlusServiceHotelBooking.StateData stateData) {
		// With no activity or a paused host, the state is dropped and only flagged for onResume.
		// The method then returns without waiting.
		if (getActivity() == null || mSharingState == null || mSharingState.isPaused()) {
			mSharingEventsMissedOnPause = true;
			return;
		}

		try {
			mLock.lock();
			// Invalid when the state is absent, when setSelectorState rejects it (bad or past
			// dates), or when its page id is -2.
			final boolean invalid = stateData == null || !setSelectorState(stateData) || stateData.getCurrentPageId() == -2;
			// A new region fetches that region's city list synchronously on this worker before the
			// UI work is posted.
			boolean isRegionChanged = !invalid && stateData.getRegion() != mHotelBookingSelectorData.getRegion();
			if (invalid || isRegionChanged) {
				if (isRegionChanged) {
					mHotelBookingSelectorData.setRegion(stateData.getRegion());
					updateHotelPlaceList();
				}
			}

			// All page and fragment changes run on the UI thread; this worker then waits for them.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An invalid state ends the subscription, re-arms the sharing message and
					// signals the waiter so it does not block.
					if (invalid) {
						String errorMsg = getString(R.string.error_publisher_data) + " \"" + mSharingDisplayName + "\"";
						JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_hotelbooking_parent_layout_id, errorMsg);
						resetSharingMode();
						updateSharingModeControls();
						mShowSharingMessage = true;
						setDataAvailable();
					} else {
						// Filters are cleared before copying, because the set methods add to the
						// existing lists.
						mHotelBookingSelectorData.clearOriginalFilterData();
						mHotelBookingSelectorData.clearFilterData();
						setOriginalFilterState(stateData.getOriginalFilterData());
						setFilterState(stateData.getFilterData());

						// The slide direction follows the page change. Example: shown page 0 and
						// incoming page 1 give RIGHT_IN; equal ids give no animation.
						int transition = TRANSITION_NONE;
						if (mCurrentPageId < stateData.getCurrentPageId())
							transition = TRANSITION_RIGHT_IN;
						else if (mCurrentPageId > stateData.getCurrentPageId())
							transition = TRANSITION_LEFT_IN;
						mCurrentPageId = stateData.getCurrentPageId();
						// All current pages and page data are dropped, so the pages below are
						// built only from the publisher's data.
						removeChildFragments();

						for (JeeOPlusServiceHotelBooking.StateData.PageData statePageData : stateData.getPageDataList()) {
							ServicePageData data;
							if (statePageData.getPageId() == PAGE_ID_HOTEL_OPTIONS)
								data = new HotelPageData();
							else
								data = new RoomPageData();
							// The publisher's error text is attached only to the page it is
							// currently on.
							if (mCurrentPageId == statePageData.getPageId() && stateData.hasErrorDescription())
								data.mErrorDescription = stateData.getErrorDescription();
							data.mSelectedId = statePageData.getSelectedId();
							data.setDataBoundToFetchData(statePageData.getStartId(), statePageData.getEndId(), statePageData.getCount());
							mPageData.put(statePageData.getPageId(), data);
						}

						// Hotel summaries and the filtered id list go into the page 0 data.
						HotelPageData hotelPageData = (HotelPageData) mPageData.get(PAGE_ID_HOTEL_OPTIONS);
						for (JeeOPlusServiceHotelBooking.StateData.HotelData hotelData : stateData.getHotelDataList()) {
							int hotelId = hotelData.getHotelId();

							HotelBookingHotelItemData hotelItemData = new HotelBookingHotelItemData();
							hotelItemData.setHotelId(hotelId);
							hotelItemData.setAvailableRooms(hotelData.getAvailableRooms());
							hotelItemData.setMinTotalPrice(hotelData.getMinTotalPrice());
							hotelItemData.setMaxTotalPrice(hotelData.getMaxTotalPrice());
							hotelPageData.mHotelIdList.put(hotelId, hotelItemData);
						}
						hotelPageData.mFilteredHotelIdList.addAll(stateData.getFilterHotelIdList());
						// A current page id without matching page data counts as bad publisher
						// data and ends sharing as in the invalid case.
						if (mCurrentPageId >= mPageData.size()) {
							String errorMsg = getString(R.string.error_publisher_data) + " \"" + mSharingDisplayName + "\"";
							JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_hotelbooking_parent_layout_id, errorMsg);
							resetSharingMode();
							updateSharingModeControls();
							setDataAvailable();
							mShowSharingMessage = true;
						} else {
							// The first valid state after subscribing shows the subscribing
							// snackbar once.
							if (mShowSharingMessage) {
								mShowSharingMessage = false;
								showSharingMessage();
							}
							setActionControlVisibility(false, false, false);
							setServiceLabel(null);
							// This branch does not call setDataAvailable itself, so the worker
							// keeps waiting until a later setDataAvailable call.
							setCurrentFragmentPage(transition);
						}
					}
				}
			});
			// awaitUninterruptibly releases the lock while waiting, which lets the posted UI work
			// take the lock in setCurrentFragmentPage.
			mDataAvailableCondition.awaitUninterruptibly();
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Applies a publisher's selection and details state on a worker thread and waits for the page
	 * to use it.
	 */
	@Override
	public void sharingSetUIState(final JeeOPlusServiceHotelBooking.UIStateData uiStateData) {
		// Unlike sharingSetCurrentState, a paused host does not drop the update here.
		if (getActivity() == null || mSharingState == null) {
			mSharingEventsMissedOnPause = true;
			return;
		}

		try {
			mLock.lock();
			// Assumes a chat host. With no activity the method returns before waiting, and finally
			// still unlocks.
			ChatActivity chatActivity = (ChatActivity) getActivity();
			if (chatActivity == null)
				return;
			// While the user is typing a message, the update is dropped and only a tone is played,
			// so the screen does not change under them.
			if (chatActivity.isKeyboardVisibleAndHasMessageText()) {
				chatActivity.playConversationTone();
				return;
			}
			// A region change fetches the city list synchronously before the UI work is posted.
			boolean isRegionChanged = uiStateData.getRegion() != mHotelBookingSelectorData.getRegion();
			if (isRegionChanged) {
				mHotelBookingSelectorData.setRegion(uiStateData.getRegion());
				updateHotelPlaceList();
			}

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When the target page does not exist, setDataAvailable is called at once so
					// the waiting worker is released.
					Fragment fragment = mPages.get(uiStateData.getPageId());
					if (fragment != null && fragment instanceof ServiceHotelBookingFragment) {
						// The details variant is used only when both details fields are present
						// and the details id is not -2. Otherwise the plain selection with
						// selected rooms is applied.
						if (uiStateData.hasDetailsSelectedId() && uiStateData.hasDetailsVisibility()
								&& uiStateData.getDetailsSelectedId() != -2) {
							// A details visibility of 1 means visible; any other value hides the
							// panel.
							boolean detailsVisible = uiStateData.getDetailsVisibility() == 1;
							((ServiceHotelBookingFragment) fragment).setCurrentSelectionWithProductDetails(uiStateData.getCount(), uiStateData.getStartId(),
									uiStateData.getEndId(), uiStateData.getSelectedId(), uiStateData.getDetailsSelectedId(), detailsVisible);
						} else
							((ServiceHotelBookingFragment) fragment).setCurrentSelection(uiStateData.getCount(), uiStateData.getStartId(),
									uiStateData.getEndId(), uiStateData.getSelectedId(), uiStateData.getSelectedRoomsList());
					} else
						setDataAvailable();
				}
			});
			// Waits with the lock released until the page or the fallback branch calls
			// setDataAvailable.
			mDataAvailableCondition.awaitUninterruptibly();
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * The sharing getters below expose live container state to the pubsub object for publishing.
	 */
	@Override
	public int sharingGetCurrentPageId() {
		return mCurrentPageId;
	}

	@Override
	public Map<Integer, ServicePageData> sharingGetPageData() {
		return mPageData;
	}

	@Override
	public ServicePageData sharingGetPageData(int pageId) {
		return mPageData.get(pageId);
	}

	@Override
	public HotelBookingSelectorData sharingGetSelectorData() {
		return mHotelBookingSelectorData;
	}

	@Override
	public String sharingGetErrorDescription() {
		// The service-unavailable text takes precedence. Otherwise the current page's error text
		// is returned, or null when that page has no data.
		return !ServiceHotelBooking.isAvailable() ? getString(R.string.service_unavailable) :
				mPageData.containsKey(mCurrentPageId) ? mPageData.get(mCurrentPageId).mErrorDescription : null;
	}

	/**
	 * Publishes the full state and the shown page id on the calling thread. Nothing is published
	 * for connect-app peers or without a pubsub object.
	 */
	public void setCurrentState() {
		if (mServiceHotelBookingPubSub != null && !mIsConnectAppUser) {
            mServiceHotelBookingPubSub.setCurrentState();
            mServiceHotelBookingPubSub.setUISelectedIndex(mCurrentPageId);
        }
	}

	/**
	 * Publishes on a new thread while the caller holds the lock and waits on mSharingCondition,
	 * which is released when setSharingDataDone is called.
	 */
	public void setCurrentStateAsync() {
		if (mServiceHotelBookingPubSub != null && !mIsConnectAppUser) {
			try {
				mLock.lock();
				Thread thread = new Thread() {
					@Override
					public void run() {
						setCurrentState();
					}
				};
				thread.start();
				mSharingCondition.awaitUninterruptibly();
			} finally {
				mLock.unlock();
			}
		}
	}

    /**
     * Same handshake as setCurrentStateAsync, but it publishes only the selected page index, and
     * it does so for connect-app peers too.
     */
    public void setUISelectedIndexAsync(final int pageId) {
        if (mServiceHotelBookingPubSub != null) {
            try {
                mLock.lock();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        mServiceHotelBookingPubSub.setUISelectedIndex(pageId);
                    }
                };
                thread.start();
                mSharingCondition.awaitUninterruptibly();
            } finally {
                mLock.unlock();
            }
        }
    }

	/**
	 * Same handshake, publishing which details entry of a page is open and whether its panel is
	 * visible.
	 */
	public void setUIProductDetailsIdAsync(final int pageId,  final int detailsId, final boolean isVisible) {
		if (mServiceHotelBookingPubSub != null) {
			try {
				mLock.lock();
				Thread thread = new Thread() {
					@Override
					public void run() {
						mServiceHotelBookingPubSub.setUIProductDetailsId(pageId, detailsId, isVisible);
					}
				};
				thread.start();
				mSharingCondition.awaitUninterruptibly();
			} finally {
				mLock.unlock();
			}
		}
	}

	/**
	 * Chooses the sharing role. It reuses this user's saved publisher node, or subscribes to the
	 * peer's node when the peer already publishes, or else creates a new publisher node.
	 */
	private void setSharingMode() {
        // Armed first so that whichever role is taken shows its snackbar once. For a subscriber,
        // the message is shown later by sharingSetCurrentState.
        mShowSharingMessage = true;
        initServicePubSub();
        JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
        // Node names are ordered publisher first. Example: own bare JID A and peer B give
        // getNodeName(A, B) for publishing and getNodeName(B, A) for subscribing.
        String publisherNodeName = ServiceHotelBookingPubSub.getNodeName(conn.getBareJID(), mSharingUserName);
        // The saved name is reused only when it matches case-insensitively and the node still
        // exists on the server.
        String nodeOldName = JeeOPlusPreferences.getString(JeeOPlusPreferences.PUBSUB_NODE_NAME);
        if (nodeOldName != null && nodeOldName.equalsIgnoreCase(publisherNodeName)
                && !mServiceHotelBookingPubSub.isNodeNotAvailable(publisherNodeName)) {
            mServiceHotelBookingPubSub.restoreNode(publisherNodeName);
            mServiceHotelBookingPubSub.setPublisherMode();
            if (mShowSharingMessage) {
                mShowSharingMessage = false;
                showSharingMessage(false);
            }
            setCurrentState();
        } else {
            String subscriberNodeName = ServiceHotelBookingPubSub.getNodeName(mSharingUserName, conn.getBareJID());
            // No node from the peer exists, so this user becomes the publisher.
            if (mServiceHotelBookingPubSub.isNodeNotAvailable(subscriberNodeName)) {
                if (mServiceHotelBookingPubSub.createNode(publisherNodeName)) {
                    // A fresh node has no subscribers, so the count is reset, and its name is
                    // saved for later reuse.
                    mSubscriberAvailable = 0;
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, publisherNodeName);
                    mServiceHotelBookingPubSub.setPublisherMode();
                    if (mShowSharingMessage) {
                        mShowSharingMessage = false;
                        showSharingMessage(false);
                    }
                    setCurrentState();
                }
            } else if (mServiceHotelBookingPubSub.subscribe(subscriberNodeName, conn.getFullJID())) {
                // Subscribing saves the peer's node name and processes its current items at once.
                JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, subscriberNodeName);
                mServiceHotelBookingPubSub.setSubscriberMode();
                mServiceHotelBookingPubSub.processNodeItems(subscriberNodeName);
            }
		}
	}

	private void resetSharingMode() {
		resetSharingMode(true);
	}

	/**
	 * Leaves the sharing session and drops the pubsub object.
	 */
	private void resetSharingMode(boolean resetServerConnections) {
		// Not sharing: nothing to reset, and the pubsub object is kept.
		if (mServiceHotelBookingPubSub == null || mServiceHotelBookingPubSub.isNotInSharingMode())
			return;

        initServicePubSub();
        if (isInPublisherMode()) {
            // A publisher deletes its node only when server connections are reset. Otherwise the
            // node and the saved name stay for setSharingMode to reuse.
            if (resetServerConnections) {
                mServiceHotelBookingPubSub.deleteNode();
                JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
            }
        } else if (isInSubscriberMode()) {
            // A subscriber always unsubscribes and forgets the saved node name.
            mServiceHotelBookingPubSub.unsubscribe();
            JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
        }
        // The object is discarded; initServicePubSub creates a new one on next use.
        mServiceHotelBookingPubSub = null;
        mShowSharingMessage = true;
        mIsSharingScenarioInProgress = false;
		mSubscriberAvailable = 0;
	}

	/**
	 * Creates the pubsub object on first use and links it back to this container for callbacks.
	 */
	private void initServicePubSub() {
        if (mServiceHotelBookingPubSub == null) {
            mServiceHotelBookingPubSub = new ServiceHotelBookingPubSub();
            mServiceHotelBookingPubSub.setSharingData(this);
        }
    }

	/**
	 * Callers on worker threads pass false, and the message is posted to the UI thread.
	 */
	private void showSharingMessage(boolean isUIThread) {
		if (isUIThread)
			showSharingMessage();
		else if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showSharingMessage();
				}
			});
		}
	}

	/**
	 * Shows the publishing or subscribing message naming the peer.
	 */
	private void showSharingMessage() {
		if (getActivity() != null) {
			String message = getString(isInPublisherMode() ? R.string.share_publishing : R.string.share_subscribing);
			JeeOPlusUserData.UserData userData = null;
			// In a group chat, a subscriber names the group nickname's user when that user's data
			// is found.
			String groupNickName = mSharingState.getSharingGroupNickName();
			if (groupNickName != null && !groupNickName.isEmpty() && isInSubscriberMode())
				userData = JeeOPlusUserData.getInstance().getUserData(JeeOPlusConnection.getBareJID(groupNickName, quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN), false);

			// "#" in the message template is replaced by the chosen display name.
			message = message.replace("#", userData != null ? userData.mDisplayName : mSharingDisplayName);
			JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_hotelbooking_parent_layout_id, message);
		}
    }

	/**
	 * Removes all pages and commits at once through the activity's support FragmentManager.
	 */
	private void removeChildFragments() {
		if (getActivity() != null) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction fmTransactions = fm.beginTransaction();
			removeChildFragmentsNoCommit(fm, fmTransactions);
			fmTransactions.commit();
			fm.executePendingTransactions();
		}
	}

	/**
	 * Resets each page's data, queues its removal and clears both maps; the caller commits the
	 * transaction.
	 */
	private void removeChildFragmentsNoCommit(FragmentManager fm, FragmentTransaction fmTransactions) {
		for (Fragment fragment : mPages.values()) {
			if (fragment instanceof ServiceNavigationAction)
				((ServiceNavigationAction)fragment).resetData();
			fmTransactions.remove(fragment);
		}
		mPages.clear();
		mPageData.clear();
		mPreviousFragment = null;
	}

	/**
	 * Clearing the animation ends the endless pulse started by shareActions; the background then
	 * shows the role.
	 */
	private void updateSharingModeControls() {
		if (getView() != null) {
			mSharingImageCtl.clearAnimation();
			if (isInPublisherMode()) {
				mSharingImageCtl.setBackgroundResource(R.drawable.sharing_publisher_background);
			} else if (isInSubscriberMode()) {
				mSharingImageCtl.setBackgroundResource(R.drawable.sharing_subscriber_background);
			} else {
				CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), mSharingImageCtl, R.attr.colorPrimary);
			}
		}
	}

	/**
	 * Copies the search fields of a shared state into the selector data. Returns false, with
	 * nothing written, when either date fails to parse or lies before today.
	 */
	private boolean setSelectorState(JeeOPlusServiceHotelBooking.StateData stateData) {
		JeeOPlusServiceHotelBooking.StateData.SelectorData selectorData = stateData.getSelectorData();
		DateTime checkinDate;
		DateTime checkoutDate;
		try {
			DateTime now = DateTime.now();
			// Today at local midnight. isBefore is strict, so a stay starting today passes and one
			// starting yesterday fails.
			DateTime today = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 0, 0);
			DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
			checkinDate = DateTime.parse(selectorData.getCheckinDate(), dateTimeFormatter);
			if (checkinDate.isBefore(today))
				return false;
			checkoutDate = DateTime.parse(selectorData.getCheckoutDate(), dateTimeFormatter);
			if (checkoutDate.isBefore(today))
				return false;
		} catch (Exception e) {
			CoreApplication.trackException(e);
			return false;
		}

		// A state without a currency code sets the currency to null.
		mHotelBookingSelectorData.setCurrencyCode(stateData.hasCurrencyCode() ? stateData.getCurrencyCode() : null);
		mHotelBookingSelectorData.setSortOrder(stateData.getSortOrder());
		int placeId = stateData.getPlaceId();
		mHotelBookingSelectorData.setPlaceId(placeId);

		// The place name is looked up by city id in the held city list and decoded as UTF-8.
		boolean found = false;
		if (isHotelListAvailable()) {
			for (JeeOPlusHotelBooking.CityList.ItemData itemData : mHotelPlaceList.getItemDataList()) {
				if (itemData.getCityId() == placeId) {
					try {
						mHotelBookingSelectorData.setPlaceName(new String(itemData.getName().toByteArray(), "UTF-8"));
						found = true;
					} catch (Exception e) {
						CoreApplication.trackException(e);
					}
					break;
				}
			}
		}
		// With no list, no matching id or a decode failure, the name shows the unknown text.
		if (!found)
			mHotelBookingSelectorData.setPlaceName(getString(R.string.unknown));

		mHotelBookingSelectorData.setRooms(selectorData.getRooms());
		mHotelBookingSelectorData.setAdults(selectorData.getAdults());

		// Children ages replace the previous list instead of adding to it.
		mHotelBookingSelectorData.clearChildren();
		for (int age : selectorData.getChildrenList())
			mHotelBookingSelectorData.addChild(age);

		mHotelBookingSelectorData.setCheckinYear(checkinDate.getYear());
		mHotelBookingSelectorData.setCheckinMonth(checkinDate.getMonthOfYear());
		mHotelBookingSelectorData.setCheckinDay(checkinDate.getDayOfMonth());
		mHotelBookingSelectorData.setCheckoutYear(checkoutDate.getYear());
		mHotelBookingSelectorData.setCheckoutMonth(checkoutDate.getMonthOfYear());
		mHotelBookingSelectorData.setCheckoutDay(checkoutDate.getDayOfMonth());

		return true;
	}

	/**
	 * Copies the unfiltered bounds the publisher had: star ratings, price range, check-in window
	 * and the theme, facility and hotel type lists. Lists are added to, so the caller clears them
	 * first.
	 */
	private void setOriginalFilterState(JeeOPlusServiceHotelBooking.StateData.FilterData filterState) {
		for (int rating : filterState.getStarRatingList())
			mHotelBookingSelectorData.addOriginalStarRating(rating);

		mHotelBookingSelectorData.setOriginalMinTotalPrice(filterState.getMinPrice());
		mHotelBookingSelectorData.setOriginalMaxOfMinTotalPrice(filterState.getMaxPrice());

		if (filterState.hasCheckinFrom())
			mHotelBookingSelectorData.setOriginalCheckinFrom(filterState.getCheckinFrom());
		if (filterState.hasCheckinTo())
			mHotelBookingSelectorData.setOriginalCheckinTo(filterState.getCheckinTo());

		// Type entries are rebuilt as HotelList.TypeData, with only name and id carried over.
		for (JeeOPlusServiceHotelBooking.StateData.TypeData typeData : filterState.getHotelFacilityTypeDataList()) {
			JeeOPlusHotelBooking.HotelList.TypeData.Builder typeBuilder = JeeOPlusHotelBooking.HotelList.TypeData.newBuilder();
			typeBuilder.setName(typeData.getName());
			typeBuilder.setId(typeData.getId());
			mHotelBookingSelectorData.addOriginalHotelFacilityTypeData(typeBuilder.build());
		}
		for (JeeOPlusServiceHotelBooking.StateData.TypeData typeData : filterState.getThemeDataList()) {
			JeeOPlusHotelBooking.HotelList.TypeData.Builder typeBuilder = JeeOPlusHotelBooking.HotelList.TypeData.newBuilder();
			typeBuilder.setName(typeData.getName());
			typeBuilder.setId(typeData.getId());
			mHotelBookingSelectorData.addOriginalHotelThemeData(typeBuilder.build());
		}
		for (JeeOPlusServiceHotelBooking.StateData.TypeData typeData : filterState.getHotelTypeDataList()) {
			JeeOPlusHotelBooking.HotelList.TypeData.Builder typeBuilder = JeeOPlusHotelBooking.HotelList.TypeData.newBuilder();
			typeBuilder.setName(typeData.getName());
			typeBuilder.setId(typeData.getId());
			mHotelBookingSelectorData.addOriginalHotelTypeData(typeBuilder.build());
		}
	}

	/**
	 * Same copy as setOriginalFilterState, but into the active filter values the filter dialog
	 * edits.
	 */
	private void setFilterState(JeeOPlusServiceHotelBooking.StateData.FilterData filterState) {
		for (int rating : filterState.getStarRatingList())
			mHotelBookingSelectorData.addFilterStarRating(rating);

		mHotelBookingSelectorData.setFilterMinTotalPrice(filterState.getMinPrice());
		mHotelBookingSelectorData.setFilterMaxOfMinTotalPrice(filterState.getMaxPrice());

		if (filterState.hasCheckinFrom())
			mHotelBookingSelectorData.setFilterCheckinFrom(filterState.getCheckinFrom());
		if (filterState.hasCheckinTo())
			mHotelBookingSelectorData.setFilterCheckinTo(filterState.getCheckinTo());

		for (JeeOPlusServiceHotelBooking.StateData.TypeData typeData : filterState.getHotelFacilityTypeDataList()) {
			JeeOPlusHotelBooking.HotelList.TypeData.Builder typeBuilder = JeeOPlusHotelBooking.HotelList.TypeData.newBuilder();
			typeBuilder.setName(typeData.getName());
			typeBuilder.setId(typeData.getId());
			mHotelBookingSelectorData.addFilterHotelFacilityTypeData(typeBuilder.build());
		}
		for (JeeOPlusServiceHotelBooking.StateData.TypeData typeData : filterState.getThemeDataList()) {
			JeeOPlusHotelBooking.HotelList.TypeData.Builder typeBuilder = JeeOPlusHotelBooking.HotelList.TypeData.newBuilder();
			typeBuilder.setName(typeData.getName());
			typeBuilder.setId(typeData.getId());
			mHotelBookingSelectorData.addFilterHotelThemeData(typeBuilder.build());
		}
		for (JeeOPlusServiceHotelBooking.StateData.TypeData typeData : filterState.getHotelTypeDataList()) {
			JeeOPlusHotelBooking.HotelList.TypeData.Builder typeBuilder = JeeOPlusHotelBooking.HotelList.TypeData.newBuilder();
			typeBuilder.setName(typeData.getName());
			typeBuilder.setId(typeData.getId());
			mHotelBookingSelectorData.addFilterHotelTypeData(typeBuilder.build());
		}
	}
	
	/**
	 * Sort and filter dialogs exist only for the hotel page; the room variants do nothing.
	 */
	private void showSortDialog() {
		if (mCurrentPageId == PAGE_ID_HOTEL_OPTIONS)
			showHotelSortDialog();
		else
			showRoomSortDialog();
	}
	
	private void showFilterDialog() {
		if (mCurrentPageId == PAGE_ID_HOTEL_OPTIONS)
			showHotelFilterDialog();
		else
			showRoomFilterDialog();
	}
	
	/**
	 * Builds the sort dialog; a list position is stored directly as the sort order value.
	 */
	private void showHotelSortDialog() {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.listview, null);
		Activity activity = getActivity();
		int themeColor = activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));
		int horizViewPadding = activity.getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
		int vertPadding = activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
		int iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.large_padding_size);

		final JeeOPlusAlertDialog alertDialog =  new JeeOPlusAlertDialog(activity);
		alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
		alertDialog.setIcon(R.drawable.sort_white_24, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
		alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
		alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.sort_by), true));
		alertDialog.setChildView(dialogView, 0, vertPadding, 0, 0, JeeOPlusAlertDialog.CUSTOM_VIEW_ALIGN_BELOW_TITLE);
		alertDialog.setHorizViewPadding(horizViewPadding);
		
		// Positions 0 to 3 are star ascending, star descending, price ascending and name
		// ascending. The price branch below relies on position 2.
		ArrayList<String> data = new ArrayList<>();
		data.add(getString(R.string.service_hotel_sort_star_ascending));
		data.add(getString(R.string.service_hotel_sort_star_descending));
		data.add(getString(R.string.service_hotel_sort_price_ascending));
		data.add(getString(R.string.service_hotel_sort_name_ascending));
		
		// The current sort order is pre-checked.
		final SortOrderAdapter adapter = new SortOrderAdapter(data);
		adapter.mSelectedSortOption = mHotelBookingSelectorData.getSortOrder();

		ListView listView = dialogView.findViewById(R.id.listview_id);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				alertDialog.dismiss();

				// Choosing the current order just closes the dialog without re-sorting.
				if (position != mHotelBookingSelectorData.getSortOrder()) {
					mHotelBookingSelectorData.setSortOrder(position);
					// Sorting by price (position 2) needs a price range; use the original one when none is set
					if (position == 2
							&& mHotelBookingSelectorData.getFilterMinTotalPrice() == 0.0
							&& mHotelBookingSelectorData.getFilterMaxOfMinTotalPrice() == 0.0) {
						mHotelBookingSelectorData.setFilterMinTotalPrice(mHotelBookingSelectorData.getOriginalMinTotalPrice());
						mHotelBookingSelectorData.setFilterMaxOfMinTotalPrice(mHotelBookingSelectorData.getOriginalMaxOfMinTotalPrice());
					}
					sortData();
				}
			}
		});
		
		listView.setAdapter(adapter);
		alertDialog.show();
		adapter.notifyDataSetChanged();		
	}
	
	private void showRoomSortDialog() {
	}
	
	/**
	 * Builds the hotel filter dialog. Edits go to copies inside FilterAdapter and are applied only
	 * through the action icon; dismissing otherwise discards them.
	 */
	private void showHotelFilterDialog() {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.service_common_filter_view, null);
		Activity activity = getActivity();
		int themeColor = activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));
		int horizViewPadding = activity.getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
		int vertPadding = activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
		int iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.large_padding_size);
		
		final JeeOPlusAlertDialog alertDialog =  new JeeOPlusAlertDialog(activity);
		alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
		alertDialog.setIcon(R.drawable.filter_white_24dp, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
		alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
		alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.filter_by), true));
		alertDialog.setChildView(dialogView, 0, vertPadding, 0, 0, JeeOPlusAlertDialog.CUSTOM_VIEW_ALIGN_BELOW_TITLE);
		alertDialog.setHorizViewPadding(horizViewPadding);
		
		final FilterAdapter adapter = new FilterAdapter();
		ExpandableListView listView = dialogView.findViewById(R.id.listview_id);
		listView.setGroupIndicator(null);
		listView.setChildIndicator(null);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		ImageView imageCtl = dialogView.findViewById(R.id.service_common_filter_action_id);
		// applyData writes the edited filter into the selector data before the page filters.
		imageCtl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				adapter.applyData();
				filterData();
			}
		});
		CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageCtl, R.attr.colorPrimary);
		
		alertDialog.show();
		adapter.notifyDataSetChanged();		
	}

	private void showRoomFilterDialog() {
	}

	/**
	 * Opens the search selector on a clone of the current search. The chosen fields are then
	 * copied back, while region and filters are left as they are.
	 */
	private void showReconfigDialog() {
		final ServiceHotelBookingSelectorFragment fragment = ServiceHotelBookingSelectorFragment.newFloatingInstance(mSharingState,
				mHotelPlaceList, mHotelBookingSelectorData.cloneWithSearchOptions());
		OnServiceSelectorDataListener dataListener = new OnServiceSelectorDataListener() {
			@Override
			public void onServiceDataSelected(ServiceSelectorData serviceSelectorData) {
				fragment.dismiss();
				HotelBookingSelectorData selectorData = (HotelBookingSelectorData)serviceSelectorData;
				mHotelBookingSelectorData.setSortOrder(selectorData.getSortOrder());
				mHotelBookingSelectorData.setCountryCode(selectorData.getCountryCode());
				mHotelBookingSelectorData.setCurrencyCode(selectorData.getCurrencyCode());
				mHotelBookingSelectorData.setPlaceName(selectorData.getPlaceName());
				mHotelBookingSelectorData.setPlaceId(selectorData.getPlaceId());
				mHotelBookingSelectorData.setCheckinDay(selectorData.getCheckinDay());
				mHotelBookingSelectorData.setCheckinMonth(selectorData.getCheckinMonth());
				mHotelBookingSelectorData.setCheckinYear(selectorData.getCheckinYear());
				mHotelBookingSelectorData.setCheckoutDay(selectorData.getCheckoutDay());
				mHotelBookingSelectorData.setCheckoutMonth(selectorData.getCheckoutMonth());
				mHotelBookingSelectorData.setCheckoutYear(selectorData.getCheckoutYear());
				mHotelBookingSelectorData.setRooms(selectorData.getRooms());
				mHotelBookingSelectorData.setAdults(selectorData.getAdults());
				mHotelBookingSelectorData.clearChildren();
				mHotelBookingSelectorData.getChildren().addAll(selectorData.getChildren());
				
				// On the hotel page, the stored room page's hotel id is cleared, so hasDataChanged
				// reports a change for any hotel opened next.
				if (mCurrentPageId == PAGE_ID_HOTEL_OPTIONS) {
					if (mPageData.containsKey(PAGE_ID_ROOM_OPTIONS)) {
						RoomPageData roomPageData = (RoomPageData)mPageData.get(PAGE_ID_ROOM_OPTIONS);
						roomPageData.mHotelId = 0;
					}
				} else {
					// On the room page, its hotel id is cleared and the view moves back to the
					// hotel page. refreshData then reloads that hotel page.
					RoomPageData roomPageData = (RoomPageData)mPageData.get(mCurrentPageId);
					roomPageData.mHotelId = 0;
					showPreviousItem();
				}
				refreshData();
			}
		};
		
		fragment.setOnServiceSelectorDataListener(dataListener);
		fragment.show(mFragmentManager, "dialog");
	}
	
	/**
	 * Tells the peer this user started publishing or subscribing; nothing is sent to connect-app
	 * peers or when not sharing.
	 */
	private void sendStartSharingMessage() {
        if (!mIsConnectAppUser) {
            if (isInPublisherMode())
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_HOTELBOOKING, JeeOPlusConstants.SHARING_PUBLISHER_START);
            else if (isInSubscriberMode())
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_HOTELBOOKING, JeeOPlusConstants.SHARING_SUBSCRIBER_START);
        }
	}

	/**
	 * The stop counterpart; it must run while the mode is still set.
	 */
	private void sendStopSharingMessage() {
        if (!mIsConnectAppUser) {
            if (isInPublisherMode())
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_HOTELBOOKING, JeeOPlusConstants.SHARING_PUBLISHER_STOP);
            else if (isInSubscriberMode())
                JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_HOTELBOOKING, JeeOPlusConstants.SHARING_SUBSCRIBER_STOP);
        }
	}

	/**
	 * Callback from the city list provider when a requested list arrives.
	 */
	@Override
	public void setHotelPlaceList(JeeOPlusHotelBooking.CityList placeList) {
		mHotelPlaceList = placeList;
		mHotelBookingSelectorData.setHotelPlaceList(mHotelPlaceList);
	}

	/**
	 * Fetches the city list for the current region and blocks until it arrives or waitForData
	 * gives up. It runs on the sharing workers.
	 */
	private void updateHotelPlaceList() {
		IQHotelCityListProvider dataProvider = (IQHotelCityListProvider) ProviderManager.getInstance()
				.getIQProvider(JeeOPlusConstants.IQ_Query, JeeOPlusConstants.NAMESPACE_IQ_HOTELCITYLIST);
		try {
			IQHotelCityList iq = new IQHotelCityList();
			iq.setRegion(mHotelBookingSelectorData.getRegion());
			iq.setType(IQ.Type.GET);
			JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
			conn.sendPacket(iq);
			// Registers this container as the receiver of the reply for the wait below.
			dataProvider.setHotelCityListCallback(this);
			// A timed-out wait shows the network timeout message; any exception shows the
			// no-connection message.
			if (!dataProvider.waitForData())
				showNetworkTimeoutMsg(JeeOPlusConstants.ERROR_NETWORK_TIMEOUT);
		} catch (Exception e) {
			showNetworkTimeoutMsg(JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION);
		} finally {
			// The callback is always unregistered, even after a failure.
			HotelBookingHelper.resetHotelCityListCallback(dataProvider);
		}
	}

	/**
	 * Posts the error snackbar for the given error code to the UI thread.
	 */
	private void showNetworkTimeoutMsg(final byte msg) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String resultError = JeeOPlusHelper.getErrorString(getActivity(), msg);
					JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_hotelbooking_parent_layout_id, resultError);
				}
			});
		}
	}
	
	/**
	 * Single-choice list for the sort dialog, showing a check on the selected position.
	 */
	private class SortOrderAdapter extends ArrayAdapter<String> {
		/**
		 * -1 marks no selected position, so no row is checked.
		 */
		private int mSelectedSortOption = -1;
		/**
		 * Resolved once, when the adapter is created.
		 */
		private int mTextColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorDarker));
		
		public SortOrderAdapter(ArrayList<String> data) {
			super(getActivity(), 0, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycled rows are reused, and every field is reset below.
			if (convertView != null)
				view = convertView;
			else
				view = getActivity().getLayoutInflater().inflate(R.layout.list_item_checkedtext, null);
			
			CheckedTextView textView = view.findViewById(android.R.id.text1);
			textView.setText(getItem(position));
			textView.setTextColor(mTextColor);
			boolean selected = position == mSelectedSortOption ? true : false;
			textView.setChecked(selected);
			
			ImageView imageCtl = view.findViewById(R.id.item_selected_id);
			JeeOPlusHelper.setCheckedImageDrawable(getActivity(), imageCtl, selected);
			
			return view;
		}
	}
    
	/**
	 * Expandable list for the filter dialog, with six fixed groups. The group constants index
	 * groupNameResId and groupChildResId, so their order must match.
	 */
	private class FilterAdapter extends BaseExpandableListAdapter {
		private static final byte GROUP_MAX = 6;
		// Group values
		private static final byte STAR_RATING = 0;
		/**
		 * PRICE_RANGE and CHECKIN_TIME have one slider child each; the other groups list
		 * selectable options.
		 */
		private static final byte PRICE_RANGE = 1;
		private static final byte THEME = 2;
		private static final byte PROPERTY_TYPE = 3;
		private static final byte FACILITY = 4;
		private static final byte CHECKIN_TIME = 5;
		// Group values end
		
		private final int[] groupNameResId = { R.string.service_hotel_filter_star_rating, R.string.service_hotel_filter_price_range, 
				R.string.service_hotel_filter_theme, R.string.service_hotel_filter_property_type, R.string.service_hotel_filter_facilities,
				R.string.service_hotel_filter_checkin_time };
		/**
		 * Child layout per group: checked rows for option groups, a price slider for PRICE_RANGE
		 * and a check-in slider for CHECKIN_TIME.
		 */
		private final int[] groupChildResId = { R.layout.list_item_checkedtext, R.layout.service_hotelbooking_filter_pricerange, R.layout.list_item_checkedtext,
				R.layout.list_item_checkedtext, R.layout.list_item_checkedtext, R.layout.service_hotelbooking_filter_checkintime };
		/**
		 * -2 means no price bound is chosen; applyData then leaves the selector's price unchanged.
		 */
		private double mMinPrice = -2;
		private double mMaxPrice = -2;
		/**
		 * Latest header view per group, so a child click can refresh the group's summary text.
		 */
		private Map<Integer, View> mGroupView = new HashMap<>();
		/**
		 * Working copies of the filter lists; the selector data changes only in applyData.
		 */
		private ArrayList<Integer> mStarRatings = (ArrayList<Integer>)mHotelBookingSelectorData.getFilterStarRatingList().clone();
		private ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> mHotelThemeList;
		private ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> mHotelTypeList;
		private ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> mHotelFacilityList;
		// Pricerange
		private ArrayList<Double> mMinPrices;
		/**
		 * Slider positions into mMinPrices, the sorted distinct prices; -2 means no match, so the
		 * slider keeps its default thumb.
		 */
		private int mMinPriceIndex;
		private int mMaxPriceIndex;
		// Checkin Time
		private ArrayList<Integer> mCheckinTimes;
		/**
		 * Slider positions into mCheckinTimes, the whole hours of the original check-in window,
		 * with the matching time strings.
		 */
		private int mCheckinFromIndex;
		private String mCheckinFrom;
		private int mCheckinToIndex;
		private String mCheckinTo;
		// Checkin Time End
		
		public FilterAdapter() {
			super();
			
			// A stored price of 0.0 is treated as unset (-2).
			mMinPrice = mHotelBookingSelectorData.getFilterMinTotalPrice();
			if (mMinPrice == 0.0)
				mMinPrice = -2;
			mMaxPrice = mHotelBookingSelectorData.getFilterMaxOfMinTotalPrice();
			if (mMaxPrice == 0.0)
				mMaxPrice = -2;
			
			mHotelThemeList = (ArrayList<JeeOPlusHotelBooking.HotelList.TypeData>)mHotelBookingSelectorData.getFilterHotelThemeList().clone();
			mHotelTypeList = (ArrayList<JeeOPlusHotelBooking.HotelList.TypeData>)mHotelBookingSelectorData.getFilterHotelTypeList().clone();
			mHotelFacilityList = (ArrayList<JeeOPlusHotelBooking.HotelList.TypeData>)mHotelBookingSelectorData.getFilterHotelFacilityTypeList().clone();
			
			// Pricerange
			HotelPageData hotelPageData = (HotelPageData)mPageData.get(mCurrentPageId);
			// Distinct per-hotel minimum prices of the current page, sorted ascending. Example:
			// prices 120.0, 80.0, 80.0 and 200.0 give [80.0, 120.0, 200.0].
			HashSet<Double> minPrices = new HashSet<>();
			for (HotelBookingHotelItemData itemData: hotelPageData.mHotelIdList.values()) {
				minPrices.add(itemData.getMinTotalPrice());
			}
			mMinPrices = new ArrayList<>();
			mMinPrices.addAll(minPrices);
			Collections.sort(mMinPrices, new Comparator<Double>() {
		        @Override
		        public int compare(Double lhs, Double rhs) {
		            return lhs < rhs ? -1 : (lhs > rhs ? 1 : 0);
		        }
		    });
			
			mMinPriceIndex = -2;
			mMaxPriceIndex = -2;
			Double filterMinPrice = mHotelBookingSelectorData.getFilterMinTotalPrice();
			Double filterMaxPrice = mHotelBookingSelectorData.getFilterMaxOfMinTotalPrice();
			// Thumbs are pre-placed only when both stored prices are set and found exactly in the
			// list. Example: 120.0 to 200.0 gives indices 1 and 2.
			if (filterMinPrice != 0.0 && filterMaxPrice != 0.0) {
				mMinPriceIndex = mMinPrices.indexOf(filterMinPrice);
				if (mMinPriceIndex == -1)
					mMinPriceIndex = -2;
				else
					mMinPrice = filterMinPrice;
				mMaxPriceIndex = mMinPrices.indexOf(filterMaxPrice);
				if (mMaxPriceIndex == -1)
					mMaxPriceIndex = -2;
				else
					mMaxPrice = filterMaxPrice;
			}
			// Pricerange End
			
			// Checkin Time
			int minTime = 0;
			// The window defaults to hours 0 to 24, narrowed by the original check-in bounds.
			int maxTime = 24;
			String time = mHotelBookingSelectorData.getOriginalCheckinFrom();
			if (time != null && !time.isEmpty()) {
				LocalTime dt = LocalTime.parse(time);
				minTime = dt.getHourOfDay();
			}
			time = mHotelBookingSelectorData.getOriginalCheckinTo();
			if (time != null && !time.isEmpty()) {
				LocalTime dt = LocalTime.parse(time);
				maxTime = dt.getHourOfDay();
				// An end at hour 0 means midnight and becomes 24, and an end with minutes rounds
				// up. Example: 23:30 gives 24, capped at 24.
				if (maxTime == 0)
					maxTime = 24;
				else if (dt.getMinuteOfHour() > 0)
					maxTime++;
				if (maxTime > 24)
					maxTime = 24;
			}
			
			// One entry per whole hour, both ends included. Example: 14:00 to 23:30 gives hours 14
			// to 24, eleven entries.
			mCheckinTimes = new ArrayList<>();
			for (int i = minTime; i <= maxTime; i++) {
				mCheckinTimes.add(i);
			}
			
			// The from thumb starts at the first hour unless the saved from hour is in the list.
			// Example: "15:00" on hours 14 to 24 gives index 1.
			mCheckinFromIndex = 0;
			mCheckinFrom = mHotelBookingSelectorData.getFilterCheckinFrom();
			if (mCheckinFrom != null && !mCheckinFrom.isEmpty()) {
				LocalTime dt = LocalTime.parse(mCheckinFrom);
				int checkinFromHour = dt.getHourOfDay();
				for (int i = 0; i < mCheckinTimes.size(); i++) {
					if (checkinFromHour == mCheckinTimes.get(i)) {
						mCheckinFromIndex = i;
						break;
					}
				}
			}
			
			// The to thumb starts at the last hour unless the saved to hour is found.
			mCheckinToIndex = mCheckinTimes.size() - 1;
			mCheckinTo = mHotelBookingSelectorData.getFilterCheckinTo();
			if (mCheckinTo != null && !mCheckinTo.isEmpty()) {
				LocalTime dt = LocalTime.parse(mCheckinTo);
				maxTime = dt.getHourOfDay();
				for (int i = 0; i < mCheckinTimes.size(); i++) {
					if (maxTime == mCheckinTimes.get(i)) {
						mCheckinToIndex = i;
						break;
					}
				}
			}
			// Checkin Time End
		}
		
		@Override
		public int getGroupCount() { return GROUP_MAX; }

		@Override
		public int getChildrenCount(int groupPosition) {
			// One child by default, used by the price and check-in groups; option groups have one
			// child per original option.
			int size = 1;
			switch (groupPosition) {
			case STAR_RATING:
				size = mHotelBookingSelectorData.getOriginalStarRatingList().size();
				break;
			case THEME:
				size = mHotelBookingSelectorData.getOriginalHotelThemeList().size();
				break;
			case PROPERTY_TYPE:
				size = mHotelBookingSelectorData.getOriginalHotelTypeList().size();
				break;
			case FACILITY:
				size = mHotelBookingSelectorData.getOriginalHotelFacilityTypeList().size();
				break;
			}

			return size;
		}

		/**
		 * Rows build their content from the selector data directly, so group and child objects are
		 * null and ids are the positions.
		 */
		@Override
		public Object getGroup(int groupPosition) { return null; }

		@Override
		public Object getChild(int groupPosition, int childPosition) { return null; }

		@Override
		public long getGroupId(int groupPosition) { return groupPosition; }

		@Override
		public long getChildId(int groupPosition, int childPosition) { return childPosition; }

		@Override
		public boolean hasStableIds() { return true; }
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Only the option groups have selectable children; slider children are not selectable.
			return groupPosition == STAR_RATING || groupPosition == THEME || groupPosition == PROPERTY_TYPE || groupPosition == FACILITY;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// A new header is inflated on every call, and the latest one is recorded for later
			// label updates.
			View view = getActivity().getLayoutInflater().inflate(R.layout.service_common_filter_group, null);
			
			mGroupView.put(groupPosition, view);
			
			ImageView imageCtl = view.findViewById(R.id.groupitem_image_id);
			imageCtl.setImageResource(isExpanded ? R.drawable.expand_less_grey_24 : R.drawable.expand_more_grey_24);
			
			TextView textCtl = view.findViewById(R.id.groupitem_text1_id);
			textCtl.setText(groupNameResId[groupPosition]);
			
			switch (groupPosition) {
			case STAR_RATING:
				setStarRatingsLabel(view);
				break;
			case PRICE_RANGE:
				setPriceRangeLabel(view);
				break;
			case THEME:
				setTypeDataLabel(view, mHotelThemeList, R.string.no_hotel_theme_selected);
				break;
			case PROPERTY_TYPE:
				setTypeDataLabel(view, mHotelTypeList, R.string.no_hotel_type_selected);
				break;
			case FACILITY:
				setTypeDataLabel(view, mHotelFacilityList, R.string.no_hotel_facility_selected);
				break;
			case CHECKIN_TIME:
				setCheckinLabel(view);
				break;
			}
			
			return view;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// A new child view is inflated each time from the group's layout, without recycling.
			View view = getActivity().getLayoutInflater().inflate(groupChildResId[groupPosition], null);
			
			switch (groupPosition) {
			case STAR_RATING:
				setStarRatingChild(view, groupPosition, childPosition);
				break;
			case PRICE_RANGE:
				setPriceRangeChild(view, groupPosition);
				break;
			case THEME:
				setTypeDataChild(view, groupPosition, childPosition, mHotelBookingSelectorData.getOriginalHotelThemeList(), mHotelThemeList);
				break;
			case PROPERTY_TYPE:
				setTypeDataChild(view, groupPosition, childPosition, mHotelBookingSelectorData.getOriginalHotelTypeList(), mHotelTypeList);
				break;
			case FACILITY:
				setTypeDataChild(view, groupPosition, childPosition, mHotelBookingSelectorData.getOriginalHotelFacilityTypeList(), mHotelFacilityList);
				break;
			case CHECKIN_TIME:
				setCheckinTimeChild(view, groupPosition);
				break;
			}
			
			return view;
		}
		
		/**
		 * Writes the edited copies back into the selector data. Check-in bounds are always
		 * written, and null means an open end.
		 */
		public void applyData() {
			mHotelBookingSelectorData.getFilterStarRatingList().clear();
			mHotelBookingSelectorData.getFilterStarRatingList().addAll(mStarRatings);
			
			mHotelBookingSelectorData.getFilterHotelThemeList().clear();
			mHotelBookingSelectorData.getFilterHotelThemeList().addAll(mHotelThemeList);

			mHotelBookingSelectorData.getFilterHotelTypeList().clear();
			mHotelBookingSelectorData.getFilterHotelTypeList().addAll(mHotelTypeList);
			
			mHotelBookingSelectorData.getFilterHotelFacilityTypeList().clear();
			mHotelBookingSelectorData.getFilterHotelFacilityTypeList().addAll(mHotelFacilityList);
			
			if (mMinPrice != -2)
				mHotelBookingSelectorData.setFilterMinTotalPrice(mMinPrice);
			if (mMaxPrice != -2)
				mHotelBookingSelectorData.setFilterMaxOfMinTotalPrice(mMaxPrice);
			mHotelBookingSelectorData.setFilterCheckinFrom(mCheckinFrom);
			mHotelBookingSelectorData.setFilterCheckinTo(mCheckinTo);
		}
		
		/**
		 * Labels a rating row: 0 shows the unrated text, 1 the singular star text, higher values
		 * the plural.
		 */
		private void setStarRatingChild(final View view, final int groupPosition, final int childPosition) {
			String text;
			ArrayList<Integer> list = mHotelBookingSelectorData.getOriginalStarRatingList();
			Integer rating = list.get(childPosition);
			if (rating == 0)
				text = getString(R.string.unrated);
			else
				text = rating + " " + getString(rating == 1 ? R.string.star : R.string.stars);
			
			boolean isSelected = isChildSelected(groupPosition, childPosition);
			setCheckedView(view, text, isSelected);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<Integer> list = mHotelBookingSelectorData.getOriginalStarRatingList();
					Integer rating = list.get(childPosition);
					// rating is a boxed Integer, so remove(Object) drops the value rather than the
					// element at that index.
					if (mStarRatings.contains(rating)) {
						mStarRatings.remove(rating);
						setSelected(view, false);
					} else {
						mStarRatings.add(rating);
						setSelected(view, true);
					}
					
					View groupView = mGroupView.get(groupPosition);
					if (groupView != null)
						setStarRatingsLabel(groupView);
				}
			});
		}
		
		/**
		 * Labels a type row with its UTF-8 name, falling back to the unknown text when decoding
		 * fails.
		 */
		private void setTypeDataChild(final View view, final int groupPosition, final int childPosition, 
				final ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> originallist, final ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> filterlist) {
			String text = "";
			try {
				switch (groupPosition) {
				case THEME:
					text = new String(mHotelBookingSelectorData.getOriginalHotelThemeList().get(childPosition).getName().toByteArray(), "UTF-8");
					break;
				case PROPERTY_TYPE:
					text = new String(mHotelBookingSelectorData.getOriginalHotelTypeList().get(childPosition).getName().toByteArray(), "UTF-8");
					break;
				case FACILITY:
					text = new String(mHotelBookingSelectorData.getOriginalHotelFacilityTypeList().get(childPosition).getName().toByteArray(), "UTF-8");
					break;
				}
			} catch (Exception e) {
				CoreApplication.trackException(e);
				text = getString(R.string.unknown);
			}
			
			boolean isSelected = isChildSelected(groupPosition, childPosition);
			setCheckedView(view, text, isSelected);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggling relies on TypeData.equals to find the same option in the working
					// list.
					if (filterlist.contains(originallist.get(childPosition))) {
						filterlist.remove(originallist.get(childPosition));
						setSelected(view, false);
					} else {
						filterlist.add(originallist.get(childPosition));
						setSelected(view, true);
					}
					
					View groupView = mGroupView.get(groupPosition);
					if (groupView != null) {
						switch (groupPosition) {
						case THEME:
							setTypeDataLabel(groupView, mHotelThemeList, R.string.no_hotel_theme_selected);
							break;
						case PROPERTY_TYPE:
							setTypeDataLabel(groupView, mHotelTypeList, R.string.no_hotel_type_selected);
							break;
						case FACILITY:
							setTypeDataLabel(groupView, mHotelFacilityList, R.string.no_hotel_facility_selected);
							break;
						}
					}
				}
			});
		}
		
		/**
		 * Labels the slider with the lowest and highest prices and the guest and night counts. The
		 * slider runs over list indices, not prices.
		 */
		private void setPriceRangeChild(View view, final int groupPosition) {
			String minPrice = String.format("%.2f", mMinPrices.get(0));
			String maxPrice = String.format("%.2f", mMinPrices.get(mMinPrices.size() - 1));
			String currency = JeeOPlusHelper.getCurrencySymbol(mHotelBookingSelectorData.getCurrencyCode());
			String text = getString(R.string.label_capitalfrom) + ": " + currency + " " + minPrice + "      " +
					getString(R.string.label_capitalto) + ": " + currency + " " + maxPrice ;
			TextView textCtl = view.findViewById(R.id.service_hotelbooking_filter_pricerangelabel_id);
			textCtl.setText(text);
			
			int numNights = mHotelBookingSelectorData.getDaysDiff();
			int totalguests = mHotelBookingSelectorData.getAdults() + mHotelBookingSelectorData.getChildren().size();
			text = getString(R.string.label_prices_for) + " " + totalguests + " " +
					getString(totalguests == 1 ? R.string.label_guest : R.string.label_guests) + " " +
					numNights + " " + getString(numNights == 1 ? R.string.label_night : R.string.label_nights);
			
			TextView subLabelCtl = view.findViewById(R.id.service_hotelbooking_filter_sublabel_id);
			subLabelCtl.setText(text);
			
			RangeSeekBar<Integer> rangeSeekBar = view.findViewById(R.id.service_hotelbooking_pricerange_id);
			rangeSeekBar.setRangeValues(0, mMinPrices.size() - 1);
			if (mMinPriceIndex != -2)
				rangeSeekBar.setSelectedMinValue(mMinPriceIndex);
			if (mMaxPriceIndex != -2)
				rangeSeekBar.setSelectedMaxValue(mMaxPriceIndex);
			rangeSeekBar.setNotifyWhileDragging(true);
			rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
				@Override
				public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
					// Dragging maps indices back to prices. Example: indices 1 and 2 of [80.0,
					// 120.0, 200.0] give 120.0 to 200.0.
					mMinPriceIndex = (int)minValue;
					mMaxPriceIndex = (int)maxValue;
					mMinPrice = mMinPrices.get(mMinPriceIndex);
					mMaxPrice = mMinPrices.get(mMaxPriceIndex);
					
					View groupView = mGroupView.get(groupPosition);
					setPriceRangeLabel(groupView);
				}
			});
		}
		
		/**
		 * Labels and wires the check-in slider; any failure is logged and leaves the child partly
		 * set up.
		 */
		private void setCheckinTimeChild(View view, final int groupPosition) {
			try {
				DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a");

				TextView fromLabelCtl = view.findViewById(R.id.service_hotelbooking_filter_checkinfromlabel_id);
				int time = mCheckinTimes.get(0);
				// Hours 0 and 24 show the midnight text; other hours are formatted as 12-hour time
				// in upper case.
				if (time == 0)
					fromLabelCtl.setText(R.string.label_midnight);
				else {
					LocalTime localTime = LocalTime.parse(Integer.toString(time));
					fromLabelCtl.setText(fmt.print(localTime).toUpperCase());
				}
				
				time = mCheckinTimes.get(mCheckinTimes.size() - 1);
				TextView toLabelCtl = view.findViewById(R.id.service_hotelbooking_filter_checkintolabel_id);
				if (time == 24)
					toLabelCtl.setText(R.string.label_midnight);
				else {
					LocalTime localTime = LocalTime.parse(Integer.toString(time));
					toLabelCtl.setText(fmt.print(localTime).toUpperCase());
				}
				
				RangeSeekBar<Integer> rangeSeekBar = view.findViewById(R.id.service_hotelbooking_checkinrange_id);
				rangeSeekBar.setRangeValues(0, mCheckinTimes.size() - 1);
				rangeSeekBar.setSelectedMinValue(mCheckinFromIndex);
				rangeSeekBar.setSelectedMaxValue(mCheckinToIndex);
				rangeSeekBar.setNotifyWhileDragging(true);
				rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
					@Override
					public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
						mCheckinFromIndex = (int)minValue;
						mCheckinToIndex = (int)maxValue;
						// A thumb at hour 0 or 24 means no bound and stores null; other hours
						// store "H:00". Example: hour 15 gives "15:00".
						mCheckinFrom = (mCheckinTimes.get(mCheckinFromIndex) == 0) ? null 
								: Integer.toString(mCheckinTimes.get(mCheckinFromIndex)) + ":00";
						mCheckinTo = (mCheckinTimes.get(mCheckinToIndex) == 24) ? null
								: Integer.toString(mCheckinTimes.get(mCheckinToIndex)) + ":00";
						
						View groupView = mGroupView.get(groupPosition);
						setCheckinLabel(groupView);
					}
				});
			} catch (Exception e) {
				CoreApplication.trackException(e);
			}
		}
		
		/**
		 * Sets a checked row's text, check state and check image together.
		 */
		private void setCheckedView(View view, String text, boolean isSelected) {
			CheckedTextView textView = view.findViewById(android.R.id.text1);
			textView.setText(text);
			textView.setChecked(isSelected);
			
			ImageView imageCtl = view.findViewById(R.id.item_selected_id);
			JeeOPlusHelper.setCheckedImageDrawable(getActivity(), imageCtl, isSelected);
		}
		
		/**
		 * True when the option at this position is in the working selection; slider groups always
		 * return false.
		 */
		private boolean isChildSelected(int groupPosition, int childPosition) {
			boolean contains = false;
			if (groupPosition == STAR_RATING) {
				ArrayList<Integer> list = mHotelBookingSelectorData.getOriginalStarRatingList();
				Integer rating = list.get(childPosition);
				contains = mStarRatings.contains(rating);
			} else if (groupPosition == THEME) {
				ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> list = mHotelBookingSelectorData.getOriginalHotelThemeList();
				contains = mHotelThemeList.contains(list.get(childPosition));
			} else if (groupPosition == PROPERTY_TYPE) {
				ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> list = mHotelBookingSelectorData.getOriginalHotelTypeList();
				contains = mHotelTypeList.contains(list.get(childPosition));
			} else if (groupPosition == FACILITY) {
				ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> list = mHotelBookingSelectorData.getOriginalHotelFacilityTypeList();
				contains = mHotelFacilityList.contains(list.get(childPosition));
			}
			
			return contains;
		}
		
		private void setSelected(View view, boolean isSelected) {
			CheckedTextView textView =  view.findViewById(android.R.id.text1);
			textView.setChecked(isSelected);
			
			ImageView imageCtl = view.findViewById(R.id.item_selected_id);
			JeeOPlusHelper.setCheckedImageDrawable(getActivity(), imageCtl, isSelected);
		}
		
		/**
		 * Summary of the chosen ratings, joined by commas in the order they were picked, or the
		 * no-option text when none is chosen.
		 */
		private void setStarRatingsLabel(View view) {
			try {
				TextView textCtl = view.findViewById(R.id.groupitem_text2_id);
				if (mStarRatings.isEmpty())
					textCtl.setText(R.string.service_hotel_filter_nooption_selected);
				else {
					String label = "";
					for (int value : mStarRatings) {
						if (!label.isEmpty())
							label += ", ";
						if (value == 0)
							label += getString(R.string.unrated);
						else
							label += value + " " + getString(value == 1 ? R.string.star : R.string.stars);
					}
					
					textCtl.setText(label);
				}
			} catch (Exception e) {
				CoreApplication.trackException(e);
			}
		}
		
		/**
		 * Summary of the chosen type names, or the group's own nothing-selected text.
		 */
		private void setTypeDataLabel(View view, ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> list, int resId) {
			try {
				TextView textCtl = view.findViewById(R.id.groupitem_text2_id);
				if (list == null || list.isEmpty())
					textCtl.setText(resId);
				else {
					String label = getTypeDataList(list);
					textCtl.setText(label);
				}
			} catch (Exception e) {
				CoreApplication.trackException(e);
			}
		}
		
		/**
		 * Shows "currency min - currency max (for N nights)", or the nothing-selected text when
		 * neither bound is set.
		 */
		private void setPriceRangeLabel(View view) {
			try {
				TextView textCtl = view.findViewById(R.id.groupitem_text2_id);
				if (mMinPrice == -2 && mMaxPrice == -2)
					textCtl.setText(R.string.no_hotel_pricerange_selected);
				else {
					String minPrice = String.format("%.2f", mMinPrice);
					String maxPrice = String.format("%.2f", mMaxPrice);
					String currency = JeeOPlusHelper.getCurrencySymbol(mHotelBookingSelectorData.getCurrencyCode());
					int numNights = mHotelBookingSelectorData.getDaysDiff();
					String nightsLabel = getString(R.string.label_for) + " " + Integer.toString(numNights) + " " +
							getString(numNights == 1 ? R.string.label_night : R.string.label_nights);
					String label = currency + " " + minPrice + " - " + currency + " " + maxPrice + " (" + nightsLabel + ")";
					textCtl.setText(label);
				}
			} catch (Exception e) {
				CoreApplication.trackException(e);
			}
		}
		
		/**
		 * Summary of the check-in window; both bounds null shows the nothing-selected text.
		 */
		private void setCheckinLabel(View view) {
			try {
				TextView textCtl = view.findViewById(R.id.groupitem_text2_id);
				if (mCheckinFrom == null && mCheckinTo == null) {
					textCtl.setText(R.string.no_hotel_checkin_time_selected);
				} else {
					try {
						DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a");
						LocalTime dt;
						String fromStr;
						// A missing lower bound reads as from midnight and a missing upper bound
						// as until midnight. An open end joins with a space instead of " - ".
						if (mCheckinFrom != null) {
							dt = LocalTime.parse(mCheckinFrom);
							fromStr = fmt.print(dt).toUpperCase();
						} else 
							fromStr = getString(R.string.label_capitalfrom) + " " + getString(R.string.label_midnight);
						String toStr;
						String label;
						if (mCheckinTo != null) {
							dt = LocalTime.parse(mCheckinTo);
							toStr = fmt.print(dt).toUpperCase();
							label = fromStr + " - " + toStr;
						} else {
							toStr = getString(R.string.label_until) + " " + getString(R.string.label_midnight);
							label = fromStr + " " + toStr;
						}
						
						textCtl.setText(label);
					} catch (Exception e) {
						CoreApplication.trackException(e);
					}
				}
			} catch (Exception e) {
				CoreApplication.trackException(e);
			}
		}
		
		/**
		 * Joins type names with commas; one decode failure turns the whole label into the unknown
		 * text.
		 */
		private String getTypeDataList(ArrayList<JeeOPlusHotelBooking.HotelList.TypeData> list) {
			String label;
			try {
				label = "";
				for (JeeOPlusHotelBooking.HotelList.TypeData data : list) {
					if (!label.isEmpty())
						label += ", ";
					label += new String(data.getName().toByteArray(), "UTF-8");
				}
			} catch (Exception e) {
				CoreApplication.trackException(e);
				label = getString(R.string.unknown);
			}
			
			return label;
		}
	}
	
	/**
	 * Hotel page data: loaded items plus hotel summaries filled from a shared state.
	 */
	public static class HotelPageData extends ServicePageData<BaseChatToolsData> {
		/**
		 * Summaries by hotel id, holding available rooms and the min and max total price; the
		 * filter dialog derives its price slider from them.
		 */
		public Map<Integer, HotelBookingHotelItemData> mHotelIdList = new HashMap<Integer, HotelBookingHotelItemData>();
		/**
		 * Hotel ids that pass the filter, as sent by the publisher.
		 */
		public ArrayList<Integer> mFilteredHotelIdList = new ArrayList<Integer>();
		
		@Override
		protected void savePageLastData() {}

		@Override
		protected void restorePageData() {}
		
		@Override
		protected void clearPageData() {
			mItemsData.clear();
		}
		
		/**
		 * Absolute position of a hotel among the loaded items: bound start plus offset. Example:
		 * start 20 and the hotel fourth in the loaded items give 23; not found gives -2.
		 */
		@Override
		public int getIndex(int id) {
			for (int index = 0; index < mItemsData.size(); index++) {
				if (((HotelBookingHotelItemData)mItemsData.get(index)).getHotelId() == id)
					return (mDataBound.mStartId + index);
			}
			
			return -2;
		}
		
		@Override
		public boolean isEmptyData() {
			// Empty when either the data bound or the loaded items are empty.
			return mDataBound.isEmpty() || mItemsData.isEmpty();
		}

		/**
		 * No last-data snapshot is kept, so the page always reports it as empty; save and restore
		 * do nothing.
		 */
		@Override
		public boolean isEmptyLastData() {
			return true;
		}

		/**
		 * Summary of the selected hotel, or null when mSelectedId is not in the map.
		 */
		public HotelBookingHotelItemData getCurrentData() {
			return mHotelIdList.get(mSelectedId);
		}
	}
	
	/**
	 * Room page data: loaded room items for one hotel.
	 */
	public static class RoomPageData extends ServicePageData<BaseChatToolsData> {
		/**
		 * Hotel whose rooms are loaded. The reconfigure flow sets it to 0 so the next hotel counts
		 * as changed.
		 */
		public int mHotelId;
		
		@Override
		protected void savePageLastData() {}

		@Override
		protected void restorePageData() {}
		
		@Override
		protected void clearPageData() {
			mItemsData.clear();
		}
		
		@Override
		public int getIndex(int id) {
			for (int index = 0; index < mItemsData.size(); index++) {
				if (((HotelBookingRoomItemData)mItemsData.get(index)).getRoomId() == id)
					return (mDataBound.mStartId + index);
			}
			
			return -2;
		}
		
		@Override
		public boolean isEmptyData() {
			return mDataBound.isEmpty() || mItemsData.isEmpty();
		}

		@Override
		public boolean isEmptyLastData() {
			return true;
		}
		
		/**
		 * True whenever a different hotel is requested than the one whose rooms are held.
		 */
		public boolean hasDataChanged(int hotelId) {
			return mHotelId != hotelId;
		}
		
		/**
		 * Linear search of the loaded rooms for the selected room id; null when it is not loaded.
		 */
		public HotelBookingRoomItemData getCurrentData() {
			for (int i = 0; i < mItemsData.size(); i++) {
				HotelBookingRoomItemData data = (HotelBookingRoomItemData)mItemsData.get(i);
				if (data.getRoomId() == mSelectedId)
					return data;
			}
			
			return null;
		}
	}
}
