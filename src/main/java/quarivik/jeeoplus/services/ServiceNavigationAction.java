/*
 * Contract for a service page's navigation: readiness, which of next, refresh, sort and filter are
 * offered, and data validation, reset, set, update, sort and filter.
 */
package quarivik.jeeoplus.services;

public interface ServiceNavigationAction {
	public int getPageId();
	
	public boolean isReady();
	
	public boolean isNextAvailable();
	
	public boolean isRefreshAvailable();
	
	public boolean isSortAvailable();
	
	public boolean isFilterAvailable();
	
	public boolean validateData();
	
	public void resetData();
	
	public void setData();
	
	public void updateData();
	
	public void sortData();
	
	public void filterData();
}
