/*
 * Defines one message type, HeadlineData, with twenty-three numbered fields and four nested
 * integer enums, and links it to a protobuf descriptor built when the outer class loads. Incoming
 * bytes go through PARSER, whose streaming constructor reads tag by tag into private fields and a
 * presence bitmask. Outgoing bytes go through writeTo, which emits only the fields whose bit is
 * set, using sizes from getSerializedSize. A built message exposes only getters, and the only
 * internal change after construction is that text fields switch between String and UTF-8
 * ByteString form. Edits go through Builder, which keeps its own field copies and bits and hands
 * them to a new message in buildPartial.
 */
package quarivik.jeeoplus.pubsubstory;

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

/**
 * Holds the descriptor state and the HeadlineData type. Callers never need an instance, because
 * every member is static or a nested type.
 */
public final class JeeOPlusStory {
  /**
   * Private, and nothing inside the class calls it, so no instance is ever created.
   */
  private JeeOPlusStory() {}
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Read view shared by HeadlineData and its Builder, so code can read either one without knowing
   * which it has. Each field pairs hasX, which tests the field's presence bit, with getX, which
   * returns the stored value or the field's default when the field is absent. Text fields also
   * have getXBytes for their UTF-8 form.
   */
  public interface HeadlineDataOrBuilder
      extends MessageOrBuilder {

    /**
     * Region, time and type are the three fields that isInitialized requires. Every other field
     * may be absent.
     */
    boolean hasRegion();
    /**
     * Returns a raw int, not a Region. Convert it with Region.valueOf, which gives null for any
     * number the enum does not list.
     */
    int getRegion();

    boolean hasTime();
    long getTime();

    boolean hasType();
    /**
     * Raw int as well. Type.valueOf maps only 1, 2 and 3, so the default 0 converts to null.
     */
    int getType();

    boolean hasShowInDetail();
    boolean getShowInDetail();

    boolean hasSubType();
    /**
     * Raw int. SubType.valueOf maps 1 to 3 and returns null for anything else, including the
     * default 0.
     */
    int getSubType();

    boolean hasTitle();
    String getTitle();
    ByteString getTitleBytes();

    boolean hasMessageText();
    String getMessageText();
    ByteString getMessageTextBytes();

    boolean hasImageUrl();
    String getImageUrl();
    ByteString getImageUrlBytes();

    boolean hasVideoUrl();
    String getVideoUrl();
    ByteString getVideoUrlBytes();

    boolean hasUrl();
    String getUrl();
    ByteString getUrlBytes();

    boolean hasSourceName();
    String getSourceName();
    ByteString getSourceNameBytes();

    boolean hasSourceImageUrl();
    String getSourceImageUrl();
    ByteString getSourceImageUrlBytes();

    boolean hasSourceUrl();
    String getSourceUrl();
    ByteString getSourceUrlBytes();

    boolean hasIsVideoAutoPlay();
    boolean getIsVideoAutoPlay();

    boolean hasUserName();
    String getUserName();
    ByteString getUserNameBytes();

    boolean hasTextBackgroundColorId();
    int getTextBackgroundColorId();

    boolean hasTextSizeId();
    int getTextSizeId();

    boolean hasTextTypefaceId();
    int getTextTypefaceId();

    /**
     * Bytes only, with no String getter. The content is never checked as UTF-8.
     */
    boolean hasMediaBlob();
    ByteString getMediaBlob();

    boolean hasLatitude();
    double getLatitude();

    boolean hasLongitude();
    double getLongitude();

    boolean hasAddress();
    /**
     * Like mediaBlob, kept as raw bytes with no text form.
     */
    ByteString getAddress();

    boolean hasImageType();
    /**
     * Raw int. ImageType.valueOf maps 1 to 3 and returns null for the default 0.
     */
    int getImageType();
  }
  /**
   * Protobuf type {@code HeadlineData}
   */
  public static final class HeadlineData extends
      GeneratedMessage
      implements HeadlineDataOrBuilder {
    /**
     * Builder path. This copies only base state and unknown fields; Builder.buildPartial assigns
     * every field value and the presence mask right after this returns.
     */
    private HeadlineData(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Called only from the static block to create the default instance. Field defaults are filled
     * in afterwards by initFields, and all presence bits stay zero.
     */
    private HeadlineData(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared empty message. mergeFrom compares against it by identity, and the Builder's clear
     * methods read text and bytes defaults from it.
     */
    private static final HeadlineData defaultInstance;
    public static HeadlineData getDefaultInstance() {
      return defaultInstance;
    }

    public HeadlineData getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Holds every field whose tag no case below recognized. Those fields survive a parse, are
     * written back by writeTo and are counted by getSerializedSize.
     */
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    private HeadlineData(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults go in first, so any field absent from the input reads as its default. Without
      // this step the Object text fields would be null, and getTitle would throw when it calls
      // toStringUtf8 on the null it casts.
      initFields();
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // Each tag is (field number << 3) | wire type. readTag returns 0 at the end of the input
          // or at the end of a length-limited region.
          int tag = input.readTag();
          switch (tag) {
            // A zero tag is the normal way out of the loop, so the message ends wherever the input
            // ends.
            case 0:
              done = true;
              break;
            default: {
              // Unrecognized tags are stored in the unknown-field set. parseUnknownField returns
              // false on an end-group tag, which also ends this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 8: {
              // Tag 8 is field 1 << 3 | 0, a varint. If the field appears twice on the wire, the
              // second value overwrites the first, so the last one wins; the same holds for every
              // case below.
              bitField0_ |= 0x00000001;
              region_ = input.readInt32();
              break;
            }
            case 16: {
              // Tag 16 is field 2 with wire type 0. The value is read as a full 64-bit varint.
              bitField0_ |= 0x00000002;
              time_ = input.readInt64();
              break;
            }
            case 24: {
              // Tag 24 is field 3. The number is stored as is, even if Type has no constant for
              // it.
              bitField0_ |= 0x00000004;
              type_ = input.readInt32();
              break;
            }
            case 32: {
              // Tag 32 is field 4. readBool treats any nonzero varint as true.
              bitField0_ |= 0x00000008;
              showInDetail_ = input.readBool();
              break;
            }
            case 40: {
              bitField0_ |= 0x00000010;
              subType_ = input.readInt32();
              break;
            }
            case 50: {
              // Tag 50 is 6 << 3 | 2, a length-delimited field. The raw bytes are stored with no
              // UTF-8 check, and conversion to String waits until getTitle is called.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000020;
              title_ = bs;
              break;
            }
            case 58: {
              // Tag 58 is 7 << 3 | 2, handled like title.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000040;
              messageText_ = bs;
              break;
            }
            case 66: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000080;
              imageUrl_ = bs;
              break;
            }
            case 74: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000100;
              videoUrl_ = bs;
              break;
            }
            case 82: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000200;
              url_ = bs;
              break;
            }
            case 90: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000400;
              sourceName_ = bs;
              break;
            }
            case 98: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000800;
              sourceImageUrl_ = bs;
              break;
            }
            case 106: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00001000;
              sourceUrl_ = bs;
              break;
            }
            case 112: {
              // Tag 112 is 14 << 3 | 0, a varint bool.
              bitField0_ |= 0x00002000;
              isVideoAutoPlay_ = input.readBool();
              break;
            }
            case 122: {
              // Tag 122 is 15 << 3 | 2. It is the last text field, and the last tag that fits in
              // one varint byte.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00004000;
              userName_ = bs;
              break;
            }
            case 128: {
              // Tag 128 is 16 << 3. From here on the tag itself takes two varint bytes on the
              // wire; readTag hides that, but getSerializedSize counts it.
              bitField0_ |= 0x00008000;
              textBackgroundColorId_ = input.readInt32();
              break;
            }
            case 136: {
              bitField0_ |= 0x00010000;
              textSizeId_ = input.readInt32();
              break;
            }
            case 144: {
              bitField0_ |= 0x00020000;
              textTypefaceId_ = input.readInt32();
              break;
            }
            case 154: {
              // Tag 154 is 19 << 3 | 2. The bytes stay a ByteString for good and are never decoded
              // as text.
              bitField0_ |= 0x00040000;
              mediaBlob_ = input.readBytes();
              break;
            }
            case 161: {
              // Tag 161 is 20 << 3 | 1, the fixed 64-bit wire type. readDouble consumes exactly
              // eight little-endian bytes.
              bitField0_ |= 0x00080000;
              latitude_ = input.readDouble();
              break;
            }
            case 169: {
              // Tag 169 is 21 << 3 | 1, another fixed eight-byte double.
              bitField0_ |= 0x00100000;
              longitude_ = input.readDouble();
              break;
            }
            case 178: {
              // Tag 178 is 22 << 3 | 2. Like mediaBlob, it is kept as bytes.
              bitField0_ |= 0x00200000;
              address_ = input.readBytes();
              break;
            }
            case 184: {
              // Tag 184 is 23 << 3 | 0. The mask 0x00400000 is bit 22, one below the field number,
              // as it is for every field here.
              bitField0_ |= 0x00400000;
              imageType_ = input.readInt32();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partly filled message travels with the exception, so Builder.mergeFrom can keep the
        // fields read before the error.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Other I/O failures are rewrapped, so callers see a single exception type that still
        // carries the partial message.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike, so even an unfinished message has its unknown
        // fields built.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Resolved from the outer class's static state, which Java sets up before this first access
      // completes.
      return JeeOPlusStory.internal_static_HeadlineData_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return JeeOPlusStory.internal_static_HeadlineData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              HeadlineData.class, Builder.class);
    }

    /**
     * Used by every parseFrom overload and by Builder.mergeFrom. parsePartialFrom builds through
     * the streaming constructor and skips the required-field check; the library's parseFrom runs
     * that check afterwards and throws if region, time or type is missing.
     */
    public static Parser<HeadlineData> PARSER =
        new AbstractParser<HeadlineData>() {
      public HeadlineData parsePartialFrom(
          CodedInputStream input,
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
     * Protobuf enum {@code HeadlineData.Region}
     */
    public enum Region
        implements ProtocolMessageEnum {
      /**
       * All = 0;
       */
      All(0, 0),
      /**
       * India = 0x5B;
       */
      India(1, 91),
      /**
       * USA = 1;
       */
      USA(2, 1),
      ;

      /**
       * All = 0;
       */
      public static final int All_VALUE = 0;
      /**
       * India = 0x5B;
       */
      public static final int India_VALUE = 91;
      /**
       * USA = 1;
       */
      public static final int USA_VALUE = 1;


      /**
       * Each constant carries two numbers: index, its position in the descriptor's value list, and
       * value, the number sent on the wire. For India they differ, with index 1 and number 91, so
       * getNumber and getValueDescriptor must not be swapped.
       */
      public final int getNumber() { return value; }

      /**
       * Looks a constant up by wire number. Any number other than 0, 1 or 91 returns null instead
       * of throwing, so callers must check the result.
       */
      public static Region valueOf(int value) {
        switch (value) {
          case 0: return All;
          case 1: return USA;
          case 91: return India;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<Region>
          internalGetValueMap() {
        return internalValueMap;
      }
      /**
       * Adapter the library uses to turn wire numbers into constants. It delegates to
       * valueOf(int), so it also returns null for unknown numbers.
       */
      private static Internal.EnumLiteMap<Region>
          internalValueMap =
            new Internal.EnumLiteMap<Region>() {
              public Region findValueByNumber(int number) {
                return Region.valueOf(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        // Uses index, not value. For India it returns entry 1 of the descriptor's values, not
        // entry 91.
        return getDescriptor().getValues().get(index);
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // Position 0 in HeadlineData's list of nested enums. Type, SubType and ImageType use 1, 2
        // and 3, so this order must match the descriptor.
        return HeadlineData.getDescriptor().getEnumTypes().get(0);
      }

      /**
       * Cached once, because values() returns a new array on every call. Declaration order matches
       * index order (0, 1, 2), which the descriptor lookup below relies on.
       */
      private static final Region[] VALUES = values();

      public static Region valueOf(
          Descriptors.EnumValueDescriptor desc) {
        // Rejects a descriptor from any other enum, then uses the descriptor's index to pick from
        // VALUES.
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      private final int index;
      private final int value;

      private Region(int index, int value) {
        this.index = index;
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:HeadlineData.Region)
    }

    /**
     * Protobuf enum {@code HeadlineData.Type}
     */
    public enum Type
        implements ProtocolMessageEnum {
      /**
       * Welcome = 1;
       */
      Welcome(0, 1),
      /**
       * Message = 2;
       */
      Message(1, 2),
      /**
       * Advertisement = 3;
       */
      Advertisement(2, 3),
      ;

      /**
       * Welcome = 1;
       */
      public static final int Welcome_VALUE = 1;
      /**
       * Message = 2;
       */
      public static final int Message_VALUE = 2;
      /**
       * Advertisement = 3;
       */
      public static final int Advertisement_VALUE = 3;


      /**
       * Wire numbers here start at 1. None is 0, even though 0 is the default that initFields
       * gives type_.
       */
      public final int getNumber() { return value; }

      /**
       * Returns null for 0 as well, so converting the type of a message whose type was never set
       * yields null.
       */
      public static Type valueOf(int value) {
        switch (value) {
          case 1: return Welcome;
          case 2: return Message;
          case 3: return Advertisement;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<Type>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static Internal.EnumLiteMap<Type>
          internalValueMap =
            new Internal.EnumLiteMap<Type>() {
              public Type findValueByNumber(int number) {
                return Type.valueOf(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        // Uses index: Welcome is at position 0 but its number is 1.
        return getDescriptor().getValues().get(index);
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // Second nested enum in the descriptor, so it sits at position 1.
        return HeadlineData.getDescriptor().getEnumTypes().get(1);
      }

      private static final Type[] VALUES = values();

      public static Type valueOf(
          Descriptors.EnumValueDescriptor desc) {
        // Same type guard as in Region: a foreign descriptor throws instead of being mapped by its
        // index.
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      private final int index;
      private final int value;

      private Type(int index, int value) {
        this.index = index;
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:HeadlineData.Type)
    }

    /**
     * Protobuf enum {@code HeadlineData.SubType}
     */
    public enum SubType
        implements ProtocolMessageEnum {
      /**
       * Generic = 1;
       */
      Generic(0, 1),
      /**
       * Sticker_Bitmap = 2;
       */
      Sticker_Bitmap(1, 2),
      /**
       * Sticker_Gif = 3;
       */
      Sticker_Gif(2, 3),
      ;

      /**
       * Generic = 1;
       */
      public static final int Generic_VALUE = 1;
      /**
       * Sticker_Bitmap = 2;
       */
      public static final int Sticker_Bitmap_VALUE = 2;
      /**
       * Sticker_Gif = 3;
       */
      public static final int Sticker_Gif_VALUE = 3;


      /**
       * Wire numbers are 1 to 3, each one above the constant's index.
       */
      public final int getNumber() { return value; }

      /**
       * Maps 1, 2 and 3 to the three constants. The default subType_ of 0 and any other number
       * return null.
       */
      public static SubType valueOf(int value) {
        switch (value) {
          case 1: return Generic;
          case 2: return Sticker_Bitmap;
          case 3: return Sticker_Gif;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<SubType>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static Internal.EnumLiteMap<SubType>
          internalValueMap =
            new Internal.EnumLiteMap<SubType>() {
              public SubType findValueByNumber(int number) {
                return SubType.valueOf(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(index);
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // Third nested enum, at position 2.
        return HeadlineData.getDescriptor().getEnumTypes().get(2);
      }

      private static final SubType[] VALUES = values();

      public static SubType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      private final int index;
      private final int value;

      private SubType(int index, int value) {
        this.index = index;
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:HeadlineData.SubType)
    }

    /**
     * Protobuf enum {@code HeadlineData.ImageType}
     */
    public enum ImageType
        implements ProtocolMessageEnum {
      /**
       * ImageType_Generic = 1;
       */
      ImageType_Generic(0, 1),
      /**
       * ImageType_AnimatedImage = 2;
       */
      ImageType_AnimatedImage(1, 2),
      /**
       * ImageType_AnimatedImageNoAnimation = 3;
       */
      ImageType_AnimatedImageNoAnimation(2, 3),
      ;

      /**
       * ImageType_Generic = 1;
       */
      public static final int ImageType_Generic_VALUE = 1;
      /**
       * ImageType_AnimatedImage = 2;
       */
      public static final int ImageType_AnimatedImage_VALUE = 2;
      /**
       * ImageType_AnimatedImageNoAnimation = 3;
       */
      public static final int ImageType_AnimatedImageNoAnimation_VALUE = 3;


      public final int getNumber() { return value; }

      /**
       * Same 1-to-3 mapping. Any other number, including the default 0, returns null.
       */
      public static ImageType valueOf(int value) {
        switch (value) {
          case 1: return ImageType_Generic;
          case 2: return ImageType_AnimatedImage;
          case 3: return ImageType_AnimatedImageNoAnimation;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<ImageType>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static Internal.EnumLiteMap<ImageType>
          internalValueMap =
            new Internal.EnumLiteMap<ImageType>() {
              public ImageType findValueByNumber(int number) {
                return ImageType.valueOf(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(index);
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // Fourth nested enum, at position 3.
        return HeadlineData.getDescriptor().getEnumTypes().get(3);
      }

      private static final ImageType[] VALUES = values();

      public static ImageType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      private final int index;
      private final int value;

      private ImageType(int index, int value) {
        this.index = index;
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:HeadlineData.ImageType)
    }

    /**
     * Presence mask: bit n-1 marks field number n as set, so field 1 uses 0x1 and field 23 uses
     * 0x00400000. Only the parsing constructor and Builder.buildPartial write it; every hasX,
     * writeTo and getSerializedSize read it.
     */
    private int bitField0_;
    /**
     * Matches the tag arithmetic in the parser: 1 << 3 | 0 gives case 8.
     */
    public static final int REGION_FIELD_NUMBER = 1;
    private int region_;
    public boolean hasRegion() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public int getRegion() {
      // Returns 0 when the field is absent, because initFields set it. Use hasRegion to tell an
      // explicit 0 from no value.
      return region_;
    }

    public static final int TIME_FIELD_NUMBER = 2;
    /**
     * Field 2, sent as a varint int64. A negative time takes ten bytes plus its one-byte tag.
     */
    private long time_;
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

    public static final int SHOWINDETAIL_FIELD_NUMBER = 4;
    /**
     * Field 4. When present it always costs two bytes: one for the tag and one for the bool.
     */
    private boolean showInDetail_;
    public boolean hasShowInDetail() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public boolean getShowInDetail() {
      return showInDetail_;
    }

    public static final int SUBTYPE_FIELD_NUMBER = 5;
    private int subType_;
    public boolean hasSubType() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public int getSubType() {
      return subType_;
    }

    public static final int TITLE_FIELD_NUMBER = 6;
    /**
     * Holds either a String or the raw ByteString read from the wire. The getters keep whichever
     * form was last asked for, so repeated reads of that form do not convert again.
     */
    private Object title_;
    public boolean hasTitle() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public String getTitle() {
      // Decodes the bytes and replaces the field with the String only when the bytes are valid
      // UTF-8. Invalid input is decoded with replacement characters on every call, while the
      // original bytes stay in place, so writeTo sends them out unchanged.
      Object ref = title_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          title_ = s;
        }
        return s;
      }
    }
    public ByteString
        getTitleBytes() {
      // Encodes a String once and keeps the resulting ByteString, which getSerializedSize and
      // writeTo then reuse.
      Object ref = title_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        title_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int MESSAGETEXT_FIELD_NUMBER = 7;
    /**
     * Field 7, tag 58, presence bit 0x40. Stored and converted the same way as title_.
     */
    private Object messageText_;
    public boolean hasMessageText() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public String getMessageText() {
      Object ref = messageText_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          messageText_ = s;
        }
        return s;
      }
    }
    public ByteString
        getMessageTextBytes() {
      Object ref = messageText_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        messageText_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int IMAGEURL_FIELD_NUMBER = 8;
    /**
     * Field 8, tag 66, bit 0x80. Uses the same two-form storage as title_.
     */
    private Object imageUrl_;
    public boolean hasImageUrl() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public String getImageUrl() {
      Object ref = imageUrl_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          imageUrl_ = s;
        }
        return s;
      }
    }
    public ByteString
        getImageUrlBytes() {
      Object ref = imageUrl_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        imageUrl_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int VIDEOURL_FIELD_NUMBER = 9;
    /**
     * Field 9, tag 74, bit 0x100. Uses the same two-form storage.
     */
    private Object videoUrl_;
    public boolean hasVideoUrl() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    public String getVideoUrl() {
      Object ref = videoUrl_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          videoUrl_ = s;
        }
        return s;
      }
    }
    public ByteString
        getVideoUrlBytes() {
      Object ref = videoUrl_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        videoUrl_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int URL_FIELD_NUMBER = 10;
    /**
     * Field 10, tag 82, bit 0x200. Uses the same two-form storage.
     */
    private Object url_;
    public boolean hasUrl() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    public String getUrl() {
      Object ref = url_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          url_ = s;
        }
        return s;
      }
    }
    public ByteString
        getUrlBytes() {
      Object ref = url_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        url_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int SOURCENAME_FIELD_NUMBER = 11;
    /**
     * Field 11, tag 90, bit 0x400. Uses the same two-form storage.
     */
    private Object sourceName_;
    public boolean hasSourceName() {
      return ((bitField0_ & 0x00000400) == 0x00000400);
    }
    public String getSourceName() {
      Object ref = sourceName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          sourceName_ = s;
        }
        return s;
      }
    }
    public ByteString
        getSourceNameBytes() {
      Object ref = sourceName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        sourceName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int SOURCEIMAGEURL_FIELD_NUMBER = 12;
    /**
     * Field 12, tag 98, bit 0x800. Uses the same two-form storage.
     */
    private Object sourceImageUrl_;
    public boolean hasSourceImageUrl() {
      return ((bitField0_ & 0x00000800) == 0x00000800);
    }
    public String getSourceImageUrl() {
      Object ref = sourceImageUrl_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          sourceImageUrl_ = s;
        }
        return s;
      }
    }
    public ByteString
        getSourceImageUrlBytes() {
      Object ref = sourceImageUrl_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        sourceImageUrl_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int SOURCEURL_FIELD_NUMBER = 13;
    /**
     * Field 13, tag 106, bit 0x1000. Uses the same two-form storage.
     */
    private Object sourceUrl_;
    public boolean hasSourceUrl() {
      return ((bitField0_ & 0x00001000) == 0x00001000);
    }
    public String getSourceUrl() {
      Object ref = sourceUrl_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          sourceUrl_ = s;
        }
        return s;
      }
    }
    public ByteString
        getSourceUrlBytes() {
      Object ref = sourceUrl_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        sourceUrl_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int ISVIDEOAUTOPLAY_FIELD_NUMBER = 14;
    /**
     * Field 14, tag 112, bit 0x2000. A plain bool, defaulting to false.
     */
    private boolean isVideoAutoPlay_;
    public boolean hasIsVideoAutoPlay() {
      return ((bitField0_ & 0x00002000) == 0x00002000);
    }
    public boolean getIsVideoAutoPlay() {
      return isVideoAutoPlay_;
    }

    public static final int USERNAME_FIELD_NUMBER = 15;
    /**
     * Field 15, tag 122, bit 0x4000. This is the last text field, with the same two-form storage.
     */
    private Object userName_;
    public boolean hasUserName() {
      return ((bitField0_ & 0x00004000) == 0x00004000);
    }
    public String getUserName() {
      Object ref = userName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          userName_ = s;
        }
        return s;
      }
    }
    public ByteString
        getUserNameBytes() {
      Object ref = userName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        userName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int TEXTBACKGROUNDCOLORID_FIELD_NUMBER = 16;
    /**
     * Field 16, tag 128. It is the first field whose tag needs two bytes, so a value of 3 costs 2
     * + 1 = 3 bytes.
     */
    private int textBackgroundColorId_;
    public boolean hasTextBackgroundColorId() {
      return ((bitField0_ & 0x00008000) == 0x00008000);
    }
    public int getTextBackgroundColorId() {
      return textBackgroundColorId_;
    }

    public static final int TEXTSIZEID_FIELD_NUMBER = 17;
    private int textSizeId_;
    public boolean hasTextSizeId() {
      return ((bitField0_ & 0x00010000) == 0x00010000);
    }
    public int getTextSizeId() {
      return textSizeId_;
    }

    public static final int TEXTTYPEFACEID_FIELD_NUMBER = 18;
    private int textTypefaceId_;
    public boolean hasTextTypefaceId() {
      return ((bitField0_ & 0x00020000) == 0x00020000);
    }
    public int getTextTypefaceId() {
      return textTypefaceId_;
    }

    public static final int MEDIABLOB_FIELD_NUMBER = 19;
    /**
     * Field 19. Kept only as bytes with no UTF-8 handling, so any binary content round-trips
     * unchanged.
     */
    private ByteString mediaBlob_;
    public boolean hasMediaBlob() {
      return ((bitField0_ & 0x00040000) == 0x00040000);
    }
    public ByteString getMediaBlob() {
      return mediaBlob_;
    }

    public static final int LATITUDE_FIELD_NUMBER = 20;
    /**
     * Field 20, a fixed eight bytes. With its two-byte tag, each present coordinate costs 10 bytes
     * whatever its value.
     */
    private double latitude_;
    public boolean hasLatitude() {
      return ((bitField0_ & 0x00080000) == 0x00080000);
    }
    public double getLatitude() {
      return latitude_;
    }

    public static final int LONGITUDE_FIELD_NUMBER = 21;
    /**
     * Field 21, tag 169, costs the same 10 bytes as latitude.
     */
    private double longitude_;
    public boolean hasLongitude() {
      return ((bitField0_ & 0x00100000) == 0x00100000);
    }
    public double getLongitude() {
      return longitude_;
    }

    public static final int ADDRESS_FIELD_NUMBER = 22;
    /**
     * Field 22, tag 178. A byte field with default ByteString.EMPTY.
     */
    private ByteString address_;
    public boolean hasAddress() {
      return ((bitField0_ & 0x00200000) == 0x00200000);
    }
    public ByteString getAddress() {
      return address_;
    }

    public static final int IMAGETYPE_FIELD_NUMBER = 23;
    /**
     * Field 23, tag 184, the highest field number. Its value is not checked against ImageType.
     */
    private int imageType_;
    public boolean hasImageType() {
      return ((bitField0_ & 0x00400000) == 0x00400000);
    }
    public int getImageType() {
      return imageType_;
    }

    /**
     * Sets the same defaults that Builder.clear uses. Presence bits are not touched, so a value
     * equal to its default can still be present or absent.
     */
    private void initFields() {
      region_ = 0;
      time_ = 0L;
      type_ = 0;
      showInDetail_ = false;
      subType_ = 0;
      title_ = "";
      messageText_ = "";
      imageUrl_ = "";
      videoUrl_ = "";
      url_ = "";
      sourceName_ = "";
      sourceImageUrl_ = "";
      sourceUrl_ = "";
      isVideoAutoPlay_ = false;
      userName_ = "";
      textBackgroundColorId_ = 0;
      textSizeId_ = 0;
      textTypefaceId_ = 0;
      mediaBlob_ = com.google.protobuf.ByteString.EMPTY;
      latitude_ = 0D;
      longitude_ = 0D;
      address_ = com.google.protobuf.ByteString.EMPTY;
      imageType_ = 0;
    }
    /**
     * Tri-state cache: -1 means not yet checked, 0 means missing a required field, and 1 means
     * complete.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Checks only region, time and type, so a message missing any other field still passes. The
     * answer is cached, since a built message's fields do not change.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      if (!hasRegion()) {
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
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fills the memoized size before any bytes are written. The returned value itself is not
      // used here.
      getSerializedSize();
      // Fields go out in field-number order, each only if its bit is set. An explicitly set
      // default such as region 0 is still written.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(1, region_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeInt64(2, time_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeInt32(3, type_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBool(4, showInDetail_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeInt32(5, subType_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        // Writes the bytes form, which also encodes and caches any String the Builder stored.
        output.writeBytes(6, getTitleBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(7, getMessageTextBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeBytes(8, getImageUrlBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeBytes(9, getVideoUrlBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        output.writeBytes(10, getUrlBytes());
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        output.writeBytes(11, getSourceNameBytes());
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        output.writeBytes(12, getSourceImageUrlBytes());
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        output.writeBytes(13, getSourceUrlBytes());
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        output.writeBool(14, isVideoAutoPlay_);
      }
      if (((bitField0_ & 0x00004000) == 0x00004000)) {
        output.writeBytes(15, getUserNameBytes());
      }
      if (((bitField0_ & 0x00008000) == 0x00008000)) {
        output.writeInt32(16, textBackgroundColorId_);
      }
      if (((bitField0_ & 0x00010000) == 0x00010000)) {
        output.writeInt32(17, textSizeId_);
      }
      if (((bitField0_ & 0x00020000) == 0x00020000)) {
        output.writeInt32(18, textTypefaceId_);
      }
      if (((bitField0_ & 0x00040000) == 0x00040000)) {
        output.writeBytes(19, mediaBlob_);
      }
      if (((bitField0_ & 0x00080000) == 0x00080000)) {
        output.writeDouble(20, latitude_);
      }
      if (((bitField0_ & 0x00100000) == 0x00100000)) {
        output.writeDouble(21, longitude_);
      }
      if (((bitField0_ & 0x00200000) == 0x00200000)) {
        output.writeBytes(22, address_);
      }
      if (((bitField0_ & 0x00400000) == 0x00400000)) {
        output.writeInt32(23, imageType_);
      }
      // Unknown fields go last, after all known fields.
      getUnknownFields().writeTo(output);
    }

    /**
     * -1 means not yet computed. Once set, the size is reused for the life of the message.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Adds tag, length and value sizes for each present field. For example, with only region 91,
     * time 1 and type 2 set, each field is one tag byte plus one varint byte, so 2 + 2 + 2 = 6,
     * plus any unknown fields.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeInt32Size(1, region_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeInt64Size(2, time_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeInt32Size(3, type_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
          .computeBoolSize(4, showInDetail_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream
          .computeInt32Size(5, subType_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        // computeBytesSize counts the tag, a varint length and the bytes, so a 5-byte title costs
        // 1 + 1 + 5 = 7.
        size += CodedOutputStream
          .computeBytesSize(6, getTitleBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += CodedOutputStream
          .computeBytesSize(7, getMessageTextBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += CodedOutputStream
          .computeBytesSize(8, getImageUrlBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += CodedOutputStream
          .computeBytesSize(9, getVideoUrlBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        size += CodedOutputStream
          .computeBytesSize(10, getUrlBytes());
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        size += CodedOutputStream
          .computeBytesSize(11, getSourceNameBytes());
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        size += CodedOutputStream
          .computeBytesSize(12, getSourceImageUrlBytes());
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        size += CodedOutputStream
          .computeBytesSize(13, getSourceUrlBytes());
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        size += CodedOutputStream
          .computeBoolSize(14, isVideoAutoPlay_);
      }
      if (((bitField0_ & 0x00004000) == 0x00004000)) {
        size += CodedOutputStream
          .computeBytesSize(15, getUserNameBytes());
      }
      if (((bitField0_ & 0x00008000) == 0x00008000)) {
        size += CodedOutputStream
          .computeInt32Size(16, textBackgroundColorId_);
      }
      if (((bitField0_ & 0x00010000) == 0x00010000)) {
        size += CodedOutputStream
          .computeInt32Size(17, textSizeId_);
      }
      if (((bitField0_ & 0x00020000) == 0x00020000)) {
        size += CodedOutputStream
          .computeInt32Size(18, textTypefaceId_);
      }
      if (((bitField0_ & 0x00040000) == 0x00040000)) {
        // Same tag-length-bytes rule, but field 19's tag takes two bytes, so a 100-byte blob costs
        // 2 + 1 + 100 = 103.
        size += CodedOutputStream
          .computeBytesSize(19, mediaBlob_);
      }
      if (((bitField0_ & 0x00080000) == 0x00080000)) {
        size += CodedOutputStream
          .computeDoubleSize(20, latitude_);
      }
      if (((bitField0_ & 0x00100000) == 0x00100000)) {
        size += CodedOutputStream
          .computeDoubleSize(21, longitude_);
      }
      if (((bitField0_ & 0x00200000) == 0x00200000)) {
        size += CodedOutputStream
          .computeBytesSize(22, address_);
      }
      if (((bitField0_ & 0x00400000) == 0x00400000)) {
        size += CodedOutputStream
          .computeInt32Size(23, imageType_);
      }
      // Unknown fields are counted as well, matching what writeTo emits last.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      // Hands Java serialization to the base class's replacement object, which carries the
      // message's protobuf bytes instead of these fields.
      return super.writeReplace();
    }

    public static HeadlineData parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      // Every parseFrom overload goes through PARSER and throws if region, time or type is missing
      // once parsing ends.
      return PARSER.parseFrom(data);
    }
    public static HeadlineData parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static HeadlineData parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static HeadlineData parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static HeadlineData parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static HeadlineData parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    public static HeadlineData parseDelimitedFrom(InputStream input)
        throws IOException {
      // Reads a varint length prefix first, then exactly that many bytes, so several messages can
      // share one stream.
      return PARSER.parseDelimitedFrom(input);
    }
    public static HeadlineData parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static HeadlineData parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static HeadlineData parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(HeadlineData prototype) {
      // Starts from a fresh builder and merges in every field the prototype has set, plus its
      // unknown fields.
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * Edits go to a new builder, so this message stays unchanged.
     */
    public Builder toBuilder() { return newBuilder(this); }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // Used by the library when this message is edited inside a parent builder. The parent hears
      // of changes through onChanged.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code HeadlineData}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements HeadlineDataOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        // Builder keeps its own field copies and a presence mask with the same bit layout as the
        // message. Setters set the bit and call onChanged; clear methods unset the bit and restore
        // the default.
        return JeeOPlusStory.internal_static_HeadlineData_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return JeeOPlusStory.internal_static_HeadlineData_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                HeadlineData.class, Builder.class);
      }

      // Construct using quarivik.jeeoplus.pubsubstory.JeeOPlusStory.HeadlineData.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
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

      public Builder clear() {
        // super.clear resets the base builder state first. Then each default is restored and its
        // bit cleared, so isInitialized stays false until region, time and type are set again.
        super.clear();
        region_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        time_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000002);
        type_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        showInDetail_ = false;
        bitField0_ = (bitField0_ & ~0x00000008);
        subType_ = 0;
        bitField0_ = (bitField0_ & ~0x00000010);
        title_ = "";
        bitField0_ = (bitField0_ & ~0x00000020);
        messageText_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        imageUrl_ = "";
        bitField0_ = (bitField0_ & ~0x00000080);
        videoUrl_ = "";
        bitField0_ = (bitField0_ & ~0x00000100);
        url_ = "";
        bitField0_ = (bitField0_ & ~0x00000200);
        sourceName_ = "";
        bitField0_ = (bitField0_ & ~0x00000400);
        sourceImageUrl_ = "";
        bitField0_ = (bitField0_ & ~0x00000800);
        sourceUrl_ = "";
        bitField0_ = (bitField0_ & ~0x00001000);
        isVideoAutoPlay_ = false;
        bitField0_ = (bitField0_ & ~0x00002000);
        userName_ = "";
        bitField0_ = (bitField0_ & ~0x00004000);
        textBackgroundColorId_ = 0;
        bitField0_ = (bitField0_ & ~0x00008000);
        textSizeId_ = 0;
        bitField0_ = (bitField0_ & ~0x00010000);
        textTypefaceId_ = 0;
        bitField0_ = (bitField0_ & ~0x00020000);
        mediaBlob_ = com.google.protobuf.ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00040000);
        latitude_ = 0D;
        bitField0_ = (bitField0_ & ~0x00080000);
        longitude_ = 0D;
        bitField0_ = (bitField0_ & ~0x00100000);
        address_ = com.google.protobuf.ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00200000);
        imageType_ = 0;
        bitField0_ = (bitField0_ & ~0x00400000);
        return this;
      }

      public Builder clone() {
        // Takes a snapshot through buildPartial, so even an incomplete builder can be cloned
        // without the required-field check.
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return JeeOPlusStory.internal_static_HeadlineData_descriptor;
      }

      public HeadlineData getDefaultInstanceForType() {
        return HeadlineData.getDefaultInstance();
      }

      /**
       * Throws when region, time or type is unset. Use buildPartial to skip that check.
       */
      public HeadlineData build() {
        HeadlineData result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      public HeadlineData buildPartial() {
        // Every value is copied across whether or not its bit is set, and the bits are rebuilt one
        // by one into to_bitField0_. A builder with only region and type set yields a mask of 0x1
        // | 0x4 = 0x5.
        HeadlineData result = new HeadlineData(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.region_ = region_;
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
        result.showInDetail_ = showInDetail_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.subType_ = subType_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        // Text fields pass on the stored reference in whatever form it has, String or ByteString,
        // with no conversion.
        result.title_ = title_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.messageText_ = messageText_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.imageUrl_ = imageUrl_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000100;
        }
        result.videoUrl_ = videoUrl_;
        if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
          to_bitField0_ |= 0x00000200;
        }
        result.url_ = url_;
        if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
          to_bitField0_ |= 0x00000400;
        }
        result.sourceName_ = sourceName_;
        if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
          to_bitField0_ |= 0x00000800;
        }
        result.sourceImageUrl_ = sourceImageUrl_;
        if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
          to_bitField0_ |= 0x00001000;
        }
        result.sourceUrl_ = sourceUrl_;
        if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
          to_bitField0_ |= 0x00002000;
        }
        result.isVideoAutoPlay_ = isVideoAutoPlay_;
        if (((from_bitField0_ & 0x00004000) == 0x00004000)) {
          to_bitField0_ |= 0x00004000;
        }
        result.userName_ = userName_;
        if (((from_bitField0_ & 0x00008000) == 0x00008000)) {
          to_bitField0_ |= 0x00008000;
        }
        result.textBackgroundColorId_ = textBackgroundColorId_;
        if (((from_bitField0_ & 0x00010000) == 0x00010000)) {
          to_bitField0_ |= 0x00010000;
        }
        result.textSizeId_ = textSizeId_;
        if (((from_bitField0_ & 0x00020000) == 0x00020000)) {
          to_bitField0_ |= 0x00020000;
        }
        result.textTypefaceId_ = textTypefaceId_;
        if (((from_bitField0_ & 0x00040000) == 0x00040000)) {
          to_bitField0_ |= 0x00040000;
        }
        result.mediaBlob_ = mediaBlob_;
        if (((from_bitField0_ & 0x00080000) == 0x00080000)) {
          to_bitField0_ |= 0x00080000;
        }
        result.latitude_ = latitude_;
        if (((from_bitField0_ & 0x00100000) == 0x00100000)) {
          to_bitField0_ |= 0x00100000;
        }
        result.longitude_ = longitude_;
        if (((from_bitField0_ & 0x00200000) == 0x00200000)) {
          to_bitField0_ |= 0x00200000;
        }
        result.address_ = address_;
        if (((from_bitField0_ & 0x00400000) == 0x00400000)) {
          to_bitField0_ |= 0x00400000;
        }
        result.imageType_ = imageType_;
        // The mask is assigned after all values, so the result's hasX methods reflect exactly the
        // builder's set bits.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      public Builder mergeFrom(Message other) {
        // A message of the same type takes the field-by-field path below. Any other message goes
        // through the base class's reflective merge.
        if (other instanceof HeadlineData) {
          return mergeFrom((HeadlineData)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(HeadlineData other) {
        // Fields set in other overwrite this builder's values, and fields absent in other leave
        // the builder as it is. The identity check skips the shared default instance, which has no
        // bits set and so would change nothing.
        if (other == HeadlineData.getDefaultInstance()) return this;
        if (other.hasRegion()) {
          setRegion(other.getRegion());
        }
        if (other.hasTime()) {
          setTime(other.getTime());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasShowInDetail()) {
          setShowInDetail(other.getShowInDetail());
        }
        if (other.hasSubType()) {
          setSubType(other.getSubType());
        }
        if (other.hasTitle()) {
          bitField0_ |= 0x00000020;
          // Copies the raw reference, so a merge does no UTF-8 conversion.
          title_ = other.title_;
          onChanged();
        }
        if (other.hasMessageText()) {
          bitField0_ |= 0x00000040;
          messageText_ = other.messageText_;
          onChanged();
        }
        if (other.hasImageUrl()) {
          bitField0_ |= 0x00000080;
          imageUrl_ = other.imageUrl_;
          onChanged();
        }
        if (other.hasVideoUrl()) {
          bitField0_ |= 0x00000100;
          videoUrl_ = other.videoUrl_;
          onChanged();
        }
        if (other.hasUrl()) {
          bitField0_ |= 0x00000200;
          url_ = other.url_;
          onChanged();
        }
        if (other.hasSourceName()) {
          bitField0_ |= 0x00000400;
          sourceName_ = other.sourceName_;
          onChanged();
        }
        if (other.hasSourceImageUrl()) {
          bitField0_ |= 0x00000800;
          sourceImageUrl_ = other.sourceImageUrl_;
          onChanged();
        }
        if (other.hasSourceUrl()) {
          bitField0_ |= 0x00001000;
          sourceUrl_ = other.sourceUrl_;
          onChanged();
        }
        if (other.hasIsVideoAutoPlay()) {
          setIsVideoAutoPlay(other.getIsVideoAutoPlay());
        }
        if (other.hasUserName()) {
          bitField0_ |= 0x00004000;
          userName_ = other.userName_;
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
        // Unknown fields are merged after the known ones.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Not memoized, because the builder's fields can still change.
       */
      public final boolean isInitialized() {
        if (!hasRegion()) {
          
          return false;
        }
        if (!hasTime()) {
          
          return false;
        }
        if (!hasType()) {
          
          return false;
        }
        return true;
      }

      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // Fields read before a parse error are merged in the finally block before the exception
        // moves on, so the builder keeps a partial result. Parsing goes through parsePartialFrom,
        // so missing required fields do not fail here.
        HeadlineData parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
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
       * Same bit layout as the message's mask. buildPartial copies it bit by bit into the result.
       */
      private int bitField0_;

      private int region_ ;
      public boolean hasRegion() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public int getRegion() {
        return region_;
      }
      /**
       * Takes any int. Nothing checks it against Region's numbers.
       */
      public Builder setRegion(int value) {
        bitField0_ |= 0x00000001;
        region_ = value;
        onChanged();
        return this;
      }
      public Builder clearRegion() {
        bitField0_ = (bitField0_ & ~0x00000001);
        region_ = 0;
        onChanged();
        return this;
      }

      private long time_ ;
      public boolean hasTime() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public long getTime() {
        return time_;
      }
      /**
       * Any long is accepted. The value is written as a varint, so negative values cost the full
       * ten bytes.
       */
      public Builder setTime(long value) {
        bitField0_ |= 0x00000002;
        time_ = value;
        onChanged();
        return this;
      }
      public Builder clearTime() {
        bitField0_ = (bitField0_ & ~0x00000002);
        time_ = 0L;
        onChanged();
        return this;
      }

      private int type_ ;
      public boolean hasType() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public int getType() {
        return type_;
      }
      /**
       * Accepts numbers outside Type's 1 to 3. Type.valueOf on such a value returns null.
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

      private boolean showInDetail_ ;
      public boolean hasShowInDetail() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public boolean getShowInDetail() {
        return showInDetail_;
      }
      public Builder setShowInDetail(boolean value) {
        bitField0_ |= 0x00000008;
        showInDetail_ = value;
        onChanged();
        return this;
      }
      public Builder clearShowInDetail() {
        bitField0_ = (bitField0_ & ~0x00000008);
        showInDetail_ = false;
        onChanged();
        return this;
      }

      private int subType_ ;
      public boolean hasSubType() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public int getSubType() {
        return subType_;
      }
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

      /**
       * Starts as the empty string, matching the message default, but absent until setTitle or a
       * merge sets the bit.
       */
      private Object title_ = "";
      public boolean hasTitle() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public String getTitle() {
        // Same caching rule as the message getter: the field is replaced by the String only when
        // the bytes are valid UTF-8.
        Object ref = title_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            title_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getTitleBytes() {
        Object ref = title_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          title_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setTitle(
          String value) {
        // Null is rejected before the bit is set, so the bit never marks a null field.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
        title_ = value;
        onChanged();
        return this;
      }
      public Builder clearTitle() {
        bitField0_ = (bitField0_ & ~0x00000020);
        // Takes the default from the default instance, which holds the empty string set by
        // initFields.
        title_ = getDefaultInstance().getTitle();
        onChanged();
        return this;
      }
      /**
       * Accepts any bytes without UTF-8 validation. Invalid sequences reach the wire unchanged,
       * but getTitle will not cache a String for them.
       */
      public Builder setTitleBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
        title_ = value;
        onChanged();
        return this;
      }

      private Object messageText_ = "";
      public boolean hasMessageText() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public String getMessageText() {
        Object ref = messageText_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            messageText_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getMessageTextBytes() {
        Object ref = messageText_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          messageText_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Same rules as setTitle: null throws, and the String is stored until some caller needs its
       * bytes.
       */
      public Builder setMessageText(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        messageText_ = value;
        onChanged();
        return this;
      }
      public Builder clearMessageText() {
        bitField0_ = (bitField0_ & ~0x00000040);
        messageText_ = getDefaultInstance().getMessageText();
        onChanged();
        return this;
      }
      /**
       * Raw bytes are stored as given, and getMessageText decodes them on demand.
       */
      public Builder setMessageTextBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        messageText_ = value;
        onChanged();
        return this;
      }

      private Object imageUrl_ = "";
      public boolean hasImageUrl() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public String getImageUrl() {
        Object ref = imageUrl_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            imageUrl_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getImageUrlBytes() {
        Object ref = imageUrl_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          imageUrl_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Field 8. Stored as a String until getImageUrlBytes or writeTo encodes it.
       */
      public Builder setImageUrl(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
        imageUrl_ = value;
        onChanged();
        return this;
      }
      public Builder clearImageUrl() {
        bitField0_ = (bitField0_ & ~0x00000080);
        imageUrl_ = getDefaultInstance().getImageUrl();
        onChanged();
        return this;
      }
      public Builder setImageUrlBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
        imageUrl_ = value;
        onChanged();
        return this;
      }

      private Object videoUrl_ = "";
      public boolean hasVideoUrl() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
      }
      public String getVideoUrl() {
        Object ref = videoUrl_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            videoUrl_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getVideoUrlBytes() {
        Object ref = videoUrl_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          videoUrl_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Field 9, with the same null check and lazy encoding.
       */
      public Builder setVideoUrl(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
        videoUrl_ = value;
        onChanged();
        return this;
      }
      public Builder clearVideoUrl() {
        bitField0_ = (bitField0_ & ~0x00000100);
        videoUrl_ = getDefaultInstance().getVideoUrl();
        onChanged();
        return this;
      }
      public Builder setVideoUrlBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
        videoUrl_ = value;
        onChanged();
        return this;
      }

      private Object url_ = "";
      public boolean hasUrl() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
      }
      public String getUrl() {
        Object ref = url_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            url_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getUrlBytes() {
        Object ref = url_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          url_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Field 10, with the same null check and lazy encoding.
       */
      public Builder setUrl(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000200;
        url_ = value;
        onChanged();
        return this;
      }
      public Builder clearUrl() {
        bitField0_ = (bitField0_ & ~0x00000200);
        url_ = getDefaultInstance().getUrl();
        onChanged();
        return this;
      }
      public Builder setUrlBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000200;
        url_ = value;
        onChanged();
        return this;
      }

      private Object sourceName_ = "";
      public boolean hasSourceName() {
        return ((bitField0_ & 0x00000400) == 0x00000400);
      }
      public String getSourceName() {
        Object ref = sourceName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            sourceName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getSourceNameBytes() {
        Object ref = sourceName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          sourceName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Field 11, with the same null check and lazy encoding.
       */
      public Builder setSourceName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000400;
        sourceName_ = value;
        onChanged();
        return this;
      }
      public Builder clearSourceName() {
        bitField0_ = (bitField0_ & ~0x00000400);
        sourceName_ = getDefaultInstance().getSourceName();
        onChanged();
        return this;
      }
      public Builder setSourceNameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000400;
        sourceName_ = value;
        onChanged();
        return this;
      }

      private Object sourceImageUrl_ = "";
      public boolean hasSourceImageUrl() {
        return ((bitField0_ & 0x00000800) == 0x00000800);
      }
      public String getSourceImageUrl() {
        Object ref = sourceImageUrl_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            sourceImageUrl_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getSourceImageUrlBytes() {
        Object ref = sourceImageUrl_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          sourceImageUrl_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Field 12, with the same null check and lazy encoding.
       */
      public Builder setSourceImageUrl(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000800;
        sourceImageUrl_ = value;
        onChanged();
        return this;
      }
      public Builder clearSourceImageUrl() {
        bitField0_ = (bitField0_ & ~0x00000800);
        sourceImageUrl_ = getDefaultInstance().getSourceImageUrl();
        onChanged();
        return this;
      }
      public Builder setSourceImageUrlBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000800;
        sourceImageUrl_ = value;
        onChanged();
        return this;
      }

      private Object sourceUrl_ = "";
      public boolean hasSourceUrl() {
        return ((bitField0_ & 0x00001000) == 0x00001000);
      }
      public String getSourceUrl() {
        Object ref = sourceUrl_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            sourceUrl_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getSourceUrlBytes() {
        Object ref = sourceUrl_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          sourceUrl_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Field 13, with the same null check and lazy encoding.
       */
      public Builder setSourceUrl(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00001000;
        sourceUrl_ = value;
        onChanged();
        return this;
      }
      public Builder clearSourceUrl() {
        bitField0_ = (bitField0_ & ~0x00001000);
        sourceUrl_ = getDefaultInstance().getSourceUrl();
        onChanged();
        return this;
      }
      public Builder setSourceUrlBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00001000;
        sourceUrl_ = value;
        onChanged();
        return this;
      }

      private boolean isVideoAutoPlay_ ;
      public boolean hasIsVideoAutoPlay() {
        return ((bitField0_ & 0x00002000) == 0x00002000);
      }
      public boolean getIsVideoAutoPlay() {
        return isVideoAutoPlay_;
      }
      /**
       * Setting false still sets the presence bit, so writeTo emits the field.
       */
      public Builder setIsVideoAutoPlay(boolean value) {
        bitField0_ |= 0x00002000;
        isVideoAutoPlay_ = value;
        onChanged();
        return this;
      }
      public Builder clearIsVideoAutoPlay() {
        bitField0_ = (bitField0_ & ~0x00002000);
        isVideoAutoPlay_ = false;
        onChanged();
        return this;
      }

      private Object userName_ = "";
      public boolean hasUserName() {
        return ((bitField0_ & 0x00004000) == 0x00004000);
      }
      public String getUserName() {
        Object ref = userName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            userName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getUserNameBytes() {
        Object ref = userName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          userName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Field 15, with the same null check and lazy encoding as the other text setters.
       */
      public Builder setUserName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00004000;
        userName_ = value;
        onChanged();
        return this;
      }
      public Builder clearUserName() {
        bitField0_ = (bitField0_ & ~0x00004000);
        userName_ = getDefaultInstance().getUserName();
        onChanged();
        return this;
      }
      public Builder setUserNameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00004000;
        userName_ = value;
        onChanged();
        return this;
      }

      private int textBackgroundColorId_ ;
      public boolean hasTextBackgroundColorId() {
        return ((bitField0_ & 0x00008000) == 0x00008000);
      }
      public int getTextBackgroundColorId() {
        return textBackgroundColorId_;
      }
      /**
       * Any int is stored. Nothing here checks that the id refers to a known color.
       */
      public Builder setTextBackgroundColorId(int value) {
        bitField0_ |= 0x00008000;
        textBackgroundColorId_ = value;
        onChanged();
        return this;
      }
      public Builder clearTextBackgroundColorId() {
        bitField0_ = (bitField0_ & ~0x00008000);
        textBackgroundColorId_ = 0;
        onChanged();
        return this;
      }

      private int textSizeId_ ;
      public boolean hasTextSizeId() {
        return ((bitField0_ & 0x00010000) == 0x00010000);
      }
      public int getTextSizeId() {
        return textSizeId_;
      }
      public Builder setTextSizeId(int value) {
        bitField0_ |= 0x00010000;
        textSizeId_ = value;
        onChanged();
        return this;
      }
      public Builder clearTextSizeId() {
        bitField0_ = (bitField0_ & ~0x00010000);
        textSizeId_ = 0;
        onChanged();
        return this;
      }

      private int textTypefaceId_ ;
      public boolean hasTextTypefaceId() {
        return ((bitField0_ & 0x00020000) == 0x00020000);
      }
      public int getTextTypefaceId() {
        return textTypefaceId_;
      }
      public Builder setTextTypefaceId(int value) {
        bitField0_ |= 0x00020000;
        textTypefaceId_ = value;
        onChanged();
        return this;
      }
      public Builder clearTextTypefaceId() {
        bitField0_ = (bitField0_ & ~0x00020000);
        textTypefaceId_ = 0;
        onChanged();
        return this;
      }

      /**
       * Defaults to ByteString.EMPTY, which clearMediaBlob restores from the default instance.
       */
      private ByteString mediaBlob_ = com.google.protobuf.ByteString.EMPTY;
      public boolean hasMediaBlob() {
        return ((bitField0_ & 0x00040000) == 0x00040000);
      }
      public ByteString getMediaBlob() {
        return mediaBlob_;
      }
      public Builder setMediaBlob(ByteString value) {
        // Null throws before the bit is set. An empty ByteString is accepted and still marks the
        // field present.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00040000;
        mediaBlob_ = value;
        onChanged();
        return this;
      }
      public Builder clearMediaBlob() {
        bitField0_ = (bitField0_ & ~0x00040000);
        mediaBlob_ = getDefaultInstance().getMediaBlob();
        onChanged();
        return this;
      }

      private double latitude_ ;
      public boolean hasLatitude() {
        return ((bitField0_ & 0x00080000) == 0x00080000);
      }
      public double getLatitude() {
        return latitude_;
      }
      /**
       * Any double is stored, NaN included. Nothing checks the range of latitude or longitude.
       */
      public Builder setLatitude(double value) {
        bitField0_ |= 0x00080000;
        latitude_ = value;
        onChanged();
        return this;
      }
      public Builder clearLatitude() {
        bitField0_ = (bitField0_ & ~0x00080000);
        latitude_ = 0D;
        onChanged();
        return this;
      }

      private double longitude_ ;
      public boolean hasLongitude() {
        return ((bitField0_ & 0x00100000) == 0x00100000);
      }
      public double getLongitude() {
        return longitude_;
      }
      public Builder setLongitude(double value) {
        bitField0_ |= 0x00100000;
        longitude_ = value;
        onChanged();
        return this;
      }
      public Builder clearLongitude() {
        bitField0_ = (bitField0_ & ~0x00100000);
        longitude_ = 0D;
        onChanged();
        return this;
      }

      private ByteString address_ = com.google.protobuf.ByteString.EMPTY;
      public boolean hasAddress() {
        return ((bitField0_ & 0x00200000) == 0x00200000);
      }
      public ByteString getAddress() {
        return address_;
      }
      /**
       * Null throws, while empty bytes count as present.
       */
      public Builder setAddress(ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00200000;
        address_ = value;
        onChanged();
        return this;
      }
      public Builder clearAddress() {
        bitField0_ = (bitField0_ & ~0x00200000);
        address_ = getDefaultInstance().getAddress();
        onChanged();
        return this;
      }

      private int imageType_ ;
      public boolean hasImageType() {
        return ((bitField0_ & 0x00400000) == 0x00400000);
      }
      public int getImageType() {
        return imageType_;
      }
      /**
       * Values outside ImageType's 1 to 3 are stored and sent as given.
       */
      public Builder setImageType(int value) {
        bitField0_ |= 0x00400000;
        imageType_ = value;
        onChanged();
        return this;
      }
      public Builder clearImageType() {
        bitField0_ = (bitField0_ & ~0x00400000);
        imageType_ = 0;
        onChanged();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:HeadlineData)
    }

    static {
      // Built with the no-init constructor and then filled by initFields. All bits stay zero, so
      // every hasX is false and isInitialized returns false for the default instance.
      defaultInstance = new HeadlineData(true);
      defaultInstance.initFields();
    }

    // @@protoc_insertion_point(class_scope:HeadlineData)
  }

  /**
   * Descriptor of the HeadlineData message, set in the static block below and read by every
   * getDescriptor and getDescriptorForType in this file.
   */
  private static final Descriptors.Descriptor
    internal_static_HeadlineData_descriptor;
  /**
   * Reflective accessor table for the message. Its methods are resolved lazily by
   * ensureFieldAccessorsInitialized.
   */
  private static
    GeneratedMessage.FieldAccessorTable internal_static_HeadlineData_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor, split into string pieces that the library joins and parses. It
    // is the source for every descriptor lookup in this file, including the enum lists that the
    // nested enums index by position.
    String[] descriptorData = {
      "\n\023JeeOPlusStory.proto\"\311\005\n\014HeadlineData\022\016\n" +
      "\006region\030\001 \002(\005\022\014\n\004time\030\002 \002(\003\022\014\n\004type\030\003 \002(" +
      "\005\022\024\n\014showInDetail\030\004 \001(\010\022\017\n\007subType\030\005 \001(\005" +
      "\022\r\n\005title\030\006 \001(\t\022\023\n\013messageText\030\007 \001(\t\022\020\n\010" +
      "imageUrl\030\010 \001(\t\022\020\n\010videoUrl\030\t \001(\t\022\013\n\003url\030" +
      "\n \001(\t\022\022\n\nsourceName\030\013 \001(\t\022\026\n\016sourceImage" +
      "Url\030\014 \001(\t\022\021\n\tsourceUrl\030\r \001(\t\022\027\n\017isVideoA" +
      "utoPlay\030\016 \001(\010\022\020\n\010userName\030\017 \001(\t\022\035\n\025textB" +
      "ackgroundColorId\030\020 \001(\005\022\022\n\ntextSizeId\030\021 \001" +
      "(\005\022\026\n\016textTypefaceId\030\022 \001(\005\022\021\n\tmediaBlob\030",
      "\023 \001(\014\022\020\n\010latitude\030\024 \001(\001\022\021\n\tlongitude\030\025 \001" +
      "(\001\022\017\n\007address\030\026 \001(\014\022\021\n\timageType\030\027 \001(\005\"%" +
      "\n\006Region\022\007\n\003All\020\000\022\t\n\005India\020[\022\007\n\003USA\020\001\"3\n" +
      "\004Type\022\013\n\007Welcome\020\001\022\013\n\007Message\020\002\022\021\n\rAdve" +
      "rtisement\020\003\";\n\007SubType\022\013\n\007Generic\020\001\022\022\n\016S" +
      "ticker_Bitmap\020\002\022\017\n\013Sticker_Gif\020\003\"g\n\tImag" +
      "eType\022\025\n\021ImageType_Generic\020\001\022\033\n\027ImageTyp" +
      "e_AnimatedImage\020\002\022&\n\"ImageType_AnimatedI" +
      "mageNoAnimation\020\003"
    };
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        // Stores the built file descriptor in descriptor. Returning null means no extension
        // registry is needed.
        public ExtensionRegistry assignDescriptors(
            Descriptors.FileDescriptor root) {
          descriptor = root;
          return null;
        }
      };
    // Builds with no dependency files. This must finish before the next statements run, since they
    // read through getDescriptor.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
    // Position 0 of the file's message types. HeadlineData.getDescriptor and Builder.getDescriptor
    // return this.
    internal_static_HeadlineData_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names, in field order, are joined with get, set, has and clear to find methods by
    // reflection on HeadlineData and Builder. Renaming such a method or reordering this list
    // breaks reflective access.
    internal_static_HeadlineData_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_HeadlineData_descriptor,
        new String[] { "Region", "Time", "Type", "ShowInDetail", "SubType", "Title", "MessageText", "ImageUrl", "VideoUrl", "Url", "SourceName", "SourceImageUrl", "SourceUrl", "IsVideoAutoPlay", "UserName", "TextBackgroundColorId", "TextSizeId", "TextTypefaceId", "MediaBlob", "Latitude", "Longitude", "Address", "ImageType", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
