/*
 * Lets the user pick an animation for each sticker or text item being placed. A horizontal
 * selector lists the draw items, and a grid below shows every animation option previewed on the
 * item at mSelectionIndex, which both adapters share. Tapping a selector entry moves that index
 * and rebinds the grid. Tapping a grid cell edits the selected item's own AnimationData in place,
 * keeping at most one option per bit group. The play button forwards to the listener given to
 * newInstance, which keeps the listener and list only in fields, not in the arguments bundle.
 */
package quarivik.jeeoplus.ui.sticker;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.EmotIconTextView;

public class AnimationsFragment extends Fragment implements View.OnClickListener {
    private OnStickerAnimationListener mOnStickerAnimationListener;
    private RecyclerView mAnimationsSelectorRecyclerView;
    private RecyclerView mAnimationsRecyclerView;
    private int mAnimationUnselectedBackground;
    private int mAnimationSelectedBackground;
    /**
     * Grid options in display order, with NONE at position 0; each entry's mask names the bit
     * group it belongs to.
     */
    private ArrayList<AnimationData> mAnimationList = new ArrayList<AnimationData>();
    private ArrayList<BaseDrawData> mDrawDataList;
    /**
     * Index into mDrawDataList of the item being edited; both adapters read it, so it must stay
     * within that list's bounds.
     */
    private int mSelectionIndex;
    private int mGridColumns;

    public static AnimationsFragment newInstance(OnStickerAnimationListener stickersAnimationListener, ArrayList<BaseDrawData> drawDataList) {
        Bundle args = new Bundle();
        AnimationsFragment fragment = new AnimationsFragment();
        fragment.setArguments(args);
        fragment.mOnStickerAnimationListener = stickersAnimationListener;
        fragment.mDrawDataList = drawDataList;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // After a state restore no view is built, so onViewCreated and the list setup do not run.
        if (savedInstanceState != null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.fragment_stickers_animation, container,
                false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mGridColumns = getResources().getInteger(R.integer.stickers_animation_grid_numcolumns);
        mAnimationUnselectedBackground = R.drawable.stickers_animation_unselected_background;
        mAnimationSelectedBackground = R.drawable.stickers_animation_selected_background;
        // The stored repeat count of -1 does not affect previews, since animatePreview sets an
        // infinite repeat. Fade in and out share MASK_FADE, so picking one replaces the other; the
        // same holds for the center pair and the eight linear directions.
        mAnimationList.add(new AnimationData(AnimationData.NONE, AnimationData.NONE, -1));
        mAnimationList.add(new AnimationData(AnimationData.ROTATE, AnimationData.ROTATE, -1));
        mAnimationList.add(new AnimationData(AnimationData.FADE_IN, AnimationData.MASK_FADE, -1));
        mAnimationList.add(new AnimationData(AnimationData.FADE_OUT, AnimationData.MASK_FADE, -1));
        mAnimationList.add(new AnimationData(AnimationData.CENTER_IN, AnimationData.MASK_CENTER, -1));
        mAnimationList.add(new AnimationData(AnimationData.CENTER_OUT, AnimationData.MASK_CENTER, -1));
        mAnimationList.add(new AnimationData(AnimationData.LEFT_IN, AnimationData.MASK_LINEAR, -1));
        mAnimationList.add(new AnimationData(AnimationData.RIGHT_IN, AnimationData.MASK_LINEAR, -1));
        mAnimationList.add(new AnimationData(AnimationData.TOP_IN, AnimationData.MASK_LINEAR, -1));
        mAnimationList.add(new AnimationData(AnimationData.BOTTOM_IN, AnimationData.MASK_LINEAR, -1));
        mAnimationList.add(new AnimationData(AnimationData.LEFT_OUT, AnimationData.MASK_LINEAR, -1));
        mAnimationList.add(new AnimationData(AnimationData.RIGHT_OUT, AnimationData.MASK_LINEAR, -1));
        mAnimationList.add(new AnimationData(AnimationData.TOP_OUT, AnimationData.MASK_LINEAR, -1));
        mAnimationList.add(new AnimationData(AnimationData.BOTTOM_OUT, AnimationData.MASK_LINEAR, -1));

        View viewCtl = view.findViewById(R.id.stickers_animation_play_id);
        viewCtl.setOnClickListener(this);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mAnimationsSelectorRecyclerView = (RecyclerView) view.findViewById(R.id.animation_selector_list_id);
        AnimationsSelectorDataAdapter animationsSelectorDataAdapter = new AnimationsSelectorDataAdapter();
        mAnimationsSelectorRecyclerView.setAdapter(animationsSelectorDataAdapter);
        mAnimationsSelectorRecyclerView.setLayoutManager(layoutManager);
        animationsSelectorDataAdapter.notifyDataSetChanged();
        // If the selected holder is not laid out yet, findViewHolderForAdapterPosition returns
        // null and the call does nothing; onBindViewHolder applies the highlight when that
        // position is bound.
        mAnimationsSelectorRecyclerView.scrollToPosition(mSelectionIndex);
        animationsSelectorDataAdapter.setCurrentSelection();

        final int decorOffset = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
        layoutManager = new GridLayoutManager(getActivity(), mGridColumns, GridLayoutManager.VERTICAL, false);
        mAnimationsRecyclerView = (RecyclerView) view.findViewById(R.id.animation_list_id);
        mAnimationsRecyclerView.setClipToPadding(false);
        mAnimationsRecyclerView.setVerticalScrollBarEnabled(false);
        // Every cell gets the same offset on all four sides, so adjacent cells end up 2 ×
        // decorOffset apart; clipToPadding false lets edge cells draw into the list's padding.
        mAnimationsRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                super.getItemOffsets(outRect, itemPosition, parent);
                outRect.set(decorOffset, decorOffset, decorOffset, decorOffset);
            }
        });
        // Previews repeat without end, so the animation is cleared when a cell is recycled rather
        // than left running on a reused view.
        mAnimationsRecyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (holder instanceof AnimationViewHolder) {
                    AnimationViewHolder animationViewHolder = (AnimationViewHolder) holder;
                    animationViewHolder.mImageCtl.clearAnimation();
                    animationViewHolder.mTextCtl.clearAnimation();
                }
            }
        });

        // Built after mGridColumns is read, since its constructor divides by the column count.
        final AnimationsDataAdapter animationsDataAdapter = new AnimationsDataAdapter();
        mAnimationsRecyclerView.setAdapter(animationsDataAdapter);
        mAnimationsRecyclerView.setLayoutManager(layoutManager);
        animationsDataAdapter.notifyDataSetChanged();
    }

    /**
     * Needs onViewCreated to have run, because both recycler views are used, and a non-empty list,
     * because the grid binds against mDrawDataList.get(0).
     */
    public void setData(ArrayList<BaseDrawData> drawDataList) {
        mDrawDataList = drawDataList;
        mSelectionIndex = 0;
        mAnimationsSelectorRecyclerView.getAdapter().notifyDataSetChanged();
        mAnimationsSelectorRecyclerView.scrollToPosition(mSelectionIndex);
        mAnimationsRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Routes clicks from all three views of a holder to one listener and stores the holder as the
     * tag, so onClick can get back to the holder whichever view was tapped.
     */
    private void setProperties(View.OnClickListener listener, View viewCtl,
                               RecyclerView.ViewHolder viewHolder) {
        viewCtl.setOnClickListener(listener);
        viewCtl.setTag(viewHolder);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stickers_animation_play_id:
                mOnStickerAnimationListener.animateStickers();
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors mDrawDataList as a horizontal strip; the highlight moves by dimming and brightening
     * holders through mSelectionViewHolder rather than by rebinding this list.
     */
    private class AnimationsSelectorDataAdapter extends RecyclerView.Adapter<AnimationSelectorViewHolder> implements View.OnClickListener {
        private AnimationSelectorViewHolder mSelectionViewHolder;

        @Override
        public AnimationSelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemLayoutView = inflater.inflate(R.layout.sticker_animation_selector_list_item, null);
            AnimationSelectorViewHolder viewHolder = new AnimationSelectorViewHolder(
                    itemLayoutView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(AnimationSelectorViewHolder holder,
                                     int position) {
            setProperties(this, holder.mParentCtl, holder);
            setProperties(this, holder.mImageCtl, holder);
            setProperties(this, holder.mTextCtl, holder);
            // Items that are neither StickerDrawData nor TextDrawData leave both views with
            // whatever visibility the reused holder already had.
            BaseDrawData drawData = mDrawDataList.get(position);
            if (drawData instanceof StickerDrawData) {
                holder.mImageCtl.setImageDrawable(((StickerDrawData) drawData).mImageDrawable);
                holder.mTextCtl.setVisibility(View.GONE);
                holder.mImageCtl.setVisibility(View.VISIBLE);
            } else if (drawData instanceof TextDrawData) {
                holder.mTextCtl.setText(((TextDrawData) drawData).mText);
                holder.mTextCtl.setTextColor(((TextDrawData) drawData).mPaint.getColor());
                holder.mTextCtl.setVisibility(View.VISIBLE);
                holder.mImageCtl.setVisibility(View.GONE);
            }
            // Binding the selected position also refreshes the grid through setCurrentSelection,
            // so the grid previews this item.
            boolean isSelected = position == mSelectionIndex;
            if (isSelected) {
                setCurrentSelection(holder);
            } else {
                holder.setSelection(false);
            }
        }

        @Override
        public int getItemCount() {
            return mDrawDataList.size();
        }

        @Override
        public void onClick(View view) {
            AnimationSelectorViewHolder holder = (AnimationSelectorViewHolder) view
                    .getTag();
            // NO_POSITION means no adapter position could be found for the tapped item, so the tap
            // is dropped and the selection kept.
            int position = mAnimationsSelectorRecyclerView.getChildPosition(holder.mParentCtl);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            mSelectionIndex = position;
            setCurrentSelection(holder);
        }

        /**
         * Looks up the holder at mSelectionIndex among the laid-out views; the result is null when
         * that position is not on screen.
         */
        public void setCurrentSelection() {
            AnimationSelectorViewHolder holder = (AnimationSelectorViewHolder) mAnimationsSelectorRecyclerView
                    .findViewHolderForAdapterPosition(mSelectionIndex);
            setCurrentSelection(holder);
        }

        /**
         * Does nothing for null. Otherwise it dims the old highlight, brightens the new holder and
         * rebinds the whole grid, so previews and highlighted options follow the newly selected
         * item.
         */
        private void setCurrentSelection(AnimationSelectorViewHolder holder) {
            if (holder != null) {
                if (mSelectionViewHolder != null) {
                    mSelectionViewHolder.setSelection(false);
                }
                mSelectionViewHolder = holder;
                mSelectionViewHolder.setSelection(true);
                mAnimationsRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private class AnimationSelectorViewHolder extends RecyclerView.ViewHolder {
        public View mParentCtl;
        public ImageView mImageCtl;
        public EmotIconTextView mTextCtl;

        public AnimationSelectorViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mParentCtl = itemLayoutView.findViewById(R.id.stickers_layout_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.categoryimage_id);
            mTextCtl = (EmotIconTextView) itemLayoutView.findViewById(R.id.category_text_id);
        }

        public void setSelection(boolean isSelected) {
            // The selected entry is fully opaque, the others are drawn at half alpha.
            mImageCtl.setAlpha(isSelected ? 1.0f : 0.5f);
            mTextCtl.setAlpha(isSelected ? 1.0f : 0.5f);
        }
    }

    /**
     * Grid of square cells, one per mAnimationList entry, each previewing its animation on the
     * currently selected draw item and highlighting the options that item already has.
     */
    private class AnimationsDataAdapter extends RecyclerView.Adapter<AnimationViewHolder> implements View.OnClickListener {
        final int mItemSize;

        public AnimationsDataAdapter() {
            int padding = getResources().getDimensionPixelSize(R.dimen.dp_4);
            // Cell side is the stored activity width minus padding on both sides, divided by the
            // column count with integer division; for example width 1080, padding 8 and 4 columns
            // give (1080 - 16) / 4 = 266 pixels.
            mItemSize = (JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) - padding * 2)
                    / mGridColumns;
        }

        @Override
        public AnimationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemLayoutView = inflater.inflate(R.layout.sticker_animation_grid_item, null);
            AnimationViewHolder viewHolder = new AnimationViewHolder(
                    itemLayoutView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(AnimationViewHolder holder,
                                     int position) {
            // Layout params are set on every bind to keep each cell square at mItemSize.
            holder.mParentCtl.setLayoutParams(new ViewGroup.LayoutParams(mItemSize, mItemSize));
            setProperties(this, holder.mParentCtl, holder);
            setProperties(this, holder.mImageCtl, holder);
            setProperties(this, holder.mTextCtl, holder);
            AnimationData animationData = mAnimationList.get(position);
            AnimationData selectedAnimationData = mDrawDataList.get(mSelectionIndex).mAnimationData;
            // NONE has mask NONE, so it is highlighted only when the item's id is exactly NONE.
            // Any other option is highlighted when the item's bits within that option's group
            // equal the option; for example id ROTATE | FADE_IN = 0x300 highlights FADE_IN because
            // 0x300 & 0x600 = 0x200, but not LEFT_IN because 0x300 & 0xFF = 0.
            boolean isSelected = (selectedAnimationData.mId == AnimationData.NONE
                    && animationData.mId == AnimationData.NONE)
                    || (animationData.mMask != AnimationData.NONE && (selectedAnimationData.mId & animationData
                    .mMask) == animationData.mId);
            holder.setSelection(isSelected);

            BaseDrawData drawData = mDrawDataList.get(mSelectionIndex);
            if (drawData instanceof StickerDrawData) {
                holder.mImageCtl.setImageDrawable(((StickerDrawData) drawData).mImageDrawable);
                holder.mTextCtl.setVisibility(View.GONE);
                holder.mImageCtl.setVisibility(View.VISIBLE);
                // Each cell previews its own animation on the selected item's content; the NONE
                // entry starts nothing.
                animationData.animatePreview(holder.mImageCtl);
            } else if (drawData instanceof TextDrawData) {
                holder.mTextCtl.setText(((TextDrawData) drawData).mText);
                holder.mTextCtl.setTextColor(((TextDrawData) drawData).mPaint.getColor());
                holder.mTextCtl.setVisibility(View.VISIBLE);
                holder.mImageCtl.setVisibility(View.GONE);
                animationData.animatePreview(holder.mTextCtl);
            }
        }

        @Override
        public void onClick(View view) {
            AnimationViewHolder holder = (AnimationViewHolder) view
                    .getTag();
            int position = mAnimationsRecyclerView.getChildPosition(holder.mParentCtl);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            AnimationData animationData = mAnimationList.get(position);
            AnimationData selectedAnimationData = mDrawDataList.get(mSelectionIndex).mAnimationData;
            // Starting from NONE, the clicked option replaces the value outright, and clicking
            // NONE clears every group at once.
            if (selectedAnimationData.mId == AnimationData.NONE
                    || animationData.mId == AnimationData.NONE) {
                // The change is written into the item's own AnimationData object, so holders of
                // mDrawDataList see it without any callback.
                selectedAnimationData.mId = animationData.mId;
                selectedAnimationData.mMask = animationData.mMask;
            } else {
                // Clear the clicked animation's mask group, then set it unless it was already selected
                boolean isSelected = (selectedAnimationData.mId & animationData.mMask) == animationData.mId;
                // Example: id 0x300 with mask 0x700, clicking FADE_OUT (0x400, group 0x600) finds
                // 0x200 set, clears the group to id 0x100 and mask 0x100, then adds FADE_OUT for
                // id 0x500 and mask 0x700. Clicking ROTATE on 0x500 finds it set and leaves id
                // 0x400; clearing the last option leaves 0, the same as NONE.
                selectedAnimationData.mId &= ~animationData.mMask;
                selectedAnimationData.mMask &= ~animationData.mMask;
                if (!isSelected) {
                    selectedAnimationData.mId |= animationData.mId;
                    selectedAnimationData.mMask |= animationData.mMask;
                }
            }
            // Rebinds every cell so highlights and previews reflect the new id.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mAnimationList.size();
        }
    }

    private class AnimationViewHolder extends RecyclerView.ViewHolder {
        public View mParentCtl;
        public ImageView mImageCtl;
        public EmotIconTextView mTextCtl;
        public ImageView mIndicatorCtl;

        public AnimationViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mParentCtl = itemLayoutView.findViewById(R.id.stickers_layout_id);
            mImageCtl = (ImageView) itemLayoutView.findViewById(R.id.categoryimage_id);
            mTextCtl = (EmotIconTextView) itemLayoutView.findViewById(R.id.category_text_id);
            mIndicatorCtl = (ImageView) itemLayoutView.findViewById(R.id.categoryselectedimage_id);
        }

        /**
         * Selected cells get the selected background and a visible indicator; the others get the
         * unselected background with the indicator removed from layout.
         */
        public void setSelection(boolean isSelected) {
            mParentCtl.setBackgroundResource(isSelected ? mAnimationSelectedBackground : mAnimationUnselectedBackground);
            mIndicatorCtl.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
    }
}
