/*
 * Runs a full-screen camera screen that either takes one still photo or records one video into the
 * file named by the launching intent, and then finishes with a result. onCreate reads the request
 * and calls setControls, which builds the views, the countdown timer and, for photos, the JPEG
 * callback. The preview surface callbacks open and release the camera, and onPause and onResume
 * release it and reopen it. In video mode the capture button calls toggleVideoCapture, which
 * prepares and starts the MediaRecorder on the unlocked camera, and a second press or the timer's
 * end ends through onBackPressed. The orientation listener keeps mOrientation current, and both
 * the rotation of the controls and the rotation hints for photos and videos are read from it.
 */
package quarivik.jeeoplus.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusAddressData;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocationManager;
import quarivik.jeeoplus.core.JeeOPlusPermissionActivity;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.permissions.PermissionHelper;
import quarivik.jeeoplus.core.permissions.PermissionLocationState;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.utils.JeeOPlusGestureHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.joda.time.DateTime;
import org.joda.time.Period;

/*
**  Intent input parameters:
**  boolean mediarequest: true to capture an image, false to capture a video.
**  String output: file for saving capturing image or video data.
**  int timevalue: video maximum recording time in seconds (default -2).
**
**  Return result:
**  a) "RESULT_CANCELED" - do nothing;
**  b) "RESULT_OK":
**          for video, get capture filename from Intent extra "outputFileName".
*/

@SuppressWarnings("deprecation")
public class JeeOPlusMediaRecorderActivity extends JeeOPlusPermissionActivity implements View.OnClickListener
                                                                                          , SurfaceHolder.Callback
                                                                                          , PermissionLocationState {
    /**
     * Device orientation buckets written by the orientation listener; mOrientation holds one of
     * them, or -1 before the first sensor reading, and every switch below sends -1 to its default
     * branch.
     */
    private static final byte
            ORIENTATION_PORTRAIT_NORMAL = 1
            , ORIENTATION_PORTRAIT_INVERTED = 2
            , ORIENTATION_LANDSCAPE_NORMAL = 3
            , ORIENTATION_LANDSCAPE_INVERTED = 4
    ;
    //
    private boolean
            mIsImageRequest
            , mHasZoomStopped = true
            , mIsFrontCamera
            , mIsRecording
            , mIsVideoCapturing
            , mIsProfileVideoCapture
            , mIsFullScreenAvailable
            , mIsSmoothZoomSupported
            , mIsLocationSelected
    ;
    /**
     * mRotateAngle is the preview and image rotation taken for the open camera;
     * mVideoTimeDurationSec is -2 unless a video request passes its own limit.
     */
    private int
            mOrientation = -1
            , mRotateAngle
            , mVideoTimeDurationSec
    ;
    private String mOutputFileName;
    private Camera.Parameters mParameters;
    private Camera.PictureCallback mJpegPictureCallback;
    private CountDownTimer mCountDownTimer;
    private DateTime mVideoRecordingInitialTime;
    private MediaRecorder mMediaRecorder;
    private Camera mCamera;
    private SurfaceView mSurfacePreview;
    private TextView mStatusCtl;
    private ImageView
            mCaptureCtl
            , mCameraCtl
            , mLocationCtl
    ;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Distance between the first two pointers at the last pinch event; handleZoom compares each
     * new spacing with it and then stores the new one.
     */
    private double mFingerSpacing;

    /* JEEOPLUS INTERFACE METHODS CALLS */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.trackBreadcrumb(getClass().getSimpleName());

        // A recreated instance (for example after a configuration change) is not restored; it
        // finishes at once, and null goes to super so no saved state is applied.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
        } else {
            setTheme(JeeOPlusPreferences.getMainScreenTheme());
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_media_recorder);

            // Extract action parameters from the intent to get a) media type; b) output file name; c) video time duration.
            Intent intent = getIntent();
            // Photo requests always use -2 as the duration, so the profile-video case and the
            // timed countdown can only apply to video requests.
            mIsImageRequest = intent.getBooleanExtra(JeeOPlusConstants.INTENT_MEDIA_REQUEST, false);
            mOutputFileName = intent.getStringExtra(MediaStore.EXTRA_OUTPUT);
            mVideoTimeDurationSec = mIsImageRequest ? -2 : intent.getIntExtra(JeeOPlusConstants.INTENT_VIDEO_TIME_DURATION, -2);
            mIsProfileVideoCapture = mVideoTimeDurationSec == JeeOPlusConstants.INTENT_DEFAULT_PROFILE_VIDEO_DURATION_SEC;

            setControls();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while recording is active, so a video can only end through the capture
        // button or the timer; toggleVideoCapture clears mIsRecording before it calls here, so its
        // call gets through.
        if (!mIsRecording) {
            mOrientationEventListener.disable();
            mCountDownTimer.cancel();

            releaseMediaRecorder();
            releaseCamera();

            // The output filename is returned only after a recording has actually started; a photo
            // result is set earlier by the picture callback.
            if (mIsVideoCapturing) {
                Intent intent = new Intent();
                intent.putExtra(JeeOPlusConstants.INTENT_OUTPUT_FILENAME, mOutputFileName);
                setResult(RESULT_OK, intent);
            }

            finish();
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        // The recording flag is cleared before release.
        mIsRecording = false;
        mCountDownTimer.cancel();

        releaseMediaRecorder();
        releaseCamera();

        // A recording cut off by leaving the screen (not by finishing) is deleted and the controls
        // are reset, so coming back starts from an empty state.
        if (!isFinishing() && mIsVideoCapturing && mOutputFileName != null) {
            JeeOPlusMediaHelper.deleteMediaFile(getContentResolver(), mOutputFileName);
            resetControl();
        }

        // Cleared last so that no later back press reports the deleted file as the result.
        mIsVideoCapturing = false;

        super.onPause();
    }

    @Override
    public void onResume() {
        // Location may have been changed in system settings while paused, so the selection and its
        // icon are read again.
        mIsLocationSelected = JeeOPlusHelper.isLocationEnabled(this);
        setLocationCtl();

        // The camera was released in onPause; when the inherited paused flag is set it is reopened
        // on the existing preview surface.
        if (mIsPaused) {
            mIsPaused = false;
            initializeCamera(mSurfacePreview.getHolder());
        }

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        switch (requestCode) {
            // Coming back from the location settings screen opened by
            // showLocationSettingsAlertDialog, the enabled state is checked again.
            case JeeOPlusConstants.RESULT_LOCATION_SETTINGS:
                mIsLocationSelected = JeeOPlusHelper.isLocationEnabled(this);
                setLocationCtl();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_capture:
                if (mIsImageRequest) {
                    try {
                        // The JPEG callback does the saving and finishing; an exception here, for
                        // example while a capture is already running, is dropped and the screen
                        // stays open.
                        mCamera.takePicture(null, null, mJpegPictureCallback);
                    } catch (Exception ex) {
                    }
                } else {
                    toggleVideoCapture();
                }
                break;

            case R.id.front_camera_id:
                toggleCamera();
                break;

            case R.id.location_icon_id:
                // With location services on, the inherited permission flow runs and, once it
                // grants the location action, ends in onPermissionLocationState; otherwise the
                // user is sent to the settings dialog.
                if (JeeOPlusLocationManager.isLocationEnabled()) {
                    super.doActionWithPermission(PermissionHelper.PERMISSION_RESULT_LOCATION, PermissionHelper.ACTION_LOCATION);
                } else {
                    JeeOPlusHelper.showLocationSettingsAlertDialog(this);
                }
                break;
        }
    }

    /* PERMISSION LOCATION STATE INTERFACE METHODS CALLS */

    @Override
    public void onPermissionLocationState(byte id) {
        // Only the location action flips the location selection; other action ids are ignored.
        if (id == PermissionHelper.ACTION_LOCATION) toggleLocationCtl();
    }

    /* SURFACE HOLDER CALLBACK METHODS CALLS */

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is opened only once the preview surface exists, because initializeCamera
        // binds the preview to this holder.
        initializeCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface frees the camera so other apps can use it; onResume or the next
        // surfaceCreated opens it again.
        releaseCamera();
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        // Only pinch gestures are handled, and only when camera parameters have been read and zoom
        // is supported; single-finger touches return false and go on to default handling.
        boolean touchEventProcessed = mParameters != null
                && mParameters.isZoomSupported()
                && touchEvent.getPointerCount() > 1;

        if (touchEventProcessed) {
            switch (touchEvent.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger going down sets the baseline spacing, so the first MOVE
                    // compares against where the pinch began.
                    mFingerSpacing = JeeOPlusGestureHelper.getFingerSpacing(touchEvent);
                    break;

                case MotionEvent.ACTION_MOVE:
                    try {
                        // Autofocus is cancelled before each zoom step; any camera exception, for
                        // example with the camera released, is swallowed so the gesture is simply
                        // lost.
                        mCamera.cancelAutoFocus();
                        handleZoom(JeeOPlusGestureHelper.getFingerSpacing(touchEvent));
                    } catch (Exception ex) {
                    }
                    break;
            }
        }

        return touchEventProcessed;
    }

    /* PRIVATE SECTION */

    private void makeFullScreen() {
        // Immersive mode is applied only when setControls found that system bars take up screen
        // space.
        if (mIsFullScreenAvailable) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            // Set the content to appear under the system bars so that the
                            // content doesn't resize when the system bars hide and show.
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void setControls() {
        // Before KitKat full screen is never used; from KitKat on it is available when the real
        // screen is larger than the app's display area, for example 1080x1920 real against
        // 1080x1794 usable when a navigation bar takes the rest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mIsFullScreenAvailable = false;
        } else {
            Display display = getWindowManager().getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            int realWidth = metrics.widthPixels;
            int realHeight = metrics.heightPixels;

            metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int displayHeight = metrics.heightPixels;
            int displayWidth = metrics.widthPixels;

            mIsFullScreenAvailable = (realWidth > displayWidth) || (realHeight > displayHeight);
        }

        int color;
        makeFullScreen();

        mStatusCtl = findViewById(R.id.timer);
        color = getResources().getColor(R.color.video_capture_time_color);
        CoreHelper.setRoundedCornerControl(mStatusCtl, color, R.dimen.video_capture_action_corner_radius);

        mCaptureCtl = findViewById(R.id.button_capture);
        mCaptureCtl.setImageDrawable(
                JeeOPlusBackCompat.getVectorDrawable(
                        getResources(), R.drawable.videocam_white_48));
        mCaptureCtl.setOnClickListener(this);
        CoreHelper.setImagesBackgroundColorAndOvalShape(this
                , mCaptureCtl, R.attr.colorPrimary);

        mCameraCtl = findViewById(R.id.front_camera_id);
        mCameraCtl.setImageDrawable(
                JeeOPlusBackCompat.getVectorDrawable(
                        getResources(), R.drawable.videocam_rear_white_36));
        mCameraCtl.setOnClickListener(this);
        // The lens toggle is hidden when no camera reports front facing, so toggleCamera cannot be
        // reached on such devices.
        if (!isFrontCameraAvailable()) mCameraCtl.setVisibility(View.GONE);

        color = getResources().getColor(R.color.location_background_transparent_color);
        mLocationCtl = findViewById(R.id.location_icon_id);
        CoreHelper.setImagesBackgroundColorAndOvalShape(mLocationCtl, color, color);
        mLocationCtl.setOnClickListener(this);
        // In video mode the location icon is hidden further down, but the selection is still read
        // here for every request.
        mIsLocationSelected = JeeOPlusHelper.isLocationEnabled(this);
        setLocationCtl();

        initializeOrientationEventListener();

        mSurfacePreview = findViewById(R.id.surface_view);
        mSurfacePreview.getHolder().addCallback(this);

        // A profile video shows the seconds left, for example "<time_left> 15s" for 15 seconds;
        // any other video shows elapsed time starting at 00:00.
        mStatusCtl.setText(
                mIsProfileVideoCapture
                        ? getTimeLeftText(mVideoTimeDurationSec * 1000)
                        : "  00:00  "
        );
        // With a positive limit the timer runs one extra second so the last tick can show 0 before
        // onFinish, for example 30 s gives 31000 ms; with no limit (-2) it runs Integer.MAX_VALUE
        // ms, about 24.8 days, so onFinish is in effect never reached.
        mCountDownTimer = new CountDownTimer(
                mVideoTimeDurationSec > 0 ? (mVideoTimeDurationSec + 1) * 1000L : Integer.MAX_VALUE
                , 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mIsProfileVideoCapture) {
                    mStatusCtl.setText(getTimeLeftText(millisUntilFinished));
                } else {
                    setFormattedVideoTime();
                }
            }

            @Override
            public void onFinish() {
                // When the time runs out, toggleVideoCapture flips recording off and ends the
                // screen through onBackPressed.
                mStatusCtl.setText(getTimeLeftText(0));
                toggleVideoCapture();
            }
        };

        if (mIsImageRequest) {
            mJpegPictureCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    if (data != null && data.length != 0) {
                        Bitmap bitmap;
                        DisplayMetrics metrics = JeeOPlusHelper.getDisplayMetrics(JeeOPlusMediaRecorderActivity.this);

                        int width = metrics.widthPixels;
                        int height = metrics.heightPixels;

                        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                        // The first decode reads only the JPEG dimensions, without pixels, to tell
                        // whether the sensor delivered a landscape frame.
                        bitmapFactoryOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, bitmapFactoryOptions);
                        boolean isLandscapeCapture = bitmapFactoryOptions.outWidth > bitmapFactoryOptions.outHeight;

                        // For a landscape frame the target size swaps width and height, so a
                        // 1080x1920 portrait screen scales a landscape photo toward 1920x1080.
                        if (isLandscapeCapture) {
                            width = metrics.heightPixels;
                            height = metrics.widthPixels;
                        }

                        bitmap = CoreHelper.createScaledBitmap(data, width, height);
                        if (bitmap != null) {
                            // Landscape and portrait JPEGs need different correction tables,
                            // because the sensor frame orientation differs between them.
                            int rotationAngle = isLandscapeCapture ? getLandscapeCurrentImageOrientationHint() : getCurrentImageOrientationHint();

                            if (rotationAngle != 0) {
                                try {
                                    // A failed rotation is logged and the unrotated bitmap is
                                    // still saved.
                                    bitmap = rotateBitmap(bitmap, rotationAngle);
                                } catch (Exception ex) {
                                    CoreApplication.trackException(ex);
                                }
                            }

                            // RESULT_OK is set only when the save succeeds; the location is then
                            // written into the saved file only if the user selected location and a
                            // last address is known.
                            if (bitmap != null && JeeOPlusHelper.saveBitmap(bitmap, mOutputFileName)) {
                                setResult(RESULT_OK);
                                if (mIsLocationSelected) {
                                    JeeOPlusAddressData addressData =
                                            JeeOPlusLocationManager.getInstance().getLastAddressData();

                                    if (addressData != null) {
                                        JeeOPlusHelper.addLocationToImage(
                                                mOutputFileName
                                                , addressData.mLatitude
                                                , addressData.mLongitude);
                                    }
                                }
                            }

                        }

                        // Once the camera returns non-empty data the screen always closes; if
                        // scaling or saving failed no result was set, so the caller gets the
                        // default.
                        onBackPressed();
                    }
                }
            };

            // Photo mode hides the timer label; showZoomFactor later reuses it to show the zoom
            // factor.
            mStatusCtl.setVisibility(View.GONE);
            mCaptureCtl.setImageDrawable(
                    JeeOPlusBackCompat.getVectorDrawable(
                            getResources(), R.drawable.camera_white_48));
        } else {
            mLocationCtl.setVisibility(View.GONE);
        }
    }

    private void setFormattedVideoTime() {
        // Elapsed time is counted from the start stamp set in toggleVideoCapture; only the minute
        // and second fields are shown, for example 75 seconds gives "  01:15  ".
        Period period = new Period(mVideoRecordingInitialTime, DateTime.now());
        mStatusCtl.setText(
                String.format(
                        "  %02d:%02d  "
                        , period.getMinutes(), period.getSeconds()));
    }

    private void resetControl() {
        mStatusCtl.setText(
                mIsProfileVideoCapture
                        ? getTimeLeftText(mVideoTimeDurationSec * 1000)
                        : "  00:00  "
        );
        // The capture icon and lens toggle follow mIsRecording, so callers change the flag before
        // calling here.
        setCameraState();
    }

    private void setCameraState() {
        mCaptureCtl.setImageDrawable(
                JeeOPlusBackCompat.getVectorDrawable(
                        getResources()
                        , mIsRecording ? R.drawable.videocam_stop_white_48 : R.drawable.videocam_white_48));
        mCameraCtl.setVisibility(mIsRecording ? View.GONE : View.VISIBLE);
    }

    // Toggle video capture
    private void toggleVideoCapture() {
        if (!isFinishing()) {
            // The flag is flipped first: true means start now, false means this press stops the
            // recording.
            mIsRecording = !mIsRecording;

            if (mIsRecording) {
                try {
                    setCameraState();
                    // The preview is stopped before prepareMediaRecorder unlocks the camera and
                    // hands it to the recorder.
                    mCamera.stopPreview();

                    if (prepareMediaRecorder()) {
                        mMediaRecorder.start();
                        mCountDownTimer.start();
                        // The start time is taken after start() succeeds so the elapsed display
                        // matches the recorded length.
                        mVideoRecordingInitialTime = DateTime.now();
                        // From here on, releaseMediaRecorder will call stop() and onBackPressed
                        // will return the output filename.
                        mIsVideoCapturing = true;
                    } else {
                        // Prepare failed (the recorder is already released there), so the flag and
                        // the controls go back to idle.
                        mIsRecording = false;
                        resetControl();
                    }
                } catch (Exception ex) {
                    mIsRecording = false;
                    resetControl();
                    CoreApplication.trackException(ex);
                }
            } else {
                // Stopping a video always finishes the screen; onBackPressed stops and releases
                // the recorder and returns the filename.
                onBackPressed();
            }
        }
    }

    // Toggle camera lens (front or rear)
    private void toggleCamera() {
        mIsFrontCamera = !mIsFrontCamera;
        mCameraCtl.setImageDrawable(
                JeeOPlusBackCompat.getVectorDrawable(
                        getResources()
                        , mIsFrontCamera ? R.drawable.videocam_front_white_36 : R.drawable.videocam_rear_white_36));
        // The open camera must be released before the other lens is opened; initializeCamera only
        // opens when mCamera is null.
        releaseCamera();
        initializeCamera(mSurfacePreview.getHolder());
    }

    // Initializes mCamera
    private void initializeCamera(SurfaceHolder holder) {
        // An already open camera is kept and only configured again.
        if (mCamera == null) {
            try {
                mCamera = Camera.open(getCameraId());
            } catch (Exception ex) {
                // If the camera cannot be opened, capture and lens switching are disabled and the
                // method returns before mParameters is read, leaving any earlier value in place.
                mCaptureCtl.setEnabled(false);
                mCameraCtl.setEnabled(false);
                JeeOPlusHelper.showSnackbar(this
                        , R.id.mediarecorder_layout_id, getString(R.string.error_message_open_camera));
                return;
            }
        }

        // The rotation depends on the display rotation and the selected lens, and is applied both
        // to the preview and to the rotation stored in captured images.
        mRotateAngle = JeeOPlusMediaHelper.getCameraRotationAngle(getWindowManager().getDefaultDisplay(), getCameraId());
        mCamera.setDisplayOrientation(mRotateAngle); // apply rotation of preview

        mParameters = mCamera.getParameters();

        // Set continuous video focus mode if available
        if (mParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        mParameters.set("orientation", "portrait");
        mParameters.setRotation(mRotateAngle); // apply rotation of resulting image

        List<String> supportedFlashModes = mParameters.getSupportedFlashModes();
        // Auto flash is set only when the device reports a non-empty list that contains it;
        // getSupportedFlashModes may return null on cameras without flash.
        if (supportedFlashModes != null && !supportedFlashModes.isEmpty()
                && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO); // set auto flash mode
        }

        // Set preview size for front camera.
        if (mIsFrontCamera) {
            // For the front camera only, the preview size is taken from the surface frame before
            // the parameters are applied.
            setBestPreviewSize(holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
        }
        mCamera.setParameters(mParameters);
        // Read after setParameters so handleZoom knows whether to animate zoom or set it directly.
        mIsSmoothZoomSupported = mParameters.isSmoothZoomSupported();

        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception ex) {
            // A preview that fails to start is logged but leaves the camera open, so the rest of
            // the setup still runs.
            CoreApplication.trackException(ex);
        }

        if (mIsImageRequest) {
            // Photo mode shows the current zoom factor right away; the listener keeps
            // mHasZoomStopped current so handleZoom starts a new smooth zoom only after the
            // previous one has ended.
            showZoomFactor(mParameters.getZoom());

            mCamera.setZoomChangeListener(
                    new Camera.OnZoomChangeListener() {
                        @Override
                        public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                            mHasZoomStopped = stopped;
                            showZoomFactor(zoomValue);
                        }
                    }
            );
        }
    }

    /**
     * Takes the camera back from the recorder; exceptions are ignored, for example when it is
     * already locked.
     */
    private void lockCamera() {
        if (mCamera != null) {
            try {
                mCamera.lock();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The camera must be unlocked before MediaRecorder.setCamera can use it; exceptions are
     * ignored.
     */
    private void unlockCamera() {
        if (mCamera != null) {
            try {
                mCamera.unlock();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds and prepares a recorder for the current lens; returns false if prepare failed, and
     * the recorder has then already been released.
     */
    private boolean prepareMediaRecorder() {
        boolean isPrepare = true;
        mMediaRecorder = new MediaRecorder();

        // Sources must be set before the output format or profile, which is why both come right
        // after the unlocked camera is attached.
        unlockCamera();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // A high quality profile sets format, encoders, size and bit rates in one call; without
        // one, MPEG-4 with the default encoders is set by hand.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(getCameraId(), CamcorderProfile.QUALITY_HIGH);
        if (camcorderProfile == null) {
            try {
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
            } catch (Exception ex) {
                CoreApplication.trackException(ex);
            }
        } else {
            mMediaRecorder.setProfile(camcorderProfile);
        }

        mMediaRecorder.setOutputFile(mOutputFileName);

        // Set the maximum video duration
        mMediaRecorder.setMaxDuration(mVideoTimeDurationSec * 1000);

        // The hint is read from the orientation at the moment recording starts and does not follow
        // later rotation, for example 90 for the back camera held in normal portrait.
        mMediaRecorder.setOrientationHint(getCurrentOrientationHint());

        try {
            mMediaRecorder.setPreviewDisplay(mSurfacePreview.getHolder().getSurface());
            mMediaRecorder.prepare();
        } catch (Exception ex) {
            isPrepare = false;
            releaseMediaRecorder();
            CoreApplication.trackException(ex);
        }

        return isPrepare;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    private void releaseMediaRecorder() {
        // The recorder is set to null afterwards, so repeated calls from onBackPressed and onPause
        // run this only once.
        if (mMediaRecorder != null) {
            // stop() is called only once a video capture has started, and its exception is ignored.
            // Otherwise only reset() and release() run.
            if (mIsVideoCapturing) {
                try {
                    mMediaRecorder.stop();
                } catch (Exception ex) {
                }
            }

            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            // The camera is locked again so it can be used for preview or released afterwards.
            lockCamera();
        }
    }

    private boolean isFrontCameraAvailable() {
        boolean isAvailable = false;
        int numberOfCameras = Camera.getNumberOfCameras();

        // Stops at the first camera that reports front facing; with no cameras the result is
        // false.
        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                isAvailable = true;
                break;
            }
        }

        return isAvailable;
    }

    private int getCameraId() {
        // The facing constant itself is passed as the camera index to Camera.open and
        // CamcorderProfile.get.
        return mIsFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private String getTimeLeftText(long millisecondsLeft) {
        // Whole seconds by integer division, so 15999 ms shows as "15s".
        return getString(R.string.time_left) + " " + String.valueOf(millisecondsLeft / 1000L) + "s";
    }

    // Initialize orientation listener
    private void initializeOrientationEventListener() {
        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Sensor degrees map to buckets: [315,360) and [0,45) are normal portrait,
                // [45,135) inverted landscape, [135,225) inverted portrait, [225,315) normal
                // landscape; for example 270 gives normal landscape.
                if (orientation != ORIENTATION_UNKNOWN) {
                    int previousOrientation = mOrientation;

                    if (orientation < 315 && orientation >= 45) {
                        if (orientation < 315 && orientation >= 225) {
                            if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
                                mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                            }
                        } else if (orientation < 225 && orientation >= 135) {
                            if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                                mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                            }
                        } else {
                            if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                                mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                            }
                        }
                    } else {
                        if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                            mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                        }
                    }

                    // The controls are rotated only when the bucket changes, not on every sensor
                    // reading.
                    if (previousOrientation != mOrientation) {
                        setActionControlRotation(getRotationAngleByOrientation());
                    }
                }
            }
        };

        // Without an orientation sensor mOrientation stays -1, so every hint falls back to its
        // default of 0.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        } else {
            mOrientationEventListener.disable();
        }
    }

    /**
     * Gives the angle that keeps the on-screen controls upright, for example 90 degrees for normal
     * landscape; -1 and normal portrait give 0.
     */
    private float getRotationAngleByOrientation() {
        float angle;

        switch (mOrientation) {
            case ORIENTATION_PORTRAIT_INVERTED:
                angle = 180f;
                break;

            case ORIENTATION_LANDSCAPE_INVERTED:
                angle = 270f;
                break;

            case ORIENTATION_LANDSCAPE_NORMAL:
                angle = 90;
                break;

            default:
                angle = 0;
                break;
        }

        return angle;
    }

    /**
     * Video rotation hint: the front and back lenses swap 90 and 270 in both portrait cases, and
     * landscape uses 0 or 180 for either lens.
     */
    private int getCurrentOrientationHint() {
        int angle;

        switch (mOrientation) {
            case ORIENTATION_LANDSCAPE_NORMAL:
                angle = 0;
                break;

            case ORIENTATION_PORTRAIT_NORMAL:
                angle = mIsFrontCamera ? 270 : 90;
                break;

            case ORIENTATION_PORTRAIT_INVERTED:
                angle = mIsFrontCamera ? 90 : 270;
                break;

            case ORIENTATION_LANDSCAPE_INVERTED:
                angle = 180;
                break;

            default:
                angle = 0;
                break;
        }

        return angle;
    }

    /**
     * Rotation for a photo whose decoded frame is landscape; in portrait the front camera uses -90
     * and 90 where the back camera uses 90 and -90.
     */
    private int getLandscapeCurrentImageOrientationHint() {
        int angle;

        switch (mOrientation) {
            case ORIENTATION_LANDSCAPE_NORMAL:
                angle = 0;
                break;

            case ORIENTATION_PORTRAIT_NORMAL:
                angle = mIsFrontCamera ? -90 : 90;
                break;

            case ORIENTATION_PORTRAIT_INVERTED:
                angle = mIsFrontCamera ? 90 : -90;
                break;

            case ORIENTATION_LANDSCAPE_INVERTED:
                angle = 180;
                break;

            default:
                angle = 0;
                break;
        }

        return angle;
    }

    /**
     * Rotation for a photo whose decoded frame is portrait; for example normal landscape gives
     * 270, and normal portrait gives 0 for the back lens and 180 for the front.
     */
    private int getCurrentImageOrientationHint() {
        int angle;

        switch (mOrientation) {
            case ORIENTATION_LANDSCAPE_NORMAL:
                angle = 270;
                break;

            case ORIENTATION_PORTRAIT_NORMAL:
                angle = mIsFrontCamera ? 180 : 0;
                break;

            case ORIENTATION_PORTRAIT_INVERTED:
                angle = mIsFrontCamera ? 0 : 180;
                break;

            case ORIENTATION_LANDSCAPE_INVERTED:
                angle = 90;
                break;

            default:
                angle = 0;
                break;
        }

        return angle;
    }

    private void setActionControlRotation(float angle) {
        if (!mIsImageRequest) {
            // In landscape the action bar is made as tall as the status label is wide, plus its
            // vertical padding, so the label still fits after it is turned 90 degrees; photo mode
            // keeps its layout.
            int height = mOrientation == ORIENTATION_PORTRAIT_NORMAL || mOrientation == ORIENTATION_PORTRAIT_INVERTED
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : mStatusCtl.getWidth() + mStatusCtl.getPaddingTop() + mStatusCtl.getPaddingBottom();

            RelativeLayout viewCtl = findViewById(R.id.mediarecorder_action_layout_id);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            viewCtl.setLayoutParams(layoutParams);
        }

        mCaptureCtl.setRotation(angle);
        mStatusCtl.setRotation(angle);
        mCameraCtl.setRotation(angle);
    }

    private void handleZoom(double newFingerSpacing) {
        int zoomValue = mParameters.getZoom();

        // Each MOVE changes zoom by at most one step toward the pinch direction, capped at
        // getMaxZoom; equal spacing leaves the value unchanged.
        if (newFingerSpacing > mFingerSpacing) { //zoom in
            if (zoomValue < mParameters.getMaxZoom()) {
                zoomValue++;
            }
        } else if (newFingerSpacing < mFingerSpacing) {
            // Pinching in never goes below 1, and a starting value of 0 is raised to 1, so the
            // first pinch-in away from no zoom still sets 1.
            if (zoomValue > 1) {
                zoomValue--;
            }

            if (zoomValue == 0) {
                zoomValue = 1;
            }
        }

        // The baseline moves every event, so the zoom keeps changing as long as the fingers keep
        // moving the same way.
        mFingerSpacing = newFingerSpacing;
        mParameters.setZoom(zoomValue);

        if (mIsSmoothZoomSupported) {
            try {
                // Smooth zoom starts only when the previous one has stopped; steps that come in
                // while it runs are dropped, though mParameters already holds the new value.
                if (mHasZoomStopped) {
                    mCamera.startSmoothZoom(zoomValue);
                }
            } catch (Exception ex) {
                // If smooth zoom throws once, it is turned off for the rest of this camera session
                // and zoom is then applied directly through the parameters.
                mIsSmoothZoomSupported = false;
                mCamera.setParameters(mParameters);

                if (mIsImageRequest) {
                    showZoomFactor(zoomValue);
                }
            }
        } else {
            mCamera.setParameters(mParameters);

            if (mIsImageRequest) {
                showZoomFactor(zoomValue);
            }
        }
    }

    private void showZoomFactor(int zoomValue) {
        if (zoomValue > 0) {
            // Maps the zoom index linearly onto x0 to x4, for example index 15 of a maximum of 30
            // gives x2.0; index 0 hides the label instead.
            int maxZoom = mParameters.getMaxZoom();
            String zoomFactorText = String.format("x%.1f"
                    , (float) zoomValue / maxZoom * 4.0f);
            mStatusCtl.setText(zoomFactorText);
            mStatusCtl.setVisibility(View.VISIBLE);
        } else {
            mStatusCtl.setVisibility(View.INVISIBLE);
        }
    }

    private void setBestPreviewSize(int width, int height) {
        // Picks the largest preview area that fits inside the surface on both axes, for example
        // 640x480 from {1280x720, 640x480} on a 1080x1920 surface; if none fits the preview size
        // stays as it was.
        Camera.Size bestSize = null;
        List<Camera.Size> supportedPreviewSizes = mParameters.getSupportedPreviewSizes();

        for (Camera.Size size : supportedPreviewSizes) {
            if (size.width <= width && size.height <= height) {
                int productSize = bestSize == null ? 0 : bestSize.width * bestSize.height;

                if (size.width * size.height > productSize) {
                    bestSize = size;
                }
            }
        }

        if (bestSize != null) {
            mParameters.setPreviewSize(bestSize.width, bestSize.height);
        }
    }

    private Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();

        // Front camera photos in portrait are mirrored: preRotate makes the rotation apply to the
        // pixels first and the horizontal flip second.
        if (mIsFrontCamera && (mOrientation == ORIENTATION_PORTRAIT_NORMAL || mOrientation == ORIENTATION_PORTRAIT_INVERTED)) {
            final float[] FLIP_HORIZONTAL = {
                    -1f, 0f, 0f,
                    0f, 1f, 0f,
                    0f, 0f, 1f};
            Matrix flip = new Matrix();
            flip.setValues(FLIP_HORIZONTAL);
            matrix.postConcat(flip);

            matrix.preRotate(angle);
        } else {
            matrix.setRotate(angle);
        }

        // A new bitmap is returned with the transform applied; the output size follows the
        // rotation.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    private void toggleLocationCtl() {
        // Only the selection is flipped here; the location permission was handled before
        // onPermissionLocationState calls this.
        mIsLocationSelected = !mIsLocationSelected;
        setLocationCtl();
    }

    private void setLocationCtl() {
        // The icon shows the current selection, which the picture callback reads when it decides
        // whether to add a location to the photo.
        mLocationCtl.setImageDrawable(
                JeeOPlusBackCompat.getVectorDrawable(
                        getResources()
                        , mIsLocationSelected ? R.drawable.location_white_24 : R.drawable.locationoff_white_24));
    }
}
