/*
 * Shows a bottom sheet that lists caller-supplied items in a RecyclerView and reports either a
 * cancel or the chosen item to one listener. create stores the context, items and listener,
 * inflates the layout, attaches a BottomSheetAdapter that is given this dialog, and shows the
 * sheet. getItem and getItemSize read the stored list, so they need create to have run first.
 * selectItem dismisses the sheet and delivers the click shortly afterwards. setInfo and getInfo
 * carry an arbitrary object for the caller.
 */
package quarivik.jeeoplus.core.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.R;

public class JeeOPlusBottomSheetDialog extends BottomSheetDialog {

    private Context mContext;
    private List<BottomSheetAdapter.BottomSheetItem> mItems;
    private OnClickListener mListener;
    private RecyclerView mRecyclerView;
    private Object mInfo;

    public interface OnClickListener {
        void onBottomSheetCancel();

        void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item);
    }

    public JeeOPlusBottomSheetDialog(@NonNull Context context) {
        super(context);
    }

    public JeeOPlusBottomSheetDialog(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
    }

    protected JeeOPlusBottomSheetDialog(@NonNull Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void create(Context context, List<BottomSheetAdapter.BottomSheetItem> items, OnClickListener listener) {
        create(context, null, items, listener);
    }

    public void create(Context context, CharSequence title, List<BottomSheetAdapter.BottomSheetItem> items, OnClickListener listener) {
        mContext = context;
        mListener = listener;
        mItems = items;

        // The listener must not be null, because both cancel and item selection call it without a
        // check.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mListener.onBottomSheetCancel();
            }
        });

        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_common_layout, null);

        // A null title leaves the title view as the layout defines it.
        if (title != null) {
            TextView titleCtl = (TextView) view.findViewById(R.id.title);
            titleCtl.setVisibility(View.VISIBLE);
            titleCtl.setText(title);
        }

        if (JeeOPlusPreferences.isDarkTheme()) {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.cardview_dark_background));
        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(new BottomSheetAdapter(mContext, this));

        setContentView(view);
        setCancelable(true);
        getWindow().setGravity(4);
        show();
    }

    public BottomSheetAdapter.BottomSheetItem getItem(int position) {
        return mItems.get(position);
    }

    public int getItemSize() {
        return mItems.size();
    }

    /**
     * Dismisses at once, then maps view to its position; a view that is not a current child yields
     * NO_POSITION and no callback. Otherwise the listener receives the item 100 ms later through a
     * Handler bound to the calling thread, which therefore needs a Looper.
     */
    public void selectItem(View view) {
        dismiss();
        final int position = mRecyclerView.getChildPosition(view);

        if (position != RecyclerView.NO_POSITION) {
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListener.onBottomSheetItemClick(mItems.get(position));
                }
            }, 100);
        }
    }

    /**
     * Opaque value kept only for the caller; nothing in this class reads it.
     */
    public void setInfo(Object info) {
        mInfo = info;
    }

    public Object getInfo() {
        return mInfo;
    }
}
