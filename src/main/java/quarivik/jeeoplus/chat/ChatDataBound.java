/*
 * Tracks an inclusive id window over counted chat messages, narrowing it around a position to at
 * most 63 ids.
 */
package quarivik.jeeoplus.chat;

final class ChatDataBound
{
	public int mStartId;
	public int mEndId;
	public int mCount; 
	
	public static final byte MAX_MESSAGES_FETCH_COUNT = 32;
	
	ChatDataBound()
	{
		clear();
	}
	
	boolean isEmpty()
	{
		return (0 == mCount);
	}
	
	void clear()
	{
		mStartId = 0;
		mEndId = 0;
		mCount = 0;
	}
	
	void setCount(int count)
	{
		mCount = count;
		mStartId = 0;
		mEndId = mCount - 1;
	}
	
	void setDataBoundToFetchData(int position)
	{
		// Example: count 100 and position 10 give start 0 (clamped from -21) and end 41.
		int startId = position - MAX_MESSAGES_FETCH_COUNT + 1;
		if (startId < 0)
		{
			startId = 0;
		}
		
		int endId = position + MAX_MESSAGES_FETCH_COUNT - 1;
		if (endId >= mCount)
		{
			endId = mCount - 1;
		}
		
		mStartId = startId;
		mEndId = endId;
	}
}
