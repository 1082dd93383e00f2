/*
 * Builds one square grid cell per shopping item, inflating a new layout on each getView call. The
 * label colour depends on the chat and dark-theme flags. The icon is a bitmap or a resource drawn
 * on an oval whose colour is picked by position, and it is hidden when the item has neither. The
 * cell side is the grid's column width, or a fixed 96dp dimension on platforms below Jelly Bean.
 */
package quarivik.jeeoplus.services.shopping;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.shopping.data.ServiceShoppingGridData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class ServiceShoppingGridAdapter extends ArrayAdapter<ServiceShoppingGridData> {

	private Activity mActivity;
    private boolean mIsChatScenario;
    private boolean mIsDarkTheme;

	public ServiceShoppingGridAdapter(Activity activity, List<ServiceShoppingGridData> objects,boolean isChatScenario, boolean isDarkTheme) {
		super(activity, R.layout.service_common_grid_item, objects);
		mActivity = activity;
        mIsChatScenario = isChatScenario;
        mIsDarkTheme = isDarkTheme;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = View.inflate(mActivity, R.layout.service_common_grid_item, null);
        TextView labelCtl = ((TextView) view.findViewById(R.id.categorylabel_id));

        // The label colour changes only in the dark theme: bright white outside chat, dark grey in
        // chat. In the light theme the layout's own colour stays.
        if(!mIsChatScenario && mIsDarkTheme){
            labelCtl.setTextColor(view.getResources().getColor(R.color.color_brightwhite));
        }else if (mIsChatScenario && mIsDarkTheme){
            labelCtl.setTextColor(view.getResources().getColor(R.color.color_darkgrey));
        }
		ServiceShoppingGridData item = this.getItem(position);
		ImageView icon = (ImageView) view.findViewById(R.id.categoryimage_id);
        int color = JeeOPlusHelper.getServiceIconBackgroundColor(view.getResources(), position);
		// A bitmap icon takes precedence over a resource id when the item has both.
		if (item.hasIcon()) {
            setViewProperties(icon, item);
            icon.setImageBitmap(item.getIcon());
            CoreHelper.setImagesBackgroundColorAndOvalShape(icon, color, color);
		} else if (item.hasIconResource()) {
            setViewProperties(icon, item);
            icon.setImageResource(item.getResourceId());
            CoreHelper.setImagesBackgroundColorAndOvalShape(icon, color, color);
        } else {
            icon.setVisibility(View.GONE);
        }
            TextView label = (TextView) view.findViewById(R.id.categorylabel_id);
            if (item.hasLabel()) {
                label.setVisibility(View.VISIBLE);
                label.setText(item.getLabel());
            } else {
                // Without a label the text view keeps its place in the layout but is given zero
                // height.
                label.setHeight(0);
            }

        int size;
        // Below Jelly Bean a fixed 96dp size is used; otherwise the parent is cast to GridView to
        // read its column width, so it must be a GridView.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                size = mActivity.getResources().getDimensionPixelSize(R.dimen.dp_96);
        } else {
                size = ((GridView)parent).getColumnWidth();
        }
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));

		return view;
	}

    /**
     * Makes the icon visible and overrides its width and height only with positive values from the
     * item; zero or negative values keep the layout's own size.
     */
    private void setViewProperties(View view, BaseChatToolsData item) {
        view.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        int value = item.getWidth();
        if (value > 0)
            layoutParams.width = value;
        if (item.getHeight() > 0)
            layoutParams.height = item.getHeight();
        view.setLayoutParams(layoutParams);
    }
}
