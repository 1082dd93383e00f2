package quarivik.jeeoplus.core.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import quarivik.jeeoplus.core.CoreApplication;

import org.json.JSONObject;

/**
 * This service helps behaves like accessor which will be used for making
 * http request. 
 */
public class JeeOPlusHttpRequestService extends IntentService {
    
    /**
     * Connection and read timeout used for http request and response
     */
    private static final int CONNECTION_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 60000;   
    
    /**
     * Key names used for storing the http requests and fetching from intent service.  
     */
    private static final String PARAM_KEY_NAME = "param";
    private static final String HEADER_KEY_NAME = "header";
    private static final String METHOD_KEY_NAME = "method";
    private static final String URL_KEY_NAME = "url";
    
    /**
     * Key name used for storing and fetching result receiver
     */
    public static final String RESULT_RECEIVER_KEY_NAME = "receiver";
    
    /**
     * Key name used for storing and fetching error status
     */
    public static final String ERROR_KEY_NAME = "error";

    /**
     * Key name to save error code of http request response
     */
    public static final String RESPONSE_CODE = "reponsecode";

    /**
     * Key name to save request identifier of http request response
     */
    public static final String REQUEST_CODE = "requestcode";

    /**
     * Value name used for http request method to be GET
     */
    public static final String METHOD_VALUE_GET = "GET";
    
    /**
     * Value name used for http request method to be POST
     */
    public static final String METHOD_VALUE_POST = "POST";
    
    /**
     * Value name used for http request method to be DELETE
     */
    public static final String METHOD_VALUE_DELETE = "DELETE";
    
    /**
     * Value name used for content type to be JSON
     */
    public static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    
    /**
     * Value name used for content type to be X-WWW-FORM-URLENCODED
     */
    public static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded";

    /**
     * Image stream size used for fetching image data from server.
     */
    private static final int DEFAULT_IMAGE_STREAM_SIZE = 512 * 1024;

    /**
     * Default constructor for service
     */
    public JeeOPlusHttpRequestService() {
    	super("JeeOPlusHttpRequestService");
    }
    
    /**
     * Process the http GET request to the specified URL.
     * @param context		   - Context of the class calling this function
     * @param requestCode      - Request code for calling the service
     * @param url              - Url to which the request has to be made
     * @param headerList       - Header request name value string list
     * @param paramList        - Parameter request name value string list 
     */
    public static void getData(Context context, int requestCode, 
            String url, ArrayList<ParcelableNameValuePair> paramList, 
            ArrayList<ParcelableNameValuePair> headerList) {
        
        // Start the request
        startService(context, requestCode, url, 
                     paramList, headerList, METHOD_VALUE_GET);
    }

    /**
     * Process the http POST request to the specified URL.
     * @param context		   - Context of the class calling this function
     * @param requestCode      - Request code for calling the service
     * @param url              - Url to which the request has to be made
     * @param headerList       - Header request name value string list
     * @param paramList        - Parameter request name value string list 
     */
    public static void postData(Context context, int requestCode, 
            String url, ArrayList<ParcelableNameValuePair> paramList, 
            ArrayList<ParcelableNameValuePair> headerList) {
        
        // Start the request
        startService(context, requestCode, url, paramList, 
                     headerList, METHOD_VALUE_POST);
    }

    /**
     * Delete the resource available at the specified URL.
     * @param context		   - Context of the class calling this function
     * @param requestCode      - Request code for calling the service
     * @param url              - Url to which the request has to be made
     * @param headerList       - Header request name value string list
     * @param paramList        - Parameter request name value string list 
     */
    public static void deleteData(Context context, int requestCode, 
            String url, ArrayList<ParcelableNameValuePair> paramList, 
            ArrayList<ParcelableNameValuePair> headerList) {
        
        // Start the request
        startService(context, requestCode, url,
                     paramList, headerList, METHOD_VALUE_DELETE);
    }
    
    /**
     * Get the image downloaded from the url provided as the the bitmap
     * @param urlstring - Url from which the image has to be downloaded
     * @return Downloaded image bitmap
     */
    public static Bitmap getImageFromUrl(String urlstring) {
        // Create variable for storing the input stream
        Bitmap responseBitmap = null;
        HttpURLConnection connection = null;
        
        try {
            // Create url based upon the url string provided
            URL url = new URL(getEncodedURL(urlstring));
            
            // Initialize the new connection for get request
            connection = (HttpURLConnection)url.openConnection();
            
            connection.setRequestMethod(METHOD_VALUE_GET);
            connection.setDoInput(true);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            
            // Set the content-type of the request data
            connection.setRequestProperty("content-type", CONTENT_TYPE_URLENCODED);
            
            // Set the language of the request data
            connection.setRequestProperty("content-language", "en-US");
            
            // Now connect to server and make a request
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Request was successful. Get the response.
                InputStream inputStream = connection.getInputStream();
                
                if (inputStream != null) {
                    // Create bitmap based upon the input stream provided
                    responseBitmap = BitmapFactory.decodeStream(new BufferedInputStream(
                                                inputStream, DEFAULT_IMAGE_STREAM_SIZE));
                    inputStream.close();
                }
            }
            
        } catch (Exception e) {
			// Could not get the image data
        } finally {
            // Disconnect the connection
            if (connection != null) {
                connection.disconnect();
            }
        }
        
        return responseBitmap;
    }

    /**
     * Get the sample size of the image downloaded from the url provided
     * @param urlstring       - Url from which the image has to be downloaded
     * @param requestedWidth  - Required width for the image to be displayed
     * @param requestedHeight - Required height for the image to be displayed
     * @return Sample size of the image, or -1 if it could not be computed
     */    
    public static int getImageSampleSizeFromUrl(String urlstring, 
            int requestedWidth, int requestedHeight) {
        
        int sampleSize = -1;

        try {
            // Create url based upon the url string provided
            URL url = new URL(getEncodedURL(urlstring));
            
            // Initialize the new connection for get request
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            
            connection.setRequestMethod(METHOD_VALUE_GET);
            connection.setDoInput(true);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            
            // Set the content-type of the request data
            connection.setRequestProperty("content-type", CONTENT_TYPE_URLENCODED);
            
            // Set the language of the request data
            connection.setRequestProperty("content-language", "en-US");
            
            // Now connect to server and make a request
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Request was successful. Get the response.
                InputStream inputStream = connection.getInputStream();
                
                if (inputStream != null) {
                    sampleSize = CoreHelper.computeSampleSize(new BufferedInputStream(
                                                  inputStream, DEFAULT_IMAGE_STREAM_SIZE),
                                                  requestedWidth, requestedHeight);
                }
            }
            
            // Disconnect the connection
            connection.disconnect();
            
        } catch (Exception e) {
			// Could not get the image data
        }
        
        return sampleSize;
    }
    
    /**
     * Get the image downloaded from the url provided as the the bitmap
     * @param urlstring  - Url from which the image has to be downloaded
     * @param sampleSize - Sample size for scaling the downloaded image
     * @return Downloaded and scaled image bitmap
     */
    public static Bitmap getImageWithSampleSizeFromUrl(String urlstring, 
            int sampleSize) {
        
        Bitmap responseBitmap = null;
        
        try {
            // Create url based upon the url string provided
            URL url = new URL(getEncodedURL(urlstring));
            
            // Initialize the new connection for get request
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            
            connection.setRequestMethod(METHOD_VALUE_GET);
            connection.setDoInput(true);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            
            // Set the content-type of the request data
            connection.setRequestProperty("content-type", CONTENT_TYPE_URLENCODED);
            
            // Set the language of the request data
            connection.setRequestProperty("content-language", "en-US");
            
            // Now connect to server and make a request
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Request was successful. Get the response.
                InputStream inputStream = connection.getInputStream();
                
                if (inputStream != null) {
                    responseBitmap =  CoreHelper.createScaledBitmap(
                                      new BufferedInputStream(
                                          inputStream, DEFAULT_IMAGE_STREAM_SIZE), sampleSize);
                }
            }
            
            // Disconnect the connection
            connection.disconnect();
            
        } catch (Exception e) {
            // Could not get the image data
        }
        return responseBitmap;
    }
    
    /**
     * Get only the response body without the headers and status line
     * @param urlstring - Url string for getting the response
     * @return Response body if success or else null
     */
    public static String getResponseBody(String urlstring) {

        try {
            // Create url based upon the url string provided
            URL url = new URL(getEncodedURL(urlstring));
            
            // Initialize the new connection for get request
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            
            connection.setRequestMethod(METHOD_VALUE_GET);
            connection.setDoInput(true);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            
            
            HttpURLConnection.setFollowRedirects(true);
            connection.setInstanceFollowRedirects(true);
            
            connection.setUseCaches(false);
            
            // Now connect to server and make a request
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Request was successful. Get the response.
                InputStream inputStream = connection.getInputStream();
                
                if (inputStream != null) {
                    // Successful. So lets fetch the result.
                    BufferedReader in = null;
                    
                    try {
                        // Create reader for reading the result stream
                        in = new BufferedReader(new InputStreamReader(inputStream));
                        
                        // Create string buffer for appending the read input lines
                        StringBuffer result = new StringBuffer();
                        
                        // Final result string
                        String finalResult;
                        
                        // Read remaining lines in the server response
                        String readLine;
                        while ((readLine = in.readLine()) != null) {
                            result.append(readLine);
                            result.append('\r');
                        }
                        
                        // Convert StringBuffer to string
                        finalResult = result.toString();
                        
                        return finalResult;
                        
                    } catch (Exception e) {
                        // Something happened while reading
                        return null;
                        
                    } finally {
                        // Close the reader
                        if (in != null) {
                            in.close();
                        }
                        
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Could not get the response data
            return null;
        }
        
        return null;
    }
    
    /**
     * Start the http request service.
     * @param context		   - Context of the class calling the function
     * @param requestCode      - Request code for calling the service
     * @param url              - Url to which the request has to be made
     * @param paramList        - Parameter request name value string list
     * @param headerList       - Header request name value string list
     * @param methodType       - Method type for making the request
     */
    private static void startService(Context context, int requestCode, String url,
            ArrayList<ParcelableNameValuePair> paramList,
            ArrayList<ParcelableNameValuePair> headerList, String methodType) {
        
        // Create the intent for processing http request
        Intent intent = new Intent(context, JeeOPlusHttpRequestService.class);
        
        // Insert the request information to the intent
        intent.putExtra(REQUEST_CODE, requestCode);
        intent.putExtra(URL_KEY_NAME, url);
        intent.putExtra(METHOD_KEY_NAME, methodType);
        intent.putParcelableArrayListExtra(HEADER_KEY_NAME, headerList);
        intent.putParcelableArrayListExtra(PARAM_KEY_NAME, paramList);
        
        // Start the intent service for processing the request
        context.startService(intent);
    }
    
    /**
     * {@inheritDoc}
     * @see android.app.IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the key which was set by calling class
        int requestcode = intent.getIntExtra(REQUEST_CODE, -2);

        // Get the url from intent
        String url = intent.getStringExtra(URL_KEY_NAME);

        // Get the method type from intent
        String methodType = intent.getStringExtra(METHOD_KEY_NAME);

        // Get the header name value pairs from intent
        ArrayList<ParcelableNameValuePair> headers =
            intent.getParcelableArrayListExtra(HEADER_KEY_NAME);

        // Get the parameter name value pairs from intent
        ArrayList<ParcelableNameValuePair> params =
            intent.getParcelableArrayListExtra(PARAM_KEY_NAME);

        // Make the http request; the result is broadcast by processHttpRequest
        processHttpRequest(url, methodType, requestcode, headers, params);
    }

    /**
     * Make http request to the mentioned url with method type and return
     * the response intent
     * @param urlstring        - String url where the http request has to be made
     * @param requestMethod    - Method type which can be GET, POST or DELETE
     * @param requestCode      - Request code for the request
     * @param headerList       - Header list for the request
     * @param paramList        - Parameter list for the request
     * @return Response intent for the request
     */
    public static Intent processHttpRequest(String urlstring, String requestMethod, 
            int requestCode, ArrayList<ParcelableNameValuePair> headerList, 
            ArrayList<ParcelableNameValuePair> paramList) {
        
        // Intent carrying the result of the request
        Intent replyIntent = new Intent("quarivik.jeeoplus");
        boolean errorStatus = false;
        int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
        
        // Create variable for storing the input stream
        InputStream in;
        String responseData = null;
        
        HttpURLConnection connection = null;
        OutputStream out = null;
        
        try {
    	    String urlParameters = null;
    	    
    	    if ((paramList != null) && (!paramList.isEmpty())) {
    	        // Create header's name value pair
    	        urlParameters = "";
    	        
    	        for (ParcelableNameValuePair pair : paramList) {
    	            String reqData = URLEncoder.encode(pair.getName(), "UTF-8") + "=" +
                    URLEncoder.encode(pair.getValue(), "UTF-8");
                    
                    if (!urlParameters.isEmpty()) {
                        urlParameters += "&";
                    }
                    urlParameters += reqData;
                }
    	    }
    	    
    	    boolean isGet = requestMethod.equals(METHOD_VALUE_GET);
    	    boolean isDelete = requestMethod.equals(METHOD_VALUE_DELETE);
    	    if ((isGet || isDelete) && (urlParameters != null)) {
    	        urlstring += "?" + urlParameters;
    	    }
            
            // Creating the full URL string
            URL url = new URL(getEncodedURL(urlstring));

            connection = (HttpURLConnection)url.openConnection();

            connection.setRequestMethod(requestMethod);
            if (isGet) {
                // Set the connection as Input as we are expecting a response
                connection.setDoInput(true);
                connection.setReadTimeout(READ_TIMEOUT);
            } else if (!isDelete) {
                // Request data will be written, so set the connection as Output
                connection.setDoOutput(true);
            }
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            
            if (connection.getDoOutput()) connection.setChunkedStreamingMode(-1);
            
            HttpURLConnection.setFollowRedirects(true);
            connection.setInstanceFollowRedirects(true);
            
            // Stop storing in cache
            connection.setUseCaches(false);

            boolean isDataInJson = false;
            
            if ((headerList != null) && (!headerList.isEmpty())) {
                // Create header's name value pair
                
                for (ParcelableNameValuePair pair : headerList) {
                    if (pair.getName().equalsIgnoreCase("content-type") &&
                        pair.getValue().equalsIgnoreCase(CONTENT_TYPE_JSON)) {
                        
                        isDataInJson = true;
                    }
                	connection.setRequestProperty(pair.getName(), pair.getValue());
                }
            }
                        
            if (!isGet && !isDelete) {
                try {
                    // Setting this as output stream to set POST request data
                    out = new BufferedOutputStream(connection.getOutputStream());

                    if (isDataInJson) {
                        if ((paramList != null) && (!paramList.isEmpty())) {
                            String data = getJSONString(paramList);
                            if (data != null) {
                                out.write(data.getBytes());
                            }
                        }
                    } else if (urlParameters != null) {
                        out.write(urlParameters.getBytes());
                    }
                    
                    // Stop writing the data to the stream
                    out.flush();
                    
                } catch (Exception e) {
                    // Writing the request data failed; still try to get the response
                } finally {
                    // Close the stream
                    if (out != null) {
                        out.close();
                    }
                }
            }

            // Connect to the server
            connection.connect();
            
            // Get the response from server
            responseCode = connection.getResponseCode();
            
            // Check whether the request succeeded or the resource was moved
            if ((responseCode == HttpURLConnection.HTTP_ACCEPTED) ||
                (responseCode == HttpURLConnection.HTTP_NO_CONTENT)  ||
                (responseCode == HttpURLConnection.HTTP_OK)) {
                
                in = connection.getInputStream();
                
            } else if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) ||
                       (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) ||
                       (responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                
                // Follow the redirect to the new location
                urlstring = connection.getHeaderField("location");
                connection.disconnect();
                connection = (HttpURLConnection)((new URL(getEncodedURL(urlstring))).openConnection());
                connection.connect();

                in = connection.getInputStream();
                
            } else {
                // Request was failed
                errorStatus = true;
                
                in = connection.getErrorStream();
            }
            
            if (in != null) {
                // Successful. So lets fetch the result.
                BufferedReader reader = null;
                
                try {
                    // Create reader for reading the result stream
                    reader = new BufferedReader(new InputStreamReader(in));

                    // Create string buffer for appending the read input lines
                    StringBuffer result = new StringBuffer();

                    // Read remaining lines in the server response
                    String readLine;
                    while ((readLine = reader.readLine()) != null) {
                        result.append(readLine);
                        result.append('\r');
                    }

                    // Convert StringBuffer to string
                    responseData = result.toString();

                } catch (Exception e) {
                    // Something happened while reading
                } finally {
                    // Close the reader
                    if (reader != null) {
                        reader.close();
                    }
                }
                
                // Close the stream
                in.close();
            }   // Inner if
        } catch (Exception e) {
            
            // Invalid details
            errorStatus = true;
            responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
            
            CoreApplication.trackData("jeeoplus_http_data", urlstring);
            
            responseData = e.getMessage();
            
        } finally {
            // Disconnect from the server
            if (connection != null) {
                connection.disconnect();
            }
        }   // Outer try - catch statement

		replyIntent.putExtra(REQUEST_CODE, requestCode);
        replyIntent.putExtra(ERROR_KEY_NAME, errorStatus);
        replyIntent.putExtra(RESPONSE_CODE, responseCode);
        replyIntent.putExtra(RESULT_RECEIVER_KEY_NAME, responseData);
        
        if (requestCode != -2) {
            // Send broadcast of the result to the activities
            LocalBroadcastManager lbm = 
                LocalBroadcastManager.getInstance(CoreApplication.getInstance());
            lbm.sendBroadcast(replyIntent);
        }
        
        return replyIntent;
    }
    
    /**
     * Download the file from server and save it on local file system
     * @param urlstring 	   - Url string from where the file has to be downloaded
     * @param filePath         - File path where the downloaded file has to be saved
     * @param paramList        - Parameter request name value string list
     * @return Downloading file is success (true) or failure (false)
     */
    public static boolean downloadFile(String urlstring, String filePath, 
    		ArrayList<ParcelableNameValuePair> paramList) {
        	
        // File is not yet downloaded
        boolean success = false;
        
        // Create the necessary variable holding the references for streams and connection
        HttpURLConnection connection = null;
        BufferedInputStream in = null;
        FileOutputStream out = null;
        
        try {
        	if ((paramList != null) && (!paramList.isEmpty())) {
        	    String urlParameters = ""; 
                
        	    // Form the complete url string with parameters
        		for (ParcelableNameValuePair pair : paramList) {
        		    String reqData = URLEncoder.encode(pair.getName(), "UTF-8") + "=" +
        		    URLEncoder.encode(pair.getValue(), "UTF-8");
                    
                    if (!urlParameters.isEmpty()) {
                        urlParameters += "&";
                    }
                    urlParameters += reqData;
                }
        		
        		urlstring += "?" + urlParameters;
        	}
        	
            // Create url based upon the url string provided
            URL url = new URL(getEncodedURL(urlstring));

            // Initialize the new connection for get request
            connection = (HttpURLConnection)url.openConnection();
            
            connection.setRequestMethod(METHOD_VALUE_GET);
            connection.setDoInput(true);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            
            
            HttpURLConnection.setFollowRedirects(true);
            connection.setInstanceFollowRedirects(true);
            
            connection.setUseCaches(false);
            
            // Now connect to server and make a request
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            InputStream inputStream;
            
            // Check whether the request succeeded or the resource was moved
            if ((responseCode == HttpURLConnection.HTTP_ACCEPTED) ||
                (responseCode == HttpURLConnection.HTTP_NO_CONTENT)  ||
                (responseCode == HttpURLConnection.HTTP_OK)) {
                
                inputStream = connection.getInputStream();
                
            } else if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) ||
                       (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) ||
                       (responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                
                // Follow the redirect to the new location
                urlstring = connection.getHeaderField("location");
                connection.disconnect();
                connection = (HttpURLConnection)((new URL(getEncodedURL(urlstring))).openConnection());
                connection.connect();

                inputStream = connection.getInputStream();
                
            } else {
            	// Let us return failure
            	return false;
            }
            
            if (inputStream != null) {
                // Successful. So lets fetch the data.
                in = new BufferedInputStream(inputStream);
                
                // Open the stream for writing
                out = new FileOutputStream(filePath);
                
                int contentLength = connection.getContentLength();
                
                // A length of -1 is unknown (e.g. a chunked body): the whole stream is copied
                if (contentLength != 0) {
                    // Define the max buffer size
                    int maxBufferSize = 512 * 1024;
                    
                    int bufferSize = (contentLength > 0) ? Math.min(contentLength, maxBufferSize) : maxBufferSize;
                    
                    // Define the buffer based upon the size available to save
                    byte[] buffer = new byte[bufferSize];

                    int count = in.read(buffer, 0, bufferSize);
                    long total = count;
                    while (count > 0) {
                    	// Write to the file stream
                    	out.write(buffer, 0, count);
                    	
                    	// Read more bytes from the input stream
                        count = in.read(buffer, 0, bufferSize);
                        
                        // If bytes are greater than zero, add to total
                        if (count > 0) {
                        	total += count;
                        }
                    }
                    
		            if ((contentLength == total) || ((contentLength < 0) && (total > 0))) {
		            	success = true;
		            }
                }
            }   // Inner if
        } catch (Exception e) {
            // Downloading the file failed
        	success = false;
        } finally {
            // Close any open streams
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) { }
            }
            
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) { }
            }
            
            // Disconnect from the server
            if (connection != null) {
                connection.disconnect();
            }
        }   // Outer try - catch statement
        
        return success;
    }

    /**
     * Return JSON string from parameter list
     * @param paramList - List of parameters which has to be converted to JSON string
     * @return JSON string created from passed parameter list
     */
    private static String getJSONString(ArrayList<ParcelableNameValuePair> paramList) {
        String data = null;
        
        try {
                // Create URL encoding as JSON object
                JSONObject urlencoded = new JSONObject();
                
                for (ParcelableNameValuePair param: paramList) {
                    // Insert url encoding
                    urlencoded.put(param.getName(), param.getValue());
                }
                
                // Convert url encoding into string format
                data = urlencoded.toString();
                
            } catch (Exception e) {
                CoreApplication.trackException(e);
            }
        
        return data;
    }
    
    /**
     * Return encoded url with space replaced with %20
     * @param url - String url which needs space to be replaced
     * @return Encoded url with space replaced with %20
     */
    private static String getEncodedURL(String url) {
        return url.replace(" ", "%20");
    }
}
