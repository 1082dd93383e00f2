/*
 * Callback that delivers the bitmap an effect produced, together with the effect's resource id and
 * parameters.
 */
package quarivik.jeeoplus.ui.sticker;

import android.graphics.Bitmap;

import java.util.ArrayList;

import quarivik.jeeoplus.ui.opengl.OpenGLEffect;

public interface OnEffectGridItemClickedListener {
    void onEffectApplied(Bitmap bmp, int effectResourceId, ArrayList<OpenGLEffect.EffectParameter> parameters);
}
