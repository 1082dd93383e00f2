package quarivik.jeeoplus.ui.gif;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * An ImageView that plays GIFs: a GifDrawable set on it animates through the view, and a URI
 * that names a GIF is decoded into one. Any other image is shown as by ImageView.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageURI(Uri uri) {
        GifDrawable gifDrawable = null;
        if (uri != null) {
            InputStream inputStream = null;
            try {
                inputStream = getContext().getContentResolver().openInputStream(uri);
                gifDrawable = new GifDrawable(IOUtils.toByteArray(inputStream));
            } catch (Exception e) {
                // not a readable GIF: ImageView shows it
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }

        if (gifDrawable != null) {
            setImageDrawable(gifDrawable);
        } else {
            super.setImageURI(uri);
        }
    }
}
