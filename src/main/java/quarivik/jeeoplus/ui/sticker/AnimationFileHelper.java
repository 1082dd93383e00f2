/*
 * Reads and writes a JPEG layout that carries sticker, text, gesture and effect data in extra
 * marker segments. A written file holds the first JPEG_HEADER_SIZE bytes of an ordinary JPEG, then
 * an optional APP0 segment with a raw thumbnail, then an APP1 segment with the serialized
 * ConnectAnimatedImage.AnimationData message, then the rest of the JPEG bytes. Every reader skips
 * the same head, steps over the thumbnail with skipThumbnailHeaderData and expects the animation
 * segment next. transformAnimatedImageToBound rescales both the picture and the overlay
 * coordinates and rewrites the file in that order, while createScaledBitmap renders a flattened
 * preview. Segment lengths follow the JPEG rule of counting their own two length bytes.
 */
package quarivik.jeeoplus.ui.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.ui.opengl.OpenGLEffect;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds only static members, so it is used without creating instances.
 */
public abstract class AnimationFileHelper 
{
	public static final String ANIMATION_FILE_PREFIX = "Connect_Animation_";
	public static final String EXTENSION = "caix.jpg";
	public static final String IDENTIFIER = "caix";
	
	/**
	 * Length of the plain JPEG head that is copied before the custom segments; every reader skips
	 * exactly this many bytes before looking for them.
	 */
	public static final byte JPEG_HEADER_SIZE = 20;
	public static final byte JPEG_HEADER_NO_THUMBNAIL = 18;
	public static final byte EXIF_JFIF_HEADER_SIZE = 18;
	
    /**
     * Marker bytes, identifier and extension code of the APP0 segment that carries the thumbnail.
     */
    private static final byte APP0_MSB = (byte)0xFF;
    private static final byte APP0_LSB = (byte)0xe0;
    private static final byte APP0_EXTENSION_CODE = (byte)0x10;
    private static final byte[] APP0_IDENTIFIER_CODE = new byte[] {0x4a, 0x46, 0x58, 0x58, 0x00};
    /**
     * Bytes from a segment's marker through its extension code: 2 for the marker, 2 for the
     * length, 5 for the identifier and 1 for the code.
     */
    private static final int APPX_EXTENSION_HEADER_SIZE = 10;
    /**
     * Upper bound checked against the 16-bit length read from a segment header.
     */
    private static final int APP0_MAX_LENGTH = 65536;
    
    /**
     * Marker, five-byte identifier and extension code 0x00 of the APP1 segment that holds the
     * serialized animation message.
     */
    private static final byte APP1_MSB = (byte)0xFF;
    private static final byte APP1_LSB = (byte)0xe1;
    private static final byte APP1_EXTENSION_CODE = (byte)0x00;
    private static final byte[] APP1_IDENTIFIER_CODE = new byte[] {0x63, 0x61, 0x69, 0x78, 0x00};
    private static final int APPX_EXTENSION_IDENTIFIER_SIZE = 8;
    private static final int APP1_MAX_LENGTH = 65536;
    
    /**
     * These are the same marker bytes as APP1; skipEXIFHeader uses them to detect a leading EXIF
     * segment.
     */
    private static final byte EXIF_MSB = (byte)0xFF;
    private static final byte EXIF_LSB = (byte)0xe1;
    private static final byte[] JFIF_IDENTIFIER_CODE = new byte[] {0x4a, 0x46, 0x49, 0x46, 0x00};
    
    public static final short THUMBNAIL_WIDTH_PX = 164;
    
    /**
     * Written into every animation segment; getAnimationData decodes only messages whose version
     * is at least this value.
     */
    private static final int ANIMATION_VERSION_1 = 1;
    
    /**
     * Skip EXIF header.
     * @param in File input stream instance.
     * @return Skipped header or not.
     */
    public static Boolean skipEXIFHeader(FileInputStream in)
    {
		// The result has three states: true when an APP0 segment follows the leading EXIF segment,
		// false when the first segment after SOI is not FF E1, and null when a length is out of
		// range, the end of the channel is passed or a read throws.
		Boolean result = null;
		FileChannel channel = in.getChannel();
		long thumbnailHeaderOffset = -1;
		
    	try
    	{
    		// Save position of thumbnail header. 
    		thumbnailHeaderOffset = channel.position();    		
    		
    		// Read SOI marker and EXIF segment header.
	        byte[] data = new byte[2 + 4];
	        // The 6 bytes are SOI (2), the segment marker (2) and its big-endian length (2); a
	        // short read leaves zeros in the array, and those fail the marker check.
	        in.read(data, 0, data.length);
	        
	        // Check has EXIF data or not.
	        if (data[2] != EXIF_MSB || data[3] != EXIF_LSB)
	        {
	        	// The offset still holds the starting position here, so finally rewinds the
	        	// channel and the caller sees the stream unmoved.
	        	result = false;
	        	return result;
	        }
	        	        
	        // Reading Extension data size.
	        int pos = 4;
    		int leftValue = (int)data[pos++] & 0xFF;
    		int rightValue = (int)data[pos] & 0xFF;
    		// The two unsigned bytes combine big-endian, so 0x01 0x2C gives 300; the masks stop
    		// negative byte values from sign-extending.
    		int extensionLength = (leftValue << 8) | rightValue;	    		        
	        if (extensionLength > APP0_MAX_LENGTH)
	        {
	        	result = null;
	        	return result;
	        }
	        
	        // Skip SOI marker and the whole EXIF segment.
	        thumbnailHeaderOffset += data.length + extensionLength - 2;
	        
	        // The jump adds SOI (2), the marker (2) and the length, which already counts its own 2
	        // bytes. Starting at 0 with length 16, the next segment begins at 0 + 6 + 16 - 2 = 20.
	        channel.position(thumbnailHeaderOffset);	        
    	    while (true) 
    	    {
    	    	// Each pass reads a marker and a length at thumbnailHeaderOffset, then either
    	    	// stops on APP0 or moves past that segment by 2 + length.
    	    	long position = channel.position();
    	    	if (position > channel.size()) 
    	    	{
    	    		result = null;
    	    		return result;
    	    	}
    	    	
    	    	byte[] headerData = new byte[4];
    	    	in.read(headerData, 0, headerData.length);
    	    	
    	    	if (headerData[0] == APP0_MSB && headerData[1] == APP0_LSB)
    	    	{            	    			    		
    	    		// finally resets the channel to thumbnailHeaderOffset, the start of the APP0
    	    		// marker just read, so the caller can read the thumbnail segment from its
    	    		// first byte.
    	    		result = true;
    	    		return result;
    	    	} 
    	    	
	    		leftValue = (int)headerData[2] & 0xFF;
	    		rightValue = (int)headerData[3] & 0xFF;
	    		extensionLength = (leftValue << 8) | rightValue;          
	    		
	    		if (extensionLength > APP0_MAX_LENGTH)
	            {
	            	result = null;
	            	return result;
	            }	            
	            // Advance by the 2 marker bytes plus the length value, which already includes the
	            // two length bytes.
	            thumbnailHeaderOffset += 2 + extensionLength;
	            channel.position(thumbnailHeaderOffset);
    	    }
    	}
    	catch (Exception e)
    	{
    	}
    	finally
    	{
    		// This runs on every exit, including the returns above. Once the start position has
    		// been captured, the channel goes back to the last computed offset rather than staying
    		// wherever a failed read stopped.
    		if (thumbnailHeaderOffset >= 0)
    		{
    			try
    			{
    				channel.position(thumbnailHeaderOffset);
    			}
    			catch (Exception e)
    			{
    			}
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Write EXIF & JFIF header to output stream.
     * @param out Output stream instance.
     * @throws Exception
     */
    public static void writeExifJFIFHeader(OutputStream out) throws Exception
    {    	
        // Emit SOI marker
        out.write((byte)0xff);
        // Only the two-byte start-of-image marker is written here; no EXIF or JFIF segment bytes
        // follow from this method.
        out.write((byte)0xd8);
    }
    
    /**
     * Write thumbnail data.
     * @param out Output stream instance.
     * @param bitmapData JPEG bitmap data.
     * @throws Exception
     */
    public static void writeThumbnail(OutputStream out, byte[] bitmapData) throws Exception
    {
    	 // Write thumbnail...
		short assignLen = (short)(bitmapData.length + 8 - 20 + 4);
                    		
		// The length covers the 8 header bytes after the marker (2 length, 5 identifier, 1 code)
		// plus the payload, which is FF D8, the input minus its first 20 bytes, and FF D9. A
		// 5000-byte input gives 8 + 2 + 4980 + 2 = 4992.
		out.write(APP0_MSB);
		out.write(APP0_LSB);
		// The short cast keeps the low 16 bits and the masks split them into big-endian bytes, so
		// lengths up to 65535 encode correctly even though the short is negative above 32767.
		byte msb = (byte)((assignLen & 0xFF00) >> 8);
		out.write(msb);
		byte lsb = (byte)(assignLen & 0x00FF);
		out.write(lsb);
                    		
		out.write(APP0_IDENTIFIER_CODE);  		
		out.write(APP0_EXTENSION_CODE);
                    		
		// A new SOI stands in for the 20 skipped input bytes, so the payload again starts the way
		// a JPEG does.
		out.write((byte)0xff);
		out.write((byte)0xd8);
                    		
		out.write(bitmapData, 20, bitmapData.length - 20);
		                    		
		// Emit EOI marker
		out.write((byte)0xff);
		out.write((byte)0xd9);
    }
    
    /**
     * Write raw thumbnail data.
     * @param out Output stream instance.
     * @param jpegData JPEG bitmap data.
     * @throws Exception
     */
    public static void writeThumbnailRaw(OutputStream out, byte[] jpegData) throws Exception
    {
    	// Unlike writeThumbnail, the payload is written as given, so the length is the payload
    	// plus the 8 header bytes; getThumbnailRawData subtracts the same 8 to get exactly these
    	// bytes back.
    	short assignLen = (short)(jpegData.length + 8);
    	   		
		out.write(APP0_MSB);
		out.write(APP0_LSB);
		byte msb = (byte)((assignLen & 0xFF00) >> 8);
		out.write(msb);
		byte lsb = (byte)(assignLen & 0x00FF);
		out.write(lsb);
                        		
		out.write(APP0_IDENTIFIER_CODE);  		
		out.write(APP0_EXTENSION_CODE);		
		out.write(jpegData);                    		
    }
    
    /**
     * Skip thumbnail data.
     * @param in File input stream instance.
     */
    public static void skipThumbnailHeaderData(FileInputStream in)
    {
    	// Moves the stream past one thumbnail APP0 segment only when one starts at the current
    	// position. On any mismatch or exception the channel is rewound to where it started, so
    	// callers may call it without checking first.
    	FileChannel channel = in.getChannel();
    	long extensionHeaderOffset = -1;
    	
    	try
    	{
    		extensionHeaderOffset = channel.position();
    		
    		// Read extension.
    	        byte[] data = new byte[APPX_EXTENSION_HEADER_SIZE];
    	        // The 10 bytes are the marker (2), the length (2), the five-byte identifier and
    	        // the one-byte extension code, which is APPX_EXTENSION_HEADER_SIZE.
    	        in.read(data, 0, data.length);
    	        
    	        // Check has APP0 data or not.
    	        if (data[0] != APP0_MSB || data[1] != APP0_LSB)
    	        	return;
    	        
    	        // Reading Extension data size.
    	        int pos = 2;
        		int leftValue = (int)data[pos++] & 0xFF;
        		int rightValue = (int)data[pos++] & 0xFF;
        		int extensionDataLength = (leftValue << 8) | rightValue;
        		
    	        if (extensionDataLength > APP0_MAX_LENGTH)
    	        	return;
    	        
    	        // Check has 'JFXX' identify code
    	        boolean hasIdentifyCode = true;
    	        for (int i = 0; i < APP0_IDENTIFIER_CODE.length; ++i)
    	        {
    	        	if (data[pos + i] != APP0_IDENTIFIER_CODE[i])
    	        	{
    	        		hasIdentifyCode = false;
    	        		break;
    	        	}
    	        }
    	        
    	        if (!hasIdentifyCode)
    	        	return;
    	        
    	        // Extension code: 0x10
    	        if (data[pos + APP0_IDENTIFIER_CODE.length] != APP0_EXTENSION_CODE)
    	        	return;
    	        
    	        // The length counts everything after the marker, so the next segment begins 2 +
    	        // length bytes past the marker; a length of 1008 moves the channel 1010 bytes
    	        // ahead.
    	        extensionHeaderOffset += 2 + extensionDataLength;
    	        channel.position(extensionHeaderOffset);
    	        // Clearing the offset tells finally that the skip succeeded and must not be
    	        // undone.
    	        extensionHeaderOffset = -1;
    	}
    	catch (Exception e)
    	{
    	}
    	finally
    	{
    		// On every early return or exception the offset still holds the starting position, so
    		// this rewind leaves a failed check with no effect on the stream.
    		if (extensionHeaderOffset >= 0)
    		{
    			try
    			{
    				channel.position(extensionHeaderOffset);
    			}
    			catch (Exception e)
    			{
    			}
    		}
    	}
    }
    
    public static Bitmap getThumbnail(String filename)
    {
    	// Get raw thumbnail data.
    	byte[] jpegData = getThumbnailRawData(filename);
    	// Returns null when there is no thumbnail segment or when its bytes do not decode as an
    	// image.
    	if (jpegData != null)
		{
			return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, null);
		}
    	
    	return null;
    }
    
    public static byte[] getThumbnailRawData(String filename)
    {    	
    	FileInputStream inputStream = null;
    	   	    	    	    	
    	try
    	{    		    	    		
    		inputStream = new FileInputStream(filename);
    		// Only the fixed head is skipped, so the thumbnail must begin exactly at byte
    		// JPEG_HEADER_SIZE, which is where transformAnimatedImageToBound writes it; a file
    		// without a thumbnail there returns null.
    		inputStream.skip(JPEG_HEADER_SIZE);
    		
    		// Read thumbnail data.
	        byte[] data = new byte[APPX_EXTENSION_HEADER_SIZE];
	        inputStream.read(data, 0, data.length);
	        if (data[0] == APP0_MSB && data[1] == APP0_LSB)
	        {
		        // Reading Extension data size.
				int leftValue = (int)data[2] & 0xFF;
				int rightValue = (int)data[3] & 0xFF;
				int thumbnailDataLength = (leftValue << 8) | rightValue;				
				if (thumbnailDataLength > APP0_MAX_LENGTH)
					return null;
					    		        
		        // Check has thumbnail data or not.				
				for (int i = 0; i < APP0_IDENTIFIER_CODE.length; ++i)
				{
					if (data[4 + i] != APP0_IDENTIFIER_CODE[i])
						return null;
				}
				
				// Check thumbnail extension code.				
				if (data[4 + APP0_IDENTIFIER_CODE.length] != APP0_EXTENSION_CODE)
					return null;
				
				// Reading thumbnail data.
    	        byte[] thumbnailData = new byte[thumbnailDataLength - APP0_IDENTIFIER_CODE.length - 3];
    	        // The payload size is the length minus the 8 bytes of length field, identifier and
    	        // code, so a length of 1008 yields 1000 bytes.
    	        inputStream.read(thumbnailData);
    	        
    	        return thumbnailData;
	        }
    	}
    	catch (Exception e)
    	{
    		// A read error is reported and falls through to return null; finally closes the stream
    		// either way.
    		CoreApplication.trackException(e);
    	}
    	finally
    	{
    		if (inputStream != null)
    			try {inputStream.close();} catch (Exception e) {}
    	}
    	
    	return null;  
    }
    
    /**
     * Write animation data.
     * @param out Output stream instance.
     * @param effectData Current effect. 
     * @param drawDataList List of draw data.
     * @param gestureList List of drawing gesture data.
     * @param viewWidth View width.
     * @param viewHeight View height.
     * @throws Exception
     */
    public static void writeAnimationData(OutputStream out, EffectData effectData, ArrayList<BaseDrawData> drawDataList, ArrayList<GestureDrawData> gestureList, int viewWidth, int viewHeight) throws Exception
    {    
    	// Builds one AnimationData message from the editor state, serializes it and writes it as
    	// an APP1 segment. The caller must place it after the head and the optional thumbnail, or
    	// the readers will not find it.
    	ConnectAnimatedImage.AnimationData.Builder animationDataBuilder = ConnectAnimatedImage.AnimationData.newBuilder();
    	
    	// Effect fields are stored only for a positive effect id. A parameter value that is
    	// neither Integer nor Float keeps just its name, and getAnimationData turns it back into a
    	// null value.
    	if (effectData.mId > 0)
    	{
    		animationDataBuilder.setEffectId(effectData.mId);
    		
    		if (effectData.mParameters != null && !effectData.mParameters.isEmpty())    		
	    	{    			
		    	for (OpenGLEffect.EffectParameter param : effectData.mParameters)
		    	{
		    		ConnectAnimatedImage.EffectParameter.Builder effectParamBuilder = ConnectAnimatedImage.EffectParameter.newBuilder();
		    		effectParamBuilder.setName(param.mName);
		    		
		    		if (param.mValue instanceof Integer)
		    			effectParamBuilder.setIntValue((Integer)param.mValue);
		    		else if (param.mValue instanceof Float)
		    			effectParamBuilder.setFloatValue((Float)param.mValue);
		    		
		    		animationDataBuilder.addEffectParameters(effectParamBuilder);
		    	}
	    	}
    	}
    	    	    	    	
    	// Each entry stores its index in drawDataList as its position; getAnimationData inserts
    	// entries by these positions, so ascending positions from 0 rebuild the list order.
    	for (int i = 0; i < drawDataList.size(); ++i)
    	{
    		BaseDrawData drawData = drawDataList.get(i);
    		if (drawData instanceof StickerDrawData)
    		{
    			StickerDrawData stickerDrawData = (StickerDrawData)drawData;    		
        		
    			ConnectAnimatedImage.StickerData.Builder stickerDataBuilder = ConnectAnimatedImage.StickerData.newBuilder();    		
        		stickerDataBuilder.setPosition(i);
        		stickerDataBuilder.setName(stickerDrawData.mName);    		
        		// Any drawable that is not a BitmapDrawable is flagged, so the reader loads it as
        		// a vector drawable instead of decoding a bitmap.
        		stickerDataBuilder.setIsDrawable(!(stickerDrawData.mImageDrawable instanceof BitmapDrawable));        		
        		stickerDataBuilder.setAngle(stickerDrawData.mAngle);    		    		
        		stickerDataBuilder.setLeft(stickerDrawData.mBoundRect.left);
        		stickerDataBuilder.setTop(stickerDrawData.mBoundRect.top);
        		stickerDataBuilder.setRight(stickerDrawData.mBoundRect.right);
        		stickerDataBuilder.setBottom(stickerDrawData.mBoundRect.bottom);
        		stickerDataBuilder.setAnimationId(stickerDrawData.mAnimationData.mId);
        		stickerDataBuilder.setAnimationMaskId(stickerDrawData.mAnimationData.mMask);
        		stickerDataBuilder.setAnimationRepeatCount(stickerDrawData.mAnimationData.mRepeatCount);
        		animationDataBuilder.addStickerData(stickerDataBuilder);
    		}
    		else if (drawData instanceof TextDrawData)
    		{
    			// A text item is also stored as a sticker entry with the text as its name, plus a
    			// TextData with the same position; the reader tells the two kinds apart by that
    			// position.
    			TextDrawData textDrawData = (TextDrawData)drawData;    		
        		
    			ConnectAnimatedImage.StickerData.Builder stickerDataBuilder = ConnectAnimatedImage.StickerData.newBuilder();    		
        		stickerDataBuilder.setPosition(i);
        		stickerDataBuilder.setName(textDrawData.mText);    		
        		stickerDataBuilder.setIsDrawable(false);        		
        		stickerDataBuilder.setAngle(textDrawData.mAngle);    		    		
        		stickerDataBuilder.setLeft(textDrawData.mBoundRect.left);
        		stickerDataBuilder.setTop(textDrawData.mBoundRect.top);
        		stickerDataBuilder.setRight(textDrawData.mBoundRect.right);
        		stickerDataBuilder.setBottom(textDrawData.mBoundRect.bottom);
        		stickerDataBuilder.setAnimationId(textDrawData.mAnimationData.mId);
        		stickerDataBuilder.setAnimationMaskId(textDrawData.mAnimationData.mMask);
        		stickerDataBuilder.setAnimationRepeatCount(textDrawData.mAnimationData.mRepeatCount);
        		animationDataBuilder.addStickerData(stickerDataBuilder);
        		
        		ConnectAnimatedImage.TextData.Builder textDataBuilder = ConnectAnimatedImage.TextData.newBuilder();
        		textDataBuilder.setPosition(i);
        		textDataBuilder.setStyle(textDrawData.mStyle);
        		textDataBuilder.setSize(textDrawData.mPaint.getTextSize());
        		textDataBuilder.setColor(textDrawData.mPaint.getColor());
        		// The message holds a single TextData, so with several text items only the last
        		// one's position, style, size and color remain.
        		animationDataBuilder.setTextData(textDataBuilder);
    		}
    	}
    	    	
    	// Gestures and their path points are numbered by list index the same way, and the reader
    	// inserts them at those indexes.
    	for (int i = 0; i < gestureList.size(); ++i)
    	{
    		GestureDrawData gestureData = gestureList.get(i);
    		ConnectAnimatedImage.GestureData.Builder gestureDataBuilder = ConnectAnimatedImage.GestureData.newBuilder();
    		gestureDataBuilder.setPosition(i);
    		gestureDataBuilder.setStartX(gestureData.mStartPt.x);
    		gestureDataBuilder.setStartY(gestureData.mStartPt.y);
    		gestureDataBuilder.setStrokeWidth(gestureData.mPaint.getStrokeWidth());
    		gestureDataBuilder.setStrokeColor(gestureData.mPaint.getColor());
    		
    		for (int j = 0; j < gestureData.mPoints.size(); ++j)
    		{
    			PointF pt = gestureData.mPoints.get(j);
    			
    			ConnectAnimatedImage.GestureData.PathData.Builder pathDataBuilder = ConnectAnimatedImage.GestureData.PathData.newBuilder();
    			pathDataBuilder.setPosition(j);
    			pathDataBuilder.setX(pt.x);
    			pathDataBuilder.setY(pt.y);
    			gestureDataBuilder.addPathData(pathDataBuilder);
    		}
    		
    		animationDataBuilder.addGestureData(gestureDataBuilder);
    	}
    	
    	// The version and view size let a reader rescale coordinates relative to the view they
    	// were recorded in.
    	animationDataBuilder.setVersion(ANIMATION_VERSION_1);
    	animationDataBuilder.setViewWidth(viewWidth);
    	animationDataBuilder.setViewHeight(viewHeight);
    	
    	ConnectAnimatedImage.AnimationData animData = animationDataBuilder.build();
    	
        ByteArrayOutputStream bytebuff = null;        
        try 
        {
        	bytebuff = new ByteArrayOutputStream();
        	animData.writeTo(bytebuff);
        	byte[] animationData = bytebuff.toByteArray();
        	
        	// The length is the payload plus 8: 2 length bytes, 5 identifier bytes and 1 extension
        	// code, which matches the 8 that getAnimationData subtracts.
        	short assignLen = (short)(animationData.length + (2 * 3) + 2);
    		
    		out.write(APP1_MSB);
    		out.write(APP1_LSB);
    		byte msb = (byte)((assignLen & 0xFF00) >> 8);
    		out.write(msb);
    		byte lsb = (byte)(assignLen & 0x00FF);
    		out.write(lsb);
    		    		
    		out.write(APP1_IDENTIFIER_CODE);
    		out.write(APP1_EXTENSION_CODE);
    		out.write(animationData);    	       
        }
        finally
        {
            if(bytebuff != null)
            	bytebuff.close();
        }   
    }
    
    /**
     * Skip animation data.
     * @param in File input stream instance.
     */
    public static void skipAnimationHeaderData(FileInputStream in)
    {    	
    	// Same contract as skipThumbnailHeaderData but for the APP1 animation segment: on success
    	// the channel sits just past the segment, otherwise it returns to its starting position.
    	FileChannel channel = in.getChannel();
    	long extensionHeaderOffset = -1;
    	            	
    	try
    	{
    		extensionHeaderOffset = channel.position();
    		
    		// Read extension.
    	        byte[] data = new byte[APPX_EXTENSION_HEADER_SIZE];
    	        in.read(data, 0, data.length);
    	        
    	        // Check has APP1 data or not.
    	        if (data[0] != APP1_MSB || data[1] != APP1_LSB)
    	        	return;
    	        
    	        // Reading Extension data size.
    	        int pos = 2;
        		int leftValue = (int)data[pos++] & 0xFF;
        		int rightValue = (int)data[pos++] & 0xFF;
        		int extensionDataLength = (leftValue << 8) | rightValue;
        		
    	        if (extensionDataLength > APP1_MAX_LENGTH)
    	        	return;
    	        
    	        // Check has 'caix' identify code
    	        boolean hasIdentifyCode = true;
    	        for (int i = 0; i < APP1_IDENTIFIER_CODE.length; ++i)
    	        {
    	        	if (data[pos + i] != APP1_IDENTIFIER_CODE[i])
    	        	{
    	        		hasIdentifyCode = false;
    	        		break;
    	        	}
    	        }
    	        
    	        if (!hasIdentifyCode)
    	        	return;
    	        
    	        // Animation code: 0x00
    	        if (data[pos + APP1_IDENTIFIER_CODE.length] != APP1_EXTENSION_CODE)
    	        	return;
    	        
    	        // A length of 408 moves the channel 410 bytes past the marker.
    	        extensionHeaderOffset += 2 + extensionDataLength;
    	        channel.position(extensionHeaderOffset);
    	        extensionHeaderOffset = -1;
    	}
    	catch (Exception e)
    	{
    	}
    	finally
    	{
    		if (extensionHeaderOffset >= 0)
    		{
    			try
    			{
    				channel.position(extensionHeaderOffset);
    			}
    			catch (Exception e)
    			{
    			}
    		}    		
    	}
    }
    
    public static boolean hasAnimatedData(String filename)
    {
    	// Only the segment header is checked here and the payload is not parsed, so true means the
    	// header matched, not that the message is readable.
    	boolean result = false;		
		FileInputStream in = null;
							
		try
		{												
			in = new FileInputStream(filename);
			in.skip(JPEG_HEADER_SIZE);
			// The thumbnail skip does nothing when no thumbnail follows the head, so the APP1
			// check runs at the right place in both layouts.
			skipThumbnailHeaderData(in);
						
			byte[] data = new byte[2];
			in.read(data, 0, data.length);
			// FF E1 is also the EXIF marker value, so the identifier check below is what tells the
			// animation segment apart.
			if (data[0] != APP1_MSB || data[1] != APP1_LSB)
			{
				result = false;
				return result;				
			}
			in.read(data, 0, data.length);
			
			int pos = 0;
			int leftValue = (int)data[pos++] & 0xFF;
			int rightValue = (int)data[pos] & 0xFF;
			int assignupLength = (leftValue << 8) | rightValue;
			if (assignupLength > APP1_MAX_LENGTH)
			{
				result = false;
				return result;
			}
												     			    
			byte[] identifyData = new byte[APP1_IDENTIFIER_CODE.length];
			in.read(identifyData);			
			// 1st: check extension identifier.
			for (int i = 0; i < APP1_IDENTIFIER_CODE.length; ++i)
			{
				if (identifyData[i] != APP1_IDENTIFIER_CODE[i])
				{
					result = false;
					return result;
				}
			}						
			
			// 2nd: check extension code.
			in.read(data, 0, 1);
			
			byte extensionCode = data[0];			
			// Any exception leaves result false, and finally closes the stream.
			if (extensionCode == APP1_EXTENSION_CODE)
				result = true;						
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (in != null)
				try {in.close();} catch (Exception o_O) {}
		}
		
		return result;
    }
    
    /**
     * Get animation data.

     * @param filename Animation file name.
     * @param typeface Analyze text font.
     * @param effectData Effect data.
     * @param drawDataList Animation/sticker/text data.
     * @return True if the animation segment was found and parsed.
     */
    public static boolean getAnimationData(String filename, Typeface typeface, EffectData effectData, ArrayList<BaseDrawData> drawDataList, ArrayList<GestureDrawData> gestureList)
    {
		// Passes null view dimensions, so the stored view size is not reported to the caller.
		return getAnimationData(filename, typeface, effectData, drawDataList, gestureList, null);
    }
    
    /**
     * Get animation data.
     * @param filename Animation file name.
     * @param typeface Analyze text font.
     * @param effectData Effect data.
     * @param drawDataList Animation/sticker/text data.
     * @param gestureList Drawing gesture data.
     * @param viewDimens Information view dimension when created animation data.
     * @return True if the animation segment was found and parsed.
     */
    public static boolean getAnimationData(String filename, Typeface typeface, EffectData effectData, ArrayList<BaseDrawData> drawDataList, ArrayList<GestureDrawData> gestureList, int[] viewDimens)
    {
    	// The package name is needed to look up sticker images by their stored resource name.
    	String packageName = JeeOPlusApplication.getInstance().getPackageName();
    	    	
		boolean result = false;		
		FileInputStream in = null;
	    byte[] animationData;
						
		try
		{												
			in = new FileInputStream(filename);
			// This is the same walk as hasAnimatedData: skip the head, skip an optional thumbnail,
			// then expect the APP1 header.
			in.skip(JPEG_HEADER_SIZE);
			skipThumbnailHeaderData(in);
						
			byte[] data = new byte[2];
			in.read(data, 0, data.length);
			if (data[0] != APP1_MSB || data[1] != APP1_LSB)
			{
				result = false;
				return result;				
			}
			in.read(data, 0, data.length);
			
			int pos = 0;
			int leftValue = (int)data[pos++] & 0xFF;
			int rightValue = (int)data[pos] & 0xFF;
			int assignupLength = (leftValue << 8) | rightValue;
			// Subtracting 8 (length bytes, identifier and code) leaves the payload size, so a
			// stored length of 408 means 400 message bytes.
			assignupLength -= 8;
			if (assignupLength > APP1_MAX_LENGTH)
			{
				result = false;
				return result;
			}
												     			    
			byte[] identifyData = new byte[APP1_IDENTIFIER_CODE.length];
			in.read(identifyData);			
			for (int i = 0; i < APP1_IDENTIFIER_CODE.length; ++i)
			{
				if (identifyData[i] != APP1_IDENTIFIER_CODE[i])
				{
					result = false;
					return result;
				}
			}						
			
			in.read(data, 0, 1);
			byte extensionCode = data[0];
			if (extensionCode != APP1_EXTENSION_CODE)
			{
				result = false;
				return result;
			}
						
			animationData = new byte[assignupLength];			
	        in.read(animationData);        
	        
	        // parseFrom throws on malformed bytes; the catch below handles that and the method
	        // returns false.
	        ConnectAnimatedImage.AnimationData animationDataList = ConnectAnimatedImage.AnimationData.parseFrom(animationData);
	        
	        // A message with a version below 1 is accepted and the method returns true, but none
	        // of the outputs are filled.
	        if (animationDataList.getVersion() >= ANIMATION_VERSION_1)
	        {
	        	// viewDimens is filled only when the caller passes a two-element array and both
	        	// sizes were stored; otherwise it keeps its old values, and a fresh int[2] stays
	        	// zero, which transformAnimatedImageToBound treats as unknown.
	        	if (viewDimens != null && viewDimens.length == 2 && animationDataList.hasViewWidth() && animationDataList.hasViewHeight())
	        	{	        		
	        		viewDimens[0] = animationDataList.getViewWidth();
	        		viewDimens[1] = animationDataList.getViewHeight();
	        	}
	        		    	
		    	if (animationDataList.hasEffectId())
				{
	        		effectData.mId = animationDataList.getEffectId();
	        		if (animationDataList.getEffectParametersCount() > 0)
	        		{
		        		// Replaces any parameter list already on effectData.
		        		effectData.mParameters = new ArrayList<>();
		        		
		        		OpenGLEffect.EffectParameter localEffectParam; 
		        		for (ConnectAnimatedImage.EffectParameter param: animationDataList.getEffectParametersList())
		        		{
		        			if (param.hasIntValue())
		        				localEffectParam = new OpenGLEffect.EffectParameter(param.getName(), param.getIntValue());
		        			else if (param.hasFloatValue())
		        				localEffectParam = new OpenGLEffect.EffectParameter(param.getName(), param.getFloatValue());
		        			else
		        				localEffectParam = new OpenGLEffect.EffectParameter(param.getName(), null);
		        			
		        			effectData.mParameters.add(localEffectParam);
		        		}
	        		}
				}
		    	
		    	// -1 never matches a stored position, so without TextData every entry is treated
		    	// as a sticker.
		    	int textPosition = -1;
		    	if (animationDataList.hasTextData())
				{
					ConnectAnimatedImage.TextData textData = animationDataList.getTextData();
					textPosition = textData.getPosition();
				}
		    	
		    	for (ConnectAnimatedImage.StickerData stickerData: animationDataList.getStickerDataList())
		    	{	    			
		    		RectF boundRect = new RectF(stickerData.getLeft(), stickerData.getTop(), stickerData.getRight(), stickerData.getBottom());
		    		AnimationData animationData2 = new AnimationData(stickerData.getAnimationId(), stickerData.getAnimationMaskId(), stickerData.getAnimationRepeatCount());
		    		
		    		// The entry whose position equals the text position becomes a text item; every
		    		// other entry is resolved as a drawable resource by its name.
		    		if (stickerData.getPosition() != textPosition)
		    		{
		    			// An unknown name gives resource id 0; a load below that returns null
		    			// makes the method return false.
		    			int resId = JeeOPlusApplication.getInstance().getResources().getIdentifier(stickerData.getName(), "drawable", packageName);		    				    		
		    			Drawable imageDrawable;		    		
		    			
		    			if (stickerData.getIsDrawable())
		    			{
		    				imageDrawable = JeeOPlusBackCompat.getVectorDrawable(JeeOPlusApplication.getInstance().getResources(), resId);
		    				if (imageDrawable == null)
		    				{
		    					result = false;
		    					return result;
		    				}
		    			}
		    			else
		    			{
		    				Bitmap image = BitmapFactory.decodeResource(JeeOPlusApplication.getInstance().getResources(), resId);
		    				if (image == null)
		    				{
		    					result = false;
		    					return result;
		    				}
		    				
		    		        BitmapDrawable bitmapDrawable = new BitmapDrawable(image);
		    		        
		    		        Paint paint = bitmapDrawable.getPaint();
		    		        if (paint == null)
		    		        {
		    		        	result = false;
		    		        	return result;
		    		        }
		    		        
		    		        // Anti-aliasing, filtering and dithering smooth the bitmap when it is
		    		        // drawn scaled and rotated.
		    		        paint.setAntiAlias(true);
		    		        paint.setFilterBitmap(true);
		    		        paint.setDither(true);		    		        
		    		        
		    		        imageDrawable = bitmapDrawable;
		    			}
		    			
		    			// Adding at an index requires the position to be at most the current size,
		    			// so entries must arrive in ascending position order. Otherwise an
		    			// IndexOutOfBoundsException reaches the catch, the method returns false,
		    			// and the items already added stay in the list.
		    			drawDataList.add(stickerData.getPosition(), new StickerDrawData(stickerData.getName(), resId, imageDrawable, boundRect, stickerData.getAngle(), animationData2));
		    		}
		    		else
		    		{		    			
		    			ConnectAnimatedImage.TextData textData = animationDataList.getTextData();
		    			// The text is rebuilt with the caller's typeface, which may be null, and
		    			// with the stored size and color; the locale call is limited to API 17 and
		    			// up, where setTextLocale exists.
		    			Paint paint = new Paint();
		    	        paint.setAntiAlias(true);
		    	        paint.setStyle(Paint.Style.FILL);
		    	        paint.setTextSize(textData.getSize());
		    	        paint.setTypeface(typeface);
		    	        paint.setColor(textData.getColor());
		    	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		    	        	paint.setTextLocale(JeeOPlusLocaleHelper.getLocale());
		    	        
		    			drawDataList.add(stickerData.getPosition(), new TextDrawData(paint, stickerData.getName(), boundRect, stickerData.getAngle(), (byte)textData.getStyle(), true, animationData2));		    			
		    		}	    			
		    	}
		    	
		    	for (int i = 0; i < animationDataList.getGestureDataList().size(); ++i)
		    	{
		    		ConnectAnimatedImage.GestureData gestureData = animationDataList.getGestureDataList().get(i);
		    		GestureDrawData gestureDrawData = new GestureDrawData(gestureData.getStartX(), gestureData.getStartY(), gestureData.getStrokeColor());
		    		
		    		ArrayList<PointF> pathList = new ArrayList<>();
		    		for (int j = 0; j < gestureData.getPathDataList().size(); ++j)
		    		{
		    			ConnectAnimatedImage.GestureData.PathData pathData = gestureData.getPathDataList().get(j);
		    			// Path points and gestures are inserted by their stored positions, so the
		    			// same ascending-order rule as for stickers applies.
		    			pathList.add(pathData.getPosition(), new PointF(pathData.getX(), pathData.getY()));
		    		}
		    		
		    		// The constructor sets the start point and color; lineTo then receives the
		    		// whole rebuilt point list.
		    		gestureDrawData.lineTo(pathList);
		    		gestureList.add(gestureData.getPosition(), gestureDrawData);
		    	}
	        }
	        
			// This line is reached after parsing even when the version check skipped all decoding.
			result = true;
		}
		catch (Exception e)
		{
			// The exception is only logged; the lists may be partly filled when this returns
			// false.
			CoreApplication.trackException(e);
		}
		finally
		{
			if (in != null)
				try {in.close();} catch (Exception o_O) {}
		}
		
		return result;
    }
    
    /**
     * Transform EXIF animated image to current display.
     * @param imagePath Input animated image path.
     * @return Result.
     */
    public static boolean transformAnimatedImageToCurrentDisplay(String imagePath)
    {
    	// Before API 17 getRealMetrics is not available, so the activity size saved in preferences
    	// is used instead.
    	int screenWidth;
    	int screenHeight;
    	
    	// Get screen size.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			screenWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
			screenHeight = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);
		}
		else
		{
			WindowManager wm = (WindowManager)JeeOPlusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);				
    		Display display = wm.getDefaultDisplay();
    		    		
    		DisplayMetrics realMetrics = new DisplayMetrics();
    		display.getRealMetrics(realMetrics);
    		    		
    		DisplayMetrics sizeMetrics = new DisplayMetrics();    		
    		display.getMetrics(sizeMetrics);
    		
    		// Real metrics smaller than reported metrics: use the stored activity size.
    		if (realMetrics.widthPixels < sizeMetrics.widthPixels && realMetrics.heightPixels < sizeMetrics.heightPixels)
    		{
    			screenWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
    			screenHeight = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);
    		}
    		else
    		{
    			screenWidth = realMetrics.widthPixels;
        		screenHeight = realMetrics.heightPixels;
    		}
		}
    	
    	// The chosen size is passed on, and transformAnimatedImageToBound also stores it as the
    	// animation's view size.
    	return transformAnimatedImageToBound(imagePath, screenWidth, screenHeight);
    }
    
    /**
     * Transform EXIF animated image to bound.
     * @param imagePath Input animated image path.
     * @param boundWidth Bound width (pixels). Must be right to left/top to down.
     * @param boundHeight Bound height (pixels).
     */
    public static boolean transformAnimatedImageToBound(String imagePath, int boundWidth, int boundHeight)
    {
    	// Rewrites the file in place. It returns true when nothing needed changing, when only the
    	// picture was rescaled, or after a full rewrite, and false only when the rewrite throws.
    	boolean result = false;
    	
    	// Get input jpeg image width, height.
        BitmapFactory.Options options = JeeOPlusHelper.getBitmapInfo(imagePath);
        
        // Input image landscape or portrait?
        boolean isPortraitImage = options.outWidth < options.outHeight;
        
        // For landscape images the bound is swapped, so its long side limits the image's long
        // side: a 720x1280 bound with a 2000x1000 image gives fixWidth 1280 and fixHeight 720.
        int fixWidth = isPortraitImage ? boundWidth : boundHeight;
        int fixHeight = isPortraitImage ? boundHeight : boundWidth;
         
        // An image that is already smaller than the bound in both dimensions is left untouched.
        if (options.outWidth < fixWidth && options.outHeight < fixHeight)
        {
        	result = true;
        	return result;
        }             
        else
        {
        	// A square image uses the bound width for both sides.
        	if (options.outWidth == options.outHeight)
        	{
        		fixWidth = boundWidth;
        		fixHeight = boundWidth;
        	}
        	
        	Bitmap fixBitmap = CoreHelper.createScaledBitmap(imagePath, fixWidth, fixHeight);
        	int fixBitmapWidth = fixBitmap.getWidth();
        	int fixBitmapHeight = fixBitmap.getHeight();
        	
        	// Scales the helper's result to exactly fixWidth wide while keeping its aspect ratio.
        	// The height is clamped to fixHeight only when the helper already returned fixWidth: a
        	// 720x1440 result with fixHeight 1280 gives ratio 1 and height 1280.
        	float scaleRatio = (float) fixWidth / fixBitmapWidth;
        	int scaleHeight = (int) (scaleRatio * fixBitmapHeight);
            if (fixWidth == fixBitmapWidth)
            {
            	if (scaleHeight > fixHeight)
            	{
            		scaleHeight = fixHeight;
            	}
            }
            
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(fixBitmap, fixWidth, scaleHeight, false);
            
            float xRatio;
            float yRatio;
            // The ratios map original image pixels to the new size. For landscape images the axes
            // are swapped, matching the 90-degree rotated frame in which createScaledBitmap draws
            // the overlays.
            if (isPortraitImage)
            {
            	xRatio = (float)fixWidth / options.outWidth;
            	yRatio = (float)scaleHeight / options.outHeight;
            }
            else
            {
            	xRatio = (float)scaleHeight / options.outHeight;
            	yRatio = (float)fixWidth / options.outWidth;
            }
            
            // The intermediate bitmap is no longer needed once scaledBitmap exists.
            fixBitmap.recycle();
            
        	// Get animated data.
        	byte[] thumbnailData = getThumbnailRawData(imagePath);
        	
        	// The thumbnail was read above and the animation data is read next, both before the
        	// FileOutputStream below truncates the file.
        	EffectData effectData = new EffectData();
		    ArrayList<BaseDrawData> drawDataList = new ArrayList<BaseDrawData>();
		       
		    ArrayList<GestureDrawData> gestureList = new ArrayList<>();
		    
		    int[] viewDimen = new int[2];
		    
		    // A file without a readable animation segment is simply overwritten with the scaled
		    // picture.
		    if (!getAnimationData(imagePath, null, effectData, drawDataList, gestureList, viewDimen))
		    {
		    	// No animation data: store the scaled image only.
		    	JeeOPlusHelper.saveBitmap(scaledBitmap, imagePath);
		    	scaledBitmap.recycle();
		    	result = true;
		    	return result;
		    }
		    
		    // Scale relative to the view the animation was created in, if known.
		    if (viewDimen[0] != 0 && viewDimen[1] != 0)
		    {
		    	// When the stored view size is known, coordinates are scaled from that view
		    	// instead of from the image: a 1080x1920 view mapped to a portrait 720x1280 result
		    	// gives a ratio of about 0.667 on both axes.
		    	if (isPortraitImage)
                {
                	xRatio = (float)fixWidth / viewDimen[0];
                	yRatio = (float)scaleHeight / viewDimen[1];
                }
                else
                {
                	xRatio = (float)scaleHeight / viewDimen[0];
                	yRatio = (float)fixWidth / viewDimen[1];
                }
		    }
		    
            ByteArrayOutputStream jpegStream = null;
            FileOutputStream outputStream = null;
             
            try 
            {
	            jpegStream = new ByteArrayOutputStream();
	            
            	// Quality 100 keeps recompression loss as low as possible; the rest of the file is
            	// built from these bytes.
            	scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream);
            	
            	byte[] jpegdata = jpegStream.toByteArray();
            	
            	// Recycle memory.
            	scaledBitmap.recycle();
            	scaledBitmap = null;
            	
            	if (jpegStream != null)
            		jpegStream.close();
            	
            	outputStream = new FileOutputStream(imagePath);
            	// The order written here is the first JPEG_HEADER_SIZE bytes of the new JPEG, the
            	// thumbnail if one existed, the rescaled animation segment, then the remaining
            	// JPEG bytes. Every reader in this class expects exactly this order.
            	outputStream.write(jpegdata, 0, AnimationFileHelper.JPEG_HEADER_SIZE);
            	
            	// Write thumbnail.            	
            	if (thumbnailData != null)
	        	{
            		AnimationFileHelper.writeThumbnailRaw(outputStream, thumbnailData);
	        	}
            	
            	// Scaling changes the parsed items in place before they are serialized again.
            	scaleAnimationData(xRatio, yRatio, drawDataList, gestureList);
            	// The bound size is recorded as the new view size, so a later transform scales
            	// from this bound.
            	AnimationFileHelper.writeAnimationData(outputStream, effectData, drawDataList, gestureList, boundWidth, boundHeight);
            	
            	outputStream.write(jpegdata, AnimationFileHelper.JPEG_HEADER_SIZE, jpegdata.length - AnimationFileHelper.JPEG_HEADER_SIZE);
            	
            	outputStream.close();
            	
            	result = true;
            }
            catch (Exception e)
            {
            	CoreApplication.trackException(e);
            }
            finally
            {
            	// scaledBitmap is set to null after its normal recycle, so this only frees it when
            	// compression threw first.
            	if (scaledBitmap != null)
            		scaledBitmap.recycle();
            	
                if (outputStream != null)
                	try {outputStream.close();} catch (Exception e) {}
            }
        }
        
        return result;
    }
    
    public static ScaleBitmapInfo createScaledBitmap(String filename, int photoSize)
	{
    	// The screen size is chosen the same way as in transformAnimatedImageToCurrentDisplay.
    	int ScreenWidth;
    	int ScreenHeight;
    	
    	// Get screen size.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			ScreenWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
			ScreenHeight = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);
		}
		else
		{
			WindowManager wm = (WindowManager)JeeOPlusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);				
    		Display display = wm.getDefaultDisplay();
    		    		
    		DisplayMetrics realMetrics = new DisplayMetrics();
    		display.getRealMetrics(realMetrics);
    		    		
    		DisplayMetrics sizeMetrics = new DisplayMetrics();    		
    		display.getMetrics(sizeMetrics);
    		
    		// Real metrics smaller than reported metrics: use the stored activity size.
    		if (realMetrics.widthPixels < sizeMetrics.widthPixels && realMetrics.heightPixels < sizeMetrics.heightPixels)
    		{
    			ScreenWidth = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_WIDTH);
    			ScreenHeight = JeeOPlusPreferences.getInt(JeeOPlusPreferences.ACTIVITY_HEIGHT);
    		}
    		else
    		{
    			ScreenWidth = realMetrics.widthPixels;
    			ScreenHeight = realMetrics.heightPixels;
    		}
		}
    	    	
    	EffectData effectData = new EffectData();    	
    	ArrayList<GestureDrawData> gestureList = new ArrayList<GestureDrawData>();
		ArrayList<BaseDrawData> drawDataList = new ArrayList<BaseDrawData>();
    	
		float xRatio;
    	float yRatio;
    	
		BitmapFactory.Options options = JeeOPlusHelper.getBitmapInfo(filename);
		
        // Landscape means strictly wider than tall; square images take the portrait path.
        boolean isLandscape = options.outWidth > options.outHeight;
        
        // A requested size wider than the source is reduced to the source width, so the picture is
        // never enlarged.
        if (options.outWidth < photoSize)
        	photoSize = options.outWidth;
        
        int fixWidth = 0;
        int fixHeight = 0;
        // The fix sizes are the screen-limited source size in the portrait frame: a landscape
        // source has its dimensions swapped before the screen caps them.
        if(isLandscape)
        {
        	fixWidth = (options.outHeight < ScreenWidth) ? options.outHeight : ScreenWidth;
        	fixHeight = (options.outWidth < ScreenHeight) ? options.outWidth : ScreenHeight;
        }
        else
        {
        	fixWidth = (options.outWidth < ScreenWidth) ? options.outWidth : ScreenWidth;
        	fixHeight = (options.outHeight < ScreenHeight) ? options.outHeight : ScreenHeight;
        }
        
        // The output keeps the source aspect ratio: a 1920x1080 source with photoSize 540 gives
        // scaleHeight (int)(0.5625 * 540) = 303.
        float scaleRatio = (float) options.outHeight / options.outWidth;
    	int scaleHeight = (int)(scaleRatio * photoSize);
    	
        int fixBitmapWidth = isLandscape ? scaleHeight : photoSize;
        int fixBitmapHeight = isLandscape ? photoSize : scaleHeight;
    	
    	// The ratios map coordinates from the fix frame to the output bitmap. A portrait 1080x1920
    	// source on a 1080x1920 screen with photoSize 540 gives an output of 540x960 and ratios of
    	// 0.5 and 0.5.
    	xRatio = (float)fixBitmapWidth / fixWidth;
    	yRatio = (float)fixBitmapHeight / fixHeight;
    	    	
        Bitmap scaledFixBitmap = CoreHelper.createScaledBitmap(null, filename, photoSize, scaleHeight);
        if(scaledFixBitmap == null)
        	return null;
        
        // The helper's result is forced to exactly photoSize by scaleHeight.
        scaledFixBitmap = Bitmap.createScaledBitmap(scaledFixBitmap, photoSize, scaleHeight, false);
    	
        if(scaledFixBitmap == null)
        	return null;
        
        // Get animated data.
        getAnimationData(filename, Typeface.SANS_SERIF, effectData, drawDataList, gestureList);
        
        // The read result is ignored; with no animation data the lists stay empty and only the
        // picture is drawn.
        scaleAnimationData(xRatio, yRatio, drawDataList, gestureList);
                        
    	// When the effect bitmap cannot be produced, the unfiltered picture is kept.
    	if (effectData.mId > 0)
    	{
    		Bitmap effectBitmap = EffectsFragment.getEffectBitmap(scaledFixBitmap, effectData.mId, effectData.mParameters);
    		if (effectBitmap != null)
    			scaledFixBitmap = effectBitmap;
    	}
    	
    	// The canvas is in the portrait frame. A 540x303 landscape picture goes into a 303x540
    	// canvas: after the rotate and translate, source corner (0,0) lands at (303,0) and corner
    	// (540,303) lands at (0,540).
    	Bitmap outBitmap = Bitmap.createBitmap(fixBitmapWidth, fixBitmapHeight, Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(outBitmap);        
        if(isLandscape)
        {
            canvas.save();
            canvas.rotate(90);
            canvas.translate(0, -fixBitmapWidth);
            canvas.drawBitmap(scaledFixBitmap, 0, 0, null);
            canvas.restore();
        }
        else
        {
        	canvas.drawBitmap(scaledFixBitmap, 0, 0, null);
        }
        
        scaledFixBitmap.recycle();
        
        // Gestures are drawn first, so stickers and text appear on top of them.
        for (GestureDrawData data: gestureList)
        {
        	data.draw(canvas);
        }
        
        for (BaseDrawData data: drawDataList)
        	data.draw(canvas);
        
        // Rotating back by -90 degrees returns a landscape result in the source orientation.
        if(isLandscape)
        {
            Matrix matrix = new Matrix();
            matrix.setRotate(-90);
            scaledFixBitmap = Bitmap.createBitmap(outBitmap, 0, 0, outBitmap.getWidth(), outBitmap.getHeight(), matrix, false);
            
            outBitmap.recycle();
        }
        else
        {
        	scaledFixBitmap = outBitmap;
        }
        
        if (scaledFixBitmap == null)
        	return null;
        
		// The flag comes from hasAnimation and only reports whether any overlay item has an
		// animation id.
		return new ScaleBitmapInfo(scaledFixBitmap, hasAnimation(drawDataList));
	}
    
    private static void scaleAnimationData(float xRatio, float yRatio, ArrayList<BaseDrawData> drawDataList, ArrayList<GestureDrawData> gestureList)
    {
    	// Scale positions and text sizes by the given ratios.
    	TextDrawData localTextDrawData;
		// Bound rectangles are multiplied in place, so the caller's items are changed.
		for (BaseDrawData data: drawDataList)
    	{
    		data.mBoundRect.left *= xRatio;
    		data.mBoundRect.top *= yRatio;
    		data.mBoundRect.right *= xRatio;
    		data.mBoundRect.bottom *= yRatio;
    		if (data instanceof TextDrawData)
    		{
    			localTextDrawData = (TextDrawData)data;
    			// Text size follows the horizontal ratio unless that ratio is exactly 1, in which
    			// case it follows the vertical ratio.
    			if (xRatio != 1)
    				localTextDrawData.mPaint.setTextSize(localTextDrawData.mPaint.getTextSize() * xRatio);
    			else
    				localTextDrawData.mPaint.setTextSize(localTextDrawData.mPaint.getTextSize() * yRatio);
    		}
    	}
    	
    	// The start point and every path point are scaled on both axes.
    	for (GestureDrawData data: gestureList)
    	{
    		data.mStartPt.x *= xRatio;
    		data.mStartPt.y *= yRatio;
    		for (PointF pt: data.mPoints)
    		{
    			pt.x *= xRatio;
    			pt.y *= yRatio;
    		}
    	}
    }
    
    /**
     * Check specific file path has JPG extension or not.
     * @param filename File name.
     * @return Is jpg extension file or not.
     */
    public static boolean isJPGExtensionFileName(String filename)
    {
    	boolean result = true;
    	
    	// Get extension.
    	String fileExtension = FilenameUtils.getExtension(filename).toLowerCase();
    	
    	// FilenameUtils.getExtension returns the text after the last dot, so a name ending in
    	// EXTENSION yields "jpg" and passes; toLowerCase makes the comparison case-insensitive.
    	String[] supportExtensions = new String[]{"jpg", "jpeg", "jpe", "jfif"};
    	boolean found = false;
    	for (int i = 0; i < supportExtensions.length; ++i)
    	{
    		if (fileExtension.equals(supportExtensions[i]))
    		{
    			found = true;
    			break;
    		}
    	}
    	
    	if (!found)
    		result = false;
    	
    	return result;
    }
    
    public static boolean hasAnimation(ArrayList<BaseDrawData> drawDataList)
    {
    	boolean result = false;
    	
    	for (BaseDrawData baseDrawData: drawDataList)
    	{
    		// An item counts as animated when its animation id is positive; effects and gestures
    		// are not considered.
    		if (baseDrawData.mAnimationData.mId > 0L)
    		{
    			result = true;
    			return result;
    		}
    	}
    	
    	return result;
    }
    
    public static boolean hasAnimationEffects(String filename)
    {
    	EffectData effectData = new EffectData();
    	ArrayList<BaseDrawData> drawDataList = new ArrayList<BaseDrawData>();
    	
    	ArrayList<GestureDrawData> gestureList = new ArrayList<GestureDrawData>();
    	
    	// Get animated data.
    	getAnimationData(filename, Typeface.SANS_SERIF, effectData, drawDataList, gestureList);
    	
    	// If parsing fails, the list may be empty or partial, so the result reflects only the
    	// items read before the failure.
    	return hasAnimation(drawDataList);
    }
}
