/*
 * Builds a process-wide catalogue of image filters, grouped by category, and shows it as two
 * linked horizontal lists: a strip of category names and a pager with one grid of preview
 * thumbnails per category. The static catalogue is built once, lazily, from whatever filters the
 * device reports as supported, and each entry gets a sequential integer id. Both the fragment and
 * the static getEffectBitmap look effects up by that id. Thumbnails are rendered per category the
 * first time a page is bound. Tapping a grid cell renders the chosen filter on the full background
 * bitmap and hands the result, id and parameters to the listener. Scrolling either list keeps the
 * other in step through the shared mSelectionIndex.
 */
package quarivik.jeeoplus.ui.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.LayoutManager;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.ui.opengl.OpenGLEffect;
import quarivik.jeeoplus.ui.opengl.OpenGLEffect.EffectParameter;

public class EffectsFragment extends Fragment {
	/**
	 * Next id to hand out; each addEffectData call and the leading "no effect" entry take one and
	 * advance it, so ids follow insertion order starting at 0 in a fresh process.
	 */
	private static int mEffectId;
	/**
	 * Catalogue shared by every instance and by getEffectBitmap; it is filled only while empty, so
	 * it is built once per process and its entries (and their thumbnails) outlive any one
	 * fragment.
	 */
	private static ArrayList<EffectListData> mEffectListData = new ArrayList<EffectListData>();

	/**
	 * Indexes of categories whose thumbnails this instance has already rendered; per instance, so
	 * a new fragment renders them again for its own thumbnail bitmap.
	 */
	private ArrayList<Integer> mInitializedData = new ArrayList<Integer>();

	private Bitmap mBackgroundBitmap;
	private Bitmap mThumbnailBitmap;
	/**
	 * Id highlighted in the grids and used to pick the starting category and grid position; 0 is
	 * the "no effect" entry when the catalogue was built in this process.
	 */
	private int mSelectedEffectId;
	private int mAnimationUnselectedBackground;
	private int mAnimationSelectedBackground;

	private RecyclerView mEffectsRecyclerView;
	private RecyclerView mEffectsSelectorRecyclerView;

	private int mGridColumns;

	/**
	 * Index of the category shown in both lists; written by the pager's scroll listener and by
	 * taps on the category strip, and read when binding the strip.
	 */
	private int mSelectionIndex;

	private OnEffectGridItemClickedListener mClickedListener;

	/**
	 * Values are stored straight on the instance rather than in the arguments Bundle, so they
	 * exist only on a fragment made through this factory.
	 */
	public static EffectsFragment newInstance(OnEffectGridItemClickedListener clickedListener, Bitmap bgBitmap, int selectedEffectId) {
		Bundle args = new Bundle();
		EffectsFragment fragment = new EffectsFragment();
		fragment.setArguments(args);

		fragment.mClickedListener = clickedListener;
		fragment.mBackgroundBitmap = bgBitmap;
		fragment.mSelectedEffectId = selectedEffectId;

		return fragment;
	}

	/**
	 * Renders effectId onto srcBitmap with a throwaway OpenGLEffect sized to the source. Returns
	 * null when the id is unknown, when it is the "no effect" entry (its name is null), or when
	 * rendering throws; callers must treat null as no result. Builds the catalogue first if no
	 * fragment has done so yet.
	 */
	public static Bitmap getEffectBitmap(Bitmap srcBitmap, int effectId, ArrayList<EffectParameter> parameters) {
		if (mEffectListData.isEmpty())
			initializeEffectData();

		String effectName = null;
		// Linear scan over every category; the inner break only leaves one category, so the outer
		// check stops the search at the first match.
		for (int i = 0; i < mEffectListData.size(); i++) {
			ArrayList<EffectData> effectList = mEffectListData.get(i).mEffectList;
			for (EffectData effectData : effectList) {
				if (effectId == effectData.mId) {
					effectName = effectData.mName;
					break;
				}
			}
			if (effectName != null)
				break;
		}

		if (effectName != null) {
			OpenGLEffect effect = new OpenGLEffect();
			try {
				effect.initialize(srcBitmap.getWidth(), srcBitmap.getHeight());
				return effect.setEffect(srcBitmap, effectName, parameters);
			} catch (Exception ex) {
				CoreApplication.trackException(ex);
			} finally {
				// Runs on both the return and the exception path, so the GL resources are freed
				// whichever way the try block ends.
				effect.release();
			}
		}

		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On a restore no view is created, so the thumbnail and list setup in onViewCreated does
		// not run for that instance.
		if (savedInstanceState != null)
			return null;
		else
			return inflater.inflate(R.layout.fragment_stickers_effect, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The column count comes from resources so it can vary by screen configuration; it is
		// applied to every grid in onBindViewHolder.
		mGridColumns = getResources().getInteger(R.integer.stickers_effect_grid_numcolumns);

		mAnimationUnselectedBackground = R.drawable.stickers_animation_unselected_background;
		mAnimationSelectedBackground = R.drawable.stickers_animation_selected_background;

		int effectWidth = getResources().getDimensionPixelSize(R.dimen.stickers_effect_width);
		// Keeps the background's aspect ratio at the configured width, e.g. a width of 120 px on
		// an 800x600 background gives 120 * (600 / 800) = 90 px. Integer truncation rounds down.
		int effectHeight = (int) ((float) effectWidth * ((float) mBackgroundBitmap.getHeight() / (float) mBackgroundBitmap.getWidth()));
		mThumbnailBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, effectWidth, effectHeight, false);
		if (mThumbnailBitmap == null)
			return;

		// A non-empty catalogue still holds thumbnails from an earlier fragment; recycling them
		// here frees that memory before this instance renders its own. The "no effect" thumbnail
		// is the earlier fragment's mThumbnailBitmap itself, so that bitmap is recycled too.
		if (mEffectListData.isEmpty())
			initializeEffectData();
		else
			releaseData();

		// Finds the category holding mSelectedEffectId so both lists open on it; if no category
		// holds it, mSelectionIndex keeps its current value.
		for (int i = 0; i < mEffectListData.size(); i++) {
			boolean found = false;
			ArrayList<EffectData> effectList = mEffectListData.get(i).mEffectList;
			for (EffectData effectData : effectList) {
				if (mSelectedEffectId == effectData.mId) {
					mSelectionIndex = i;
					found = true;
					break;
				}
			}
			if (found)
				break;
		}

		// Each RecyclerView needs its own LayoutManager, which is why a second one is created for
		// the pager below.
		LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

		mEffectsSelectorRecyclerView = (RecyclerView) view.findViewById(R.id.effects_selector_list_id);
		EffectSelectorDataAdapter selectorDataAdapter = new EffectSelectorDataAdapter();
		mEffectsSelectorRecyclerView.setAdapter(selectorDataAdapter);
		mEffectsSelectorRecyclerView.setLayoutManager(layoutManager);
		// The strip is scrolled to the selected category; its row is highlighted in
		// onBindViewHolder by comparing against mSelectionIndex.
		selectorDataAdapter.notifyDataSetChanged();
		mEffectsSelectorRecyclerView.scrollToPosition(mSelectionIndex);

		LayoutManager layoutManagerD = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

		mEffectsRecyclerView = (RecyclerView) view.findViewById(R.id.effects_list_id);
		// Keeps the category strip in step with the pager: the last visible page becomes the
		// selection, the strip scrolls to it and its row is highlighted. The highlight only moves
		// if that strip row is already laid out.
		mEffectsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				LinearLayoutManager manager = (LinearLayoutManager) mEffectsRecyclerView.getLayoutManager();
				mSelectionIndex = manager.findLastVisibleItemPosition();
				mEffectsSelectorRecyclerView.scrollToPosition(mSelectionIndex);
				((EffectSelectorDataAdapter) mEffectsSelectorRecyclerView.getAdapter()).setCurrentSelection();
			}
		});
		EffectDataAdapter dataAdapter = new EffectDataAdapter();
		mEffectsRecyclerView.setAdapter(dataAdapter);
		mEffectsRecyclerView.setLayoutManager(layoutManagerD);
		dataAdapter.notifyDataSetChanged();
		mEffectsRecyclerView.scrollToPosition(mSelectionIndex);
	}

	/**
	 * Recycles and clears each cached thumbnail in the shared catalogue. Any view still showing
	 * one of these bitmaps must be gone or rebound first, because a recycled bitmap cannot be
	 * drawn.
	 */
	public void releaseData() {
		for (EffectListData effectList : mEffectListData) {
			for (EffectData effectData : effectList.mEffectList) {
				if (effectData.mThumbnail != null) {
					effectData.mThumbnail.recycle();
					effectData.mThumbnail = null;
				}
			}
		}
	}

	/**
	 * The view holder is stored as the tag so the shared click handler can recover which row was
	 * tapped from the clicked view alone.
	 */
	private void setProperties(View.OnClickListener clickListener, View view, ViewHolder viewHolder) {
		view.setOnClickListener(clickListener);
		view.setTag(viewHolder);
	}

	/**
	 * Static, so it reads resources through the application instance rather than a fragment
	 * context. Each category is added only if the platform reports its filter as supported, so the
	 * categories present and every id after the first depend on the device.
	 */
	private static void initializeEffectData() {
		Resources resources = JeeOPlusApplication.getInstance().getResources();
		int[] colorResIds = { R.color.actionbar_background_color_red_500, R.color.actionbar_background_color_pink_500,
				R.color.actionbar_background_color_purple_500, R.color.actionbar_background_color_deeppurple_500,
				R.color.actionbar_background_color_indigo_700, R.color.actionbar_background_color_blue_700, R.color.actionbar_background_color_lightblue_500,
				R.color.actionbar_background_color_cyan_500, R.color.actionbar_background_color_teal_500, R.color.actionbar_background_color_green_500,
				R.color.actionbar_background_color_lightgreen_500, R.color.actionbar_background_color_lime_500, R.color.actionbar_background_color_yellow_500,
				R.color.actionbar_background_color_amber_500, R.color.actionbar_background_color_orange_500, R.color.actionbar_background_color_deeporange_500,
				R.color.actionbar_background_color_brown_500, R.color.actionbar_background_color_grey_500, R.color.actionbar_background_color_bluegrey_500 };
		// Maps each color resource to its resolved ARGB value; the tint and duotone categories
		// make one entry per value. HashMap gives no iteration order, so the grid order and the
		// ids of those entries follow the map, not this array.
		HashMap<Integer, Integer> colorMap = new HashMap<Integer, Integer>();
		for (int i = 0; i < colorResIds.length; i++)
			colorMap.put(colorResIds[i], resources.getColor(colorResIds[i]));

		// No effect
		ArrayList<EffectData> effectList = new ArrayList<EffectData>();
		// The first entry has a null name and null parameters: it marks "no effect", and both
		// getEffectBitmap and getData check for the null name. Because it is always added, the
		// list is never empty at the check below, so the mix category is always present.
		effectList.add(new EffectData(null, mEffectId++, null));
		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_CROSSPROCESS))
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_CROSSPROCESS);
		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_DOCUMENTARY))
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_DOCUMENTARY);
		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_GRAYSCALE))
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_GRAYSCALE);
		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_LOMOISH))
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_LOMOISH);
		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_NEGATIVE))
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_NEGATIVE);
		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_POSTERIZE))
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_POSTERIZE);
		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_SEPIA))
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_SEPIA);
		if (!effectList.isEmpty())
			mEffectListData.add(new EffectListData(R.string.sticker_effect_mix, effectList));

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_TINT)) {
			effectList = new ArrayList<EffectData>();
			// One tint entry per palette color, each with a single "tint" parameter holding the
			// resolved color.
			for (Integer colorId : colorMap.values())
				addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_TINT, "tint", colorId);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_tint, effectList));
		}

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_DUOTONE)) {
			effectList = new ArrayList<EffectData>();
			// Each duotone pairs a palette color as the first color with a fixed light grey as the
			// second.
			for (Integer colorId : colorMap.values())
				addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_DUOTONE, "first_color", colorId, "second_color", Color.LTGRAY);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_duotone, effectList));
		}

		// Every parameterised category below follows the same pattern: a fresh list, one entry per
		// parameter value, each entry taking the next id in order, then the group is appended
		// under its display name.
		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_VIGNETTE)) {
			effectList = new ArrayList<EffectData>();
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_VIGNETTE, "scale", 0.25f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_VIGNETTE, "scale", 0.5f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_VIGNETTE, "scale", 0.75f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_VIGNETTE, "scale", 1.00f);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_vignette, effectList));
		}

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_BLACKWHITE)) {
			effectList = new ArrayList<EffectData>();
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_BLACKWHITE, "black", 0.1f, "white", 1.0f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_BLACKWHITE, "black", 0.2f, "white", 1.0f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_BLACKWHITE, "black", 0.3f, "white", 1.0f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_BLACKWHITE, "black", 0.4f, "white", 1.0f);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_blackwhite, effectList));
		}

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_TEMPERATURE)) {
			effectList = new ArrayList<EffectData>();
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_TEMPERATURE, "scale", 0.1f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_TEMPERATURE, "scale", 0.2f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_TEMPERATURE, "scale", 0.3f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_TEMPERATURE, "scale", 0.4f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_TEMPERATURE, "scale", 0.6f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_TEMPERATURE, "scale", 0.7f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_TEMPERATURE, "scale", 0.8f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_TEMPERATURE, "scale", 0.9f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_TEMPERATURE, "scale", 1.0f);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_temperature, effectList));
		}

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_AUTOFIX)) {
			effectList = new ArrayList<EffectData>();
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_AUTOFIX, "scale", 0.1f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_AUTOFIX, "scale", 0.2f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_AUTOFIX, "scale", 0.3f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_AUTOFIX, "scale", 0.4f);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_autofix, effectList));
		}

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_SHARPEN)) {
			effectList = new ArrayList<EffectData>();
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_SHARPEN, "scale", 0.1f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_SHARPEN, "scale", 0.2f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_SHARPEN, "scale", 0.3f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_SHARPEN, "scale", 0.4f);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_sharp, effectList));
		}

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_CONTRAST)) {
			effectList = new ArrayList<EffectData>();
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_CONTRAST, "contrast", 1.0f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_CONTRAST, "contrast", 2.0f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_CONTRAST, "contrast", 3.0f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_CONTRAST, "contrast", 4.0f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_CONTRAST, "contrast", 5.0f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_CONTRAST, "contrast", 6.0f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_CONTRAST, "contrast", 7.0f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_CONTRAST, "contrast", 8.0f);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_contrast, effectList));
		}

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_BRIGHTNESS)) {
			effectList = new ArrayList<EffectData>();
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_BRIGHTNESS, "brightness", 1.05f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_BRIGHTNESS, "brightness", 1.10f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_BRIGHTNESS, "brightness", 1.20f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_BRIGHTNESS, "brightness", 1.25f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_BRIGHTNESS, "brightness", 1.50f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_BRIGHTNESS, "brightness", 1.75f);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_brightness, effectList));
		}

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_FILLLIGHT)) {
			effectList = new ArrayList<EffectData>();
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FILLLIGHT, "strength", 0.1f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FILLLIGHT, "strength", 0.2f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FILLLIGHT, "strength", 0.3f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FILLLIGHT, "strength", 0.4f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FILLLIGHT, "strength", 0.5f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FILLLIGHT, "strength", 0.6f);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_backlight, effectList));
		}

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_FISHEYE)) {
			effectList = new ArrayList<EffectData>();
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FISHEYE, "scale", 0.1f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FISHEYE, "scale", 0.2f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FISHEYE, "scale", 0.3f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FISHEYE, "scale", 0.4f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FISHEYE, "scale", 0.5f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FISHEYE, "scale", 0.6f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FISHEYE, "scale", 0.7f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_FISHEYE, "scale", 0.8f);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_fisheye, effectList));
		}

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_GRAIN)) {
			effectList = new ArrayList<EffectData>();
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_GRAIN, "strength", 0.2f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_GRAIN, "strength", 0.4f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_GRAIN, "strength", 0.6f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_GRAIN, "strength", 0.8f);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_filmgrain, effectList));
		}

		if (android.media.effect.EffectFactory.isEffectSupported(android.media.effect.EffectFactory.EFFECT_SATURATE)) {
			effectList = new ArrayList<EffectData>();
			// Saturation runs from -0.75 to 0.75 in steps of 0.25 with 0 left out, giving six
			// entries.
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_SATURATE, "scale", -0.75f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_SATURATE, "scale", -0.5f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_SATURATE, "scale", -0.25f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_SATURATE, "scale", 0.25f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_SATURATE, "scale", 0.5f);
			addEffectData(effectList, android.media.effect.EffectFactory.EFFECT_SATURATE, "scale", 0.75f);
			mEffectListData.add(new EffectListData(R.string.sticker_effect_saturate, effectList));
		}
	}

	/**
	 * Adds a filter with no parameters; its parameter list is null, which is what
	 * OpenGLEffect.setEffect receives for it.
	 */
	private static void addEffectData(ArrayList<EffectData> effectList, String effectName) {
		effectList.add(new EffectData(effectName, mEffectId++, null));
	}

	/**
	 * Adds a filter with one named parameter; the value is typed Object so floats and integer
	 * colors share one overload.
	 */
	private static void addEffectData(ArrayList<EffectData> effectList, String effectName, String parameterName, Object value) {
		ArrayList<EffectParameter> parameters = new ArrayList<EffectParameter>();
		parameters.add(new EffectParameter(parameterName, value));
		effectList.add(new EffectData(effectName, mEffectId++, parameters));
	}

	/**
	 * Adds a filter with two named parameters, kept in the order given.
	 */
	private static void addEffectData(ArrayList<EffectData> effectList, String effectName, String parameterName1, Object value1, String parameterName2, Object value2) {
		ArrayList<EffectParameter> parameters = new ArrayList<EffectParameter>();
		parameters.add(new EffectParameter(parameterName1, value1));
		parameters.add(new EffectParameter(parameterName2, value2));
		effectList.add(new EffectData(effectName, mEffectId++, parameters));
	}

	/**
	 * One category: a string resource for its label and the ordered entries shown in its grid. Its
	 * position in mEffectListData is the page index used by both adapters.
	 */
	private static class EffectListData {
		public int mDisplayNameResId;
		public ArrayList<EffectData> mEffectList;

		public EffectListData(int displayNameResId, ArrayList<EffectData> effectList) {
			mDisplayNameResId = displayNameResId;
			mEffectList = effectList;
		}
	}

	/**
	 * Adapter for the category strip; it also handles taps on its rows. Only one row is
	 * highlighted at a time: full opacity for the current category, 0.2 alpha for the rest.
	 */
	private class EffectSelectorDataAdapter extends RecyclerView.Adapter<EffectSelectorViewHolder> implements OnClickListener {
		/**
		 * Row currently drawn as selected, dimmed again when another row takes over; it may point
		 * at a holder that has since been recycled for a different position.
		 */
		private EffectSelectorViewHolder mSelectionViewHolder;

		@Override
		public EffectSelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the root's layout params from the XML are not applied.
			View itemLayoutView = inflater.inflate(R.layout.effect_selector_list_item, null);
			return new EffectSelectorViewHolder(itemLayoutView);
		}

		@Override
		public void onBindViewHolder(EffectSelectorViewHolder viewHolder, int position) {
			// Both the row container and its label get this adapter as the click listener and the
			// holder as the tag, so a tap on either resolves to the same row.
			setProperties(this, viewHolder.mParentCtl, viewHolder);
			setProperties(this, viewHolder.mTextCtl, viewHolder);

			viewHolder.mTextCtl.setText(mEffectListData.get(position).mDisplayNameResId);
			// Each rebind sets the row's state from mSelectionIndex, so recycled holders never
			// keep a stale highlight.
			if (position == mSelectionIndex)
				setCurrentSelection(viewHolder);
			else
				setSelection(viewHolder, false);
		}

		@Override
		public int getItemCount() {
			return mEffectListData.size();
		}

		@Override
		public void onClick(View view) {
			EffectSelectorViewHolder viewHolder = (EffectSelectorViewHolder) view.getTag();

			// Asks the strip which adapter position the tapped row is at; NO_POSITION (a row being
			// removed or not attached) leaves everything unchanged.
			int index = mEffectsSelectorRecyclerView.getChildPosition(viewHolder.mParentCtl);
			if (index != RecyclerView.NO_POSITION) {
				setCurrentSelection(viewHolder);
				mSelectionIndex = index;
				// The pager jumps to the page instead of animating; its scroll listener then sets
				// mSelectionIndex again from the last visible page.
				mEffectsRecyclerView.scrollToPosition(mSelectionIndex);
			}
		}

		/**
		 * Highlights the row for mSelectionIndex; when that row is off screen the lookup returns
		 * null and the previous highlight stays.
		 */
		public void setCurrentSelection() {
			EffectSelectorViewHolder viewHolder = (EffectSelectorViewHolder) mEffectsSelectorRecyclerView.findViewHolderForAdapterPosition(mSelectionIndex);
			setCurrentSelection(viewHolder);
		}

		/**
		 * A null holder is ignored, so the old highlight is only cleared once a new row is
		 * available to take it.
		 */
		private void setCurrentSelection(EffectSelectorViewHolder viewHolder) {
			if (viewHolder != null) {
				if (mSelectionViewHolder != null)
					setSelection(mSelectionViewHolder, false);

				mSelectionViewHolder = viewHolder;
				setSelection(mSelectionViewHolder, true);
			}
		}

		private void setSelection(EffectSelectorViewHolder viewHolder, boolean turnOn) {
			viewHolder.mTextCtl.setAlpha(turnOn ? 1.0f : 0.2f);
		}
	}

	/**
	 * Holds the row container and label of one category row; both lookups use ids inside the
	 * inflated item layout.
	 */
	private class EffectSelectorViewHolder extends RecyclerView.ViewHolder {
		public View mParentCtl;
		public TextView mTextCtl;

		public EffectSelectorViewHolder(View view) {
			super(view);

			mParentCtl = view.findViewById(R.id.effect_selector_item_layout_id);
			mTextCtl = (TextView) view.findViewById(R.id.category_text_id);
		}
	}

	/**
	 * Adapter for the pager: one item per category, each a GridView of that category's effects.
	 */
	private class EffectDataAdapter extends RecyclerView.Adapter<EffectViewHolder> {
		@Override
		public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemLayoutView = inflater.inflate(R.layout.gridview, null);
			return new EffectViewHolder(itemLayoutView);
		}

		@Override
		public void onBindViewHolder(EffectViewHolder categoryViewHolder, int position) {
			// Sizes each page's grid to the pager's measured size so one page fills the visible
			// width; if the pager has not been measured yet these values are 0.
			CoreHelper.setSize(categoryViewHolder.mGridView, mEffectsRecyclerView.getMeasuredWidth(), mEffectsRecyclerView.getMeasuredHeight());
			categoryViewHolder.mGridView.setNumColumns(mGridColumns);

			// Starts the grid at the selected effect if it is in this category, otherwise at the
			// first cell.
			int scrollToItem = 0;
			ArrayList<EffectData> data = getData(position);
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).mId == mSelectedEffectId) {
					scrollToItem = i;
					break;
				}
			}
			// A new grid adapter on every bind also serves as the item click listener, so taps
			// always refer to the data bound now.
			EffectGridAdapter adapter = new EffectGridAdapter(data);
			categoryViewHolder.mGridView.setOnItemClickListener(adapter);
			categoryViewHolder.mGridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			categoryViewHolder.mGridView.setSelection(scrollToItem);
		}

		@Override
		public int getItemCount() {
			return mEffectListData.size();
		}

		/**
		 * Renders this category's thumbnails once per fragment instance with one OpenGLEffect
		 * sized to mThumbnailBitmap, then returns the shared list. The "no effect" entry reuses
		 * mThumbnailBitmap itself.
		 */
		private ArrayList<EffectData> getData(int index) {
			if (!mInitializedData.contains(index)) {
				try {
					OpenGLEffect effect = new OpenGLEffect();
					effect.initialize(mThumbnailBitmap.getWidth(), mThumbnailBitmap.getHeight());
					for (EffectData effectData : mEffectListData.get(index).mEffectList) {
						effectData.mThumbnail = (effectData.mName == null) ? mThumbnailBitmap : effect.setEffect(mThumbnailBitmap, effectData.mName, effectData.mParameters);
					}
					effect.release();
					// Recorded only after every thumbnail rendered; if rendering throws, the index
					// stays unrecorded and the next bind tries again, while any entries already
					// done keep their new thumbnails.
					mInitializedData.add(index);
				} catch (Exception ex) {
					CoreApplication.trackException(ex);
				}
			}

			return mEffectListData.get(index).mEffectList;
		}
	}

	/**
	 * Holds the single GridView that makes up one category page.
	 */
	private class EffectViewHolder extends RecyclerView.ViewHolder {
		public GridView mGridView;

		public EffectViewHolder(View view) {
			super(view);

			mGridView = (GridView) view.findViewById(R.id.gridview_id);
			mGridView.setVerticalScrollBarEnabled(false);
		}
	}

	/**
	 * Grid adapter over one category's entries; it draws each cell and applies the tapped effect
	 * at full resolution.
	 */
	public class EffectGridAdapter extends ArrayAdapter<EffectData> implements AdapterView.OnItemClickListener {
		/**
		 * The list passed in is the shared catalogue list itself, so the grid shows the thumbnails
		 * that getData stored on those entries.
		 */
		public EffectGridAdapter(List<EffectData> categories) {
			super(getActivity(), R.layout.sticker_effect_grid_item, categories);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridView grid = (GridView) parent;

			View view;
			// Reuses the recycled cell when the grid supplies one; otherwise inflates a new cell.
			if (convertView != null)
				view = convertView;
			else
				view = View.inflate(getActivity(), R.layout.sticker_effect_grid_item, null);

			EffectData effectData = getItem(position);

			// A cell is selected when its id matches the id given at creation; that cell gets the
			// selected background and a visible check image.
			boolean isSelected = (mSelectedEffectId == effectData.mId);

			View animationCtl = view.findViewById(R.id.effects_layout_id);
			animationCtl.setBackgroundResource(isSelected ? mAnimationSelectedBackground : mAnimationUnselectedBackground);

			ImageView imageCtl = (ImageView) view.findViewById(R.id.categoryimage_id);
			// A null thumbnail, left when rendering failed for this category, leaves the image
			// empty.
			imageCtl.setImageBitmap(effectData.mThumbnail);

			ImageView imageSelectedCtl = (ImageView) view.findViewById(R.id.categoryselectedimage_id);
			imageSelectedCtl.setVisibility(isSelected ? View.VISIBLE : View.GONE);

			// GridView.getColumnWidth is only available from API 16, so older versions keep the
			// cell's inflated size instead of square cells.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				int width = grid.getColumnWidth();
				view.setLayoutParams(new GridView.LayoutParams(width, width));
			}

			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// With no listener set, taps do nothing and nothing is rendered.
			if (mClickedListener != null) {
				try {
					EffectData effectData = getItem(position);
					Bitmap effectBitmap = mBackgroundBitmap;

					// The "no effect" entry renders nothing and passes the unfiltered background on
					// with null parameters.
					if (effectData.mName != null) {
						OpenGLEffect effect = new OpenGLEffect();
						effect.initialize(mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight());
						// mBackgroundBitmap stays unfiltered, so each tap filters the original image.
						effectBitmap = effect.setEffect(mBackgroundBitmap, effectData.mName, effectData.mParameters);
						effect.release();
					}

					// The listener gets the rendered bitmap, or the unfiltered background for "no
					// effect", together with the id and parameters. getEffectBitmap can rebuild
					// the same result from that id and those parameters later. A rendering failure
					// is only tracked, and the listener is not called.
					mClickedListener.onEffectApplied(effectBitmap, effectData.mId, effectData.mParameters);
				} catch (Exception ex) {
					CoreApplication.trackException(ex);
				}
			}
		}
	}
}
