/*
 * Positional source of photo items: a count, then a label and a URL for each index below it.
 */
package quarivik.jeeoplus.services;

public interface PhotoViewDataProvider
{
    int getPhotoViewCount();
    String getPhotoViewItemLabel(int position);
    String getPhotoViewItemUrl(int position);
}
