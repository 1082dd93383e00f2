/*
 * Callbacks for a quick-reply text or sticker choice.
 */
package quarivik.jeeoplus.chattools;

import android.graphics.Bitmap;

public interface OnChatQuickReplyListener {
    void onQuickReplyTextItemClick(String data);
    void onQuickReplyStickerItemClick(Bitmap data, String id);
}
