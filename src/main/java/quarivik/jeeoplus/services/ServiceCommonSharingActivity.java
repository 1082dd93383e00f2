/*
 * Shows the user's contacts in a searchable list, lets them pick one, and returns that contact's
 * user name and display name as the activity result when the share image is tapped. The contact
 * list is loaded on a background thread, which then attaches the adapter on the UI thread; until
 * then hasData is false, so the search and back handlers skip their list work. Search text goes
 * through the shared action bar, which is handed this activity as filter provider. Filtering fills
 * mFilteredList, and every position lookup reads that list when it is non-empty and the full list
 * otherwise.
 */
package quarivik.jeeoplus.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.contacts.JeeOPlusContactList;
import quarivik.jeeoplus.contacts.JeeOPlusContactList.UserData;
import quarivik.jeeoplus.contacts.RosterContacts;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusBitmapCache;
import quarivik.jeeoplus.search.CommonSearchActionBar;
import quarivik.jeeoplus.search.SearchFilterProvider;
import quarivik.jeeoplus.search.SearchResultListener;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Presence;

public class ServiceCommonSharingActivity extends JeeOPlusActivity implements SearchResultListener, SearchFilterProvider {
	/**
	 * Held by the loader thread while it fetches the contacts and posts the adapter setup.
	 */
	private ReentrantLock mLock = new ReentrantLock();
	
	private CommonSearchActionBar mCommonSearchActionBar = new CommonSearchActionBar();
	
	private JeeOPlusBitmapCache mBitmapCache = new JeeOPlusBitmapCache();
	
	private TextView mSearchStatusTextCtl;
	/**
	 * Full contact list, null until the loader thread assigns it.
	 */
	private ArrayList<UserData> mDataList;
	/**
	 * Current search matches; null or empty means the adapter shows mDataList instead.
	 */
	private ArrayList<UserData> mFilteredList;
	private RecyclerView mDataListCtl;
	/**
	 * Contact chosen by the user, or null; kept across filtering so its row stays checked and can
	 * be scrolled to.
	 */
	private UserData mSelectedUserData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CoreApplication.trackBreadcrumb(getClass().getSimpleName());
		
		// A recreated instance is closed rather than rebuilt; super.onCreate must still run, since
		// Activity requires it even when the activity finishes at once.
		if (savedInstanceState != null) {
			super.onCreate(null);
			finish();
			return;
		}

		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// picks it up.
		setTheme(JeeOPlusPreferences.getMainScreenTheme());

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_service_common_sharing);
		
		setControls();
		
		JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
	}
	
	@Override
	public void onBackPressed() {
		if (hasData()) {
			// While searching, back only leaves search mode; a second press clears the search
			// result and closes the screen.
			if (mCommonSearchActionBar.isInSearchMode()) {
				mCommonSearchActionBar.toggleSearch();
				return;
			}
			mCommonSearchActionBar.resetSearchResult();
		}	
		
		super.onBackPressed();
		finish();
		JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		JeeOPlusAnimationState.getInstance().setAppIncoming(this);
	}
	
	@Override
	public void onDestroy() {
		mBitmapCache.release();
		mBitmapCache = null;
		
		// Skipped when the contact list never loaded or was empty.
		if (hasData()) {
			mCommonSearchActionBar.resetSearchResult();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Inherited from SearchResultListener
	 */
	@Override
	public void onSearchClicked() {
	}

	@Override
	public void searchText(String searchText) {
		// Passes this activity as the SearchFilterProvider that turns the text into a filtered
		// list.
		mCommonSearchActionBar.searchText(searchText, this);
	}

	@Override
	public void resetSearchResult() {
		if (hasData()) {
			mSearchStatusTextCtl.setVisibility(View.GONE);
			mDataListCtl.setVisibility(View.VISIBLE);
			
			// Scroll target is the selected contact's index in whichever list the adapter is
			// showing, or 0 when nothing is selected; e.g. a selection at index 12 of the full
			// list with no filter scrolls to 12.
			int scrollPosition = 0;
			
			if (mSelectedUserData != null) {
				if (hasFilteredData()) {
					scrollPosition = mFilteredList.indexOf(mSelectedUserData);
				} else {
					scrollPosition = mDataList.indexOf(mSelectedUserData);
				}
			}
			
			mDataListCtl.scrollToPosition(scrollPosition);
			mDataListCtl.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Inherited from SearchFilterProvider
	 */
	@Override
	public void setSearchFilterData(final String searchText) {
		if (hasData()) {
			// Matches are collected on the calling thread into a new list, and only the post below
			// swaps it in, so the adapter never reads a half-built list.
			final ArrayList<UserData> filteredList = new ArrayList<UserData>();
			
			for (UserData userData : mDataList) {
				if (isTextAvailable(searchText, userData)) {
					filteredList.add(userData);
				}
			}
			
			// Posting to the list view runs the swap on the UI thread, where visibility changes
			// and adapter notifications belong.
			mDataListCtl.post(new Runnable() {
				@Override
				public void run() {
					updateSearchResults(filteredList);
				}
			});
		}
	}

	@Override
	public void resetSearchFilterData() {
		// With the filter null, getItemCount and getDataItem fall back to the full contact list.
		mFilteredList = null;
	}
	
	private void setControls() {
		// -2 marks a missing title extra, in which case the default select-contact string is used.
		int resId = getIntent().getIntExtra("title", -2);
		
		JeeOPlusHelper.addProfileImage(this, mBitmapCache);
		
		mCommonSearchActionBar.create(this, R.id.common_toolbar_id, (resId != -2) ? resId : R.string.select_contact_to_chat, false);

		mSearchStatusTextCtl = (TextView) findViewById(R.id.search_status_id);
		
		mDataListCtl = (RecyclerView) findViewById(R.id.listview_id);
		
		final ImageView imageCtl = (ImageView) findViewById(R.id.service_share_id);
		imageCtl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps with no contact selected do nothing; otherwise the runnable handed to the
				// exit animation sets the result and finishes the screen.
				if (mSelectedUserData != null) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							Intent intentData = new Intent();
							intentData.putExtra(JeeOPlusConstants.PARAM_TO, mSelectedUserData.mUserName);
							intentData.putExtra(JeeOPlusConstants.PARAM_DISPLAYNAME, mSelectedUserData.mDisplayName);
							setResult(RESULT_OK, intentData);
							finish();
						}
					};
					AnimationHelper.startCenterAnimation(imageCtl, ServiceCommonSharingActivity.this, false, runnable);
				}
			}
		});
		// Plays the share image's entry animation with no follow-up action.
		AnimationHelper.startCenterAnimation(imageCtl, this, true, null);
		
		// Contacts are fetched off the UI thread; the list has no adapter until the fetch posts
		// one.
		Thread thread = new Thread() {
			@Override
			public void run() {
				updateDataListThreadHandler();
			}
		};
		
		thread.start();
	}
	
	private void updateDataListThreadHandler() {
		try {
			mLock.lock();
			
			// Sorted by name; if this throws, the exception is tracked and mDataList keeps its old
			// value, so the list stays without an adapter.
			mDataList = JeeOPlusContactList.getContactList((short) 60, JeeOPlusContactList.SORT_BY_NAME);
			
			// View setup must run on the UI thread, so the layout manager and adapter are attached
			// through runOnUiThread after the list is assigned.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDataListCtl.setLayoutManager(new LinearLayoutManager(ServiceCommonSharingActivity.this, LinearLayoutManager.VERTICAL, false));
					mDataListCtl.setAdapter(new DataAdapter());
					mDataListCtl.getAdapter().notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			CoreApplication.trackException(e);
		} finally {
			// Released in finally so a failed fetch does not leave the lock held.
			mLock.unlock();
		}
	}
	
	private boolean isTextAvailable(String searchText, UserData userData) {
		// Null entries never match; otherwise UserData.contains decides.
		return (userData != null) ? userData.contains(searchText) : false;
	}
	
	private void updateSearchResults(ArrayList<UserData> filteredList) {
		mFilteredList = filteredList;
		
		// An empty match list counts as no filter for the adapter, so the list is hidden and the
		// status text shown instead of the full list.
		if (hasFilteredData()) {
			mDataListCtl.getAdapter().notifyDataSetChanged();
			mSearchStatusTextCtl.setVisibility(View.GONE);
			mDataListCtl.setVisibility(View.VISIBLE);
			// New results start at the top.
			mDataListCtl.scrollToPosition(0);
		} else {
			mSearchStatusTextCtl.setVisibility(View.VISIBLE);
			mDataListCtl.setVisibility(View.GONE);
		}
	}
	
	private boolean hasData() {
		return (mDataList != null && !mDataList.isEmpty());
	}
	
	private boolean hasFilteredData() {
		return (mFilteredList != null && !mFilteredList.isEmpty());
	}
	
	private UserData getDataItem(int position) {
		// Positions index the filtered list when it has entries, otherwise the full list;
		// getItemCount uses the same rule so the two always agree.
		return hasFilteredData() ? mFilteredList.get(position) : mDataList.get(position);
	}
	
	/**
	 * Holds one row's views; the selection mark is an image switched between checked and
	 * unchecked.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {
		private View mParentLayoutCtl;
		private ImageView mImageCtl;
		private ImageView mGroupChatIndicatorCtl;
		private TextView mDisplayNameCtl;
		private TextView mPhoneNumberCtl;
		private ImageView mItemSelectedCtl;
		
		public ViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			
			mParentLayoutCtl = itemLayoutView.findViewById(R.id.contacts_panel_id);
			mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.listimage_id);
			mGroupChatIndicatorCtl = (ImageView) itemLayoutView.findViewById(R.id.groupchat_indicator_id);
			mDisplayNameCtl = (TextView) itemLayoutView.findViewById(R.id.displayname_id);
			mPhoneNumberCtl = (TextView) itemLayoutView.findViewById(R.id.phonenumber_id);
			mItemSelectedCtl = (ImageView) itemLayoutView.findViewById(R.id.item_selected_id);
		}
		
		public void setSelection(boolean isSelected) {
			JeeOPlusHelper.setCheckedImageDrawable(ServiceCommonSharingActivity.this, mItemSelectedCtl, isSelected);
		}
	}
	
	private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {
		/**
		 * Holder currently showing the check mark, so it can be unchecked when another row is
		 * chosen.
		 */
		private ViewHolder mSelectionViewHolder;
	
		@Override
	    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View itemLayoutView = inflater.inflate(R.layout.service_common_sharing_list_item, parent, false);
	 
	        return new ViewHolder(itemLayoutView);
	    }
	
	    @Override
	    public void onBindViewHolder(ViewHolder viewHolder, int position) {
	    	UserData userData = getDataItem(position);
	    	
	    	boolean isGroupChat = JeeOPlusConnection.isGroupJID(userData.mUserName);
	    	
	    	// Each clickable child gets the adapter as listener and the holder as tag, which
	    	// onClick reads back to find the row.
	    	setProperties(viewHolder.mParentLayoutCtl, viewHolder);
			setProperties(viewHolder.mImageCtl, viewHolder);
			setProperties(viewHolder.mDisplayNameCtl, viewHolder);
			setProperties(viewHolder.mPhoneNumberCtl, viewHolder);
			setProperties(viewHolder.mItemSelectedCtl, viewHolder);
			
			Bitmap bitmapImage = userData.mDisplayImage;
			String statusMessage = userData.mStatusMessage;
			
			// Without a photo, group chats get a fixed cached image and contacts a presence-based
			// placeholder; the photo branch clears the background the placeholder branch sets,
			// since holders are reused.
			if (bitmapImage == null) {
				if (isGroupChat) {
					viewHolder.mImageCtl.setImageDrawable(mBitmapCache.get(7));
				} else {
					// Presence defaults to available; only favorites have their roster presence
					// looked up, and a missing roster entry keeps the default.
					Presence.Mode mode = Presence.Mode.available;
					
					if (userData.mIsFavorite) {
						RosterContacts.RosterInfo rosterInfo = JeeOPlusHelper.getRosterInfo(userData.mUserName);
						if (rosterInfo != null) {
							mode = rosterInfo.mPresenceMode;
						}
					}
					JeeOPlusHelper.setEmptyProfileImage(viewHolder.mImageCtl, mBitmapCache, mode);
				}
				CoreHelper.setProfileImageControlBackground(userData.mUserName, viewHolder.mImageCtl);
			} else {
				viewHolder.mImageCtl.setImageDrawable(CoreHelper.getProfileImageControlRounded(ServiceCommonSharingActivity.this, bitmapImage));
				JeeOPlusBackCompat.setBackground(viewHolder.mImageCtl, null);
			}
			
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) viewHolder.mDisplayNameCtl.getLayoutParams();
			
			// Group chats show the indicator icon before the name, so the name's left margin drops
			// to 0; other rows restore the standard horizontal margin because holders are reused.
			if (isGroupChat) {
				viewHolder.mGroupChatIndicatorCtl.setVisibility(View.VISIBLE);
				if (marginLayoutParams != null) {
					marginLayoutParams.leftMargin = 0;
					viewHolder.mDisplayNameCtl.setLayoutParams(marginLayoutParams);
				}
			} else {
				viewHolder.mGroupChatIndicatorCtl.setVisibility(View.GONE);
				if (marginLayoutParams != null) {
					marginLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
					viewHolder.mDisplayNameCtl.setLayoutParams(marginLayoutParams);
				}
			}
			
			viewHolder.mDisplayNameCtl.setText(userData.mDisplayName);
			// Shows the status message, or the phone number when the status is null or empty.
			viewHolder.mPhoneNumberCtl.setText((statusMessage == null || statusMessage.isEmpty()) ? userData.mDisplayPhoneNumber : statusMessage);
			
			// Reused holders are reset to unchecked unless they now show the selected contact.
			if (userData.equals(mSelectedUserData)) {
				mSelectionViewHolder = viewHolder;
				viewHolder.setSelection(true);
			} else {
				viewHolder.setSelection(false);
			}
	    }
	
	    @Override
	    public int getItemCount() {
	        return (hasFilteredData()) ? mFilteredList.size() : mDataList.size();
	    }

		@Override
		public void onClick(View clickedView) {
			ViewHolder viewHolder = (ViewHolder) clickedView.getTag();
			// NO_POSITION means the row is no longer backed by data, so the click is ignored.
			int position = viewHolder.getAdapterPosition();
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			UserData userData = getDataItem(position);
			
			// Tapping the selected contact clears the selection; tapping another moves the check
			// mark to it from the previous holder.
			if (userData.equals(mSelectedUserData)) {
				viewHolder.setSelection(false);
				mSelectionViewHolder = null;
				mSelectedUserData = null;
			} else {
				if (mSelectionViewHolder != null) {
					mSelectionViewHolder.setSelection(false);
				}
				viewHolder.setSelection(true);
				mSelectionViewHolder = viewHolder;
				mSelectedUserData = userData;
			}
		}
		
		private void setProperties(View viewCtl, ViewHolder viewHolder) {
			viewCtl.setOnClickListener(this);
			viewCtl.setTag(viewHolder);
		}
		
		private void resetProperties(View viewCtl) {
			viewCtl.setOnClickListener(null);
			viewCtl.setTag(null);
		}
	}
}
