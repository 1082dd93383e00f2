/*
 * Decodes and animates a GIF. The constructor walks the blocks once and records a Frame for each
 * image descriptor, with the graphic control values that came before it; it then allocates the
 * canvas buffer and the bitmap and shows frame 0. draw paints the bitmap and posts run after the
 * current frame's delay. run calls advance, which disposes of the previous frame and, for disposal
 * 3, snapshots the canvas; it then decodes the next frame through decodeIndices and drawFrame and
 * copies the buffer into the bitmap. The LZW tables, the index buffer and the sub-block cursor are
 * instance state reused by every decode.
 */
package quarivik.jeeoplus.ui.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Draws a GIF held in memory and plays its frames in a loop. The constructor reads the block
 * structure and decodes the first frame; each later frame is decoded (LZW) into one canvas-sized
 * pixel buffer when its time comes, following the frame's disposal method. Playing starts when
 * the drawable is first drawn, pauses while it is not visible, and can be driven with
 * start/stop. A GIF with one frame is drawn as a still image.
 */
public class GifDrawable extends Drawable implements Animatable, Runnable {

    /**
     * LZW codes in a GIF are at most 12 bits wide, so 4096 entries cover every code.
     */
    private static final int MAX_CODES = 4096;
    /**
     * Delays below 20 ms are shown as 100 ms, as browsers do.
     */
    private static final int MIN_DELAY = 20;
    private static final int DEFAULT_DELAY = 100;

    /**
     * Per-image values read in the constructor. mDataOffset points at the minimum code size byte
     * that starts the frame's LZW data, mDelay is in milliseconds, and mTransparentIndex is -1
     * when no index is transparent.
     */
    private static class Frame {
        int mX, mY, mWidth, mHeight;
        boolean mInterlaced;
        int[] mColorTable;
        int mTransparentIndex = -1;
        int mDisposal;
        int mDelay;
        int mDataOffset;
    }

    private final byte[] mData;
    private final int mWidth;
    private final int mHeight;
    private final ArrayList<Frame> mFrames = new ArrayList<Frame>();
    /**
     * Canvas-sized ARGB buffer, row-major with a stride of mWidth; it persists across frames, so
     * each frame is composited onto what the previous one left.
     */
    private final int[] mPixels;
    /**
     * Copy of the canvas taken before a disposal-3 frame is drawn and restored at the following
     * advance; allocated the first time it is needed.
     */
    private int[] mSavedPixels;
    /**
     * Colour indices of one frame, grown to the largest frame decoded so far and then reused.
     */
    private byte[] mIndices;
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Starts at -1, so the advance in the constructor picks frame 0.
     */
    private int mCurrentFrame = -1;
    private boolean mIsRunning = true;
    /**
     * Stops draw from posting a second callback while one is still pending.
     */
    private boolean mIsScheduled;

    // LZW tables, kept between frames
    private final short[] mPrefix = new short[MAX_CODES];
    private final byte[] mSuffix = new byte[MAX_CODES];
    /**
     * The extra slot leaves room for the byte pushed when a code equals the next free code.
     */
    private final byte[] mPixelStack = new byte[MAX_CODES + 1];

    // sub-block reader position
    private int mBlockPosition;
    private int mBlockRemaining;

    public GifDrawable(byte[] bytes) throws IOException {
        // The 13 bytes are the header plus the logical screen descriptor; only the three signature
        // letters are checked, not the version.
        if (bytes == null || bytes.length < 13 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F') {
            throw new IOException("Not a GIF image");
        }
        mData = bytes;
        mWidth = readShort(6);
        mHeight = readShort(8);
        // Bit 7 flags a global colour table, and the low three bits n give 2^(n+1) entries; for
        // example n = 7 gives 2 << 7 = 256 entries, which take 768 bytes.
        int packed = bytes[10] & 0xff;
        int position = 13;
        int[] globalColorTable = null;
        if ((packed & 0x80) != 0) {
            int size = 2 << (packed & 7);
            globalColorTable = readColorTable(position, size);
            position += 3 * size;
        }

        // Graphic control values apply only to the next image descriptor and are reset after it.
        int disposal = 0;
        int delay = 0;
        int transparentIndex = -1;
        boolean done = false;
        while (!done && position < bytes.length) {
            int code = bytes[position++] & 0xff;
            switch (code) {
                case 0x2C: { // image descriptor
                    // The descriptor's nine bytes are left, top, width and height as little-endian
                    // shorts, followed by a packed byte.
                    if (position + 9 > bytes.length) {
                        done = true;
                        break;
                    }
                    Frame frame = new Frame();
                    frame.mX = readShort(position);
                    frame.mY = readShort(position + 2);
                    frame.mWidth = readShort(position + 4);
                    frame.mHeight = readShort(position + 6);
                    int framePacked = bytes[position + 8] & 0xff;
                    position += 9;
                    frame.mInterlaced = (framePacked & 0x40) != 0;
                    frame.mColorTable = globalColorTable;
                    // A local table (bit 7) replaces the global one for this frame only.
                    if ((framePacked & 0x80) != 0) {
                        int size = 2 << (framePacked & 7);
                        frame.mColorTable = readColorTable(position, size);
                        position += 3 * size;
                    }
                    frame.mDisposal = disposal;
                    // The delay field counts hundredths of a second, so 5 becomes 50 ms; anything
                    // under 20 ms, including 0, becomes 100 ms.
                    frame.mDelay = (delay < MIN_DELAY) ? DEFAULT_DELAY : delay;
                    frame.mTransparentIndex = transparentIndex;
                    frame.mDataOffset = position;
                    // A frame with no colour table, or whose data starts past the end, is dropped,
                    // but its data is still stepped over.
                    if (frame.mColorTable != null && position < bytes.length) {
                        mFrames.add(frame);
                    }
                    // The +1 steps over the minimum code size byte to the first sub-block length.
                    position = skipSubBlocks(position + 1);
                    disposal = 0;
                    delay = 0;
                    transparentIndex = -1;
                    break;
                }
                case 0x21: { // extension
                    if (position >= bytes.length) {
                        done = true;
                        break;
                    }
                    int label = bytes[position++] & 0xff;
                    // Graphic control block: a size byte, a packed byte (disposal in bits 2-4,
                    // transparency flag in bit 0), a two-byte delay, then the transparent index.
                    if (label == 0xF9 && position + 5 <= bytes.length) { // graphic control
                        int gcePacked = bytes[position + 1] & 0xff;
                        disposal = (gcePacked >> 2) & 7;
                        delay = readShort(position + 2) * 10;
                        transparentIndex = ((gcePacked & 1) != 0) ? (bytes[position + 4] & 0xff) : -1;
                    }
                    // Every extension, including an unknown label or a short graphic control
                    // block, is stepped over by its sub-blocks.
                    position = skipSubBlocks(position);
                    break;
                }
                default: // 0x3B trailer, or anything unknown
                    // Parsing stops here; frames already found are kept.
                    done = true;
                    break;
            }
        }

        if (mFrames.isEmpty() || mWidth <= 0 || mHeight <= 0) {
            throw new IOException("GIF image holds no frame");
        }

        mPixels = new int[mWidth * mHeight];
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        // Frame 0 is decoded now, so the bitmap is filled before the first draw.
        advance();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        // Scheduling is done from draw, so frames advance only while the drawable is drawn and
        // visible; the delay used is that of the frame now shown.
        if (mIsRunning && !mIsScheduled && mFrames.size() > 1 && isVisible()) {
            mIsScheduled = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + mFrames.get(mCurrentFrame).mDelay);
        }
    }

    /**
     * Shows the next frame and schedules the one after it.
     */
    @Override
    public void run() {
        // Cleared first, so the draw that invalidateSelf triggers can schedule the next frame.
        mIsScheduled = false;
        if (!mIsRunning) {
            return;
        }
        advance();
        invalidateSelf();
    }

    @Override
    public void start() {
        mIsRunning = true;
        // The redraw is what posts the next frame.
        invalidateSelf();
    }

    @Override
    public void stop() {
        mIsRunning = false;
        mIsScheduled = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // On hide, the pending callback is removed and the flag is cleared so showing again can
        // reschedule; on a change to visible, invalidating triggers a draw that restarts the
        // timing.
        boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            mIsScheduled = false;
            unscheduleSelf(this);
        } else if (changed) {
            invalidateSelf();
        }
        return changed;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Disposes of the current frame as it asks, then decodes the next one into the buffer. After
     * the last frame the canvas is cleared and playing starts again from the first.
     */
    private void advance() {
        // Wraps at the frame count: with 3 frames, frame 2 advances to 0.
        int next = (mCurrentFrame + 1) % mFrames.size();
        if (next == 0) {
            // Going back to frame 0 clears the whole canvas to transparent 0 instead of disposing
            // of the last frame.
            Arrays.fill(mPixels, 0);
        } else {
            Frame previous = mFrames.get(mCurrentFrame);
            // Disposal 2 clears the previous frame's rectangle to transparent, and 3 restores the
            // canvas saved before that frame was drawn; any other value leaves the canvas as it
            // is.
            if (previous.mDisposal == 2) {
                fillRect(previous, 0);
            } else if (previous.mDisposal == 3 && mSavedPixels != null) {
                System.arraycopy(mSavedPixels, 0, mPixels, 0, mPixels.length);
            }
        }

        Frame frame = mFrames.get(next);
        // Snapshot taken before drawing, so the next advance can restore what lay under this
        // frame.
        if (frame.mDisposal == 3) {
            if (mSavedPixels == null) {
                mSavedPixels = new int[mPixels.length];
            }
            System.arraycopy(mPixels, 0, mSavedPixels, 0, mPixels.length);
        }
        drawFrame(frame);
        mCurrentFrame = next;
        mBitmap.setPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
    }

    private void fillRect(Frame frame, int color) {
        // Rows are clipped at the bottom of the canvas and columns at its right edge; the start <
        // end test skips rows of a frame that begins at or past the right edge.
        for (int y = frame.mY; y < Math.min(frame.mY + frame.mHeight, mHeight); y++) {
            int start = y * mWidth + frame.mX;
            int end = y * mWidth + Math.min(frame.mX + frame.mWidth, mWidth);
            if (start < end) {
                Arrays.fill(mPixels, start, end, color);
            }
        }
    }

    private void drawFrame(Frame frame) {
        int count = frame.mWidth * frame.mHeight;
        if (mIndices == null || mIndices.length < count) {
            mIndices = new byte[count];
        }
        decodeIndices(frame.mDataOffset, count);

        // Interlaced rows are stored in four passes: every 8th row from 0, every 8th from 4, every
        // 4th from 2, then every 2nd from 1. For a height of 8 the rows come as 0, 4, 2, 6, 1, 3,
        // 5, 7.
        int pass = 1;
        int increment = 8;
        int line = 0;
        for (int row = 0; row < frame.mHeight; row++) {
            int y = row;
            if (frame.mInterlaced) {
                // A loop rather than a single test, because a short frame can skip whole passes;
                // with a height of 2, passes 2 (starting at 4) and 3 (starting at 2) are both
                // skipped and the second row lands on 1.
                while (line >= frame.mHeight) {
                    pass++;
                    switch (pass) {
                        case 2:
                            line = 4;
                            break;
                        case 3:
                            line = 2;
                            increment = 4;
                            break;
                        default:
                            line = 1;
                            increment = 2;
                            break;
                    }
                }
                y = line;
                line += increment;
            }
            y += frame.mY;
            if (y >= mHeight) {
                continue;
            }
            int source = row * frame.mWidth;
            int target = y * mWidth + frame.mX;
            // Columns past the right edge of the canvas are cut; rows past the bottom were skipped
            // above.
            int width = Math.min(frame.mWidth, mWidth - frame.mX);
            for (int x = 0; x < width; x++) {
                int index = mIndices[source + x] & 0xff;
                // Transparent indices and indices beyond the table leave the canvas pixel as it
                // was, which is how frames layer on each other.
                if (index != frame.mTransparentIndex && index < frame.mColorTable.length) {
                    mPixels[target + x] = frame.mColorTable[index];
                }
            }
        }
    }

    /**
     * LZW-decodes count colour indices from the image data at offset (the minimum code size byte,
     * then the data sub-blocks). Indices the data does not reach are left 0.
     */
    private void decodeIndices(int offset, int count) {
        // The first byte is the minimum code size; codes start one bit wider than it.
        int dataSize = mData[offset] & 0xff;
        mBlockPosition = offset + 1;
        mBlockRemaining = 0;
        Arrays.fill(mIndices, 0, count, (byte) 0);
        // A size above 11 would start codes wider than 12 bits, beyond the tables, so the frame is
        // left as all index 0.
        if (dataSize > 11) {
            return;
        }

        // For a data size of 8: clear is 256, end-of-information is 257, the first free code is
        // 258, and codes are 9 bits wide.
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int available = clear + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        // Root codes map to themselves; later entries are filled in as they are added.
        for (int code = 0; code < clear; code++) {
            mPrefix[code] = 0;
            mSuffix[code] = (byte) code;
        }

        int datum = 0;
        int bits = 0;
        int first = 0;
        int top = 0;
        int pixel = 0;
        while (pixel < count) {
            // Bytes on the stack are emitted one per pass of the loop before another code is read.
            if (top == 0) {
                if (bits < codeSize) {
                    int value = nextDataByte();
                    if (value < 0) {
                        break;
                    }
                    // Codes are packed least significant bit first, so each new byte goes above
                    // the bits already held.
                    datum += value << bits;
                    bits += 8;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;

                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // A code beyond the next free one cannot be in the table, so it ends the frame, as
                // end-of-information does.
                if (code == endOfInformation || code > available) {
                    break;
                }
                // The first code after a clear is a root code: it is emitted as it is and adds no
                // table entry.
                if (oldCode == -1) {
                    mPixelStack[top++] = mSuffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code equal to the next free one decodes as the previous code's string followed
                // by that string's first byte; the byte is pushed first because the stack reverses
                // the order.
                if (code == available) {
                    mPixelStack[top++] = (byte) first;
                    code = oldCode;
                }
                // Walks the prefix chain and pushes each suffix; popping the stack yields them in
                // output order.
                while (code > clear) {
                    mPixelStack[top++] = mSuffix[code];
                    code = mPrefix[code];
                }
                first = mSuffix[code] & 0xff;
                mPixelStack[top++] = (byte) first;
                // The new entry is the previous string plus this string's first byte; at 4096
                // entries the table stops growing and the codes stay 12 bits wide.
                if (available < MAX_CODES) {
                    mPrefix[available] = (short) oldCode;
                    mSuffix[available] = (byte) first;
                    available++;
                    // The width grows when available reaches a power of two: at 512 with 9-bit
                    // codes, the mask of 511 becomes 511 + 512 = 1023.
                    if ((available & codeMask) == 0 && available < MAX_CODES) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            // One byte is popped per pass; pixels the data never reaches stay 0 from the fill.
            top--;
            mIndices[pixel++] = mPixelStack[top];
        }
    }

    /**
     * The next byte of the current image's data sub-blocks, or -1 at their end.
     */
    private int nextDataByte() {
        // Each sub-block is a length byte followed by that many bytes; a zero length ends the
        // data.
        if (mBlockRemaining == 0) {
            if (mBlockPosition >= mData.length) {
                return -1;
            }
            mBlockRemaining = mData[mBlockPosition++] & 0xff;
            if (mBlockRemaining == 0) {
                // Steps back onto the terminator, so every later call also returns -1.
                mBlockPosition--;
                return -1;
            }
        }
        if (mBlockPosition >= mData.length) {
            return -1;
        }
        mBlockRemaining--;
        return mData[mBlockPosition++] & 0xff;
    }

    /**
     * Returns the position just after the zero terminator, or the array length if the data ends
     * first.
     */
    private int skipSubBlocks(int position) {
        while (position < mData.length) {
            int size = mData[position++] & 0xff;
            if (size == 0) {
                break;
            }
            position += size;
        }
        return position;
    }

    private int[] readColorTable(int position, int size) {
        int[] table = new int[size];
        // A table cut short by the end of the data keeps 0, transparent black, in its missing
        // entries.
        for (int i = 0; i < size && position + 2 < mData.length; i++, position += 3) {
            table[i] = 0xff000000 | ((mData[position] & 0xff) << 16)
                    | ((mData[position + 1] & 0xff) << 8) | (mData[position + 2] & 0xff);
        }
        return table;
    }

    /**
     * Little-endian, as GIF stores every short; a read past the end gives 0.
     */
    private int readShort(int position) {
        if (position + 1 >= mData.length) {
            return 0;
        }
        return (mData[position] & 0xff) | ((mData[position + 1] & 0xff) << 8);
    }
}
