/*
 * A fragment that shows the shopping service's option grid, either inside a chat or on its own.
 * Once the view exists, setControls styles the header and status text and, if the service is
 * available, starts a background thread. That thread fetches the option list under a fair lock,
 * labels each item by its data id, and posts a UI update. The update shows either the grid or an
 * error string, depending on the returned status code. A tap on a grid cell is wrapped in
 * OptionsData and passed to whichever activity or parent fragment implements the click listener.
 */
package quarivik.jeeoplus.services.shopping;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chattools.ChatToolsUIFactory;
import quarivik.jeeoplus.chattools.OnServiceGridItemClickedListener;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ServiceShoppingGridFragment extends Fragment implements AdapterView.OnItemClickListener {
    // Keys for fragment arguments
    private static final String CATEGORY_ID_NAME = "categoryid";
    private static final String SELECTOR_ID_NAME = "selectorid";
    private static final String CHAT_SCENARIO_NAME = "ischatscenario";

    // options ids
    public static final byte OPTION_ID_SUBSCRIBE = 0;
    public static final byte OPTION_ID_DEALS = 1;
    public static final byte OPTION_ID_BRAND = 2;
    public static final byte OPTION_ID_PRICE = 3;
    public static final byte OPTION_ID_CATEGORY = 4;

    /**
     * Click payload for one grid option: the region plus the category, selector and data ids, and
     * the tapped position and image resource. The second constructor takes raw ids and sets
     * position and image resource to -2.
     */
    public static class OptionsData extends BaseChatToolsData {
        private int mRegion;
        private int mPosition;
        private int mImageResId;

        public OptionsData(int region, ServiceShoppingGridData data, int position, int imageResId) {
            super();
            mRegion = region;
            mCategoryId = data.getCategoryId();
            mSelectorId = data.getSelectorId();
            mDataId = data.getDataId();
            mPosition = position;
            mImageResId = imageResId;
        }

        public OptionsData(int region, int categoryId, int selectorId, int dataId) {
            super();

            mRegion = region;
            mCategoryId = categoryId;
            mSelectorId = selectorId;
            mDataId = dataId;
            mPosition = -2;
            mImageResId = -2;
        }

        public int getRegion() { return mRegion; }
        public int getPosition() { return mPosition; }
        public int getImageResId() { return mImageResId; }
    }

    /**
     * Drawables for the deals, brand, price and category options, in that order. The fetch loop
     * indexes them 0 to 3, which is each option id minus one.
     */
    private static final int[] OPTION_IMAGE_RESID = {
            R.drawable.service_shopping_deals_white_48,
            R.drawable.service_shopping_brand_white_48,
            R.drawable.service_shopping_price_white_48,
            R.drawable.service_shopping_category_white_48,
        };

    /**
     * Column counts above this value are used as they are, and anything at or below it lets the
     * grid auto-fit. For example, 3 gives three fixed columns, while 2 or 1 gives
     * GridView.AUTO_FIT.
     */
    private static final int MAX_AUTOFIT_COLUMNS = 2;

    private int mCategoryId;
    private int mRegion;
    private int mSelectorId;
    private int mNumColumns;
    private boolean mIsDarkTheme;
    private boolean mIsChatScenario;
    private List<ServiceShoppingGridData> mDataList = new ArrayList<>();
    private ServiceShopping.DataBound mDataBound = new ServiceShopping.DataBound();
    /**
     * Status of the last fetch. The value 5 is the one that shows the grid, and any other value
     * shows an error text. Starting at 5 makes setData do nothing until a fetch has left a
     * different code.
     */
    private byte mLastStatusCode = 5;

    // locking mechanisms
    private ReentrantLock mLock = new ReentrantLock(true);
    private Condition mDataAvailableCondition = mLock.newCondition();

    /**
     * Set in onAttach and cleared in onDetach. While it is null, taps on the grid are ignored.
     */
    private OnServiceGridItemClickedListener mOnServiceGridItemClickedListener = null;

    /**
     * The two ids and the chat flag go into the arguments. Column count, theme and region are set
     * on this instance and derived again in onCreate.
     */
    public static ServiceShoppingGridFragment newInstance(Context context,
                                                            final int categoryId,
                                                            final int selectorId,
                                                            boolean isChatScenario) {
        // These fields are filled directly so the instance is usable before onCreate. onCreate
        // then rebuilds them from the arguments and preferences, which is what a recreated
        // fragment relies on.
        ServiceShoppingGridFragment fragment = new ServiceShoppingGridFragment();
        fragment.mCategoryId = categoryId;
        fragment.mSelectorId = selectorId;
        fragment.mNumColumns = ChatToolsUIFactory.getNumColumns(categoryId, selectorId);
        fragment.mIsChatScenario = isChatScenario;
        fragment.mIsDarkTheme = JeeOPlusPreferences.isDarkTheme();
        fragment.mRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);

        Bundle args = new Bundle();
        args.putInt(CATEGORY_ID_NAME, categoryId);
        args.putInt(SELECTOR_ID_NAME, selectorId);
        args.putBoolean(CHAT_SCENARIO_NAME, isChatScenario);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCategoryId = args.getInt(CATEGORY_ID_NAME);
            mSelectorId = args.getInt(SELECTOR_ID_NAME);
            mIsChatScenario = args.getBoolean(CHAT_SCENARIO_NAME);
            mNumColumns = ChatToolsUIFactory.getNumColumns(mCategoryId, mSelectorId);
            mIsDarkTheme = JeeOPlusPreferences.isDarkTheme();
            mRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view;
        // With no container but with saved state, the fragment removes itself and returns a null
        // view, so no layout is inflated and no fetch starts.
        if (container == null && savedInstanceState != null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            view = null;
        } else {
            view = inflater.inflate(R.layout.service_shopping_gridview, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setControls();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity is checked first, then the parent fragment. If neither implements
        // the listener, the problem is reported instead of thrown, and clicks go nowhere.
        if (activity instanceof OnServiceGridItemClickedListener) {
            mOnServiceGridItemClickedListener = (OnServiceGridItemClickedListener) activity;
        } else if (getParentFragment() instanceof OnServiceGridItemClickedListener) {
            mOnServiceGridItemClickedListener = (OnServiceGridItemClickedListener) getParentFragment();
        } else {
            CoreApplication.trackException(
                    new IllegalArgumentException(activity +
                            " must implement interface " +
                            OnServiceGridItemClickedListener.class.getSimpleName()));
        }
    }

    @Override
    public void onDetach() {
        mOnServiceGridItemClickedListener = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
        if (mOnServiceGridItemClickedListener != null) {
            // The position indexes mDataList directly, so the list must still match the adapter
            // that was set after the last successful fetch.
            final ServiceShoppingGridData data = mDataList.get(position);
            final OptionsData chatToolsData = new OptionsData(mRegion, data, position, data.getResourceId());
            mOnServiceGridItemClickedListener.OnChatToolsGridItemClicked(chatToolsData);
        }
    }


    /**
     * Runs the whole setup again, and with it a fresh fetch, only when the last fetch left a non-5
     * status code. This works as a retry after a failure.
     */
    public void setData() {
        if (mLastStatusCode != 5) {
            setControls();
        }
    }

    /**
     * Must run after the view exists, because it reads views from getView(). Each call in the
     * available case starts one new fetch thread.
     */
    private void setControls() {
        GridView gridView = (GridView) getView().findViewById(R.id.gridview_id);
        TextView textView = (TextView) getView().findViewById(R.id.status_id);

        // Only the standalone, dark-theme case recolours the status text, using the activity's
        // colorDarker attribute.
        if (!mIsChatScenario && mIsDarkTheme) {
            int color = getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(
                                                        getActivity(),
                                                        R.attr.colorDarker));
            textView.setTextColor(color);
        }

        ImageView iconCtl = (ImageView) getView().findViewById(R.id.service_icon_id);
        // In chat, the service icon is tinted with the main screen theme's colorPrimary. Outside
        // chat, the icon and label are hidden.
        if (mIsChatScenario) {
            int color = getResources().
                    getColor(JeeOPlusHelper.obtainStyledAttribute(
                                        getContext(),
                                        JeeOPlusPreferences.getMainScreenTheme(),
                                        R.attr.colorPrimary));
            iconCtl.setColorFilter (color, PorterDuff.Mode.MULTIPLY);
        } else {
            iconCtl.setVisibility(View.GONE);

            View labelCtl = getView().findViewById(R.id.service_label_id);
            labelCtl.setVisibility(View.GONE);
        }

        // When the service is unavailable, only the message is shown. No thread starts and no
        // click listener is attached.
        if (!ServiceShopping.isAvailable()) {
            textView.setText(R.string.service_unavailable);
            textView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
        } else {
            // The grid stays invisible behind a "please wait" message until the background thread
            // posts its result.
            textView.setText(getString(R.string.status_please_wait));
            textView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);

            Thread thread = new Thread() {
                @Override
                public void run() {
                    fetchShoppingDataThreadHandler();
                }
            };
            thread.start();
            gridView.setOnItemClickListener(this);
        }
    }

    /**
     * Runs on a worker thread. The lock is held from clearing the list until the UI update has
     * been posted, and finally releases it on every path, including the early return.
     */
    private void fetchShoppingDataThreadHandler() {
        try {
            mLock.lock();
            mDataList.clear();
            // The bound fields are reset to -2 before each fetch.
            mDataBound.mStartId = -2;
            mDataBound.mEndId = -2;
            mDataBound.mDataType = -2;
            // If the server is not connected, getData is skipped and the status becomes 1, so the
            // error path runs. Otherwise getData receives the region, "-1", the list and the
            // bound, and returns the status code.
            mLastStatusCode = JeeOPlusConnection.isServerConnected() ?
                    ServiceShopping.getInstance().getData(
                            mRegion,
                            "-1",
                            mDataList,
                            mDataBound) : (byte) 1;

            // If the fragment was detached or its view destroyed during the fetch, the thread
            // stops here without touching the UI.
            if (getActivity() == null || getView() == null) return;

            JeeOPlusApplication.getInstance().getResources();
            // Labels and icons are set here, on the worker thread, before the list reaches the
            // adapter. Items whose data id matches no case keep whatever label and image they
            // already had.
            for (ServiceShoppingGridData data : mDataList) {
                switch (data.getDataId()) {
                    case OPTION_ID_DEALS:
                        data.setLabel(getString(R.string.service_shopping_option_deals));
                        data.setImageResource(OPTION_IMAGE_RESID[0]);
                        break;

                    case OPTION_ID_BRAND:
                        data.setLabel(getString(R.string.service_shopping_option_brand));
                        data.setImageResource(OPTION_IMAGE_RESID[1]);
                        break;

                    case OPTION_ID_PRICE:
                        data.setLabel(getString(R.string.service_shopping_option_price));
                        // Region 1 gets its own price drawable. Every other region uses the shared
                        // price icon.
                        if (mRegion == 1) {
                            data.setImageResource(R.drawable.service_shopping_price_rupee_white_48);
                        } else {
                            data.setImageResource(OPTION_IMAGE_RESID[2]);
                        }
                        break;

                    case OPTION_ID_CATEGORY:
                        data.setLabel(getString(R.string.service_shopping_option_category));
                        data.setImageResource(OPTION_IMAGE_RESID[3]);
                        break;
                }
            }

            // View changes must happen on the UI thread. getView() is checked again there because
            // the view may be gone by the time the runnable runs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        View view = getView();
                        if (view != null) {
                            GridView gridView = (GridView) view.findViewById(R.id.gridview_id);
                            TextView textView = (TextView) view.findViewById(R.id.status_id);
                            TextView labelCtl = (TextView) view.findViewById(R.id.service_label_id);
                            ImageView serviceIconCtl = (ImageView) view.findViewById(R.id.service_icon_id);

                            // On failure, the grid is hidden, the chat header is hidden, and the
                            // status text shows the helper's error string if it returns one.
                            if (mLastStatusCode != 5) {
                                textView.setVisibility(View.VISIBLE);
                                gridView.setVisibility(View.INVISIBLE);

                                if (mIsChatScenario) {
                                    labelCtl.setVisibility(View.GONE);
                                    serviceIconCtl.setVisibility(View.GONE);
                                }

                                String resultString = JeeOPlusHelper.getErrorString(getActivity(), mLastStatusCode);
                                if (resultString != null) {
                                    textView.setText(resultString);
                                }
                            } else {
                                // In the standalone case, the grid container gets a
                                // theme-dependent background and wrap-content height.
                                if (!mIsChatScenario) {
                                    View gridViewLayoutCtl = view.findViewById(R.id.gridview_layout_id);
                                    gridViewLayoutCtl.setBackgroundColor(getResources().getColor(
                                                            mIsDarkTheme ? R.color.color_black2 : R.color.service_grid_item_background_color));
                                    ViewGroup.LayoutParams params = gridViewLayoutCtl.getLayoutParams();
                                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    gridViewLayoutCtl.setLayoutParams(params);
                                }

                                textView.setVisibility(View.GONE);
                                gridView.setVisibility(View.VISIBLE);

                                if (mIsChatScenario) {
                                    labelCtl.setVisibility(View.VISIBLE);
                                    serviceIconCtl.setVisibility(View.VISIBLE);
                                }

                                gridView.setNumColumns(mNumColumns > MAX_AUTOFIT_COLUMNS ? mNumColumns : GridView.AUTO_FIT);
                                // A new adapter is built over mDataList on each successful fetch
                                // and replaces the previous one.
                                ServiceShoppingGridAdapter gridAdapter =
                                        new ServiceShoppingGridAdapter(
                                                getActivity(),
                                                mDataList,
                                                mIsChatScenario,
                                                mIsDarkTheme);
                                gridView.setAdapter(gridAdapter);
                                gridAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception ex) {
                        CoreApplication.trackException(ex);
                    }
                }
            });

        } catch (Exception e) {
            CoreApplication.trackException(e);
        } finally {
            mLock.unlock();
        }
    }
}
