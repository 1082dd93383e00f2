/*
 * Feeds a RecyclerView of photo items from a PhotoViewDataProvider, which supplies the count and,
 * for each position, a label and an image URL. Rows are inflated from one layout and wrapped in
 * PhotoViewHolder. Binding fills the label and starts a Volley image load through the shared
 * ImageLoader on the holder's NetworkImageView.
 */
package quarivik.jeeoplus.services;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;

public class PhotoDataAdapter extends RecyclerView.Adapter<PhotoViewHolder> implements View.OnClickListener
{
    private ImageLoader mImageLoader;
    private PhotoViewDataProvider mDataProvider;

    public PhotoDataAdapter(PhotoViewDataProvider dataProvider,
                            ImageLoader imageLoader) {

        mDataProvider = dataProvider;
        mImageLoader = imageLoader;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) JeeOPlusApplication.getInstance().getSystemService(JeeOPlusApplication.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout_ attributes on the item layout's root are not applied;
        // RecyclerView supplies default layout params.
        View itemLayoutView = inflater.inflate(R.layout.service_common_photo_list_item, null);
        PhotoViewHolder viewHolder = new PhotoViewHolder(itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder viewHolder, int position) {
        // Both branches set visibility because holders are recycled: a row without a label must
        // undo a previous row's VISIBLE. GONE also removes the label's space.
        String   label = mDataProvider.getPhotoViewItemLabel(position);
        if (label != null && !label.isEmpty()) {
            viewHolder.mLabelCtl.setText(label);
            viewHolder.mLabelCtl.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mLabelCtl.setVisibility(View.GONE);
        }

        String url = mDataProvider.getPhotoViewItemUrl(position);
        // When the url is null or empty, the image view is cleared of any earlier image or load.
        if (url != null && !url.isEmpty()) {
            viewHolder.mItemImageCtl.setImageUrl(url, mImageLoader);
        } else {
            viewHolder.mItemImageCtl.setImageUrl(null, mImageLoader);
        }
    }

    @Override
    public int getItemCount() {
        // Positions passed to onBindViewHolder run from 0 to this count minus one, so the provider
        // must answer for each of them.
        return mDataProvider.getPhotoViewCount();
    }

    @Override
    public void onClick(View view) {
    }
}
