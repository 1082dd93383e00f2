/*
 * Uploads files and story posts to a storage server with multipart HTTP POST requests, downloads
 * files back, and sends chat messages that carry the uploaded file's URL. handleIntent reads the
 * intent extras and picks one of three paths: a storyline upload, a story post that is made only
 * when the service region preference is 1, or a file upload followed by one XMPP message per
 * recipient. Most operations run up to MAX_RETRIES attempts, passing the attempt index to
 * per-attempt methods such as sendFile and sendUserStoryPost, which use it to decide whether a
 * failure is reported or left for the next attempt. Progress, status and cancellation go through
 * the inherited notifyProgress, notifyStatus and isCancelled, keyed by a recipient or node name
 * plus a message id. Bound clients get this instance through ServiceBinder and call the public
 * upload, download and delete methods directly, some of which start their own threads.
 */
package quarivik.jeeoplus.filetransfer;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.JeeOPlusConnection;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.utils.JeeOPlusCrypto;
import quarivik.jeeoplus.media.JeeOPlusMediaHelper;
import quarivik.jeeoplus.media.JeeOPlusProfileMedia;
import quarivik.jeeoplus.ui.sticker.AnimationFileHelper;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class FileTransferJeeODrive extends FileTransferService {

    /**
     * Multipart boundary shared by every upload: each part starts with "--" + BOUNDARY + CRLF and
     * the body ends with "--" + BOUNDARY + "--", so it must match the boundary named in the
     * Content-Type header.
     */
    private static final String BOUNDARY = "*****";
    /**
     * Download endpoints for story files; downloadStoryFile hands both to downloadFile, which
     * connects to the HTTPS one.
     */
    private static final String CDN_URL_DOWNLOAD_HTTP = "http://cdn.example/storage/download.php";
    private static final String CDN_URL_DOWNLOAD_HTTPS = "https://cdn.example/storage/download.php";
    /**
     * Both timeouts are in milliseconds: 300000 ms is five minutes. The connect timeout is set on
     * every request, the read timeout only in the two download methods.
     */
    private static final int CONNECTION_TIMEOUT = 300000;
    private static final String LINEEND = "\r\n";
    /**
     * 524288 bytes (512 KiB) caps the size of each read buffer, each write to the upload stream
     * and the chunk length passed to setChunkedStreamingMode.
     */
    private static final int MAX_BUFFER_SIZE = 524288;
    /**
     * Number of attempts made by every retry loop here; attempt indexes run 0..2, and sendFile
     * treats index 2 (MAX_RETRIES - 1) as the last attempt, on which it reports errors.
     */
    private static final int MAX_RETRIES = 3;
    private static final int READ_TIMEOUT = 300000;
    private static final String TWOHYPHENS = "--";
    /**
     * Endpoints used by deleteAccountFolder; that method posts to the HTTPS one.
     */
    private static final String URL_DELETEACCOUNT_HTTP = "http://files.example/storage/deleteaccount.php";
    private static final String URL_DELETEACCOUNT_HTTPS = "https://files.example/storage/deleteaccount.php";
    private static final String URL_DOWNLOAD_HTTP = "http://files.example/storage/download.php";
    private static final String URL_DOWNLOAD_HTTPS = "https://files.example/storage/download.php";
    /**
     * Endpoint that receives story posts from both handleIntent and sendPendingUserStoryPost.
     */
    private static final String URL_IN_USERSTORY_HTTP = "http://cdn.example/storage/feeds/in/post/php/userfeedpost.php";
    private static final String URL_PROFILE_MEDIA_DOWNLOAD_HTTP = "http://files.example/storage/downloadprofilemedia.php";
    private static final String URL_PROFILE_MEDIA_DOWNLOAD_HTTPS = "https://files.example/storage/downloadprofilemedia.php";
    private static final String URL_PROFILE_MEDIA_UPLOAD_HTTP = "http://files.example/storage/uploadprofilemedia.php";
    private static final String URL_PROFILE_MEDIA_UPLOAD_HTTPS = "https://files.example/storage/uploadprofilemedia.php";
    private static final String URL_UPLOAD_HTTP = "http://files.example/storage/upload.php";
    private static final String URL_UPLOAD_HTTPS = "https://files.example/storage/upload.php";

    /**
     * Result holder filled by sendUserStoryPost. mCode holds the HTTP status code, or 0 if the
     * attempt ended before a response was read; mText holds the server's response message, set
     * only when a local file was uploaded as part of the post.
     */
    public class StatusInfo {
        public String mText;
        public int mCode;
        /**
         * Called before every attempt, so a failed attempt leaves code 0 rather than the previous
         * attempt's code; the retry loops rely on 0 meaning "no definite answer, try again".
         */
        public void clear() {
            mText = null;
            mCode = 0;
        }
    }

    /**
     * One binder per service instance, handed to every client that binds.
     */
    private final IBinder mBinder = new ServiceBinder();

    /**
     * Class for clients to access this service.
     */
    public class ServiceBinder extends Binder {
        public FileTransferJeeODrive getService() {
            // Return this instance so clients can call public methods
            return FileTransferJeeODrive.this;
        }
    }

    /**
     * The name is passed up to FileTransferService.
     */
    public FileTransferJeeODrive() {
        super("FileTransferJeeODrive");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, which exposes this instance through getService.
        return mBinder;
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Only ACTION_START_SERVICE is acted on; any other action falls through and the intent is
        // ignored.
        final String action = intent.getAction();
        if (JeeOPlusConstants.ACTION_START_SERVICE.equals(action)) {
            final String currentUserName = intent.getStringExtra("from");
            final String fileName = intent.getStringExtra("message");
            // "messageid" defaults to -2 when the extra is missing, so progress and status would
            // then be reported under id -2.
            final long messageId = intent.getLongExtra("messageid", -2);
            final boolean isStorylineFileTransfer = intent.getBooleanExtra("isstoryline", false);
            // Storyline upload: the file goes to the upload endpoint with no recipient, and the
            // first attempt that returns a URL is passed to notifyOnUploaded. If all three
            // attempts return null nothing more happens here, because sendFile has already
            // reported the error on its last attempt.
            if (isStorylineFileTransfer) {
                for (int i = 0; i < MAX_RETRIES; i++) {
                    String targetUrl = URL_UPLOAD_HTTPS;
                    // A null recipient means progress, cancellation and status for this upload are
                    // looked up and reported under (null, messageId).
                    final String uploadedUrl = sendFile(targetUrl, currentUserName, null, fileName, messageId, true, i);
                    if (uploadedUrl != null) {
                        notifyOnUploaded(intent, uploadedUrl);
                        return;
                    }
                }
            } else {
                // Story post path; when "isstory" is false the intent is treated as a file to send
                // to the users in "tolist".
                final boolean isStoryFileTransfer = intent.getBooleanExtra("isstory", false);
                if (isStoryFileTransfer) {
                    // Story posts are made only when the stored service region is 1; for any other
                    // region the intent is dropped without a status notification.
                    final int serviceRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
                    if (serviceRegion == 1) {
                        final String nodeName = intent.getStringExtra(JeeOPlusConstants.INTENT_NODE_NAME);
                        final String storyMessage = intent.getStringExtra("storymessage");
                        final boolean isVideoUrl = intent.getBooleanExtra("isvideourl", false);
                        final int textBackgroundColorId = intent.getIntExtra("textbackgroundcolorid", 0);
                        final int textSizeId = intent.getIntExtra("textsizeid", 0);
                        final int textTypefaceId = intent.getIntExtra("texttypefaceid", 0);
                        final double latitudeId = intent.getDoubleExtra("latitude", 0);
                        final double longitudeId = intent.getDoubleExtra("longitude", 0);
                        final String addressId = intent.getStringExtra("address");
                        final int imageType = intent.getIntExtra("imagetype", 0);
                        // One StatusInfo is reused across attempts and holds the last attempt's
                        // outcome when the loop ends.
                        final StatusInfo statusInfo = new StatusInfo();
                        for (int i = 0; i < MAX_RETRIES; i++) {
                            statusInfo.clear();
                            // The arguments are videoUrl null and isvideoFileNameUrl false, so a
                            // non-null fileName is uploaded as a file part; subtype 1, no media
                            // blob, and notify true so progress and status are reported under
                            // nodeName.
                            sendUserStoryPost(
                                    URL_IN_USERSTORY_HTTP,
                                    currentUserName,
                                    nodeName,
                                    messageId,
                                    storyMessage,
                                    fileName,
                                    isVideoUrl,
                                    null,
                                    false,
                                    textBackgroundColorId,
                                    textSizeId,
                                    textTypefaceId,
                                    latitudeId,
                                    longitudeId,
                                    addressId,
                                    imageType,
                                    1,
                                    null,
                                    true,
                                    i,
                                    statusInfo
                            );
                            // 200, 400, 406 and 403 are treated as final answers and end the loop;
                            // any other code, including 0 from an attempt that threw or lost its
                            // connection, leads to another attempt. Example: 500, then 500, then
                            // 200 stops on the third attempt with code 200.
                            if (statusInfo.mCode == HttpURLConnection.HTTP_OK || statusInfo.mCode == HttpURLConnection.HTTP_BAD_REQUEST || statusInfo.mCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE || statusInfo.mCode == HttpURLConnection.HTTP_FORBIDDEN)
                                break;
                        }
                        // Reported even when every attempt failed, in which case the code is 0 and
                        // the text null, or the last non-final HTTP code.
                        notifyStoryPostStatus(nodeName, messageId, intent, statusInfo.mText, statusInfo.mCode);
                        return;
                    }
                } else {
                    // "tolist" and "descriptionlist" are parallel lists: entry j of the
                    // description list becomes the packet id of the message sent to recipient j,
                    // so the description list must be at least as long as the recipient list.
                    final ArrayList<String> toUserNameList = intent.getStringArrayListExtra("tolist");
                    final ArrayList<String> descriptionList = intent.getStringArrayListExtra("descriptionlist");
                    final boolean isForwarded = intent.getBooleanExtra("isforward", false);
                    final String replyToData = intent.getStringExtra("replytodata");
                    // An empty recipient list means no upload is attempted at all.
                    if (!toUserNameList.isEmpty()) {
                        for (int i = 0; i < MAX_RETRIES; i++) {
                            String targetUrl = URL_UPLOAD_HTTPS;
                            // A forwarded file is uploaded without a recipient, so its progress
                            // and status are keyed by null; otherwise they are keyed by the first
                            // recipient in the list.
                            final String uploadedUrl = sendFile(targetUrl, currentUserName, isForwarded ? null : toUserNameList.get(0), fileName, messageId, true, i);
                            if (uploadedUrl != null) {
                                // notifyOnUploaded runs first, then each recipient gets a message.
                                // When forwarded, the forward count sent is the number of
                                // recipients (e.g. 3 recipients → count 3); otherwise 0 is passed
                                // and notifyUsers leaves that property out.
                                notifyOnUploaded(intent, uploadedUrl);
                                // send user notification
                                for (int j = 0; j < toUserNameList.size(); j++)
                                    notifyUsers(
                                            toUserNameList.get(j),
                                            uploadedUrl,
                                            descriptionList.get(j),
                                            (isForwarded ? toUserNameList.size() : 0),
                                            fileName,
                                            replyToData
                                    );
                                // Returns after the first successful upload, so recipients are
                                // messaged only once.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronous upload for callers holding the service; returns the uploaded URL from the first
     * successful attempt, or null after three failures. Progress and status are reported under a
     * null recipient.
     */
    public String sendPendingFile(String currentUserName, String fileName, long messageId) {
        String uploadedUrl = null;
        for (int i = 0; i < MAX_RETRIES; i++) {
            String targetUrl = URL_UPLOAD_HTTPS;
            uploadedUrl = sendFile(targetUrl, currentUserName, null, fileName, messageId, true, i);
            if (uploadedUrl != null)
                break;
        }
        return uploadedUrl;
    }

    /**
     * Synchronous story post without notifications (notify false). Returns null when the service
     * region is not 1, so callers can tell "not attempted" from a StatusInfo whose mCode is 0 (no
     * response on any attempt).
     */
    public StatusInfo sendPendingUserStoryPost(String fromUserName,
                                               String nodeName,
                                               long messageId,
                                               String message,
                                               String fileName,
                                               boolean isVideo,
                                               String videoUrl,
                                               boolean isFileNameUrl,
                                               int textBackgroundColorId,
                                               int textSizeId,
                                               int textTypefaceId,
                                               int subType,
                                               byte[] mediaBlob,
                                               double latitudeId,
                                               double longitudeId,
                                               String addressId,
                                               int imageType
    ) {
        // Same region gate as the intent path: only region 1 posts stories.
        final int serviceRegion = JeeOPlusPreferences.getInt(JeeOPlusPreferences.SERVICE_REGION);
        if (serviceRegion == 1) {
            final StatusInfo statusInfo = new StatusInfo();
            for (int i = 0; i < MAX_RETRIES; i++) {
                statusInfo.clear();
                sendUserStoryPost(
                        URL_IN_USERSTORY_HTTP,
                        fromUserName,
                        nodeName,
                        messageId,
                        message,
                        fileName,
                        isVideo,
                        videoUrl,
                        isFileNameUrl,
                        textBackgroundColorId,
                        textSizeId,
                        textTypefaceId,
                        latitudeId,
                        longitudeId,
                        addressId,
                        imageType,
                        subType,
                        mediaBlob,
                        false,
                        i,
                        statusInfo
                );
                // Same stopping rule as handleIntent: 200, 400, 406 and 403 end the retries;
                // anything else, including 0, is retried up to three attempts.
                if (statusInfo.mCode == HttpURLConnection.HTTP_OK || statusInfo.mCode == HttpURLConnection.HTTP_BAD_REQUEST || statusInfo.mCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE || statusInfo.mCode == HttpURLConnection.HTTP_FORBIDDEN)
                    break;
            }
            return statusInfo;
        }
        // Reached only when the region is not 1.
        return null;
    }

    /**
     * Starts a new thread per call and returns at once; the outcome reaches the caller only
     * through its setProfileImageUrl or setProfileVideoUrl.
     */
    public void uploadProfileMediaAsync(final JeeOPlusProfileMedia caller, final String fileName, final boolean isImage) {
        final Thread thread = new Thread() {

            @Override
            public void run() {
                uploadProfileMedia(caller, fileName, isImage);
            }
        };
        thread.start();
    }

    /**
     * Registers the caller as a listener for the length of the upload when it implements
     * FileTransferServiceListener, then removes it after the URL has been stored, so progress for
     * this upload reaches it.
     */
    public void uploadProfileMedia(final JeeOPlusProfileMedia caller, final String fileName, final boolean isImage) {
        if (caller instanceof FileTransferServiceListener) {
            addListener((FileTransferServiceListener)caller);
        }
        String result = null;
        // A null or empty fileName skips the upload and leaves result null, so the caller's stored
        // URL is set to null.
        if (fileName != null && !fileName.isEmpty())
            result = uploadProfileMedia(caller.getCurrentUserName(), fileName, isImage);
        // isImage decides which of the caller's two URLs is replaced; a failed upload also stores
        // null here.
        if (isImage)
            caller.setProfileImageUrl(result); else
            caller.setProfileVideoUrl(result);
        if (caller instanceof FileTransferServiceListener) {
            removeListener((FileTransferServiceListener)caller);
        }
    }

    /**
     * Uploads a profile image or video under a generated name and returns the response message of
     * the first successful attempt, or null after three failures.
     */
    public String uploadProfileMedia(final String currentUserName, String fileName, boolean isImage) {
        String uploadedUrl = null;
        for (int i = 0; i < MAX_RETRIES; i++) {
            String targetUrl = URL_PROFILE_MEDIA_UPLOAD_HTTPS;
            // media type: 1 = image, 2 = video
            String targetFileName = JeeOPlusMediaHelper.getOutputFinalMediaProfileFileName(isImage ? 1 : 2);
            // Keeps only the base name of the generated file name and adds the source file's
            // extension. Example: generated "p1.jpg" with source "clip.mp4" gives "p1.mp4";
            // sendFile then prefixes the user name, e.g. "alice_p1.mp4".
            targetFileName = FilenameUtils.getBaseName(targetFileName);
            // getExtension returns the text after the last dot, or "" when there is none, in which
            // case no dot is appended.
            final String ext = FilenameUtils.getExtension(fileName);
            if (!ext.isEmpty())
                targetFileName = targetFileName + "." + ext;
            // Message id 0 is used for profile media, so progress, status and in-flight cleanup in
            // sendFile all use id 0.
            uploadedUrl = sendFile(targetUrl, currentUserName, null, fileName, targetFileName, 0, true, i);
            if (uploadedUrl != null)
                break;
        }
        return uploadedUrl;
    }

    /**
     * Runs the delete on a new thread and then clears the caller's image or video URL.
     */
    public void deleteProfileMediaAsync(final JeeOPlusProfileMedia caller, final String fileName, final boolean isImage) {
        final Thread thread = new Thread() {

            @Override
            public void run() {
                // The URL is cleared after deleteProfileMedia returns, whatever the server did.
                deleteProfileMedia(caller.getCurrentUserName(), fileName, isImage);
                if (isImage)
                    caller.setProfileImageUrl(null); else
                    caller.setProfileVideoUrl(null);
            }
        };
        thread.start();
    }

    public void deleteProfileMedia(final String currentUserName, String fileName, boolean isImage) {

    }

    /**
     * Asks the server to delete a user's storage with a multipart POST whose single part has the
     * user name as its filename and an empty body. Returns on the first 200 response; after three
     * failed attempts it returns with nothing reported.
     */
    public void deleteAccountFolder(String userName) {
        for (int i = 0; i < MAX_RETRIES; i++) {
            HttpURLConnection httpcon = null;
            DataOutputStream outputStream = null;
            String serverUrl = URL_DELETEACCOUNT_HTTPS;
            // Reset for each attempt so a code from an earlier attempt cannot be read as success.
            int serverResponseCode = 0;
            try {
                URL url = new URL(serverUrl);
                httpcon = (HttpURLConnection) url.openConnection();

                httpcon.setDoInput(true);
                httpcon.setDoOutput(true);
                httpcon.setUseCaches(false);
                httpcon.setRequestMethod("POST");
                httpcon.setRequestProperty("Connection", "Keep-Alive");  // HTTP 1.1 persistent connection
                httpcon.setRequestProperty("ENCTYPE", "multipart/form-data");  // form encoding type
                httpcon.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
                // Chunked streaming lets the body be sent without a Content-Length header.
                httpcon.setChunkedStreamingMode(MAX_BUFFER_SIZE);  // stream the body in chunks
                httpcon.setConnectTimeout(CONNECTION_TIMEOUT);

                // Base64 encode the username and password
                String userNamePassWord = "USERNAME:PASSWORD";
                // Basic authorization header: the fixed credential string is Base64-encoded with
                // NO_WRAP so no line break ends up inside the header value.
                byte[] encodedUserNamePassword = Base64.encode(userNamePassWord.getBytes(),
                        Base64.NO_WRAP);
                String encodedUserNameAuthorization = new String(encodedUserNamePassword);
                httpcon.setRequestProperty("Authorization", "Basic " + encodedUserNameAuthorization);

                // Getting the output stream opens the connection; the request line and headers
                // must all be set before this call.
                outputStream = new DataOutputStream(httpcon.getOutputStream());
                // add file parameter
                outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
                // The user name is carried in the filename attribute; the blank line that follows
                // ends the part headers, and the part's content is empty.
                outputStream.write(("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + userName + "\"" + LINEEND).getBytes());
                outputStream.write(LINEEND.getBytes());

                // Closing boundary: "--" + BOUNDARY + "--" marks the end of the multipart body.
                outputStream.write((TWOHYPHENS + BOUNDARY + TWOHYPHENS + LINEEND).getBytes());
                // Closing the stream finishes the request body before the response is read;
                // nulling it stops the finally block from closing it again.
                outputStream.close();
                outputStream = null;
                httpcon.connect();
                try {
                    // A dropped connection or truncated response while reading the status moves on
                    // to the next attempt; continue still runs the finally block, so the
                    // connection is disconnected first.
                    serverResponseCode = httpcon.getResponseCode();
                } catch (SocketException se) {
                    if (i >= MAX_RETRIES) {
                        throw se;
                    }
                    continue;
                } catch (EOFException eofe) {
                    // Same handling as the SocketException case above: this attempt is abandoned
                    // and the loop goes on.
                    if (i >= MAX_RETRIES) {
                        throw eofe;
                    }
                    continue;
                }
                // A response other than 200 is not an exception; the loop simply makes another
                // attempt.
                if (serverResponseCode == HttpURLConnection.HTTP_OK)
                    return;
            } catch (Exception e) {
                // Any other failure also leads to the next attempt; on the last attempt the loop
                // ends and the method returns without reporting anything.
                if (i < (MAX_RETRIES - 1))
                    continue;
            } finally {
                // Runs on every exit from the attempt, including continue and return, so each
                // attempt releases its stream and connection.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {

                    }
                }
                if (httpcon != null) {
                    httpcon.disconnect();
                }
            }
        }
    }

    /**
     * Downloads from the main storage endpoint; maxCount is sent to the server as the "count"
     * field.
     */
    public static boolean downloadFile(String urlFile, String destinationFileName, int maxCount) {
        return downloadFile(URL_DOWNLOAD_HTTPS, URL_DOWNLOAD_HTTP, urlFile, destinationFileName, maxCount);
    }

    /**
     * Same download as downloadFile but against the story download endpoints.
     */
    public static boolean downloadStoryFile(String urlFile, String destinationFileName, int maxCount) {
        return downloadFile(CDN_URL_DOWNLOAD_HTTPS, CDN_URL_DOWNLOAD_HTTP, urlFile, destinationFileName, maxCount);
    }

    /**
     * Up to three attempts against httpsUrl; returns true on the first attempt whose byte count
     * checks out, false after three failures.
     */
    public static boolean downloadFile(String httpsUrl, String httpUrl, String urlFile, String destinationFileName, int maxCount) {
        for (int i = 0; i < MAX_RETRIES; i++) {
            String serverUrl = httpsUrl;
            // Each attempt reopens the destination file, so a failed attempt's partial data is
            // overwritten by the next one.
            boolean result = downloadFileInternal(serverUrl, urlFile, destinationFileName, maxCount, i);
            if(result)
                return true;
        }
        return false;
    }

    /**
     * Profile media downloads send a count of 0.
     */
    public static boolean downloadProfileMediaFile(String urlFile, String destinationFileName) {
        for (int i = 0; i < MAX_RETRIES; i++) {
            String serverUrl = URL_PROFILE_MEDIA_DOWNLOAD_HTTPS;
            // Returns true on the first complete download; after three failed attempts the
            // destination may hold a partial or empty file.
            boolean result = downloadFileInternal(serverUrl, urlFile, destinationFileName, 0, i);
            if(result)
                return true;
        }
        return false;
    }

    /**
     * Posts "downloadfile=<name>&count=<n>" and copies the response body into outputFilePath.
     * Returns true only when the bytes copied equal Content-Length, or when the length is unknown
     * (-1) and at least one byte arrived; any exception, an empty body or a size mismatch gives
     * false.
     */
    private static boolean downloadFileInternal(String serverUrl, String urlFile, String outputFilePath, int modelId, int iRetry) {
        HttpURLConnection httpcon = null;
        BufferedInputStream bis = null;
        DataOutputStream outputStream = null;
        FileOutputStream fos = null;
        try {
            // Creating the URL from a constant string; a malformed URL would throw and be caught
            // below, returning false.
            URL url = new URL(serverUrl);
            httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setDoInput(true);
            // doOutput is needed because the request carries a form body.
            httpcon.setDoOutput(true);
            httpcon.setUseCaches(false);
            httpcon.setRequestMethod("POST");
            httpcon.setRequestProperty("Connection", "Keep-Alive");  // HTTP 1.1 persistent connection
            httpcon.setReadTimeout(READ_TIMEOUT);
            httpcon.setConnectTimeout(CONNECTION_TIMEOUT);

            // Base64 encode the username and password
            String userNamePassWord = "USERNAME:PASSWORD";
            byte[] encodedUserNamePassword = Base64.encode(userNamePassWord.getBytes(),
                    Base64.NO_WRAP);
            String encodedUserNameAuthorization = new String(encodedUserNamePassword);
            httpcon.setRequestProperty("Authorization", "Basic " + encodedUserNameAuthorization);

            // Names and values are URL-encoded as UTF-8, so a name containing "&" or "=" cannot
            // split into extra fields. Example: "a b.jpg" is sent as "a+b.jpg".
            outputStream = new DataOutputStream(httpcon.getOutputStream());
            // send download file name parameter
            outputStream.write((URLEncoder.encode("downloadfile", "UTF-8") + "=" + URLEncoder.encode(urlFile, "UTF-8") +
                    "&" + URLEncoder.encode("count", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(modelId), "UTF-8")).getBytes());
            // The body must be complete before the response is requested.
            outputStream.close();
            outputStream = null;
            httpcon.connect();
            // getInputStream throws for error responses such as 404, which ends up in the catch
            // block and returns false.
            bis = new BufferedInputStream(httpcon.getInputStream());
            // The output file is created or truncated before the length is checked, so a
            // zero-length response leaves an empty file and returns false.
            fos = new FileOutputStream(outputFilePath);
            // HttpURLConnection returns -1 when the server sends no Content-Length, e.g. with a
            // chunked response.
            int contentLength = httpcon.getContentLength();
            // A length of -1 is unknown (e.g. a chunked body): the whole stream is copied
            if (contentLength != 0) {
                long total = 0;
                // The buffer is no larger than needed: a 10,000-byte response uses a 10,000-byte
                // buffer; a 2,000,000-byte or unknown-length response uses 524,288 bytes.
                final int bufferSize = (contentLength > 0) ? Math.min(contentLength, MAX_BUFFER_SIZE) : MAX_BUFFER_SIZE;
                byte[] buf = new byte[bufferSize];
                // For an empty stream the first read returns -1, so total becomes -1 and neither
                // success test can pass.
                int count = bis.read(buf, 0, bufferSize);
                total = count;
                while (count > 0) {
                    fos.write(buf, 0, count);
                    count = bis.read(buf, 0, bufferSize);
                    // Only positive counts are added, so the final -1 at end of stream does not
                    // reduce the total. Example: 1,000,000 bytes arrive as 524,288 + 475,712
                    // reads, totalling 1,000,000 = Content-Length, so true.
                    if (count > 0)
                        total += count;
                }
                // A short read, e.g. 900,000 of 1,000,000 bytes after the connection dropped,
                // fails this test and returns false so the caller retries.
                if ((contentLength == total) || ((contentLength < 0) && (total > 0)))
                    return true;
            }
        } catch (Exception e) {

        } finally {
            // Each close has its own try so one failing close does not skip the rest; the
            // connection is disconnected last.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {

                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {

                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {

                }
            }
            if (httpcon != null) {
                httpcon.disconnect();
            }
        }
        // Reached after an exception, a zero Content-Length or a size mismatch.
        return false;
    }

    /**
     * GET variant of downloadFileInternal: the file name travels as query parameter "n" instead of
     * a form body; copying and the success test are the same.
     */
    private static boolean  downloadFileInternalByUrl(String urlFile, String outputFilePath) {
        HttpURLConnection httpcon = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            // The name is URL-encoded as UTF-8. Example: "a b.jpg" gives the query "n=a+b.jpg".
            String urlServer = URL_DOWNLOAD_HTTPS + "?" + "n" + "=" + URLEncoder.encode(urlFile, "UTF-8");
            URL url = new URL(urlServer);
            httpcon = (HttpURLConnection) url.openConnection();

            httpcon.setDoInput(true);
            httpcon.setDoOutput(true);
            httpcon.setUseCaches(false);


            httpcon.setRequestProperty("Connection", "Keep-Alive");  // HTTP 1.1 persistent connection
            // No output stream is opened, so the request goes out as a GET with no body.
            httpcon.setRequestMethod("GET");
            httpcon.setReadTimeout(READ_TIMEOUT);
            httpcon.setConnectTimeout(CONNECTION_TIMEOUT);

            // Base64 encode the username and password
            String userNamePassWord = "USERNAME:PASSWORD";
            byte[] encodedUserNamePassword = Base64.encode(userNamePassWord.getBytes(),
                    Base64.NO_WRAP);
            String encodedUserNameAuthorization = new String(encodedUserNamePassword);
            httpcon.setRequestProperty("Authorization", "Basic " + encodedUserNameAuthorization);

            // No body to write, so the connection is opened directly.
            httpcon.connect();
            bis = new BufferedInputStream(httpcon.getInputStream());
            fos = new FileOutputStream(outputFilePath);
            int contentLength = httpcon.getContentLength();
            // A length of -1 is unknown (e.g. a chunked body): the whole stream is copied
            if (contentLength != 0) {
                long total = 0;
                final int bufferSize = (contentLength > 0) ? Math.min(contentLength, MAX_BUFFER_SIZE) : MAX_BUFFER_SIZE;
                byte[] buf = new byte[bufferSize];
                int count = bis.read(buf, 0, bufferSize);
                total = count;
                while (count > 0) {
                    fos.write(buf, 0, count);
                    count = bis.read(buf, 0, bufferSize);
                    if (count > 0)
                        total += count;
                }
                // Same rule as downloadFileInternal: bytes copied equal Content-Length, or length
                // unknown and at least one byte received.
                if ((contentLength == total) || ((contentLength < 0) && (total > 0)))
                    return true;
            }
        } catch (Exception e) {

        } finally {
            // Streams are closed before the connection is disconnected; close failures are
            // ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {

                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {

                }
            }
            if (httpcon != null) {
                httpcon.disconnect();
            }
        }
        // Reached after an exception, a zero Content-Length or a byte count mismatch.
        return false;
    }

    /**
     * Sends one XMPP message announcing an uploaded file: the body is the encrypted URL, the
     * packet id is the description, and properties carry the file's base name, an optional
     * reply-to value and a forward count only when it is above 0. Returns false when anything
     * throws; a group with no MultiUserChat found still returns true without sending.
     */
    private static boolean notifyUsers(String toUserName, String uploadedUrl, String description, int forwardCount, String filename, String replyTo) {
        boolean result = false;
        try {
            final JeeOPlusConnection conn = JeeOPlusConnection.getInstance();
            // The recipient's JID decides the path: group JIDs go through the group chat, others
            // through a one-to-one chat.
            boolean isGroupChat = JeeOPlusConnection.isGroupJID(toUserName);
            if (isGroupChat) {
                // May be null when no group chat is available for this JID; the message is then
                // skipped.
                MultiUserChat multiUserChat = conn.getGroupChat(toUserName);
                if (multiUserChat != null) {
                    Message newMessage = multiUserChat.createMessage();
                    // The packet id comes from the caller's description, so the recipient sees
                    // that value as the message id.
                    newMessage.setPacketID(description);
                    newMessage.setBody(JeeOPlusCrypto.getInstance().encrypt(uploadedUrl));
                    // getName drops the directory part: "/storage/x/pic.jpg" gives "pic.jpg".
                    newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_FILENAME, FilenameUtils.getName(filename));
                    if (replyTo != null)
                        newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_REPLYTO, replyTo);
                    // A count of 0 leaves the forward property off the message.
                    if (forwardCount > 0) {
                        newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_FORWARD_COUNT, forwardCount);
                    }
                    multiUserChat.sendMessage(newMessage);
                }
            } else {
                Message newMessage = new Message(toUserName, Message.Type.chat);
                newMessage.setPacketID(description);
                newMessage.setBody(JeeOPlusCrypto.getInstance().encrypt(uploadedUrl));
                newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_FILENAME, FilenameUtils.getName(filename));
                if (replyTo != null)
                    newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_REPLYTO, replyTo);
                if (forwardCount > 0) {
                    newMessage.setProperty(JeeOPlusConstants.MESSAGE_PROPERTY_FORWARD_COUNT, forwardCount);
                }
                // A new Chat is created for each send, using the application's shared message
                // listener for replies.
                Chat newChat = conn.getConnection().getChatManager().createChat(toUserName, conn.getJeeOPlusMessageListener());
                newChat.sendMessage(newMessage);
            }
            // Set only after a send, or after a group chat lookup that returned null.
            result = true;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Names the upload after the current time in milliseconds plus the source file's extension,
     * then delegates to the full sendFile. Example: "photo.jpg" uploaded at time T ms gets the
     * name "T.jpg".
     */
    private String sendFile(String url, final String currentUserName, final String toUserName, final String outputFilePath, final long messageId, boolean notify, int iRetry) {
        final String ext;
        // The animation helper's extension is checked first so it is used exactly as defined,
        // rather than whatever follows the last dot.
        if (outputFilePath.endsWith(AnimationFileHelper.EXTENSION))
            ext = AnimationFileHelper.EXTENSION; else
            ext = FilenameUtils.getExtension(outputFilePath);
        final Calendar calendar = Calendar.getInstance();
        final Date date = calendar.getTime();
        // A retry a few milliseconds later gets a different name, since the time is read on every
        // attempt.
        String targetFileName = Long.toString(date.getTime());
        if (!ext.isEmpty())
            targetFileName = targetFileName + "." + ext;
        return sendFile(url, currentUserName, toUserName, outputFilePath, targetFileName, messageId, notify, iRetry);
    }

    /**
     * Streams one file as the multipart part "uploaded_file" and returns the server's response
     * message on HTTP 200, which callers treat as the uploaded URL; otherwise null. With notify
     * set it reports progress, checks cancellation before each chunk and reports a final status.
     * Earlier attempts fail quietly, and only the last attempt (retry 2) reports an error.
     */
    private String sendFile(String targetUrl, final String currentUserName, final String toUserName, final String outputFilePath, String targetFileName, final long messageId, boolean notify, int retry) {
        String result=null;
        final JeeOPlusApplication application = JeeOPlusApplication.getInstance();
        HttpURLConnection httpcon = null;
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        int serverResponseCode = 0;
        try {
            // StringUtils.parseName keeps the part of the JID before "@": "alice@host/res" becomes
            // "alice", so the stored name is "alice_<target name>".
            String userName = StringUtils.parseName(currentUserName);
            // Prefixing with the user name keeps different users' files apart when two of them
            // upload in the same millisecond.
            targetFileName = userName + "_" + targetFileName;
            final File sourceFile = new File(outputFilePath);

            URL url = new URL(targetUrl);
            httpcon = (HttpURLConnection) url.openConnection();

            // fill in file upload info
            String tag = targetFileName;
            httpcon.setDoInput(true);
            httpcon.setDoOutput(true);
            httpcon.setUseCaches(false);
            httpcon.setRequestMethod("POST");
            httpcon.setRequestProperty("Connection", "Keep-Alive");  // HTTP 1.1 persistent connection
            httpcon.setRequestProperty("ENCTYPE", "multipart/form-data");  // form encoding type
            httpcon.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            // Chunked mode streams the body without knowing its total size first.
            httpcon.setChunkedStreamingMode(MAX_BUFFER_SIZE);  // stream the body in chunks
            httpcon.setConnectTimeout(CONNECTION_TIMEOUT);

            // Base64 encode the username and password
            String userNamePassWord = "USERNAME:PASSWORD";
            byte[] encodedUserNamePassword = Base64.encode(userNamePassWord.getBytes(),
                    Base64.NO_WRAP);
            String encodedUserNameAuthorization = new String(encodedUserNamePassword);
            httpcon.setRequestProperty("Authorization", "Basic " + encodedUserNameAuthorization);

            // Opening the output stream connects; all headers, including Authorization, must be
            // set before this line.
            outputStream = new DataOutputStream(httpcon.getOutputStream());
            // add file parameter
            outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
            // The part headers end with the blank line written next, after which the raw file
            // bytes follow.
            outputStream.write(("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + tag + "\"" + LINEEND).getBytes());
            outputStream.write(LINEEND.getBytes());
            // A missing file throws here and is handled like any other failure: quiet on early
            // attempts, reported on the last.
            fileInputStream = new FileInputStream(sourceFile);

            // available() is used as the file's remaining size to size each chunk, capped at
            // MAX_BUFFER_SIZE.
            int bytesAvailable = fileInputStream.available();
            int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            // total counts bytes read so far, including the chunk about to be written. Example: a
            // 1,048,576-byte file reports 50% before its first 524,288-byte chunk and 100% before
            // the second.
            long total = bytesRead;
            while (bytesRead > 0) {
                // Cancellation is checked before each chunk is written; a break stops streaming
                // and the check below turns it into a cancelled status.
                if (notify) {
                    // check if user has cancelled the file transfer
                    if (isCancelled(toUserName, messageId))
                        break;
                    // send file transfer progress notification
                    int percent = (int)((double) total / sourceFile.length() * 100.0);
                    // percent is total over the file length on disk, truncated toward zero by the
                    // int cast.
                    notifyProgress(toUserName, messageId, percent);
                }

                outputStream.write(buffer, 0, bufferSize);
                // The next chunk size is recomputed from what is left; at end of file it becomes
                // 0, the read returns 0 and the loop ends.
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                if (bytesRead > 0)
                    total += bytesRead;
            }

            // check if user cancel the file transfer
            if (notify && isCancelled(toUserName, messageId)) {
                // HTTP_GONE (410) marks a user cancel; no response is requested, and the finally
                // block drops the connection so the half-sent body is abandoned.
                serverResponseCode = HttpURLConnection.HTTP_GONE;
            } else {
                // send multipart form data necessary after file data...
                outputStream.write(LINEEND.getBytes());
                // Closing boundary, then the stream is closed and nulled so the finally block does
                // not close it twice.
                outputStream.write((TWOHYPHENS + BOUNDARY + TWOHYPHENS + LINEEND).getBytes());
                outputStream.close();
                outputStream = null;
                httpcon.connect();
                try {
                    // Reading the response code sends the request if it has not gone yet and waits
                    // for the server's answer.
                    serverResponseCode = httpcon.getResponseCode();
                    // On 200 the status line's reason text is the result; any other code leaves
                    // result null.
                    if (serverResponseCode == HttpURLConnection.HTTP_OK)
                        result = httpcon.getResponseMessage();
                } catch (SocketException e) {
                    // A lost connection or truncated response on an early attempt returns null
                    // straight away: finally still runs, but no status is sent and the in-flight
                    // entry is kept for the next attempt. On the last attempt it is rethrown to
                    // the outer catch, which reports the error.
                    if (retry >= (MAX_RETRIES - 1)) {
                        throw e;
                    }
                    return null;
                } catch (EOFException e) {
                    if (retry >= (MAX_RETRIES - 1)) {
                        throw e;
                    }
                    return null;
                }
            }
        } catch (Exception e) {
            // Early attempts return null silently so the caller's loop retries. On the last
            // attempt the error is reported when notify is set and the in-flight entry for
            // messageId is removed.
            if (retry < (MAX_RETRIES - 1))
                return null;
            // The error is reported under the same recipient and message id used for progress.
            if (notify)
                notifyError(toUserName, messageId, e);
            // remove out going file transfer
            application.removeOnFlightContentTransferData(messageId);
            return null;
        } finally {
            // Runs on every exit; the input file, request stream and connection are all released
            // even after an early return.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {

                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {

                }
            }
            if (httpcon != null) {
                httpcon.disconnect();
            }
        }

        // Reached after a response or a cancel, not after an exception. Progress jumps to 100 only
        // on 200, then the final status is sent.
        if (notify) {
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                // notify file transfer 100%
                notifyProgress(toUserName, messageId, 100);
            }

            FileTransfer.Status notifyStatus;
            // 200 gives complete, the 410 cancel marker gives cancelled, and every other code,
            // e.g. 500, gives error.
            if (serverResponseCode == HttpURLConnection.HTTP_OK)
                notifyStatus = FileTransfer.Status.complete;
            else if (serverResponseCode == HttpURLConnection.HTTP_GONE)
                notifyStatus = FileTransfer.Status.cancelled;
            else
                notifyStatus = FileTransfer.Status.error;
            // The status goes to the same recipient and id that received progress updates.
            notifyStatus(toUserName, messageId, notifyStatus);
        }

        // remove out going file transfer
        application.removeOnFlightContentTransferData(messageId);

        // Null unless the server answered 200.
        return result;
    }

    /**
     * Builds a story post as multipart text fields (user, node, message id, text style, location,
     * subtype) plus an optional media blob and an optional uploaded file, then stores the response
     * code and message in statusInfo. An attempt that fails before a response leaves statusInfo as
     * cleared (code 0). With notify set it reports progress and, when a file was uploaded, a final
     * status under nodeName.
     */
    private void sendUserStoryPost(String url,
                                   final String currentUserName,
                                   final String nodeName,
                                   final long messageId,
                                   final String message,
                                   String fileName,
                                   boolean isVideoUrl,
                                   String videoUrl,
                                   boolean isvideoFileNameUrl,
                                   int textBackgroundColorId,
                                   int textSizeId,
                                   int textTypefaceId,
                                   double latitudeId,
                                   double longitudeId,
                                   String addressId,
                                   int imageType,
                                   int inMessageType,
                                   byte[] mediaBlob,
                                   boolean notify,
                                   int retry,
                                   StatusInfo statusInfo) {
        String responseMessage=null;
        HttpURLConnection httpcon = null;
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        String targetFileName = null;
        int serverResponseCode = 0;
        try {
            // A target name is made only when fileName is a local file to upload; when
            // isvideoFileNameUrl is set, fileName is sent as the "imageurl" text field instead.
            // Whether targetFileName is null later decides if the file part is written, if mText
            // is filled and if a status is sent.
            if ((fileName != null) && (!isvideoFileNameUrl)) {
                final String ext =
                        fileName.endsWith(AnimationFileHelper.EXTENSION) ?
                                AnimationFileHelper.EXTENSION :
                                FilenameUtils.getExtension(fileName);
                final Calendar calendar = Calendar.getInstance();
                final Date date = calendar.getTime();
                // Same naming as sendFile: current time in milliseconds plus the extension, but
                // without the user-name prefix.
                targetFileName = Long.toString(date.getTime());
                if (!ext.isEmpty())
                    targetFileName = targetFileName + "." + ext;
            }
            // Opening the connection happens only after the name is chosen, so naming cannot leave
            // a connection open.
            URL _url = new URL(url);
            httpcon = (HttpURLConnection) _url.openConnection();

            // fill in file upload info
            httpcon.setDoInput(true);
            httpcon.setDoOutput(true);
            httpcon.setUseCaches(false);
            httpcon.setRequestMethod("POST");
            httpcon.setRequestProperty("Connection", "Keep-Alive");  // HTTP 1.1 persistent connection
            httpcon.setRequestProperty("ENCTYPE", "multipart/form-data;");  // form encoding type
            httpcon.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            httpcon.setChunkedStreamingMode(MAX_BUFFER_SIZE);  // stream the body in chunks
            httpcon.setConnectTimeout(CONNECTION_TIMEOUT);

            // Base64 encode the username and password
            String userNamePassWord = "USERNAME:PASSWORD";
            byte[] encodedUserNamePassword = Base64.encode(userNamePassWord.getBytes(),
                    Base64.NO_WRAP);
            String encodedUserNameAuthorization = new String(encodedUserNamePassword);
            httpcon.setRequestProperty("Authorization", "Basic " + encodedUserNameAuthorization);

            // Opening the output stream connects, so all headers must already be set.
            outputStream = new DataOutputStream(httpcon.getOutputStream());
            // user name parameter...
            outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
            // Each text field is written as a boundary line, a Content-Disposition line, a blank
            // line, the value and CRLF; string concatenation writes a null value as "null".
            outputStream.write(("Content-Disposition: form-data; name=\"postusername\"" + LINEEND + LINEEND + currentUserName + LINEEND).getBytes());

            // user node name parameter...
            outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
            // nodeName is also the key used below for cancellation and progress.
            outputStream.write(("Content-Disposition: form-data; name=\"nodename\"" + LINEEND + LINEEND + nodeName + LINEEND).getBytes());

            // message id parameter...
            outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
            outputStream.write(("Content-Disposition: form-data; name=\"messageid\""+ LINEEND + LINEEND + Long.toString(messageId) + LINEEND).getBytes());

            // isvideo parameter...
            outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
            // Boolean sent as "1" or "0".
            outputStream.write(("Content-Disposition: form-data; name=\"isvideo\"" + LINEEND + LINEEND + (isVideoUrl ? "1" : "0") + LINEEND).getBytes());

            // Used when the image already has a URL: only the URL text is posted and no file is
            // uploaded.
            if ((fileName != null) && (isvideoFileNameUrl)) {
                // image url parameter...
                outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
                outputStream.write(("Content-Disposition: form-data; name=\"imageurl\"" + LINEEND + LINEEND + fileName + LINEEND).getBytes());
            }

            // The video URL field is written only when one is given.
            if (videoUrl != null) {
                // video url parameter...
                outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
                outputStream.write(("Content-Disposition: form-data; name=\"videourl\"" + LINEEND + LINEEND + videoUrl + LINEEND).getBytes());
            }

            // user story message parameter...
            if (message != null) {
                outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
                outputStream.write(("Content-Disposition: form-data; name=\"storymessage\"" + LINEEND + LINEEND + message + LINEEND).getBytes());
            }

            // text background color id parameter...
            outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
            outputStream.write(("Content-Disposition: form-data; name=\"textbackgroundcolorid\"" + LINEEND + LINEEND + textBackgroundColorId + LINEEND).getBytes());

            // text size id parameter...
            outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
            outputStream.write(("Content-Disposition: form-data; name=\"textsizeid\"" + LINEEND + LINEEND + textSizeId + LINEEND).getBytes());

            // text typeface id parameter...
            outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
            outputStream.write(("Content-Disposition: form-data; name=\"texttypefaceid\"" + LINEEND + LINEEND + textTypefaceId + LINEEND).getBytes());

            // latitude id parameter...
            if (latitudeId != 0) {
                // A coordinate of exactly 0 counts as absent, so latitude and longitude are each
                // left out on their own when zero.
                outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
                outputStream.write(("Content-Disposition: form-data; name=\"latitudeid\"" + LINEEND + LINEEND + latitudeId + LINEEND).getBytes());
            }

            // longitude id parameter...
            if (longitudeId != 0) {
                // Same zero rule as latitude: a longitude of exactly 0 is not sent.
                outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
                outputStream.write(("Content-Disposition: form-data; name=\"longitudeid\"" + LINEEND + LINEEND + longitudeId + LINEEND).getBytes());
            }

            // address id parameter...
            if ((addressId != null) && (!addressId.isEmpty()))  {
                // The address is sent only when non-null and non-empty.
                outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
                outputStream.write(("Content-Disposition: form-data; name=\"addressid\"" + LINEEND + LINEEND + addressId + LINEEND).getBytes());
            }

            // image type parameter...
            outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
            outputStream.write(("Content-Disposition: form-data; name=\"imagetype\"" + LINEEND + LINEEND + imageType + LINEEND).getBytes());

            // subtype parameter...
            outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
            // The subtype is 1 from handleIntent and the caller's value from
            // sendPendingUserStoryPost.
            outputStream.write(("Content-Disposition: form-data; name=\"subtype\"" + LINEEND + LINEEND + Integer.toString(inMessageType) + LINEEND).getBytes());

            // Raw bytes are written as a field with no filename attribute, followed by CRLF to end
            // the part.
            if (mediaBlob != null) {
                outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
                outputStream.write(("Content-Disposition: form-data; name=\"mediablob\"" + LINEEND + LINEEND).getBytes());
                outputStream.write(mediaBlob);
                outputStream.write(LINEEND.getBytes());
            }

            // The file part is written only for a local file; a missing file throws below and the
            // attempt leaves code 0.
            if ((targetFileName != null) && (!isvideoFileNameUrl)) {
                outputStream.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
                outputStream.write(("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + targetFileName + "\"" + LINEEND).getBytes());
                outputStream.write(LINEEND.getBytes());

                // The file's length on disk is the denominator of the progress percent.
                final File sourceFile = new File(fileName);
                fileInputStream = new FileInputStream(sourceFile);

                // As in sendFile, available() sizes each chunk up to 512 KiB.
                int bytesAvailable = fileInputStream.available();
                int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                byte[] buffer = new byte[bufferSize];

                // read file and write it into form...
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                long total = bytesRead;
                // Same loop as in sendFile, but cancellation and progress are keyed by nodeName.
                while (bytesRead > 0) {
                    if (notify) {
                        // check if user has cancelled the file transfer
                        if (isCancelled(nodeName, messageId))
                            break;
                        // send file transfer progress notification
                        int percent = (int) ((double) total / sourceFile.length() * 100.0);
                        // Example: a 1,572,864-byte file reports 33%, 66% and 100% before its
                        // three 524,288-byte chunks.
                        notifyProgress(nodeName, messageId, percent);
                    }

                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    if (bytesRead > 0)
                        total += bytesRead;
                }
                // send multipart form data necessary after file data...
                outputStream.write(LINEEND.getBytes());
            }

            // check if user cancel the file transfer
            if (notify && isCancelled(nodeName, messageId)) {
                // 410 marks a cancel; it is not among the codes the callers stop on, so their loop
                // makes another attempt, which checks isCancelled again.
                serverResponseCode = HttpURLConnection.HTTP_GONE;
            } else {
                outputStream.write((TWOHYPHENS + BOUNDARY + TWOHYPHENS).getBytes());
                outputStream.close();
                // Nulled after closing so the finally block does not close it again.
                outputStream = null;
                httpcon.connect();
                try {
                    // The response message is read along with the code; it ends up in statusInfo
                    // only when a file was uploaded.
                    serverResponseCode = httpcon.getResponseCode();
                    responseMessage = httpcon.getResponseMessage();
                } catch (SocketException se) {
                    // A lost connection or truncated response returns with statusInfo still
                    // cleared, so the caller treats the attempt as failed; no progress or status
                    // is sent for it.
                    if (retry >= MAX_RETRIES) {
                        throw se;
                    }
                    return;
                } catch (EOFException eofe) {
                    if (retry >= MAX_RETRIES) {
                        throw eofe;
                    }
                    return;
                }
            }
            // Written only on this path, so an exception anywhere above leaves code 0 and text
            // null.
            statusInfo.mCode = serverResponseCode;
            statusInfo.mText = targetFileName != null ? responseMessage : null;
        } catch (Exception e) {
            // failed attempt; the caller decides whether to retry
            return;
        } finally {
            // Runs on every exit, including the early returns, releasing the file, the stream and
            // the connection.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {

                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {

                }
            }
            if (httpcon != null) {
                httpcon.disconnect();
            }
        }

        // Without notify (sendPendingUserStoryPost) no progress or status is sent.
        if (!notify)
            return;

        // Progress is completed only on 200, whether or not a file was uploaded.
        if (serverResponseCode == HttpURLConnection.HTTP_OK) {
            // notify file transfer 100%
            notifyProgress(nodeName, messageId, 100);
        }

        // A status is sent only when a file was uploaded: 200 gives complete, 410 cancelled, and
        // any other code error.
        if (targetFileName != null) {
            FileTransfer.Status notifyStatus;
            if (serverResponseCode == HttpURLConnection.HTTP_OK)
                notifyStatus = FileTransfer.Status.complete;
            else if (serverResponseCode == HttpURLConnection.HTTP_GONE)
                notifyStatus = FileTransfer.Status.cancelled;
            else
                notifyStatus = FileTransfer.Status.error;
            notifyStatus(nodeName, messageId, notifyStatus);
        }
    }
}
