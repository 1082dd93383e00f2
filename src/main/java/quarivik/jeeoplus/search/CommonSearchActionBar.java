/*
 * Manages a toolbar that switches between a title and a search text field, and turns typed text
 * into search calls. create finds the toolbar, sets the title and wires the search icon to
 * toggleSearch, which shows or hides the edit text and swaps the icon between close and search
 * images. While the field is shown, a text watcher normalizes input and reports changes to the
 * hosting activity. That activity must implement SearchResultListener, since every callback casts
 * mActivity to it. searchText runs a filter on a background thread through JeeOPlusSearchManager,
 * and resetSearchResult stops that thread and clears the provider's data.
 */
package quarivik.jeeoplus.search;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusActivity;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class CommonSearchActionBar
{
    private JeeOPlusActivity mActivity;
    private Toolbar mActionBar;
    /**
     * Attached only while the search field is visible, so clearing the field's text on show or
     * hide starts no search.
     */
    private TextWatcher mSearchTextWatcher;
    private JeeOPlusSearchManager mJeeOPlusSearchManager;
    private SearchFilterProvider  mSearchFilterProvider;
    /**
     * Last normalized search text; set to null when the field is hidden.
     */
    private String mLastSearch;
    private boolean mShowOptionsMenu;
    private Typeface mTitleTypeface;

    /**
     * Same as the five-argument create with no title typeface, so the title keeps its layout font.
     */
    public void create(JeeOPlusActivity activity,
                       int toolabrId, int titleId,
                       boolean showOptionsMenu) {
        create(activity,toolabrId,titleId,showOptionsMenu,null);
    }

    /**
     * Must run before any method that touches the toolbar, since they all read mActionBar, which
     * setActionBar fills. The fields are stored first because setActionBar reads mTitleTypeface
     * and mShowOptionsMenu.
     */
    public void create(JeeOPlusActivity activity,
                       int toolabrId, int titleId,
                       boolean showOptionsMenu,
                       Typeface titleTypeface) {

        mActivity        = activity;
        mShowOptionsMenu = showOptionsMenu;
        mTitleTypeface   = titleTypeface;

        setActionBar(toolabrId, titleId);
    }

    public void setTitle(CharSequence title) {
        TextView textCtl = (TextView) mActionBar.findViewById(R.id.common_toolbar_title_id);
        textCtl.setText(title);
    }

    /**
     * Returns the last text recorded by the watcher or by setSearchState; null before any input
     * and after the field is hidden.
     */
    public String getSearchText() {
        return mLastSearch;
    }

    /**
     * Each call replaces the stored manager and provider, so a later resetSearchResult stops only
     * this latest search thread and resets only this provider.
     */
    public void searchText(String searchText,
                           SearchFilterProvider searchFilterProvider) {

        mSearchFilterProvider = searchFilterProvider;
        mJeeOPlusSearchManager = new JeeOPlusSearchManager(searchFilterProvider);
        mJeeOPlusSearchManager.startSearch(searchText);
    }

    /**
     * A second call stops nothing, because stopSearch drops its thread reference and the provider
     * field is set to null here.
     */
    public void resetSearchResult() {
        if (mJeeOPlusSearchManager != null) {
            mJeeOPlusSearchManager.stopSearch();
        }

        if (mSearchFilterProvider != null) {
            mSearchFilterProvider.resetSearchFilterData();
            mSearchFilterProvider = null;
        }
    }

    /**
     * Unlike toggleSearch, this acts only when the field is shown and leaves the options menu
     * toggle and onSearchClicked alone; hiding still resets results and shows the menu again when
     * options are enabled.
     */
    public void hideSearchView() {
        EditText searchCtl = (EditText) mActionBar.findViewById(R.id.common_toolbar_search_text_id);
        boolean isVisible = (searchCtl.getVisibility() == View.VISIBLE);
        if (isVisible) {
            setSearchEditTextVisibility(false);
        }
    }

    /**
     * INVISIBLE keeps the icon's layout space in the toolbar.
     */
    public void setSearchControlVisibility(boolean isVisible) {
        ImageView searchIcon = (ImageView) mActionBar.findViewById(R.id.common_toolbar_search_id);
        searchIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Order: the options menu flips first, the listener hears of the click, then the field's
     * visibility flips. With options enabled, opening search hides the menu, and closing it turns
     * the menu back on.
     */
    public void toggleSearch() {
        if (mShowOptionsMenu) {
            toggleOptionsMenu();
        }

        ((SearchResultListener)mActivity).onSearchClicked();

        toggleSearchEditText();
    }

    /**
     * Search mode is defined only by the edit text's visibility.
     */
    public boolean isInSearchMode() {
        EditText searchCtl = (EditText) mActionBar.findViewById(R.id.common_toolbar_search_text_id);
        return (searchCtl.getVisibility() == View.VISIBLE);
    }

    /**
     * Requires non-null searchText, since its length places the cursor. mLastSearch is set before
     * setText, so if the watcher is attached and the text is already trimmed and lowercase, the
     * watcher sees no change and does not search a second time.
     */
    public void setSearchState(String searchText) {
        resetSearchResult();
        mLastSearch = searchText;
        EditText searchCtl = (EditText) mActionBar.findViewById(R.id.common_toolbar_search_text_id);
        searchCtl.setText(mLastSearch);
        // Puts the cursor after the last character so typing appends.
        searchCtl.setSelection(mLastSearch.length(),mLastSearch.length());

        ((SearchResultListener)mActivity).searchText(mLastSearch);
    }

    private void setActionBar(int toolbarId, int titleId) {
        mActionBar = (Toolbar) mActivity.findViewById(toolbarId);
        // Removes the start and end content insets so the custom layout spans the toolbar's full
        // width.
        mActionBar.setContentInsetsAbsolute(0, 0);

        TextView textCtl = (TextView) mActionBar.findViewById(R.id.common_toolbar_title_id);
        textCtl.setText(titleId);
        if (mTitleTypeface != null) {
            textCtl.setTypeface(mTitleTypeface);
        }

        View actionBarCtl = mActionBar.findViewById(R.id.common_toolbar_search_id);
        actionBarCtl.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                toggleSearch();
            }
        });

        // Applies the options menu state given to create; the watcher built below is attached only
        // when the field is shown.
        showOptionsMenu(mShowOptionsMenu);

        mSearchTextWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Normalizes input: "  Pizza " becomes "pizza".
                String text = s.toString().trim().toLowerCase();

                // A search runs only when a previous text exists and the normalized text differs.
                // Right after the field opens, mLastSearch is null, so the first edit is only
                // recorded. With "abc" recorded, typing "abcd" searches, while adding a trailing
                // space trims back to "abc" and does not.
                if (mLastSearch != null && !mLastSearch.equals(text)) {
                    resetSearchResult();
                    ((SearchResultListener)mActivity).searchText(text);
                }

                // Recorded even when unchanged, so the next edit compares against it.
                mLastSearch = text;
            }
        };
    }

    private void toggleSearchEditText() {
        EditText searchCtl = (EditText) mActionBar.findViewById(R.id.common_toolbar_search_text_id);
        boolean isVisible = (searchCtl.getVisibility() == View.VISIBLE);

        setSearchEditTextVisibility(!isVisible);
    }

    /**
     * Handles both directions of the toggle; the icon resource comes from the current theme
     * attribute, the close icon while searching and the search icon otherwise.
     */
    private void setSearchEditTextVisibility(boolean isVisible) {
        int resId = JeeOPlusHelper.obtainStyledAttribute(mActivity,
                isVisible ? R.attr.iconActionbarClose
                        : R.attr.iconActionbarSearch);

        ImageView searchIcon = (ImageView) mActionBar.findViewById(R.id.common_toolbar_search_id);
        searchIcon.setImageResource(resId);

        TextView textCtl = (TextView) mActivity.findViewById((R.id.common_toolbar_title_id));
        // Title and search field share the toolbar: the title hides while the field shows, and the
        // reverse.
        textCtl.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);

        EditText searchCtl = (EditText) mActionBar.findViewById(R.id.common_toolbar_search_text_id);

        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(isVisible) {
            // Cleared before the watcher is added, so the clearing starts no search.
            searchCtl.setText(null);
            searchCtl.setVisibility(View.VISIBLE);
            searchCtl.requestFocus();
            searchCtl.addTextChangedListener(mSearchTextWatcher);
            imm.showSoftInput(searchCtl, 0);
        } else {
            searchCtl.setVisibility(View.INVISIBLE);
            // The watcher is removed before clearing, so setText(null) does not reach it.
            searchCtl.removeTextChangedListener(mSearchTextWatcher);
            searchCtl.setText(null);

            imm.hideSoftInputFromWindow(searchCtl.getWindowToken(), 0);

            // Stops any running search and notifies the listener, then drops the recorded text so
            // the next opening starts with mLastSearch null.
            resetSearchResult();

            ((SearchResultListener)mActivity).resetSearchResult();
            mLastSearch = null;

            if (mShowOptionsMenu) {
                showOptionsMenu(true);
            }
        }
    }

    /**
     * Flips the menu from its current visibility rather than from a stored flag.
     */
    private void toggleOptionsMenu() {
        View actionBarCtl = mActionBar.findViewById(R.id.common_toolbar_option_menu_id);
        boolean isVisible = (actionBarCtl.getVisibility() == View.VISIBLE);

        showOptionsMenu(!isVisible);
    }

    /**
     * Showing gives the menu and the group a fixed width from a dimension resource. Hiding makes
     * them invisible rather than gone and passes both to CoreHelper.resetSize.
     */
    private void showOptionsMenu(boolean isVisible) {
        View actionBarCtl = mActionBar.findViewById(R.id.common_toolbar_option_menu_id);
        View groupActionBarCtl = mActionBar.findViewById(R.id.common_toolbar_group_id);

        if (isVisible) {
            actionBarCtl.setVisibility(View.VISIBLE);
            groupActionBarCtl.setVisibility(View.VISIBLE);

            int size = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.actionbar_optionmenu_width);

            CoreHelper.setSize(actionBarCtl, size, ViewGroup.LayoutParams.WRAP_CONTENT);
            CoreHelper.setSize(groupActionBarCtl, size, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            actionBarCtl.setVisibility(View.INVISIBLE);
            groupActionBarCtl.setVisibility(View.INVISIBLE);

            CoreHelper.resetSize(actionBarCtl);
            CoreHelper.resetSize(groupActionBarCtl);
        }
    }
}
