/*
 * Lets the user pick a background image from a grid and returns the chosen file's path as the
 * activity result. The grid combines PNG files already in the background image directory with
 * image URLs from a remote JSON list. setControls builds the UI, loads the local files into
 * mImageUrlList and queues the JSON request; the response merges its URLs into that same list. A
 * GridAdapter backed by the list draws thumbnails and stores the tapped position in
 * mSelectionIndex. The OK button and the clear-cache menu item both go through
 * doActionWithPermission, which calls back into onPermissionStorageState with the action to run;
 * the chosen remote image is downloaded and downscaled on a worker thread before the activity
 * finishes.
 */
package quarivik.jeeoplus.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import quarivik.jeeoplus.JeeOPlusAnimationState;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionStorageState;
import quarivik.jeeoplus.core.ui.BottomSheetAdapter;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.ui.JeeOPlusBottomSheetDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.ui.AnimationHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.utils.JeeOPlusImageLoaderDelegate;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsImageGalleryActivity extends JeeOPlusPermissionActivity implements PermissionStorageState {

    /**
     * JSON document whose "list" array holds objects with a "url" field, read by
     * processJSONResponse.
     */
    private final static String IMAGELIST_URL = "https://files.example/drive/background/background.json";
    /**
     * A column count from resources must exceed this value to be used as is; otherwise the grid
     * uses AUTO_FIT.
     */
    private final static int MAX_AUTOFIT_COLUMNS = 2;
    /**
     * Number of full screens of bitmap data the image loader's cache is sized to hold; see
     * onCreate.
     */
    private final static int MAX_SCREEN_TO_CACHE = 3;

   //Menu option
    private final static byte OPTION_CLEAR_CACHED_IMAGES = 0;

    // Resize the background image to compress the background image downloaded
    private static final float SCALE_FACTOR = 0.75f;

    /**
     * One grid entry. An entry can carry a remote URL, a local file path or both; a set local path
     * makes the entry count as local, whatever the URL.
     */
    private class ImageInfo {
        public String mImageUrl;
        public String mLocalPath;

        public boolean isLocalImage()
        {
            return mLocalPath != null;
        }
    }

    private Toolbar mActionBar;
    private TextView mStatusCtl;
    private GridView mGridCtl;
    /**
     * Position in mImageUrlList of the tapped grid item, or -1 while nothing is selected. The OK
     * action does nothing while it is -1.
     */
    private int mSelectionIndex = -1;

    /**
     * Shared list of entries. The adapter wraps this same list, so changes to its entries show up
     * after notifyDataSetChanged.
     */
    private ArrayList<ImageInfo> mImageUrlList = new ArrayList<>();
    private JeeOPlusImageLoaderDelegate mJeeOPlusImageLoaderDelegate;

    private int mThemeColor;
    /**
     * Volatile because the download thread reads it to decide whether it may still post an error
     * snackbar.
     */
    private volatile boolean mIsDestroyed;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // Set activity theme from chosen color
        this.setTheme(JeeOPlusPreferences.getMainScreenTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_imagegallery);

        DisplayMetrics dimension = JeeOPlusHelper.getDisplayMetrics(JeeOPlusApplication.getInstance());
        // Screen area times four bytes per pixel times three screens. For example, 1080x1920 gives
        // 2,073,600 pixels, then 8,294,400 bytes, then 24,883,200 bytes of cache.
        int cacheSize = dimension.widthPixels * dimension.heightPixels * 4 * MAX_SCREEN_TO_CACHE;
        mJeeOPlusImageLoaderDelegate = new JeeOPlusImageLoaderDelegate(this, cacheSize);

        // Must run after the delegate exists, because setControls queues the JSON request on the
        // delegate's request queue.
        setControls();

        // Animate new activity incoming
        JeeOPlusAnimationState.getInstance().setIncoming(this, R.anim.anim_slide_in_right);
    }

    @Override
    public void onBackPressed() {
        // Releases the loader before finishing. onDestroy calls this again, but the null check
        // makes the second call a no-op.
        clearImageLoader();
        super.onBackPressed();
        this.finish();

        // Animate activity outgoing
        JeeOPlusAnimationState.getInstance().setOutgoing(this, R.anim.anim_slide_in_left);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Jeeo+ window is outgoing
        JeeOPlusAnimationState.getInstance().setAppOutgoing(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Jeeo+ window is incoming
        JeeOPlusAnimationState.getInstance().setAppIncoming(this);
    }

    @Override
    public void onDestroy() {
        // Set after the loader is cleared so the download thread stops posting error UI to a
        // destroyed activity.
        clearImageLoader();

        mIsDestroyed = true;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // We used our own toolbar, avoid using Option Menu
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // since we're attached ActionBar, it requires to call
        // super.onOptionsItemSelected(item) to process back, home icon
        // event
        super.onOptionsItemSelected(item);

        // Any toolbar menu item opens the bottom sheet, whichever item was selected.
        showBottomSheetDialog();

        return false; // false = non-consumed event, let event bubble up
    }

    @Override
    public void onPermissionStorageState(byte actionId) {
        // 4 = download the selected image, 5 = remove the cached images
        if (actionId == PermissionHelper.ACTION_STORAGE) {
            // Passes the OK button so the exit animation starts from it, as a direct tap on the
            // button would.
            onOkClick(findViewById(R.id.ok_button_id));

        } else if (actionId == PermissionHelper.ACTION_CLEAR) {
            deleteDownloadedFiles();
        }
    }

    /**
     * Runs only after the storage permission check. With no selection it does nothing; otherwise
     * it shows a progress dialog and does the file work off the UI thread.
     */
    private void onOkClick(final View view) {
        if (mSelectionIndex != -1) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.status_please_wait), true));
            progressDialog.show();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    JeeOPlusDataStore dataStore = JeeOPlusDataStore.getInstance();
                    String targetedFileName;
                    boolean status = true;
                    String downloadDirectoryName = dataStore.getBackgroundImageDirectory();
                    // Reads the selection on the worker thread, so the index must still be valid
                    // in mImageUrlList.
                    ImageInfo imageInfo = mImageUrlList.get(mSelectionIndex);

                    // Select from downloaded files
                    if (imageInfo.isLocalImage()) {
                        targetedFileName = imageInfo.mLocalPath;

                        // Downlod image and compress
                    } else {
                        // The target name is the file name part of the URL-decoded address inside
                        // the background directory. For example, a URL ending in "a%20b.png" is
                        // saved as "a b.png".
                        targetedFileName = downloadDirectoryName + File.separator + FilenameUtils.getName(Uri.decode(imageInfo.mImageUrl));
                        // The -1 argument is passed unchanged to FileTransferJeeODrive; its
                        // meaning is defined there.
                        status = FileTransferJeeODrive.downloadFile(imageInfo.mImageUrl, targetedFileName, -1);

                        // Save just the compressed version of the image
                        if (status) {
                            // The target size is 75% of the stored activity dimensions. For
                            // example, 1080x1920 becomes 810x1440.
                            int width  = (int)(JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) * SCALE_FACTOR);
                            int height = (int)(JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT) * SCALE_FACTOR);
                            Bitmap bitmap = CoreHelper.createScaledBitmap(null, targetedFileName, width, height);

                            if (bitmap != null) {
                                // Overwrites the full-size download with the scaled bitmap at the
                                // same path, so only the smaller version stays on disk.
                                JeeOPlusHelper.saveBitmap(bitmap, targetedFileName);
                                bitmap.recycle();
                            } else {
                                // A file that cannot be decoded counts as a failed download, so no
                                // result is returned for it.
                                status = false;
                            }
                        }
                    }

                    // The result is set on the worker thread, before the UI thread plays the
                    // closing animation and finishes the activity.
                    if (status) {
                        Intent intent = new Intent();
                        intent.putExtra(JeeOPlusConstants.INTENT_OUTPUT_FILENAME, targetedFileName);
                        setResult(RESULT_OK, intent);

                        // Passed to the centre animation as its completion callback, so the
                        // activity finishes only after the button animation ends.
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Stop activity now
                                finish();

                                // Animate activity outgoing
                                JeeOPlusAnimationState.getInstance().setOutgoing(SettingsImageGalleryActivity.this, R.anim.anim_slide_in_left);
                            }
                        };

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                AnimationHelper.startCenterAnimation(view, SettingsImageGalleryActivity.this, false, runnable);
                            }
                        });
                    } else if (!isFinishing() && !mIsDestroyed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                JeeOPlusHelper.showSnackbar(SettingsImageGalleryActivity.this,
                                        R.id.coordinator,
                                        R.string.error_download);
                            }
                        });
                    }
                }
            };

            thread.start();
        }
    }

    private void setControls() {
        // Cached for the clear-cache dialog, which paints its icon background with this primary
        // theme colour.
        mThemeColor = this.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(this, R.attr.colorPrimary));

        mActionBar = (Toolbar) findViewById(R.id.common_toolbar_id);
        mActionBar.setContentInsetsAbsolute(0,0);

        // Hide the profile thumbnail of the toolbar
        View ctl = mActionBar.findViewById(R.id.profile_image_id);
        ctl.setVisibility(View.GONE);

        TextView textView = (TextView) mActionBar.findViewById(R.id.common_actionbar_title_id);
        textView.setText(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.title_backgroundimage_gallery), true));
        ctl = mActionBar.findViewById(R.id.common_toolbar_option_menu_id);
        ctl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetDialog();
            }
        });

        mStatusCtl = (TextView) findViewById(R.id.status_id);
        mStatusCtl.setText(getString(R.string.status_please_wait));

        mGridCtl = (GridView) findViewById(R.id.gridview_id);
        // The grid stays hidden behind the "please wait" status until showBackgroundImages runs.
        mGridCtl.setVisibility(View.GONE);
        int cols = getResources().getInteger(R.integer.settings_imagegallery_numcolumns);

        // For example, a resource value of 3 gives 3 columns, while 2 or less gives AUTO_FIT.
        mGridCtl.setNumColumns(cols > MAX_AUTOFIT_COLUMNS ? cols : GridView.AUTO_FIT);

        ImageView imageCtl = (ImageView) findViewById(R.id.ok_button_id);
        imageCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for storage permission first; once granted, onPermissionStorageState
                // receives ACTION_STORAGE and calls onOkClick.
                SettingsImageGalleryActivity.super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, PermissionHelper.ACTION_STORAGE);
            }
        });
        AnimationHelper.startCenterAnimation(imageCtl, this, true, null);

        // Insert existing files
        File[] listFile = getDownloadedFiles();
        // File.listFiles returns null when the directory is missing or cannot be read, which
        // leaves the list empty.
        if (listFile != null) {
            for (File file : listFile) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.mLocalPath = file.getAbsolutePath();
                mImageUrlList.add(imageInfo);
            }
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET, IMAGELIST_URL, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Merges the URLs into the list first so the adapter built by showBackgroundImages
                // sees the full set.
                processJSONResponse(response);

                showBackgroundImages();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Picks the message by connectivity: a service error when the server is reachable,
                // otherwise a no-network message.
                String errorMessage = JeeOPlusApplication.getInstance().getString(
                        JeeOPlusConnection.isServerConnected() ? R.string.error_service_failed : R.string.error_no_network_connection);

                // With no local files there is nothing to show, so the error replaces the status
                // text; otherwise the grid opens with local images only and the error appears as a
                // snackbar.
                if (mImageUrlList.isEmpty()) {
                    mStatusCtl.setText(errorMessage);
                } else {
                    showBackgroundImages();

                    JeeOPlusHelper.showSnackbar(SettingsImageGalleryActivity.this,
                            R.id.coordinator,
                            errorMessage);
                }
            }
        });

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                JeeOPlusConstants.JSON_TIMEOUT_MS,
                JeeOPlusConstants.JSON_MAX_RETRIES,
                JeeOPlusConstants.JSON_BACKOFF_MULT));
        // Uses the delegate's queue, so the request shares the image loader's queue and its reset.
        mJeeOPlusImageLoaderDelegate.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Creates a new adapter each time it is called; the adapter also acts as the grid's click
     * listener, so selection and drawing share one object.
     */
    private void showBackgroundImages() {
        mStatusCtl.setVisibility(View.GONE);
        mGridCtl.setVisibility(View.VISIBLE);

        GridAdapter gridAdapter = new GridAdapter(mImageUrlList);
        mGridCtl.setOnItemClickListener(gridAdapter);
        mGridCtl.setAdapter(gridAdapter);

        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Missing or empty "list" arrays add nothing. Entries whose "url" is null or empty are
     * skipped.
     */
    private void processJSONResponse(JSONObject jo) {
        JSONArray ajo = jo.optJSONArray("list");

        if (ajo != null && ajo.length() > 0) {

            for (int i=0; i<ajo.length(); i++) {
                String url = JeeOPlusHelper.getJSONString(ajo.optJSONObject(i), "url");

                if (url != null && !url.isEmpty()) {
                    // A URL whose file name matches a local file is attached to that entry instead
                    // of adding a second tile. For example, local ".../bg1.png" and a URL ending
                    // "bg1.png" become one entry.
                    ImageInfo imageInfo = urlImageAlreadyExist(url);

                    if (imageInfo != null) {
                        imageInfo.mImageUrl = url;
                    } else {
                        imageInfo = new ImageInfo();
                        imageInfo.mImageUrl = url;
                        mImageUrlList.add(imageInfo);
                    }
                }
            }
        }
    }

    // List the downloaded background images
    private static File[] getDownloadedFiles() {
        JeeOPlusDataStore dataStore = JeeOPlusDataStore.getInstance();
        File downloadDirectory = new File(dataStore.getBackgroundImageDirectory());

        File[] listFile = downloadDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".png");
            }
        });

        return listFile;
    }

    /**
     * Returns the first entry whose local path ends with the decoded URL's file name. Entries
     * without a local path are never matched, so a URL that appears twice in the JSON adds two
     * entries.
     */
    private ImageInfo urlImageAlreadyExist(String url) {
        String shortUrl = FilenameUtils.getName(Uri.decode(url));

        for (ImageInfo imageInfo : mImageUrlList) {
            if (imageInfo.mLocalPath != null && imageInfo.mLocalPath.endsWith(shortUrl)) {
                return imageInfo;
            }
        }

        return null;
    }

    /**
     * Each tile shows a thumbnail, a highlight for the selected position, and an icon showing
     * whether that image is already on local storage.
     */
    private class GridAdapter extends ArrayAdapter<ImageInfo> implements AdapterView.OnItemClickListener {

        private int mItemWidth;
        private int mItemHeight;
        private int mSelectionColor;

        public GridAdapter(List<ImageInfo> objects) {
            super(SettingsImageGalleryActivity.this, R.layout.settings_imagegallery_item, objects);
            // Thumbnail size in pixels. Local bitmaps are scaled to it, and it is part of their
            // cache key.
            mItemWidth = getResources().getDimensionPixelSize(R.dimen.settings_imagegallery_item_width);
            mItemHeight = getResources().getDimensionPixelSize(R.dimen.settings_imagegallery_item_height);
            mSelectionColor = SettingsImageGalleryActivity.this.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(SettingsImageGalleryActivity.this,
                    R.attr.colorSelectionBackground));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Recycled views must have every visual state reset below, because a reused tile may
            // still hold the previous item's highlight or image.
            if (convertView != null)
                view = convertView;
            else
                view = View.inflate(SettingsImageGalleryActivity.this, R.layout.settings_imagegallery_item, null);

            View layoutCtl = view.findViewById(R.id.image_layout_id);
            NetworkImageView imageCtl = (NetworkImageView) view.findViewById(R.id.image_id);
            ImageView imageDownloadedCtl = (ImageView) view.findViewById(R.id.image_download_id);

            if (position == mSelectionIndex) {
                layoutCtl.setBackgroundColor(mSelectionColor);
                imageDownloadedCtl.setVisibility(View.VISIBLE);
                // The check icon means the file is local; the download icon means tapping OK will
                // fetch it first.
                imageDownloadedCtl.setImageResource(getItem(mSelectionIndex).isLocalImage() ? R.drawable.check_white : R.drawable.file_download_white_24);

            } else {
                // Clears a highlight that a recycled view may still carry from a previously
                // selected position.
                JeeOPlusBackCompat.setBackground(layoutCtl, null);
                imageDownloadedCtl.setVisibility(View.GONE);
            }

            // Skips image loading while the activity is finishing, since the loader may already
            // have been reset and nulled.
            if (!isFinishing()) {
                showImage(getItem(position), imageCtl);
            }

            return view;
        }

        // Image gallery listener
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only stores the index. Nothing is downloaded until OK is pressed, so changing the
            // selection is free.
            mSelectionIndex = position;
            // Update the grid only because we need to show the checkbox indicating the file is on local storage or not
            notifyDataSetChanged();
        }

        private void showImage(ImageInfo imageInfo, NetworkImageView imageCtl) {
            if (imageInfo.isLocalImage()) {
                Bitmap bitmap;
                // The key uses the same path, size and CENTER_INSIDE scale type as the isCached
                // lookup, so a bitmap stored here is found there next time.
                String cacheKey = JeeOPlusImageLoaderDelegate.getCacheKey(imageInfo.mLocalPath, mItemWidth, mItemHeight, ImageView.ScaleType.CENTER_INSIDE);

                // Reuse the cached bitmap, otherwise scale the local file and cache it
                if (mJeeOPlusImageLoaderDelegate.getImageLoader().isCached(imageInfo.mLocalPath, mItemWidth, mItemHeight)) {
                    bitmap = mJeeOPlusImageLoaderDelegate.getBitmapCache().get(cacheKey);

                } else {
                    // Scales the file once and caches the result only when decoding succeeds. A
                    // null bitmap still reaches the BitmapDrawable below.
                    bitmap = CoreHelper.createScaledBitmap(imageInfo.mLocalPath, mItemWidth, mItemHeight);

                    if (bitmap != null) {
                        mJeeOPlusImageLoaderDelegate.getBitmapCache().putBitmap(cacheKey, bitmap);
                    }
                }

                // The local thumbnail is drawn as the background and the foreground image is
                // cleared, so a recycled view shows no image left over from a network load.
                imageCtl.setBackgroundDrawable(new BitmapDrawable(bitmap));
                imageCtl.setImageBitmap(null);

            } else {
                // Clears any local-thumbnail background, then lets NetworkImageView show a grey
                // placeholder until the URL loads through the shared loader.
                imageCtl.setBackgroundDrawable(null);
                imageCtl.setDefaultImageResId(R.drawable.shopping_item_photo_grey);
                imageCtl.setImageUrl(imageInfo.mImageUrl, mJeeOPlusImageLoaderDelegate.getImageLoader());
            }
        }
    }

    /**
     * Resets the delegate and drops the reference so later calls and image loads do not use it.
     */
    private void clearImageLoader(){
        if(mJeeOPlusImageLoaderDelegate != null){
            mJeeOPlusImageLoaderDelegate.reset();
            mJeeOPlusImageLoaderDelegate = null;
        }
    }

    private List<BottomSheetAdapter.BottomSheetItem> createBottomSheetItems() {
        ArrayList<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();
        // OPTION_CLEAR_CACHED_IMAGES becomes the item id that onBottomSheetItemSelected matches
        // on.
        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.cancel_24, getString(R.string.action_clear_cache),  OPTION_CLEAR_CACHED_IMAGES, false, BottomSheetAdapter.STATE_UNRECOMMENDED));

        return items;
    }

    private void showBottomSheetDialog() {
        JeeOPlusBottomSheetDialog optionDialog = new JeeOPlusBottomSheetDialog(this);
        optionDialog.create(this, createBottomSheetItems(), new JeeOPlusBottomSheetDialog.OnClickListener() {
            @Override
            public void onBottomSheetItemClick(BottomSheetAdapter.BottomSheetItem item) {
                onBottomSheetItemSelected(item);
            }

            @Override
            public void onBottomSheetCancel() {
            }
        });
    }

    private void onBottomSheetItemSelected(BottomSheetAdapter.BottomSheetItem item) {
        if (item.mId == OPTION_CLEAR_CACHED_IMAGES) {
            // Clearing files also needs storage permission; after it is granted,
            // onPermissionStorageState receives ACTION_CLEAR and opens the confirmation dialog.
            super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_STORAGE, PermissionHelper.ACTION_CLEAR);
        }
    }

    /**
     * Shows a confirmation dialog; files are deleted only when the positive button is pressed.
     */
    private void deleteDownloadedFiles() {
        int padding = getResources().getDimensionPixelSize(R.dimen.large_padding_size);

        JeeOPlusAlertDialog dialogCtl = new JeeOPlusAlertDialog(this);
        dialogCtl.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        dialogCtl.setIcon(R.drawable.background_24, 0, padding, ImageView.ScaleType.FIT_CENTER);
        dialogCtl.setIconBackgroundColorAndOvalShape(mThemeColor);
        dialogCtl.setMessage(JeeOPlusLocaleHelper.getLocaleString(getString(R.string.imagegallery_clear_cached_images), true));

        dialogCtl.setPositiveButton(JeeOPlusLocaleHelper.getLocaleString(JeeOPlusApplication.getInstance().getString(R.string.ok), true), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The current chat background file decides between deleting the files one by one
                // or removing the whole folder.
                String chatBackgroundFile = JeeOPlusPreferences.getString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE);

                // Keep the file still used as chat background
                if (chatBackgroundFile != null && !chatBackgroundFile.isEmpty()) {
                    // Deletes only files known to the list and skips the one used as chat
                    // background, so that background keeps working.
                    for (ImageInfo imageInfo : mImageUrlList) {
                        if (imageInfo.isLocalImage() && !imageInfo.mLocalPath.equals(chatBackgroundFile)) {
                            File file = new File(imageInfo.mLocalPath);
                            file.delete();
                        }
                    }
                    // Recurse folder deletion
                } else {
                    // With no chat background set, the whole background directory is removed,
                    // including files not shown in the grid.
                    File downloadFolder = new File(JeeOPlusDataStore.getInstance().getBackgroundImageDirectory());
                    JeeOPlusHelper.deleteRecursive(downloadFolder);
                }

                // Clears the local path on every entry whose file was deleted above. Entries that
                // still have a URL then show as remote downloads.
                for (ImageInfo imageInfo : mImageUrlList) {
                    if (imageInfo.isLocalImage() && (chatBackgroundFile == null || !imageInfo.mLocalPath.equals(chatBackgroundFile))) {
                        imageInfo.mLocalPath = null;
                    }
                }

                // Null while the grid has not been filled yet; in that case there is nothing to
                // refresh.
                GridAdapter gridAdapter = (GridAdapter) mGridCtl.getAdapter();
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }

                dialog.dismiss();
            }
        });
        dialogCtl.setNegativeButton(JeeOPlusLocaleHelper.getLocaleString(JeeOPlusApplication.getInstance().getString(R.string.cancel), true), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogCtl.show();
    }
}
