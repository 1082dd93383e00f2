/*
 * Holds one sticker grid entry: its name, drawable resource id, drawable flag and scale factor,
 * with width and height set to -1.
 */
package quarivik.jeeoplus.ui.sticker;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class StickerGridData extends BaseChatToolsData
{
  public boolean mIsDrawable;
  public String mName;
  public float mScaleFactor;

  public StickerGridData(String name, int resourceId, boolean isDrawable, float scaleFactor)
  {
    this.mName = name;
    this.mResourceId = resourceId;
    this.mIsDrawable = isDrawable;
    this.mScaleFactor = scaleFactor;
    this.mWidth = -1;
    this.mHeight = -1;
  }
}
