/*
 * Holds one photo row's image and label views, looked up once when the row is created so that
 * binding reuses them. The fields are public so PhotoDataAdapter can fill them directly. Either
 * field is null if the layout lacks its id.
 */
package quarivik.jeeoplus.services;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import quarivik.jeeoplus.R;

public class PhotoViewHolder extends RecyclerView.ViewHolder
{
    public NetworkImageView mItemImageCtl;
    public TextView mLabelCtl;

    public PhotoViewHolder(View itemLayoutView) {
        super(itemLayoutView);

        mItemImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.image_id);
        mLabelCtl = (TextView) itemLayoutView.findViewById(R.id.categorylabel_id);
    }
}
