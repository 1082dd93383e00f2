/*
 * Base RecyclerView holder that finds the row's shared container view by id once, so every
 * subclass inherits it as a field.
 */
package quarivik.jeeoplus.services.shopping.data;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import quarivik.jeeoplus.R;

public class BaseViewHolder extends RecyclerView.ViewHolder
{
	public View mCategoryLayout;
	
	public BaseViewHolder (View itemLayoutView)
	{
		super(itemLayoutView);

		mCategoryLayout = itemLayoutView.findViewById (R.id.service_layout_id);
	}
}
