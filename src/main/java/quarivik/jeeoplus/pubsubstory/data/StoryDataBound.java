/*
 * Tracks a total item count and an inclusive id window within it. setCount spans the whole range,
 * and setDataBoundToFetchData narrows the window around one position.
 */
package quarivik.jeeoplus.pubsubstory.data;

public final class StoryDataBound
{
  private static final byte MAX_MESSAGES_FETCH_COUNT = 10;

  public int mCount;
  public int mStartId;
  public int mEndId;

  public StoryDataBound()
  {
    clear();
  }

  public boolean isEmpty()
  {
    return mCount == 0;
  }

  public void clear()
  {
    mStartId = 0;
    mEndId = 0;
  }

  public void setCount(int countItems)
  {
    mCount = countItems;
    mStartId = 0;
    mEndId = mCount - 1;
  }

  public void setDataBoundToFetchData(int position)
  {
    // Example: count 50 and position 3 give start -6, clamped to 0, and end 12.
    int startId = position - MAX_MESSAGES_FETCH_COUNT + 1;
    if(startId < 0)
    {
      startId = 0;
    }

    int endId = position + MAX_MESSAGES_FETCH_COUNT - 1;
    if(endId >= mCount)
    {
      endId = mCount - 1;
    }
    mStartId = startId;
    mEndId = endId;
  }
}
