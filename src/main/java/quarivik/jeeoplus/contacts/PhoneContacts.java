/*
 * Reads the device phone book through ContactsContract, turns each number into a country calling
 * code plus national number with libphonenumber, and keeps one in-memory list with no repeated
 * number. The default region for parsing comes from the current user's region, mapped to a country
 * code through two resource arrays and cached until that region changes. Lookups by region and
 * number or by user name serve the registration setters, which mark entries as registered and
 * attach a user name; fetchPhoneContacts clears the list, so those flags must be set again after
 * every fetch. Static helpers insert one contact into the phone book as a single batch, write one
 * contact with its Base64 image to a small XML file and read it back, and load contact photos from
 * a URI.
 */
package quarivik.jeeoplus.contacts;

import android.content.ContentProviderOperation;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.ArrayAdapter;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;

import quarivik.jeeoplus.CommonUserData;
import quarivik.jeeoplus.CurrentUserData;
import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.UserDataForm;
import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.datastore.JeeOPlusMessageStore;
import quarivik.jeeoplus.datastore.JeeOPlusUserData;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * No method here is synchronized, and getContactInfos hands out the same list that fetch and the
 * registration setters change in place, so callers on different threads must coordinate access
 * themselves.
 */
public class PhoneContacts {
    /**
     * Bit flags that callers OR together into the type argument of fetchPhoneContacts; for example
     * 0x2 | 0x4 = 6 asks for both names and images. Only the name and image bits are tested, and
     * numbers are read whatever bits are set.
     */
    public static final int CONTACTS_TYPE_DISPLAY_NAME = 0x00000002;
    public static final int CONTACTS_TYPE_DISPLAY_IMAGE = 0x00000004;
    public static final int CONTACTS_TYPE_PHONE_NUMBER = 0x00000001;

	/**
	 * Entries appear in cursor order, which is display name ascending, and fetchPhoneContacts adds
	 * no second entry with the same region and national number, so lookups by that pair find at
	 * most one match.
	 */
	private ArrayList<ContactInfo> mContactInfos;
    /**
     * Cache key and value for getCountryCode; both stay null until a region is first mapped, and
     * they are only ever set together.
     */
    private String mCacheRegion;
    private String mCacheCountryCode;

	/**
	 * Records which element the last start tag opened, so readContactData knows which field the
	 * following text belongs to.
	 */
	private enum eContactType {
		UNKNOWN,
		REGION,
		PHONENUMBER,
        DISPLAYNAME,
        TYPE,
        CUSTOMLABEL,
        CONTACTIMAGE
	}

	/**
	 * Adds the photo URI, the phone type as the decimal string of the ContactsContract type
	 * integer, the custom label and the registration flag to the inherited user fields.
	 */
	public static class ContactInfo extends CommonUserData {
		public String mDisplayImageUri;
		public String mType;
		public String mTypeCustomLabel;
        public boolean mIsRegistered;

		public ContactInfo() {
			mDisplayImageUri = "";
			// Uses the same decimal-string form the cursor TYPE column gives, so equality checks
			// against the custom type string work on both fetched and new entries.
			mType = Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
			mTypeCustomLabel = "";
		}

        public Bitmap getDisplayImage() {
            return getDisplayImage(true);
        }

		/**
		 * A stored bitmap is returned as it is; otherwise the image is loaded from
		 * mDisplayImageUri. With cache set to false the loaded bitmap is not kept, so each call
		 * loads it again. A failed load leaves mDisplayImage null even when caching, so the next
		 * call tries the URI again.
		 */
		public Bitmap getDisplayImage(boolean cache) {
            Bitmap image;

            if (mDisplayImage != null) {
                image = mDisplayImage;
            } else {
                image = null;
                if ((mDisplayImageUri != null) && !mDisplayImageUri.isEmpty()) {
                    image = PhoneContacts.getContactImageFromUri(mDisplayImageUri);
                }
                if (cache) {
                    mDisplayImage = image;
                }
            }
            return image;
		}
	}

	public PhoneContacts() {
		mContactInfos = new ArrayList<ContactInfo>();
	}

	/**
	 * Only empties the list; the cached region and country code stay, since they depend on the
	 * user's region and not on the phone book.
	 */
	public void resetPhoneContacts() {
		mContactInfos.clear();
	}

	/**
	 * Fills the list from the phone book, parsing each number and skipping rows that fail to parse
	 * or are duplicates. Names and photos are read into each entry only when the matching bit is
	 * set in type. Registration data always starts cleared, so setIsRegistered has to run after
	 * each fetch.
	 */
	public void fetchPhoneContacts(int type) {
		Cursor cursor = null;
		String countryCode;
		String region;
		String phoneNumber;
        PhoneNumberUtil phoneUtil;

		// Clearing first means that when the region cannot be mapped, or the query fails, the list
		// is left empty or partly filled instead of keeping stale entries.
		resetPhoneContacts();

		countryCode = getCountryCode();
		if (countryCode == null) {
			return;
		}
        phoneUtil = PhoneNumberUtil.getInstance();

		try {
            // From Lollipop on, every number type is taken; older versions keep only custom,
            // mobile and work-mobile rows through the extra TYPE clause in the selection.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                // Filter on landline numbers too...
                cursor = JeeOPlusApplication.getInstance().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[] {
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                                        ContactsContract.CommonDataKinds.Phone.TYPE
                                },
                                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=?",
                                new String[] {
                                        Integer.toString(1)
                                },
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            } else {
                // Filter out landline numbers...
                cursor = JeeOPlusApplication.getInstance().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[] {
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                                        ContactsContract.CommonDataKinds.Phone.TYPE
                                },
                                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=? and ("
                                        + ContactsContract.CommonDataKinds.Phone.TYPE + "=? or "
                                        + ContactsContract.CommonDataKinds.Phone.TYPE + "=? or "
                                        + ContactsContract.CommonDataKinds.Phone.TYPE + "=?"
                                        + ")",
                                new String[] {
                                        Integer.toString(1),
                                        Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM),
                                        Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE),
                                        Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
                                },
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            }
			if ((cursor != null) && (cursor.getCount() != 0)) {
				while (cursor.moveToNext()) {
                    try {
                        // This inner try limits a parse failure to the current row; the outer try
                        // only catches query or cursor failures.
                        phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds
                                        .Phone.NUMBER));
                        // Numbers without a leading plus are read in the user's default region.
                        // For example "+91 98765 43210" parses to country code 91 and national
                        // number 9876543210, giving region "91" and phoneNumber "9876543210".
                        Phonenumber.PhoneNumber phoneNo = phoneUtil.parse(phoneNumber, countryCode);
                        region = Integer.toString(phoneNo.getCountryCode());
                        // The national number is a long, so it is stored as plain digits and a
                        // leading zero, if any, is not kept in the string.
                        phoneNumber = Long.toString(phoneNo.clearCountryCode().getNationalNumber());
                        // We will support Indian numbers as mobile only...
                        if ((region.equals("91"))
                                && (phoneNumber.length() < JeeOPlusConstants.MOBILE_NUMBER_LEN_INDIA)) {
                            continue;
                        }
                    } catch (Exception ex) {
                        continue;
                    }
					// A linear scan over the list built so far keeps each region and number pair
					// once, so the whole fetch grows with the square of the number of rows.
					if (getPhoneContact(region, phoneNumber) == null) {
						ContactInfo contactInfo = new ContactInfo();

						// The lookups by user name call equals on this field and on mRegion and
						// mPhoneNumber, so all three must be set to non-null strings here.
						contactInfo.mUserName = "";
						// This field is mapped to online status message (only applicable for
                        // registered contacts)...
                        contactInfo.mStatusMessage = "";
						contactInfo.mRegion = region;
						contactInfo.mPhoneNumber = phoneNumber;
                        contactInfo.mDisplayPhoneNumber =
                                JeeOPlusHelper.createPhoneNumber(contactInfo.mRegion, contactInfo
                                .mPhoneNumber);
						// A null TYPE column is stored as an empty string, which never equals the
						// custom type string.
						contactInfo.mType = cursor.isNull(cursor.getColumnIndex(ContactsContract
                                .CommonDataKinds.Phone.TYPE)) ?
								"" : cursor.getString(cursor.getColumnIndex(ContactsContract
                                .CommonDataKinds.Phone.TYPE));
                        // Without this bit the display name is left at whatever the new entry
                        // already holds.
                        if ((type & CONTACTS_TYPE_DISPLAY_NAME) == CONTACTS_TYPE_DISPLAY_NAME) {
                            contactInfo.mDisplayName =
                                    cursor.getString(cursor
                                            .getColumnIndex(ContactsContract
                                                    .CommonDataKinds.Phone.DISPLAY_NAME));
                        }
						// The photo URI is kept even when the image bit is clear, so
						// getDisplayImage can load the picture later on demand.
						contactInfo.mDisplayImageUri =
                                cursor.getString(cursor.getColumnIndex(ContactsContract
                                        .CommonDataKinds.Phone.PHOTO_URI));
                        if (contactInfo.mDisplayImageUri != null) {
                            // With the image bit set, each photo is decoded during the fetch; this
                            // makes the fetch slower but the bitmaps ready at once.
                            if ((type & CONTACTS_TYPE_DISPLAY_IMAGE) == CONTACTS_TYPE_DISPLAY_IMAGE) {
                                contactInfo.mDisplayImage = getContactImageFromUri(
                                        contactInfo.mDisplayImageUri);
                            }
                        }
						mContactInfos.add(contactInfo);
					}
				}
			}
		} catch (Exception ex) {
            // Entries added before the failure stay in the list; the cursor is still closed in the
            // finally block.
            CoreApplication.trackException(ex);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
		}
	}

	/**
	 * Matching is exact and case-sensitive on both strings; returns the first match, or null when
	 * none is found.
	 */
	public PhoneContacts.ContactInfo getPhoneContact(String region, String phoneNumber) {
		for (PhoneContacts.ContactInfo contactInfo : mContactInfos) {
			if (contactInfo.mRegion.equals(region) && contactInfo.mPhoneNumber.equals(phoneNumber)) {
				return contactInfo;
			}
		}
		return null;
	}

    /**
     * Only registered entries can match, so an entry whose user name was set with the flag false
     * is not found here.
     */
    public PhoneContacts.ContactInfo getPhoneContact(String userName) {
        for (PhoneContacts.ContactInfo contactInfo : mContactInfos) {
            if (contactInfo.mIsRegistered && contactInfo.mUserName.equals(userName)) {
                return contactInfo;
            }
        }
        return null;
    }

	/**
	 * The index points into the list returned by getContactInfos and holds only until the next
	 * fetch or reset; -1 means no registered entry has that user name.
	 */
	public int getPhoneContactIndex(String userName) {
		int index = 0;

		for (PhoneContacts.ContactInfo contactInfo : mContactInfos) {
			if (contactInfo.mIsRegistered && contactInfo.mUserName.equals(userName)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Same search as getPhoneContact(region, phoneNumber) but returns the position in the list, or
	 * -1 when nothing matches.
	 */
	public int getPhoneContactIndex(String region, String phoneNumber) {
		int index = 0;

		for (PhoneContacts.ContactInfo contactInfo : mContactInfos) {
			if (contactInfo.mRegion.equals(region) && contactInfo.mPhoneNumber.equals
                    (phoneNumber)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Clears the flag, user name and status message on every entry, which is the step to take
	 * before applying a fresh set of registrations.
	 */
	public void resetIsRegisteredFlag() {
		for (PhoneContacts.ContactInfo contactInfo : mContactInfos) {
            contactInfo.mIsRegistered = false;
            contactInfo.mUserName = "";
            // This field is mapped to online status message (only applicable for
            // registered contacts)...
            contactInfo.mStatusMessage = "";
		}
	}

    /**
     * Only the first entry with that user name is changed, and mIsRegistered keeps its value.
     * Passing an empty string matches the first entry that has no user name.
     */
    public void resetIsRegisteredFlag(String userName) {
        for (PhoneContacts.ContactInfo contactInfo : mContactInfos) {
            if (contactInfo.mUserName.equals(userName)) {
                contactInfo.mUserName = "";
                // This field is mapped to online status message (only applicable for
                // registered contacts)...
                contactInfo.mStatusMessage = "";
                break;
            }
        }
    }

	/**
	 * Every entry with this region and number is updated, because there is no break; after a fetch
	 * there is at most one. The status message is cleared whichever flag is passed.
	 */
	public void setIsRegistered(boolean flag, String userName, String region, String phoneNumber) {
        for (PhoneContacts.ContactInfo contactInfo : mContactInfos) {
            if (contactInfo.mRegion.equals(region) && contactInfo.mPhoneNumber.equals
                    (phoneNumber)) {
                contactInfo.mIsRegistered = flag;
                contactInfo.mUserName = userName;
                // This field is mapped to online status message (only applicable for
                // registered contacts)...
                contactInfo.mStatusMessage = "";
            }
		}
	}

	/**
	 * Returns false both when the number is unknown and when it is known but not registered.
	 */
	public boolean isRegistered(String region, String phoneNumber) {
        for (PhoneContacts.ContactInfo contactInfo : mContactInfos) {
            if (contactInfo.mRegion.equals(region) && contactInfo.mPhoneNumber.equals
                    (phoneNumber)) {
                return contactInfo.mIsRegistered;
            }
        }
        return false;
	}

    /**
     * parseBareAddress removes any resource part after the slash, so "name@host/res" matches an
     * entry holding "name@host"; matching here ignores case. The region and number are
     * overwritten, so a later lookup must use the new pair.
     */
    public void notifyRosterContactUpdated(JeeOPlusUserData.UserData userData) {
        String userName = StringUtils.parseBareAddress(userData.mUserName);

        for (PhoneContacts.ContactInfo phoneContact : mContactInfos) {
            if (userName.equalsIgnoreCase(phoneContact.mUserName)) {
                phoneContact.mRegion = userData.mRegion;
                phoneContact.mPhoneNumber = userData.mPhoneNumber;
                phoneContact.mDisplayPhoneNumber = JeeOPlusHelper.createPhoneNumber
                        (phoneContact.mRegion, phoneContact.mPhoneNumber);
                phoneContact.mDisplayName = userData.mDisplayName;
                // This field is mapped to online status message (only applicable for
                // registered contacts)...
                phoneContact.mStatusMessage = userData.mStatusMessage;
            }
        }
    }

	/**
	 * The caller gets the live list, so changes made through it affect this instance.
	 */
	public ArrayList<ContactInfo> getContactInfos() {
		return mContactInfos;
	}

	public ContactInfo getEmptyContactInfo() {
		return new ContactInfo();
	}

	/**
	 * Builds a separate list of every phone-book number of any type, including custom labels,
	 * without changing mContactInfos. Numbers that fail to parse are kept with an empty region and
	 * the raw string, and registration data is copied from matching entries in mContactInfos.
	 */
	public ArrayList<ContactInfo> getCustomPhoneContacts() {
		ArrayList<ContactInfo> customContactInfos = new ArrayList<ContactInfo>();
		Cursor cursor = null;
		String countryCode;
		String region;
		String phoneNumber;
        PhoneNumberUtil phoneUtil;

		// Without a country code no number could be parsed, so an empty list is returned.
		countryCode = getCountryCode();
		if (countryCode == null) {
			return customContactInfos;
		}
        phoneUtil = PhoneNumberUtil.getInstance();

        String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=?";
        String[] selectionArgs = {Integer.toString(1)};
		String customTypeString = Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);

		try {
            cursor = JeeOPlusApplication.getInstance().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL
                    },
                    selection,
                    selectionArgs,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
			if ((cursor != null) && (cursor.getCount() != 0)) {
				while (cursor.moveToNext()) {
					ContactInfo contactInfo;

                    // Reset for each row, so a parse failure leaves an empty region and not the
                    // region of the row before.
                    region = "";
					// Reading the raw string before parsing keeps it as the stored number when
					// parsing throws.
					phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    try {
                        phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract
                                .CommonDataKinds.Phone.NUMBER));
                        Phonenumber.PhoneNumber phoneNo = phoneUtil.parse(phoneNumber, countryCode);
                        region = Integer.toString(phoneNo.getCountryCode());
                        phoneNumber = Long.toString(phoneNo.clearCountryCode().getNationalNumber());
                    } catch (Exception ex) {
                        // Parse errors will be ignored and phone number with no region will be
                        // stored...
                    }
                    // Duplicates are checked only within the new list, using the same region and
                    // number key as the main list.
                    boolean found = false;
					for (PhoneContacts.ContactInfo customContactInfo : customContactInfos) {
						if (customContactInfo.mRegion.equals(region) && customContactInfo
								.mPhoneNumber.equals(phoneNumber)) {
							found = true;
                            break;
						}
					}
					if (found) {
						continue;
					}
					contactInfo = new ContactInfo();
					contactInfo.mUserName = "";
					// This field is mapped to online status message (only applicable for
					// registered contacts)...
					contactInfo.mStatusMessage = "";
					contactInfo.mRegion = region;
					contactInfo.mPhoneNumber = phoneNumber;
                    contactInfo.mDisplayPhoneNumber =
                            JeeOPlusHelper.createPhoneNumber(contactInfo.mRegion, contactInfo
                                    .mPhoneNumber);
					contactInfo.mDisplayName = cursor.getString(cursor.getColumnIndex
                            (ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					contactInfo.mDisplayImageUri = cursor.getString(cursor.getColumnIndex
                            (ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
					contactInfo.mType = cursor.isNull(cursor.getColumnIndex(ContactsContract
                            .CommonDataKinds.Phone.TYPE)) ?
							"" : cursor.getString(cursor.getColumnIndex(ContactsContract
                            .CommonDataKinds.Phone.TYPE));
					// The label column is read only for custom-type rows; every other row keeps
					// the empty label from the constructor.
					if (customTypeString.equals(contactInfo.mType)) {
						contactInfo.mTypeCustomLabel = cursor.getString(cursor.getColumnIndex
                                (ContactsContract.CommonDataKinds.Phone.LABEL));
					}
					// Registration can only show up here after fetchPhoneContacts and
					// setIsRegistered have filled mContactInfos; rows kept with an empty region
					// never match an entry from the main list.
					ContactInfo registeredContact =
                            getPhoneContact(region, phoneNumber);
					if (registeredContact != null) {
						contactInfo.mIsRegistered = registeredContact.mIsRegistered;
						contactInfo.mUserName = registeredContact.mUserName;
					}
					customContactInfos.add(contactInfo);
				}
			}
		} catch (Exception ex) {
            CoreApplication.trackException(ex);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		return customContactInfos;
	}

	/**
	 * Wraps the user's region as "(+<region>)" and returns the country code found at the same
	 * index as the first country name that contains that text, so the two resource arrays must
	 * line up item by item. The closing parenthesis stops a partial match: region "1" searches
	 * "(+1)", which does not match "(+12)". Returns null when no name matches or reading fails.
	 */
	private String getCountryCode() {
        String region;
		try {
            region = CurrentUserData.getInstance().getUserData().getFormData(UserDataForm
                    .eElementType.REGION).mValue;
            // Check if region has changed...
            if ((mCacheRegion != null) && mCacheRegion.equals(region)) {
                // The cached code is non-null here, because the pair is stored only after a
                // successful match.
                return mCacheCountryCode;
            }
			String registeredRegion = "(+" + region + ")";
			ArrayAdapter<CharSequence> countrynames = ArrayAdapter.createFromResource
                    (JeeOPlusApplication.getInstance(), R.array.countryname_id, R.layout.simple_spinner);
			ArrayAdapter<CharSequence> countrycodes = ArrayAdapter.createFromResource
                    (JeeOPlusApplication.getInstance(), R.array.countrycode_id, R.layout.simple_spinner);
			for (int i = 0; i < countrynames.getCount(); i++) {
				if (countrynames.getItem(i).toString().indexOf(registeredRegion) != -1) {
                    mCacheRegion = region;
                    mCacheCountryCode = countrycodes.getItem(i).toString();
					return mCacheCountryCode;
				}
			}
		} catch (Exception ex) {
            CoreApplication.trackException(ex);
		}
		// The cache is left as it was after a miss, so the next call scans the arrays again.
		return null;
	}

    /**
     * Inserts one raw contact with its name, phone number and optional photo in a single
     * applyBatch call. Returns true only when applyBatch does not throw.
     */
    public static boolean addContactData(JeeOPlusMessageStore.ChatContactData contactData) {
        boolean result = false;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // This insert must stay first: each later insert takes its RAW_CONTACT_ID from the result
        // at index 0 through the back reference.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName
                        .RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        contactData.mDisplayName).build());

        // The stored region and national number are joined into one callable number before being
        // written to the NUMBER column.
        String mobileNumber = JeeOPlusHelper.createCallablePhoneNumber(contactData.mRegion,
                contactData.mPhoneNumber);
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ContactsContract
                        .Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract
                                .CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract
                                .Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone
                                .CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, contactData.mType);
        String customTypeString = Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
        // The LABEL column is written only for the custom type, matching how
        // getCustomPhoneContacts reads it back.
        if (customTypeString.equals(contactData.mType)) {
            builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
                    contactData.mTypeCustomLabel);
        }
        ops.add(builder.build());

        // The photo row is added only when image data exists; a contact without it is still
        // inserted with name and number.
        if (contactData.mMediaImage != null) {
            byte[] mediaImageData = CoreHelper.getBytes(contactData.mMediaImage, false);
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Photo
                            .RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds
                                    .Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, mediaImageData)
                    .build());
        }
        try {
            JeeOPlusApplication.getInstance().getContentResolver().applyBatch
                    (ContactsContract.AUTHORITY, ops);
            result = true;
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        }
        return result;
    }

    /**
     * Writes one contact as a flat XML document, escaping the display name and label and writing
     * region, number and type as they are. The image is Base64 text or empty when there is none.
     * getDisplayImage caches any bitmap it loads in the entry, so writing a contact can change it.
     */
    public static void writeContactData(String fileName, ContactInfo contactInfo) {
        FileOutputStream out;
        String imageBase64;
        Bitmap image;

        try {
            out = new FileOutputStream(fileName);
            image = contactInfo.getDisplayImage();
            imageBase64 = image != null ? CoreHelper.toBase64String(image, false) : "";
            String xmlString =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                            + "<contactdata>"
                            + "<region>"
                            + contactInfo.mRegion
                            + "</region>"
                            + "<phonenumber>"
                            + contactInfo.mPhoneNumber
                            + "</phonenumber>"
                            + "<displayname>"
                            + StringUtils.escapeForXML(contactInfo.mDisplayName)
                            + "</displayname>"
                            + "<type>"
                            + contactInfo.mType
                            + "</type>"
                            + "<customlabel>"
                            + StringUtils.escapeForXML(contactInfo.mTypeCustomLabel)
                            + "</customlabel>"
                            + "<contactimage>"
                            + imageBase64
                            +"</contactimage>"
                            + "</contactdata>";
            // getBytes uses the platform default charset, which must agree with the utf-8 declared
            // in the header for readContactData to read non-ASCII names back correctly.
            out.write(xmlString.getBytes());
            out.flush();
            out.close();
        } catch (Exception ex) {
            CoreApplication.trackException(ex);
        }
    }

    /**
     * Reads a file from writeContactData, storing each text event into the field of the most
     * recent start tag and stopping at the end of contactdata or of the document. contactType is
     * not reset at end tags, so text between elements would go into the last field;
     * writeContactData puts no whitespace between tags. Returns null when anything fails.
     */
    public static PhoneContacts.ContactInfo readContactData(String fileName) {
        PhoneContacts.ContactInfo contactInfo;
        String elementValue;
        String elementName;
        PhoneContacts.eContactType contactType;
        XmlPullParser parser;
        boolean done;
        int event;
        FileReader in = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            in = new FileReader(fileName);
            parser.setInput(in);
            done = false;
            contactType = PhoneContacts.eContactType.UNKNOWN;
            contactInfo = PhoneContactsController.getInstance().getEmptyContactInfo();
            // next() merges entity references into TEXT events, so the escaping done by
            // writeContactData comes back as the original characters.
            while (!done) {
                event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    elementName = parser.getName();
                    if (elementName.equals("region")) {
                        contactType = PhoneContacts.eContactType.REGION;
                    } else if (elementName.equals("phonenumber")) {
                        contactType = PhoneContacts.eContactType.PHONENUMBER;
                    } else if (elementName.equals("displayname")) {
                        contactType = PhoneContacts.eContactType.DISPLAYNAME;
                    } else if (elementName.equals("type")) {
                        contactType = PhoneContacts.eContactType.TYPE;
                    } else if (elementName.equals("customlabel")) {
                        contactType = PhoneContacts.eContactType.CUSTOMLABEL;
                    } else if (elementName.equals("contactimage")) {
                        contactType = PhoneContacts
                                .eContactType.CONTACTIMAGE;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    elementName = parser.getName();
                    if (elementName.equals("contactdata")) {
                        done = true;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    elementValue = parser.getText();
                    if (contactType == PhoneContacts.eContactType.REGION) {
                        contactInfo.mRegion = elementValue;
                    } else if (contactType == PhoneContacts.eContactType.PHONENUMBER) {
                        contactInfo.mPhoneNumber = elementValue;
                    } else if (contactType == PhoneContacts
                            .eContactType.DISPLAYNAME) {
                        contactInfo.mDisplayName = elementValue;
                    } else if (contactType ==
                            PhoneContacts.eContactType.TYPE) {
                        contactInfo.mType = elementValue;
                    } else if (contactType == PhoneContacts
                            .eContactType.CUSTOMLABEL) {
                        contactInfo.mTypeCustomLabel = elementValue;
                    } else if (contactType == PhoneContacts.eContactType
                            .CONTACTIMAGE) {
                        // An empty contactimage element gives no TEXT event at all, so the image
                        // is only set when text is present. Each decoded image is scaled to the
                        // chat contact image size.
                        if (!elementValue.isEmpty()) {
                            byte[] image =
                                    CoreHelper.fromBase64String(elementValue, false);
                            contactInfo.mDisplayImage =
                                    CoreHelper.createScaledBitmapDP(image, R.dimen
                                            .chat_contact_image_size);
                        } else {
                            contactInfo.mDisplayImage = null;
                        }
                    }
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            // The display number is not written to the file, so it is rebuilt from the region and
            // number just read.
            contactInfo.mDisplayPhoneNumber =
                    JeeOPlusHelper.createPhoneNumber(contactInfo.mRegion, contactInfo
                            .mPhoneNumber);
            // This field is mapped to online status message (only applicable for
            // registered contacts)...
            contactInfo.mStatusMessage = "";
        } catch (Exception ex) {
            // Returning null tells the caller that the file could not be parsed, instead of
            // handing back a partly filled entry.
            contactInfo = null;
            CoreApplication.trackException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    // Nothing more can be done if closing fails.
                }
            }
        }
        return contactInfo;
    }

    /**
     * Queries the PHOTO column at the URI and scales any blob to the chat contact image size. When
     * there is no blob, no first row, or the query throws, it falls back to decoding the URI as a
     * stream. An empty or null cursor gives null with no fallback.
     */
    private static Bitmap getContactImageFromUri(String uri) {
        Bitmap image;
        Cursor cursor = null;

        try {
            cursor = JeeOPlusApplication.getInstance().getContentResolver().query(Uri.parse(uri),
                                                                new String[]{
                                                                        ContactsContract.CommonDataKinds.Photo
                                                                                .PHOTO
                                                                }, null, null, null);
            if ((cursor != null) && (cursor.getCount() != 0)) {
                if (cursor.moveToFirst()) {
                    byte[] imageData;

                    imageData = cursor.getBlob(0);
                    if (imageData != null) {
                        int size = JeeOPlusApplication.getInstance().getResources()
								   .getDimensionPixelSize(R.dimen.chat_contact_image_size);
						image = CoreHelper.createScaledBitmap(imageData, size);
                    } else {
                        image = getContactDisplayImage(uri);
                    }
                } else {
                    image = getContactDisplayImage(uri);
                }
            } else {
                image = null;
			}
        } catch (Exception ex) {
            image = getContactDisplayImage(uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return image;
    }

	/**
	 * Opens the URI twice: the first stream is read only to pick a sample size for the target
	 * size, and since that read uses it up, a second stream is opened for the actual decode. Any
	 * failure gives null.
	 */
	private static Bitmap getContactDisplayImage(String uri) {
		Bitmap image;
		AssetFileDescriptor fd;
		FileInputStream inputStream;
		int size;
		int sampleSize;

		try {
			Uri photoUri = Uri.parse(uri);
			size = JeeOPlusApplication.getInstance().getResources()
				   .getDimensionPixelSize(R.dimen.chat_contact_image_size);
			fd = JeeOPlusApplication.getInstance().getContentResolver()
				 .openAssetFileDescriptor(photoUri, "r");
			inputStream = fd.createInputStream();
			sampleSize = CoreHelper.computeSampleSize(inputStream, size, size);
			inputStream.close();
			fd.close();
			fd = JeeOPlusApplication.getInstance().getContentResolver()
				 .openAssetFileDescriptor(photoUri, "r");
			inputStream = fd.createInputStream();
			image = CoreHelper.createScaledBitmap(inputStream, sampleSize);
			inputStream.close();
			fd.close();
		} catch (Exception ex) {
			image = null;
		}
		return image;
	}
}
