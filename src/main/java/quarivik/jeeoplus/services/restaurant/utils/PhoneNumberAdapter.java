/*
 * Shows a list of phone numbers, one row each. A row has a round icon in the theme's primary
 * color, the number text and a copy icon. Tapping the copy icon sends that row's number to
 * RestaurantHelper.copyPhoneNumberToClipboard.
 */
package quarivik.jeeoplus.services.restaurant.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.restaurant.RestaurantHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class PhoneNumberAdapter
    extends ArrayAdapter<String>
    implements View.OnClickListener
{
    /**
     * This id is only passed on to copyPhoneNumberToClipboard; rows are inflated from a fixed
     * layout, not from this id.
     */
    private int mLayoutResId;
    private Activity mActivity;
    private int mThemeColor;

    public PhoneNumberAdapter(Activity activity, int resId, ArrayList<String> data)
    {
        super(activity, 0, data);
        mActivity = activity;
        mLayoutResId = resId;
        // The primary color is resolved from the theme once, here, and reused for every row.
        mThemeColor = mActivity.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(mActivity, R.attr.colorPrimary));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflate layout and fill in the phone number
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // A new row is inflated on every call, so convertView is never reused.
        View view = inflater.inflate(R.layout.service_restaurant_phonenumber, null);

        ImageView imageCtl = view.findViewById(R.id.listimage_id);

        CoreHelper.setImagesBackgroundColorAndOvalShape(imageCtl, mThemeColor, mThemeColor);

        TextView textCtl = view.findViewById(android.R.id.text1);
        textCtl.setText(getItem(position));

        ImageView copyImageCtl = view.findViewById(R.id.copyimage_id);
        // The row index is stored on the icon's tag so that the shared onClick can tell which
        // number was tapped.
        copyImageCtl.setTag(position);
        copyImageCtl.setOnClickListener(this);

        return(view);
    }

    @Override
    public void onClick(View view)
    {
        if(view.getTag() != null)
        {
            int position = (int) view.getTag();

            // The index is checked against the current count, so a tag left from an older, longer
            // list copies nothing.
            if(position >= 0 && position < getCount())
            {
                RestaurantHelper.copyPhoneNumberToClipboard(mActivity, mLayoutResId, getItem(position));
            }
        }
    }
}
