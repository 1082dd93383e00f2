/*
 * Holds the views of a row that shows a titled section with an action label and a nested item
 * list, all found by id once at construction.
 */
package quarivik.jeeoplus.services.shopping.data;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.utils.CoreHelper;

public class DealsScrollLayoutViewHolder extends BaseViewHolder
{
	public TextView mTitleCtl;
	public TextView mActionCtl;
	public RecyclerView mRecyclerView;
	
	public DealsScrollLayoutViewHolder (View itemLayoutView,
			int themePrimaryColor)
	{
		super(itemLayoutView);
		
		mTitleCtl = (TextView) itemLayoutView.findViewById (R.id.categorytitle_id);
		mActionCtl = (TextView) itemLayoutView.findViewById (R.id.categoryaction_id);
		// The rounded background is drawn with the color passed to the constructor, so a holder
		// keeps the theme color it was created with.
		CoreHelper.setRoundedCornerControl(mActionCtl, themePrimaryColor, R.dimen.dp_4);
		mRecyclerView = (RecyclerView) itemLayoutView.findViewById(R.id.service_mainpage_layout_scroll_recyclerview_id);
	}
}
