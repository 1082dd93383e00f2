/*
 * Callback that receives the sticker grid entry the user clicked.
 */
package quarivik.jeeoplus.ui.sticker;

public interface OnStickerGridItemClickedListener {
    public void onStickerGridItemClicked(StickerGridData stickerData);
}
