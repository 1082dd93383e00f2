/*
 * Runs the scheduling page of a taxi booking flow, where the user picks either an immediate pickup
 * or a later date and time, and writes the choice into the parent fragment's shared
 * CreateBookingData as a "yyyy/M/d" date string and an "h:m a" time string. The page keeps the
 * picked parts in its own string fields, and its nested date and time picker dialogs reach back
 * through setParent to read those fields as presets and to write both them and the booking data. A
 * confirmation dialog fills any missing date or time with the current moment, builds the pickup
 * string, shows it, and on OK moves the flow on with showNextItem. Each dialog needs setParent
 * before it is shown; one recreated without it dismisses itself.
 */
package quarivik.jeeoplus.services.taxi.dotcabs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.ServiceNavigationAction;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

/**
 * A page of the flow whose booking data lives in mParentFragment, so the page itself keeps only
 * the picker fields and the now/later flag.
 */
public class ServiceDotCabsCreateBookingPage4 extends Fragment implements ServiceNavigationAction
{
    /**
     * Shared pattern for joining mDate and mTime ("yyyy/M/d" plus "h:m a"); parsing and formatting
     * use Locale.US for the AM/PM markers and digits.
     */
    private static final String mSimpleDateFormatString = "yyyy/M/d h:m a";
    private static final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
        mSimpleDateFormatString, Locale.US);

    /**
     * Set only by newInstance; every read of the booking data goes through it.
     */
    private ServiceDotCabsFragment mParentFragment;
    /**
     * True when the "now" layout is the current choice; starts true so a fresh page highlights
     * immediate pickup.
     */
    private boolean mIsNowTimeSelected = true;
    /**
     * Set by the time picker when the picked time on today's date is before now.
     */
    private boolean mIsWrongTimeSelected;
    private int mPageId;

    /**
     * Picked date as strings, month 1-based; null means the date picker opens on today.
     */
    private String mYear, mMonth, mDay;
    private String mHours, mMins, mAMPM;
    /**
     * False while setData is rebuilding the page from booking data, true once it has finished.
     */
    private boolean mIsReady = false;

    private ReentrantLock mLock;
    private Condition mDataAvailableCondition;

    /**
     * The parent fragment and page id are stored directly on the instance; the bundle stays empty.
     */
    public static ServiceDotCabsCreateBookingPage4 newInstance(ServiceDotCabsFragment parent_fragment,
                                                               int page_id)
    {
        Bundle bundle = new Bundle();
        ServiceDotCabsCreateBookingPage4 service_taxi_dotcabs_fragment =
            new ServiceDotCabsCreateBookingPage4();
        service_taxi_dotcabs_fragment.mParentFragment = parent_fragment;
        service_taxi_dotcabs_fragment.mPageId = page_id;
        service_taxi_dotcabs_fragment.setArguments(bundle);
        return service_taxi_dotcabs_fragment;
    }

    public ServiceDotCabsCreateBookingPage4()
    {
        mLock = new ReentrantLock(true);
        mDataAvailableCondition = mLock.newCondition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returning no view on a restore means Android skips onViewCreated, so setControls and
        // setData do not run for that instance.
        if(savedInstanceState != null)
            return null;

        return inflater.inflate(R.layout.service_taxi_dotcabs_createbookingpage4, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Listeners are attached first, then the layout takes the parent's frame size, and setData
        // runs last so the highlight matches the current booking data.
        setControls();
        RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.service_taxi_dotcabs_pagelayout_id);
        relativeLayout.setLayoutParams(mParentFragment.getFrameLayoutParams());
        setData();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void resetData()
    {
        // mParentFragment is assigned only in newInstance and is kept, so setData, the click
        // handlers and the dialogs can still reach the booking data.
        mIsNowTimeSelected = true;
        // Clearing these makes the next date and time dialogs open on the current date and time,
        // since their presets need all three fields of each group to be non-null.
        mYear = mMonth = mDay = null;
        mHours = mMins = mAMPM = null;
    }

    @Override
    public boolean validateData()
    {
        // Nothing is checked here; the past-time check happens in the time picker and in the
        // confirmation dialog.
        return true;
    }

    @Override
    public boolean isRefreshAvailable()
    {
        return false;
    }

    @Override
    public void updateData()
    {

    }

    @Override
    public void setData()
    {
        mIsReady = false;
        ServiceDotCabsFragment.CreateBookingData bookingData = mParentFragment.getCreateBookingData();
        // "Now" is chosen only when the booking has neither a date nor a time; either one alone
        // shows the later layout as selected.
        mIsNowTimeSelected = ((bookingData.mTime == null) && (bookingData.mDate == null));
        setLayoutBackground(mIsNowTimeSelected);
        mIsReady = true;
    }

    @Override
    public boolean isReady()
    {
        return mIsReady;
    }

    @Override
    public int getPageId()
    {
        return mPageId;
    }

    @Override
    public boolean isNextAvailable()
    {
        // Forward navigation does not go through the Next action; the confirmation dialog's OK
        // button calls showNextItem instead.
        return false;
    }

    @Override
    public boolean isFilterAvailable()
    {
        return false;
    }

    @Override
    public boolean isSortAvailable()
    {
        return false;
    }

    @Override
    public void filterData()
    {

    }

    @Override
    public void sortData()
    {

    }

    public boolean isNowTimeSelected()
    {
        return mIsNowTimeSelected;
    }

    /**
     * Highlights the chosen layout with the theme's selection color and paints the other with the
     * light background; it does nothing before the view exists.
     */
    private void setLayoutBackground(boolean is_now_time)
    {
        View view = getView();
        if(view != null)
        {
            View nowLayout = view.findViewById(R.id.now_booking_layout_id);
            View customBookLayout = view.findViewById(R.id.later_booking_layout_id);

            // obtainStyledAttribute yields a color resource id for the theme attribute, which
            // getColor then resolves.
            int selectionColor = JeeOPlusHelper.obtainStyledAttribute(getActivity(),
                                                                   R.attr.colorSelectionBackground);
            if(is_now_time)
            {
                nowLayout.setBackgroundColor(getResources().getColor(selectionColor));
                customBookLayout.setBackgroundColor(getResources().getColor(android.R.color.background_light));
            }
            else
            {
                nowLayout.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                customBookLayout.setBackgroundColor(getResources().getColor(selectionColor));
            }
        }
    }

    private void setControls()
    {
        View view = getView();
        if(view != null)
        {
            View viewCtl;
            ImageView imageCtl = (ImageView)view.findViewById(R.id.create_now_id);
            CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), imageCtl,
                                                            R.attr.colorThemeStart);
            ImageView dateImageCtl = (ImageView)view.findViewById(R.id.get_date_image_id);
            CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), dateImageCtl,
                                                            R.attr.colorThemeStart);
            // Tapping the date icon switches to "later" before opening the picker, so the
            // highlight changes even if the picker is cancelled.
            dateImageCtl.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    setLayoutBackground(false);
                    mIsNowTimeSelected = false;

                    ServiceDotCabsCreateBookingPage4.SelectDateFragment newFragment =
                        new ServiceDotCabsCreateBookingPage4.SelectDateFragment();
                    newFragment.setParent(ServiceDotCabsCreateBookingPage4.this);
                    newFragment.show(getFragmentManager(), "datePicker");
                }
            });

            ImageView timeImageCtl = (ImageView)view.findViewById(R.id.get_time_image_id);
            CoreHelper.setImagesBackgroundColorAndOvalShape(getActivity(), timeImageCtl,
                                                            R.attr.colorThemeStart);
            timeImageCtl.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    setLayoutBackground(false);
                    mIsNowTimeSelected = false;

                    ServiceDotCabsCreateBookingPage4.TimePickerFragment newFragment =
                        new ServiceDotCabsCreateBookingPage4.TimePickerFragment();
                    newFragment.setParent(ServiceDotCabsCreateBookingPage4.this);
                    newFragment.show(getFragmentManager(), "timePicker");
                }
            });

            // Choosing "now" clears date, time and pickup string from the booking data, so a later
            // setData still shows "now".
            viewCtl = view.findViewById(R.id.now_booking_layout_id);
            viewCtl.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mIsNowTimeSelected = true;
                    ServiceDotCabsFragment.CreateBookingData bookingData =
                        mParentFragment.getCreateBookingData();
                    bookingData.mPickupDateTime = null;
                    bookingData.mDate = null;
                    bookingData.mTime = null;
                    setLayoutBackground(true);
                }
            });

            // Tapping the later layout only changes the highlight and flag; booking date and time
            // stay as they were until a picker sets them.
            viewCtl = view.findViewById(R.id.later_booking_layout_id);
            viewCtl.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mIsNowTimeSelected = false;
                    setLayoutBackground(false);
                }
            });
        }
    }

    /**
     * The result comes from the booking data's mDate and mTime joined and parsed with the shared
     * pattern, not from a separately built string.
     */
    private long getTimeDifference(String savedDate)
    {
        ServiceDotCabsFragment.CreateBookingData bookingData = mParentFragment.getCreateBookingData();
        // Both parts must be set before this runs; the time picker sets mTime, and mDate is filled
        // with today if missing.
        String saveddateandTime = bookingData.mDate + " " + bookingData.mTime;

        Date saveddateObj = null;
        try
        {
            saveddateObj = mSimpleDateFormat.parse(saveddateandTime);
        }
        catch(ParseException e)
        {
            CoreApplication.trackException(e);
        }

        Calendar c = Calendar.getInstance();
        Date currentTimeObj = c.getTime();

        // The difference is divided to whole minutes and truncated toward zero, so 90 seconds
        // ahead gives 1 and 30 seconds behind gives 0; only a gap of a full minute or more in the
        // past is negative.
        return (saveddateObj.getTime() - currentTimeObj.getTime()) / (60*1000); // in minutes
    }
    
    /**
     * Sets the AM/PM marker and rewrites mHours only for hours 0 and 12 and above; for 1 to 11 the
     * caller's mHours stays. Examples: 0 gives "12" AM, 9 keeps "9" AM, 12 gives "12" PM, 15 gives
     * "3" PM.
     */
    private void setAMOrPM(int hourOfDay)
    {
        if(hourOfDay < 12)
        {
            mAMPM = getString(R.string.am);

            if(hourOfDay == 0)
                mHours = "12";
        }
        else
        {
            mAMPM = getString(R.string.pm);
            mHours = String.valueOf(hourOfDay - 12);

            if(hourOfDay == 12) // 12:30PM
                mHours = "12";
        }
    }

    /**
     * Fills whichever of mDate and mTime is missing with the current date or time, stores them
     * back in the booking data, and returns their parsed Date, or null if parsing fails.
     */
    private Date getCustomDate()
    {
        ServiceDotCabsFragment.CreateBookingData bookingData = mParentFragment.getCreateBookingData();
        Calendar c = Calendar.getInstance();
        if(bookingData.mDate == null)
        {
            mMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
            mYear = String.valueOf(c.get(Calendar.YEAR));
            mDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            bookingData.mDate = mYear + "/" + mMonth + "/" + mDay;
        }

        if(bookingData.mTime == null)
        {
            // Calendar.HOUR is 0 to 11, so at 15:07 this gives "3" and the minute "7" without zero
            // padding, and setAMOrPM(15) makes the time "3:7" plus the PM string; at noon or
            // midnight HOUR is 0 and setAMOrPM turns it into "12".
            mHours = String.valueOf(c.get(Calendar.HOUR));
            mMins = String.valueOf(c.get(Calendar.MINUTE));
            setAMOrPM(c.get(Calendar.HOUR_OF_DAY));
            bookingData.mTime = mHours + ":" + mMins + " " + mAMPM;
        }

        Date customDate = null;
        try
        {
            // Joined the same way as in getTimeDifference, so both read the booking data with one
            // pattern.
            customDate = mSimpleDateFormat.parse(bookingData.mDate + " " + bookingData.mTime);
        }
        catch(ParseException e)
        {
            CoreApplication.trackException(e);
        }

        return customDate;
    }

    /**
     * Date picker dialog that opens on the page's stored date or today, limits choices to today
     * through one year ahead, and writes the picked date back into the page and the booking data.
     */
    public static class SelectDateFragment extends DialogFragment
        implements android.app.DatePickerDialog.OnDateSetListener
    {
        private ServiceDotCabsCreateBookingPage4 mParent;

        public void setParent(ServiceDotCabsCreateBookingPage4 parent)
        {
            mParent = parent;
        }

        public SelectDateFragment()
        {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Recreated by the system (the screen turned) without the page setParent gave: dismissed.
            if(mParent == null)
            {
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return null;
            }

            // Use the current date as the default date in the picker
            int yy, mm, dd;
            final Calendar calendar = Calendar.getInstance();
            final Calendar calendarmax = Calendar.getInstance();

            if(mParent.mYear != null && mParent.mMonth != null && mParent.mDay != null)
            {
                yy = Integer.parseInt(mParent.mYear);
                mm = Integer.parseInt(mParent.mMonth) - 1; // Since January = 0
                dd = Integer.parseInt(mParent.mDay);
            }
            else
            {
                yy = calendar.get(Calendar.YEAR);
                mm = calendar.get(Calendar.MONTH);
                dd = calendar.get(Calendar.DAY_OF_MONTH);
            }

            // Date greater than 1 year is not allowed
            calendarmax.set(calendar.get(Calendar.YEAR) + 1, calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dp = new DatePickerDialog(getActivity(), this, yy, mm, dd);
            dp.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(
                R.string.schedule_date), true));

            dp.setButton(android.app.AlertDialog.BUTTON_POSITIVE ,
                         JeeOPlusLocaleHelper.getLocaleString(getString(R.string.ok),
                                                              true), dp);
            dp.setButton(android.app.AlertDialog.BUTTON_NEGATIVE,
                         JeeOPlusLocaleHelper.getLocaleString(getString(R.string.cancel),
                                                              true), dp);
            // The lower bound is the current moment, so dates before today cannot be picked; the
            // upper bound is the same day one year on.
            dp.getDatePicker().setMinDate(calendar.getTimeInMillis());
            dp.getDatePicker().setMaxDate(calendarmax.getTimeInMillis());
            dp.setCanceledOnTouchOutside(false);
            return dp;
        }

        @Override
        public void onDateSet(DatePicker view, int yy, int mm, int dd)
        {
            // DatePicker months are 0-based, so adding 1 gives the 1-based month that the "M" in
            // the shared pattern expects.
            populateSetDate(yy, mm + 1, dd);
        }

        /**
         * Can also be called directly with a 1-based month; it needs mParent set, as setParent
         * does before showing.
         */
        public void populateSetDate(int year, int month, int day)
        {
            mParent.mMonth = String.valueOf(month);
            mParent.mYear = String.valueOf(year);
            mParent.mDay = String.valueOf(day);

            ServiceDotCabsFragment.CreateBookingData bookingData =
                mParent.mParentFragment.getCreateBookingData();
            // Stored without zero padding, as year/month/day, to match the "yyyy/M/d" part of the
            // shared pattern. A new date is not checked against the stored time here.
            bookingData.mDate = mParent.mYear + "/" + mParent.mMonth + "/" + mParent.mDay;
        }
    }

    /**
     * Time picker dialog that opens on the page's stored time or the current time, writes the pick
     * into the page and the booking data, and replaces a same-day past time with now.
     */
    public static class TimePickerFragment extends DialogFragment
        implements android.app.TimePickerDialog.OnTimeSetListener
    {
        private ServiceDotCabsCreateBookingPage4 mParent;
        /**
         * Guards onTimeSet so repeated calls on one dialog instance apply the pick only once; a
         * new dialog is created for each tap, so each starts false.
         */
        private boolean mIsSet = false;

        public void setParent(ServiceDotCabsCreateBookingPage4 parent)
        {
            mParent = parent;
        }

        public TimePickerFragment()
        {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Recreated by the system (the screen turned) without the page setParent gave: dismissed.
            if(mParent == null)
            {
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return null;
            }

            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();

            int hour, minute;
            // Rebuilds a 24-hour value for the picker: "12" AM gives 0, "12" PM gives 12, "3" PM
            // gives 15.
            if(mParent.mHours != null && mParent.mMins != null && mParent.mAMPM != null)
            {
                // Stored hours are 1-12, so 12 maps to 0 before adding the PM offset
                hour = Integer.parseInt(mParent.mHours) % 12;
                minute = Integer.parseInt(mParent.mMins);

                if(mParent.mAMPM.equals(getString(R.string.pm)))
                    hour += 12;
            }
            else
            {
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);
            }

            // The dialog follows the device's 12- or 24-hour setting; the stored strings are
            // always 12-hour with a marker.
            TimePickerDialog dp = new TimePickerDialog(getActivity(), this, hour, minute,
                                                       DateFormat.is24HourFormat(getActivity()));
            dp.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(
                R.string.schedule_time), true));
            dp.setButton(DialogInterface.BUTTON_POSITIVE,
                         JeeOPlusLocaleHelper.getLocaleString(getString(R.string.ok),
                                                              true), dp);
            dp.setButton(DialogInterface.BUTTON_NEGATIVE,
                         JeeOPlusLocaleHelper.getLocaleString(getString(R.string.cancel),
                                                              true), dp);
            dp.setCanceledOnTouchOutside(false);

            // Create a new instance of TimePickerDialog and return it
            return dp;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // With no date picked yet, today is assumed, so picking only a time books for today.
            if(!mIsSet)
            {
                mIsSet = true;
                Calendar c = Calendar.getInstance();
                String currentYear = String.valueOf(c.get(Calendar.YEAR));
                String currentMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
                String currentDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));

                String cdate = currentYear + "/" + currentMonth + "/" + currentDay;
                ServiceDotCabsFragment.CreateBookingData bookingData =
                    mParent.mParentFragment.getCreateBookingData();

                if(bookingData.mDate == null)
                    bookingData.mDate = cdate;

                // For any date other than today the time is stored as picked; only today's date
                // gets the past-time check.
                if(!bookingData.mDate.equals(cdate))
                {
                    mParent.mMins = String.valueOf(minute);
                    mParent.mHours = String.valueOf(hourOfDay);
                    mParent.setAMOrPM(hourOfDay);
                    bookingData.mTime = mParent.mHours + ":" + mParent.mMins + " " + mParent.mAMPM;
                }
                else
                {
                    mParent.mMins = String.valueOf(minute);
                    mParent.mHours = String.valueOf(hourOfDay);
                    mParent.setAMOrPM(hourOfDay);

                    bookingData.mTime = mParent.mHours + ":" + mParent.mMins + " " + mParent.mAMPM;
                    // Example: at 10:15 picking 9:00 today gives mTime "9:0" plus the AM string
                    // and a difference of -75, so the alert is shown and the time is replaced with
                    // the current time.
                    long diff = mParent.getTimeDifference(bookingData.mTime);
                    mParent.mIsWrongTimeSelected = (diff < 0);
                    if(mParent.mIsWrongTimeSelected)
                    {
                        final Activity activity = getActivity();
                        final int themeColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(
                            activity, R.attr.colorPrimary));
                        final int iconPadding = getResources().getDimensionPixelSize(R.dimen.large_padding_size);
                        JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
                        alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
                        alertDialog.setIcon(R.drawable.schedule_white_36, 0, iconPadding,
                                            ImageView.ScaleType.FIT_CENTER);
                        alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
                        alertDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(
                            getString(R.string.error_wrong_time), true));
                        alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(
                            getString(R.string.ok), true), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        });

                        alertDialog.show();

                        // The stored time is rewritten to the current moment, so getCustomDate and
                        // the confirmation dialog later see a time that is not in the past.
                        final Calendar c1 = Calendar.getInstance();
                        mParent.mHours = String.valueOf(c1.get(Calendar.HOUR));
                        mParent.mMins = String.valueOf(c1.get(Calendar.MINUTE));
                        mParent.setAMOrPM(c1.get(Calendar.HOUR_OF_DAY));
                        bookingData.mTime = mParent.mHours + ":" + mParent.mMins + " " + mParent.mAMPM;
                    }
                }
            }
        }
    }

    /**
     * Confirmation dialog that settles the pickup date and time, shows it to the user, and on OK
     * asks the parent fragment for the next page.
     */
    public static class ScheduleConfirmationDialogFragment extends DialogFragment
    {
        private ServiceDotCabsCreateBookingPage4 mParent;

        public void setParent(ServiceDotCabsCreateBookingPage4 parent)
        {
            mParent = parent;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Recreated by the system (the screen turned) without the page setParent gave: dismissed.
            if(mParent == null)
            {
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return null;
            }

            // Fills missing date or time through getCustomDate before any branch below reads mDate
            // and mTime.
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MMM-dd hh:mm a", Locale.US);
            Date customDate = mParent.getCustomDate();
            ServiceDotCabsFragment.CreateBookingData bookingData =
                mParent.mParentFragment.getCreateBookingData();
            bookingData.mPickupDateTime = dateformat.format(customDate);

            SimpleDateFormat cdateFormat = new SimpleDateFormat("yyyy/M/d", Locale.US);
            Date date = new Date();
            String currentdate = cdateFormat.format(date);

            // Today's date is formatted with the same unpadded "yyyy/M/d" pattern as mDate, so the
            // plain string comparison detects a booking for today.
            if(bookingData.mDate.equals(currentdate))
            {
                boolean isScheduledTime;
                // Strictly positive: a time less than a full minute ahead or any time in the past
                // counts as not scheduled.
                isScheduledTime = mParent.getTimeDifference(bookingData.mTime) > 0;
                if(isScheduledTime)
                    bookingData.mPickupDateTime = bookingData.mDate + " " + bookingData.mTime;
                else
                {
                    Calendar nowCalendar = Calendar.getInstance();
                    // A time for today that is not ahead becomes the current moment, written in
                    // the shared pattern so it reads like the date-plus-time branches.
                    bookingData.mPickupDateTime = mSimpleDateFormat.format(nowCalendar.getTime());
                }
            }
            else
                bookingData.mPickupDateTime = bookingData.mDate + " " + bookingData.mTime;

            // This display pattern uses the device's default locale, so the month name is
            // localized, and the comma splits the date from the time.
            SimpleDateFormat displayFormat = new SimpleDateFormat("d MMMM yyyy,hh:mm a");
            String displayText = displayFormat.format(customDate);
            // The limit of 2 keeps everything after the first comma in the time part; the date
            // part holds the day, month name and year, the time part the "hh:mm a" text.
            String dateTime[] = displayText.split(",", 2);

            Activity activity = getActivity();
            final int themeColor = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(
                activity, R.attr.colorPrimary));
            final int iconPadding = getResources().getDimensionPixelSize(R.dimen.large_padding_size);
            JeeOPlusAlertDialog alertDialog = new JeeOPlusAlertDialog(activity);
            alertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
            alertDialog.setIcon(R.drawable.check_white, 0, iconPadding,
                                ImageView.ScaleType.FIT_CENTER);
            alertDialog.setIconBackgroundColorAndOvalShape(themeColor);
            alertDialog.setTitle(JeeOPlusLocaleHelper.getLocaleString(getString(
                R.string.confirm_schedule_msg), true));
            alertDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(
                getString(R.string.label_date) + " " + dateTime[0] + "\n" +
                getString(R.string.label_time) + " " + dateTime[1], true));
            alertDialog.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(
                getString(R.string.ok), true), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                    // Only OK advances the flow; cancel just closes the dialog and leaves the
                    // booking data as filled above.
                    mParent.mParentFragment.showNextItem();
                }
            });

            alertDialog.setNegativeButton(JeeOPlusLocaleHelper.getLocaleString(getString(
                R.string.cancel), true), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            });

            return alertDialog;
        }
    }
}
