/*
 * Callback invoked when the user asks to play sticker animations.
 */
package quarivik.jeeoplus.ui.sticker;

public interface OnStickerAnimationListener {
    void animateStickers();
}
