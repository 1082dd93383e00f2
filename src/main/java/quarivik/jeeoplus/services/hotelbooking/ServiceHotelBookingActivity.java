/*
 * Hosts the hotel booking service screen and swaps its fragments as the user moves from choosing a
 * service to browsing hotels. A fresh onCreate publishes the activity through getInstance, applies
 * the theme and layout, and places a selector fragment. Choosing the hotel booking selector
 * replaces that fragment with a container fragment. Back press and onDestroy both run under one
 * lock, clear the static instance and discard the lazily built image loader. onDestroy also
 * removes the current fragment. A recreation from saved state finishes at once instead of
 * restoring the screen.
 */
package quarivik.jeeoplus.services.hotelbooking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.android.volley.toolbox.ImageLoader;

import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.SharingState;
import quarivik.jeeoplus.chattools.OnServiceSelectorDataListener;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.services.ServiceActionListener;
import quarivik.jeeoplus.services.ServiceFragment;
import quarivik.jeeoplus.services.ServiceSelectorData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoader;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;

/**
 * Besides the lifecycle, the class answers the sharing and selector callbacks: recipient name
 * getters return empty strings, the group nickname getter returns null, and the sharing-group,
 * action and subscription callbacks do nothing.
 */
public class ServiceHotelBookingActivity extends JeeOPlusActivity implements OnServiceSelectorDataListener,
        SharingState, ServiceActionListener, JeeOPlusImageLoader {

    /***** Static *****/

    private final static String KEY_SERVICE_FRAGMENT_TAG = "servicefragmenttag";

    /**
     * Returns the activity set by the last fresh onCreate, or null once back press or onDestroy
     * has run, so callers must handle null.
     */
    public static ServiceHotelBookingActivity getInstance() {
        return ourInstance;
    }

    /**
     * Set only on the non-restored path of onCreate and cleared in onBackPressed and onDestroy.
     */
    private static ServiceHotelBookingActivity ourInstance = null;

    /**********/

    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Fragment most recently placed by replaceFragment; removeServiceFrameLayout removes it and
     * resets the field to null, so a second removal does nothing.
     */
    private Fragment mLastServiceFragment;
    /**
     * Reported by isPaused; true between onPause and the next onResume.
     */
    private boolean mIsPaused;
    /**
     * Reported by isUIDestroyed; set just before super.onDestroy and never reset.
     */
    private boolean mIsDestroyed;
    /**
     * Built on first use in getImageLoader and dropped in clearImageLoader, so it lives at most
     * from first image request to teardown.
     */
    private JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());
        // A saved state means the system is recreating the activity. Passing null to super avoids
        // restoring old fragments, and finish closes the screen rather than rebuilding it.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
        } else {
            // Published before the layout exists, so getInstance can return an activity whose
            // fragments are not yet placed.
            ourInstance = this;
            setTheme(JeeOPlusPreferences.getDefaultTheme());
            super.onCreate(savedInstanceState,
                    null,
                    getClass().getSimpleName(),
                    46,
                    47);
            // Must come before setControls, because replaceFragment puts fragments into
            // services_framelayout_id from this layout.
            setContentView(R.layout.activity_service_hotelbooking);
            setControls();
            JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_bottom);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The lock keeps back-press teardown and onDestroy teardown from interleaving. It is
            // reentrant, so a nested call on the same thread does not block.
            mLock.lock();
            ourInstance = null;
            // Safe to repeat: clearImageLoader nulls the delegate, so the second call from
            // onDestroy finds nothing to reset.
            clearImageLoader();
            setResult(RESULT_OK);
            finish();
            super.onBackPressed();
            JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_top);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void onDestroy() {
        try {
            mLock.lock();
            ourInstance = null;
            clearImageLoader();
            // Shared hotel booking state is reset before the fragment is removed, so a later
            // screen starts from scratch.
            ServiceHotelBooking.reset();
            // true selects commitAllowingStateLoss, because by onDestroy the instance state may
            // already be saved and a plain commit would throw.
            removeServiceFrameLayout(true);
            mIsDestroyed = true;
            super.onDestroy();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void onPause() {
        mIsPaused = true;
        super.onPause();
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        mIsPaused = false;
        super.onResume();
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        switch (requestCode) {
            case JeeOPlusConstants.RESULT_CODE_SETTINGS:
                // After the settings screen returns, a snackbar notes that changed preferences
                // take effect next time rather than now.
                if (JeeOPlusPreferences.isChanged()) {
                    JeeOPlusHelper.showSnackbar(this, R.id.service_display_controls_layout_id,
                            R.string.apply_changes_next_time);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public String getToUserName() {
        return "";
    }

    @Override
    public String getToDisplayName() {
        return "";
    }

    @Override
    public void onServiceDataSelected(ServiceSelectorData selectorData) {
        switch (selectorData.getSelectorId()) {
            // File transfer selections are accepted but ignored here; only hotel booking changes
            // the screen.
            case JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER:
                break;

            case JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING:
                processHotelBookingService(selectorData);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public boolean isUIDestroyed() {
        return mIsDestroyed;
    }

    @Override
    public void onSubscriptionCancelled() {
    }

    @Override
    public void setSharingGroupNickName(String name) {
    }

    @Override
    public String getSharingGroupNickName() {
        return null;
    }

    @Override
    public void setActionDescription(String actionDesc) {
    }

    @Override
    public ImageLoader getImageLoader() {
        // The maximum image width comes from a dimension resource, so bitmaps are sized per screen
        // density.
        if (mJeeOPlusImageLoaderDelegate == null) {
            // Set delegate
            int maxImageWidth = getResources().getDimensionPixelSize(R.dimen.hotelbooking_image_maxwidth);
            mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(this, false, maxImageWidth);
        }
        return mJeeOPlusImageLoaderDelegate.getImageLoader();
    }

    @Override
    public void clearImageLoader() {
        if (mJeeOPlusImageLoaderDelegate != null) {
            // The delegate is reset before the reference is dropped, and a later getImageLoader
            // call builds a new one.
            mJeeOPlusImageLoaderDelegate.reset();
            mJeeOPlusImageLoaderDelegate = null;
        }
    }

    /***** Private *****/

    private void setControls() {
        addSelectorFragment();
    }

    private void addSelectorFragment() {
        // setData runs after replaceFragment, which executes the transaction at once, so the
        // fragment is already attached when it gets its data.
        ServiceHotelBookingSelectorFragment serviceFragment =
                ServiceHotelBookingSelectorFragment.newInstance(this, JeeOPlusConstants.CATEGORYID_SERVICES, JeeOPlusConstants.SELECTORID_SERVICE_HOTELBOOKING);
        replaceFragment(serviceFragment);
        serviceFragment.setData();
    }

    /**
     * Method to replace the current Service Fragment with the new incoming Fragment
     */
    private void replaceFragment(Fragment serviceFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fmTransactions = fm.beginTransaction();
        fmTransactions.replace(R.id.services_framelayout_id, serviceFragment,
                KEY_SERVICE_FRAGMENT_TAG);
        // Allowing state loss lets the swap run even after onSaveInstanceState, where a plain
        // commit would throw.
        fmTransactions.commitAllowingStateLoss();
        // Runs the transaction synchronously, so callers can call setData on the new fragment
        // immediately afterwards.
        fm.executePendingTransactions();
        mLastServiceFragment = serviceFragment;
    }

    private void removeServiceFrameLayout(boolean isDestroy) {
        if (mLastServiceFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fmTransactions = fm.beginTransaction();
            // Service fragments remove their own child fragments inside the same transaction, so
            // parent and children leave together.
            if (mLastServiceFragment instanceof ServiceFragment) {
                ((ServiceFragment) mLastServiceFragment).removeChildFragments(fm, fmTransactions, true);
            }
            fmTransactions.remove(mLastServiceFragment);
            mLastServiceFragment = null;
            // Only the destroy path passes true. The other branch uses a strict commit, which
            // throws if the state is already saved.
            if (isDestroy) {
                fmTransactions.commitAllowingStateLoss();
            } else {
                fmTransactions.commit();
            }
            fm.executePendingTransactions();
        }
    }

    /**
     * The container gets the fragment manager and the selected data only after it is attached, so
     * it can add its own child fragments.
     */
    private void processHotelBookingService(ServiceSelectorData selectorData) {
        ServiceHotelBookingContainerFragment serviceHotelBookingContainerFragment =
            ServiceHotelBookingContainerFragment.newInstance(this, JeeOPlusConstants.LAYOUT_VERTICAL);
        replaceFragment(serviceHotelBookingContainerFragment);
        serviceHotelBookingContainerFragment.setData(getSupportFragmentManager(), selectorData);
    }
}
