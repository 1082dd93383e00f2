/*
 * Callback receiving the data item of a clicked grid cell.
 */
package quarivik.jeeoplus.chattools;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public interface OnServiceGridItemClickedListener {
	void OnChatToolsGridItemClicked(BaseChatToolsData data);
}
