/*
 * Static helpers that run the story feature: they keep the set of known story nodes in
 * preferences, subscribe to and unsubscribe from those nodes, and remove a node's local data. They
 * convert story records between the local database row, the stored message proto and the published
 * story proto, downloading and scaling media into local files along the way. They choose a list
 * view type for each record and build share, copy and forward actions from it. They also fetch the
 * regional feed list and each language's feed page to create and refresh node metadata, post view
 * statistics, and style text views. The preference node set and each node's stored metadata are
 * the shared state that most methods read or update.
 */
package quarivik.jeeoplus.pubsubstory;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.MessageForwardActivity;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.core.utils.JeeOPlusHttpRequestService;
import quarivik.jeeoplus.core.utils.ParcelableNameValuePair;
import quarivik.jeeoplus.datastore.JeeOPlusDataStore;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.filetransfer.FileTransferJeeODrive;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.pubsubstoryline.JeeOPlusStoryLine;
import quarivik.jeeoplus.pubsubstoryline.PubSubStoryLineDB;
import quarivik.jeeoplus.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.ui.sticker.AnimationFileHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;
import quarivik.jeeoplus.walkthrough.WalkThroughHelper;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so no instance is ever needed; every method
 * works on state held elsewhere, mainly preferences and the per-node story objects.
 */
public abstract class PubSubStoryHelper
{
    /**
     * A feed entry is kept only when its "active" field equals this value's decimal text, so the
     * comparison is string against "1", not a parsed integer.
     */
    private static final int NODE_ACTIVE = 1;
    /**
     * Feed list addresses for the two service regions; getFeedListUrlByRegion picks one from the
     * stored service region.
     */
    private static final String FEEDLIST_PAGE_IN = "https://storage.example/files/feeds/in/feedlist.json";
    private static final String FEEDLIST_PAGE_US = "https://storage.example/files/feeds/us/feedlist.json";
    private static final String FEEDLIST_DEBUG_PAGE_IN = "https://storage.example/files/feeds/in/debug.feedlist.json";
    /**
     * One story posting policy text per supported language; getStoryPostPolicyUrl maps a locale
     * code to one of these and falls back to the English entry.
     */
    private static final String STORY_POST_POLICY_URL_EN = "https://storage.example/files/feeds/in/policy/policy_en.txt";
    private static final String STORY_POST_POLICY_URL_HI = "https://storage.example/files/feeds/in/policy/policy_hi.txt";
    private static final String STORY_POST_POLICY_URL_BN = "https://storage.example/files/feeds/in/policy/policy_bn.txt";
    private static final String STORY_POST_POLICY_URL_GU = "https://storage.example/files/feeds/in/policy/policy_gu.txt";
    private static final String STORY_POST_POLICY_URL_KN = "https://storage.example/files/feeds/in/policy/policy_kn.txt";
    private static final String STORY_POST_POLICY_URL_ML = "https://storage.example/files/feeds/in/policy/policy_ml.txt";
    private static final String STORY_POST_POLICY_URL_MR = "https://storage.example/files/feeds/in/policy/policy_mr.txt";
    private static final String STORY_POST_POLICY_URL_PA = "https://storage.example/files/feeds/in/policy/policy_pa.txt";
    private static final String STORY_POST_POLICY_URL_TA = "https://storage.example/files/feeds/in/policy/policy_ta.txt";
    private static final String STORY_POST_POLICY_URL_TE = "https://storage.example/files/feeds/in/policy/policy_te.txt";

    /**
     * Statistics endpoints: updateServerCount posts to the set address and getServerCountResponse
     * posts to the get address.
     */
    private static final String STORY_IN_SET_STATS = "https://storage.example/files/feeds/in/setstats.php";
    private static final String STORY_IN_GET_STATS = "https://storage.example/files/feeds/in/getstats.php";

    /**
     * A node counts as a story node only when it is in the preference node set; a null or empty
     * set returns false for every name, including null.
     */
    public static boolean isPubSubStoryUser(String nodeName)
    {
        Set<String> nodeList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.STORY_NODE_LIST);
        if(nodeList != null && !nodeList.isEmpty() && nodeList.contains(nodeName))
        {
            return true;
        }

        return false;
    }

    public static void subscribeAllStories()
    {
        // The hourly story alarm is started before the node loop, so it runs even when there are
        // no nodes or the loop fails.
        JeeOPlusBackCompat.startAlarmManager(JeeOPlusConstants.ALARM_ID_STORY, AlarmManager.INTERVAL_HOUR);

        // One try block wraps the whole loop, so an exception on one node silently skips all the
        // nodes after it.
        try
        {
            Set<String> nodeList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.STORY_NODE_LIST);
            if(nodeList != null && !nodeList.isEmpty())
            {
                for (String nodeName : nodeList)
                {
                    PubSubStoryDB.PubSubStoryMetadata metadata = PubSubStoryHelper.getStoryMetadata(nodeName);
                    // Only nodes whose stored metadata is marked subscribed are resubscribed;
                    // subscribe is called with false here, while the auto-subscribe path passes
                    // true.
                    if (metadata != null && metadata.mIsSubscribed)
                    {
                        PubSubStory.get(nodeName).subscribe(false);
                    }
                }
            }
        }
        catch(Exception err)
        {

        }

    }

    /**
     * Mirror of subscribeAllStories without the alarm: each subscribed node is unsubscribed and
     * dropped from the story objects, but its records and preference entry stay, so
     * removeStoryLocally can later purge it because its flag is now false.
     */
    public static void unsubscribeAllStories()
    {
        try
        {
            Set<String> nodeList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.STORY_NODE_LIST);
            if(nodeList != null && !nodeList.isEmpty())
            {
                for (String nodeName : nodeList)
                {
                    PubSubStoryDB.PubSubStoryMetadata metadata = PubSubStoryHelper.getStoryMetadata(nodeName);
                    if (metadata != null && metadata.mIsSubscribed)
                    {
                        // The flag is cleared on the in-memory metadata before unsubscribing; it
                        // is not written back with storeMetadata here.
                        metadata.mIsSubscribed = false;
                        PubSubStory.get(nodeName).unsubscribe();
                        PubSubStory.remove(nodeName);
                    }
                }
            }
        }
        catch(Exception err)
        {

        }
    }

    /**
     * Reads the metadata through the node's story database; callers check for null, which the
     * metadata read may return.
     */
    public static PubSubStoryDB.PubSubStoryMetadata getStoryMetadata(String nodeName)
    {
        return PubSubStory.get(nodeName).getPubSubStoryDB().getMetadata();
    }

    /**
     * Deletes every trace of an unsubscribed node: its records, its database handle, its story
     * object, its icon file, its preference entry and its database registration. A node still
     * marked subscribed, or without metadata, is left untouched, so callers must clear and store
     * mIsSubscribed first.
     */
    public static void removeStoryLocally(String nodeName)
    {
        PubSubStoryDB.PubSubStoryMetadata metadata = PubSubStoryHelper.getStoryMetadata(nodeName);
        if (metadata != null && !metadata.mIsSubscribed)
        {
            // Records are purged before the database is closed, and the story object is removed
            // only after both, since both steps go through that object.
            PubSubStory.get(nodeName).getPubSubStoryDB().purgeAllRecords();
            PubSubStory.get(nodeName).getPubSubStoryDB().closeDB();
            PubSubStory.remove(nodeName);
            if(metadata.mImageLocalPath != null && !metadata.mImageLocalPath.isEmpty())
            {
                File file = new File(metadata.mImageLocalPath);
                if (file.exists())
                {
                    file.delete();
                }
            }

            // The preference set is read, edited and written back as a whole; if the set is null
            // or empty there is nothing to remove, so no write happens.
            Set<String> nodeList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.STORY_NODE_LIST);
            if (nodeList != null && !nodeList.isEmpty())
            {
                nodeList.remove(nodeName);
                JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.STORY_NODE_LIST, nodeList);
            }

            JeeOPlusDataStore.getInstance().removePubSubStoryDatabase(nodeName);
        }
    }

    /**
     * Picks the list view type for a record. Sticker subtypes win first, then external video, then
     * user posts, then generic feed items; within those, media-only records get video, image or
     * GIF types, text-only records get the text type, and anything mixed gets the content type. A
     * null record means a date header row and returns the invalid type.
     */
    public static int getItemViewType(PubSubStoryDB.StoryData data)
    {
        int viewType = StoryAdapter.VIEWTYPE_INVALID; //date header

        if(data == null)
        {
            return viewType; // date header
        }
        else if(data.mSubType == JeeOPlusStory.HeadlineData.SubType.Sticker_Bitmap_VALUE)
        {
            viewType = StoryAdapter.VIEWTYPE_STICKER_BITMAP; // sticker grouped
        }
        else if(data.mSubType == JeeOPlusStory.HeadlineData.SubType.Sticker_Gif_VALUE)
        {
            viewType = StoryAdapter.VIEWTYPE_STICKER_GIF; // sticker gif
        }
        else if(data.isExternalVideoStory())
        {
            viewType = StoryAdapter.VIEWTYPE_VIDEO; // video type

            if(data.mMessageText != null && !data.mMessageText.isEmpty())
            {
                viewType = StoryAdapter.VIEWTYPE_CONTENT; //video text type
            }
        }
        else if(data.isUserPost())
        {
            int type = StoryAdapter.VIEWTYPE_CONTENT; // mixed type
            if(data.mVideoLocalPath != null && !data.mVideoLocalPath.isEmpty() && (data.mMessageText == null || data.mMessageText.isEmpty()))
            {
                type = StoryAdapter.VIEWTYPE_VIDEO; // video type
            }
            else if(data.mImageLocalPath != null && !data.mImageLocalPath.isEmpty() && (data.mMessageText == null || data.mMessageText.isEmpty()))
            {
                type = StoryAdapter.VIEWTYPE_IMAGE; // image type
                if(JeeOPlusHelper.isGifImage(data.mImageLocalPath))
                {
                    type = StoryAdapter.VIEWTYPE_GIF; // gif type
                }
            }
            else if (data.mMessageText != null && !data.mMessageText.isEmpty() && (data.mVideoLocalPath == null || data.mVideoLocalPath.isEmpty()) && (data.mImageLocalPath == null || data.mImageLocalPath.isEmpty()))
            {
                type = StoryAdapter.VIEWTYPE_TEXT; // text type
            }
            else
            {
                if(JeeOPlusHelper.isGifImage(data.mImageLocalPath))
                {
                    type = StoryAdapter.VIEWTYPE_GIF_CONTENT; // gif text type
                }
            }

            viewType = type;
        }
        else if(data.mVideoUrl != null && !data.mVideoUrl.isEmpty() && (data.mTitle == null || data.mTitle.isEmpty()) && (data.mMessageText == null || data.mMessageText.isEmpty()))
        {
            viewType = StoryAdapter.VIEWTYPE_VIDEO; // video type
        }
        else if(data.mImageLocalPath != null && !data.mImageLocalPath.isEmpty() && (data.mTitle == null || data.mTitle.isEmpty())  && (data.mMessageText == null || data.mMessageText.isEmpty()))
        {
            viewType = StoryAdapter.VIEWTYPE_IMAGE; // image type

            if(JeeOPlusHelper.isGifImage(data.mImageLocalPath))
            {
                viewType = StoryAdapter.VIEWTYPE_GIF; // gif type
            }
        }
        else if (data.mMessageText != null && !data.mMessageText.isEmpty() && (data.mTitle == null || data.mTitle.isEmpty()) && (data.mImageLocalPath == null || data.mImageLocalPath.isEmpty()) && (data.mVideoLocalPath == null || data.mVideoLocalPath.isEmpty()))
        {
            viewType = StoryAdapter.VIEWTYPE_TEXT; // text type
        }
        else
        {
            viewType = StoryAdapter.VIEWTYPE_CONTENT; // mixed type

            if(JeeOPlusHelper.isGifImage(data.mImageLocalPath))
            {
                viewType = StoryAdapter.VIEWTYPE_GIF_CONTENT; // gif text type
            }
        }

        return viewType;
    }

    /**
     * Reads exactly one row by asking the database for the range position..position; an empty
     * result, such as a position past the end, returns null.
     */
    public static PubSubStoryDB.StoryData getData(String nodeName, int position)
    {
        ArrayList<PubSubStoryDB.StoryData> dataList = new ArrayList<PubSubStoryDB.StoryData>();
        PubSubStory.get(nodeName).getPubSubStoryDB().getData(dataList, position, position);

        return dataList.isEmpty() ? null : dataList.get(0);
    }

    /**
     * Builds a send intent from a record and opens the system chooser. Text-like types carry a
     * body made of the story message string, the title, the given text, an external video link for
     * content posts, and the invite download link; content types also attach the local video, else
     * the local image, when the file exists. Image and GIF types attach the image; the video type
     * attaches the video only if its file exists. A source URL is then appended and replaces the
     * body text.
     */
    public static void shareInterAppContent(Activity activity, PubSubStoryDB.StoryData data, String text)
    {
        try
        {
            int viewType = getItemViewType(data);

            // The MIME type starts as plain text and is replaced only when a media file is
            // attached, so a content post whose files are missing is sent as text.
            Intent email = new Intent(Intent.ACTION_SEND);

            email.setData(Uri.parse("mailto:"));
            email.setType("text/plain");

            String emailBody = JeeOPlusApplication.getInstance().getResources().getString(R.string.storymessage) + "\n\n";

            // any media to attach
            switch (viewType)
            {
                case StoryAdapter.VIEWTYPE_TEXT:
                case StoryAdapter.VIEWTYPE_CONTENT:
                case StoryAdapter.VIEWTYPE_GIF_CONTENT:
                {
                    if (viewType == StoryAdapter.VIEWTYPE_CONTENT || viewType == StoryAdapter.VIEWTYPE_GIF_CONTENT)
                    {
                        if (data.mVideoLocalPath != null && !data.mVideoLocalPath.isEmpty())
                        {
                            File file = new File(data.mVideoLocalPath);
                            if (file.exists())
                            {
                                email.setType("video/*");
                                Uri uri = Uri.fromFile(file);
                                email.putExtra(Intent.EXTRA_STREAM, uri);
                            }
                        } else if (data.mImageLocalPath != null && !data.mImageLocalPath.isEmpty())
                        {
                            File file = new File(data.mImageLocalPath);
                            if (file.exists())
                            {
                                email.setType("image/*");
                                Uri uri = Uri.fromFile(file);
                                email.putExtra(Intent.EXTRA_STREAM, uri);
                            }
                        }
                    }

                    if(data.mTitle != null && !data.mTitle.isEmpty())
                    {
                        emailBody += data.mTitle + "\n\n";
                    }

                    emailBody += text;

                    // A video link is added only for content posts whose video URL is not on the
                    // app's own file host; hosted videos are expected to travel as attachments
                    // instead.
                    if (viewType == StoryAdapter.VIEWTYPE_CONTENT && data.mVideoUrl != null && !data.mVideoUrl.isEmpty() && !data.mVideoUrl.startsWith("http://cdn.example/files/") && !data.mVideoUrl.startsWith("https://cdn.example/files/"))
                    {
                        emailBody += "\n\n" + data.mVideoUrl;
                    }

                    emailBody += "\n\nDownload link:\n" + JeeOPlusPreferences.getString(JeeOPlusPreferences.DYNAMIC_INVITE_SHORT_LINK);
                    email.putExtra(Intent.EXTRA_TEXT, emailBody);
                }
                break;
                case StoryAdapter.VIEWTYPE_IMAGE:
                case StoryAdapter.VIEWTYPE_GIF:
                {
                    email.setType("image/*");
                    Uri uri = Uri.fromFile(new File(data.mImageLocalPath));
                    email.putExtra(Intent.EXTRA_STREAM, uri);
                }
                break;
                case StoryAdapter.VIEWTYPE_VIDEO:
                {
                    if (data.mVideoLocalPath != null && !data.mVideoLocalPath.isEmpty())
                    {
                        File file = new File(data.mVideoLocalPath);
                        if (file.exists())
                        {
                            email.setType("video/*");
                            Uri uri = Uri.fromFile(file);
                            email.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                    }
                }
                break;
            }

            // For image, GIF and video types no body was set above, so a source URL makes the body
            // the story message string plus that URL; for text types it is appended after the
            // download link.
            if(data.mSourceUrl != null && !data.mSourceUrl.isEmpty())
            {
                emailBody += "\n\n" + data.mSourceUrl;
                email.putExtra(Intent.EXTRA_TEXT, emailBody);
            }


            // The subject joins the preview title string and the current user's display name with
            // one space.
            String emailTitle = JeeOPlusApplication.getInstance().getString(R.string.message_preview_title) + " " + CurrentUserData.getInstance().getUserData().getDisplayName();
            email.putExtra(Intent.EXTRA_SUBJECT, emailTitle);

            // Started for a result so the caller's activity gets the share outcome under the
            // interapp result code; any failure, such as a missing local file, is reported and no
            // chooser opens.
            activity.startActivityForResult(Intent.createChooser(email, JeeOPlusApplication.getInstance().getResources().getString(R.string.title_activity_simpledatareceive)), JeeOPlusConstants.RESULT_INTERAPP_ACTION);
        }
        catch (Exception e)
        {
            CoreApplication.trackException(e);
        }
    }

    /**
     * Copies the detail text when present, else the message text, as a plain text clip; a null
     * record does nothing, and if neither field is set the clip holds null text.
     */
    public static void copyMessageText(Activity activity, PubSubStoryDB.StoryData data)
    {
        if(data != null)
        {
            String text = null;
            if(data.mUrlOrDetailData != null && !data.mUrlOrDetailData.isEmpty())
            {
                text = data.mUrlOrDetailData;
            }
            else
            {
                text = data.mMessageText;
            }

            // Gets a handle to the clipboard service.
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null)
            {
                // Creates a new text clip to put on the clipboard
                ClipData clip = ClipData.newPlainText("text", text);

                // Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip);

                // The snackbar is shown against the coordinator view id, so the calling activity's
                // layout is expected to contain that view.
                JeeOPlusHelper.showSnackbar(activity, R.id.coordinator, R.string.status_copied);
            }
        }
    }

    /**
     * Passes only the node name and list position; the forward screen must look the record up
     * again, so the position has to match the node's current list order.
     */
    public static void forwardContent(Activity activity, String nodeName, int position)
    {
        Intent intent = new Intent(activity, MessageForwardActivity.class);
        intent.putExtra(JeeOPlusConstants.INTENT_NODE_NAME, nodeName);
        intent.putExtra(JeeOPlusConstants.INTENT_POSITION, position);
        activity.startActivity(intent);
    }

    /**
     * Derives the target size from the stored activity size: width is the activity width minus
     * twice the medium horizontal margin, height is the full activity height. Example: a 1080 px
     * width with a 48 px margin gives 984 px.
     */
    public static String getCachedImage(String imageUrl, String nodeName, boolean scaleToFit, boolean addPrefix, boolean isPublic)
    {
        int width = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) - 2 * JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.medium_margin_horizontal);
        int height = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);

        return getCachedImage(imageUrl, nodeName, scaleToFit, width, height, addPrefix, isPublic);
    }

    /**
     * Caches a story image into a local file and returns its path, or null on failure. Files on
     * the app's file host are downloaded directly, GIFs are kept untouched, and other images are
     * scaled to the given width only when scaleToFit is set. Other hosts are fetched as a sampled
     * bitmap and always rescaled, except GIFs, which are downloaded as bytes. Public files go to
     * the shared media folder and are media-scanned; private ones go to the node's content
     * directory.
     */
    public static String getCachedImage(String imageUrl, String nodeName, boolean scaleToFit, int width, int height, boolean addPrefix, boolean isPublic)
    {
        // The file name is the current time in milliseconds plus the URL's extension, so two calls
        // for the same URL produce two files.
        String fileName = Calendar.getInstance().getTimeInMillis() + "." + FilenameUtils.getExtension(imageUrl);

        String targetFileName = isPublic ? JeeOPlusMediaHelper.getOutputMediaFolderPath(5) + File.separator + fileName : JeeOPlusDataStore.getInstance().getExternalStoryContentDirectory(nodeName) + File.separator + fileName;

        if(imageUrl.startsWith("http://cdn.example/files/") || imageUrl.startsWith("https://cdn.example/files/"))
        {
            boolean downloadSuccess = FileTransferJeeODrive.downloadStoryFile(imageUrl, targetFileName, -1);
            if (!downloadSuccess)
            {
                return null;
            }

            // GIFs skip rescaling, since decoding into a single bitmap would keep only one frame.
            if(JeeOPlusHelper.isGifImage(imageUrl))
            {
                if(isPublic)
                {
                    JeeOPlusMediaHelper.scanMediaForNewFiles(new File(targetFileName));
                }

                return targetFileName;
            }
            else
            {
                // A non-GIF CDN image is rescaled only when scaleToFit is set. Otherwise the
                // file is returned as downloaded.
                if (scaleToFit)
                {
                    // Animated files are converted for the current display instead of being
                    // decoded as a still bitmap.
                    if (AnimationFileHelper.hasAnimatedData(targetFileName))
                    {
                        AnimationFileHelper.transformAnimatedImageToCurrentDisplay(targetFileName);
                    }
                    else
                    {
                        // Location is read before the file is overwritten by the scaled copy and
                        // written back afterwards, so the saved image keeps its coordinates.
                        float[] latLong = null;
                        latLong = JeeOPlusHelper.getLocationFromImage(targetFileName);

                        Bitmap scaledBitmap = CoreHelper.createScaledBitmap(targetFileName, width, height);
                        if (scaledBitmap != null)
                        {
                            Bitmap processedBitmap = null;
                            try
                            {
                                // Height is recomputed to keep the aspect ratio at the target
                                // width. Example: width 984 and a decoded 1968 x 1476 bitmap gives
                                // 0.5 x 1476 = 738.
                                height = (int) ((width / (float) scaledBitmap.getWidth()) * scaledBitmap.getHeight());
                                processedBitmap = Bitmap.createScaledBitmap(scaledBitmap, width, height, false);

                                // Saved in place over the downloaded file; whether the URL's
                                // extension is lossy chooses the encoding.
                                JeeOPlusHelper.saveBitmap(processedBitmap, targetFileName, JeeOPlusHelper.isLossyFileExtension(imageUrl));
                                if(latLong != null && latLong.length == 2)
                                {
                                    JeeOPlusHelper.addLocationToImage(targetFileName, latLong[0], latLong[1]);
                                }
                            }
                            catch (Exception err)
                            {
                                return null;
                            }
                            finally
                            {
                                if (processedBitmap != null)
                                {
                                    processedBitmap.recycle();
                                }
                                scaledBitmap.recycle();
                            }
                        }
                    }

                    // Scanning makes the new public file visible to the device media store;
                    // private cache files are never scanned.
                    if(isPublic)
                    {
                        JeeOPlusMediaHelper.scanMediaForNewFiles(new File(targetFileName));
                    }

                    return targetFileName;
                }

                if(isPublic)
                {
                    JeeOPlusMediaHelper.scanMediaForNewFiles(new File(targetFileName));
                }

                return targetFileName;
            }
        }
        else
        {
            if(JeeOPlusHelper.isGifImage(imageUrl))
            {
                boolean downloadSuccess = JeeOPlusHttpRequestService.downloadFile(imageUrl, targetFileName, null);
                if (!downloadSuccess)
                {
                    return null;
                }

                if(isPublic)
                {
                    JeeOPlusMediaHelper.scanMediaForNewFiles(new File(targetFileName));
                }

                return targetFileName;
            }
            else
            {
                // The requested height assumes a 4:3 frame for choosing the sample size. Example:
                // width 984 asks for 984 x 738. A sample size below 1 signals that the size could
                // not be read, and null is returned.
                int requestedWidth = width;
                int requestedHeight = requestedWidth * 3 / 4;
                int sampleSize = JeeOPlusHttpRequestService.getImageSampleSizeFromUrl(imageUrl, requestedWidth, requestedHeight);
                if (sampleSize < 1)
                {
                    return null;
                }

                Bitmap image = JeeOPlusHttpRequestService.getImageWithSampleSizeFromUrl(imageUrl, sampleSize);
                if (image != null)
                {
                    Bitmap processedBitmap = null;

                    try
                    {
                        // Same aspect-preserving height as the hosted branch, now from the sampled
                        // bitmap; the save here always passes false for the lossy flag.
                        height = (int) ((width / (float) image.getWidth()) * image.getHeight());
                        processedBitmap = Bitmap.createScaledBitmap(image, width, height, false);

                        JeeOPlusHelper.saveBitmap(processedBitmap, targetFileName, false);
                    }
                    catch (Exception err)
                    {
                        return null;
                    }
                    finally
                    {
                        if (processedBitmap != null)
                        {
                            processedBitmap.recycle();
                        }
                        image.recycle();
                    }

                    if(isPublic)
                    {
                        JeeOPlusMediaHelper.scanMediaForNewFiles(new File(targetFileName));
                    }

                    return targetFileName;
                }
            }
        }

        // Reached only when the sampled bitmap is null.
        return null;
    }

    /**
     * Only videos on the app's file host are cached; they are saved under their original file name
     * in the shared media folder and media-scanned. Any other URL, or a failed download, returns
     * null.
     */
    public static String getCachedVideo(String videoUrl)
    {
        if(videoUrl.startsWith("http://cdn.example/files/") || videoUrl.startsWith("https://cdn.example/files/"))
        {
            String fileName = FilenameUtils.getName(videoUrl);

            String targetFileName = JeeOPlusMediaHelper.getOutputMediaFolderPath(5) + File.separator + fileName;

            boolean downloadSuccess = FileTransferJeeODrive.downloadStoryFile(videoUrl, targetFileName, -1);

            if(downloadSuccess)
            {
                JeeOPlusMediaHelper.scanMediaForNewFiles(new File(targetFileName));
                return targetFileName;
            }
        }

        return null;
    }

    /**
     * Turns a story line record into a message proto for the chat store. Region, type and
     * show-in-detail are fixed, the node name comes from the record's share info, and a PNG
     * thumbnail is built from the local image. Sticker subtypes are mapped to the story sticker
     * subtypes and their sticker bytes replace the thumbnail. Any exception is reported and null
     * is returned.
     */
    public static JeeOPlusStoryMessage.HeadlineData getProtoMessage(PubSubStoryLineDB.StoryLineData data)
    {
        try
        {
            JeeOPlusStoryMessage.HeadlineData.Builder headlineDataBuilder = JeeOPlusStoryMessage.HeadlineData.newBuilder();
            headlineDataBuilder.setRegion(JeeOPlusStory.HeadlineData.Region.India_VALUE);
            headlineDataBuilder.setTime(data.mTime);
            headlineDataBuilder.setType(JeeOPlusStory.HeadlineData.Type.Message_VALUE);
            headlineDataBuilder.setShowInDetail(false);
            headlineDataBuilder.setNodeName(data.mShareInfo);

            if (data.mMessageText != null && !data.mMessageText.isEmpty())
            {
                headlineDataBuilder.setMessageText(data.mMessageText);
            }

            if (data.mImageUrl != null && !data.mImageUrl.isEmpty())
            {
                headlineDataBuilder.setImageUrl(data.mImageUrl);
            }
            if (data.mImageLocalPath != null && !data.mImageLocalPath.isEmpty())
            {
                headlineDataBuilder.setLocalImagePath(data.mImageLocalPath);

                Bitmap thumbnailBitmap = null;
                if(data.mIsAnimatedImage)
                {
                    thumbnailBitmap = JeeOPlusHelper.getAnimatedImageThumbnailSquare(data.mImageLocalPath);
                }
                else
                {
                    thumbnailBitmap = JeeOPlusHelper.getImageThumbnailForChat(data.mImageLocalPath);
                }
                if (thumbnailBitmap != null)
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
                    thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    headlineDataBuilder.setThumbnail(ByteString.copyFrom(byteArray));
                }
            }

            // The image type is always set: generic for still images, otherwise animated, or
            // animated without effects when the record has no animation effects.
            int imageTypeByte = JeeOPlusStory.HeadlineData.ImageType.ImageType_Generic_VALUE; // normal image
            if(data.mIsAnimatedImage)
            {
                imageTypeByte = JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE; // animated image
                if(!data.mHasAnimationEffects)
                {
                    imageTypeByte = JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE; // animated image without effects
                }
            }
            headlineDataBuilder.setImageType(imageTypeByte);

            if (data.mVideoUrl != null && !data.mVideoUrl.isEmpty())
            {
                headlineDataBuilder.setVideoUrl(data.mVideoUrl);
            }

            // story line sticker subtypes map to the story sticker subtypes
            if(data.mSubType == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Bitmap_VALUE)
            {
                headlineDataBuilder.setSubType(JeeOPlusStory.HeadlineData.SubType.Sticker_Bitmap_VALUE);
                headlineDataBuilder.setThumbnail(ByteString.copyFrom(data.mStickerData));
            }
            else if(data.mSubType == JeeOPlusStoryLine.HeadlineData.SubType.Sticker_Gif_VALUE)
            {
                headlineDataBuilder.setSubType(JeeOPlusStory.HeadlineData.SubType.Sticker_Gif_VALUE);
                headlineDataBuilder.setThumbnail(ByteString.copyFrom(data.mStickerData));
            }
            else
            {
                headlineDataBuilder.setSubType(JeeOPlusStory.HeadlineData.SubType.Generic_VALUE);
            }

            headlineDataBuilder.setTextBackgroundColorId(data.mTextBackgroundColorId);
            headlineDataBuilder.setTextSizeId(data.mTextSizeId);
            headlineDataBuilder.setTextTypefaceId(data.mTextTypefaceId);

            // Zero means unset: a location exactly at latitude or longitude 0.0 is not written.
            if(data.mLatitude != 0.0)
            {
                headlineDataBuilder.setLatitude(data.mLatitude);
            }

            if(data.mLongitude != 0.0)
            {
                headlineDataBuilder.setLongitude(data.mLongitude);
            }

            if(data.mAddress != null && !data.mAddress.isEmpty())
            {
                headlineDataBuilder.setAddress(ByteString.copyFromUtf8(data.mAddress));
            }

            JeeOPlusStoryMessage.HeadlineData messageData = headlineDataBuilder.build();

            return messageData;
        }
        catch (Exception err)
        {
            CoreApplication.trackException(err);
        }

        return null;
    }

    /**
     * Converts a stored message proto back into the story proto that is published. Optional fields
     * are copied only when present, the detail message text goes into the url field, and the
     * thumbnail becomes the media blob only for sticker subtypes. Local paths, the node name and
     * non-sticker thumbnails are not carried over.
     */
    public static JeeOPlusStory.HeadlineData getProtoMessage(JeeOPlusStoryMessage.HeadlineData data)
    {
        JeeOPlusStory.HeadlineData.Builder headlineDataBuilder = JeeOPlusStory.HeadlineData.newBuilder();
        // Region, time and type are copied without a presence check, so an unset source yields
        // each field's default.
        headlineDataBuilder.setRegion(data.getRegion());
        headlineDataBuilder.setTime(data.getTime());
        headlineDataBuilder.setType(data.getType());
        if(data.hasShowInDetail())
        {
            headlineDataBuilder.setShowInDetail(data.getShowInDetail());
        }
        if(data.hasSubType())
        {
            headlineDataBuilder.setSubType(data.getSubType());
        }
        if(data.hasTitle())
        {
            headlineDataBuilder.setTitle(data.getTitle());
        }
        if(data.hasMessageText())
        {
            headlineDataBuilder.setMessageText(data.getMessageText());
        }
        if(data.hasVideoUrl())
        {
            headlineDataBuilder.setVideoUrl(data.getVideoUrl());
        }
        if(data.hasImageUrl())
        {
            headlineDataBuilder.setImageUrl(data.getImageUrl());
        }
        if(data.hasImageType())
        {
            headlineDataBuilder.setImageType(data.getImageType());
        }
        if(data.hasSourceName())
        {
            headlineDataBuilder.setSourceName(data.getSourceName());
        }
        if(data.hasIsVideoAutoPlay())
        {
            headlineDataBuilder.setIsVideoAutoPlay(data.getIsVideoAutoPlay());
        }
        if(data.hasSourceImageUrl())
        {
            headlineDataBuilder.setSourceImageUrl(data.getSourceImageUrl());
        }

        if(data.hasThumbnail() && (data.getSubType() == JeeOPlusStory.HeadlineData.SubType.Sticker_Bitmap_VALUE || data.getSubType() == JeeOPlusStory.HeadlineData.SubType.Sticker_Gif_VALUE))
        {
            headlineDataBuilder.setMediaBlob(data.getThumbnail());
        }

        if(data.hasSourceUrl())
        {
            headlineDataBuilder.setSourceUrl(data.getSourceUrl());
        }

        if(data.hasDetailMessageText())
        {
            headlineDataBuilder.setUrl(data.getDetailMessageText());
        }

        if(data.hasTextBackgroundColorId())
        {
            headlineDataBuilder.setTextBackgroundColorId(data.getTextBackgroundColorId());
        }
        if(data.hasTextSizeId())
        {
            headlineDataBuilder.setTextSizeId(data.getTextSizeId());
        }
        if(data.hasTextTypefaceId())
        {
            headlineDataBuilder.setTextTypefaceId(data.getTextTypefaceId());
        }

        if(data.hasLatitude())
        {
            headlineDataBuilder.setLatitude(data.getLatitude());
        }

        if(data.hasLongitude())
        {
            headlineDataBuilder.setLongitude(data.getLongitude());
        }

        if(data.hasAddress())
        {
            headlineDataBuilder.setAddress(data.getAddress());
        }

        JeeOPlusStory.HeadlineData messageData = headlineDataBuilder.build();

        return messageData;
    }

    /**
     * Builds a message proto from a database row for the given node. Text and URL fields are set
     * only when non-empty, while region, time, type, subtype, show-in-detail, autoplay and the
     * three text style ids are always set. The thumbnail comes from the local video when there is
     * one, otherwise from the local image, using a square thumbnail for animated images.
     */
    public static JeeOPlusStoryMessage.HeadlineData getStoryMessage(PubSubStoryDB.StoryData data, String nodeName)
    {
        JeeOPlusStoryMessage.HeadlineData.Builder headlineDataBuilder = JeeOPlusStoryMessage.HeadlineData.newBuilder();

        headlineDataBuilder.setRegion(data.mRegion);
        headlineDataBuilder.setTime(data.mTime);
        headlineDataBuilder.setType(data.mType);
        headlineDataBuilder.setNodeName(nodeName);
        headlineDataBuilder.setShowInDetail(data.mShowInDetail);
        headlineDataBuilder.setSubType(data.mSubType);

        if (data.mTitle != null && !data.mTitle.isEmpty())
        {
            headlineDataBuilder.setTitle(data.mTitle);
        }

        if (data.mMessageText != null && !data.mMessageText.isEmpty())
        {
            headlineDataBuilder.setMessageText(data.mMessageText);
        }

        if (data.mVideoUrl != null && !data.mVideoUrl.isEmpty())
        {
            headlineDataBuilder.setVideoUrl(data.mVideoUrl);
        }

        if (data.mImageUrl != null && !data.mImageUrl.isEmpty())
        {
            headlineDataBuilder.setImageUrl(data.mImageUrl);
        }

        if(data.mSourceName != null && !data.mSourceName.isEmpty())
        {
            headlineDataBuilder.setSourceName(data.mSourceName);
        }

        headlineDataBuilder.setIsVideoAutoPlay(data.mIsVideoAutoPlay);

        if(data.mSourceImageUrl != null && !data.mSourceImageUrl.isEmpty())
        {
            headlineDataBuilder.setSourceImageUrl(data.mSourceImageUrl);
        }

        if(data.mSourceUrl != null && !data.mSourceUrl.isEmpty())
        {
            headlineDataBuilder.setSourceUrl(data.mSourceUrl);
        }

        if(data.mUrlOrDetailData != null && !data.mUrlOrDetailData.isEmpty())
        {
            headlineDataBuilder.setDetailMessageText(data.mUrlOrDetailData);
        }

        if (data.mImageLocalPath != null && !data.mImageLocalPath.isEmpty())
        {
            headlineDataBuilder.setLocalImagePath(data.mImageLocalPath);
        }

        if (data.mSourceImageLocalPath != null && !data.mSourceImageLocalPath.isEmpty())
        {
            headlineDataBuilder.setLocalSourceImagePath(data.mSourceImageLocalPath);
        }

        if (data.mVideoLocalPath != null && !data.mVideoLocalPath.isEmpty())
        {
            headlineDataBuilder.setLocalVideoPath(data.mVideoLocalPath);
        }

        Bitmap thumbnailBitmap = null;

        if (data.mVideoLocalPath != null && !data.mVideoLocalPath.isEmpty())
        {
            thumbnailBitmap = JeeOPlusHelper.getVideoThumbnailSquare(data.mVideoLocalPath);
        }
        else if (data.mImageLocalPath != null && !data.mImageLocalPath.isEmpty())
        {
            if(data.mIsAnimatedImage)
            {
                thumbnailBitmap = JeeOPlusHelper.getAnimatedImageThumbnailSquare(data.mImageLocalPath);
            }
            else
            {
                thumbnailBitmap = JeeOPlusHelper.getImageThumbnailForChat(data.mImageLocalPath);
            }
        }

        if (thumbnailBitmap != null)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            headlineDataBuilder.setThumbnail(ByteString.copyFrom(byteArray));
        }

        // Animated images keep their effects flag through the two animated image types; all other
        // rows are marked generic.
        if(data.mIsAnimatedImage)
        {
            int imageTypeByte = data.mHasAnimationEffects ? JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE : JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE;
            headlineDataBuilder.setImageType(imageTypeByte);
        }
        else
        {
            headlineDataBuilder.setImageType(JeeOPlusStory.HeadlineData.ImageType.ImageType_Generic_VALUE);
        }

        headlineDataBuilder.setTextBackgroundColorId(data.mTextBackgroundColorId);
        headlineDataBuilder.setTextSizeId(data.mTextSizeId);
        headlineDataBuilder.setTextTypefaceId(data.mTextTypefaceId);

        // As in the story line conversion, a coordinate of exactly 0.0 is treated as absent.
        if(data.mLatitude != 0.0)
        {
            headlineDataBuilder.setLatitude(data.mLatitude);
        }

        if(data.mLongitude != 0.0)
        {
            headlineDataBuilder.setLongitude(data.mLongitude);
        }

        if(data.mAddress != null && !data.mAddress.isEmpty())
        {
            headlineDataBuilder.setAddress(ByteString.copyFromUtf8(data.mAddress));
        }

        JeeOPlusStoryMessage.HeadlineData messageData = headlineDataBuilder.build();

        return messageData;
    }

    /**
     * Decodes a received story, given as a Base64 string of the story proto, into a message proto
     * for a node, caching its media first. The main image is cached publicly and scaled to the
     * chat bubble width, the video through getCachedVideo, and the source image privately without
     * scaling. Field copying mirrors the reverse conversion: url becomes detail message text and a
     * sticker media blob becomes the thumbnail. Parse or cache errors are reported and null is
     * returned.
     */
    public static JeeOPlusStoryMessage.HeadlineData getProtoMessage(String message, String nodeName)
    {
        try
        {
            // if it has media then fetch the data
            String mediaLocalPath = "";
            String videoLocalPath = "";
            String sourceImageLocalPath = "";

            byte[] messageBytes = CoreHelper.fromBase64String(message, false);

            JeeOPlusStory.HeadlineData data = JeeOPlusStory.HeadlineData.parseFrom(messageBytes);

            if (data.hasImageUrl())
            {
                Resources resources = JeeOPlusApplication.getInstance().getResources();
                // Chat bubble width: activity width minus two 8 dp gaps, a 4 dp gap and the
                // profile image. Example: with 1080 px, gaps of 16, 8 and 16 px and a 96 px image,
                // the width is 944 px.
                int width = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH) - resources.getDimensionPixelSize(R.dimen.dp_8) - resources.getDimensionPixelSize(R.dimen.chat_profile_image_size) - resources.getDimensionPixelSize(R.dimen.dp_4) - resources.getDimensionPixelSize(R.dimen.dp_8);
                int height = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);
                mediaLocalPath = getCachedImage(data.getImageUrl(), nodeName, true, width, height, true, true);
            }

            if (data.hasVideoUrl())
            {
                videoLocalPath = getCachedVideo(data.getVideoUrl());
            }

            if (data.hasSourceImageUrl())
            {
                // Source images use the short overload, so they are neither scaled nor made public
                // and land in the node's content directory.
                sourceImageLocalPath = getCachedImage(data.getSourceImageUrl(), nodeName, false, false, false);
            }

            JeeOPlusStoryMessage.HeadlineData.Builder headlineDataBuilder = JeeOPlusStoryMessage.HeadlineData.newBuilder();
            headlineDataBuilder.setRegion(data.getRegion());
            headlineDataBuilder.setTime(data.getTime());
            headlineDataBuilder.setType(data.getType());
            headlineDataBuilder.setNodeName(nodeName);

            if(data.hasShowInDetail())
            {
                headlineDataBuilder.setShowInDetail(data.getShowInDetail());
            }

            if(data.hasSubType())
            {
                headlineDataBuilder.setSubType(data.getSubType());
            }

            if (data.hasTitle())
            {
                headlineDataBuilder.setTitle(data.getTitle());
            }

            if (data.hasMessageText())
            {
                headlineDataBuilder.setMessageText(data.getMessageText());
            }

            if (data.hasVideoUrl())
            {
                headlineDataBuilder.setVideoUrl(data.getVideoUrl());
            }

            if (data.hasImageUrl())
            {
                headlineDataBuilder.setImageUrl(data.getImageUrl());
            }

            if(data.hasSourceName())
            {
                headlineDataBuilder.setSourceName(data.getSourceName());
            }

            if(data.hasIsVideoAutoPlay())
            {
                headlineDataBuilder.setIsVideoAutoPlay(data.getIsVideoAutoPlay());
            }

            if (data.hasSourceImageUrl())
            {
                headlineDataBuilder.setSourceImageUrl(data.getSourceImageUrl());
            }

            if (data.hasSourceUrl())
            {
                headlineDataBuilder.setSourceUrl(data.getSourceUrl());
            }

            if(data.hasUrl())
            {
                headlineDataBuilder.setDetailMessageText(data.getUrl());
            }

            // A failed download leaves the path null, so the record keeps the URL but gets no
            // local path and no thumbnail.
            if (mediaLocalPath != null && !mediaLocalPath.isEmpty())
            {
                headlineDataBuilder.setLocalImagePath(mediaLocalPath);
            }

            if (videoLocalPath != null && !videoLocalPath.isEmpty())
            {
                headlineDataBuilder.setLocalVideoPath(videoLocalPath);
            }

            Bitmap thumbnailBitmap = null;

            // A cached video provides the thumbnail even when an image was also cached; the image
            // is used only without a video.
            if (videoLocalPath != null && !videoLocalPath.isEmpty())
            {
                thumbnailBitmap = JeeOPlusHelper.getVideoThumbnailSquare(videoLocalPath);
            }
            else if (mediaLocalPath != null && !mediaLocalPath.isEmpty())
            {
                // The incoming image type decides between the square animated thumbnail and the
                // chat thumbnail.
                if(data.hasImageType() && (data.getImageType() == JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE || data.getImageType() == JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE))
                {
                    thumbnailBitmap = JeeOPlusHelper.getAnimatedImageThumbnailSquare(mediaLocalPath);
                }
                else
                {
                    thumbnailBitmap = JeeOPlusHelper.getImageThumbnailForChat(mediaLocalPath);
                }
            }

            if (thumbnailBitmap != null)
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                headlineDataBuilder.setThumbnail(ByteString.copyFrom(byteArray));
            }

            if(data.hasImageType())
            {
                headlineDataBuilder.setImageType(data.getImageType());
            }

            // sticker
            if(data.hasMediaBlob() && (data.getSubType() == JeeOPlusStory.HeadlineData.SubType.Sticker_Bitmap_VALUE || data.getSubType() == JeeOPlusStory.HeadlineData.SubType.Sticker_Gif_VALUE))
            {
                headlineDataBuilder.setThumbnail(data.getMediaBlob());
            }

            if (sourceImageLocalPath != null && !sourceImageLocalPath.isEmpty())
            {
                headlineDataBuilder.setLocalSourceImagePath(sourceImageLocalPath);
            }

            if(data.hasTextBackgroundColorId())
            {
                headlineDataBuilder.setTextBackgroundColorId(data.getTextBackgroundColorId());
            }
            if(data.hasTextSizeId())
            {
                headlineDataBuilder.setTextSizeId(data.getTextSizeId());
            }
            if(data.hasTextTypefaceId())
            {
                headlineDataBuilder.setTextTypefaceId(data.getTextTypefaceId());
            }

            if(data.hasLatitude())
            {
                headlineDataBuilder.setLatitude(data.getLatitude());
            }
            if(data.hasLongitude())
            {
                headlineDataBuilder.setLongitude(data.getLongitude());
            }
            if(data.hasAddress())
            {
                headlineDataBuilder.setAddress(data.getAddress());
            }

            JeeOPlusStoryMessage.HeadlineData messageData = headlineDataBuilder.build();

            return messageData;
        }
        catch (Exception err)
        {
            CoreApplication.trackException(err);
        }

        return null;
    }

    /**
     * Builds a short preview text in priority order: title, message text, a video label, an image
     * label, a sticker label, else an empty string. A title that is present but empty still wins
     * and returns empty text.
     */
    public static String getMessageInfo(JeeOPlusStoryMessage.HeadlineData data)
    {
        String message = null;

        if(data.hasTitle())
        {
            message = data.getTitle();
        }

        if(message == null)
        {
            if (data.hasMessageText())
            {
                message = data.getMessageText();
            }
        }

        if(message == null)
        {
            if(data.hasVideoUrl())
            {
                message = JeeOPlusApplication.getInstance().getString(R.string.story_video);
            }
        }

        if(message == null)
        {
            if (data.hasImageUrl())
            {
                message = JeeOPlusApplication.getInstance().getString(R.string.story_image);
            }
        }

        if(message == null && (data.getSubType() == JeeOPlusStory.HeadlineData.SubType.Sticker_Bitmap_VALUE || data.getSubType() == JeeOPlusStory.HeadlineData.SubType.Sticker_Gif_VALUE))
        {
            message = JeeOPlusApplication.getInstance().getString(R.string.sticker);
        }

        if(message == null)
        {
            message = "";
        }

        return message;
    }

    /**
     * The language comes from the text typeface id and is looked up only when there is a title or
     * message text to render; otherwise null.
     */
    public static String getMessageInfoLanguage(JeeOPlusStoryMessage.HeadlineData data)
    {
        String lang = null;

        if(data.hasTextTypefaceId() && (data.hasTitle() || data.hasMessageText()))
        {
            lang = JeeOPlusApplication.getInstance().getLanguage(data.getTextTypefaceId());
        }

        return lang;
    }

    /**
     * Same priority as the message proto version, but titles and texts are stripped of one fixed
     * character, parsed as HTML to plain text and cleaned. Unlike the other two overloads, it
     * returns null when nothing matches.
     */
    public static String getMessageInfo(JeeOPlusStory.HeadlineData data)
    {
        String message = null;

        if(data.hasTitle())
        {
            message = JeeOPlusHelper.clean(Html.fromHtml(data.getTitle().replaceAll("\u009e", "")).toString());
        }

        if(message == null)
        {
            if (data.hasMessageText())
            {
                message = JeeOPlusHelper.clean(Html.fromHtml(data.getMessageText().replaceAll("\u009e", "")).toString());
            }
        }

        if(message == null)
        {
            if(data.hasVideoUrl())
            {
                message = JeeOPlusApplication.getInstance().getString(R.string.story_video);
            }
        }

        if(message == null)
        {
            if (data.hasImageUrl())
            {
                message = JeeOPlusApplication.getInstance().getString(R.string.story_image);
            }
        }

        if(message == null && (data.getSubType() == JeeOPlusStory.HeadlineData.SubType.Sticker_Bitmap_VALUE || data.getSubType() == JeeOPlusStory.HeadlineData.SubType.Sticker_Gif_VALUE))
        {
            message = JeeOPlusApplication.getInstance().getString(R.string.sticker);
        }

        return message;
    }

    public static String getMessageInfoLanguage(JeeOPlusStory.HeadlineData data)
    {
        String lang = null;

        if(data.hasTextTypefaceId() && (data.hasTitle() || data.hasMessageText()))
        {
            lang = JeeOPlusApplication.getInstance().getLanguage(data.getTextTypefaceId());
        }

        return lang;
    }

    /**
     * Checks remote URLs before local paths, so a row that has only a local video or image, such
     * as a user post before upload, still gets a video or image label.
     */
    public static String getMessageInfo(PubSubStoryDB.StoryData data)
    {
        String message = null;

        if(data.mTitle != null && !data.mTitle.isEmpty())
        {
            message = data.mTitle;
        }

        if(message == null)
        {
            if (data.mMessageText != null && !data.mMessageText.isEmpty())
            {
                message = data.mMessageText;
            }
        }

        if(message == null)
        {
            if(data.mVideoUrl != null && !data.mVideoUrl.isEmpty())
            {
                message = JeeOPlusApplication.getInstance().getString(R.string.story_video);
            }
        }

        if(message == null)
        {
            if (data.mImageUrl != null && !data.mImageUrl.isEmpty())
            {
                message = JeeOPlusApplication.getInstance().getString(R.string.story_image);
            }
        }

        if(message == null)
        {
            if (data.mVideoLocalPath != null && !data.mVideoLocalPath.isEmpty())
            {
                message = JeeOPlusApplication.getInstance().getString(R.string.story_video);
            }
        }

        if(message == null)
        {
            if (data.mImageLocalPath != null && !data.mImageLocalPath.isEmpty())
            {
                message = JeeOPlusApplication.getInstance().getString(R.string.story_image);
            }
        }

        if(message == null && (data.mSubType == JeeOPlusStory.HeadlineData.SubType.Sticker_Bitmap_VALUE || data.mSubType == JeeOPlusStory.HeadlineData.SubType.Sticker_Gif_VALUE))
        {
            message = JeeOPlusApplication.getInstance().getString(R.string.sticker);
        }

        if(message == null)
        {
            message = "";
        }

        return message;
    }

    /**
     * A typeface id of 0 counts as unset, so rows without a chosen typeface get a null language.
     */
    public static String getMessageInfoLanguage(PubSubStoryDB.StoryData data)
    {
        String lang = null;

        if(data.mTextTypefaceId != 0 && (data.mTitle != null && !data.mTitle.isEmpty() || data.mMessageText != null && !data.mMessageText.isEmpty()))
        {
            lang = JeeOPlusApplication.getInstance().getLanguage(data.mTextTypefaceId);
        }

        return lang;
    }

    /**
     * Starts the hourly story alarm, then on a new thread subscribes to every auto-subscribe node
     * in the feed page matching the current app language. Node names are first added to the
     * preference set, then each node gets metadata, a downloaded icon and a subscription; a failed
     * subscription undoes that node again. Any exception ends the thread silently, leaving work
     * done up to that point in place.
     */
    public static void autoSubscribeNodes()
    {
        JeeOPlusBackCompat.startAlarmManager(JeeOPlusConstants.ALARM_ID_STORY, AlarmManager.INTERVAL_HOUR);

        Thread autoSubscribeThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    String locale = JeeOPlusLocaleHelper.getLocale().getLanguage();
                    JSONObject feedListResponseDoc = new JSONObject(JeeOPlusHttpRequestService.getResponseBody(getFeedListUrlByRegion()));
                    ArrayList<FeedListData> feeds = new ArrayList<FeedListData>();
                    processFeedListResponse(feedListResponseDoc, feeds);

                    for(int i = 0; i < feeds.size(); i++)
                    {
                        // Only feeds whose locale equals the app language are processed; with no
                        // match nothing is subscribed.
                        if(locale.equals(feeds.get(i).mLocale))
                        {
                            JSONObject mainPageResponseDoc = new JSONObject(JeeOPlusHttpRequestService.getResponseBody(feeds.get(i).mUrl));
                            ArrayList<PubSubStoryDB.PubSubStoryMetadata> metaDataList = new ArrayList<PubSubStoryDB.PubSubStoryMetadata>();
                            // A null node list skips the merge with existing metadata, so every
                            // entry is parsed as new.
                            processMainPageResponse(mainPageResponseDoc, locale, metaDataList, null);

                            // All auto-subscribe nodes are written to the preference set before
                            // any subscription starts, so the set already lists them while the
                            // per-node work runs.
                            Set<String> nodeList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.STORY_NODE_LIST);
                            if(nodeList == null)
                            {
                                nodeList = new HashSet<String>();
                            }

                            for (PubSubStoryDB.PubSubStoryMetadata metadata : metaDataList)
                            {
                                if(metadata.mIsAutoSubscribe)
                                {
                                    nodeList.add(metadata.mNodeName);
                                }
                            }

                            JeeOPlusPreferences.setStringSet(JeeOPlusPreferences.STORY_NODE_LIST, nodeList);


                            for (PubSubStoryDB.PubSubStoryMetadata metadata : metaDataList)
                            {
                                if(metadata.mIsAutoSubscribe)
                                {
                                    // The subscribe metric is logged before the subscription is
                                    // tried, so it is counted even when subscribing fails.
                                    CoreHelper.logMetrics(metadata.mMetricSubscribeId, 0);

                                    metadata.mIsSubscribed = true;

                                    JeeOPlusDataStore.getInstance().getExternalStoryContentDirectory(metadata.mNodeName);

                                    String fileName = FilenameUtils.getName(metadata.mImageUrl);

                                    // Icons are stored in the internal story directory as node
                                    // name, underscore, then the URL's file name, so equal file
                                    // names from different nodes do not collide.
                                    String imageLocalPath = JeeOPlusDataStore.getInstance().getInternalStoryDirectory() + File.separator + metadata.mNodeName + "_" + fileName;

                                    boolean saveSuccess = saveImage(metadata.mImageUrl, imageLocalPath);
                                    if (saveSuccess)
                                    {
                                        metadata.mImageLocalPath = imageLocalPath;
                                        // The decoded icon is kept only when the download
                                        // succeeded; otherwise the local path and bitmap stay as
                                        // parsed.
                                        metadata.mImage = BitmapFactory.decodeFile(metadata.mImageLocalPath);
                                    }
                                    PubSubStory story = PubSubStory.get(metadata.mNodeName);
                                    // Metadata is stored before subscribing, so the story database
                                    // already holds the node when subscribe(true) runs.
                                    story.getPubSubStoryDB().storeMetadata(metadata);
                                    boolean subscribeSuccess = story.subscribe(true);

                                    if (subscribeSuccess && metadata.mAddToShortcut)
                                    {
                                        Bitmap shortcutIcon = JeeOPlusHttpRequestService.getImageFromUrl(metadata.mShortcutIconUrl);

                                        if (shortcutIcon != null)
                                        {
                                            JeeOPlusHelper.createCustomShortcuts(metadata.mDisplayName, shortcutIcon, JeeOPlusConstants.SHORTCUT_STORY, metadata.mNodeName, metadata.mDisplayName);
                                        }
                                    }
                                    else if(subscribeSuccess == false)
                                    {
                                        metadata.mIsSubscribed = false;
                                        story.getPubSubStoryDB().storeMetadata(metadata);
                                        PubSubStoryHelper.removeStoryLocally(metadata.mNodeName);
                                    }
                                }
                            }


                        }
                    }
                }
                catch (Exception err)
                {

                }
            }
        };

        autoSubscribeThread.start();

    }

    /**
     * Service region 1 selects the first feed list; every other value, including an unset 0,
     * selects the second.
     */
    public static String getFeedListUrlByRegion()
    {
        int region = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);

        return region == 1 ? FEEDLIST_PAGE_IN : FEEDLIST_PAGE_US;
    }

    /**
     * Appends one entry per list item that has a non-empty name, locale and URL; items missing any
     * of them are skipped. The list is untyped and receives FeedListData objects. A missing list
     * array adds nothing.
     */
    public static void processFeedListResponse(JSONObject feedListResponseDoc, ArrayList feeds)
    {
        JSONArray feedListArray = feedListResponseDoc.optJSONArray("list");
        if(feedListArray != null && feedListArray.length() > 0)
        {
            for(int i = 0; i < feedListArray.length(); i++)
            {
                JSONObject jsonItem = feedListArray.optJSONObject(i);

                FeedListData data = new FeedListData();

                String strName = JeeOPlusHelper.getJSONString(jsonItem, "name");
                if (strName == null || strName.isEmpty())
                {
                    continue;
                }

                data.mLanguageName = strName;

                String strLocale = JeeOPlusHelper.getJSONString(jsonItem, "locale");
                if (strLocale == null || strLocale.isEmpty())
                {
                    continue;
                }

                data.mLocale = strLocale;

                String strUrl = JeeOPlusHelper.getJSONString(jsonItem, "url");
                if (strUrl == null || strUrl.isEmpty())
                {
                    continue;
                }

                data.mUrl = strUrl;

                feeds.add(data);
            }
        }
    }


    /**
     * Rebuilds metaDataList from a feed page. Items must be active and carry every required field,
     * or they are skipped; description, shortcut and high priority are optional. When a node
     * already exists locally, its subscribed flag, icon path and last delete time are carried
     * over, and a changed icon URL triggers a fresh download that replaces the stored icon.
     */
    public static void processMainPageResponse(JSONObject mainPageResponseDoc, String locale, ArrayList<PubSubStoryDB.PubSubStoryMetadata> metaDataList, Set<String> nodeList)
    {
        // The list is cleared first, so results from an earlier call never mix with this page.
        if(metaDataList != null && !metaDataList.isEmpty())
        {
            metaDataList.clear();
        }

        JSONArray feedsArray = mainPageResponseDoc.optJSONArray("feeds");
        if(feedsArray != null && feedsArray.length() > 0)
        {
            for(int i = 0; i < feedsArray.length(); i++)
            {
                JSONObject jsonItem = feedsArray.optJSONObject(i);

                String active = JeeOPlusHelper.getJSONString(jsonItem, "active");
                if(active == null || !active.equals(Integer.toString(NODE_ACTIVE)))
                {
                    continue;
                }

                PubSubStoryDB.PubSubStoryMetadata metadata = new PubSubStoryDB.PubSubStoryMetadata();

                String strNodeName = JeeOPlusHelper.getJSONString(jsonItem, "nodeid");
                if (strNodeName == null || strNodeName.isEmpty())
                {
                    continue;
                }

                metadata.mNodeName = strNodeName;

                String strName = JeeOPlusHelper.getJSONString(jsonItem, "name");
                if (strName == null || strName.isEmpty())
                {
                    continue;
                }

                metadata.mDisplayName = strName;

                String strDescription = JeeOPlusHelper.getJSONString(jsonItem, "description");
                if (strDescription == null || strDescription.isEmpty())
                {
                    strDescription = "";
                }

                metadata.mDescription = strDescription;

                String strIsAutoSubscribe = JeeOPlusHelper.getJSONString(jsonItem, "isautosubscribed");
                if (strIsAutoSubscribe == null || strIsAutoSubscribe.isEmpty())
                {
                    continue;
                }

                metadata.mIsAutoSubscribe = strIsAutoSubscribe.equals("1");

                String strIsOpenToPost = JeeOPlusHelper.getJSONString(jsonItem, "isopentopost");
                if (strIsOpenToPost == null || strIsOpenToPost.isEmpty())
                {
                    continue;
                }

                metadata.mIsOpenToPost = strIsOpenToPost.equals("1");

                String imageUrl = JeeOPlusHelper.getJSONString(jsonItem, "imageurl");
                if (imageUrl == null || imageUrl.isEmpty())
                {
                    continue;
                }
                metadata.mImageUrl = imageUrl;

                // A shortcut is enabled only when the flag is "1" and a non-empty icon URL is
                // present; a flag without an icon leaves the shortcut off.
                boolean addShortcut = false;
                String addToShortcut = JeeOPlusHelper.getJSONString(jsonItem, "addtoshortcut");
                if (addToShortcut != null && !addToShortcut.isEmpty())
                {
                    addShortcut = addToShortcut.equals("1");
                }

                if(addShortcut)
                {
                    String shortcutIconUrl = JeeOPlusHelper.getJSONString(jsonItem, "shortcuticonurl");
                    if (shortcutIconUrl != null && !shortcutIconUrl.isEmpty())
                    {
                        metadata.mAddToShortcut = true;
                        metadata.mShortcutIconUrl = shortcutIconUrl;
                    }
                }

                String strLocalCount = JeeOPlusHelper.getJSONString(jsonItem, "localcount");
                if (strLocalCount == null || strLocalCount.isEmpty())
                {
                    continue;
                }

                // Numeric fields use parseInt with no catch here, so a non-numeric value throws
                // out of this method and ends parsing for the whole page, not just that item.
                metadata.mLocalCount = Integer.parseInt(strLocalCount);

                String strHasDetailData = JeeOPlusHelper.getJSONString(jsonItem, "detaildata");
                if (strHasDetailData == null || strHasDetailData.isEmpty())
                {
                    continue;
                }

                metadata.mHasDetailData = strHasDetailData.equals("1");

                // Language is taken from the caller's locale argument, not from the page.
                metadata.mLanguage = locale;

                String strMetricSubscribeId = JeeOPlusHelper.getJSONString(jsonItem, "metricsubscribeid");
                if (strMetricSubscribeId == null || strMetricSubscribeId.isEmpty())
                {
                    continue;
                }

                metadata.mMetricSubscribeId = Integer.parseInt(strMetricSubscribeId);

                String strMetricUnSubscribeId = JeeOPlusHelper.getJSONString(jsonItem, "metricunsubscribeid");
                if (strMetricUnSubscribeId == null || strMetricUnSubscribeId.isEmpty())
                {
                    continue;
                }

                metadata.mMetricUnSubscribeId = Integer.parseInt(strMetricUnSubscribeId);

                String strMetricOpenActivityId = JeeOPlusHelper.getJSONString(jsonItem, "metricopenactivityid");
                if (strMetricOpenActivityId == null || strMetricOpenActivityId.isEmpty())
                {
                    continue;
                }

                metadata.mMetricOpenActivityId = Integer.parseInt(strMetricOpenActivityId);

                String strMetricDurationId = JeeOPlusHelper.getJSONString(jsonItem, "metricdurationid");
                if (strMetricDurationId == null || strMetricDurationId.isEmpty())
                {
                    continue;
                }

                metadata.mMetricDurationId = Integer.parseInt(strMetricDurationId);

                String strMetricPeakDurationId = JeeOPlusHelper.getJSONString(jsonItem, "metricpeakdurationid");
                if (strMetricPeakDurationId == null || strMetricPeakDurationId.isEmpty())
                {
                    continue;
                }

                metadata.mMetricPeakDurationId = Integer.parseInt(strMetricPeakDurationId);

                String strMetricDetailOpenActivityId = JeeOPlusHelper.getJSONString(jsonItem, "metricdetailopenactivityid");
                if (strMetricDetailOpenActivityId == null || strMetricDetailOpenActivityId.isEmpty())
                {
                    continue;
                }

                metadata.mMetricDetailOpenActivityId = Integer.parseInt(strMetricDetailOpenActivityId);

                String strMetricDetailDurationId = JeeOPlusHelper.getJSONString(jsonItem, "metricdetaildurationid");
                if (strMetricDetailDurationId == null || strMetricDetailDurationId.isEmpty())
                {
                    continue;
                }

                metadata.mMetricDetailDurationId = Integer.parseInt(strMetricDetailDurationId);

                String strMetricDetailPeakDurationId = JeeOPlusHelper.getJSONString(jsonItem, "metricdetailpeakdurationid");
                if (strMetricDetailPeakDurationId == null || strMetricDetailPeakDurationId.isEmpty())
                {
                    continue;
                }

                metadata.mMetricDetailPeakDurationId = Integer.parseInt(strMetricDetailPeakDurationId);

                String strIsHighPriority = JeeOPlusHelper.getJSONString(jsonItem, "ishighpriority");

                metadata.mIsHighPriority = strIsHighPriority != null && strIsHighPriority.equals("1");

                // Merging needs the node both in the given node set and in the live story objects.
                if (nodeList != null && !nodeList.isEmpty() && nodeList.contains(metadata.mNodeName) && PubSubStory.containsNode(metadata.mNodeName))
                {
                    PubSubStoryDB.PubSubStoryMetadata currentMetadata = getStoryMetadata(metadata.mNodeName);
                    if(currentMetadata != null)
                    {
                        metadata.mIsSubscribed = currentMetadata.mIsSubscribed;
                        metadata.mImageLocalPath = currentMetadata.mImageLocalPath;
                        metadata.mLastDeleteTime = currentMetadata.mLastDeleteTime;

                        // Comparing with the stored URL means a changed icon is downloaded once;
                        // the old file is deleted only after the new download succeeds, so a
                        // failed download keeps the old icon.
                        if(!currentMetadata.mImageUrl.equals(metadata.mImageUrl))
                        {
                            String fileName = FilenameUtils.getName(metadata.mImageUrl);
                            String path = JeeOPlusDataStore.getInstance().getInternalStoryDirectory();
                            String imageLocalPath = path + File.separator + currentMetadata.mNodeName + "_" + fileName;
                            boolean saveSuccess = saveImage(metadata.mImageUrl, imageLocalPath);
                            if (saveSuccess)
                            {
                                // Delete old file
                                if(currentMetadata.mImageLocalPath != null && !currentMetadata.mImageLocalPath.isEmpty())
                                {
                                    File file = new File(currentMetadata.mImageLocalPath);
                                    file.delete();
                                }

                                // Set new file
                                currentMetadata.mImageUrl = metadata.mImageUrl;
                                currentMetadata.mImageLocalPath = imageLocalPath;
                                PubSubStory story = PubSubStory.get(currentMetadata.mNodeName);
                                story.getPubSubStoryDB().storeMetadata(currentMetadata);
                            }
                        }
                    }
                }

                metaDataList.add(metadata);
            }
        }
    }

    /**
     * Returns whether the download to the target path succeeded; callers use that to decide
     * whether to record the path.
     */
    public static boolean saveImage(String imageUrl, String targetFileName)
    {
        return FileTransferJeeODrive.downloadStoryFile(imageUrl, targetFileName, -1);
    }

    /**
     * Runs once per walkthrough upgrade: when the stored version is below the publish story
     * version, it registers shortcut launchers and refreshes existing nodes from the feed pages.
     * For each known node, it updates the detail data and open-to-post flags, stores the metadata
     * and adds a shortcut when the page asks for one.
     */
    public static void updatePostStoryState()
    {
        try
        {
            int version = JeeOPlusPreferences.getInt(JeeOPlusPreferences.WALKTHROUGH_VERSION);
            if(version < WalkThroughHelper.WALKTHROUGH_VERSION_PUBLISH_STORY)
            {
                // The new version is saved before any network work, and exceptions are swallowed,
                // so a failure later on is not retried at the next launch.
                JeeOPlusPreferences.setInt(JeeOPlusPreferences.WALKTHROUGH_VERSION, WalkThroughHelper.WALKTHROUGH_VERSION_PUBLISH_STORY);

                JeeOPlusHelper.registerShortcutLaunchers();

                Set<String> nodeList = JeeOPlusPreferences.getStringSet(JeeOPlusPreferences.STORY_NODE_LIST);
                if(nodeList != null && !nodeList.isEmpty())
                {
                    HashMap<String, PubSubStoryDB.PubSubStoryMetadata> currentStoryList = new HashMap<String, PubSubStoryDB.PubSubStoryMetadata>();
                    for(String node : nodeList)
                    {
                        // Metadata is gathered once per stored node; null metadata stays in the
                        // map and is skipped by the locale match below.
                        currentStoryList.put(node, PubSubStoryHelper.getStoryMetadata(node));
                    }

                    ArrayList<FeedListData> feedsList = new ArrayList<FeedListData>();
                    String inFeedListUrl = PubSubStoryHelper.getFeedListUrlByRegion();
                    String inFeedListResponse = JeeOPlusHttpRequestService.getResponseBody(inFeedListUrl);
                    JSONObject inFeedListResponseDoc = new JSONObject(inFeedListResponse);
                    PubSubStoryHelper.processFeedListResponse(inFeedListResponseDoc, feedsList);

                    ArrayList<FeedListData> removeFeeds = new ArrayList<FeedListData>();
                    // Keeps only feed lists whose locale matches the language of at least one
                    // stored node, so pages for languages the user has no nodes in are never
                    // fetched.
                    for(FeedListData data : feedsList)
                    {
                        boolean found = false;
                        for(PubSubStoryDB.PubSubStoryMetadata metadata : currentStoryList.values())
                        {
                            if(metadata != null && metadata.mLanguage.equals(data.mLocale))
                            {
                                found = true;
                                break;
                            }
                        }

                        if(!found)
                        {
                            removeFeeds.add(data);
                        }
                    }

                    feedsList.removeAll(removeFeeds);

                    for(FeedListData data : feedsList)
                    {
                        String mainPageResponse = JeeOPlusHttpRequestService.getResponseBody(data.mUrl);
                        JSONObject mainPageResponseDoc = new JSONObject(mainPageResponse);

                        JSONArray feedsArray = mainPageResponseDoc.optJSONArray("feeds");
                        if (feedsArray != null && feedsArray.length() > 0)
                        {
                            for (int i = 0; i < feedsArray.length(); i++)
                            {
                                JSONObject jsonItem = feedsArray.optJSONObject(i);

                                String strNodeName = JeeOPlusHelper.getJSONString(jsonItem, "nodeid");
                                if (strNodeName == null || strNodeName.isEmpty())
                                {
                                    continue;
                                }

                                PubSubStoryDB.PubSubStoryMetadata metadata = currentStoryList.get(strNodeName);
                                // Only nodes already in the stored set are updated; new nodes on
                                // the page are ignored here.
                                if(metadata != null)
                                {
                                    String strHasDetailData = JeeOPlusHelper.getJSONString(jsonItem, "detaildata");
                                    // A node without the detail data field is skipped entirely, so
                                    // neither its open-to-post flag nor its shortcut is updated.
                                    if (strHasDetailData == null || strHasDetailData.isEmpty())
                                    {
                                        continue;
                                    }

                                    metadata.mHasDetailData = strHasDetailData.equals("1");

                                    strNodeName = JeeOPlusHelper.getJSONString(jsonItem, "isopentopost");
                                    if (strNodeName != null && !strNodeName.isEmpty())
                                    {
                                        metadata.mIsOpenToPost = strNodeName.equals("1");
                                    }

                                    PubSubStory story = PubSubStory.get(metadata.mNodeName);
                                    story.getPubSubStoryDB().storeMetadata(metadata);

                                    boolean addToShortcut = false;
                                    String addShortcut = JeeOPlusHelper.getJSONString(jsonItem, "addtoshortcut");
                                    if (addShortcut != null && !addShortcut.isEmpty() && addShortcut.equals("1"))
                                    {
                                        addToShortcut = true;
                                    }

                                    if(addToShortcut)
                                    {
                                        String shortcutIconUrl = JeeOPlusHelper.getJSONString(jsonItem, "shortcuticonurl");
                                        if (shortcutIconUrl != null && !shortcutIconUrl.isEmpty())
                                        {
                                            Bitmap shortcutIcon = JeeOPlusHttpRequestService.getImageFromUrl(shortcutIconUrl);

                                            if (shortcutIcon != null)
                                            {
                                                JeeOPlusHelper.createCustomShortcuts(metadata.mDisplayName, shortcutIcon, JeeOPlusConstants.SHORTCUT_STORY, metadata.mNodeName, metadata.mDisplayName);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception err)
        {

        }
    }


    /**
     * Turns an outgoing chat item into a not-yet-sent story record for the node, choosing fields
     * by the item's runtime type. Every call here passes false for updateStore, so no chat store
     * entry is added except on the external video path, whose helper always adds one. An item of
     * any other type stores nothing.
     */
    public static void storeContent(JeeOPlusMessageStore.MessageDataBase data, String nodeName)
    {
        if(data instanceof JeeOPlusMessageStore.ChatMessageData)
        {
            JeeOPlusMessageStore.ChatMessageData chatMessageData = (JeeOPlusMessageStore.ChatMessageData)data;

            PubSubStoryHelper.storeContent(JeeOPlusStory.HeadlineData.SubType.Generic_VALUE, chatMessageData.mId, chatMessageData.mMessage, null, false, nodeName, null, PubSubStoryDB.IS_NOTSENT, 0, 0, 0, null, false, 0.0, 0.0, null, 0);
        }
        else if(data instanceof JeeOPlusMessageStore.JeeOPlusMixedContentData)
        {
            JeeOPlusMessageStore.JeeOPlusMixedContentData mixedContentData = (JeeOPlusMessageStore.JeeOPlusMixedContentData)data;

            // The mixed content URI string is stored as the local media path, and the video flag
            // comes from the mixed media type.
            PubSubStoryHelper.storeContent(JeeOPlusStory.HeadlineData.SubType.Generic_VALUE, mixedContentData.mId, mixedContentData.mMessage, null, mixedContentData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_MIXED_VIDEO_CONTENT, nodeName, mixedContentData.mUri.toString(), PubSubStoryDB.IS_NOTSENT, 0, 0, 0, null, false, 0.0, 0.0, null, 0);
        }
        else if(data instanceof JeeOPlusMessageStore.ChatMediaData)
        {
            JeeOPlusMessageStore.ChatMediaData chatMessageData = (JeeOPlusMessageStore.ChatMediaData)data;

            // Chat media types map to the story image types; anything not animated stays 0.
            int imageType = 0;
            if(chatMessageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE)
            {
                imageType = JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE;
            }
            else if(chatMessageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_ANIMATED_IMAGE_NO_ANIMATION)
            {
                imageType = JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE;
            }

            PubSubStoryHelper.storeContent(JeeOPlusStory.HeadlineData.SubType.Generic_VALUE, chatMessageData.mId, null, null, chatMessageData.mMediaType == JeeOPlusMessageStore.MESSAGE_TYPE_VIDEO, nodeName, chatMessageData.mUri.toString(), PubSubStoryDB.IS_NOTSENT, 0, 0, 0, null, false, 0.0, 0.0, null, imageType);
        }
        else if(data instanceof JeeOPlusMessageStore.ChatStickerBitmapData)
        {
            JeeOPlusMessageStore.ChatStickerBitmapData chatStickersData = (JeeOPlusMessageStore.ChatStickerBitmapData)data;

            PubSubStoryHelper.storeContent(JeeOPlusStory.HeadlineData.SubType.Sticker_Bitmap_VALUE, chatStickersData.mId, null, null, false, nodeName, null, PubSubStoryDB.IS_NOTSENT, 0, 0, 0, chatStickersData.mData, false, 0.0, 0.0, null, 0);
        }
        else if(data instanceof JeeOPlusMessageStore.ChatStickerGifData)
        {
            JeeOPlusMessageStore.ChatStickerGifData chatStickersGifData = (JeeOPlusMessageStore.ChatStickerGifData)data;

            PubSubStoryHelper.storeContent(JeeOPlusStory.HeadlineData.SubType.Sticker_Gif_VALUE, chatStickersGifData.mId, null, null, false, nodeName, null, PubSubStoryDB.IS_NOTSENT, 0, 0, 0, chatStickersGifData.mData, false, 0.0, 0.0, null, 0);
        }
        else if(data instanceof JeeOPlusMessageStore.JeeOPlusStoryMessageData)
        {
            JeeOPlusMessageStore.JeeOPlusStoryMessageData storyMessageData = (JeeOPlusMessageStore.JeeOPlusStoryMessageData)data;

            // Detail text is preferred over message text as the stored message.
            String message = null;
            if(storyMessageData.mMessageProto.hasDetailMessageText())
            {
                message = storyMessageData.mMessageProto.getDetailMessageText(); //URL
            }
            else if(storyMessageData.mMessageProto.hasMessageText())
            {
                message = storyMessageData.mMessageProto.getMessageText(); //TEXT
            }

            // now external video posts
            if(storyMessageData.mMessageProto.hasImageUrl() && storyMessageData.mMessageProto.hasVideoUrl())
            {
                PubSubStoryHelper.storeContentForVideoUrl(nodeName, storyMessageData.mId, message, storyMessageData.mMessageProto.getImageUrl(), storyMessageData.mMessageProto.getVideoUrl(), storyMessageData.mMessageProto.hasLocalImagePath() ? storyMessageData.mMessageProto.getLocalImagePath() : null, PubSubStoryDB.IS_NOTSENT, storyMessageData.mMessageProto.hasTextBackgroundColorId() ? storyMessageData.mMessageProto.getTextBackgroundColorId() : 0, storyMessageData.mMessageProto.hasTextSizeId() ? storyMessageData.mMessageProto.getTextSizeId() : 0, storyMessageData.mMessageProto.hasTextTypefaceId() ? storyMessageData.mMessageProto.getTextTypefaceId() : 0, storyMessageData.mMessageProto.hasLatitude() ? storyMessageData.mMessageProto.getLatitude() : 0.0, storyMessageData.mMessageProto.hasLongitude() ? storyMessageData.mMessageProto.getLongitude() : 0.0, storyMessageData.mMessageProto.hasAddress() ? storyMessageData.mMessageProto.getAddress().toStringUtf8() : null);
            }
            else
            {
                // Otherwise a video URL wins over an image URL, and the local video path wins over
                // the local image path.
                String urlMedia = null;
                if(storyMessageData.mMessageProto.hasVideoUrl())
                {
                    urlMedia = storyMessageData.mMessageProto.getVideoUrl();
                }
                else if(storyMessageData.mMessageProto.hasImageUrl())
                {
                    urlMedia = storyMessageData.mMessageProto.getImageUrl();
                }

                PubSubStoryHelper.storeContent(JeeOPlusStory.HeadlineData.SubType.Generic_VALUE, storyMessageData.mId, message, urlMedia, storyMessageData.mMessageProto.hasVideoUrl(), nodeName, storyMessageData.mMessageProto.hasLocalVideoPath() ? storyMessageData.mMessageProto.getLocalVideoPath() : (storyMessageData.mMessageProto.hasLocalImagePath() ? storyMessageData.mMessageProto.getLocalImagePath() : null), PubSubStoryDB.IS_NOTSENT, storyMessageData.mMessageProto.hasTextBackgroundColorId() ? storyMessageData.mMessageProto.getTextBackgroundColorId() : 0, storyMessageData.mMessageProto.hasTextSizeId() ? storyMessageData.mMessageProto.getTextSizeId() : 0, storyMessageData.mMessageProto.hasTextTypefaceId() ? storyMessageData.mMessageProto.getTextTypefaceId() : 0, null, false, storyMessageData.mMessageProto.hasLatitude() ? storyMessageData.mMessageProto.getLatitude() : 0.0, storyMessageData.mMessageProto.hasLongitude() ? storyMessageData.mMessageProto.getLongitude() : 0.0, storyMessageData.mMessageProto.hasAddress() ? storyMessageData.mMessageProto.getAddress().toStringUtf8() : null, storyMessageData.mMessageProto.hasImageType() ? storyMessageData.mMessageProto.getImageType() : 0);
            }
        }
        else if(data instanceof JeeOPlusMessageStore.JeeOPlusStoryLineMessageData)
        {
            JeeOPlusMessageStore.JeeOPlusStoryLineMessageData storyLineMessageData = (JeeOPlusMessageStore.JeeOPlusStoryLineMessageData)data;

            String message = null;
            if(storyLineMessageData.mMessageProto.hasMessageText())
            {
                message = storyLineMessageData.mMessageProto.getMessageText(); //TEXT
            }

            if(storyLineMessageData.mMessageProto.hasImageUrl() && storyLineMessageData.mMessageProto.hasVideoUrl())
            {
                PubSubStoryHelper.storeContentForVideoUrl(nodeName, storyLineMessageData.mId, message, storyLineMessageData.mMessageProto.getImageUrl(), storyLineMessageData.mMessageProto.getVideoUrl(), storyLineMessageData.mMessageProto.hasLocalImagePath() ? storyLineMessageData.mMessageProto.getLocalImagePath() : null, PubSubStoryDB.IS_NOTSENT, storyLineMessageData.mMessageProto.hasTextBackgroundColorId() ? storyLineMessageData.mMessageProto.getTextBackgroundColorId() : 0, storyLineMessageData.mMessageProto.hasTextSizeId() ? storyLineMessageData.mMessageProto.getTextSizeId() : 0, storyLineMessageData.mMessageProto.hasTextTypefaceId() ? storyLineMessageData.mMessageProto.getTextTypefaceId() : 0, storyLineMessageData.mMessageProto.hasLatitude() ? storyLineMessageData.mMessageProto.getLatitude() : 0.0, storyLineMessageData.mMessageProto.hasLongitude() ? storyLineMessageData.mMessageProto.getLongitude() : 0.0, storyLineMessageData.mMessageProto.hasAddress() ? storyLineMessageData.mMessageProto.getAddress().toStringUtf8() : null);
            }
            else
            {
                String urlMedia = null;
                if(storyLineMessageData.mMessageProto.hasVideoUrl())
                {
                    urlMedia = storyLineMessageData.mMessageProto.getVideoUrl();
                }
                else if(storyLineMessageData.mMessageProto.hasImageUrl())
                {
                    urlMedia = storyLineMessageData.mMessageProto.getImageUrl();
                }

                // Story line image types are mapped explicitly onto story image types; any other
                // value becomes 0.
                int imageType = 0;
                if(storyLineMessageData.mMessageProto.hasImageType())
                {
                    if(storyLineMessageData.mMessageProto.getImageType() == JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE)
                    {
                        imageType = JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImage_VALUE;
                    }
                    else if(storyLineMessageData.mMessageProto.getImageType() == JeeOPlusStoryLine.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE)
                    {
                        imageType = JeeOPlusStory.HeadlineData.ImageType.ImageType_AnimatedImageNoAnimation_VALUE;
                    }
                }

                PubSubStoryHelper.storeContent(JeeOPlusStory.HeadlineData.SubType.Generic_VALUE, storyLineMessageData.mId, message, urlMedia, storyLineMessageData.mMessageProto.hasVideoUrl(), nodeName, storyLineMessageData.mMessageProto.hasLocalVideoPath() ? storyLineMessageData.mMessageProto.getLocalVideoPath() : (storyLineMessageData.mMessageProto.hasLocalImagePath() ? storyLineMessageData.mMessageProto.getLocalImagePath() : null), PubSubStoryDB.IS_NOTSENT, storyLineMessageData.mMessageProto.hasTextBackgroundColorId() ? storyLineMessageData.mMessageProto.getTextBackgroundColorId() : 0, storyLineMessageData.mMessageProto.hasTextSizeId() ? storyLineMessageData.mMessageProto.getTextSizeId() : 0, storyLineMessageData.mMessageProto.hasTextTypefaceId() ? storyLineMessageData.mMessageProto.getTextTypefaceId() : 0, null, false, storyLineMessageData.mMessageProto.hasLatitude() ? storyLineMessageData.mMessageProto.getLatitude() : 0.0, storyLineMessageData.mMessageProto.hasLongitude() ? storyLineMessageData.mMessageProto.getLongitude() : 0.0, storyLineMessageData.mMessageProto.hasAddress() ? storyLineMessageData.mMessageProto.getAddress().toStringUtf8() : null, imageType);
            }
        }
    }


    /**
     * Same as the full overload with updateStore set to true, so the record is also added to the
     * chat store.
     */
    public static PubSubStoryDB.StoryData storeContent(int subType, long id, String message, String urlMedia, boolean isVideo, String nodeName, String localImagePath, byte status, int textBackgroundColorId, int textSizeId, int textTypefaceId, byte[] mediaBlob, double latitude, double longitude, String address, int imageType)
    {
        return storeContent(subType, id, message, urlMedia, isVideo, nodeName, localImagePath, status, textBackgroundColorId, textSizeId, textTypefaceId, mediaBlob, true, latitude, longitude, address, imageType);
    }

    /**
     * Builds a story proto for the current user, with the id as its time, stores it in the node's
     * database with the given status, and on success adds a chat store entry when updateStore is
     * set. Media URLs go to the video or image field according to isVideo; coordinates are always
     * written, even 0.0. Any exception is reported and null is returned.
     */
    public static PubSubStoryDB.StoryData storeContent(int subType, long id, String message, String urlMedia, boolean isVideo, String nodeName, String localImagePath, byte status, int textBackgroundColorId, int textSizeId, int textTypefaceId, byte[] mediaBlob, boolean updateStore, double latitude, double longitude, String address, int imageType)
    {
        try
        {
            JeeOPlusStory.HeadlineData.Builder headlineDataBuilder = JeeOPlusStory.HeadlineData.newBuilder();

            headlineDataBuilder.setRegion(JeeOPlusStory.HeadlineData.Region.India_VALUE);
            headlineDataBuilder.setUserName(JeeOPlusConnection.getInstance().getBareJID());
            headlineDataBuilder.setTime(id);
            headlineDataBuilder.setType(JeeOPlusStory.HeadlineData.Type.Message_VALUE);
            headlineDataBuilder.setSubType(subType);
            headlineDataBuilder.setImageType(imageType);

            if (message != null && !message.isEmpty())
            {
                headlineDataBuilder.setMessageText(message);
            }

            if(urlMedia != null && !urlMedia.isEmpty())
            {
                if(isVideo)
                {
                    headlineDataBuilder.setVideoUrl(urlMedia);
                }
                else
                {
                    headlineDataBuilder.setImageUrl(urlMedia);
                }
            }

            // Only sticker callers pass a blob; for all others the media blob stays unset.
            if(mediaBlob != null)
            {
                headlineDataBuilder.setMediaBlob(ByteString.copyFrom(mediaBlob)); // for stickers data
            }

            headlineDataBuilder.setTextBackgroundColorId(textBackgroundColorId);
            headlineDataBuilder.setTextSizeId(textSizeId);
            headlineDataBuilder.setTextTypefaceId(textTypefaceId);


            headlineDataBuilder.setLatitude(latitude);
            headlineDataBuilder.setLongitude(longitude);

            if(address != null && !address.isEmpty())
            {
                headlineDataBuilder.setAddress(ByteString.copyFromUtf8(address));
            }

            JeeOPlusStory.HeadlineData messageData = headlineDataBuilder.build();

            PubSubStoryDB.StoryData storyData = PubSubStory.get(nodeName).getPubSubStoryDB().storeData(true, messageData, id, localImagePath, isVideo, status);
            if(storyData != null && updateStore)
            {
                // The chat store preview uses the row overload of getMessageInfo, which falls back
                // to an empty string, and the language from the proto just built.
                PubSubStory.get(nodeName).addEntryToChatStore(getMessageInfo(storyData), storyData.mTime, status, getMessageInfoLanguage(messageData));
            }

            return storyData;
        }
        catch (Exception err)
        {
            CoreApplication.trackException(err);
        }

        return null;
    }

    /**
     * Stores an external video post: both the image URL and the video URL are always set, and the
     * row is stored with isVideo false, so the local path refers to the preview image. The chat
     * store entry is always added on success; on failure the error is reported and null is
     * returned.
     */
    public static PubSubStoryDB.StoryData storeContentForVideoUrl(String nodeName, long id, String message, String imageUrl, String videoUrl, String localImagePath, byte status, int textBackgroundColorId, int textSizeId, int textTypefaceId, double latitude, double longitude, String address)
    {
        PubSubStoryDB.StoryData storyData = null;

        try
        {
            JeeOPlusStory.HeadlineData.Builder headlineDataBuilder = JeeOPlusStory.HeadlineData.newBuilder();
            headlineDataBuilder.setRegion(JeeOPlusStory.HeadlineData.Region.India_VALUE);
            headlineDataBuilder.setUserName(JeeOPlusConnection.getInstance().getBareJID());
            headlineDataBuilder.setTime(id);
            headlineDataBuilder.setType(JeeOPlusStory.HeadlineData.Type.Message_VALUE);
            headlineDataBuilder.setSubType(JeeOPlusStory.HeadlineData.SubType.Generic_VALUE);
            if (message != null && !message.isEmpty())
            {
                headlineDataBuilder.setMessageText(message);
            }

            headlineDataBuilder.setImageUrl(imageUrl);

            headlineDataBuilder.setVideoUrl(videoUrl);

            headlineDataBuilder.setTextBackgroundColorId(textBackgroundColorId);
            headlineDataBuilder.setTextSizeId(textSizeId);
            headlineDataBuilder.setTextTypefaceId(textTypefaceId);

            headlineDataBuilder.setLatitude(latitude);
            headlineDataBuilder.setLongitude(longitude);

            if(address != null && !address.isEmpty())
            {
                headlineDataBuilder.setAddress(ByteString.copyFromUtf8(address));
            }

            JeeOPlusStory.HeadlineData messageData = headlineDataBuilder.build();

            storyData = PubSubStory.get(nodeName).getPubSubStoryDB().storeData(true, messageData, id, localImagePath, false, status);
            if(storyData != null)
            {
                PubSubStory.get(nodeName).addEntryToChatStore(getMessageInfo(storyData), storyData.mTime, status, getMessageInfoLanguage(messageData));
            }
        }
        catch (Exception err)
        {
            CoreApplication.trackException(err);
        }

        return storyData;
    }

    /**
     * Decodes the thumbnail bytes into a bitmap; a missing thumbnail, undecodable bytes or any
     * exception gives null.
     */
    public static Bitmap getThumbnail(JeeOPlusStoryMessage.HeadlineData data)
    {
        try
        {
            if(data.hasThumbnail())
            {
                ByteString byteString = data.getThumbnail();
                byte[] imgBytes = byteString.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);

                return bitmap;
            }
        }
        catch(Exception err)
        {

        }

        return null;
    }

    /**
     * Maps a locale code to its policy text address; unknown codes fall back to English. lang must
     * not be null, since a switch on a null String throws NullPointerException.
     */
    public static String getStoryPostPolicyUrl(String lang)
    {
        String storyPolicyUrl;
        switch (lang)
        {
            case JeeOPlusLocaleHelper.LOCALE_ENGLISH:
                storyPolicyUrl = STORY_POST_POLICY_URL_EN;
                break;
            case JeeOPlusLocaleHelper.LOCALE_HINDI:
                storyPolicyUrl = STORY_POST_POLICY_URL_HI;
                break;
            case JeeOPlusLocaleHelper.LOCALE_BENGALI:
                storyPolicyUrl = STORY_POST_POLICY_URL_BN;
                break;
            case JeeOPlusLocaleHelper.LOCALE_GUJARATI:
                storyPolicyUrl = STORY_POST_POLICY_URL_GU;
                break;
            case JeeOPlusLocaleHelper.LOCALE_KANNADA:
                storyPolicyUrl = STORY_POST_POLICY_URL_KN;
                break;
            case JeeOPlusLocaleHelper.LOCALE_MALAYALAM:
                storyPolicyUrl = STORY_POST_POLICY_URL_ML;
                break;
            case JeeOPlusLocaleHelper.LOCALE_MARATHI:
                storyPolicyUrl = STORY_POST_POLICY_URL_MR;
                break;
            case JeeOPlusLocaleHelper.LOCALE_PUNJABI:
                storyPolicyUrl = STORY_POST_POLICY_URL_PA;
                break;
            case JeeOPlusLocaleHelper.LOCALE_TAMIL:
                storyPolicyUrl = STORY_POST_POLICY_URL_TA;
                break;
            case JeeOPlusLocaleHelper.LOCALE_TELUGU:
                storyPolicyUrl = STORY_POST_POLICY_URL_TE;
                break;
            default:
                storyPolicyUrl = STORY_POST_POLICY_URL_EN;
        }

        return storyPolicyUrl;
    }

    /**
     * Posts a statistic for one node: node name, timestamp and stat type go as form fields, with a
     * Basic authorization header built by Base64-encoding the fixed credential string. The result
     * is not returned.
     */
    public static void updateServerCount(String nodeName, long timestamp, String statType)
    {
        String url = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION) == 1 ? STORY_IN_SET_STATS : STORY_IN_SET_STATS;
        ArrayList<ParcelableNameValuePair> httpHeader = new ArrayList<ParcelableNameValuePair>();
        String auth = "YOUR_USERNAME:YOUR_PASSWORD";
        byte[] encodeAuthBytes = auth.getBytes();
        String encodeAuth = Base64.encodeToString(encodeAuthBytes, Base64.NO_WRAP);
        httpHeader.add(new ParcelableNameValuePair("Authorization", "Basic " + encodeAuth));

        ArrayList<ParcelableNameValuePair> httpPostData = new ArrayList<ParcelableNameValuePair>();
        httpPostData.add(new ParcelableNameValuePair("nodename", nodeName));
        httpPostData.add(new ParcelableNameValuePair("timestamp", Long.toString(timestamp)));
        httpPostData.add(new ParcelableNameValuePair("stattype", statType));
        JeeOPlusHttpRequestService.postData(JeeOPlusApplication.getInstance(), -2, url, httpPostData, httpHeader);
    }

    /**
     * Same authorized post without a stat type, sent through the request service. A missing
     * response code reads as -2, and only HTTP 200 returns the body; any other code returns null.
     */
    public static String getServerCountResponse(String nodeName, long timestamp)
    {
        String url = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION) == 1 ? STORY_IN_GET_STATS : STORY_IN_GET_STATS;
        ArrayList<ParcelableNameValuePair> httpHeader = new ArrayList<ParcelableNameValuePair>();
        String auth = "YOUR_USERNAME:YOUR_PASSWORD";
        byte[] encodeAuthBytes = auth.getBytes();
        String encodeAuth = Base64.encodeToString(encodeAuthBytes, Base64.NO_WRAP);
        httpHeader.add(new ParcelableNameValuePair("Authorization", "Basic " + encodeAuth));

        ArrayList<ParcelableNameValuePair> httpPostData = new ArrayList<ParcelableNameValuePair>();
        httpPostData.add(new ParcelableNameValuePair("nodename", nodeName));
        httpPostData.add(new ParcelableNameValuePair("timestamp", Long.toString(timestamp)));

        Intent resultData = JeeOPlusHttpRequestService.processHttpRequest(url, JeeOPlusHttpRequestService.METHOD_VALUE_POST, -2, httpHeader, httpPostData);
        final int responseCode = resultData.getIntExtra(JeeOPlusHttpRequestService.RESPONSE_CODE, -2);
        String body = resultData.getStringExtra(JeeOPlusHttpRequestService.RESULT_RECEIVER_KEY_NAME);

        return responseCode != HttpURLConnection.HTTP_OK ?  null : body;
    }

    /**
     * Chooses a typeface from the node's stored language: English keeps the control's current
     * typeface, Gujarati and Punjabi use their own fonts, and every other language, Bengali and
     * Tamil included, uses the Devanagari font. The node's metadata language must be non-null.
     */
    public static Typeface getTypefaceByLocale(String nodeName, TextView textCtl)
    {
        Typeface typeface = null;

        String key = PubSubStory.get(nodeName).getPubSubStoryDB().getMetadata().mLanguage;

        if(key.equals(JeeOPlusLocaleHelper.LOCALE_ENGLISH))
        {
            typeface = textCtl.getTypeface();
        }
        else if(key.equals(JeeOPlusLocaleHelper.LOCALE_GUJARATI))
        {
            typeface = JeeOPlusApplication.getInstance().getGujaratiFont(true);
        }
        else if(key.equals(JeeOPlusLocaleHelper.LOCALE_PUNJABI))
        {
            typeface = JeeOPlusApplication.getInstance().getPunjabiFont(true);
        }
        else
        {
            typeface = JeeOPlusApplication.getInstance().getDevanagariFont(true);
        }

        return typeface;
    }

    /**
     * Background id 0 with the light theme gets black text; any other background or the dark theme
     * gets white text, on the assumption that colored backgrounds are dark.
     */
    public static void setTitleTextStyle(TextView textCtl, int textBackGroundColorId, Typeface typeface)
    {
        textCtl.setBackgroundColor(JeeOPlusApplication.getInstance().getPostTextBackgroundColor(textBackGroundColorId));

        if(textBackGroundColorId == 0 && !JeeOPlusPreferences.isDarkTheme())
        {
            textCtl.setTextColor(Color.BLACK);
        }
        else
        {
            textCtl.setTextColor(Color.WHITE);
        }

        textCtl.setTypeface(typeface);
    }

    public static void setTextStyle(TextView textCtl, PubSubStoryDB.StoryData storyData, Typeface defaultTypeface)
    {
        textCtl.setBackgroundColor(JeeOPlusApplication.getInstance().getPostTextBackgroundColor(storyData.mTextBackgroundColorId));

        if(storyData.mTextBackgroundColorId == 0 && !JeeOPlusPreferences.isDarkTheme())
        {
            textCtl.setTextColor(Color.BLACK);
        }
        else
        {
            textCtl.setTextColor(Color.WHITE);
        }

        // The post text size is applied in raw pixels, so the stored size is used without density
        // scaling.
        textCtl.setTextSize(TypedValue.COMPLEX_UNIT_PX, JeeOPlusApplication.getInstance().getPostTextSize(storyData.mTextSizeId));

        // Typeface id 0 means no chosen typeface, so the caller's default is used.
        textCtl.setTypeface(storyData.mTextTypefaceId != 0 ? JeeOPlusApplication.getInstance().getPostTextTypeface(storyData.mTextTypefaceId) : defaultTypeface);
    }

    /**
     * Holds one feed list entry: display language name, locale code and feed page address, filled
     * by processFeedListResponse. Serializable so it can be passed in bundles or intents.
     */
    public static class FeedListData implements Serializable
    {
        public String mLanguageName;
        public String mLocale;
        public String mUrl;
        public String mResponse;
    }
}
