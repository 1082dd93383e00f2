package quarivik.jeeoplus.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Surface;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Media files of the app: the media folders under the external Media directory, copies of shared
 * content, the media scanner, the profile image and video the user picks or records, and the
 * profile media of contacts downloaded from their URLs.
 *
 * Media types, which also name the folders: 1 images, 2 videos, 3 animated images, 4 storyline
 * (moments), 5 stories, 6 GIFs, 8 documents.
 */
public abstract class JeeOPlusMediaHelper {

    private static final String[] MEDIA_FOLDER_NAMES = {null, "JeeOPlus Images", "JeeOPlus Video",
            "JeeOPlus Animated Images", "JeeOPlus Moments", "JeeOPlus Stories", "JeeOPlus GIFs", null,
            "JeeOPlus Documents"};

    private static final String CROP_ACTION = "com.android.camera.action.CROP";
    private static final int PROFILE_IMAGE_QUALITY = 90;

    /**
     * The folder of a media type, created if needed. null for an unknown type or when the folder
     * cannot be created.
     */
    public static File getOutputMediaFolder(int mediaType) {
        if (mediaType < 0 || mediaType >= MEDIA_FOLDER_NAMES.length || MEDIA_FOLDER_NAMES[mediaType] == null) {
            return null;
        }

        File folder = new File(JeeOPlusDataStore.getInstance().getExternalMediaStorageDirectoryPath(), MEDIA_FOLDER_NAMES[mediaType]);
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        return folder;
    }

    /**
     * Same as getOutputMediaFolder, as a path.
     */
    public static String getOutputMediaFolderPath(int mediaType) {
        File folder = getOutputMediaFolder(mediaType);
        return (folder != null) ? folder.getAbsolutePath() : null;
    }

    /**
     * A new file name for the own profile image (1) or video (2) in their media folder. The time
     * in it makes each upload's name, and so its URL, a new one.
     */
    public static String getOutputFinalMediaProfileFileName(int mediaType) {
        boolean isVideo = (mediaType == 2);
        return getOutputMediaFolderPath(mediaType) + File.separator + (isVideo ? "VID_PROFILE_" : "IMG_PROFILE_")
                + System.currentTimeMillis() + (isVideo ? ".mp4" : ".jpg");
    }

    /**
     * Tells the media store about a new, changed or deleted file.
     */
    public static void scanMediaForNewFiles(File file) {
        MediaScannerConnection.scanFile(JeeOPlusApplication.getInstance(), new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Deletes the file and its media store entry.
     */
    public static void deleteMediaFile(ContentResolver contentResolver, String filePath) {
        try {
            contentResolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        }

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Copies content that has no file path (a content URI) into a file of the app and returns its
     * path, or null when it cannot be read. The file goes into the media folder of its MIME type
     * (GIF, image, video, else documents), or into the temporary folder when isTemporaryFile is
     * set. With isTransformToDisplay an image is then scaled to the display, as images the app
     * sends are.
     */
    public static String getFileUsingFileDescriptor(ContentResolver contentResolver, Uri uri, String mimeType,
                                                    boolean isTransformToDisplay, boolean isTemporaryFile) {
        String folder;
        if (isTemporaryFile) {
            folder = JeeOPlusDataStore.getInstance().getExternalTempDirectory();
        } else if ("image/gif".equals(mimeType)) {
            folder = getOutputMediaFolderPath(6);
        } else if (mimeType != null && mimeType.startsWith("image/")) {
            folder = getOutputMediaFolderPath(1);
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            folder = getOutputMediaFolderPath(2);
        } else {
            folder = getOutputMediaFolderPath(8);
        }
        if (folder == null) {
            return null;
        }

        String extension = (mimeType != null) ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
        if (extension == null) {
            extension = FilenameUtils.getExtension(uri.getLastPathSegment());
        }
        String filePath = folder + File.separator + JeeOPlusHelper.getTemporaryFileName(extension);

        ParcelFileDescriptor fileDescriptor = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            fileDescriptor = contentResolver.openFileDescriptor(uri, "r");
            inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
            outputStream = new FileOutputStream(filePath);
            IOUtils.copy(inputStream, outputStream);
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
            new File(filePath).delete();
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(fileDescriptor);
        }

        if (isTransformToDisplay) {
            JeeOPlusHelper.transformImageToCurrentDisplay(filePath, JeeOPlusHelper.isLossyFileExtension(filePath));
        }
        return filePath;
    }

    /**
     * The clockwise rotation, in degrees, that makes the camera's picture upright on this display
     * (the value Camera.setDisplayOrientation takes).
     */
    public static int getCameraRotationAngle(Display display, int cameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int degrees = 0;
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's picture is mirrored
            return (360 - ((cameraInfo.orientation + degrees) % 360)) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    /**
     * Downloads a contact's (or group's) profile image and video from their URLs into its
     * received-profile folder, unless a file of that name is already there, and sets the local
     * paths, the scaled image and the video thumbnail. An empty URL leaves that medium as it is.
     * Returns the number of bytes downloaded, or -1 when a download failed.
     */
    public static long downloadProfileMedia(CommonUserData userData) {
        long downloadedBytes = 0;
        userData.mIsDownloadInProgress = true;
        try {
            String directory = JeeOPlusDataStore.getInstance().getChatUserReceivedProfileMediaDirectory(userData.mUserName);
            if (directory == null) {
                return -1;
            }

            if (userData.mDisplayImageUrl != null && !userData.mDisplayImageUrl.isEmpty()) {
                File file = new File(directory, getFileNameFromUrl(userData.mDisplayImageUrl, "image"));
                if (!file.exists()) {
                    if (!JeeOPlusHttpRequestService.downloadFile(userData.mDisplayImageUrl, file.getAbsolutePath(), null)) {
                        return -1;
                    }
                    downloadedBytes += file.length();
                }

                int imageSize = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.crop_image_size);
                userData.mDisplayImageLocalPath = file.getAbsolutePath();
                userData.mDisplayImage = CoreHelper.createScaledBitmap(userData.mDisplayImageLocalPath, imageSize, imageSize);
                userData.resetCachedState();
            }

            if (userData.mDisplayVideoUrl != null && !userData.mDisplayVideoUrl.isEmpty()) {
                File file = new File(directory, getFileNameFromUrl(userData.mDisplayVideoUrl, "video"));
                if (!file.exists()) {
                    if (!JeeOPlusHttpRequestService.downloadFile(userData.mDisplayVideoUrl, file.getAbsolutePath(), null)) {
                        return -1;
                    }
                    downloadedBytes += file.length();
                }

                userData.mDisplayVideoLocalPath = file.getAbsolutePath();
                userData.mDisplayVideoImage = ThumbnailUtils.createVideoThumbnail(userData.mDisplayVideoLocalPath,
                        MediaStore.Images.Thumbnails.MINI_KIND);
            }
        } finally {
            userData.mIsDownloadInProgress = false;
        }

        return downloadedBytes;
    }

    /**
     * Handles the results of the profile media screens started for a JeeOPlusProfileMedia
     * activity: a camera photo (CAMERA_REQUEST, into the profile's temporary image file) or a
     * gallery image (RESULT_LOAD_GALLERY_IMAGE) is cropped square and set as the profile image; a
     * gallery GIF (RESULT_LOAD_GIF_GALLERY) is set as it is; a recorded video (VIDEO_REQUEST, its
     * file in "outputFileName") or a gallery video (RESULT_LOAD_VIDEO_GALLERY) becomes the
     * profile video; RESULT_CROP_IMAGE ends the crop. Other results are left alone.
     */
    public static void handleProfileMediaActivity(JeeOPlusPermissionActivity activity, ContentResolver contentResolver,
                                                  int requestCode, int resultCode, Intent data) {
        if (!(activity instanceof JeeOPlusProfileMedia)) {
            return;
        }

        JeeOPlusProfileMedia profileMedia = (JeeOPlusProfileMedia) activity;
        switch (requestCode) {
            case JeeOPlusConstants.CAMERA_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    cropProfileImage(activity, profileMedia, profileMedia.getTemporaryProfileImageFileName());
                } else {
                    deleteTemporaryProfileImage(profileMedia);
                }
                break;

            case JeeOPlusConstants.RESULT_CROP_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    setProfileImageFile(profileMedia, profileMedia.getCroppedProfileImageFileName());
                } else if (profileMedia.getCroppedProfileImageFileName() != null) {
                    new File(profileMedia.getCroppedProfileImageFileName()).delete();
                }
                profileMedia.setCroppedProfileImageFileName(null);
                deleteTemporaryProfileImage(profileMedia);
                break;

            case JeeOPlusConstants.RESULT_LOAD_GALLERY_IMAGE:
            case JeeOPlusConstants.RESULT_LOAD_GIF_GALLERY:
            case JeeOPlusConstants.RESULT_LOAD_VIDEO_GALLERY:
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    setMediaAsProfile(activity, profileMedia, uri, contentResolver.getType(uri));
                }
                break;

            case JeeOPlusConstants.VIDEO_REQUEST:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    setProfileVideoFile(profileMedia, data.getStringExtra(JeeOPlusConstants.INTENT_OUTPUT_FILENAME));
                }
                break;
        }
    }

    /**
     * Sets content given as a URI, such as an image from the keyboard, as the profile image: a GIF
     * as it is, another image after the square crop.
     */
    public static void setImageAsProfile(JeeOPlusPermissionActivity activity, Uri uri, String mimeType) {
        if (activity instanceof JeeOPlusProfileMedia) {
            setMediaAsProfile(activity, (JeeOPlusProfileMedia) activity, uri, mimeType);
        }
    }

    private static void setMediaAsProfile(JeeOPlusPermissionActivity activity, JeeOPlusProfileMedia profileMedia, Uri uri, String mimeType) {
        ContentResolver contentResolver = activity.getContentResolver();
        if (mimeType == null) {
            mimeType = contentResolver.getType(uri);
        }

        if ("image/gif".equals(mimeType)) {
            String filePath = getFileUsingFileDescriptor(contentResolver, uri, mimeType, false, false);
            if (filePath != null) {
                profileMedia.setProfileImage(BitmapFactory.decodeFile(filePath), filePath);
            }
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            setProfileVideoFile(profileMedia, getFileUsingFileDescriptor(contentResolver, uri, mimeType, false, false));
        } else {
            String filePath = getFileUsingFileDescriptor(contentResolver, uri, mimeType, false, true);
            if (filePath != null) {
                profileMedia.setTemporaryProfileImageFileName(filePath);
                cropProfileImage(activity, profileMedia, filePath);
            }
        }
    }

    /**
     * Crops the image square into a new profile image file: with the system crop screen when the
     * device has one (its result comes back as RESULT_CROP_IMAGE), otherwise here, around the
     * centre.
     */
    private static void cropProfileImage(JeeOPlusPermissionActivity activity, JeeOPlusProfileMedia profileMedia, String sourceFilePath) {
        if (sourceFilePath == null || !new File(sourceFilePath).exists()) {
            return;
        }

        int imageSize = activity.getResources().getDimensionPixelSize(R.dimen.crop_image_size);
        String croppedFilePath = getOutputFinalMediaProfileFileName(1);
        profileMedia.setCroppedProfileImageFileName(croppedFilePath);

        Intent intent = new Intent(CROP_ACTION);
        intent.setDataAndType(Uri.fromFile(new File(sourceFilePath)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", imageSize);
        intent.putExtra("outputY", imageSize);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(croppedFilePath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            profileMedia.startActivityForResult(intent, JeeOPlusConstants.RESULT_CROP_IMAGE);
            return;
        }

        Bitmap source = CoreHelper.createScaledBitmap(sourceFilePath, imageSize, imageSize);
        if (source != null) {
            int side = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
            Bitmap profileImage = Bitmap.createScaledBitmap(square, imageSize, imageSize, true);

            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(croppedFilePath);
                if (profileImage.compress(Bitmap.CompressFormat.JPEG, PROFILE_IMAGE_QUALITY, outputStream)) {
                    profileMedia.setProfileImage(profileImage, croppedFilePath);
                }
            } catch (Exception ex) {
                CoreApplication.trackException(ex);
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
        }

        profileMedia.setCroppedProfileImageFileName(null);
        deleteTemporaryProfileImage(profileMedia);
    }

    private static void setProfileImageFile(JeeOPlusProfileMedia profileMedia, String filePath) {
        if (filePath != null && new File(filePath).exists()) {
            int imageSize = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.crop_image_size);
            profileMedia.setProfileImage(CoreHelper.createScaledBitmap(filePath, imageSize, imageSize), filePath);
        }
    }

    private static void setProfileVideoFile(JeeOPlusProfileMedia profileMedia, String filePath) {
        if (filePath != null && new File(filePath).exists()) {
            profileMedia.setProfileVideo(ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND), filePath);
        }
    }

    private static void deleteTemporaryProfileImage(JeeOPlusProfileMedia profileMedia) {
        String filePath = profileMedia.getTemporaryProfileImageFileName();
        if (filePath != null) {
            new File(filePath).delete();
            profileMedia.setTemporaryProfileImageFileName(null);
        }
    }

    private static String getFileNameFromUrl(String url, String defaultName) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name != null) {
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        }
        return (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) ? defaultName : name;
    }
}
