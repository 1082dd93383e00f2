/*
 * Contract for a fragment on the services screen: it reports its data id, takes data by id or by
 * selector, saves its state as strings with child fragment tags, restores from them with begin and
 * end callbacks, and removes its child fragments.
 */
package quarivik.jeeoplus.services;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

public interface ServiceFragment {
	public int getDataId();
	
	public void removeChildFragments(FragmentManager fm, FragmentTransaction ft, boolean exceptLast);
	
	public ArrayList<String> getState();
	
	public ArrayList<String> getChildFragmentTags();
	
	public void restoreState(FragmentManager fm, int dataId, ArrayList<String> stateList, ServiceRestoreState restoreState);
	
	public void setData(FragmentManager fm, int dataId);
	
	public void setData(FragmentManager fm, ServiceSelectorData selectorData);
}
