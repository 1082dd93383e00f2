/*
 * Callbacks the search action bar sends to its activity for icon clicks, new search text and
 * result resets.
 */
package quarivik.jeeoplus.search;

public interface SearchResultListener
{
    void onSearchClicked();
    void searchText(String searchText);
    void resetSearchResult();
}
