/*
 * Lets the user pick a chat background. Calling setChatBackground() opens a dialog listing camera,
 * device gallery, built-in image gallery and none. A tap marks that row and, 50 ms later, closes
 * the dialog and acts on the choice. Camera and device-gallery picks are routed through a preview
 * screen. The owning activity must forward its results to handleOnActivityResult, which stores the
 * final file path in preferences and flags them as changed. "None" clears that preference, may
 * delete the stored file, and runs an optional callback on the UI thread. A temporary camera
 * capture file is removed once a result no longer needs it.
 */
package quarivik.jeeoplus.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusAlertDialog;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.media.JeeOPlusMediaRecorderActivity;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

public class SettingsBackgroundImageSelector implements AdapterView.OnItemClickListener {
    /**
     * Name of the temporary camera capture, kept in the same folder that holds the saved
     * background.
     */
    private static final String BACKGROUND_PREVIEW_FILENAME = "background_preview.png";
    /**
     * Full path of the saved background file. handleOnActivityResult records it when the request
     * code matches none of its other branches.
     */
    private final String mBackgroundImageFileName;
    private Activity mParent;
    private Runnable mResetBackgroundRunnable;
    private JeeOPlusAlertDialog mOptionsAlertDialog;
    private ListView mOptionsListView;
    /**
     * Index of the row shown as checked in the dialog; -1 while nothing has been tapped.
     */
    private int mSelectedBackgroundPosition;
    /**
     * -2 means "not given" for both the confirmation icon and its color. The one-argument
     * constructor passes -2, and the dialog then falls back to background_24 and the theme color.
     */
    private int mConfirmationResId;
    private int mConfirmationColor;

    private int mTextColor;
    private int mThemeColor;

    public SettingsBackgroundImageSelector(Activity activity) {
        this(activity, null, -2, -2);
    }

    public SettingsBackgroundImageSelector(Activity activity, Runnable runnable, int confirmationResId, int confirmationColorId) {
        mParent = activity;
        mResetBackgroundRunnable = runnable;
        mConfirmationResId = confirmationResId;
        // A color resource id is turned into a color value only when one was given; otherwise the
        // -2 marker is kept as is.
        mConfirmationColor = (confirmationColorId != -2)? mParent.getResources().getColor(confirmationColorId) : -2;

        // Text and icon colors come from the activity's theme attributes, so the dialog follows
        // the current theme.
        mTextColor = mParent.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(mParent, R.attr.colorDarker));
        mThemeColor = mParent.getResources().getColor(JeeOPlusHelper.obtainStyledAttribute(mParent, R.attr.colorPrimary));

        // When the media folder is unavailable (null), the app's private files directory is used
        // instead.
        File filesDir = JeeOPlusMediaHelper.getOutputMediaFolder(1);
        if (filesDir == null) {
            filesDir = JeeOPlusApplication.getInstance().getFilesDir();
        }

        mBackgroundImageFileName = filesDir.getAbsolutePath() + File.separator + JeeOPlusPreferences.BACKGROUND_FILENAME;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored and the list redrawn, so the tapped row shows its check mark
        // before the dialog closes.
        mSelectedBackgroundPosition = position;
        ((BackgroundAdapter)mOptionsListView.getAdapter()).notifyDataSetChanged();

        // The Handler is bound to the calling thread's looper, here the UI thread. The dismissal
        // and the chosen action run 50 ms after the redraw was requested.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CoreHelper.logMetrics(140, 0);
                mOptionsAlertDialog.dismiss();
                setChatBackground(mSelectedBackgroundPosition);
            }
        }, 50);
    }

    /**
     * Each call builds a new list, adapter and dialog and resets the selection to -1. It must run
     * before a row tap, because onItemClick uses the fields set here.
     */
    public void setChatBackground() {
        View dialogView = LayoutInflater.from(mParent).inflate(R.layout.listview, null);
        // The order of these four strings defines positions 0 to 3. Both BackgroundAdapter's icons
        // and setChatBackground(int) depend on that order.
        ArrayList<String> data = new ArrayList<>();
        data.add(mParent.getString(R.string.camera));
        data.add(mParent.getString(R.string.gallery));
        data.add(mParent.getString(R.string.image_gallery));
        data.add(mParent.getString(R.string.none));

        BackgroundAdapter adapter = new BackgroundAdapter(data);

        mSelectedBackgroundPosition = -1;
        mOptionsListView = (ListView)dialogView.findViewById(R.id.listview_id);
        mOptionsListView.setOnItemClickListener(this);
        mOptionsListView.setAdapter(adapter);

        int iconPadding = mParent.getResources().getDimensionPixelSize(R.dimen.large_padding_size);
        mOptionsAlertDialog = new JeeOPlusAlertDialog(mParent);
        // The icon falls back to background_24 and the oval to the theme color whenever the -2
        // markers were left in place.
        mOptionsAlertDialog.setIcon((mConfirmationResId != -2)? mConfirmationResId : R.drawable.background_24, 0, iconPadding, ImageView.ScaleType.FIT_CENTER);
        mOptionsAlertDialog.setIconBackgroundColorAndOvalShape((mConfirmationColor != -2)? mConfirmationColor : mThemeColor);
        mOptionsAlertDialog.setAnimation(R.style.JeeOPlusAlertDialogAnimationSlideBottom);
        mOptionsAlertDialog.setChildView(dialogView, 0, 0, 0, 0);
        mOptionsAlertDialog.show();

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when a final background path was saved. It returns false for a non-OK
     * result, a failure, and the steps that open the preview. parentLayoutId 0 suppresses the
     * snackbar, and requestFromChat is passed through to the preview screen.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent returnedIntent, int parentLayoutId, boolean requestFromChat){
        boolean handled = false;

        // Any non-OK result, including a cancel, only removes the temporary camera file.
        if (resultCode != Activity.RESULT_OK) {
            deletePreviewFile();
        } else {
            try {
                // A device gallery pick arrives as a content Uri. It is turned into a file path
                // and sent to the preview rather than saved directly.
                if (requestCode == JeeOPlusConstants.RESULT_LOAD_GALLERY_BACKGROUND) {
                    Uri imageUri = returnedIntent.getData();
                    String sourceFileName = JeeOPlusHelper.getRealMediaPathFromURI(mParent.getContentResolver(), imageUri);
                    startActivityForResult(sourceFileName, requestFromChat);
                } else {
                    String outputFileName;

                    // The built-in gallery returns the chosen file's path in an intent extra, and
                    // that path is saved without a preview.
                    if (requestCode == JeeOPlusConstants.RESULT_IMAGE_GALLERY_BACKGROUND) {
                        outputFileName = returnedIntent.getStringExtra(JeeOPlusConstants.INTENT_OUTPUT_FILENAME);
                    } else if (requestCode == JeeOPlusConstants.RESULT_CAMERA_REQUEST_BACKGROUND) {
                        // The camera wrote its capture to the preview file, which is now sent to
                        // the preview screen. The early return skips deletePreviewFile, so that
                        // file still exists when the preview opens it.
                        startActivityForResult(getBackgroundCameraPreviewFileName(), requestFromChat);
                        return handled;
                    } else {
                        outputFileName = mBackgroundImageFileName;
                        JeeOPlusMediaHelper.scanMediaForNewFiles(new File(outputFileName));
                    }

                    // The changed flag is set with every write of CHAT_BACKGROUND_FILE in this
                    // class, both here and in the "none" option.
                    JeeOPlusPreferences.setString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE, outputFileName);
                    JeeOPlusPreferences.setChanged(true);

                    if (parentLayoutId != 0) {
                        JeeOPlusHelper.showSnackbar(mParent, parentLayoutId, R.string.chat_background_saved);
                    }

                    deletePreviewFile();
                    handled = true;
                }
            } catch(Exception e) {
                // Any failure, such as a missing intent or an unresolved path, is tracked, the
                // preview file is removed, and false is returned.
                CoreApplication.trackException(e);
                deletePreviewFile();
            }
        }

        return handled;
    }

    /**
     * The path is rebuilt on every call, using the same folder fallback as the constructor.
     */
    private String getBackgroundCameraPreviewFileName() {
        File filesDir = JeeOPlusMediaHelper.getOutputMediaFolder(1);
        if (filesDir == null) {
            filesDir = JeeOPlusApplication.getInstance().getFilesDir();
        }

        return filesDir.getAbsolutePath() + File.separator + BACKGROUND_PREVIEW_FILENAME;
    }

    private void deletePreviewFile() {
        File file = new File(getBackgroundCameraPreviewFileName());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The preview's own result returns to mParent under RESULT_PREVIEW_REQUEST_BACKGROUND, so
     * mParent must pass that result on to handleOnActivityResult as well.
     */
    private void startActivityForResult(String sourceFileName, boolean requestFromChat) {
        Intent intent = new Intent(mParent, SettingsBackgroundPreview.class);
        intent.putExtra(JeeOPlusConstants.INTENT_OUTPUT_FILENAME,sourceFileName);
        intent.putExtra(JeeOPlusConstants.INTENT_REQUEST_FROM_CHAT, requestFromChat);
        mParent.startActivityForResult(intent, JeeOPlusConstants.RESULT_PREVIEW_REQUEST_BACKGROUND);
    }

    /**
     * Positions 0 to 3 follow the dialog's row order. Any other value, including -1, does nothing.
     */
    private void setChatBackground(int position) {
        if (position == 0) {
            try {
                // The recorder is given the preview file path under "output", and
                // handleOnActivityResult later reads the capture from that same path. An exception
                // while launching is caught and dropped.
                Intent intent = new Intent(mParent, JeeOPlusMediaRecorderActivity.class);
                intent.putExtra(JeeOPlusConstants.INTENT_MEDIA_REQUEST, true);
                intent.putExtra("output", getBackgroundCameraPreviewFileName());
                mParent.startActivityForResult(intent, JeeOPlusConstants.RESULT_CAMERA_REQUEST_BACKGROUND);
            } catch (Exception ignore) {
            }
        } else if (position == 1) {
            try {
                JeeOPlusHelper.loadImageGallery(mParent, JeeOPlusConstants.RESULT_LOAD_GALLERY_BACKGROUND);
            } catch (Exception ignore) {
            }
        } else if (position == 2) {
            try {
                Intent intent = new Intent(mParent, SettingsImageGalleryActivity.class);
                mParent.startActivityForResult(intent, JeeOPlusConstants.RESULT_IMAGE_GALLERY_BACKGROUND);
            } catch (Exception ignore) {
            }
        } else if (position == 3) {
            // The stored file is deleted only when its folder matches the data store's background
            // directory, ignoring case. Paths elsewhere, such as built-in gallery picks, are left
            // on disk.
            String fileName = JeeOPlusPreferences.getString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE);
            if (fileName != null) {
                File file = new File(fileName);
                String filePath = file.getParent();
                String localFilePath = JeeOPlusDataStore.getInstance().getBackgroundImageDirectory();
                if (filePath.equalsIgnoreCase(localFilePath)) {
                    file.delete();
                }
            }

            // The preference is cleared even when no file was stored or deleted.
            JeeOPlusPreferences.setString(JeeOPlusPreferences.CHAT_BACKGROUND_FILE, null);
            JeeOPlusPreferences.setChanged(true);

            // The callback is optional; the one-argument constructor leaves it null.
            if (mResetBackgroundRunnable != null) {
                mParent.runOnUiThread(mResetBackgroundRunnable);
            }
        }
    }

    /**
     * Adapter for the four dialog rows. Each row gets an icon tinted with the theme color, a
     * label, and a check state taken from mSelectedBackgroundPosition.
     */
    private class BackgroundAdapter extends ArrayAdapter<String> {
        private final int mImageSize;
        private final int mPadding;

        public BackgroundAdapter(ArrayList<String> data) {
            super(mParent, 0, data);
            mImageSize = mParent.getResources().getDimensionPixelSize(R.dimen.profile_image_size_small);
            mPadding = mParent.getResources().getDimensionPixelSize(R.dimen.medium_padding_size);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater)mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is not reused.
            convertView = vi.inflate(R.layout.list_item_image_checkedtext, null);

            ImageView imageCtl = (ImageView)convertView.findViewById(R.id.listimage_id);
            CoreHelper.setSize(imageCtl, mImageSize, mImageSize);
            imageCtl.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageCtl.setPadding(mPadding, mPadding, mPadding, mPadding);
            imageCtl.setColorFilter(mThemeColor);

            if (position == 0)  {
                imageCtl.setImageResource(R.drawable.camera_white_24);
            } else if (position == 1) {
                imageCtl.setImageResource(R.drawable.service_photo_gallery);
            } else if (position == 2) {
                imageCtl.setImageResource(R.drawable.imagegallery_white_36);
            } else  if (position == 3) {
                imageCtl.setImageResource(R.drawable.cancel_24);
            }

            CheckedTextView textView = (CheckedTextView)convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            textView.setTextColor(mTextColor);

            // Only the row equal to mSelectedBackgroundPosition is checked; while it is -1, no row
            // is checked.
            boolean isSelected = position == mSelectedBackgroundPosition;
            textView.setChecked(isSelected);

            imageCtl = (ImageView)convertView.findViewById(R.id.item_selected_id);
            JeeOPlusHelper.setCheckedImageDrawable(mParent, imageCtl, isSelected);

            return convertView;
        }
    }
}
