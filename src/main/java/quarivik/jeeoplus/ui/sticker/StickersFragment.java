/*
 * Shows stickers as horizontal pages, one per category, each page a GridView of sticker images,
 * together with a horizontal strip of category icons. mSelectionIndex links the two lists:
 * scrolling the pages sets it from the last visible page and highlights that icon, while tapping
 * an icon sets it and scrolls the pages there. Page contents come from string-array resources
 * whose entries name drawables, resolved to ids when a page is bound. A tap on a sticker is passed
 * as its StickerGridData to the listener given to newInstance.
 */
package quarivik.jeeoplus.ui.sticker;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.utils.CoreHelper;

public class StickersFragment extends Fragment
{
  /**
   * One entry per category; its index is the item position in both the selector strip and the page
   * list, and both adapters report its size.
   */
  private ArrayList<StickerListData> mStickerList = new ArrayList();
  /**
   * Keyed by page position; getData reads it before building a page's list from resources.
   */
  private HashMap<Integer, ArrayList<StickerGridData>> mStickerMap = new HashMap();
  private String mPackageName;
  /**
   * Set only by newInstance, not kept in the arguments Bundle; when null, sticker taps are
   * ignored.
   */
  private OnStickerGridItemClickedListener mClickedListener;
  private RecyclerView mStickerSelectorRecyclerView;
  private RecyclerView mStickerRecyclerView;
  /**
   * Position of the current category in both lists, 0 at start; written by the scroll listener and
   * by selector taps.
   */
  private int mSelectionIndex;





  public static StickersFragment newInstance(OnStickerGridItemClickedListener onGridListener)
  {
    Bundle args = new Bundle();
    StickersFragment fragment = new StickersFragment();
    fragment.setArguments(args);
    fragment.mClickedListener = onGridListener;
    return fragment;
  }

  /**
   * Inflates only on a fresh start; when a saved state exists it returns null, leaving the
   * fragment without a view, so onViewCreated is not reached.
   */
  @Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view;
    if (savedInstanceState == null){
	view = inflater.inflate(R.layout.fragment_stickers, container, false);
    }else{
    	 view = null;
    }
	return view;
}
  @Override

  public void onViewCreated(View view, Bundle savedInstanceState)
  {

	  mPackageName = JeeOPlusApplication.getInstance().getPackageName();

    RecyclerView.LayoutManager selectorLayoutManager;
    StickerSelectorDataAdapter selectorDataAdapter;
    RecyclerView.LayoutManager stickerLayoutManager;
    StickerDataAdapter stickerDataAdapter;
    TypedValue typedValue = new TypedValue();
    // The scale factors are read as floats through TypedValue with references resolved; each
    // category below then takes either the emoji or the word factor and column count.
    getResources().getValue(R.integer.stickers_emoji_scale_factor, typedValue, true);

    float emojiScaleFactor = typedValue.getFloat();
    int emojiColumns = getResources().getInteger(R.integer.stickers_grid_numcolumns);
    typedValue = new TypedValue();
    getResources().getValue(R.integer.stickers_word_scale_factor, typedValue, true);
    float wordScaleFactor = typedValue.getFloat();
    int wordColumns = getResources().getInteger(R.integer.stickers_word_grid_numcolumns);
    // The order of these entries sets the page order; only the words category uses non-drawable
    // entries with the word scale factor and columns.
    this.mStickerList.add(new StickerListData(R.array.sticker_style_id, R.drawable.sticker_emoji_1f455, true, emojiScaleFactor, emojiColumns));
    this.mStickerList.add(new StickerListData(R.array.sticker_words_id, R.drawable.sticker_emoji_1f4dd, false, wordScaleFactor, wordColumns));
    this.mStickerList.add(new StickerListData(R.array.sticker_fun_id, R.drawable.sticker_emoji_1f3b7, true, emojiScaleFactor, emojiColumns));
    this.mStickerList.add(new StickerListData(R.array.sticker_misc_id, R.drawable.sticker_emoji_2b50, true, emojiScaleFactor, emojiColumns));
    this.mStickerList.add(new StickerListData(R.array.sticker_emotions_id, R.drawable.sticker_emoji_1f600, true, emojiScaleFactor, emojiColumns));
    this.mStickerList.add(new StickerListData(R.array.sticker_activities_id, R.drawable.sticker_emoji_1f382, true, emojiScaleFactor, emojiColumns));
    this.mStickerList.add(new StickerListData(R.array.sticker_food_id, R.drawable.sticker_emoji_1f355, true, emojiScaleFactor, emojiColumns));
    this.mStickerList.add(new StickerListData(R.array.sticker_animals_id, R.drawable.sticker_emoji_1f981, true, emojiScaleFactor, emojiColumns));
    this.mStickerList.add(new StickerListData(R.array.sticker_travel_id, R.drawable.sticker_emoji_1f696, true, emojiScaleFactor, emojiColumns));
    this.mStickerList.add(new StickerListData(R.array.sticker_weather_id, R.drawable.sticker_emoji_1f31e, true, emojiScaleFactor, emojiColumns));


    selectorLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    this.mStickerSelectorRecyclerView = ((RecyclerView)view.findViewById(R.id.sticker_selector_list_id));
    selectorDataAdapter = new StickerSelectorDataAdapter();
    this.mStickerSelectorRecyclerView.setAdapter(selectorDataAdapter);
    this.mStickerSelectorRecyclerView.setLayoutManager(selectorLayoutManager);
    selectorDataAdapter.notifyDataSetChanged();
    // Brings the icon at the current selection into view.
    this.mStickerSelectorRecyclerView.scrollToPosition(this.mSelectionIndex);

    stickerLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    this.mStickerRecyclerView = ((RecyclerView)view.findViewById(R.id.sticker_list_id));

    // Keep the category selector in sync with the sticker page being scrolled to
    this.mStickerRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
    {
      // Takes the last visible position, so while swiping from page 2 to page 3 the index becomes
      // 3 once any of page 3 is on screen; the selector is scrolled there before its holder is
      // looked up, and if that holder is not laid out yet the highlight stays as it was.
      public void onScrolled(RecyclerView rv, int deltaX, int deltaY)
      {
        LinearLayoutManager llm = (LinearLayoutManager)StickersFragment.this.mStickerRecyclerView.getLayoutManager();
        StickersFragment.this.mSelectionIndex = llm.findLastVisibleItemPosition();
        StickersFragment.this.mStickerSelectorRecyclerView.scrollToPosition(StickersFragment.this.mSelectionIndex);
        StickersFragment.StickerSelectorDataAdapter selectorAdapter = (StickersFragment.StickerSelectorDataAdapter)StickersFragment.this.mStickerSelectorRecyclerView.getAdapter();
        selectorAdapter.setCurrentSelection();
      }
    });
    stickerDataAdapter = new StickerDataAdapter();
    this.mStickerRecyclerView.setAdapter(stickerDataAdapter);
    this.mStickerRecyclerView.setLayoutManager(stickerLayoutManager);
    stickerDataAdapter.notifyDataSetChanged();
    this.mStickerRecyclerView.scrollToPosition(this.mSelectionIndex);
  }

  /**
   * The tag carries the holder so the shared click listener can find which selector item was
   * tapped.
   */
  private void setProperties(View.OnClickListener onClickListener, View view, RecyclerView.ViewHolder properties)
  {

    view.setOnClickListener(onClickListener);
    view.setTag(properties);
  }

  /**
   * Describes one category: the string array of sticker names, the selector icon, whether entries
   * are drawables, and the scale factor and column count used for its entries and grid.
   */
  private static class StickerListData
  {
    public int mColumns;
    public boolean mIsDrawable;
    public float mScaleFactor;
    public int mStickerArrayId;
    public int mStickerImageId;

    public StickerListData(int stickerArrayId, int stickerImageId, boolean isDrawable, float scaleFactor, int columns)
    {
      this.mStickerArrayId = stickerArrayId;
      this.mStickerImageId = stickerImageId;
      this.mIsDrawable = isDrawable;
      this.mScaleFactor = scaleFactor;
      this.mColumns = columns;
    }
  }

  private class StickerDataAdapter extends RecyclerView.Adapter<StickerViewHolder>
  {
    public StickersFragment.StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      LayoutInflater layoutInflater = (LayoutInflater)StickersFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent, so the layout's root size attributes are not applied;
      // onBindViewHolder sizes the grid instead.
      View itemLayoutView = layoutInflater.inflate(R.layout.gridview, null);
      StickerViewHolder stickerViewHolder = new StickerViewHolder(itemLayoutView);
      return stickerViewHolder;
    }

    public void onBindViewHolder(StickersFragment.StickerViewHolder stickerViewHolder, int position)
    {
      // Each page's grid gets the list's measured width and height, which are 0 if the list has
      // not been measured yet.
      CoreHelper.setSize(stickerViewHolder.mGridView, StickersFragment.this.mStickerRecyclerView.getMeasuredWidth(), StickersFragment.this.mStickerRecyclerView.getMeasuredHeight());

      stickerViewHolder.mGridView.setNumColumns(StickersFragment.this.mStickerList.get(position).mColumns);

      // A new grid adapter is built on every bind, and it also serves as the grid's item click
      // listener.
      StickersFragment.StickerGridAdapter stickerGridAdapter = new StickerGridAdapter(getData(position));

      stickerViewHolder.mGridView.setOnItemClickListener(stickerGridAdapter);
      stickerViewHolder.mGridView.setAdapter(stickerGridAdapter);
      stickerGridAdapter.notifyDataSetChanged();
    }

    public int getItemCount()
    {
      return StickersFragment.this.mStickerList.size();
    }

    /**
     * Builds a page's entries in the order of the category's string array; each name is looked up
     * as a drawable in this app's package, and getIdentifier gives 0 for a name with no such
     * drawable. All entries share the category's drawable flag and scale factor.
     */
    private ArrayList<StickerGridData> getData(int position)
    {
      ArrayList data = StickersFragment.this.mStickerMap.get(Integer.valueOf(position));
      if (data == null)
      {
        data = new ArrayList();
        String[] stickerNames = StickersFragment.this.getResources().getStringArray(StickersFragment.this.mStickerList.get(position).mStickerArrayId);

        for (int i = 0; i < stickerNames.length; i++)
          data.add(new StickerGridData(stickerNames[i], StickersFragment.this.getResources().getIdentifier(stickerNames[i], "drawable", StickersFragment.this.mPackageName), StickersFragment.this.mStickerList.get(position).mIsDrawable, StickersFragment.this.mStickerList.get(position).mScaleFactor));
      }

      return data;
    }
  }

  private class StickerViewHolder extends RecyclerView.ViewHolder
  {
    public GridView mGridView;

    public StickerViewHolder(View itemLayoutView)
    {
      super(itemLayoutView);
      this.mGridView = ((GridView)itemLayoutView.findViewById(R.id.gridview_id));
      this.mGridView.setVerticalScrollBarEnabled(false);
    }
  }

  /**
   * Supplies sticker cells to one page's grid and forwards taps on them.
   */
  public class StickerGridAdapter extends ArrayAdapter<StickerGridData>
    implements AdapterView.OnItemClickListener
  {
    public StickerGridAdapter(List<StickerGridData> objects)
    {
      super(getActivity(), R.layout.chat_tools_emoticon_grid_item, objects);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      View v = null;
      // Reuses the recycled cell when the grid offers one, else inflates a new one.
      if (convertView != null)
        v = convertView;
      else
        v = View.inflate(StickersFragment.this.getActivity(), R.layout.chat_tools_emoticon_grid_item, null);

      StickerGridData entry = getItem(position);

      ImageView stickerImage = (ImageView)v.findViewById(R.id.categoryimage_id);
      // Shows the drawable id that getData stored for this entry.
      stickerImage.setImageResource(entry.getResourceId());

      // From API 16 the cell is made square at the grid's column width; GridView.getColumnWidth is
      // not available below that level, so older devices keep the inflated size.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      {
        GridView gridView = (GridView)parent;
        int size = gridView.getColumnWidth();
        v.setLayoutParams(new AbsListView.LayoutParams(size, size));
      }

      return v;
    }

    /**
     * Forwards the tapped entry itself, so the listener gets its name, resource id, drawable flag
     * and scale factor.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		 if (StickersFragment.this.mClickedListener != null)

			 StickersFragment.this.mClickedListener.onStickerGridItemClicked(getItem(position));
	}
  }

  private class StickerSelectorViewHolder extends RecyclerView.ViewHolder
  {
    /**
     * Layout view used in onClick to find the item's adapter position.
     */
    public View mParentCtl;
    public ImageView mImageCtl;

    public StickerSelectorViewHolder(View itemLayoutView)
    {
      super(itemLayoutView);
      this.mParentCtl = itemLayoutView.findViewById(R.id.sticker_selector_item_layout_id);
      this.mImageCtl = ((ImageView)itemLayoutView.findViewById(R.id.categoryimage_id));
    }
  }

  /**
   * Drives the category strip and remembers the one holder shown as selected, so that icon can be
   * dimmed again when another is chosen.
   */
  private class StickerSelectorDataAdapter extends RecyclerView.Adapter<StickersFragment.StickerSelectorViewHolder>
    implements View.OnClickListener
  {
    private StickersFragment.StickerSelectorViewHolder mSelectionViewHolder;

    public StickersFragment.StickerSelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      LayoutInflater layoutInflater = (LayoutInflater)StickersFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View itemLayoutView = layoutInflater.inflate(R.layout.sticker_selector_list_item, null);
      StickersFragment.StickerSelectorViewHolder selectorViewHolder = new StickersFragment.StickerSelectorViewHolder(itemLayoutView);
      return selectorViewHolder;
    }

    public void onBindViewHolder(StickersFragment.StickerSelectorViewHolder stickerViewHolder, int position)
    {
      // The click listener goes on the icon, and the icon's tag holds this holder.
      StickersFragment.this.setProperties(this, stickerViewHolder.mImageCtl, stickerViewHolder);
      stickerViewHolder.mImageCtl.setImageResource(StickersFragment.this.mStickerList.get(position).mStickerImageId);
      // Recycled holders are reset here, so a holder that was highlighted at another position is
      // dimmed again when rebound.
      if (position == StickersFragment.this.mSelectionIndex)
        setCurrentSelection(stickerViewHolder);
      else
        setSelection(stickerViewHolder, false);
    }

    public int getItemCount()
    {
      return StickersFragment.this.mStickerList.size();
    }

    /**
     * Ignores taps on items with no position; otherwise it highlights the icon, stores the index
     * and scrolls the pages to that category.
     */
    public void onClick(View view) {
      StickersFragment.StickerSelectorViewHolder svh = (StickersFragment.StickerSelectorViewHolder)view.getTag();
      int itemPosition = StickersFragment.this.mStickerSelectorRecyclerView.getChildPosition(svh.mParentCtl);
      if (itemPosition != RecyclerView.NO_POSITION) {
        setCurrentSelection(svh);
        StickersFragment.this.mSelectionIndex = itemPosition;
        StickersFragment.this.mStickerRecyclerView.scrollToPosition(StickersFragment.this.mSelectionIndex);
      }
    }

    /**
     * Highlights the holder at mSelectionIndex; when that item is not laid out the lookup gives
     * null and the highlight is left unchanged.
     */
    public void setCurrentSelection()
    {
      StickersFragment.StickerSelectorViewHolder svh = (StickersFragment.StickerSelectorViewHolder)StickersFragment.this.mStickerSelectorRecyclerView.findViewHolderForAdapterPosition(StickersFragment.this.mSelectionIndex);
      setCurrentSelection(svh);
    }

    /**
     * Dims the previous holder before highlighting the new one; if both are the same holder, it
     * ends up highlighted.
     */
    private void setCurrentSelection(StickersFragment.StickerSelectorViewHolder svh)
    {
      if (svh != null)
      {
        if (this.mSelectionViewHolder != null)
          setSelection(this.mSelectionViewHolder, false);
        this.mSelectionViewHolder = svh;
        setSelection(this.mSelectionViewHolder, true);
      }
    }

    private void setSelection(StickersFragment.StickerSelectorViewHolder svh, boolean selected)
    {
      // Selected icons are drawn fully opaque, others at 20% alpha.
      float alphaSetting = selected ? 1.0F : 0.2F;
      svh.mImageCtl.setAlpha(alphaSetting);
    }
  }
}
