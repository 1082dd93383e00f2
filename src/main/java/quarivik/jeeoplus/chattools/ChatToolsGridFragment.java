/*
 * Shows one category of chat tools (emoticons, stickers or services) as a vertical RecyclerView
 * grid. newInstance sets the category, selector, column count and data list on the instance and
 * also saves both ids in the arguments. After the system re-creates the fragment, onViewCreated
 * rebuilds the fields from those arguments. It then derives a square cell size from the stored
 * activity width and installs DataAdapter, which picks the item layout and binding from the
 * category and selector. A click on any part of a cell resolves the ViewHolder through the view
 * tag and passes the data item to the listener found in onAttach.
 */
package quarivik.jeeoplus.chattools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ChatToolsGridFragment extends Fragment {
    /**
     * Lower bound on the column count: any value of 2 or less becomes 2, including the 0 that
     * ChatToolsUIFactory returns for selectors without a defined column count.
     */
    private static final int MAX_AUTOFIT_COLUMNS = 2;

    /**
     * Bundle keys that let the ids survive re-creation of the fragment.
     */
    private static final String CATEGORY_ID_NAME = "categoryid";
    private static final String SELECTOR_ID_NAME = "selectorid";

    private int mCategoryId;
    private int mSelectorId;
    private RecyclerView mRecyclerView;
    private OnServiceGridItemClickedListener mOnServiceGridItemClickedListener;
    /**
     * Stays 0 until set; onViewCreated uses 0 as the sign that the fields must be restored from
     * the arguments, because the minimum of 2 means a set value is never 0.
     */
    private int mNumColumns;
    /**
     * The adapter calls size() and get() on this list, so it must be non-null before the adapter
     * is attached.
     */
    private List<BaseChatToolsData> mDataList;
    /**
     * Cell edge in pixels, computed as activity width divided by column count, for example 1080 /
     * 4 = 270.
     */
    private int mItemSize;
    private int mStickerPadding;

    private class ViewHolder extends RecyclerView.ViewHolder {

        private View mParentLayoutCtl;
        private ImageView mImageCtl;
        private TextView mTextCtl;

        /**
         * The background, image and label each get the same click listener, and each is tagged
         * with this holder, so a click on any of them resolves to the same position.
         */
        public ViewHolder(View.OnClickListener onClickListener, View itemLayoutView) {
            super(itemLayoutView);
            mParentLayoutCtl = itemLayoutView.findViewById(R.id.parent_layout_id);
            setProperties(onClickListener, mParentLayoutCtl);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.categoryimage_id);
            setProperties(onClickListener, mImageCtl);
            mTextCtl = (TextView) itemLayoutView.findViewById(R.id.categorylabel_id);
            setProperties(onClickListener, mTextCtl);
        }

        private void setProperties(View.OnClickListener onClickListener, View viewCtl) {
            viewCtl.setOnClickListener(onClickListener);
            viewCtl.setTag(this);
        }

    } // class ViewHolder

    private class DataAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh;
            // Emoticons and stickers use the common grid item. Services also use it, except the
            // file-transfer selector, which uses the service layout.
            int servicesGridItemLayoutId = R.layout.chat_tools_common_grid_item;
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // 0: Emoticons, 2: Stickers
            if ( (mCategoryId == JeeOPlusConstants.CATEGORYID_EMOTICONS) ||
                 (mCategoryId == JeeOPlusConstants.CATEGORYID_STICKERS) ) {
                // Inflated without a parent; the layout params are set later during binding.
                View itemLayoutView = inflater.inflate(R.layout.chat_tools_common_grid_item, null);
                vh = new ViewHolder(this, itemLayoutView);
            }
            else {
                int layoutId = servicesGridItemLayoutId;
                if (mSelectorId == JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER) {
                    layoutId = R.layout.service_common_grid_item;
                }
                View itemLayoutView = inflater.inflate(layoutId, null);
                vh = new ViewHolder(this, itemLayoutView);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // The binding choice mirrors the layout choice in onCreateViewHolder, so a
            // service-layout cell is always bound with bindServiceView.
            if ( (mCategoryId == JeeOPlusConstants.CATEGORYID_EMOTICONS) ||
                 (mCategoryId == JeeOPlusConstants.CATEGORYID_STICKERS) ) {
                bindToolsView(viewHolder, position);
            }
            else {
                if (mSelectorId == JeeOPlusConstants.SELECTORID_SERVICE_FILETRANSFER) {
                    bindServiceView(viewHolder, position);
                }
                else {
                    bindToolsView(viewHolder, position);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                ViewHolder vh = (ViewHolder) v.getTag();
                final int position = vh.getAdapterPosition();
                // Without a registered listener the click is ignored.
                if (mOnServiceGridItemClickedListener != null)
                    mOnServiceGridItemClickedListener.OnChatToolsGridItemClicked(mDataList.get(position));
            }
        }

        private void bindToolsView(ViewHolder viewHolder, int position) {
            final BaseChatToolsData data = mDataList.get(position);
            // A ready bitmap takes precedence over a resource id; with neither, the image is
            // hidden.
            if (data.hasIcon()) {
                setViewProperties(viewHolder.mImageCtl, data);
                viewHolder.mImageCtl.setImageBitmap(data.getIcon());
            }
            else if (data.hasIconResource()) {
                setViewProperties(viewHolder.mImageCtl, data);
                viewHolder.mImageCtl.setImageBitmap(BitmapFactory.decodeResource(getResources(), data.getResourceId()));
            }
            else
                viewHolder.mImageCtl.setVisibility(View.GONE);

            // Every tool cell is a square of mItemSize pixels.
            viewHolder.mParentLayoutCtl.setLayoutParams(new RecyclerView.LayoutParams(mItemSize, mItemSize));
            viewHolder.mImageCtl.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // so sticker image gets a real padding for better spacing
            if (mCategoryId == JeeOPlusConstants.CATEGORYID_STICKERS) {
                // Stickers fill the whole cell and are then padded inward, which overrides any
                // size setViewProperties applied from the data.
                viewHolder.mImageCtl.setLayoutParams(new RelativeLayout.LayoutParams(mItemSize, mItemSize));
                viewHolder.mImageCtl.setPadding(mStickerPadding, mStickerPadding, mStickerPadding, mStickerPadding);
            }

        }

        private void bindServiceView(ViewHolder viewHolder, int position) {
            // The background colour is picked by the cell position, so entries are tinted
            // according to their order.
            final int backgroundColor = JeeOPlusHelper.getServiceIconBackgroundColor(getResources(), position);
            BaseChatToolsData data = mDataList.get(position);
            if (data.hasIcon()) {
                setViewProperties(viewHolder.mImageCtl, data);
                viewHolder.mImageCtl.setImageBitmap(data.getIcon());
                CoreHelper.setImagesBackgroundColorAndOvalShape(viewHolder.mImageCtl, backgroundColor, backgroundColor);
            }
            else if (data.hasIconResource()) {
                setViewProperties(viewHolder.mImageCtl, data);
                // Here the resource is loaded as a vector drawable, while bindToolsView decodes it
                // as a bitmap.
                viewHolder.mImageCtl.setImageDrawable(JeeOPlusBackCompat.getVectorDrawable(getResources(), data.getResourceId()));
                CoreHelper.setImagesBackgroundColorAndOvalShape(viewHolder.mImageCtl, backgroundColor, backgroundColor);
            }
            else
                viewHolder.mImageCtl.setVisibility(View.GONE);

            if (data.hasLabelResourceId()) {
                // Only dark theme changes the label colour; otherwise the colour from the layout
                // is kept.
                if (JeeOPlusPreferences.isDarkTheme())
                    viewHolder.mTextCtl.setTextColor(getResources().getColor(R.color.color_darkgrey));
                viewHolder.mTextCtl.setVisibility(View.VISIBLE);
                viewHolder.mTextCtl.setText(data.getLabelResourceId());
            }
            else
                viewHolder.mTextCtl.setVisibility(View.GONE);

            // Width is fixed to the column size, while height wraps so that the label below the
            // icon fits.
            viewHolder.mParentLayoutCtl.setLayoutParams(new RecyclerView.LayoutParams(mItemSize, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void setViewProperties(View view, BaseChatToolsData data) {
            // Resets visibility, because a recycled holder may have been set to GONE by an earlier
            // bind.
            view.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams == null)
                layoutParams = new RecyclerView.LayoutParams(0, 0);

            // Sizes in the data are in dp; a value of 0 or less leaves the existing layout width
            // or height unchanged.
            int width = dpToPx(data.getWidth());
            if (width > 0)
                layoutParams.width = width;

            int height = dpToPx(data.getHeight());
            if (height > 0)
                layoutParams.height = height;

            view.setLayoutParams(layoutParams);
        }

        private int dpToPx(int dp) {
            // Uses the system display density and truncates the result, for example 24 dp at
            // density 2.0 gives 48 px and at density 1.5 gives 36 px.
            return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
        }

    }

    // Factory method to create a new fragment
    public static ChatToolsGridFragment newInstance(int categoryId, int serviceId) {
        ChatToolsGridFragment gridFragment = new ChatToolsGridFragment();

        // the number of columns comes from the resources, but is at least MAX_AUTOFIT_COLUMNS
        final int numColumns = ChatToolsUIFactory.getNumColumns(categoryId, serviceId);
        gridFragment.mCategoryId = categoryId;
        gridFragment.mSelectorId = serviceId;
        // For example a resource value of 4 stays 4, while 1 or 0 becomes 2.
        gridFragment.mNumColumns = (numColumns > MAX_AUTOFIT_COLUMNS) ? numColumns : MAX_AUTOFIT_COLUMNS;
        gridFragment.mDataList = ChatToolsDataFactory.getDataList(categoryId, serviceId);

        // The same ids go into the arguments so the fields can be rebuilt if the system re-creates
        // the fragment through its empty constructor.
        Bundle bundle = new Bundle();
        bundle.putInt(CATEGORY_ID_NAME, categoryId);
        bundle.putInt(SELECTOR_ID_NAME, serviceId);
        gridFragment.setArguments(bundle);

        return gridFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        View view = null;
        // When restored from saved state with no container, the fragment removes itself and
        // returns no view, so onViewCreated does not run for it.
        if ( (container == null) && (savedInstanceState != null) ) {
            // restored without a container: remove this fragment instead of showing it
            getFragmentManager().beginTransaction().remove(this).commit();
        }
        else
            view = inflater.inflate(R.layout.recyclerview, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // After the system recreates the fragment, the fields come back from the arguments.
        Bundle args = getArguments();
        // Fields are still at their defaults after re-creation, so they are recomputed exactly as
        // newInstance computes them.
        if ((mNumColumns == 0) && (args != null)) {
            mCategoryId = args.getInt(CATEGORY_ID_NAME);
            mSelectorId = args.getInt(SELECTOR_ID_NAME);
            final int numColumns = ChatToolsUIFactory.getNumColumns(mCategoryId, mSelectorId);
            mNumColumns = (numColumns > MAX_AUTOFIT_COLUMNS) ? numColumns : MAX_AUTOFIT_COLUMNS;
            mDataList = ChatToolsDataFactory.getDataList(mCategoryId, mSelectorId);
        }

        // Integer division drops the remainder, for example 1081 / 4 = 270, leaving one pixel
        // unused.
        mItemSize = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) / mNumColumns;
        mStickerPadding = getResources().getDimensionPixelSize(R.dimen.chat_tools_stickers_padding);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), mNumColumns, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(new DataAdapter());
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity is checked first and then the parent fragment. If neither implements
        // the listener, the error is only tracked and clicks are then ignored.
        if (activity instanceof OnServiceGridItemClickedListener)
            mOnServiceGridItemClickedListener = (OnServiceGridItemClickedListener) activity;
        else if (getParentFragment() instanceof OnServiceGridItemClickedListener)
            mOnServiceGridItemClickedListener = (OnServiceGridItemClickedListener) getParentFragment();
        else
            CoreApplication.trackException(new IllegalArgumentException(activity + " must implement interface " + OnServiceGridItemClickedListener.class.getSimpleName()));
    }

    @Override
    public void onDetach() {
        // Cleared so that clicks arriving after detach do not reach the old host.
        mOnServiceGridItemClickedListener = null;
        super.onDetach();
    }

}
