/*
 * Filter target: setSearchFilterData runs on the search thread, resetSearchFilterData on the
 * caller's thread.
 */
package quarivik.jeeoplus.search;

public interface SearchFilterProvider
{
    void setSearchFilterData(String searchText);
    void resetSearchFilterData();
}
