/*
 * Defines a protocol-buffer message with seventeen fields, along with the classes that build it,
 * parse it and write it. Four fields are required: user name, time, type and share info. The
 * optional ones include text, image and video URLs, text style ids, a media blob, coordinates, an
 * address and an image type. Data enters either through the Builder's setters and build(), or
 * through PARSER, whose private constructor reads wire tags straight into fields. It leaves
 * through writeTo, which emits each field whose presence bit is set, in ascending field number.
 * The message and the Builder each track presence in their own bitField0_, using one bit per
 * field, from 0x1 for field 1 up to 0x10000 for field 17. Three nested enums map the int fields'
 * numbers to names. The static block at the end must run before any descriptor or reflective
 * access, because getDescriptor() and the field accessor table read what it stores.
 */
package quarivik.jeeoplus.pubsubstoryline;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class JeeOPlusStoryLine {

	/**
	 * No instances are made; the class only groups the message types and the static descriptor
	 * state.
	 */
	private JeeOPlusStoryLine() {
	}

	/**
	 * Leaves the registry untouched, since nothing in this class adds extensions to it.
	 */
	public static void registerAllExtensions(ExtensionRegistry registry) {
	}

	
	/**
	 * Instances come from Builder.buildPartial, from the parsing constructor, or as the single
	 * default instance. After construction, field values change only through the lazy
	 * String/ByteString swaps in the string getters and the memoized size and initialization
	 * flags.
	 */
	public static final class HeadlineData extends GeneratedMessage implements
			HeadlineDataOrBuilder {
		private static final long serialVersionUID = 0L;

		// Use HeadlineData.newBuilder() to construct.
		private HeadlineData(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
			// The builder supplies only the unknown fields here; buildPartial assigns every
			// declared field and the has-bits right after this constructor returns.
			super(builder);
			this.unknownFields = builder.getUnknownFields();
		}
		/**
		 * Used only for the default instance. Fields stay at Java defaults (null strings) until
		 * initFields runs in the static block below; without that step getUserName would throw
		 * NullPointerException.
		 */
		private HeadlineData(boolean noInit) {
			this.unknownFields = UnknownFieldSet.getDefaultInstance();
		}

		/**
		 * The shared instance that every getDefaultInstance call returns. It has no has-bits set
		 * and every field at its default, so it is never initialized in the required-field sense.
		 */
		private static final HeadlineData defaultInstance = new HeadlineData(
				true);

		static {
			defaultInstance.initFields();
		}

		/**
		 * Builder.mergeFrom compares against this object by identity to skip a merge that could
		 * change nothing.
		 */
		public static HeadlineData getDefaultInstance() {
			return defaultInstance;
		}

		public HeadlineData getDefaultInstanceForType() {
			return defaultInstance;
		}

		/**
		 * Holds every tag the parser did not recognise, so writeTo can append them and
		 * getSerializedSize can count them; unknown data therefore round-trips unchanged.
		 */
		private final UnknownFieldSet unknownFields;

		@Override
		public final UnknownFieldSet getUnknownFields() {
			return this.unknownFields;
		}

		/**
		 * Reads tag after tag until the end of input, storing each known field and setting its
		 * presence bit. Required fields are not checked here; that happens in the caller, for
		 * example AbstractParser.parseFrom or Builder.build.
		 */
		private HeadlineData(CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			// Sets defaults first, so a field absent from the input reads as "" or 0 rather than
			// null.
			initFields();
			UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
			try {
				boolean done = false;
				while (!done) {
					// A tag packs the field number shifted left by three with the wire type in the
					// low three bits, and readTag returns 0 at end of input. If a field appears
					// twice, it keeps the last value, because each case simply assigns.
					int tag = input.readTag();
					switch (tag) {
					case 0:
						done = true;
						break;
					// Java matches switch cases by value, so this branch's position among the
					// cases does not matter. Unknown tags are copied into the unknown set;
					// parseUnknownField returns false on an end-group tag, which stops the loop.
					default: {
						if (!parseUnknownField(input, unknownFields,
								extensionRegistry, tag)) {
							done = true;
						}
						break;
					}
					// 10 = (1 << 3) | 2, meaning field 1 with the length-delimited wire type. The
					// raw bytes are stored and only decoded to a String when getUserName is
					// called.
					case 10: {
						ByteString bs = input.readBytes();
						bitField0_ |= 0x00000001;
						userName_ = bs;
						break;
					}
					// 16 = (2 << 3) | 0: field 2, read as a varint into a 64-bit long.
					case 16: {
						bitField0_ |= 0x00000002;
						time_ = input.readInt64();
						break;
					}
					// 24 = (3 << 3) | 0, a varint read as int32.
					case 24: {
						bitField0_ |= 0x00000004;
						type_ = input.readInt32();
						break;
					}
					// 34 = (4 << 3) | 2; kept as bytes, like userName.
					case 34: {
						ByteString bs = input.readBytes();
						bitField0_ |= 0x00000008;
						shareInfo_ = bs;
						break;
					}
					// 40 = (5 << 3) | 0. The value is stored as a plain int even when it matches
					// no SubType number.
					case 40: {
						bitField0_ |= 0x00000010;
						subType_ = input.readInt32();
						break;
					}
					case 50: {
						ByteString bs = input.readBytes();
						bitField0_ |= 0x00000020;
						messageText_ = bs;
						break;
					}
					case 58: {
						ByteString bs = input.readBytes();
						bitField0_ |= 0x00000040;
						imageUrl_ = bs;
						break;
					}
					case 66: {
						ByteString bs = input.readBytes();
						bitField0_ |= 0x00000080;
						videoUrl_ = bs;
						break;
					}
					// 72 = (9 << 3) | 0. Fields 9 to 11 are plain varint ints with the same
					// handling.
					case 72: {
						bitField0_ |= 0x00000100;
						textBackgroundColorId_ = input.readInt32();
						break;
					}
					case 80: {
						bitField0_ |= 0x00000200;
						textSizeId_ = input.readInt32();
						break;
					}
					case 88: {
						bitField0_ |= 0x00000400;
						textTypefaceId_ = input.readInt32();
						break;
					}
					case 98: {
						ByteString bs = input.readBytes();
						bitField0_ |= 0x00000800;
						videoThumbnailUrl_ = bs;
						break;
					}
					// 106 = (13 << 3) | 2. Binary data stays a ByteString and never gets a String
					// view.
					case 106: {
						bitField0_ |= 0x00001000;
						mediaBlob_ = input.readBytes();
						break;
					}
					// 113 = (14 << 3) | 1. Wire type 1 is a fixed 8-byte value, read as a double.
					case 113: {
						bitField0_ |= 0x00002000;
						latitude_ = input.readDouble();
						break;
					}
					// 121 = (15 << 3) | 1, another fixed 8-byte double.
					case 121: {
						bitField0_ |= 0x00004000;
						longitude_ = input.readDouble();
						break;
					}
					// 130 = (16 << 3) | 2. Field numbers from 16 up need a two-byte tag varint,
					// because 130 exceeds 127.
					case 130: {
						bitField0_ |= 0x00008000;
						address_ = input.readBytes();
						break;
					}
					// 136 = (17 << 3) | 0, the highest field number this class knows.
					case 136: {
						bitField0_ |= 0x00010000;
						imageType_ = input.readInt32();
						break;
					}					
					}
				}
			} catch (InvalidProtocolBufferException e) {
				// Attaching the partly filled message lets Builder.mergeFrom(CodedInputStream,
				// ...) keep the fields read before the error.
				throw e.setUnfinishedMessage(this);
			} catch (java.io.IOException e) {
				// Other I/O failures are wrapped, so callers see a single exception type that
				// still carries the partial message.
				throw new InvalidProtocolBufferException(e.getMessage())
						.setUnfinishedMessage(this);
			} finally {
				// The finally block runs on success and on failure, so even a message attached to
				// an exception has its unknown fields set.
				this.unknownFields = unknownFields.build();
				makeExtensionsImmutable();
			}
		}

		/**
		 * Returns the descriptor stored by the outer class's static block; it is null only if that
		 * block has not run.
		 */
		public static final Descriptors.Descriptor getDescriptor() {
			return JeeOPlusStoryLine.internal_static_HeadlineData_descriptor;
		}

		/**
		 * Binds the reflective accessors to this class and its Builder on first use; the outer
		 * static block fixes the accessor names.
		 */
		@Override
		protected FieldAccessorTable internalGetFieldAccessorTable() {
			return JeeOPlusStoryLine.internal_static_HeadlineData_fieldAccessorTable
					.ensureFieldAccessorsInitialized(HeadlineData.class,
							HeadlineData.Builder.class);
		}

		/**
		 * Every parse goes through the private stream constructor. The inherited parseFrom and
		 * parseDelimitedFrom overloads add the required-field check, but parsePartialFrom does
		 * not.
		 */
		public static Parser<HeadlineData> PARSER = new AbstractParser<HeadlineData>() {
			@Override
			public HeadlineData parsePartialFrom(CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws InvalidProtocolBufferException {
				return new HeadlineData(input, extensionRegistry);
			}
		};

		@Override
		public Parser<HeadlineData> getParserForType() {
			return PARSER;
		}

		/**
		 * Presence bits for this message. Bit n-1 stands for field n, for example 0x00000008 for
		 * shareInfo (field 4).
		 */
		private int bitField0_;

		public static final int USERNAME_FIELD_NUMBER = 1;
		/**
		 * Holds either a String or a ByteString; the two getters below swap between them on
		 * demand.
		 */
		private Object userName_;

		/**
		 * Presence comes from the bit alone; an empty string that was explicitly set still reports
		 * true.
		 */
		public boolean hasUserName() {
			return ((bitField0_ & 0x00000001) == 0x00000001);
		}

		/**
		 * Decodes the bytes as UTF-8 on first use. It caches the String only when the bytes are
		 * valid UTF-8, so invalid input stays as the original bytes and writeTo re-emits them
		 * unchanged.
		 */
		public String getUserName() {
			Object ref = userName_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					userName_ = s;
				}
				return s;
			}
		}

		/**
		 * Encodes once and caches the ByteString. writeTo and getSerializedSize both call this, so
		 * the sized bytes and the written bytes are the same object.
		 */
		public ByteString getUserNameBytes() {
			Object ref = userName_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				userName_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		public static final int TIME_FIELD_NUMBER = 2;
		private long time_;

		/**
		 * getTime returns 0 both when unset and when set to 0, so only this bit tells the two
		 * apart. The same holds for every numeric field below.
		 */
		public boolean hasTime() {
			return ((bitField0_ & 0x00000002) == 0x00000002);
		}

		public long getTime() {
			return time_;
		}

		public static final int TYPE_FIELD_NUMBER = 3;
		private int type_;

		public boolean hasType() {
			return ((bitField0_ & 0x00000004) == 0x00000004);
		}

		public int getType() {
			return type_;
		}

		public static final int SHAREINFO_FIELD_NUMBER = 4;
		/**
		 * Holds a String or ByteString, with the same lazy conversion as userName_.
		 */
		private Object shareInfo_;

		public boolean hasShareInfo() {
			return ((bitField0_ & 0x00000008) == 0x00000008);
		}

		/**
		 * Follows the same decode-and-cache-if-valid rule as getUserName.
		 */
		public String getShareInfo() {
			Object ref = shareInfo_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					shareInfo_ = s;
				}
				return s;
			}
		}

		/**
		 * Encodes and caches, like getUserNameBytes.
		 */
		public ByteString getShareInfoBytes() {
			Object ref = shareInfo_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				shareInfo_ = b;
				return b;
			} else {

				return (ByteString) ref;
			}
		}

		public static final int SUBTYPE_FIELD_NUMBER = 5;
		/**
		 * Stored as a plain int; SubType.valueOf turns it into a constant, or null for an unlisted
		 * number.
		 */
		private int subType_;

		public boolean hasSubType() {
			return ((bitField0_ & 0x00000010) == 0x00000010);
		}

		public int getSubType() {
			return subType_;
		}

		public static final int MESSAGETEXT_FIELD_NUMBER = 6;
		/**
		 * Optional text field that keeps the same String/ByteString dual form.
		 */
		private Object messageText_;

		public boolean hasMessageText() {
			return ((bitField0_ & 0x00000020) == 0x00000020);
		}

		/**
		 * Decodes lazily; an unset field returns "" from initFields.
		 */
		public String getMessageText() {
			Object ref = messageText_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					messageText_ = s;
				}
				return s;
			}
		}

		public ByteString getMessageTextBytes() {
			Object ref = messageText_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				messageText_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		/**
		 * Image URL in dual String/ByteString form, converted like the other string fields.
		 */
		public static final int IMAGEURL_FIELD_NUMBER = 7;
		private Object imageUrl_;

		public boolean hasImageUrl() {
			return ((bitField0_ & 0x00000040) == 0x00000040);
		}

		public String getImageUrl() {
			Object ref = imageUrl_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					imageUrl_ = s;
				}
				return s;
			}
		}

		public ByteString getImageUrlBytes() {
			Object ref = imageUrl_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				imageUrl_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		/**
		 * Video URL, stored the same way.
		 */
		public static final int VIDEOURL_FIELD_NUMBER = 8;
		private Object videoUrl_;

		public boolean hasVideoUrl() {
			return ((bitField0_ & 0x00000080) == 0x00000080);
		}

		public String getVideoUrl() {
			Object ref = videoUrl_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					videoUrl_ = s;
				}
				return s;
			}
		}

		public ByteString getVideoUrlBytes() {
			Object ref = videoUrl_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				videoUrl_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		/**
		 * Plain int stored exactly as read or set; no range is checked.
		 */
		public static final int TEXTBACKGROUNDCOLORID_FIELD_NUMBER = 9;
		private int textBackgroundColorId_;

		public boolean hasTextBackgroundColorId() {
			return ((bitField0_ & 0x00000100) == 0x00000100);
		}

		public int getTextBackgroundColorId() {
			return textBackgroundColorId_;
		}

		public static final int TEXTSIZEID_FIELD_NUMBER = 10;
		private int textSizeId_;

		public boolean hasTextSizeId() {
			return ((bitField0_ & 0x00000200) == 0x00000200);
		}

		public int getTextSizeId() {
			return textSizeId_;
		}

		public static final int TEXTTYPEFACEID_FIELD_NUMBER = 11;
		private int textTypefaceId_;

		public boolean hasTextTypefaceId() {
			return ((bitField0_ & 0x00000400) == 0x00000400);
		}

		public int getTextTypefaceId() {
			return textTypefaceId_;
		}

	
		/**
		 * Thumbnail URL in dual String/ByteString form.
		 */
		public static final int VIDEOTHUMBNAILURL_FIELD_NUMBER = 12;
		private Object videoThumbnailUrl_;

		public boolean hasVideoThumbnailUrl() {
			return ((bitField0_ & 0x00000800) == 0x00000800);
		}

		public String getVideoThumbnailUrl() {
			Object ref = videoThumbnailUrl_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					videoThumbnailUrl_ = s;
				}
				return s;
			}
		}

		public ByteString getVideoThumbnailUrlBytes() {
			Object ref = videoThumbnailUrl_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				videoThumbnailUrl_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		public static final int MEDIABLOB_FIELD_NUMBER = 13;
		/**
		 * Binary field: the getter returns the stored ByteString with no conversion.
		 */
		private ByteString mediaBlob_;

		public boolean hasMediaBlob() {
			return ((bitField0_ & 0x00001000) == 0x00001000);
		}

		public ByteString getMediaBlob() {
			return mediaBlob_;
		}

		public static final int LATITUDE_FIELD_NUMBER = 14;
		/**
		 * Always written as a fixed 8-byte double when present.
		 */
		private double latitude_;

		public boolean hasLatitude() {
			return ((bitField0_ & 0x00002000) == 0x00002000);
		}

		public double getLatitude() {
			return latitude_;
		}

		public static final int LONGITUDE_FIELD_NUMBER = 15;
		private double longitude_;

		public boolean hasLongitude() {
			return ((bitField0_ & 0x00004000) == 0x00004000);
		}

		public double getLongitude() {
			return longitude_;
		}

		public static final int ADDRESS_FIELD_NUMBER = 16;
		/**
		 * Kept as raw bytes with no String accessor, unlike the URL fields.
		 */
		private ByteString address_;

		public boolean hasAddress() {
			return ((bitField0_ & 0x00008000) == 0x00008000);
		}

		public ByteString getAddress() {
			return address_;
		}

		public static final int IMAGETYPE_FIELD_NUMBER = 17;
		/**
		 * Stored as a plain int; ImageType.valueOf maps 1 to 3 to constants and anything else to
		 * null.
		 */
		private int imageType_;

		public boolean hasImageType() {
			return ((bitField0_ & 0x00010000) == 0x00010000);
		}

		public int getImageType() {
			return imageType_;
		}

		/**
		 * Assigns defaults only; has-bits are left alone, so every field still reads as absent
		 * afterwards.
		 */
		private void initFields() {
			userName_ = "";
			time_ = 0L;
			type_ = 0;
			shareInfo_ = "";
			subType_ = 0;
			messageText_ = "";
			imageUrl_ = "";
			videoUrl_ = "";
			textBackgroundColorId_ = 0;
			textSizeId_ = 0;
			textTypefaceId_ = 0;
			videoThumbnailUrl_ = "";
			mediaBlob_ = ByteString.EMPTY;
			latitude_ = 0D;
			longitude_ = 0D;
			address_ = ByteString.EMPTY;
			imageType_ = 0;
		}

		/**
		 * -1 means not yet computed, 0 means a required field is missing, and 1 means all four are
		 * present. Caching is sound because the has-bits do not change after construction.
		 */
		private byte memoizedIsInitialized = -1;

		/**
		 * Checks the four required fields in field order and stops at the first missing one. For
		 * example, a message with userName, time and type but no shareInfo returns false and
		 * caches 0.
		 */
		public final boolean isInitialized() {
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1)
				return true;
			if (isInitialized == 0)
				return false;

			if (!hasUserName()) {
				memoizedIsInitialized = 0;
				return false;
			}
			if (!hasTime()) {
				memoizedIsInitialized = 0;
				return false;
			}
			if (!hasType()) {
				memoizedIsInitialized = 0;
				return false;
			}
			if (!hasShareInfo()) {
				memoizedIsInitialized = 0;
				return false;
			}
			memoizedIsInitialized = 1;
			return true;
		}

		/**
		 * Sizes the message first so memoizedSerializedSize is filled. Present fields are then
		 * written in ascending field number, followed by unknown fields. Required fields are not
		 * checked here, so a partial message serializes without them.
		 */
		public void writeTo(CodedOutputStream output) throws IOException {
			getSerializedSize();
			// String fields are written through the Bytes getters, which also leave the field
			// holding the cached ByteString.
			if (((bitField0_ & 0x00000001) == 0x00000001)) {
				output.writeBytes(1, getUserNameBytes());
			}
			if (((bitField0_ & 0x00000002) == 0x00000002)) {
				output.writeInt64(2, time_);
			}
			if (((bitField0_ & 0x00000004) == 0x00000004)) {
				output.writeInt32(3, type_);
			}
			if (((bitField0_ & 0x00000008) == 0x00000008)) {
				output.writeBytes(4, getShareInfoBytes());
			}
			if (((bitField0_ & 0x00000010) == 0x00000010)) {
				output.writeInt32(5, subType_);
			}
			if (((bitField0_ & 0x00000020) == 0x00000020)) {
				output.writeBytes(6, getMessageTextBytes());
			}
			if (((bitField0_ & 0x00000040) == 0x00000040)) {
				output.writeBytes(7, getImageUrlBytes());
			}
			if (((bitField0_ & 0x00000080) == 0x00000080)) {
				output.writeBytes(8, getVideoUrlBytes());
			}
			if (((bitField0_ & 0x00000100) == 0x00000100)) {
				output.writeInt32(9, textBackgroundColorId_);
			}
			if (((bitField0_ & 0x00000200) == 0x00000200)) {
				output.writeInt32(10, textSizeId_);
			}
			if (((bitField0_ & 0x00000400) == 0x00000400)) {
				output.writeInt32(11, textTypefaceId_);
			}
			if (((bitField0_ & 0x00000800) == 0x00000800)) {
				output.writeBytes(12, getVideoThumbnailUrlBytes());
			}
			if (((bitField0_ & 0x00001000) == 0x00001000)) {
				output.writeBytes(13, mediaBlob_);
			}
			if (((bitField0_ & 0x00002000) == 0x00002000)) {
				output.writeDouble(14, latitude_);
			}
			if (((bitField0_ & 0x00004000) == 0x00004000)) {
				output.writeDouble(15, longitude_);
			}
			if (((bitField0_ & 0x00008000) == 0x00008000)) {
				output.writeBytes(16, address_);
			}
			if (((bitField0_ & 0x00010000) == 0x00010000)) {
				output.writeInt32(17, imageType_);
			}			
			getUnknownFields().writeTo(output);
		}

		/**
		 * -1 means not computed; any other value is returned as-is on later calls.
		 */
		private int memoizedSerializedSize = -1;

		/**
		 * Sums the tag, length and payload of each present field plus the unknown fields. For
		 * example, userName "ab" costs 1 tag byte + 1 length byte + 2 = 4, and time 5 costs 1 + 1
		 * = 2.
		 */
		public int getSerializedSize() {
			int size = memoizedSerializedSize;
			if (size != -1)
				return size;

			size = 0;
			if (((bitField0_ & 0x00000001) == 0x00000001)) {
				size += CodedOutputStream.computeBytesSize(1, getUserNameBytes());
			}
			if (((bitField0_ & 0x00000002) == 0x00000002)) {
				size += CodedOutputStream.computeInt64Size(2, time_);
			}
			if (((bitField0_ & 0x00000004) == 0x00000004)) {
				// int32 values are varints, so a negative type_ costs 10 payload bytes because it
				// is sign-extended to 64 bits.
				size += CodedOutputStream.computeInt32Size(3, type_);
			}
			if (((bitField0_ & 0x00000008) == 0x00000008)) {
				size += CodedOutputStream.computeBytesSize(4, getShareInfoBytes());
			}
			if (((bitField0_ & 0x00000010) == 0x00000010)) {
				size += CodedOutputStream.computeInt32Size(5, subType_);
			}
			if (((bitField0_ & 0x00000020) == 0x00000020)) {
				size += CodedOutputStream.computeBytesSize(6, getMessageTextBytes());
			}
			if (((bitField0_ & 0x00000040) == 0x00000040)) {
				size += CodedOutputStream.computeBytesSize(7, getImageUrlBytes());
			}
			if (((bitField0_ & 0x00000080) == 0x00000080)) {
				size += CodedOutputStream.computeBytesSize(8, getVideoUrlBytes());
			}
			if (((bitField0_ & 0x00000100) == 0x00000100)) {
				size += CodedOutputStream.computeInt32Size(9, textBackgroundColorId_);
			}
			if (((bitField0_ & 0x00000200) == 0x00000200)) {
				size += CodedOutputStream.computeInt32Size(10, textSizeId_);
			}
			if (((bitField0_ & 0x00000400) == 0x00000400)) {
				size += CodedOutputStream.computeInt32Size(11, textTypefaceId_);
			}
			if (((bitField0_ & 0x00000800) == 0x00000800)) {
				size += CodedOutputStream.computeBytesSize(12, getVideoThumbnailUrlBytes());
			}
			if (((bitField0_ & 0x00001000) == 0x00001000)) {
				size += CodedOutputStream.computeBytesSize(13, mediaBlob_);
			}
			if (((bitField0_ & 0x00002000) == 0x00002000)) {
				// A double always costs 1 tag byte plus 8 payload bytes, so 9 in total.
				size += CodedOutputStream.computeDoubleSize(14, latitude_);
			}
			if (((bitField0_ & 0x00004000) == 0x00004000)) {
				size += CodedOutputStream.computeDoubleSize(15, longitude_);
			}
			if (((bitField0_ & 0x00008000) == 0x00008000)) {
				// Field 16 needs a 2-byte tag, so an empty address still costs 2 + 1 = 3 bytes.
				size += CodedOutputStream.computeBytesSize(16, address_);
			}
			if (((bitField0_ & 0x00010000) == 0x00010000)) {
				size += CodedOutputStream.computeInt32Size(17, imageType_);
			}			
			
			// Unknown fields are counted last, matching the order in which writeTo emits them.
			size += getUnknownFields().getSerializedSize();
			memoizedSerializedSize = size;
			return size;
		}

		/**
		 * Java serialization of this message goes through the superclass's replacement object.
		 */
		@Override
		protected Object writeReplace() throws ObjectStreamException {
			return super.writeReplace();
		}

		/**
		 * Every parseFrom overload delegates to PARSER and fails if any of the four required
		 * fields is missing.
		 */
		public static HeadlineData parseFrom(ByteString data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}

		public static HeadlineData parseFrom(ByteString data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}

		public static HeadlineData parseFrom(byte[] data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}

		public static HeadlineData parseFrom(byte[] data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}

		public static HeadlineData parseFrom(InputStream input)
				throws IOException {
			return PARSER.parseFrom(input);
		}

		public static HeadlineData parseFrom(InputStream input,
				ExtensionRegistryLite extensionRegistry) throws IOException {
			return PARSER.parseFrom(input, extensionRegistry);
		}

		/**
		 * Reads a varint length prefix before the message body, so several messages can share one
		 * stream.
		 */
		public static HeadlineData parseDelimitedFrom(InputStream input)
				throws IOException {
			return PARSER.parseDelimitedFrom(input);
		}

		public static HeadlineData parseDelimitedFrom(InputStream input,
				ExtensionRegistryLite extensionRegistry) throws IOException {
			return PARSER.parseDelimitedFrom(input, extensionRegistry);
		}

		public static HeadlineData parseFrom(CodedInputStream input)
				throws IOException {
			return PARSER.parseFrom(input);
		}

		public static HeadlineData parseFrom(CodedInputStream input,
				ExtensionRegistryLite extensionRegistry) throws IOException {
			return PARSER.parseFrom(input, extensionRegistry);
		}

		/**
		 * Returns a builder with no bits set and string fields at "".
		 */
		public static Builder newBuilder() {
			return Builder.create();
		}

		public Builder newBuilderForType() {
			return newBuilder();
		}

		/**
		 * Copies only the fields present in the prototype, plus its unknown fields.
		 */
		public static Builder newBuilder(HeadlineData prototype) {
			return newBuilder().mergeFrom(prototype);
		}

		public Builder toBuilder() {
			return newBuilder(this);
		}

		/**
		 * Used by the library when this message sits inside a parent builder that must hear about
		 * changes.
		 */
		@Override
		protected Builder newBuilderForType(BuilderParent parent) {
			Builder builder = new Builder(parent);
			return builder;
		}

		/**
		 * Mutable counterpart with its own field copies and bitField0_. buildPartial copies values
		 * into a new message, so later builder changes never reach messages already built.
		 */
		public static final class Builder extends GeneratedMessage.Builder<Builder> implements HeadlineDataOrBuilder {
			
			public static final Descriptors.Descriptor getDescriptor() {
				return JeeOPlusStoryLine.internal_static_HeadlineData_descriptor;
			}

			@Override
			protected FieldAccessorTable internalGetFieldAccessorTable() {
				return JeeOPlusStoryLine.internal_static_HeadlineData_fieldAccessorTable
						.ensureFieldAccessorsInitialized(HeadlineData.class, Builder.class);
			}

			private Builder() {
				maybeForceBuilderInitialization();
			}

			/**
			 * The parent is notified through onChanged whenever a setter, clearer or merge changes
			 * this builder.
			 */
			private Builder(BuilderParent parent) {
				super(parent);
				maybeForceBuilderInitialization();
			}

			private void maybeForceBuilderInitialization() {
				if (HeadlineData.alwaysUseFieldBuilders) {
				}
			}

			private static Builder create() {
				return new Builder();
			}

			/**
			 * Resets each field to its default and clears its bit; super.clear also drops the
			 * unknown fields.
			 */
			public Builder clear() {
				super.clear();
				userName_ = "";
				bitField0_ = (bitField0_ & ~0x00000001);
				time_ = 0L;
				bitField0_ = (bitField0_ & ~0x00000002);
				type_ = 0;
				bitField0_ = (bitField0_ & ~0x00000004);
				shareInfo_ = "";
				bitField0_ = (bitField0_ & ~0x00000008);
				subType_ = 0;
				bitField0_ = (bitField0_ & ~0x00000010);
				messageText_ = "";
				bitField0_ = (bitField0_ & ~0x00000020);
				imageUrl_ = "";
				bitField0_ = (bitField0_ & ~0x00000040);
				videoUrl_ = "";
				bitField0_ = (bitField0_ & ~0x00000080);
				textBackgroundColorId_ = 0;
				bitField0_ = (bitField0_ & ~0x00000100);
				textSizeId_ = 0;
				bitField0_ = (bitField0_ & ~0x00000200);
				textTypefaceId_ = 0;
				bitField0_ = (bitField0_ & ~0x00000400);
				videoThumbnailUrl_ = "";
				bitField0_ = (bitField0_ & ~0x00000800);
				mediaBlob_ = ByteString.EMPTY;
				bitField0_ = (bitField0_ & ~0x00001000);
				latitude_ = 0D;
				bitField0_ = (bitField0_ & ~0x00002000);
				longitude_ = 0D;
				bitField0_ = (bitField0_ & ~0x00004000);
				address_ = ByteString.EMPTY;
				bitField0_ = (bitField0_ & ~0x00008000);
				imageType_ = 0;
				bitField0_ = (bitField0_ & ~0x00010000);				
				return this;
			}

			/**
			 * Snapshots through buildPartial, which skips the required-field check, so cloning
			 * works on incomplete builders too.
			 */
			public Builder clone() {
				return create().mergeFrom(buildPartial());
			}

			public Descriptors.Descriptor getDescriptorForType() {
				return JeeOPlusStoryLine.internal_static_HeadlineData_descriptor;
			}

			public HeadlineData getDefaultInstanceForType() {
				return HeadlineData.getDefaultInstance();
			}

			/**
			 * Throws when userName, time, type or shareInfo is unset; use buildPartial to skip
			 * that check.
			 */
			public HeadlineData build() {
				HeadlineData result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			/**
			 * Copies every value whether or not its bit is set; presence in the result comes only
			 * from the copied bits.
			 */
			public HeadlineData buildPartial() {
				HeadlineData result = new HeadlineData(this);
				// Bit positions match between builder and message, so each set bit maps to the
				// same bit in the result.
				int from_bitField0_ = bitField0_;
				int to_bitField0_ = 0;
				if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
					to_bitField0_ |= 0x00000001;
				}
				result.userName_ = userName_;
				if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
					to_bitField0_ |= 0x00000002;
				}
				result.time_ = time_;
				if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
					to_bitField0_ |= 0x00000004;
				}
				result.type_ = type_;
				if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
					to_bitField0_ |= 0x00000008;
				}
				result.shareInfo_ = shareInfo_;
				if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
					to_bitField0_ |= 0x00000010;
				}
				result.subType_ = subType_;
				if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
					to_bitField0_ |= 0x00000020;
				}
				result.messageText_ = messageText_;
				if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
					to_bitField0_ |= 0x00000040;
				}
				result.imageUrl_ = imageUrl_;
				if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
					to_bitField0_ |= 0x00000080;
				}
				result.videoUrl_ = videoUrl_;
				if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
					to_bitField0_ |= 0x00000100;
				}
				result.textBackgroundColorId_ = textBackgroundColorId_;
				if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
					to_bitField0_ |= 0x00000200;
				}
				result.textSizeId_ = textSizeId_;
				if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
					to_bitField0_ |= 0x00000400;
				}
				result.textTypefaceId_ = textTypefaceId_;
				if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
					to_bitField0_ |= 0x00000800;
				}
				result.videoThumbnailUrl_ = videoThumbnailUrl_;
				if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
					to_bitField0_ |= 0x00001000;
				}
				result.mediaBlob_ = mediaBlob_;
				if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
					to_bitField0_ |= 0x00002000;
				}
				result.latitude_ = latitude_;
				if (((from_bitField0_ & 0x00004000) == 0x00004000)) {
					to_bitField0_ |= 0x00004000;
				}
				result.longitude_ = longitude_;
				if (((from_bitField0_ & 0x00008000) == 0x00008000)) {
					to_bitField0_ |= 0x00008000;
				}
				result.address_ = address_;
				if (((from_bitField0_ & 0x00010000) == 0x00010000)) {
					to_bitField0_ |= 0x00010000;
				}
				result.imageType_ = imageType_;				
				result.bitField0_ = to_bitField0_;
				// Tells the library a message was built from this builder.
				onBuilt();
				return result;
			}

			/**
			 * Messages of any other type are merged reflectively by the superclass, field by
			 * field.
			 */
			public Builder mergeFrom(Message other) {
				if (other instanceof HeadlineData) {
					return mergeFrom((HeadlineData) other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			/**
			 * Only fields present in other overwrite this builder; absent ones keep their current
			 * values. For example, merging a message with only time=5 changes time and leaves
			 * userName as it was.
			 */
			public Builder mergeFrom(HeadlineData other) {
				// Nothing in the default instance is present, so merging it could not change
				// anything.
				if (other == HeadlineData.getDefaultInstance())					return this;
				// String fields copy the raw String-or-ByteString object directly, avoiding a
				// decode or encode step.
				if (other.hasUserName()) {
					bitField0_ |= 0x00000001;
					userName_ = other.userName_;
					onChanged();
				}
				// Numeric and bytes fields go through their setters, which set the bit and call
				// onChanged.
				if (other.hasTime()) {
					setTime(other.getTime());
				}
				if (other.hasType()) {
					setType(other.getType());
				}
				if (other.hasShareInfo()) {
					bitField0_ |= 0x00000008;
					shareInfo_ = other.shareInfo_;
					onChanged();
				}
				if (other.hasSubType()) {
					setSubType(other.getSubType());
				}
				if (other.hasMessageText()) {
					bitField0_ |= 0x00000020;
					messageText_ = other.messageText_;
					onChanged();
				}
				if (other.hasImageUrl()) {
					bitField0_ |= 0x00000040;
					imageUrl_ = other.imageUrl_;
					onChanged();
				}
				if (other.hasVideoUrl()) {
					bitField0_ |= 0x00000080;
					videoUrl_ = other.videoUrl_;
					onChanged();
				}
				if (other.hasTextBackgroundColorId()) {
					setTextBackgroundColorId(other.getTextBackgroundColorId());
				}
				if (other.hasTextSizeId()) {
					setTextSizeId(other.getTextSizeId());
				}
				if (other.hasTextTypefaceId()) {
					setTextTypefaceId(other.getTextTypefaceId());
				}
				if (other.hasVideoThumbnailUrl()) {
					bitField0_ |= 0x00000800;
					videoThumbnailUrl_ = other.videoThumbnailUrl_;
					onChanged();
				}
				if (other.hasMediaBlob()) {
					setMediaBlob(other.getMediaBlob());
				}
				if (other.hasLatitude()) {
					setLatitude(other.getLatitude());
				}
				if (other.hasLongitude()) {
					setLongitude(other.getLongitude());
				}
				if (other.hasAddress()) {
					setAddress(other.getAddress());
				}
				if (other.hasImageType()) {
					setImageType(other.getImageType());
				}				
				// Unknown fields are merged, not replaced, so tags from both sides are kept.
				this.mergeUnknownFields(other.getUnknownFields());
				return this;
			}

			/**
			 * Not memoized, because the builder's bits change with every setter or clearer.
			 */
			public final boolean isInitialized() {
				if (!hasUserName()) {

					return false;
				}
				if (!hasTime()) {

					return false;
				}
				if (!hasType()) {

					return false;
				}
				if (!hasShareInfo()) {

					return false;
				}
				return true;
			}

			/**
			 * Merges whatever the parser read, even when parsing fails. On an error, the partial
			 * message is merged in the finally block before the exception propagates.
			 */
			public Builder mergeFrom(CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws IOException {
				HeadlineData parsedMessage = null;
				try {
					parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					// The unfinished message attached by the parsing constructor carries the
					// fields read before the failure.
					parsedMessage = (HeadlineData) e.getUnfinishedMessage();
					throw e;
				} finally {
					if (parsedMessage != null) {
						mergeFrom(parsedMessage);
					}
				}
				return this;
			}

			/**
			 * Presence bits for the builder, laid out exactly like the message's.
			 */
			private int bitField0_;

			/**
			 * Starts as "" rather than null, so getters work before any setter is called.
			 */
			private Object userName_ = "";

			public boolean hasUserName() {
				return ((bitField0_ & 0x00000001) == 0x00000001);
			}

			/**
			 * Same decode rule as the message getter: the String is cached only when the bytes are
			 * valid UTF-8.
			 */
			public String getUserName() {
				Object ref = userName_;
				if (!(ref instanceof String)) {
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					if (bs.isValidUtf8())
						userName_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}

			public ByteString getUserNameBytes() {
				Object ref = userName_;
				if (ref instanceof String) {
					ByteString b = ByteString.copyFromUtf8((String) ref);
					userName_ = b;
					return b;
				} else {
					return (ByteString) ref;
				}
			}

			/**
			 * Null is rejected with NullPointerException; an empty string is accepted and still
			 * sets the bit.
			 */
			public Builder setUserName(String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000001;
				userName_ = value;
				onChanged();
				return this;
			}

			/**
			 * Restores "" from the default instance and clears the bit, so a later build fails
			 * until the field is set again.
			 */
			public Builder clearUserName() {
				bitField0_ = (bitField0_ & ~0x00000001);
				userName_ = getDefaultInstance().getUserName();
				onChanged();
				return this;
			}

			/**
			 * Stores the bytes without checking UTF-8; getUserName decodes them later.
			 */
			public Builder setUserNameBytes(ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000001;
				userName_ = value;
				onChanged();
				return this;
			}

			private long time_;

			public boolean hasTime() {
				return ((bitField0_ & 0x00000002) == 0x00000002);
			}

			public long getTime() {
				return time_;
			}

			/**
			 * Any long is accepted; setting 0 still marks the field present.
			 */
			public Builder setTime(long value) {
				bitField0_ |= 0x00000002;
				time_ = value;
				onChanged();
				return this;
			}

			/**
			 * Clears the bit and resets the value to 0, so build fails until time is set again.
			 */
			public Builder clearTime() {
				bitField0_ = (bitField0_ & ~0x00000002);
				time_ = 0L;
				onChanged();
				return this;
			}

			private int type_;

			public boolean hasType() {
				return ((bitField0_ & 0x00000004) == 0x00000004);
			}

			public int getType() {
				return type_;
			}

			/**
			 * Accepts any int, including numbers that Type.valueOf maps to null.
			 */
			public Builder setType(int value) {
				bitField0_ |= 0x00000004;
				type_ = value;
				onChanged();
				return this;
			}

			public Builder clearType() {
				bitField0_ = (bitField0_ & ~0x00000004);
				type_ = 0;
				onChanged();
				return this;
			}

			private Object shareInfo_ = "";

			public boolean hasShareInfo() {
				return ((bitField0_ & 0x00000008) == 0x00000008);
			}

			public String getShareInfo() {
				Object ref = shareInfo_;
				if (!(ref instanceof String)) {
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					if (bs.isValidUtf8())
						shareInfo_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}

			public ByteString getShareInfoBytes() {
				Object ref = shareInfo_;
				if (ref instanceof String) {
					ByteString b = ByteString.copyFromUtf8((String) ref);
					shareInfo_ = b;
					return b;
				} else {
					return (ByteString) ref;
				}
			}

			/**
			 * Required field: build fails until either this setter or setShareInfoBytes has been
			 * called.
			 */
			public Builder setShareInfo(String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000008;
				shareInfo_ = value;
				onChanged();
				return this;
			}

			public Builder clearShareInfo() {
				bitField0_ = (bitField0_ & ~0x00000008);
				shareInfo_ = getDefaultInstance().getShareInfo();
				onChanged();
				return this;
			}

			public Builder setShareInfoBytes(ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000008;
				shareInfo_ = value;
				onChanged();
				return this;
			}

			private int subType_;

			public boolean hasSubType() {
				return ((bitField0_ & 0x00000010) == 0x00000010);
			}

			public int getSubType() {
				return subType_;
			}

			/**
			 * Accepts any int; no check against SubType numbers.
			 */
			public Builder setSubType(int value) {
				bitField0_ |= 0x00000010;
				subType_ = value;
				onChanged();
				return this;
			}

			public Builder clearSubType() {
				bitField0_ = (bitField0_ & ~0x00000010);
				subType_ = 0;
				onChanged();
				return this;
			}

			private Object messageText_ = "";

			public boolean hasMessageText() {
				return ((bitField0_ & 0x00000020) == 0x00000020);
			}

			public String getMessageText() {
				Object ref = messageText_;
				if (!(ref instanceof String)) {
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					if (bs.isValidUtf8())
						messageText_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}

			public ByteString getMessageTextBytes() {
				Object ref = messageText_;
				if (ref instanceof String) {
					ByteString b = ByteString.copyFromUtf8((String) ref);
					messageText_ = b;
					return b;
				} else {
					return (ByteString) ref;
				}
			}

			/**
			 * Sets the optional text and marks it present; null is rejected.
			 */
			public Builder setMessageText(String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000020;
				messageText_ = value;
				onChanged();
				return this;
			}

			public Builder clearMessageText() {
				bitField0_ = (bitField0_ & ~0x00000020);
				messageText_ = getDefaultInstance().getMessageText();
				onChanged();
				return this;
			}

			public Builder setMessageTextBytes(ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000020;
				messageText_ = value;
				onChanged();
				return this;
			}

			private Object imageUrl_ = "";

			public boolean hasImageUrl() {
				return ((bitField0_ & 0x00000040) == 0x00000040);
			}

			public String getImageUrl() {
				Object ref = imageUrl_;
				if (!(ref instanceof String)) {
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					if (bs.isValidUtf8())
						imageUrl_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}

			public ByteString getImageUrlBytes() {
				Object ref = imageUrl_;
				if (ref instanceof String) {
					ByteString b = ByteString.copyFromUtf8((String) ref);
					imageUrl_ = b;
					return b;
				} else {
					return (ByteString) ref;
				}
			}

			public Builder setImageUrl(String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000040;
				imageUrl_ = value;
				onChanged();
				return this;
			}

			public Builder clearImageUrl() {
				bitField0_ = (bitField0_ & ~0x00000040);
				imageUrl_ = getDefaultInstance().getImageUrl();
				onChanged();
				return this;
			}

			public Builder setImageUrlBytes(ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000040;
				imageUrl_ = value;
				onChanged();
				return this;
			}

			private Object videoUrl_ = "";

			public boolean hasVideoUrl() {
				return ((bitField0_ & 0x00000080) == 0x00000080);
			}

			public String getVideoUrl() {
				Object ref = videoUrl_;
				if (!(ref instanceof String)) {
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					if (bs.isValidUtf8())
						videoUrl_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}

			public ByteString getVideoUrlBytes() {
				Object ref = videoUrl_;
				if (ref instanceof String) {
					ByteString b = ByteString.copyFromUtf8((String) ref);
					videoUrl_ = b;
					return b;
				} else {
					return (ByteString) ref;
				}
			}

			public Builder setVideoUrl(String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000080;
				videoUrl_ = value;
				onChanged();
				return this;
			}

			public Builder clearVideoUrl() {
				bitField0_ = (bitField0_ & ~0x00000080);
				videoUrl_ = getDefaultInstance().getVideoUrl();
				onChanged();
				return this;
			}

			public Builder setVideoUrlBytes(ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000080;
				videoUrl_ = value;
				onChanged();
				return this;
			}

			private int textBackgroundColorId_;

			public boolean hasTextBackgroundColorId() {
				return ((bitField0_ & 0x00000100) == 0x00000100);
			}

			public int getTextBackgroundColorId() {
				return textBackgroundColorId_;
			}

			/**
			 * Fields 9 to 11 take any int and store it unchanged.
			 */
			public Builder setTextBackgroundColorId(int value) {
				bitField0_ |= 0x00000100;
				textBackgroundColorId_ = value;
				onChanged();
				return this;
			}

			public Builder clearTextBackgroundColorId() {
				bitField0_ = (bitField0_ & ~0x00000100);
				textBackgroundColorId_ = 0;
				onChanged();
				return this;
			}

			private int textSizeId_;

			public boolean hasTextSizeId() {
				return ((bitField0_ & 0x00000200) == 0x00000200);
			}

			public int getTextSizeId() {
				return textSizeId_;
			}

			public Builder setTextSizeId(int value) {
				bitField0_ |= 0x00000200;
				textSizeId_ = value;
				onChanged();
				return this;
			}

			public Builder clearTextSizeId() {
				bitField0_ = (bitField0_ & ~0x00000200);
				textSizeId_ = 0;
				onChanged();
				return this;
			}

			private int textTypefaceId_;

			public boolean hasTextTypefaceId() {
				return ((bitField0_ & 0x00000400) == 0x00000400);
			}

			public int getTextTypefaceId() {
				return textTypefaceId_;
			}

			public Builder setTextTypefaceId(int value) {
				bitField0_ |= 0x00000400;
				textTypefaceId_ = value;
				onChanged();
				return this;
			}

			public Builder clearTextTypefaceId() {
				bitField0_ = (bitField0_ & ~0x00000400);
				textTypefaceId_ = 0;
				onChanged();
				return this;
			}

			private Object videoThumbnailUrl_ = "";

			public boolean hasVideoThumbnailUrl() {
				return ((bitField0_ & 0x00000800) == 0x00000800);
			}

			public String getVideoThumbnailUrl() {
				Object ref = videoThumbnailUrl_;
				if (!(ref instanceof String)) {
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					if (bs.isValidUtf8())
						videoThumbnailUrl_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}

			public ByteString getVideoThumbnailUrlBytes() {
				Object ref = videoThumbnailUrl_;
				if (ref instanceof String) {
					ByteString b = ByteString.copyFromUtf8((String) ref);
					videoThumbnailUrl_ = b;
					return b;
				} else {
					return (ByteString) ref;
				}
			}

			public Builder setVideoThumbnailUrl(String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000800;
				videoThumbnailUrl_ = value;
				onChanged();
				return this;
			}

			public Builder clearVideoThumbnailUrl() {
				bitField0_ = (bitField0_ & ~0x00000800);
				videoThumbnailUrl_ = getDefaultInstance().getVideoThumbnailUrl();
				onChanged();
				return this;
			}

			public Builder setVideoThumbnailUrlBytes(ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000800;
				videoThumbnailUrl_ = value;
				onChanged();
				return this;
			}

			private ByteString mediaBlob_ = ByteString.EMPTY;

			public boolean hasMediaBlob() {
				return ((bitField0_ & 0x00001000) == 0x00001000);
			}

			public ByteString getMediaBlob() {
				return mediaBlob_;
			}

			/**
			 * Null is rejected; an empty ByteString is accepted and marks the field present.
			 */
			public Builder setMediaBlob(ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00001000;
				mediaBlob_ = value;
				onChanged();
				return this;
			}

			public Builder clearMediaBlob() {
				bitField0_ = (bitField0_ & ~0x00001000);
				mediaBlob_ = getDefaultInstance().getMediaBlob();
				onChanged();
				return this;
			}

			private double latitude_;

			public boolean hasLatitude() {
				return ((bitField0_ & 0x00002000) == 0x00002000);
			}

			public double getLatitude() {
				return latitude_;
			}

			/**
			 * Any double is stored unchanged; this setter does no range check.
			 */
			public Builder setLatitude(double value) {
				bitField0_ |= 0x00002000;
				latitude_ = value;
				onChanged();
				return this;
			}

			public Builder clearLatitude() {
				bitField0_ = (bitField0_ & ~0x00002000);
				latitude_ = 0D;
				onChanged();
				return this;
			}

			private double longitude_;

			public boolean hasLongitude() {
				return ((bitField0_ & 0x00004000) == 0x00004000);
			}

			public double getLongitude() {
				return longitude_;
			}

			public Builder setLongitude(double value) {
				bitField0_ |= 0x00004000;
				longitude_ = value;
				onChanged();
				return this;
			}

			public Builder clearLongitude() {
				bitField0_ = (bitField0_ & ~0x00004000);
				longitude_ = 0D;
				onChanged();
				return this;
			}

			private ByteString address_ = ByteString.EMPTY;

			public boolean hasAddress() {
				return ((bitField0_ & 0x00008000) == 0x00008000);
			}

			public ByteString getAddress() {
				return address_;
			}

			/**
			 * Stores the raw bytes; null is rejected.
			 */
			public Builder setAddress(ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00008000;
				address_ = value;
				onChanged();
				return this;
			}

			public Builder clearAddress() {
				bitField0_ = (bitField0_ & ~0x00008000);
				address_ = getDefaultInstance().getAddress();
				onChanged();
				return this;
			}

			private int imageType_;

			public boolean hasImageType() {
				return ((bitField0_ & 0x00010000) == 0x00010000);
			}

			public int getImageType() {
				return imageType_;
			}

			/**
			 * Accepts any int, even one that ImageType.valueOf maps to null.
			 */
			public Builder setImageType(int value) {
				bitField0_ |= 0x00010000;
				imageType_ = value;
				onChanged();
				return this;
			}

			public Builder clearImageType() {
				bitField0_ = (bitField0_ & ~0x00010000);
				imageType_ = 0;
				onChanged();
				return this;
			}
			
		}

		/**
		 * Each constant carries an index, its position in the descriptor's value list, and a
		 * value, the number stored in the subType field. For example, Sticker_Gif has index 3 and
		 * value 4.
		 */
		public enum SubType implements ProtocolMessageEnum {
			Generic(0, 1),
			FirstWelcomeMessage(1, 2),
			Sticker_Bitmap(2, 3),
			Sticker_Gif(3, 4);

			public static final int Generic_VALUE = 1;
			public static final int FirstWelcomeMessage_VALUE = 2;
			public static final int Sticker_Bitmap_VALUE = 3;
			public static final int Sticker_Gif_VALUE = 4;

			public final int getNumber() {
				return value;
			}

			/**
			 * Maps a stored number to a constant; any unlisted number, including 0, gives null.
			 */
			public static SubType valueOf(int value) {
				switch (value) {
				case 1:
					return Generic;
				case 2:
					return FirstWelcomeMessage;
				case 3:
					return Sticker_Bitmap;
				case 4:
					return Sticker_Gif;
				default:
					return null;
				}
			}

			public static Internal.EnumLiteMap<SubType> internalGetValueMap() {
				return internalValueMap;
			}
			/**
			 * Lookup hook that the library calls to resolve numbers found on the wire.
			 */
			private static Internal.EnumLiteMap<SubType> internalValueMap = new Internal.EnumLiteMap<SubType>() {
				public SubType findValueByNumber(int number) {
					return SubType.valueOf(number);
				}
			};

			/**
			 * Uses the position index, not the wire number, to pick the value descriptor.
			 */
			public final Descriptors.EnumValueDescriptor getValueDescriptor() {
				return getDescriptor().getValues().get(index);
			}

			public final Descriptors.EnumDescriptor getDescriptorForType() {
				return getDescriptor();
			}

			/**
			 * The position 1 must match this enum's place in HeadlineData's descriptor; reordering
			 * the enums there would break this lookup.
			 */
			public static final Descriptors.EnumDescriptor getDescriptor() {
				return HeadlineData.getDescriptor().getEnumTypes().get(1);
			}

			private static final SubType[] VALUES = values();

			/**
			 * Rejects a value descriptor from any other enum, then picks the constant by position.
			 * Index 2, for example, gives Sticker_Bitmap.
			 */
			public static SubType valueOf(Descriptors.EnumValueDescriptor desc) {
				if (desc.getType() != getDescriptor()) {
					throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
				}
				return VALUES[desc.getIndex()];
			}

			private final int index;

			private final int value;

			private SubType(int index, int value) {
				this.index = index;
				this.value = value;
			}
		}

		/**
		 * Numbers 1 to 3 sit at positions 0 to 2, the same offset-by-one layout as SubType.
		 */
		public enum ImageType implements ProtocolMessageEnum {
			ImageType_Generic(0, 1),
			ImageType_AnimatedImage(1, 2),
			ImageType_AnimatedImageNoAnimation(2, 3);

			public static final int ImageType_Generic_VALUE = 1;
			public static final int ImageType_AnimatedImage_VALUE = 2;
			public static final int ImageType_AnimatedImageNoAnimation_VALUE = 3;

			public final int getNumber() {
				return value;
			}

			public static ImageType valueOf(int value) {
				switch (value) {
				case 1:
					return ImageType_Generic;
				case 2:
					return ImageType_AnimatedImage;
				case 3:
					return ImageType_AnimatedImageNoAnimation;
				default:
					return null;
				}
			}

			public static Internal.EnumLiteMap<ImageType> internalGetValueMap() {
				return internalValueMap;
			}
			private static Internal.EnumLiteMap<ImageType> internalValueMap = new Internal.EnumLiteMap<ImageType>() {
				public ImageType findValueByNumber(int number) {
					return ImageType.valueOf(number);
				}
			};

			public final Descriptors.EnumValueDescriptor getValueDescriptor() {
				return getDescriptor().getValues().get(index);
			}

			public final Descriptors.EnumDescriptor getDescriptorForType() {
				return getDescriptor();
			}

			/**
			 * Position 2 in HeadlineData's enum list.
			 */
			public static final Descriptors.EnumDescriptor getDescriptor() {
				return HeadlineData.getDescriptor().getEnumTypes().get(2);
			}

			private static final ImageType[] VALUES = values();

			public static ImageType valueOf(
					Descriptors.EnumValueDescriptor desc) {
				if (desc.getType() != getDescriptor()) {
					throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
				}
				return VALUES[desc.getIndex()];
			}

			private final int index;

			private final int value;

			private ImageType(int index, int value) {
				this.index = index;
				this.value = value;
			}
		}
		/**
		 * A single constant: number 1 at position 0, so valueOf(1) returns Message and every other
		 * number gives null.
		 */
		public enum Type implements ProtocolMessageEnum {
			Message(0, 1);

			public static final int Message_VALUE = 1;

			public final int getNumber() {
				return value;
			}

			public static Type valueOf(int value) {
				switch (value) {
				case 1:
					return Message;
				default:
					return null;
				}
			}

			public static Internal.EnumLiteMap<Type> internalGetValueMap() {
				return internalValueMap;
			}
			private static Internal.EnumLiteMap<Type> internalValueMap = new Internal.EnumLiteMap<Type>() {
				public Type findValueByNumber(int number) {
					return Type.valueOf(number);
				}
			};

			public final Descriptors.EnumValueDescriptor getValueDescriptor() {
				return getDescriptor().getValues().get(index);
			}

			public final Descriptors.EnumDescriptor getDescriptorForType() {
				return getDescriptor();
			}

			/**
			 * Position 0, the first enum in HeadlineData's descriptor.
			 */
			public static final Descriptors.EnumDescriptor getDescriptor() {
				return HeadlineData.getDescriptor().getEnumTypes().get(0);
			}

			private static final Type[] VALUES = values();

			public static Type valueOf(Descriptors.EnumValueDescriptor desc) {
				if (desc.getType() != getDescriptor()) {
					throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
				}
				return VALUES[desc.getIndex()];
			}

			private final int index;

			private final int value;

			private Type(int index, int value) {
				this.index = index;
				this.value = value;
			}
		}
	}

	
	
	
	
	
	/**
	 * Read-only view shared by the message and its Builder, so code can read fields from either
	 * one without building first.
	 */
	public interface HeadlineDataOrBuilder extends MessageOrBuilder {

		// required string userName = 1;
		boolean hasUserName();

		String getUserName();

		/**
		 * A bytes view of the same value; implementations may convert and cache it.
		 */
		ByteString getUserNameBytes();

		// required int64 time = 2;
		boolean hasTime();

		long getTime();

		// required int32 type = 3;
		boolean hasType();

		int getType();

		// required string shareInfo = 4;
		boolean hasShareInfo();

		String getShareInfo();

		ByteString getShareInfoBytes();

		// optional int32 subType = 5;
		boolean hasSubType();

		int getSubType();

		// optional string messageText = 6;
		boolean hasMessageText();

		String getMessageText();

		ByteString getMessageTextBytes();

		// optional string imageUrl = 7;
		boolean hasImageUrl();

		String getImageUrl();

		ByteString getImageUrlBytes();

		// optional string videoUrl = 8;
		boolean hasVideoUrl();

		String getVideoUrl();

		ByteString getVideoUrlBytes();

		// optional int32 textBackgroundColorId = 9;
		boolean hasTextBackgroundColorId();

		int getTextBackgroundColorId();

		// optional int32 textSizeId = 10;
		boolean hasTextSizeId();

		int getTextSizeId();

		// optional int32 textTypefaceId = 11;
		boolean hasTextTypefaceId();

		int getTextTypefaceId();


		// optional string videoThumbnailUrl = 12;
		boolean hasVideoThumbnailUrl();

		String getVideoThumbnailUrl();

		ByteString getVideoThumbnailUrlBytes();

		// optional bytes mediaBlob = 13;
		boolean hasMediaBlob();

		ByteString getMediaBlob();

		// optional double latitude = 14;
		boolean hasLatitude();

		double getLatitude();

		// optional double longitude = 15;
		boolean hasLongitude();

		double getLongitude();

		// optional bytes address = 16;
		boolean hasAddress();

		ByteString getAddress();

		// optional int32 imageType = 17;
		boolean hasImageType();

		int getImageType();		
	}

	/**
	 * Both fields are filled once by the static block below and read by HeadlineData, its Builder
	 * and the enums.
	 */
	private static final Descriptors.Descriptor internal_static_HeadlineData_descriptor;
	private static GeneratedMessage.FieldAccessorTable internal_static_HeadlineData_fieldAccessorTable;

	// Builds the file descriptor from the serialized JeeOPlusStoryLine.proto
	static {
		// The escaped pieces join into one serialized file descriptor. Its field numbers, types
		// and enum order must agree with the tags, bit masks and enum indexes used above.
		String[] descriptorData = { "\n\027JeeOPlusStoryLine.proto\"\257\004\n\014Headlin"
				+ "eData\022\020\n\010userName\030\001 \002(\t\022\014\n\004time\030\002 \002(\003\022\014"
				+ "\n\004type\030\003 \002(\005\022\021\n\tshareInfo\030\004 \002(\t\022\017\n\007subTyp"
				+ "e\030\005 \001(\005\022\023\n\013messageText\030\006 \001(\t\022\020\n\010imageUrl"
				+ "\030\007 \001(\t\022\020\n\010videoUrl\030\010 \001(\t\022\035\n\025textBackgroun"
				+ "dColorId\030\t \001(\005\022\022\n\ntextSizeId\030\n \001(\005\022\026\n\016tex"
				+ "tTypefaceId\030\013 \001(\005\022\031\n\021videoThumbnailUrl\030\f"
				+ " \001(\t\022\021\n\tmediaBlob\030\r \001(\f\022\020\n\010latitude\030\016 \001(" + "\001\022\021\n\tlongitude\030\017 \001(\001\022\017\n\007address\030\020 \001(\014\022\021\n"
				+ "\timageType\030\021 \001(\005\"\023\n\004Type\022\013\n\007Message\020\001\"T\n" + "\007SubType\022\013\n\007Generic\020\001\022\027\n\023FirstWelcomeMess" + "age\020\002\022\022\n\016Sticker_Bitmap\020\003\022\017\n\013Sticker_Gif" + "\020\004\"g\n\tImageType\022\025\n\021ImageType_Generic\020\001\022\033" + "\n\027ImageType_AnimatedImage\020\002\022&\n\"ImageType"
				+ "_AnimatedImageNoAnimation\020\003" };

		// The library calls this once the descriptor is built; it stores the root so getDescriptor
		// works from the next line on.
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {

			@Override
			public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
				descriptor = root;
				// No extension registry is returned, since nothing here registers extensions.
				return null;
			}
		};
		// Empty dependency array: the descriptor refers to no other descriptor files.
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
				new Descriptors.FileDescriptor[] {}, assigner);
		// Takes the first message type, which the accessor table and every getDescriptor method
		// then share.
		internal_static_HeadlineData_descriptor = getDescriptor()
				.getMessageTypes().get(0);
		// The names are matched in order to fields 1 to 17, and the library looks up accessor
		// methods such as getUserName and setUserName by these names. A missing or misordered
		// entry breaks reflective access.
		internal_static_HeadlineData_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
				internal_static_HeadlineData_descriptor, new String[] {
						"UserName", "Time", "Type", "ShareInfo", "SubType",
						"MessageText", "ImageUrl", "VideoUrl",
						"TextBackgroundColorId", "TextSizeId",
						"TextTypefaceId",  "VideoThumbnailUrl",
						"MediaBlob", "Latitude",
						"Longitude", "Address","ImageType" });
	}

	/**
	 * Assigned only by the assigner above; it stays null until this class's static block has run.
	 */
	private static Descriptors.FileDescriptor descriptor;

	public static Descriptors.FileDescriptor getDescriptor() {
		return descriptor;
	}

}// end class JeeOPlusStoryLine
