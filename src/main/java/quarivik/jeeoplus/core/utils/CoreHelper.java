/*
 * Static helpers shared across the app: theme attribute lookup, layout sizing, background
 * drawables for controls and profile images, address and escape-string formatting, protobuf and
 * bitmap serialization to Base64 or encrypted strings, telemetry persistence, sampled bitmap
 * decoding and unit conversion. Most background builders resolve colors through
 * obtainStyledAttribute, build a PaintDrawable whose ShaderFactory paints a vertical gradient
 * sized to the view, and on Lollipop and later wrap it in a RippleDrawable tinted with
 * colorThemeStart before passing it to JeeOPlusBackCompat.setBackground. Serialization chains
 * getProtoData into toBase64String, and logMetrics stores that string in preferences. Decoding
 * first reads only the bounds to pick a power-of-two sample size, then decodes at that size.
 */
package quarivik.jeeoplus.core.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.location.Address;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.protobuf.AbstractMessageLite;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import quarivik.jeeoplus.core.CoreApplication;
import quarivik.jeeoplus.core.JeeOPlusPreferences;
import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.ui.JeeOPlusBackCompat;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class CoreHelper {


    /**
     * Used as a raw pixel radius, not scaled by density: 8 px for coloured profile backgrounds and
     * doubled to 16 px for rounded profile bitmaps.
     */
    private static int PROFILEIMAGE_ROUNDED_CORNER = 8;

    /**
     * Resolves a theme attribute to the resource id it references, reading index 0 of a
     * one-element TypedArray; returns -1 when the attribute is absent or is not a resource
     * reference.
     */
    public static int obtainStyledAttribute(Context context, int attrId) {
        int resId = -1;
        TypedArray a = context.obtainStyledAttributes(new int[]{attrId});
        if (a != null) {
            if (a.length() > 0) {
                resId = a.getResourceId(0, -1);
            }
            // The TypedArray is recycled on every path once read, so no later code may read from
            // it.
            a.recycle();
        }
        return resId;
    }

    /**
     * Same lookup as above, but read from the given style resource instead of the context theme.
     */
    public static int obtainStyledAttribute(Context context, int style, int attrId) {
        int resId = -1;
        TypedArray a = context.obtainStyledAttributes(style, new int[]{attrId});
        if (a != null) {
            if (a.length() > 0) {
                resId = a.getResourceId(0, -1);
            }
            a.recycle();
        }
        return resId;
    }

    // region 1. Utility .....

    //region 1.1 Size and Weight.....

    public static void setSize(TextView viewCtl) {
        // Height is one text line plus vertical padding, e.g. line height 40 and padding 8 + 8
        // gives 56 px, with width left to wrap content.
        int height = viewCtl.getLineHeight();
        height += viewCtl.getPaddingTop() + viewCtl.getPaddingBottom();
        setSize(viewCtl, ViewGroup.LayoutParams.WRAP_CONTENT, height);
    }

    public static void setSize(View viewCtl, int width, int height) {
        // The view must already have layout params, since they are read and mutated rather than
        // created.
        ViewGroup.LayoutParams layoutParams = viewCtl.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        viewCtl.setLayoutParams(layoutParams);
    }

    public static void resetSize(View viewCtl) {
        ViewGroup.LayoutParams layoutParams = viewCtl.getLayoutParams();
        // Both dimensions become 0 px, not WRAP_CONTENT or MATCH_PARENT.
        layoutParams.width = 0;
        layoutParams.height = 0;
        viewCtl.setLayoutParams(layoutParams);
    }

    public static void setWeight(View viewCtl, float weight) {
        // The cast throws ClassCastException unless the view's layout params are
        // LinearLayout.LayoutParams, so the view must sit inside a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewCtl.getLayoutParams();
        layoutParams.weight = weight;
        viewCtl.setLayoutParams(layoutParams);
    }

    //endregion

    // region 1.2 ControlBackground and Rounded Corners

    public static void setRoundedCornerControl(final Context context, final View viewCtl, int attrResId) {
        // The attribute must point to a color resource; if obtainStyledAttribute returns -1,
        // getColor is asked for a resource that does not exist.
        final int color = context.getResources().getColor(obtainStyledAttribute(context, attrResId));
        setRoundedCornerControl(viewCtl, color);
    }

    public static void setRoundedCornerControl(final View viewCtl, int color) {
        // Below KitKat a separate corner dimension is used; from KitKat on the regular one
        // applies.
        setRoundedCornerControl(viewCtl, color,
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT
                        ? R.dimen.control_rounded_corner_prekitkat
                        : R.dimen.control_rounded_corner);
    }

    public static void setRoundedCornerControl(final View viewCtl, final int color, int dimenResId) {
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Both stops use the same color, so the gradient paints a solid fill; its height
                // comes from the view itself, not from the resize arguments.
                return new LinearGradient(0, 0, 0, viewCtl.getHeight(),
                        new int[]{color, color},
                        new float[]{0, 1},
                        Shader.TileMode.REPEAT);
            }
        };

        float r = viewCtl.getResources().getDimensionPixelOffset(dimenResId);
        // Eight values are x/y radius pairs for the four corners, so all corners share radius r.
        float[] outerR = new float[]{r, r, r, r, r, r, r, r};
        RectF inset = new RectF();
        float[] innerR = new float[]{r, r, r, r, r, r, r, r};

        Shape shape = new RoundRectShape(outerR, inset, innerR);

        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(shape);
        paintDrawable.setShaderFactory(sf);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The ripple color is resolved from the colorThemeStart theme attribute of the view's
            // own context, not from the fill color.
            int colorPrimaryId = viewCtl.getResources().getColor(CoreHelper.obtainStyledAttribute(viewCtl.getContext(), R.attr.colorThemeStart));
            // The paint drawable is the ripple's content layer, and no separate mask is passed.
            android.graphics.drawable.RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(colorPrimaryId), paintDrawable, null);
            JeeOPlusBackCompat.setBackground(viewCtl, rippleDrawable);
        } else {
            JeeOPlusBackCompat.setBackground(viewCtl, paintDrawable);
        }
    }

    public static Drawable getProfileImageControlRounded(Context context, Bitmap displayImage) {
        return getProfileImageControlRounded(context, displayImage, false);
    }

    /**
     * Wraps the bitmap in a RoundedBitmapDrawable, either fully circular or with a 16 px corner
     * radius; any exception while creating or configuring it returns null.
     */
    public static Drawable getProfileImageControlRounded(Context context, Bitmap displayImage, boolean isCircular) {
        RoundedBitmapDrawable profileImage = null;
        try {
            profileImage = RoundedBitmapDrawableFactory.create(context.getResources(), displayImage);
            if (isCircular) {
                profileImage.setCircular(true);
            } else {
                profileImage.setCornerRadius(PROFILEIMAGE_ROUNDED_CORNER * 2);
            }
        } catch (Exception e) {
            return null;
        }
        return profileImage;
    }

    public static void setProfileImageControlBackground(String text, final View viewCtl) {
        // The same text always maps to the same color; null or empty text picks one at random on
        // each call.
        final int color = getProfileImageColor(text);

        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, 0, viewCtl.getHeight(),
                        new int[]{color, color},
                        new float[]{0, 1},
                        Shader.TileMode.REPEAT);
            }
        };

        // Uses the fixed 8 px radius, and unlike setRoundedCornerControl it adds no ripple on any
        // API level.
        float r = PROFILEIMAGE_ROUNDED_CORNER;
        float[] outerR = new float[]{r, r, r, r, r, r, r, r};
        RectF inset = new RectF();
        float[] innerR = new float[]{r, r, r, r, r, r, r, r};
        Shape shape = new RoundRectShape(outerR, inset, innerR);

        final PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(shape);
        paintDrawable.setShaderFactory(sf);

        JeeOPlusBackCompat.setBackground(viewCtl, paintDrawable);
    }

    /**
     * Picks a profile color from the application's palette by hashing the text, e.g. a palette of
     * 5 and hashCode -7 gives -7 % 5 = -2, abs 2, so colors[2].
     */
    public static int getProfileImageColor(String text) {
        int[] colors = CoreApplication.getInstance().getProfileBackgroundColors();

        int colorIndex =
                (text != null && !text.isEmpty())
                        ? text.hashCode()
                        : (int) (Math.random() * colors.length);

        // The modulo runs before Math.abs, which keeps the index inside 0..length-1 even for
        // negative hash codes.
        return colors[Math.abs(colorIndex % colors.length)];
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setProfileImageControlGifBackground(ImageView imageCtl, Bitmap bitmap) {
        imageCtl.setImageBitmap(bitmap);
        imageCtl.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clipping follows the outline of the background set on the next line, so both calls are
        // needed for the rounded crop.
        imageCtl.setClipToOutline(true);
        imageCtl.setBackgroundResource(R.drawable.profileimage_clip_background);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setProfileImageControlGifBackground(ImageView imageCtl, Drawable drawable) {
        imageCtl.setImageDrawable(drawable);
        imageCtl.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageCtl.setClipToOutline(true);
        imageCtl.setBackgroundResource(R.drawable.profileimage_clip_background);
    }

    public static void setImagesBackgroundColorAndOvalShape(String id, ImageView viewCtl) {
        // The id is used as hash text, so each id keeps one solid oval color.
        int color = getProfileImageColor(id);
        setImagesBackgroundColorAndOvalShape(viewCtl, color, color);
    }

    public static void setImagesBackgroundColorAndOvalShape(Context context, ImageView viewCtl, int colorId) {
        // The single attribute id is used for both gradient ends, giving a solid oval.
        setImagesBackgroundColorAndOvalShape(context, viewCtl, colorId, colorId);
    }

    public static void setImagesBackgroundColorAndOvalShape(Context context, ImageView viewCtl, int colorStartId, int colorEndId) {
        // Both ids are theme attributes resolved to color resources, not color values.
        int colorStart = context.getResources().getColor(CoreHelper.obtainStyledAttribute(context, colorStartId));
        int colorEnd = context.getResources().getColor(CoreHelper.obtainStyledAttribute(context, colorEndId));
        setImagesBackgroundColorAndOvalShape(viewCtl, colorStart, colorEnd);
    }

    /**
     * Draws an oval filled with a vertical gradient from colorStart at the top to colorEnd at the
     * bottom of the view.
     */
    public static void setImagesBackgroundColorAndOvalShape(final View viewCtl, final int colorStart, final int colorEnd) {
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, 0, viewCtl.getHeight(),
                        new int[]{colorStart, colorEnd},
                        new float[]{0, 1},
                        Shader.TileMode.REPEAT);
            }
        };

        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new OvalShape());
        paintDrawable.setShaderFactory(sf);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int colorPrimaryId = viewCtl.getResources().getColor(CoreHelper.obtainStyledAttribute(viewCtl.getContext(), R.attr.colorThemeStart));
            android.graphics.drawable.RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(colorPrimaryId), paintDrawable, null);
            JeeOPlusBackCompat.setBackground(viewCtl, rippleDrawable);
        } else {
            JeeOPlusBackCompat.setBackground(viewCtl, paintDrawable);
        }
    }
    //endregion

    public static String getAddressDescription(Address address) {
        StringBuilder builder = new StringBuilder();

        if (address != null) {
            // With index 0 exactly one line is appended; when the address has no lines the index
            // is -1, the loop does not run and the result is empty.
            if (address.getMaxAddressLineIndex() == 0) {
                builder.append(address.getAddressLine(0));
            } else {
                // getMaxAddressLineIndex() is the index of the last line, so it is included
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0)
                        builder.append(", ");

                    builder.append(address.getAddressLine(i));
                }
            }
        }

        return builder.toString();
    }

    public static String encodeEscapeSequence(String text) {
        // Percent-encodes the text with Uri.encode, then escapes any apostrophe left in the result
        // by prefixing a backslash.
        return android.net.Uri.encode(text).replace("\'", "\\'");
    }

    public static String decodeEscapeSequence(String text) {
        // Undoes encodeEscapeSequence in reverse order: first strips the backslash escapes, then
        // percent-decodes.
        return android.net.Uri.decode(text.replace("\\'", "\'"));
    }

    //endregion


    //region 2. Encode......
    public static <T extends AbstractMessageLite> byte[] getProtoData(T uiStateData) {
        ByteArrayOutputStream os = null;
        byte[] protoData;

        try {
            os = new ByteArrayOutputStream();
            uiStateData.writeTo(os);
            protoData = os.toByteArray();
        } catch (Exception e) {
            protoData = null;
        } finally {
            // The stream is closed on every path, and a failing close is ignored so it cannot
            // replace the result.
            try {
                if (os != null)
                    os.close();
            } catch (Exception e) {
            }
        }

        return protoData;
    }

    public static <T extends AbstractMessageLite> String encodeProtoData(T uiStateData) {
        byte[] protoData = getProtoData(uiStateData);
        // Null bytes stay null, while success goes through the non-encrypting branch of
        // toBase64String, so the result is Base64 and then URI-escaped.
        return (protoData != null) ? toBase64String(protoData, false) : null;
    }

    /**
     * Returns null when serialization fails or when JeeOPlusCrypto throws; encryption errors are
     * not reported through trackException.
     */
    public static <T extends AbstractMessageLite> String encryptProtoData(T protoData) {
        String eprotoData = null;
        byte[] bprotoData = getProtoData(protoData);

        if (bprotoData != null) {
            try {
                eprotoData = JeeOPlusCrypto.getInstance().encryptAsBytes(bprotoData);
            } catch (Exception e) {
            }
        }

        return eprotoData;
    }

    /**
     * With encrypt, the string comes from JeeOPlusCrypto.encryptAsBytes; otherwise Base64 DEFAULT
     * output, which contains line breaks and '+', '/' or '=', is passed through
     * encodeEscapeSequence. On failure it reports the exception and returns an empty string, not
     * null.
     */
    public static String toBase64String(byte[] data, boolean encrypt) {
        String base64String = "";
        try {
            if (encrypt)
                base64String = JeeOPlusCrypto.getInstance().encryptAsBytes(data);
            else
                base64String = encodeEscapeSequence(Base64.encodeToString(data, Base64.DEFAULT));
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }

        return base64String;
    }

    /**
     * Inverse of toBase64String; the encrypt flag must match the one used when encoding, and
     * failure returns null after reporting the exception.
     */
    public static byte[] fromBase64String(String base64String, boolean encrypt) {
        byte[] data = null;

        try {
            if (encrypt)
                data = JeeOPlusCrypto.getInstance().decryptAsBytes(base64String);
            else
                data = Base64.decode(decodeEscapeSequence(base64String), Base64.DEFAULT);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }

        return data;
    }

    public static String toBase64String(Bitmap bitmap, boolean encrypt) {
        // A null bitmap gives an empty string rather than null.
        return (bitmap != null) ? toBase64String(getBytes(bitmap), encrypt) : "";
    }

    public static byte[] getBytes(Bitmap bitmap) {
        // Defaults to lossy JPEG output.
        return getBytes(bitmap, true);
    }

    public static byte[] getBytes(Bitmap bitmap, boolean isLossy) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 applies to JPEG; PNG is lossless and keeps alpha, which JPEG cannot store.
        bitmap.compress(((isLossy) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG), 100, baos);
        return baos.toByteArray();
    }

    //endregion

    //region 3. Log Usage Metrics....
    public static void logMetrics(int type, int value) {
        try {
            CoreApplication.getInstance().getTelemetryData().putData(type, value);

            String telemetryDataStr =
                    CoreHelper.encodeProtoData(
                            CoreApplication.getInstance().getTelemetryData().build());

            // The encoded string is written before the changed flag is set, so a reader that sees
            // the flag finds the new data.
            JeeOPlusPreferences.setString(JeeOPlusPreferences.TELEMETRY_DATA, telemetryDataStr);
            JeeOPlusPreferences.setBoolean(JeeOPlusPreferences.IS_TELEMETRY_DATA_CHANGED, true);
        } catch (Exception e) {
        }
    }

    //endregion

    //region 4. Codec Factory.....

    //region 4.1 Compute Sample Size
    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // An image already within the requested size keeps a sample size of 1, decoding at full
        // size.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Largest power of 2 that keeps both halved dimensions at least
            // the requested height and width.
            while ((heightRatio / inSampleSize) >= reqHeight
                    && (widthRatio / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static int computeSampleSize(String pathName, int reqWidth, int reqHeight) {
        // Read with inJustDecodeBounds=true to calculate the sample size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read, so decodeFile fills outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(pathName, options);

        return computeSampleSize(options, reqWidth, reqHeight);
    }

    public static int computeSampleSize(InputStream inStream, int reqWidth, int reqHeight) {
        // Read with inJustDecodeBounds=true to calculate the sample size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Reading the bounds consumes the stream, so decoding the pixels later needs a fresh or
        // reset stream.
        BitmapFactory.decodeStream(inStream, null, options);

        return computeSampleSize(options, reqWidth, reqHeight);
    }

    public static int computeSampleSize(byte[] data, int reqWidth, int reqHeight) {
        // Read with inJustDecodeBounds=true to calculate the sample size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // data must be non-null, as its length is read directly.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        return computeSampleSize(options, reqWidth, reqHeight);
    }
    //endregion

    //region 4.2 CreateScaledBitmap

    public static Bitmap createScaledBitmap(String pathName, int reqWidth, int reqHeight) {
        return createScaledBitmap(null, pathName, reqWidth, reqHeight);
    }

    /**
     * A non-positive requested width or height skips sampling and decodes at full size.
     */
    public static Bitmap createScaledBitmap(Bitmap inBitmap, String pathName, int reqWidth, int reqHeight) {
        int sampleSize =
                (reqWidth > 0 && reqHeight > 0)
                        ? computeSampleSize(pathName, reqWidth, reqHeight)
                        : 1;

        return createScaledBitmap(inBitmap, pathName, sampleSize);
    }

    /**
     * Decodes the file at the given sample size, first trying to reuse inBitmap's memory; the
     * result is sampled only, not resized exactly.
     */
    public static Bitmap createScaledBitmap(Bitmap inBitmap, String pathName, int sampleSize) {
        Bitmap scaledBitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = sampleSize;
        // The decoded bitmap is mutable, which a bitmap must be in order to serve as inBitmap for
        // later decodes.
        options.inMutable = true;

        try {
            options.inBitmap = inBitmap;
            scaledBitmap = BitmapFactory.decodeFile(pathName, options);

            // A null result with reuse is retried once without inBitmap.
            if (scaledBitmap == null) {
                options.inBitmap = null;
                scaledBitmap = BitmapFactory.decodeFile(pathName, options);
            }
        } catch (IllegalArgumentException e) {
            options.inBitmap = null;
            scaledBitmap = BitmapFactory.decodeFile(pathName, options);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }

        return scaledBitmap;
    }

    /**
     * Decodes the stream at the given sample size with no bitmap reuse; failures are reported and
     * return null.
     */
    public static Bitmap createScaledBitmap(InputStream inStream, int sampleSize) {
        Bitmap scaledBitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = sampleSize;

        try {
            scaledBitmap = BitmapFactory.decodeStream(inStream, null, options);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }

        return scaledBitmap;
    }

    public static Bitmap createScaledBitmap(byte[] data, int size) {
        // Decodes to a square of size by size pixels.
        return createScaledBitmap(data, size, size);
    }

    public static Bitmap createScaledBitmap(byte[] data, int reqWidth, int reqHeight) {
        // data must be non-null: computeSampleSize reads its length outside the try block.
        int sampleSize =
                (reqWidth > 0 && reqHeight > 0)
                        ? computeSampleSize(data, reqWidth, reqHeight)
                        : 1;

        Bitmap scaledBitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = sampleSize;
        options.inMutable = true;

        try {
            // Samples first to cut memory, then resizes to exactly reqWidth by reqHeight without
            // filtering, so the aspect ratio is not kept; a failed decode or a non-positive size
            // ends in the catch and returns null.
            scaledBitmap = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeByteArray(data, 0, data.length, options), reqWidth, reqHeight, false);
        } catch (Exception e) {
            CoreApplication.trackException(e);
        }

        return scaledBitmap;
    }

    public static Bitmap createScaledBitmapDP(byte[] data, int sizeId) {
        // sizeId is a dimension resource converted to pixels with the application's resources.
        int size = CoreApplication.getInstance().getResources().getDimensionPixelOffset(sizeId);
        return createScaledBitmap(data, size);
    }

    /**
     * Builds a square bitmap from R.dimen.dp_48 with either a solid color or a drawable as its
     * base, then draws a centred vector overlay on top. With isBackgroundColor, imageId is used as
     * a color value, not a resource id.
     */
    public static Bitmap createDrawableBitmap(android.content.res.Resources res, int imageId, int overlayId, boolean isBackgroundColor) {
        int bitmapSize = res.getDimensionPixelSize(R.dimen.dp_48);
        int overlaySize = res.getDimensionPixelSize((isBackgroundColor ? R.dimen.dp_36 : R.dimen.dp_24));
        // Centres the overlay, e.g. a 96 px bitmap with a 72 px overlay gives a 12 px pad on each
        // side.
        int overlayPad = (bitmapSize - overlaySize) / 2;

        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (isBackgroundColor) {
            android.graphics.Paint paint = new android.graphics.Paint();

            paint.setColor(imageId);
            canvas.drawPaint(paint);
        } else {
            Drawable drawable = res.getDrawable(imageId);
            // The base drawable is stretched over the whole bitmap.
            drawable.setBounds(0, 0, bitmapSize, bitmapSize);
            drawable.draw(canvas);
        }

        Drawable drawable = JeeOPlusBackCompat.getVectorDrawable(res, overlayId);
        drawable.setBounds(overlayPad, overlayPad, overlayPad + overlaySize, overlayPad + overlaySize);
        drawable.draw(canvas);

        // Detaches the canvas from the bitmap before returning it.
        canvas.setBitmap(null);

        return bitmap;
    }
    //endregion
    //endregion

    // region 5 Conversion
    public static int dpToPx(Resources res, int dp) {
        // The result is truncated, e.g. 3 dp at density 1.5 gives 4.5, then 4 px.
        float scale = res.getDisplayMetrics().density;
        return (int) (((float) dp) * scale);
    }

    public static int pxToDp(Resources res, int px) {
        float scale = res.getDisplayMetrics().density;
        // Truncates as well, e.g. 5 px at density 2 gives 2 dp.
        return (int) (((float) px) / scale);
    }

    public static float spToPx(Resources res, float sp) {
        // Unlike dpToPx, this also applies the user's font scale and keeps the fraction.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
    }

    public static CharSequence truncateText(CharSequence text, int maxLength) {
        // maxLength must be non-negative; shorter text is returned unchanged, e.g. "abcdef" with 3
        // gives "abc".
        return (text.length() > maxLength) ? text.subSequence(0, maxLength) : text;
    }
    //endregion
}
