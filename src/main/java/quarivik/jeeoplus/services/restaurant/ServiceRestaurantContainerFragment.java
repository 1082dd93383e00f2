/*
 * Hosts a paged restaurant browser inside a chat screen or other SharingState host and mirrors its
 * state between two users over a publish/subscribe node. setData or restoreState loads the
 * selector data and pubsub object, then setCurrentFragmentPage shows one ServiceRestaurantFragment
 * per page id, with mPages and mPageData both keyed by that id. As publisher the fragment pushes
 * its state through setCurrentState and the Async methods; as subscriber, worker threads call
 * sharingSetCurrentState and sharingSetUIState, which post work to the UI thread and block on
 * conditions of one shared fair lock until setDataAvailable or setSharingDataDone signals. Inner
 * adapters drive the sort and filter dialogs, and RestaurantPageData keeps each page's items plus
 * a saved copy.
 */
package quarivik.jeeoplus.services.restaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Paint;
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
import java.util.HashMap;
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
import quarivik.jeeoplus.services.restaurant.data.CategoryItemData;
import quarivik.jeeoplus.services.restaurant.data.CuisineItemData;
import quarivik.jeeoplus.services.restaurant.data.EstablishmentItemData;
import quarivik.jeeoplus.services.restaurant.data.LocationItemData;
import quarivik.jeeoplus.services.restaurant.data.RestaurantItemData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoader;

public class ServiceRestaurantContainerFragment extends Fragment
                                         implements ServiceFragment,
                                                    View.OnClickListener,
                                                    View.OnTouchListener,
                                                    RestaurantSharingData,
                                                    ServiceSharingData {
   /**
    * Page ids start here; showNextItem and showPreviousItem step mCurrentPageId by one from this
    * value, and setData opens this page unless a subscriber replays shared state that chooses the
    * page itself.
    */
   public static final int PAGE_ID_RESTAURANTS = 0;

   /**
    * Sentinel for no page; isPageReadyAndDataValid skips data validation while mCurrentPageId is
    * at or below it, and it is the starting value of mCurrentPageId.
    */
   private static final int PAGE_ID_UNKNOWN = -1;

   /**
    * Transition codes for setCurrentFragmentPage: NONE applies no custom animation, LEFT_IN is
    * used when moving back a page and RIGHT_IN when moving forward.
    */
   public static final int TRANSITION_NONE = 0x0000;
   public static final int TRANSITION_LEFT_IN = 0x0001;
   public static final int TRANSITION_RIGHT_IN = 0x0002;

   /**
    * Bit flags combined into mPinOption; a set bit pins that filter group, so the filter dialog
    * lists no children for it and hides its arrow, and the establishment bit also makes
    * establishments non-editable in the reconfig dialog. For example 0x05 pins establishment and
    * cuisine but leaves category open.
    */
   public static final byte PIN_OPTION_NONE = 0x00;
   public static final byte PIN_OPTION_ESTABLISHMENT = 0x01;
   public static final byte PIN_OPTION_CATEGORY = 0x02;
   public static final byte PIN_OPTION_CUISINE = 0x04;

   private ImageView mSharingImageCtl;
   private String mSharingUserName;
   private String mSharingDisplayName;
   private TextView mServiceLabel;
   private Fragment mPreviousFragment = null;
   private ViewGroup.LayoutParams mFrameLayoutParams;
   private FragmentManager mFragmentManager;
   private SharingState mSharingState;
   /**
    * Set by shareActions before its worker thread starts and cleared when that thread ends or
    * sharing is reset, so repeated taps do not start overlapping mode changes.
    */
   private boolean mIsSharingScenarioInProgress;
   private boolean mIsChatScenario;
   private boolean mIsDarkTheme;
   private boolean mIsFilteredDataRequired;
   /**
    * When true, the next successful switch into sharing shows the publishing or subscribing
    * snackbar once and clears the flag; resetting sharing or receiving invalid shared state sets
    * it again.
    */
   private boolean mShowSharingMessage;
   /**
    * Number of subscribers attached to this user's published node, raised and lowered by sharing
    * status messages and kept from going below zero.
    */
   private int mSubscriberAvailable;
   private ProgressDialog mProgressDialog;
   private ServiceRestaurantPubSub mServiceRestaurantPubSub;
   private RestaurantSelectorData mRestaurantSelectorData;
   private int mLayoutStyle;
   /**
    * True while restoreState's worker thread replays saved state; onResume does not replay missed
    * sharing events during this time.
    */
   private boolean  mIsInRestoreMode;
   /**
    * Set when a sharing update arrives while the activity is missing or paused, so onResume can
    * fetch the node items again and the missed update is not lost.
    */
   private boolean mSharingEventsMissedOnPause;
   private byte mPinOption;

   /**
    * Both maps are keyed by page id; a page id may have page data without a fragment, for example
    * right after shared state is rebuilt, and setCurrentFragmentPage then creates the fragment on
    * demand.
    */
   private Map<Integer, Fragment> mPages = new HashMap<>();
   private Map<Integer, RestaurantPageData> mPageData = new HashMap<>();
   private int mCurrentPageId = PAGE_ID_UNKNOWN;
   /**
    * Fair lock shared by page switching and the sharing handshake; both conditions belong to it,
    * so a thread waiting on either releases it while waiting and the UI thread can take it to
    * apply state and signal.
    */
   private ReentrantLock mLock = new ReentrantLock(true);
   private Condition mDataAvailableCondition = mLock.newCondition();
   private Condition mSharingCondition = mLock.newCondition();
   private String mUrl;
   private String mDeepLinkUrl;
   private String mPhoneNumbers;
   private boolean mIsConnectAppUser;

   /**
    * Configuration is stored in fields rather than in the arguments bundle, which is left empty;
    * chat scenario and the peer's user and display names come from the sharing state, while the
    * dark theme and mIsConnectAppUser are read once here.
    */
   public static ServiceRestaurantContainerFragment newInstance(SharingState sharingState,
                                                                int layoutStyle,
                                                                boolean isFilter,
                                                                byte pinOption) {
      Bundle args = new Bundle();
      ServiceRestaurantContainerFragment fragment = new ServiceRestaurantContainerFragment();
      fragment.mSharingState = sharingState;
      fragment.mLayoutStyle = layoutStyle;
      fragment.mIsChatScenario = sharingState instanceof ChatActivity;
      fragment.mIsDarkTheme = JeeOPlusPreferences.isDarkTheme();
      fragment.mSharingUserName = sharingState.getToUserName();
      fragment.mSharingDisplayName = sharingState.getToDisplayName();
      fragment.mIsFilteredDataRequired = isFilter;
      fragment.mPinOption = pinOption;
      fragment.mIsConnectAppUser = JeeOPlusHelper.isConnectAppUser(fragment.mSharingUserName);
      fragment.setArguments(args);

      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      CoreApplication.trackBreadcrumb(getClass().getSimpleName());

      // With a saved instance state no view is inflated, so onViewCreated and setControls are
      // skipped for such an instance.
      return (savedInstanceState != null)
             ? null
             : inflater.inflate(R.layout.service_restaurant_common,
                                container,
                                false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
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

   @Override
   public void onResume() {
      super.onResume();

      // Replays sharing that was missed while paused, but only for a subscriber outside restore
      // mode; if the publisher's node has gone, sharing is dropped and the share icon reset
      // instead.
      if(mSharingEventsMissedOnPause && !isInRestoreMode() && isInSubscriberMode()) {
         if(mServiceRestaurantPubSub.isNodeNotAvailable(mServiceRestaurantPubSub.getNodeName())) {
            resetSharingMode();
            updateSharingModeControls();
         }
         else {
            ServiceRestaurantFragment fragment = (ServiceRestaurantFragment)mPages.get(mCurrentPageId);
            // -2 stands for no open details window, the same sentinel getState uses; when details
            // are open, the current selection and that details window are re-applied from the
            // page's stored bounds before the replay.
            int detailId = fragment != null ? fragment.getDetailsWindowId() : -2;

            if (detailId != -2) {
               RestaurantPageData pageData = mPageData.get(mCurrentPageId);
               fragment.setCurrentSelectionWithProductDetails(pageData.mDataBound.mCount, pageData.mDataBound.mStartId,
                                                              pageData.mDataBound.mEndId, pageData.mSelectedId,
                                                              detailId, false);
            }

            // processNodeItems runs on a worker thread, keeping the UI thread free for the
            // runnables that the sharing callbacks post and then wait on.
            Thread thread = new Thread() {
               public void run() {
                  mServiceRestaurantPubSub.processNodeItems(mServiceRestaurantPubSub.getNodeName());
               }
            };

            thread.start();
         }
      }

      // Cleared on every path so a later resume does not replay the same missed events again.
      mSharingEventsMissedOnPause = false;
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public boolean onTouch(View view, MotionEvent event) {
      // In subscriber mode a touched control only pulses the share icon once, and returning true
      // consumes the touch so the view's click listener does not fire; publishers and non-sharing
      // users get a normal click.
      if(isInSubscriberMode()) {
         animateSharingControl(1);
      }

      return isInSubscriberMode();
   }

   @Override
   public void onClick(View view) {
      // Clicks are ignored while the current page reports it is not ready, and processed when no
      // page exists yet. Share and refresh work in any mode, while navigation, ordering,
      // filtering, sorting and reconfiguration are blocked for subscribers, whose view follows the
      // publisher.
      ServiceNavigationAction serviceNavigationAction = (ServiceNavigationAction)mPages.get(mCurrentPageId);

      if(serviceNavigationAction == null
         || serviceNavigationAction.isReady()) {
         int id=view.getId();

         if(id == R.id.service_share_id) {
            shareActions();
         }
         else if(id == R.id.service_refresh_id) {
            refreshData();
         }
         else {
            if(!isInSubscriberMode()) {
               switch (id) {
                  case R.id.next_item_id:
                  case R.id.next_item_layout_id:
                     showNextItem();
                     break;
                  case R.id.powered_by_zomato_id:
                  case R.id.powered_by_zomato_image_id:
                  case R.id.powered_by_zomato_layout_id:
                     // The attribution link opens the provider's app or site with the URL and deep
                     // link that setActionData captured for the current item.
                     RestaurantHelper.showZomatoApp(getActivity(), mUrl, mDeepLinkUrl);
                     break;
                  case R.id.previous_item_id:
                  case R.id.previous_item_layout_id:
                     showPreviousItem();
                     break;
                  case R.id.service_filter_id:
                     showFilterDialog();
                     break;
                  case R.id.service_order_id:
                     orderAction();
                     break;
                  case R.id.service_reconfig_id:
                     showReconfigDialog();
                     break;
                  case R.id.service_sort_id:
                     showSortDialog();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   @Override
   public int getDataId() {
      // This service is selected through ServiceSelectorData rather than a numeric data id, so it
      // reports -1 and the int overload of setData does nothing.
      return -1;
   }

   @Override
   public void setData(FragmentManager fm, int dataId) {
   }

   @Override
   public void setData(FragmentManager fm, ServiceSelectorData selectorData) {
      // Layout parameters of the page frame are captured once on first use and later returned by
      // getFrameLayoutParams.
      if(mFrameLayoutParams == null) {
         View frameLayout = getView().findViewById(R.id.service_restaurant_framelayout_id);
         mFrameLayoutParams = frameLayout.getLayoutParams();
      }

      mFragmentManager = fm;
      // Previous page bookkeeping is dropped here; the fragments themselves are not removed by
      // this method.
      mPages.clear();
      mPageData.clear();

      mRestaurantSelectorData = (RestaurantSelectorData)selectorData;
      // The pubsub object is taken over from the selector data, which is then cleared of it, and
      // is pointed back at this fragment through setSharingData.
      mServiceRestaurantPubSub = mRestaurantSelectorData.getServiceRestaurantPubSub();
      mRestaurantSelectorData.setServiceRestaurantPubSub(null);
      mSubscriberAvailable = mRestaurantSelectorData.getSubscriberAvailability();

      if(mServiceRestaurantPubSub != null) {
         mServiceRestaurantPubSub.setSharingData(this);
         updateSharingModeControls();

         // A publisher only sets the share icon from the subscriber count. A subscriber takes over
         // the stored shared state and UI state, also clearing them from the selector data, and
         // applies them on a worker thread because both calls block until the UI thread signals.
         if (isInPublisherMode()) {
            JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
         } else if (isInSubscriberMode()) {
            final JeeOPlusServiceRestaurant.StateData stateData = mRestaurantSelectorData.getSharingStateData();
            mRestaurantSelectorData.setSharingStateData(null);
            final JeeOPlusServiceRestaurant.UIStateData uiStateData = mRestaurantSelectorData.getSharingUIStateData();
            mRestaurantSelectorData.setSharingUIStateData(null);

            Thread thread = new Thread() {
               @Override
               public void run() {
                  sharingSetCurrentState(stateData);
                  sharingSetUIState(uiStateData);

                  // If applying the state ended subscriber mode, for example because the shared
                  // state was invalid, the fragment falls back to showing its own first page.
                  if (!isInSubscriberMode() &&
                      getActivity() != null) {
                     getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           mCurrentPageId = PAGE_ID_RESTAURANTS;
                           setCurrentFragmentPage(TRANSITION_LEFT_IN);
                        }
                     });
                  }
               }
            };

            thread.start();
            // Returning here leaves the choice of page to the shared state instead of opening the
            // first page twice.
            return;
         }
      }

      mCurrentPageId = PAGE_ID_RESTAURANTS;
      setCurrentFragmentPage(TRANSITION_LEFT_IN);
   }

   @Override
   public boolean isInSharingMode() {
      // A publisher counts as sharing only once at least one subscriber has joined, while a
      // subscriber always counts; for example a publisher with mSubscriberAvailable 0 returns
      // false.
      return(isInPublisherMode()&&mSubscriberAvailable>0)||isInSubscriberMode();
   }

   @Override
   public void animateSharingControl(int count) {
      // The zoom animation repeats count extra times, so 1 plays it twice and Animation.INFINITE
      // keeps it running until updateSharingModeControls clears it.
      Animation animZoomOut= AnimationUtils.loadAnimation(getActivity(),R.anim.anim_zoom_out);
      animZoomOut.setRepeatCount(count);
      mSharingImageCtl.startAnimation(animZoomOut);
   }

   @Override
   public void removeChildFragments(FragmentManager fm, FragmentTransaction fmTransactions, boolean resetServerConnections) {
      // Removal is added to the caller's transaction, which the caller commits. The stop message
      // goes out before the reset because sendStopSharingMessage reads the current mode, which the
      // reset clears by dropping the pubsub object.
      removeChildFragmentsNoCommit(fm, fmTransactions);

      if(resetServerConnections) {
         sendStopSharingMessage();
      }

      resetSharingMode(resetServerConnections);

      if(mSharingState instanceof JeeOPlusImageLoader) {
         ((JeeOPlusImageLoader)mSharingState).clearImageLoader();
      }
   }

   @Override
   public ArrayList<String> getChildFragmentTags() {
      // Tags are the page ids as decimal strings, as assigned by setCurrentFragmentPage.
      ArrayList<String> tags = new ArrayList<>();

      for(Fragment fragment : mPages.values()) {
         if(fragment != null) {
            tags.add(fragment.getTag());
         }
      }

      return tags;
   }

   @Override
   public ArrayList<String> getState() {
      // Ensures a pubsub object exists so the state can be read even when the fragment is not
      // sharing.
      initServicePubSub();
      ArrayList<String> state = new ArrayList<>();
      String nodeName = mServiceRestaurantPubSub.getNodeName();

      if(nodeName == null) {
         nodeName = "";
      }

      // Entries are region, sharing mode, node name (empty when none), encoded current state,
      // subscriber count and the encoded details data or an empty string; restoreState reads them
      // back through the RESTORE_ index constants.
      state.add(Integer.toString(mRestaurantSelectorData.getRegion()));
      state.add(Byte.toString(mServiceRestaurantPubSub.getSharingMode()));
      state.add(nodeName);
      state.add(mServiceRestaurantPubSub.getCurrentState());
      state.add(Integer.toString(mSubscriberAvailable));

      ServiceRestaurantFragment fragment = (ServiceRestaurantFragment)mPages.get(mCurrentPageId);
      // Stays -2, meaning no details window, when no page fragment exists.
      int detailsId = -2;

      if(fragment!=null) {
         detailsId = fragment.getDetailsWindowId();
      }

      String detailsData = mServiceRestaurantPubSub.getUIProductDetailsIdData(mCurrentPageId,detailsId,true);

      if(detailsData!=null&&!detailsData.isEmpty()) {
         state.add(detailsData);
      }
      else {
         state.add("");
      }

      return state;
   }

   @Override
   public void restoreState(FragmentManager fm, int dataId, final ArrayList<String> encodedState, final ServiceRestoreState serviceRestoreState) {
      // Same frame and page reset as setData; the selector data is rebuilt from the saved region
      // alone, and the rest of the state is replayed on a worker thread.
      if(mFrameLayoutParams == null) {
         View frameLayout = getView().findViewById(R.id.service_restaurant_framelayout_id);
         mFrameLayoutParams = frameLayout.getLayoutParams();
      }

      mFragmentManager = fm;
      mPages.clear();
      mPageData.clear();

      int region = Integer.parseInt(encodedState.get(JeeOPlusConstants.RESTORE_REGION));
      mRestaurantSelectorData = new RestaurantSelectorData(1,
                                                           4,
                                                           region);

      Thread thread = new Thread() {
         public void run() {
            // The restore callbacks bracket the whole replay, and onServiceRestoreEnd still runs
            // after a failure because any exception is caught and only tracked.
            if(serviceRestoreState != null) {
               serviceRestoreState.onServiceRestoreBegin();
            }

            mIsInRestoreMode = true;

            try {
               initServicePubSub();
               boolean isInPubSub = false;

               // A subscriber resubscribes with its full JID and processes the live node items,
               // clearing restore mode first so the saved snapshot is skipped; a publisher
               // restores its own node and then also replays the snapshot below.
               byte pubsubMode = Byte.parseByte(encodedState.get(JeeOPlusConstants.RESTORE_PUBSUB_MODE));
               String nodeName = encodedState.get(JeeOPlusConstants.RESTORE_PUBSUB_NODENAME);

               // 2: subscriber, 1: publisher
               if(pubsubMode == JeeOPlusPubSub.SHARINGMODE_SUBSCRIBER) {
                  JeeOPlusConnection conn = JeeOPlusConnection.getInstance();

                  if(mServiceRestaurantPubSub.subscribe(nodeName,conn.getFullJID())) {
                     mServiceRestaurantPubSub.setSubscriberMode();
                     isInPubSub=true;
                     mIsInRestoreMode = false;
                     mServiceRestaurantPubSub.processNodeItems(nodeName);
                  }
               }
               else if(pubsubMode == JeeOPlusPubSub.SHARINGMODE_PUBLISHER) {
                  if(mServiceRestaurantPubSub.restoreNode(nodeName)) {
                     mServiceRestaurantPubSub.setPublisherMode();
                     isInPubSub = true;
                  }
               }

               // Sharing controls and subscriber count are updated on the UI thread only when a
               // pubsub link was re-established; otherwise the persisted node name is cleared so
               // no stale node is reused.
               if(isInPubSub&&getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        updateSharingModeControls();
                        mSubscriberAvailable = Integer.parseInt(encodedState.get(JeeOPlusConstants.RESTORE_SUBSCRIBER_AVAILABILITY));

                        if (isInPublisherMode()) {
                           JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
                        }
                     }
                  });
               }
               else {
                  JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME,null);
               }

               // Still true for publishers and for failed or non-sharing restores; the saved
               // Base64 state is decoded and fed through the same handlers used for shared
               // updates, followed by the details state when one was saved.
               if(mIsInRestoreMode) {
                  byte[] dataBuffer = CoreHelper.fromBase64String(encodedState.get(JeeOPlusConstants.RESTORE_CURRENT_STATE), false);
                  mServiceRestaurantPubSub.handleCurrentState(dataBuffer);

                  String detailsData = encodedState.get(JeeOPlusConstants.RESTORE_DETAILS_DATA);

                  if(detailsData!=null&&!detailsData.isEmpty()) {
                     dataBuffer = CoreHelper.fromBase64String(detailsData, false);
                     mServiceRestaurantPubSub.handleUIState(dataBuffer);
                  }
               }
            }
            catch(Exception e) {
               CoreApplication.trackException(e);
            }

            // Cleared again on every path, including after a caught exception, so onResume can
            // replay missed events later.
            mIsInRestoreMode = false;

            if(serviceRestoreState != null) {
               serviceRestoreState.onServiceRestoreEnd();
            }
         }
      };

      thread.start();
   }

   public boolean isInRestoreMode() {
      return mIsInRestoreMode;
   }

   public FragmentManager getSupportFragmentManager() {
      return mFragmentManager;
   }

   /**
    * The progress dialog is created lazily on first request and cannot be cancelled by the user.
    */
   public ProgressDialog getProgressDialog() {
      if(mProgressDialog == null) {
         mProgressDialog= new ProgressDialog(getActivity());
         mProgressDialog.setCancelable(false);
      }

      return mProgressDialog;
   }

   public void setServiceActionControl(boolean showPrevious,
                                       boolean showNext,
                                       boolean showActionCtl,
                                       String title) {
      setActionControlVisibility(showPrevious, showNext, showActionCtl);
      setServiceLabel(title);
   }

   /**
    * Resets the order action state before reading the item so values of a previously shown item
    * never carry over. An item with online delivery that is delivering now gets an order-now label
    * and keeps only its URLs; any other item gets a call label and also stores its phone numbers,
    * which orderAction then prefers. A null item hides the control.
    */
   public void setActionData(RestaurantItemData itemData) {
      TextView viewCtl=null;
      mUrl = null;
      mDeepLinkUrl = null;
      mPhoneNumbers = null;

      if(getView() != null) {
         viewCtl = (TextView)getView().findViewById(R.id.service_order_id);
      }

      CoreHelper.setRoundedCornerControl(viewCtl,
                                         RestaurantHelper.getActionControlBackgroundColor(),
                                         R.dimen.service_common_action_control_radius);

      if(itemData == null) {
         if(viewCtl != null) {
            viewCtl.setVisibility(View.INVISIBLE);
         }
      }
      else {
         if(viewCtl != null) {
            viewCtl.setVisibility(View.VISIBLE);
         }

         mUrl = itemData.getUrl();
         mDeepLinkUrl = itemData.getUrlDeepLink();

         if(itemData.getHasOnlineDelivery() && itemData.getIsDeliveringNow()) {
            if(viewCtl != null) {
               viewCtl.setText(R.string.action_order_now);
            }
         }
         else {
            mPhoneNumbers = itemData.getPhoneNumbers();

            if(viewCtl != null) {
               viewCtl.setText(R.string.action_call);
            }
         }
      }
   }

   public RestaurantPageData getPageDataItem(int pageId) {
      return mPageData.get(pageId);
   }

   public Map<Integer, RestaurantPageData> getPageData() {
      return mPageData;
   }

   public ViewGroup.LayoutParams getFrameLayoutParams() {
      return mFrameLayoutParams;
   }

   public RestaurantSelectorData getRestaurantSelectorData() {
      return mRestaurantSelectorData;
   }

   /**
    * Returns the host's image loader when the sharing state provides one, otherwise null.
    */
   public ImageLoader getServiceImageLoader() {
      return (mSharingState instanceof JeeOPlusImageLoader) ? ((JeeOPlusImageLoader)mSharingState).getImageLoader()
                                                            : null;
   }

   /**
    * Passes when the current page is ready or absent and, if validate is set, when there is no
    * valid page id, no page, or the page accepts its data. For example with validate false an
    * existing ready page always passes, so showPreviousItem can go back without validation.
    */
   private boolean isPageReadyAndDataValid(boolean validate) {
      ServiceNavigationAction serviceNavigationAction = (ServiceNavigationAction) mPages.get(mCurrentPageId);

      return ((serviceNavigationAction == null || serviceNavigationAction.isReady()) &&
              (!validate ||
               mCurrentPageId <= PAGE_ID_UNKNOWN ||
               serviceNavigationAction == null ||
               serviceNavigationAction.validateData()));
   }

   /**
    * Moving back hides the action controls and clears the label first; they stay hidden until
    * setServiceActionControl is called for the new page.
    */
   public void showPreviousItem() {
      if(isPageReadyAndDataValid(false)) {
         setActionControlVisibility(false, false, false);
         setServiceLabel(null);

         --mCurrentPageId;
         setCurrentFragmentPage(TRANSITION_LEFT_IN);
      }
   }

   /**
    * Moving forward additionally requires the current page to validate its data before the page id
    * is raised.
    */
   public void showNextItem() {
      if(isPageReadyAndDataValid(true)) {
         setActionControlVisibility(false, false, false);
         setServiceLabel(null);

         ++mCurrentPageId;
         setCurrentFragmentPage(TRANSITION_RIGHT_IN);
      }
   }

   /**
    * Phone numbers, stored only for items that cannot be ordered online right now, open a dialog;
    * otherwise the order URL or deep link is launched.
    */
   public void orderAction() {
      if(mPhoneNumbers != null) {
         RestaurantHelper.showPhoneNumbersDialog(getActivity(), R.id.service_restaurant_parent_layout_id, mPhoneNumbers);
      }
      else {
         RestaurantHelper.launchUrlOrDeepLink(getActivity(), mUrl, mDeepLinkUrl, JeeOPlusConstants.RESULT_RESTAURANT_ORDERONLINE);
      }
   }

   /**
    * Refresh, filter and sort each record the current page's action before delegating to the page;
    * refresh keeps the configured filter flag, while filter and sort force filtered data.
    */
   private void refreshData() {
      Fragment fragment = mPages.get(mCurrentPageId);

      if (fragment != null) {
         mPageData.get(mCurrentPageId).mAction = ServicePageData.eAction.SEARCHING;
         ((ServiceRestaurantFragment)fragment).setFilteredDataRequired(mIsFilteredDataRequired);
         ((ServiceRestaurantFragment)fragment).updateData();
      }
   }

   private void filterData() {
      Fragment fragment = mPages.get(mCurrentPageId);

      if (fragment != null) {
         mPageData.get(mCurrentPageId).mAction = ServicePageData.eAction.FILTERING;
         ((ServiceRestaurantFragment)fragment).setFilteredDataRequired(true);
         ((ServiceRestaurantFragment)fragment).filterData();
      }
   }

   private void sortData() {
      Fragment fragment = mPages.get(mCurrentPageId);

      if(fragment != null) {
         mPageData.get(mCurrentPageId).mAction = ServicePageData.eAction.SORTING;
         ((ServiceRestaurantFragment)fragment).setFilteredDataRequired(true);
         ((ServiceRestaurantFragment)fragment).sortData();
      }
   }

   /**
    * Runs under the fair lock so a page switch does not interleave with the sharing handshake. A
    * page counts as new when no fragment exists for the id or when the id is at or beyond the
    * number of page data entries; for example with page data only for id 0, an old fragment for id
    * 1 is replaced.
    */
   private void setCurrentFragmentPage(int transition) {
      boolean isNewFragment;

      try {
         mLock.lock();
         Fragment fragment;
         fragment = mPages.get(mCurrentPageId);
         isNewFragment = (fragment == null);

         if (!isNewFragment) {
            if (mCurrentPageId >= mPageData.size()) {
               isNewFragment = true;
            }
         }

         if(isNewFragment) {
            fragment = createFragmentPage();

            if(fragment == null) {
               return;
            }
         }

         // The page id doubles as the fragment tag, so a leftover fragment with the same tag can
         // be found and removed before the new one is added.
         String tag= Integer.toString(mCurrentPageId);
         FragmentTransaction fmTransactions=mFragmentManager.beginTransaction();

         if(transition == TRANSITION_LEFT_IN) {
            fmTransactions.setCustomAnimations(R.anim.anim_slide_in_left,R.anim.anim_slide_out_right);
         }
         else if(transition == TRANSITION_RIGHT_IN) {
            fmTransactions.setCustomAnimations(R.anim.anim_slide_in_right,R.anim.anim_slide_out_left);
         }

         // The previously shown page is hidden, not removed, so returning to it only needs to show
         // it again.
         if(mPreviousFragment != null) {
            fmTransactions.hide(mPreviousFragment);
         }

         mPreviousFragment=fragment;

         if(isNewFragment) {
            Fragment staleFragment = mFragmentManager.findFragmentByTag(tag);

            if (staleFragment != null) {
               fmTransactions.remove(staleFragment);
            }
         }

         if(isNewFragment) {
            fmTransactions.add(R.id.service_restaurant_framelayout_id, fragment, tag);
         }
         else {
            fmTransactions.show(fragment);
         }

         ((ServiceRestaurantFragment)fragment).setFilteredDataRequired(mIsFilteredDataRequired);
         // Pending transactions are run at once so the fragment is attached before its page action
         // is set and before an existing page reloads; new pages are not told to load here.
         fmTransactions.commit();
         mFragmentManager.executePendingTransactions();
         mPageData.get(mCurrentPageId).mAction = ServicePageData.eAction.SEARCHING;

         // A reused page reloads its data, filtered or unfiltered according to the configured
         // flag.
         if (!isNewFragment) {
            if (mIsFilteredDataRequired) {
               ((ServiceRestaurantFragment)fragment).filterData();
            }
            else {
               ((ServiceRestaurantFragment)fragment).setData();
            }
         }
      }
      finally {
         mLock.unlock();
      }
   }

   /**
    * Existing page data for the id is kept, since shared state may already have filled it; only a
    * missing entry is created.
    */
   private Fragment createFragmentPage() {
      Fragment fragment = ServiceRestaurantFragment.newInstance(this, mCurrentPageId, mLayoutStyle, mIsChatScenario);
      mPages.put(mCurrentPageId, fragment);

      if(!mPageData.containsKey(mCurrentPageId)) {
         mPageData.put(mCurrentPageId, new RestaurantPageData());
      }

      return fragment;
   }

   /**
    * Wires theming and listeners once per inflated view. The share icon is shown only in a chat
    * scenario, and touch listeners go only on controls that subscribers may not use, so their
    * touches pulse the share icon instead.
    */
   private void setControls(View view) {
      View viewCtl=view.findViewById(R.id.service_restaurant_parent_layout_id);
      // Outside chat, a dark theme makes the parent background transparent.
      if(!mIsChatScenario&&JeeOPlusPreferences.isDarkTheme()) {
         viewCtl.setBackgroundColor(getResources().getColor(android.R.color.transparent));
      }

      int colorFilter =
         getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getContext(),
                                                                      JeeOPlusPreferences.getMainScreenTheme(),
                                                                      R.attr.colorPrimary));
      ImageView iconCtl=(ImageView)view.findViewById(R.id.service_icon_id);
      iconCtl.setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);

      ImageView imageCtl=(ImageView)view.findViewById(R.id.previous_item_id);
      CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(),imageCtl,R.attr.colorPrimary);

      imageCtl=(ImageView)view.findViewById(R.id.next_item_id);
      CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(),imageCtl,R.attr.colorPrimary);

      mServiceLabel=(TextView)view.findViewById(R.id.service_label_id);

      if(!mIsChatScenario&&mIsDarkTheme) {
         int textColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorDarker));
         mServiceLabel.setTextColor(textColor);
      }

      mSharingImageCtl=(ImageView)view.findViewById(R.id.service_share_id);
      mSharingImageCtl.setVisibility(mIsChatScenario?View.VISIBLE:View.GONE);
      CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(),mSharingImageCtl,R.attr.colorPrimary);
      mSharingImageCtl.setOnClickListener(this);

      setActionListener(R.id.previous_item_layout_id);
      setActionListener(R.id.previous_item_id);
      setActionListener(R.id.next_item_layout_id);
      setActionListener(R.id.next_item_id);
      setActionListener(R.id.powered_by_zomato_layout_id);
      setActionListener(R.id.powered_by_zomato_id);
      setActionListener(R.id.powered_by_zomato_image_id);
      setActionListener(R.id.service_order_id);

      // The attribution text is underlined by adding the underline flag to its existing paint
      // flags.
      TextView textCtl=(TextView)getView().findViewById(R.id.powered_by_zomato_id);
      textCtl.setPaintFlags(textCtl.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

      ImageView imageServiceReconfigView = (ImageView) view.findViewById(R.id.service_reconfig_id);
      CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageServiceReconfigView, R.attr.colorPrimary);
      imageServiceReconfigView.setOnClickListener(this);
      imageServiceReconfigView.setOnTouchListener(this);

      ImageView imageServiceRefreshView = (ImageView) view.findViewById(R.id.service_refresh_id);
      CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageServiceRefreshView, R.attr.colorPrimary);
      imageServiceRefreshView.setOnClickListener(this);

      ImageView imageServiceFilterView = (ImageView) view.findViewById(R.id.service_filter_id);
      CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageServiceFilterView, R.attr.colorPrimary);
      imageServiceFilterView.setOnClickListener(this);
      imageServiceFilterView.setOnTouchListener(this);

      ImageView imageServiceSortView = (ImageView) view.findViewById(R.id.service_sort_id);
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
    * Every label change also clears the action description of a host that listens for service
    * actions, including when label is null.
    */
   private void setServiceLabel(String label) {
      mServiceLabel.setText(label);

      if(mSharingState != null && mSharingState instanceof ServiceActionListener) {
         ((ServiceActionListener)mSharingState).setActionDescription(null);
      }
   }

   /**
    * Previous, next and order controls use INVISIBLE so they keep their space, while refresh,
    * filter and sort use GONE; those three appear only when the current page reports them
    * available and stay gone when no page exists. Without a view nothing changes.
    */
   private void setActionControlVisibility(boolean showPrevious,
                                           boolean showNext,
                                           boolean showActionCtl) {
      if(getView() != null) {
         View viewCtl = getView().findViewById(R.id.previous_item_layout_id);
         viewCtl.setVisibility(showPrevious?View.VISIBLE:View.INVISIBLE);

         viewCtl = getView().findViewById(R.id.next_item_layout_id);
         viewCtl.setVisibility(showNext?View.VISIBLE:View.INVISIBLE);

         boolean isRefreshAvailable = false;
         boolean isFilterAvailable = false;
         boolean isSortAvailable = false;
         Fragment fragment = mPages.get(mCurrentPageId);

         if (fragment != null) {
            isRefreshAvailable = ((ServiceNavigationAction)fragment).isRefreshAvailable();
            isFilterAvailable = ((ServiceNavigationAction) fragment).isFilterAvailable();
            isSortAvailable = ((ServiceNavigationAction) fragment).isSortAvailable();
         }

         viewCtl = getView().findViewById(R.id.service_refresh_id);
         viewCtl.setVisibility(isRefreshAvailable?View.VISIBLE:View.GONE);

         viewCtl = getView().findViewById(R.id.service_filter_id);
         viewCtl.setVisibility(isFilterAvailable?View.VISIBLE:View.GONE);

         viewCtl = getView().findViewById(R.id.service_sort_id);
         viewCtl.setVisibility(isSortAvailable?View.VISIBLE:View.GONE);

         viewCtl=getView().findViewById(R.id.service_order_id);
         viewCtl.setVisibility(showActionCtl?View.VISIBLE:View.INVISIBLE);
      }
   }

   public ServiceRestaurantPubSub getServicePubSub() {
      return(mServiceRestaurantPubSub);
   }

   public int getCurrentPageId() {
      return(mCurrentPageId);
   }

   public Map<Integer,Fragment> getPages() {
      return(mPages);
   }

   /**
    * Wakes one thread waiting in sharingSetCurrentState or sharingSetUIState; the lock has to be
    * held to signal.
    */
   public void setDataAvailable() {
      try {
         mLock.lock();
         mDataAvailableCondition.signal();
      }
      finally {
         mLock.unlock();
      }
   }

   @Override
   public boolean isInSubscriberMode() {
      return(mServiceRestaurantPubSub != null
             && mServiceRestaurantPubSub.isInSubscriberMode());
   }

   @Override
   public boolean isInPublisherMode() {
      return(mServiceRestaurantPubSub != null
             && mServiceRestaurantPubSub.isInPublisherMode());
   }

   @Override
   public String getSharingDisplayName() {
      return(mSharingDisplayName);
   }

   @Override
   public void shareActions() {
      // A second tap while a mode change runs is ignored. Without a server connection an error
      // snackbar is shown; otherwise the share icon spins until updateSharingModeControls clears
      // it, and the toggle runs on a worker thread.
      if(!mIsSharingScenarioInProgress) {
         if(!JeeOPlusConnection.isServerConnected()) {
            showNetworkTimeoutMsg(JeeOPlusConstants.ERROR_NO_NETWORK_CONNECTION);
         }
         else {
            mIsSharingScenarioInProgress=true;
            animateSharingControl(Animation.INFINITE);

            Thread thread = new Thread() {
               public void run() {
                  sharingHandleModeChanges();
                  mIsSharingScenarioInProgress=false;
               }
            };

            thread.start();
         }
      }
   }

   @Override
   public void processSharingMessageData(JeeOPlusMessageStore.JeeOPlusInfoSharingMessageData sharingMessageData) {
      // Start and stop status messages move the subscriber count; for example two starts then
      // three stops leave it at 0, not -1. The share icon reflects the count only in publisher
      // mode.
      if(sharingMessageData.mStatusId == JeeOPlusConstants.SHARING_SUBSCRIBER_START) {
         ++ mSubscriberAvailable;
      }
      else if(sharingMessageData.mStatusId == JeeOPlusConstants.SHARING_SUBSCRIBER_STOP) {
         if(mSubscriberAvailable > 0) {
            -- mSubscriberAvailable;
         }
      }

      if(isInPublisherMode()) {
         JeeOPlusHelper.setSharingImageCtl(mSubscriberAvailable > 0, mSharingImageCtl);
      }
   }

   /**
    * The peer's publishing node is named with the peer first and this user second, the reverse of
    * this user's own node, so subscribing is possible only while that node exists.
    */
   @Override
   public boolean isAvailableToSubscribe() {
      initServicePubSub();
      JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
      String subscriberNodeName = ServiceRestaurantPubSub.getNodeName(mSharingUserName, conn.getBareJID());

      return(!mServiceRestaurantPubSub.isNodeNotAvailable(subscriberNodeName));
   }

   /**
    * Releases one Async method blocked on mSharingCondition.
    */
   @Override
   public void setSharingDataDone() {
      try {
         mLock.lock();
         mSharingCondition.signal();
      }
      finally {
         mLock.unlock();
      }
   }

   /**
    * Toggles sharing under the lock: an active mode is announced as stopped while the mode is
    * still known and then reset, otherwise a mode is chosen and announced. The share icon is
    * refreshed on the UI thread, which also stops its spinning.
    */
   @Override
   public void sharingHandleModeChanges() {
      try {
         mLock.lock();

         if(mServiceRestaurantPubSub != null
            && !mServiceRestaurantPubSub.isNotInSharingMode()) {
            sendStopSharingMessage();
            resetSharingMode();
         }
         else {
            setSharingMode();
            sendStartSharingMessage();
         }

         if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  updateSharingModeControls();
               }
            });
         }
      }
      finally {
         mLock.unlock();
      }
   }

   @Override
   public void sharingSetCurrentState(final JeeOPlusServiceRestaurant.StateData stateData) {
      // Applies a publisher's state only while the host activity exists and is not paused;
      // otherwise the update is marked as missed for onResume.
      if(getActivity() != null && mSharingState != null && !mSharingState.isPaused()) {
         try {
            mLock.lock();

            final boolean invalidState;

            // State is invalid when absent, when the selector rejects it, or when its page id is
            // the -2 sentinel.
            if(stateData == null
               || !RestaurantHelper.setSelectorState(mRestaurantSelectorData,stateData,true)
               || stateData.getCurrentPageId() == -2) {
               invalidState=true;
            }
            else {
               invalidState=false;
            }

            // The region is copied only for valid state that differs from the current one.
            boolean setRegion = !invalidState&&stateData.getRegion()!=mRestaurantSelectorData.getRegion();

            if(setRegion) {
               mRestaurantSelectorData.setRegion(stateData.getRegion());
            }

            // The page rebuild must run on the UI thread while the calling thread keeps the lock
            // and waits below; the wait releases the lock, so the runnable can take it again in
            // setCurrentFragmentPage.
            getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // Invalid state is reported to the user, sharing is stopped and reset, and the
                  // waiting thread is released at once.
                  if(invalidState) {
                     String errorMsg = getString(R.string.error_publisher_data) + " \"" + mSharingDisplayName + "\"";
                     JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_restaurant_parent_layout_id, errorMsg);
                     sendStopSharingMessage();
                     resetSharingMode();
                     updateSharingModeControls();
                     mShowSharingMessage = true;
                     setDataAvailable();
                  }
                  else {
                     // The slide direction follows the page change, for example from page 0 to the
                     // publisher's page 1 slides in from the right, and an unchanged page gets no
                     // animation.
                     int transition = TRANSITION_NONE;

                     if(mCurrentPageId < stateData.getCurrentPageId()) {
                        transition = TRANSITION_RIGHT_IN;
                     }
                     else if(mCurrentPageId > stateData.getCurrentPageId()) {
                        transition = TRANSITION_LEFT_IN;
                     }

                     mCurrentPageId = stateData.getCurrentPageId();
                     // All pages are removed and the page data rebuilt from the publisher's list;
                     // only the current page carries the error description.
                     removeChildFragments();

                     for (JeeOPlusServiceRestaurant.StateData.PageData statePageData : stateData.getPageDataList()) {
                        RestaurantPageData pageData = new RestaurantPageData();

                        if(mCurrentPageId == statePageData.getPageId()) {
                           if(stateData.hasErrorDescription()) {
                              pageData.mErrorDescription = stateData.getErrorDescription();
                           }
                        }

                        pageData.mSelectedId = statePageData.getSelectedId();
                        pageData.setDataBoundToFetchData(statePageData.getStartId(), statePageData.getEndId(), statePageData.getCount());
                        mPageData.put(statePageData.getPageId(), pageData);
                     }

                     // A current page id not covered by the rebuilt data counts as invalid; for
                     // example page id 2 with entries for 0 and 1 gives 2 >= 2. Otherwise the
                     // subscribing message is shown once and the page displayed; this branch does
                     // not signal, so the waiting thread stays blocked until setDataAvailable is
                     // called.
                     if (mCurrentPageId >= mPageData.size()) {
                        String errorMsg = getString(R.string.error_publisher_data) + " \"" + mSharingDisplayName + "\"";
                        JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_restaurant_parent_layout_id, errorMsg);
                        sendStopSharingMessage();
                        resetSharingMode();
                        updateSharingModeControls();
                        setDataAvailable();
                        mShowSharingMessage = true;
                     } else {
                        if (mShowSharingMessage) {
                           mShowSharingMessage = false;
                           showSharingMessage();
                        }

                        setActionControlVisibility(false, false, false);
                        setServiceLabel(null);
                        setCurrentFragmentPage(transition);
                     }
                  }
               }
            });

            // Block until the UI side signals that the shared state has been applied
            mDataAvailableCondition.awaitUninterruptibly();
         }
         finally {
            mLock.unlock();
         }
      }
      else {
         mSharingEventsMissedOnPause = true;
      }
   }

   @Override
   public void sharingSetUIState(final JeeOPlusServiceRestaurant.UIStateData uiStateData) {
      // Unlike sharingSetCurrentState this does not check for a paused host, and the host activity
      // is cast to ChatActivity.
      if(getActivity() != null && mSharingState != null) {
         try {
            mLock.lock();
            ChatActivity chatActivity = (ChatActivity)getActivity();

            if(chatActivity == null) {
               return;
            }

            // While the user is typing a message the UI update is dropped and only a tone is
            // played; returning inside try still releases the lock.
            if(chatActivity.isKeyboardVisibleAndHasMessageText()) {
               chatActivity.playConversationTone();
               return;
            }

            boolean setRegion = uiStateData.getRegion()!=mRestaurantSelectorData.getRegion();

            if(setRegion) {
               mRestaurantSelectorData.setRegion(uiStateData.getRegion());
            }

            getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // Selection and details are applied to the matching page, with a details id of
                  // -2 or missing details fields applying only the list selection. With no such
                  // page the waiting thread is released at once; when a page exists this runnable
                  // does not signal, so the wait lasts until setDataAvailable is called.
                  Fragment fragment = mPages.get(uiStateData.getPageId());

                  if(fragment != null && fragment instanceof ServiceRestaurantFragment) {
                     if(uiStateData.hasDetailsSelectedId()
                        && uiStateData.hasDetailsVisibility()
                        && uiStateData.getDetailsSelectedId() != -2) {
                        boolean isDetailsVisible = (uiStateData.getDetailsVisibility() == 1) ? true : false;
                        ((ServiceRestaurantFragment)fragment).setCurrentSelectionWithProductDetails(uiStateData.getCount(),
                                                                                                    uiStateData.getStartId(),
                                                                                                    uiStateData.getEndId(),
                                                                                                    uiStateData.getSelectedId(),
                                                                                                    uiStateData.getDetailsSelectedId(),
                                                                                                    isDetailsVisible);
                     }
                     else {
                        ((ServiceRestaurantFragment) fragment).setCurrentSelection(uiStateData.getCount(),
                                                                                   uiStateData.getStartId(),
                                                                                   uiStateData.getEndId(),
                                                                                   uiStateData.getSelectedId());
                     }
                  }
                  else {
                     setDataAvailable();
                  }
               }
            });

            mDataAvailableCondition.awaitUninterruptibly();
         }
         finally {
            mLock.unlock();
         }
      }
      else {
         mSharingEventsMissedOnPause = true;
      }
   }

   @Override
   public int sharingGetCurrentPageId() {
      return(mCurrentPageId);
   }

   @Override
   public Map<Integer, RestaurantPageData> sharingGetPageData() {
      return(mPageData);
   }

   @Override
   public RestaurantPageData sharingGetPageData(int pageId) {
      return(mPageData.get(pageId));
   }

   @Override
   public RestaurantSelectorData sharingGetSelectorData() {
      return(mRestaurantSelectorData);
   }

   /**
    * An unavailable service takes precedence over the current page's own error, and the result is
    * null when the current page has no page data.
    */
   @Override
   public String sharingGetErrorDescription() {
      return(!ServiceRestaurant.isAvailable())
             ? getString(R.string.service_unavailable)
             : (mPageData.containsKey(mCurrentPageId)) ? mPageData.get(mCurrentPageId).mErrorDescription
                                                       : null;
   }

   /**
    * Pushes the whole state and then the selected page index to the node; skipped when no pubsub
    * object exists or mIsConnectAppUser is set.
    */
   public void setCurrentState() {
      if(mServiceRestaurantPubSub != null && !mIsConnectAppUser) {
         mServiceRestaurantPubSub.setCurrentState();
         mServiceRestaurantPubSub.setUISelectedIndex(mCurrentPageId);
      }
   }

   /**
    * Starts the push on a worker thread and blocks the caller until setSharingDataDone signals
    * mSharingCondition; the wait releases the lock so that signal can be delivered.
    * setUISelectedIndexAsync and setUIProductDetailsIdAsync follow the same pattern.
    */
   public void setCurrentStateAsync() {
      if(mServiceRestaurantPubSub != null && !mIsConnectAppUser) {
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
         }
         finally {
            mLock.unlock();
         }
      }
   }

   public void setUISelectedIndexAsync(final int pageId) {
      if(mServiceRestaurantPubSub != null) {
         try {
            mLock.lock();

            Thread thread = new Thread() {
               @Override
               public void run() {
                  mServiceRestaurantPubSub.setUISelectedIndex(pageId);
               }
            };

            thread.start();
            mSharingCondition.awaitUninterruptibly();
         }
         finally {
            mLock.unlock();
         }
      }
   }

   public void setUIProductDetailsIdAsync(final int pageId,
                                          final int detailsIndex,
                                          final boolean isVisible) {
      if(mServiceRestaurantPubSub != null) {
         try {
            mLock.lock();

            Thread thread = new Thread() {
               @Override
               public void run() {
                  mServiceRestaurantPubSub.setUIProductDetailsId(pageId,detailsIndex,isVisible);
               }
            };

            thread.start();
            mSharingCondition.awaitUninterruptibly();
         }
         finally {
            mLock.unlock();
         }
      }
   }

   /**
    * Sets mShowSharingMessage first so whichever branch succeeds announces the new mode once. Node
    * names pair the two users in a fixed order: this user first for the node it publishes, the
    * peer first for the node it could subscribe to.
    */
   private void setSharingMode() {
      mShowSharingMessage = true;
      initServicePubSub();
      JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
      String publisherNodeName = ServiceRestaurantPubSub.getNodeName(conn.getBareJID(), mSharingUserName);
      String nodeOldName = JeeOPlusPreferences.getString(JeeOPlusPreferences.PUBSUB_NODE_NAME);

      // An earlier node of this user for the same peer, remembered in preferences and still
      // present, is restored and republished instead of creating a new one.
      if(nodeOldName != null
         && nodeOldName.equalsIgnoreCase(publisherNodeName)
         && !mServiceRestaurantPubSub.isNodeNotAvailable(publisherNodeName)) {
         mServiceRestaurantPubSub.restoreNode(publisherNodeName);
         mServiceRestaurantPubSub.setPublisherMode();

         if(mShowSharingMessage) {
            mShowSharingMessage = false;
            showSharingMessage(false);
         }

         setCurrentState();
      }
      else {
         // Otherwise, if the peer has no node, this user creates one, starts with no subscribers
         // and remembers its name; if the peer already publishes, this user subscribes and
         // processes the peer's items, leaving the subscribing message to sharingSetCurrentState.
         String subscriberNodeName = ServiceRestaurantPubSub.getNodeName(mSharingUserName, conn.getBareJID());

         if(mServiceRestaurantPubSub.isNodeNotAvailable(subscriberNodeName)) {
            if(mServiceRestaurantPubSub.createNode(publisherNodeName)) {
               mSubscriberAvailable = 0;
               JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, publisherNodeName);
               mServiceRestaurantPubSub.setPublisherMode();

               if(mShowSharingMessage) {
                  mShowSharingMessage = false;
                  showSharingMessage(false);
               }

               setCurrentState();
            }
         }
         else {
            if(mServiceRestaurantPubSub.subscribe(subscriberNodeName,conn.getFullJID())) {
               JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, subscriberNodeName);
               mServiceRestaurantPubSub.setSubscriberMode();
               mServiceRestaurantPubSub.processNodeItems(subscriberNodeName);
            }
         }
      }
   }

   private void resetSharingMode() {
      resetSharingMode(true);
   }

   /**
    * A publisher deletes its node and forgets its name only when server connections are reset,
    * while a subscriber always unsubscribes. Dropping the pubsub object returns the fragment to
    * non-sharing, and a later initServicePubSub creates a fresh one.
    */
   private void resetSharingMode(boolean resetServerConnections) {
      if(mServiceRestaurantPubSub != null && !mServiceRestaurantPubSub.isNotInSharingMode()) {
         initServicePubSub();

         if(isInPublisherMode()) {
            if(resetServerConnections) {
               mServiceRestaurantPubSub.deleteNode();
               JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
            }
         }
         else if(isInSubscriberMode()) {
            mServiceRestaurantPubSub.unsubscribe();
            JeeOPlusPreferences.setString(JeeOPlusPreferences.PUBSUB_NODE_NAME, null);
         }

         mServiceRestaurantPubSub = null;
         mShowSharingMessage = true;
         mIsSharingScenarioInProgress = false;
         mSubscriberAvailable = 0;
      }
   }

   /**
    * Lazily creates the pubsub object and points it back at this fragment as its sharing data.
    */
   private void initServicePubSub() {
      if(mServiceRestaurantPubSub == null) {
         mServiceRestaurantPubSub = new ServiceRestaurantPubSub();
         mServiceRestaurantPubSub.setSharingData(this);
      }
   }

   /**
    * Posts to the UI thread unless the caller says it is already on it, and does nothing without
    * an activity.
    */
   private void showSharingMessage(boolean isUIThread) {
      if(isUIThread) {
         showSharingMessage();
      }
      else if(getActivity() != null) {
         getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               showSharingMessage();
            }
         });
      }
   }

   /**
    * The # in the message template is replaced with a name: in subscriber mode with a group
    * nickname, that group user's display name when known, otherwise the peer's display name.
    */
   private void showSharingMessage() {
      if(getActivity() != null) {
         String message = getString((isInPublisherMode()) ? R.string.share_publishing
                                                          : R.string.share_subscribing);
         JeeOPlusUserData.UserData userData = null;
         String groupNickName = mSharingState.getSharingGroupNickName();

         if(groupNickName!= null&&!groupNickName.isEmpty()&&isInSubscriberMode()) {
            userData = JeeOPlusUserData.getInstance()
                                       .getUserData(JeeOPlusConnection.getBareJID(groupNickName,quarivik.jeeoplus.core.JeeOPlusConstants.DOMAIN),
                                                     false);
         }

         message = message.replace("#", ((userData != null) ? userData.mDisplayName : mSharingDisplayName));

         JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_restaurant_parent_layout_id, message);
      }
   }

   /**
    * Uses the activity's fragment manager and commits at once, unlike the public
    * removeChildFragments, whose caller commits.
    */
   private void removeChildFragments() {
      if(getActivity() != null) {
         FragmentManager fm = getActivity().getSupportFragmentManager();
         FragmentTransaction fmTransactions = fm.beginTransaction();

         removeChildFragmentsNoCommit(fm, fmTransactions);

         fmTransactions.commit();
         fm.executePendingTransactions();
      }
   }

   /**
    * Each page resets its data before removal; clearing mPreviousFragment keeps the next page
    * switch from hiding a removed fragment.
    */
   private void removeChildFragmentsNoCommit(FragmentManager fm, FragmentTransaction fmTransactions) {
      for(Fragment fragment : mPages.values()) {
         if(fragment instanceof ServiceNavigationAction) {
            ((ServiceNavigationAction)fragment).resetData();
         }

         fmTransactions.remove(fragment);
      }

      mPages.clear();
      mPageData.clear();
      mPreviousFragment = null;
   }

   /**
    * Clears any running share animation and colours the icon by mode; without a view nothing
    * changes.
    */
   private void updateSharingModeControls() {
      if(getView() != null) {
         mSharingImageCtl.clearAnimation();

         if(isInPublisherMode()) {
            mSharingImageCtl.setBackgroundResource(R.drawable.sharing_publisher_background);
         }
         else if(isInSubscriberMode()) {
            mSharingImageCtl.setBackgroundResource(R.drawable.sharing_subscriber_background);
         }
         else {
            CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(),
                                                            mSharingImageCtl,
                                                            R.attr.colorPrimary);
         }
      }
   }

   /**
    * Lists sort options and checks the row whose id equals mSelectedSortOption; the initial -1
    * matches no id until showSortDialog sets it.
    */
   private class SortOrderAdapter extends ArrayAdapter<String> {
      private int[] mSortOrderId;
      private int mSelectedSortOption = -1;
      private int mTextColor;

      public SortOrderAdapter(ArrayList<String> data, int[] sortOrderId) {
         super(getActivity(), 0, data);

         mTextColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(getActivity(), R.attr.colorDarker));
         mSortOrderId = sortOrderId;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View view;

         // Recycled rows are reused; new rows are inflated without a parent.
         if (convertView != null) {
            view = convertView;
         } else {
            view = getActivity().getLayoutInflater().inflate(R.layout.list_item_checkedtext, null);
         }

         CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
         textView.setText(getItem(position));
         textView.setTextColor(mTextColor);
         boolean isSelected = (mSortOrderId[position] == mSelectedSortOption) ? true : false;
         textView.setChecked(isSelected);

         ImageView imageCtl = (ImageView) view.findViewById(R.id.item_selected_id);
         JeeOPlusHelper.setCheckedImageDrawable(getActivity(), imageCtl, isSelected);

         return view;
      }
   }

   /**
    * Edits copies of the going-for, category and cuisine filters; nothing reaches the selector
    * data until applyData, so closing the dialog any other way discards the edits.
    */
   private class FilterAdapter extends BaseExpandableListAdapter {
      private final int[] groupNameResId = {R.string.service_restaurant_filter_establishments,
                                            R.string.service_restaurant_filter_categories,
                                            R.string.service_restaurant_filter_cuisines};

      private static final byte GROUP_MAX = 3;
      private static final byte GROUP_ESTABLISHMENT = 0;
      private static final byte GROUP_CATEGORY = 1;
      private static final byte GROUP_CUISINE = 2;

      private final int[] groupChildResId = {R.layout.list_item_checkedtext,
                                             R.layout.list_item_checkedtext,
                                             R.layout.list_item_checkedtext};
      /**
       * Latest header view per group, kept so a child click can refresh that group's summary
       * label.
       */
      private Map<Integer, View> mGroupView = new HashMap<>();
      private int mGoingForId;
      private String mGoingForName;
      private int mCategoryId;
      private ArrayList<CuisineItemData> mCuisineList;

      public FilterAdapter() {
         mGoingForId = mRestaurantSelectorData.getGoingForId();
         mGoingForName = mRestaurantSelectorData.getGoingForName();
         // The cuisine list is cloned, a shallow copy, so adding and removing selections leaves
         // the selector's own list unchanged until applyData.
         mCuisineList = (ArrayList<CuisineItemData>)mRestaurantSelectorData.getFilterCuisineList().clone();
         mCategoryId =  mRestaurantSelectorData.getFilterCategoryId();
      }

      @Override
      public int getGroupCount() {
         return (GROUP_MAX);
      }

      /**
       * A pinned group reports no children, so it offers no choices; the lists come from
       * class-level data of RestaurantSelectorData.
       */
      @Override
      public int getChildrenCount(int groupPosition) {
         int size = 0;

         switch(groupPosition) {
            case GROUP_ESTABLISHMENT:
               if((mPinOption & PIN_OPTION_ESTABLISHMENT) != PIN_OPTION_ESTABLISHMENT) {
                  size = RestaurantSelectorData.getEstablishmentList().size();
               }
               break;
            case GROUP_CATEGORY:
               if((mPinOption & PIN_OPTION_CATEGORY) != PIN_OPTION_CATEGORY) {
                  size = RestaurantSelectorData.getCategoryList().size();
               }
               break;
            case GROUP_CUISINE:
               if((mPinOption & PIN_OPTION_CUISINE) != PIN_OPTION_CUISINE) {
                  size = RestaurantSelectorData.getCuisineList().size();
               }
               break;
            default:
               break;
         }

         return(size);
      }

      /**
       * Groups and children are built directly in the view methods, so no backing objects are
       * returned.
       */
      @Override
      public Object getGroup(int groupPosition) {
         return(null);
      }

      @Override
      public Object getChild(int groupPosition,
                             int childPosition) {
         return(null);
      }

      @Override
      public long getGroupId(int groupPosition) {
         return(groupPosition);
      }

      @Override
      public long getChildId(int groupPosition,
                             int childPosition) {
         return(childPosition);
      }

      /**
       * Group and child ids are plain positions, reported as stable.
       */
      @Override
      public boolean hasStableIds() {
         return(true);
      }

      @Override
      public boolean isChildSelectable(int groupPosition, int childPosition) {
         return(groupPosition == GROUP_ESTABLISHMENT
                || groupPosition == GROUP_CATEGORY
                || groupPosition == GROUP_CUISINE);
      }

      /**
       * Header views are inflated fresh on every call, ignoring convertView, and recorded in
       * mGroupView; the arrow reflects expansion and is hidden for pinned groups.
       */
      @Override
      public View getGroupView(int groupPosition,
                               boolean isExpanded,
                               View convertView,
                               ViewGroup parent) {
         View view = getActivity().getLayoutInflater().inflate(R.layout.service_common_filter_group, null);
         mGroupView.put(groupPosition, view);
         ImageView imageCtl = (ImageView)view.findViewById(R.id.groupitem_image_id);
         imageCtl.setImageResource(isExpanded ? R.drawable.expand_less_grey_24 : R.drawable.expand_more_grey_24);

         TextView textCtl = (TextView)view.findViewById(R.id.groupitem_text1_id);
         textCtl.setText(groupNameResId[groupPosition]);

         boolean isGroupImageVisible = false;

         switch (groupPosition) {
         case GROUP_ESTABLISHMENT:
            if((mPinOption & PIN_OPTION_ESTABLISHMENT) != PIN_OPTION_ESTABLISHMENT) {
               isGroupImageVisible = true;
            }

            setEstablishmentDataLabel(view);
            break;
         case GROUP_CATEGORY:
            if((mPinOption & PIN_OPTION_CATEGORY) != PIN_OPTION_CATEGORY) {
               isGroupImageVisible = true;
            }

            setCategoryDataLabel(view);
            break;
         case GROUP_CUISINE:
            if((mPinOption & PIN_OPTION_CUISINE) != PIN_OPTION_CUISINE) {
               isGroupImageVisible = true;
            }

            setCuisineDataLabel(view);
            break;
         default:
            break;
         }

         View groupImage = view.findViewById(R.id.groupitem_image_id);
         groupImage.setVisibility(isGroupImageVisible ? View.VISIBLE : View.INVISIBLE);
         return (view);
      }

      @Override
      public View getChildView(final int groupPosition,
                               final int childPosition,
                               boolean isLastChild,
                               View convertView,
                               ViewGroup parent) {
         // All groups use the same checked-text row layout, inflated fresh for each child.
         final View view = getActivity().getLayoutInflater().inflate(groupChildResId[groupPosition], null);

         switch (groupPosition) {
         case GROUP_ESTABLISHMENT:
            {
               setEstablishmentChild(view, groupPosition, childPosition);
            }
            break;
         case GROUP_CATEGORY:
            {
               setCategoryChild(view, groupPosition, childPosition);
            }
            break;
         case GROUP_CUISINE:
            {
               setCuisineChild(view, groupPosition, childPosition);
            }
            break;
         default:
            break;
         }

         return view;
      }

      public void applyData() {
         mRestaurantSelectorData.setGoingForId(mGoingForId);
         mRestaurantSelectorData.setGoingForName(mGoingForName);
         mRestaurantSelectorData.setFilterCategoryId(mCategoryId);
         mRestaurantSelectorData.setFilterCuisineList(mCuisineList);
      }

      /**
       * Shows the name of the establishment whose id matches the current choice, or the no-option
       * text when no id matches; errors are tracked, not thrown.
       */
      private void setEstablishmentDataLabel(View view) {
         try {
            TextView textCtl = (TextView) view.findViewById(R.id.groupitem_text2_id);

            for (EstablishmentItemData itemData : RestaurantSelectorData.getEstablishmentList()) {
               if(mGoingForId == itemData.getId()) {
                  textCtl.setText(itemData.getName());
                  return;
               }
            }

            textCtl.setText(R.string.service_restaurant_filter_nooption_selected);
         }
         catch (Exception e) {
            CoreApplication.trackException(e);
         }
      }

      private void setCategoryDataLabel(View view) {
         try {
            TextView textCtl = (TextView) view.findViewById(R.id.groupitem_text2_id);

            for(CategoryItemData itemData : RestaurantSelectorData.getCategoryList()) {
               if(mCategoryId == itemData.getId()) {
                  textCtl.setText(itemData.getName());
                  return;
               }
            }

            textCtl.setText(R.string.service_restaurant_filter_nooption_selected);
         }
         catch (Exception e) {
            CoreApplication.trackException(e);
         }
      }

      /**
       * Joins the selected cuisine names with a comma and space, for example selections named A
       * and B give A, B; an empty selection shows the no-option text.
       */
      private void setCuisineDataLabel(View view) {
         try {
            TextView textCtl = (TextView) view.findViewById(R.id.groupitem_text2_id);

            if(mCuisineList.isEmpty()) {
               textCtl.setText(R.string.service_restaurant_filter_nooption_selected);
            }
            else {
               String label = "";

               for(CuisineItemData value : mCuisineList) {
                  if(!label.isEmpty()) {
                     label += ", ";
                  }

                  label += value.getName();
               }

               textCtl.setText(label);
            }
         }
         catch (Exception e) {
            CoreApplication.trackException(e);
         }
      }

      /**
       * Single choice: tapping the selected establishment clears the choice to id 0 with no name,
       * tapping another replaces it; the header summary is refreshed and the list redrawn so the
       * previously checked row unchecks.
       */
      private void setEstablishmentChild(final View view,
                                         final int groupPosition,
                                         final int childPosition) {
         final EstablishmentItemData itemData = RestaurantSelectorData.getEstablishmentList().get(childPosition);

         setCheckedView(view, itemData.getName(), itemData.getId() == mGoingForId);
         view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (itemData.getId() == mGoingForId) {
                  mGoingForId = 0;
                  mGoingForName = null;
                  setSelected(view, false);
               } else {
                  mGoingForId = itemData.getId();
                  mGoingForName = itemData.getName();
                  setSelected(view, true);
               }

               View groupView = mGroupView.get(groupPosition);

               if (groupView != null) {
                  setEstablishmentDataLabel(groupView);
               }

               notifyDataSetChanged();
            }
         });
      }

      /**
       * Single choice like establishments: tapping the selected category clears it to 0, tapping
       * another replaces it, then the summary and list are refreshed.
       */
      private void setCategoryChild(final View view,
                                    final int groupPosition,
                                    final int childPosition) {
         final CategoryItemData itemData = RestaurantSelectorData.getCategoryList().get(childPosition);

         setCheckedView(view, itemData.getName(), itemData.getId() == mCategoryId);
         view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (itemData.getId() == mCategoryId) {
                  mCategoryId = 0;
                  setSelected(view, false);
               } else {
                  mCategoryId = itemData.getId();
                  setSelected(view, true);
               }

               View groupView = mGroupView.get(groupPosition);

               if (groupView != null) {
                  setCategoryDataLabel(groupView);
               }

               notifyDataSetChanged();
            }
         });
      }

      /**
       * Multiple choice matched by id rather than by reference: a tap removes the selected entry
       * with the same id or adds this item, toggles the row in place and refreshes the header
       * summary.
       */
      private void setCuisineChild(final View view,
                                   final int groupPosition,
                                   final int childPosition) {
         final CuisineItemData itemData = RestaurantSelectorData.getCuisineList().get(childPosition);
         boolean isSelected = false;

         for(CuisineItemData selectedItemData : mCuisineList) {
            if (itemData.getId() == selectedItemData.getId()) {
               isSelected = true;
               break;
            }
         }

         setCheckedView(view, itemData.getName(), isSelected);
         view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               CuisineItemData selectedData = null;

               for(CuisineItemData selectedItemData : mCuisineList) {
                  if (itemData.getId() == selectedItemData.getId()) {
                     selectedData = selectedItemData;
                     break;
                  }
               }

               if (selectedData != null) {
                  mCuisineList.remove(selectedData);
                  setSelected(view, false);
               }
               else {
                  mCuisineList.add(itemData);
                  setSelected(view, true);
               }

               View groupView = mGroupView.get(groupPosition);

               if (groupView != null) {
                  setCuisineDataLabel(groupView);
               }
            }
         });
      }

      /**
       * Sets text and checked state for a freshly inflated row.
       */
      private void setCheckedView(View view, String text, boolean isSelected) {
         CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
         textView.setText(text);
         textView.setChecked(isSelected);

         ImageView imageCtl = (ImageView) view.findViewById(R.id.item_selected_id);
         JeeOPlusHelper.setCheckedImageDrawable(getActivity(), imageCtl, isSelected);
      }

      /**
       * Changes only the checked state of a row that is already shown.
       */
      private void setSelected(View view, boolean isSelected) {
         CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
         textView.setChecked(isSelected);

         ImageView imageCtl = (ImageView) view.findViewById(R.id.item_selected_id);
         JeeOPlusHelper.setCheckedImageDrawable(getActivity(), imageCtl, isSelected);
      }
   }

   /**
    * Page data for restaurant lists with a saved copy of bounds and items that restorePageData can
    * copy back.
    */
   public static class RestaurantPageData extends ServicePageData<RestaurantItemData> {
      public ArrayList<RestaurantItemData> mLastItemsData;

      public RestaurantPageData() {
         super();
         mLastItemsData = new ArrayList<>();
      }

      /**
       * The saved list holds the same item objects, not copies, and is cleared before refilling so
       * no entries from an older save remain.
       */
      @Override
      protected void savePageLastData() {
         mLastDataBound.copyFrom(mDataBound);

         mLastItemsData.clear();

         for (RestaurantItemData data : mItemsData) {
            mLastItemsData.add(data);
         }
      }

      @Override
      protected void restorePageData() {
         mItemsData.clear();

         for (RestaurantItemData data : mLastItemsData) {
            mItemsData.add(data);
         }
      }

      @Override
      protected void clearPageData() {
         mItemsData.clear();
      }

      /**
       * Converts an item id into its absolute index by adding the page's start id to its position;
       * for example with start id 20 an item at position 3 gives 23, and -2 means the id is not on
       * this page.
       */
      @Override
      public int getIndex(int id) {
         for (int i = 0; i < mItemsData.size(); ++i) {
            if (mItemsData.get(i).getId() == id) {
               return (mDataBound.mStartId + i);
            }
         }

         return (-2);
      }

      /**
       * Empty when either the bounds or the item list is empty.
       */
      @Override
      public boolean isEmptyData() {
         return (mDataBound.isEmpty() || mItemsData.isEmpty());
      }

      @Override
      public boolean isEmptyLastData() {
         return (mLastDataBound.isEmpty() || mLastItemsData.isEmpty());
      }
   }

   /**
    * Builds a themed list dialog whose rows map by position to sort order ids, with the current
    * order checked.
    */
   private void showSortDialog() {
      View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.listview, null);
      Activity activity = getActivity();
      int themeColor = activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));
      int horizViewPadding = activity.getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
      int vertPadding = activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
      int iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.large_padding_size);
      final JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
      alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
      alertDialog.setIcon(R.drawable.sort_white_24, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
      alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
      alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.sort_by), true));
      alertDialog.setChildView(dialogView, 0, vertPadding, 0, 0, JeeOPlusAlertDialog.CUSTOM_VIEW_ALIGN_BELOW_TITLE);
      alertDialog.setHorizViewPadding(horizViewPadding);
      // Sort orders: rating descending, price ascending, distance ascending
      final int[] sortOrderId = new int[] {1,
                                           2,
                                           4};
      ArrayList<String> data = new ArrayList<>();
      data.add(getString(R.string.service_restaurant_sort_rating_descending));
      data.add(getString(R.string.service_restaurant_sort_price_ascending));
      data.add(getString(R.string.service_restaurant_sort_distance_ascending));
      SortOrderAdapter adapter = new SortOrderAdapter(data, sortOrderId);
      adapter.mSelectedSortOption = mRestaurantSelectorData.getSortOrder();
      ListView listView = (ListView) dialogView.findViewById(R.id.listview_id);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            alertDialog.dismiss();

            // Tapping the second row selects id 2; if that is already the sort order, the dialog
            // just closes and no new sort starts.
            if (sortOrderId[position] != mRestaurantSelectorData.getSortOrder()) {
               mRestaurantSelectorData.setSortOrder(sortOrderId[position]);
               sortData();
            }
         }
      });
      listView.setAdapter(adapter);

      alertDialog.show();
      adapter.notifyDataSetChanged();
   }

   /**
    * The dialog needs all three option lists; any missing list is fetched on a worker thread for
    * the selector's region and location, stored at class level so later dialogs reuse it, and the
    * dialog is then shown on the UI thread if the activity still exists.
    */
   private void showFilterDialog() {
      boolean isDataAvailable = (!RestaurantSelectorData.getEstablishmentList().isEmpty()) &&
                                (!RestaurantSelectorData.getCategoryList().isEmpty()) &&
                                (!RestaurantSelectorData.getCuisineList().isEmpty());

      if (isDataAvailable) {
         showFilterDialogWithData();
      } else {
         Thread thread=new Thread() {
            @Override
            public void run() {
               LocationItemData locationItemData=mRestaurantSelectorData.getLocation();

               if(RestaurantSelectorData.getEstablishmentList().isEmpty()) {
                  ArrayList<EstablishmentItemData> dataList = new ArrayList<>();
                  ServiceRestaurant.getInstance().getEstablishmentListData(mRestaurantSelectorData.getRegion(),
                          locationItemData.getLatitude(),
                          locationItemData.getLongitude(),
                          locationItemData.getCityId(),
                          dataList);
                  RestaurantSelectorData.setEstablishmentList(dataList);
               }

               if(RestaurantSelectorData.getCategoryList().isEmpty()) {
                  ArrayList<CategoryItemData> dataList = new ArrayList<>();
                  ServiceRestaurant.getInstance().getCategoryListData(mRestaurantSelectorData.getRegion(),
                          dataList);
                  RestaurantSelectorData.setCategoryList(dataList);
               }

               if(RestaurantSelectorData.getCuisineList().isEmpty()) {
                  ArrayList<CuisineItemData> dataList = new ArrayList<>();
                  ServiceRestaurant.getInstance().getCuisineListData(mRestaurantSelectorData.getRegion(),
                          locationItemData.getLatitude(),
                          locationItemData.getLongitude(),
                          locationItemData.getCityId(),
                          dataList);
                  RestaurantSelectorData.setCuisineList(dataList);
               }

               if(getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        showFilterDialogWithData();
                     }
                  });
               }
            }
         };

         thread.start();
      }
   }

   /**
    * Shows the filter options; only the action button applies the adapter's edits to the selector
    * data and refilters the current page.
    */
   private void showFilterDialogWithData() {
      View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.service_common_filter_view, null);
      Activity activity = getActivity();
      int themeColor = activity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(activity, R.attr.colorPrimary));
      int horizViewPadding = activity.getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
      int vertPadding = activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
      int iconPadding = activity.getResources().getDimensionPixelSize(R.dimen.large_padding_size);
      final JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
      alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
      alertDialog.setIcon(R.drawable.filter_white_24dp, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
      alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
      alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.filter_by), true));
      alertDialog.setChildView(dialogView, 0, vertPadding, 0, 0, JeeOPlusAlertDialog.CUSTOM_VIEW_ALIGN_BELOW_TITLE);
      alertDialog.setHorizViewPadding(horizViewPadding);

      final FilterAdapter adapter = new FilterAdapter();
      ExpandableListView listView = (ExpandableListView) dialogView.findViewById(R.id.listview_id);
      listView.setGroupIndicator(null);
      listView.setChildIndicator(null);
      listView.setAdapter(adapter);

      ImageView imageCtl = (ImageView) dialogView.findViewById(R.id.service_common_filter_action_id);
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

   /**
    * The selector dialog edits a clone of the selector data; its result copies sort order,
    * country, subscriber availability, location, going-for choice and online-order flag back, then
    * reloads the current page. Establishments are editable unless pinned.
    */
   private void showReconfigDialog() {
      boolean isEstablishmentEditable = ((mPinOption & PIN_OPTION_ESTABLISHMENT) != PIN_OPTION_ESTABLISHMENT);
      final ServiceRestaurantSelectorFragment fragment = ServiceRestaurantSelectorFragment.newFloatingInstance (mSharingState,
                                                                                                                mRestaurantSelectorData.cloneWithSearchOptions(),
                                                                                                                isEstablishmentEditable);
      OnServiceSelectorDataListener dataListener = new OnServiceSelectorDataListener() {
         @Override
         public void onServiceDataSelected(ServiceSelectorData serviceSelectorData) {
            fragment.dismiss();
            RestaurantSelectorData selectorData = (RestaurantSelectorData)serviceSelectorData;
            mRestaurantSelectorData.setSortOrder(selectorData.getSortOrder());
            mRestaurantSelectorData.setCountryCode(selectorData.getCountryCode());
            mRestaurantSelectorData.setSubscriberAvailability(selectorData.getSubscriberAvailability());
            mRestaurantSelectorData.setLocation(selectorData.getLocation());
            mRestaurantSelectorData.setGoingForId(selectorData.getGoingForId());
            mRestaurantSelectorData.setGoingForName(selectorData.getGoingForName());
            mRestaurantSelectorData.setIsGoingForOnlineOrder(selectorData.getIsGoingForOnlineOrder());
            refreshData();
         }
      };

      fragment.setOnServiceSelectorDataListener(dataListener);
      fragment.show(mFragmentManager,"dialog");
   }

   /**
    * Start and stop messages carry the status of the current mode, so they must be sent while the
    * mode is still set; nothing is sent when mIsConnectAppUser is set.
    */
   private void sendStartSharingMessage() {
      if(!mIsConnectAppUser) {
         if(isInPublisherMode()) {
            JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_RESTAURANT, JeeOPlusConstants.SHARING_PUBLISHER_START);
         } else if(isInSubscriberMode()) {
            JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_RESTAURANT, JeeOPlusConstants.SHARING_SUBSCRIBER_START);
         }
      }
   }

   private void sendStopSharingMessage() {
      if(!mIsConnectAppUser) {
         if(isInPublisherMode()) {
            JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_RESTAURANT, JeeOPlusConstants.SHARING_PUBLISHER_STOP);
         } else if(isInSubscriberMode()) {
            JeeOPlusHelper.sendSharingStatusMessage(mSharingUserName, JeeOPlusConstants.SERVICE_ID_RESTAURANT, JeeOPlusConstants.SHARING_SUBSCRIBER_STOP);
         }
      }
   }

   /**
    * Posts the snackbar to the UI thread, so worker threads can call it.
    */
   private void showNetworkTimeoutMsg(final byte msg) {
      if(getActivity() != null) {
         getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               String resultError=JeeOPlusHelper.getErrorString(getActivity(), msg);
               JeeOPlusHelper.showSnackbar(getActivity(), R.id.service_restaurant_parent_layout_id, resultError);
            }
         });
      }
   }
}
