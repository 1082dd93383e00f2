/*
 * Abstract serializable holder for one chat tool entry's label, icons, ids and size. Subclasses
 * fill the protected fields, and callers read them through the getters. The has-methods let a
 * caller choose between a ready bitmap and a resource id for the icon and the label.
 */
package quarivik.jeeoplus.core.ui;

import android.graphics.Bitmap;

import java.io.Serializable;

public abstract class BaseChatToolsData implements Serializable {
    protected String mLabel;
    protected Bitmap mIcon;
    protected Bitmap mLabelIcon;
    protected int mCategoryId;
    protected int mSelectorId;
    protected int mDataId;
    protected int mResourceId;
    protected int mLabelResourceId;
    protected int mWidth;
    protected int mHeight;

    public BaseChatToolsData() {

    }

    public boolean hasIcon() { return (mIcon != null); }
    public boolean hasLabel() { return (mLabel != null); }
    public boolean hasLabelIcon() { return (mLabelIcon != null); }
    /**
     * Zero counts as "no resource" in both resource checks, which matches Android never assigning
     * 0 as a resource id, so an unset int field reads as absent.
     */
    public boolean hasIconResource() { return (mResourceId != 0); }
    public boolean hasLabelResourceId() { return (mLabelResourceId != 0); }
    public Bitmap getIcon() { return mIcon; }
    public String getLabel() { return mLabel; }
    public Bitmap getLabelIcon() { return mLabelIcon; }
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
    public int getCategoryId() { return mCategoryId; }
    public int getSelectorId() { return mSelectorId; }
    public int getDataId() { return mDataId; }
    public int getResourceId() { return mResourceId; }
    public int getLabelResourceId() { return mLabelResourceId; }
}
