package quarivik.jeeoplus.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lock implementation for locking a thread unless and until a data availability
 * for a function is available.
 */
public class JeeOPlusLock {

    /** Reentrant lock */
    private ReentrantLock mLock;

    /** Condition for the lock */
    private Condition mDataAvailableCondition;

    /** State whether the data is available or not */
    private AtomicBoolean mIsDataAvailable;

    /** Default timeout for waiting */
    private static final int DEFAULT_TIME_IN_SEC = 60;

    /** Timeout for lock */
    private int mTimeoutInSec;

    /**
     * Creates the lock object with the default timeout
     */
    public JeeOPlusLock() {
        // The flag remembers a signal sent before anyone waits, so it is not lost.
        mIsDataAvailable = new AtomicBoolean(false);
        mTimeoutInSec = DEFAULT_TIME_IN_SEC;
        // Fair lock: waiting threads acquire it in arrival order.
        mLock = new ReentrantLock(true);
        mDataAvailableCondition = mLock.newCondition();
    }

    /**
     * Sets the time to wait for data
     * 
     * @param timeoutInSec Time in seconds to wait for data.
     */
    public void setTimeout(int timeoutInSec) {
        mTimeoutInSec = timeoutInSec;
    }

    /**
     * Locks the current thread
     */
    public void lock() {
        mLock.lock();
    }

    /**
     * Unlock the current thread
     */
    public void unlock() {
        mLock.unlock();
    }

    /**
     * Waits on the data condition until signalled, ignoring interrupts.
     */
    public void awaitUninterruptibly() {
        // The caller must hold the lock through lock() first.
        mDataAvailableCondition.awaitUninterruptibly();
    }

    /**
     * Query method to check if reentrant lock has waiters.
     * 
     * @return returns true if the reentrant lock has threads waiting
     */
    public boolean hasWaiters() {
        try {
            // hasWaiters requires holding the lock, or it throws IllegalMonitorStateException.
            mLock.lock();
            return mLock.hasWaiters(mDataAvailableCondition);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Wakes up the threads waiting for the data.
     */
    public void signalData() {
        try {
            mLock.lock();
            mDataAvailableCondition.signal();
            // Set while the lock is held, so a woken waiter sees it before it can reacquire.
            mIsDataAvailable.set(true);

        } finally {
            mLock.unlock();
        }
    }

    /**
     * Puts the current thread into locking mode.
     */
    public void waitForData() {
        try {
            mLock.lock();

            if (!mIsDataAvailable.get()) {
                // Returns after the timeout even without a signal. A non-positive timeout returns
                // at once.
                mDataAvailableCondition.await(mTimeoutInSec, TimeUnit.SECONDS);
            }

            // Consumes the signal, so each signalData releases one waitForData.
            mIsDataAvailable.set(false);

        } catch (Exception ex) {
            // On interrupt the flag is not reset, and finally still unlocks.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return;
        } finally {
            mLock.unlock();
        }
    }
}
