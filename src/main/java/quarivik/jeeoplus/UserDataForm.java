/*
 * Holds one user's profile and registration fields as named string values keyed by element type,
 * along with presence state and a lazily decoded profile picture. Construction creates only the
 * registered-user entry, so createEmptyData must run before the other field accessors, which
 * otherwise hit a missing entry. The stored image type value picks which of two paths, GIF or
 * still, is read by the image getters, the path getter and invalidation. Presence mode is packed
 * into the low three bits of a state long, while presence type is kept in its own field.
 * getRegistrationValues flattens a subset of the fields into a name-to-value map.
 */
package quarivik.jeeoplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.packet.Presence;

public final class UserDataForm implements Serializable
{
	// The lowest three bits of mState hold the presence mode
	private static final long STATE_PRESENCE_MASK = 7;
	/**
	 * Values stored under PROFILE_IMAGE_TYPE; any other value, including the initial empty string,
	 * is treated as a still image.
	 */
	private static final String PROFILE_GIF_IMAGE = "1";
	private static final String PROFILE_IMAGE = "0";
	
	/**
	 * Wire names of the fields; each becomes a FormData's mName and the key used in
	 * getRegistrationValues.
	 */
	public static final String VERSION = "version";
	public static final String REGION = "region";
	public static final String PHONE_NUMBER = "phoneno";
	public static final String USERNAME = "username";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String DISPLAY_NAME = "displayname";
	public static final String PROFILE_IMAGE_URL = "profileimage";
	public static final String PROFILE_IMAGE_PATH = "profileimagepath";
	public static final String PROFILE_GIF_PATH = "profilegifpath";
	public static final String PROFILE_IMAGE_TYPE = "profileimagetype";
	public static final String PROFILE_VIDEO_URL = "profilevideourl";
	public static final String PROFILE_VIDEO_PATH = "profilevideopath";
	public static final String STATUS_MESSAGE = "statusmessage";
	public static final String DATE_OF_BIRTH = "dateofbirth";
	public static final String GENDER = "gender";
	public static final String IMEI_NUMBER = "imei";
	public static final String REGISTERED_USER = "registereduser";
	public static final String REFERREDBY_CODE = "referredbycode";
	
	/**
	 * Values of the REGISTERED_USER field; isRegisteredUser compares only against the registered
	 * value, so the initial empty value reads as not registered.
	 */
	public static final String IS_REGISTERED_USER = "1";
	public static final String IS_GUEST_USER = "0";
	 
	public static enum eElementType 
	{
		VERSION,
		REGION,
		PHONE_NUMBER,
		USERNAME,
		EMAIL,
		PASSWORD,
		DISPLAY_NAME,
		PROFILE_IMAGE_URL,
		PROFILE_IMAGE_PATH,
		PROFILE_VIDEO_URL,
		PROFILE_VIDEO_PATH,
		STATUS_MESSAGE,
		DATE_OF_BIRTH,
		GENDER,
		IMEI_NUMBER,
		REGISTERED_USER,
		REFERREDBY_CODE,
		PROFILE_GIF_PATH,
		PROFILE_IMAGE_TYPE
	}
	
	private RegistrationDOB mRegistrationDOB = new RegistrationDOB(); 
	/**
	 * One FormData per element type; entries are absent until the constructor or createEmptyData
	 * puts them, and a lookup of an absent entry returns null.
	 */
	private HashMap<eElementType,FormData> mFormDatas = new HashMap<eElementType,UserDataForm.FormData>();
	/**
	 * Decoded profile picture, cached by getRawProfileImage and cleared by invalidateProfileImage.
	 */
	private Bitmap mProfileImage;

	/**
	 * The low three bits are the presence mode; higher bits are set only through setState and are
	 * left unchanged by setPresenceMode.
	 */
	private long mState;
	private Presence.Type mPresenceType;
	
	public UserDataForm() 
	{
		super();
		
		// Only the registered-user entry exists after construction, and its value is empty.
		mFormDatas.put(eElementType.REGISTERED_USER, new FormData(REGISTERED_USER));
		setPresenceMode(Presence.Mode.available);
		mPresenceType = Presence.Type.available;
	}
	
	public class FormData implements Serializable 
	{
		public String mName;
		public String mValue;
		
		public FormData(String formName) 
		{
			super();

			mName = formName;
			mValue = "";
		}
	}
	  
	public class RegistrationDOB implements Serializable 
	{
		public int mDOBYear;
		public int mDOBMonthId;
		public int mDOBDay;
	}
	
	public void addFormData(String fieldName, String fieldType, String fieldRequired, String fieldLabel) throws Exception
	{
		throw (new Exception("Unsupported"));
	}
	
	public RegistrationDOB getRegistrationDOB()
	{
		return mRegistrationDOB;
	}
	
	public FormData getFormData(eElementType FormType) 
	{
		return mFormDatas.get(FormType);
	}
	
	public String getUsername() 
	{
		// Like the other field getters, this needs createEmptyData first, or the null entry makes
		// the mValue access throw a NullPointerException.
		return getFormData(eElementType.USERNAME).mValue;
	}
	
	public String getPassword() 
	{
		return getFormData(eElementType.PASSWORD).mValue;
	}
	
	public boolean isRegisteredUser()
	{
		String isRegister = getFormData(eElementType.REGISTERED_USER).mValue;
		return isRegister.equals(IS_REGISTERED_USER);
	}
	
	public Presence.Mode getPresenceMode() 
	{
		// Example: with mState 29 the mask keeps 29 & 7 = 5, which the helper maps back to a mode.
		return JeeOPlusHelper.presenceModeFromInt((int)(mState & STATE_PRESENCE_MASK));
	}
	
	public boolean isGifImage()
	{
		String imageTypeValue = mFormDatas.get(eElementType.PROFILE_IMAGE_TYPE).mValue;
		return imageTypeValue.equals(UserDataForm.PROFILE_GIF_IMAGE);
	}
	
	public void setPresenceMode(Presence.Mode mode) 
	{
		// Clears only the presence bits so other state bits survive; for example, mState 24 with a
		// mode mapped to 5 becomes 24 | 5 = 29.
		mState &= ~STATE_PRESENCE_MASK;
		
		long presenceMode = JeeOPlusHelper.presenceModeToInt(mode);
		// Masking keeps the stored value within 0 to 7 so it cannot spill into the higher state
		// bits.
		mState |= (presenceMode & STATE_PRESENCE_MASK);
	}
	
	public void setState(long state) 
	{
		// Replaces every bit, including the presence mode.
		mState = state;
	}
	
	public long getState() 
	{
		return mState;
	}
	
	public Presence.Type getPresenceType()
	{
		return mPresenceType;
	}
	
	public void setPresenceType(Presence.Type type)
	{
		mPresenceType = type;
	}
	
	public Bitmap getRawProfileImage()
	{
		// Decodes once and caches the result; if the path is empty, decoding yields null or an
		// exception occurs, the field stays null and the next call tries again.
		if (mProfileImage == null)
		{
			try
			{
				FormData formData;
				String imagePath;
				
				String imageType = mFormDatas.get(eElementType.PROFILE_IMAGE_TYPE).mValue;
				boolean isGifImage = imageType.equals(PROFILE_GIF_IMAGE);
				
				if (isGifImage)
				{
					formData = getFormData(eElementType.PROFILE_GIF_PATH);
				}
				else
				{
					formData = getFormData(eElementType.PROFILE_IMAGE_PATH);
				}

				imagePath = formData.mValue;
				
				if (!imagePath.isEmpty())
				{
					mProfileImage = BitmapFactory.decodeFile(imagePath); 
				}
			} 
			catch (Exception e) 
			{ 
			}
		}
		
		return mProfileImage;
	}
	
	public Bitmap getProfileImage()
	{
		Bitmap bitmap = null;
		
		try
		{
			FormData formData;
			String imagePath;
			
			String imageType = mFormDatas.get(eElementType.PROFILE_IMAGE_TYPE).mValue;
			boolean isGifImage = imageType.equals(PROFILE_GIF_IMAGE);
			
			if (isGifImage)
			{
				formData = getFormData(eElementType.PROFILE_GIF_PATH);
			}
			else
			{
				formData = getFormData(eElementType.PROFILE_IMAGE_PATH);
			}
			
			imagePath = formData.mValue;

			// With a stored path, the cached or freshly decoded file is used; with none, the
			// picture is looked up from the region and phone number instead. Any exception gives
			// null.
			if (!imagePath.isEmpty())
			{
				bitmap = getRawProfileImage();
			}
			else
			{
				String region = getFormData(eElementType.REGION).mValue;
				String phoneNo = getFormData(eElementType.PHONE_NUMBER).mValue;

				bitmap = JeeOPlusHelper.getPhoneContactImage(region, phoneNo);
			}
		} 
		catch (Exception e) 
		{ 
		}
		
		return bitmap;
	}
	
	public void invalidateProfileImage()
	{
		// Clears the cache, the URL and only the path for the current image type; the other type's
		// path and the type itself stay, so later getters read the now empty path.
		mProfileImage = null;
		getFormData(eElementType.PROFILE_IMAGE_URL).mValue = "";
		
		FormData formData;
		
		String imageType = mFormDatas.get(eElementType.PROFILE_IMAGE_TYPE).mValue;
		boolean isGifImage = imageType.equals(PROFILE_GIF_IMAGE);
		
		if (isGifImage)
		{
			formData = getFormData(eElementType.PROFILE_GIF_PATH);
		}
		else
		{
			formData = getFormData(eElementType.PROFILE_IMAGE_PATH);
		}
		
		formData.mValue = "";
	}
	
	public void invalidateProfileVideoUrl()
	{
		getFormData(eElementType.PROFILE_VIDEO_URL).mValue = "";
		getFormData(eElementType.PROFILE_VIDEO_PATH).mValue = "";
	}
	
	public void setProfileImagePath(String imagePath)
	{
		// Sets only the path that matches the detected kind and switches the type, leaving the
		// other path as it was.
		boolean isGif = JeeOPlusHelper.isGifImage(imagePath);
		if (isGif)
		{
			mFormDatas.get(eElementType.PROFILE_GIF_PATH).mValue = imagePath;
			mFormDatas.get(eElementType.PROFILE_IMAGE_TYPE).mValue = PROFILE_GIF_IMAGE;
		}
		else
		{
			mFormDatas.get(eElementType.PROFILE_IMAGE_PATH).mValue = imagePath;
			mFormDatas.get(eElementType.PROFILE_IMAGE_TYPE).mValue = PROFILE_IMAGE;
		}
	}
	
	public void setProfileImagePaths(boolean isGifImage, String gifImagePath, String imagePath)
	{
		// Unlike setProfileImagePath, this overwrites both paths and takes the type from the flag
		// rather than from either path.
		mFormDatas.get(eElementType.PROFILE_IMAGE_TYPE).mValue = 
				isGifImage ? PROFILE_GIF_IMAGE : PROFILE_IMAGE;
		
		mFormDatas.get(eElementType.PROFILE_GIF_PATH).mValue = gifImagePath;
		mFormDatas.get(eElementType.PROFILE_IMAGE_PATH).mValue = imagePath;
	}
	
	public String getProfileImagePath()
	{ 
		FormData formData;
		
		String imageType = mFormDatas.get(eElementType.PROFILE_IMAGE_TYPE).mValue;
		boolean isGifImage = imageType.equals(PROFILE_GIF_IMAGE);
		
		if (isGifImage)
		{
			formData = mFormDatas.get(eElementType.PROFILE_GIF_PATH);
		}
		else
		{
			formData = mFormDatas.get(eElementType.PROFILE_IMAGE_PATH); 
		}
		
		// Returns the GIF path when the type is GIF, otherwise the still path, even if that one is
		// empty.
		return formData.mValue;
	}
	
	public String getDisplayName() 
	{ 
		final String displayName = getFormData(eElementType.DISPLAY_NAME).mValue;
		// The stored value is passed through CoreHelper.decodeEscapeSequence on the way out;
		// getRegistrationValues returns it undecoded.
		return CoreHelper.decodeEscapeSequence(displayName);
	}
	 
	public String getStatusMessage() 
	{ 
		final String statusMessage = getFormData(eElementType.STATUS_MESSAGE).mValue;
		return CoreHelper.decodeEscapeSequence(statusMessage);
	}
	
	public String getDisplayPhoneNumber()
	{
		String region = getFormData(eElementType.REGION).mValue;
		String phoneNo = getFormData(eElementType.PHONE_NUMBER).mValue;
		
		return JeeOPlusHelper.createPhoneNumber(region, phoneNo);
	}
	
	public void createEmptyData() 
	{
		// Puts a fresh empty entry for every element type except REGISTERED_USER; calling it again
		// discards any values already set for those types.
		mFormDatas.put(eElementType.VERSION, new FormData(VERSION));
		mFormDatas.put(eElementType.REGION, new FormData(REGION));
		mFormDatas.put(eElementType.PHONE_NUMBER, new FormData(PHONE_NUMBER));
		mFormDatas.put(eElementType.USERNAME, new FormData(USERNAME));
		mFormDatas.put(eElementType.EMAIL, new FormData(EMAIL));
		mFormDatas.put(eElementType.PASSWORD, new FormData(PASSWORD)); 
		mFormDatas.put(eElementType.DISPLAY_NAME, new FormData(DISPLAY_NAME));
		mFormDatas.put(eElementType.PROFILE_IMAGE_URL, new FormData(PROFILE_IMAGE_URL));
		mFormDatas.put(eElementType.PROFILE_IMAGE_PATH, new FormData(PROFILE_IMAGE_PATH)); 
		mFormDatas.put(eElementType.PROFILE_VIDEO_URL, new FormData(PROFILE_VIDEO_URL));
		mFormDatas.put(eElementType.PROFILE_VIDEO_PATH, new FormData(PROFILE_VIDEO_PATH));
		mFormDatas.put(eElementType.STATUS_MESSAGE, new FormData(STATUS_MESSAGE));
		
		mFormDatas.put(eElementType.DATE_OF_BIRTH, new FormData(DATE_OF_BIRTH));
		mFormDatas.put(eElementType.GENDER, new FormData(GENDER));
		
		mFormDatas.put(eElementType.IMEI_NUMBER, new FormData(IMEI_NUMBER));
		mFormDatas.put(eElementType.REFERREDBY_CODE, new FormData(REFERREDBY_CODE));
		
		mFormDatas.put(eElementType.PROFILE_GIF_PATH, new FormData(PROFILE_GIF_PATH));
		mFormDatas.put(eElementType.PROFILE_IMAGE_TYPE, new FormData(PROFILE_IMAGE_TYPE));
	}
	
	public Map<String, String> getRegistrationValues()
	{
		// Collects fourteen fields keyed by wire name, e.g. "phoneno"; local paths, the image type
		// and the registered-user flag are left out. Needs createEmptyData first.
		Map<String, String> fields = new HashMap<String, String>();
		
		addValue(fields, eElementType.VERSION);
		addValue(fields, eElementType.REGION);
		addValue(fields, eElementType.PHONE_NUMBER);
		addValue(fields, eElementType.USERNAME);
		addValue(fields, eElementType.EMAIL);
		addValue(fields, eElementType.PASSWORD);
		addValue(fields, eElementType.DISPLAY_NAME);
		addValue(fields, eElementType.PROFILE_IMAGE_URL);
		addValue(fields, eElementType.PROFILE_VIDEO_URL);
		addValue(fields, eElementType.STATUS_MESSAGE);
		addValue(fields, eElementType.DATE_OF_BIRTH);
		addValue(fields, eElementType.GENDER);
		addValue(fields, eElementType.IMEI_NUMBER);
		addValue(fields, eElementType.REFERREDBY_CODE);
		
		return fields;
	}
	
	private void addValue(Map<String, String> fields, eElementType type)
	{
		FormData data = getFormData(type);
		fields.put(data.mName, data.mValue);
	}
	
	// The cached bitmap is written as null; it is decoded again from its path when needed.
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		Bitmap image = mProfileImage;
		mProfileImage = null;
		try
		{
			out.defaultWriteObject();
		}
		finally
		{
			// Restoring in finally lets the live object keep its bitmap even if writing throws.
			mProfileImage = image;
		}
	}
}
