/*
 * Describes a sticker animation as a bit set: the low byte holds one of eight slide directions (1
 * to 8), and higher bit groups hold rotate, fade in or out, and center in or out, so one id can
 * combine one choice per group. mMask records which groups are in use. getAnimationResourceId maps
 * a single-option id to its anim resource, and animatePreview plays that resource on a view in an
 * endless loop.
 */
package quarivik.jeeoplus.ui.sticker;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;

public class AnimationData {
    /**
     * Each mask covers one group: MASK_FADE 0x600 is FADE_IN | FADE_OUT, MASK_CENTER 0x1800 is
     * CENTER_IN | CENTER_OUT, and MASK_LINEAR 0xFF spans the direction values.
     */
    public static final long MASK_LINEAR = 0xFFL;
    public static final long MASK_ROTATE = 0x100L;
    public static final long MASK_FADE = 0x600L;
    public static final long MASK_CENTER = 0x1800L;
    public static final long NONE = 0L;
    public static final long LEFT_IN = 0x1L;
    public static final long RIGHT_IN = 0x2L;
    public static final long TOP_IN = 0x3L;
    public static final long BOTTOM_IN = 0x4L;
    public static final long LEFT_OUT = 0x5L;
    public static final long RIGHT_OUT = 0x6L;
    public static final long TOP_OUT = 0x7L;
    public static final long BOTTOM_OUT = 0x8L;
    public static final long ROTATE = 0x100;
    public static final long FADE_IN = 0x200;
    public static final long FADE_OUT = 0x400;
    public static final long CENTER_IN = 0x800;
    public static final long CENTER_OUT = 0x1000;

    public long mId = 0;
    public int mRepeatCount = 1;
    public long mMask = 0;

    public AnimationData() {
    }

    public AnimationData(long id, long mask, int repeatCount) {
        this.mId = id;
        this.mMask = mask;
        this.mRepeatCount = repeatCount;
    }

    public void animatePreview(View v) {
        if (mId != NONE) {
            Animation animation = AnimationUtils.loadAnimation(JeeOPlusApplication.getInstance(), getAnimationResourceId());
            if (animation != null) {
                animation.setRepeatCount(Animation.INFINITE);
                v.startAnimation(animation);
            }
        }
    }

    /**
     * Only ids equal to a single constant match; NONE and combined ids such as ROTATE | FADE_IN
     * (0x300) fall through to 0.
     */
    public int getAnimationResourceId() {
        return ((mId == LEFT_IN) ? R.anim.anim_sticker_left_in
                : ((mId == RIGHT_IN) ? R.anim.anim_sticker_right_in
                : ((mId == TOP_IN) ? R.anim.anim_sticker_top_in
                : ((mId == BOTTOM_IN) ? R.anim.anim_sticker_bottom_in
                : ((mId == LEFT_OUT) ? R.anim.anim_sticker_left_out
                : ((mId == RIGHT_OUT) ? R.anim.anim_sticker_right_out
                : ((mId == TOP_OUT) ? R.anim.anim_sticker_top_out
                : ((mId == BOTTOM_OUT) ? R.anim.anim_sticker_bottom_out
                : ((mId == ROTATE) ? R.anim.anim_sticker_rotate
                : ((mId == FADE_IN) ? R.anim.anim_sticker_fade_in
                : ((mId == FADE_OUT) ? R.anim.anim_sticker_fade_out
                : ((mId == CENTER_IN) ? R.anim.anim_sticker_center_in
                : ((mId == CENTER_OUT) ? R.anim.anim_sticker_center_out
                : 0)))))))))))));
    }
}
