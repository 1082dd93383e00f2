/*
 * Holds one image effect choice: a display name, an integer id, its OpenGLEffect parameter list
 * and an optional thumbnail. The three-argument constructor leaves the thumbnail null.
 */
package quarivik.jeeoplus.ui.sticker;

import android.graphics.Bitmap;

import java.util.ArrayList;

import quarivik.jeeoplus.ui.opengl.OpenGLEffect;

public class EffectData {
    public String mName;
    public int mId;
    public ArrayList<OpenGLEffect.EffectParameter> mParameters;
    public Bitmap mThumbnail;

    public EffectData() {
    }

    public EffectData(String name, int id, ArrayList<OpenGLEffect.EffectParameter> parameters) {
        this(name, id, parameters, null);
    }

    public EffectData(String name, int id, ArrayList<OpenGLEffect.EffectParameter> parameters, Bitmap thumbnail) {
        this.mName = name;
        this.mId = id;
        this.mParameters = parameters;
        this.mThumbnail = thumbnail;
    }
}
