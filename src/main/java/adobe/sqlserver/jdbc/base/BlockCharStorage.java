/*
 * Stores a char sequence in fixed-size blocks whose length is a power of two, held in a bounded
 * slot array that acts as a direct-mapped cache over a temporary file. Each access splits a
 * zero-based offset into a block index and an offset inside the block. getBlock binds that index
 * to a slot, writes out a dirty block bound to another index and, when asked, reloads the new
 * block's chars from the file. Writes may start anywhere up to the length field and extend it.
 * BlockReader and BlockWriter keep their own positions, and an open count clears storage with
 * MODE_CLOSE when the last holder closes.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharDecoder;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.UtilDataProvider;
import adobe.sqlserver.util.UtilDebug;
import adobe.sqlserver.util.UtilTempFile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;

public class BlockCharStorage extends CharSource {
    static private String footprint = "$Revision$";

    /**
     * Slot array, grown on demand up to maxBlocks entries; each allocated entry is reused for
     * whichever block index maps to its slot.
     */
    private Block[] blocks;
    /**
     * Number of Block objects allocated so far; after an allocation failure it becomes the modulus
     * for mapping indexes to slots.
     */
    private long blockCount;
    /**
     * Upper bound on slots; block indexes at or past it wrap by modulo, so with 128 slots indexes
     * 2 and 130 share slot 2.
     */
    private long maxBlocks;
    /**
     * Slot returned by the most recent getBlock; readCharsInto and charAt use it to skip getBlock
     * when that slot already holds the wanted index.
     */
    private long currentSlot;
    /**
     * Always 1 << blockShift, a power of two, which is what lets every offset be split with a
     * shift and a mask.
     */
    private int blockLength;
    private long blockShift;
    /**
     * Reused two-char buffer for the first read into each block in writeFromReader.
     */
    private char[] pendingChars;
    /**
     * Created on first use by getTempStore; a block's chars sit at byte offset index * blockLength
     * * 2 in it.
     */
    private UtilTempFile tempStore;
    /**
     * Conversion buffer of 2 * blockLength bytes shared by writeBlock and readBlock, two
     * big-endian bytes per char.
     */
    private byte[] byteBuffer;
    /**
     * The only reader handed out that may still be open; it is closed before a new one is created,
     * and activeWriter follows the same rule.
     */
    private Reader activeReader;
    private Writer activeWriter;
    /**
     * Logical number of chars stored; block contents past it carry no meaning.
     */
    long length;
    /**
     * When false, getBlock returns null instead of writing a dirty block to the temp file, and the
     * write methods report this by negating their count.
     */
    boolean evictable;
    /**
     * Set after a Block allocation throws OutOfMemoryError; from then on getBlock maps indexes by
     * index % blockCount instead of by maxBlocks.
     */
    boolean memoryExhausted;

    /**
     * Starts at one for the creator; open adds a holder and close removes one.
     */
    private int openCount = 1;

    /**
     * Default geometry is 128 blocks of 16K chars, and 14 is the shift for 16 * 1024.
     */
    static final int DEFAULT_BLOCK_COUNT = 128;
    static final int DEFAULT_BLOCK_KB = 16;
    static final int DEFAULT_BLOCK_SHIFT = 14;

    static final String TEMP_NAME = "ddtb";
    static final int INITIAL_CAPACITY = 64;
    /**
     * Shift for one K, since 1 << 10 == 1024; setBlockSize adds it to the bit position of the KB
     * size.
     */
    static final int BLOCK_SHIFT_BASE = 10;
    /**
     * Extra slots added beyond the needed one each time the slot array grows, capped at maxBlocks.
     */
    static final int GROWTH_STEP = 100;

    public static final int MODE_CLEAR = 0;
    public static final int MODE_CLOSE = 1;
    public static final int MODE_TRUNCATE = 2;

    public BlockCharStorage(BaseExceptions exceptions) {
        super(exceptions);
        this.init(DEFAULT_BLOCK_COUNT,
                  DEFAULT_BLOCK_KB);
    }

    /**
     * Derives blocks that fit maxKBSize kilobytes at two bytes per char: maxVal is the number of
     * 1K-char units, and the block size is the largest power of two dividing it, capped at 64. For
     * 24 KB, maxVal is 12 and the loop stops at shift 2 because 12 % 8 != 0, giving 3 blocks of 4K
     * chars. For 256 KB, maxVal is 128 and the loop runs out at shift 6, giving 2 blocks of 64K
     * chars.
     */
    public BlockCharStorage(int maxKBSize, BaseExceptions exceptions) {
        super(exceptions);
        int maxBlocks;
        int blockSize;
        int maxVal = maxKBSize / 2;
        // Under 2 KB would give no block at all: one block of 1K chars is the least that works.
        if (maxVal == 0)
            maxVal = 1;
        int blockSizeShift;
        // An odd count is divisible by no larger power of two, so it takes blocks of 1K chars, one
        // per unit.
        if (maxVal % 2 != 0) {
            blockSizeShift = 0;
            blockSize = 1;
            maxBlocks = maxVal;
        }
        else {
            for (blockSizeShift = 1; blockSizeShift < 6; blockSizeShift++) {
                if ((maxVal % (1 << (blockSizeShift + 1))) != 0) {
                    break;
                }
            }
            blockSize = 1 << blockSizeShift;
            maxBlocks = maxVal / blockSize;
        }
        this.init(maxBlocks, blockSize);
    }

    public BlockCharStorage(int maxBlocks,
                            int blockSize,
                            BaseExceptions exceptions)
    {
        super(exceptions);
        this.init(maxBlocks, blockSize);
    }

    /**
     * @see CharSource#readSubstring(char[], int, long, int)
     */
    @Override
    public int readSubstring(char[] buffer, int bufferOffset, long offset, int length)
        throws SQLException
    {
        // The CharSource offset is one-based while storage offsets are zero-based, so offset 1
        // reads from char 0.
        return readCharsInto(offset - 1,
                             buffer,
                             bufferOffset,
                             length);
    }

    /**
     * @see CharSource#writeSubstring(long, char[], int, int)
     */
    @Override
    public int writeSubstring(long offset, char[] buffer, int bufferOffset, int length)
        throws SQLException
    {
        // One-based offset converted as in readSubstring.
        return writeChars(offset - 1, buffer, bufferOffset, length);
    }

    /**
     * Decodes bytes into storage starting at the given zero-based offset.
     *
     * @return number of chars stored, negative if a dirty block
     * could not be evicted
     */
    public int transferBytes(long offset, byte[] bytes, int bytesOffset,
                             int bytesLength, CharDecoder decoder,
                             int[] outNumBytesPreProcessed)
        throws SQLException {
        
        // Clips the byte count to what the array holds past bytesOffset.
        if (bytesLength > (bytes.length - bytesOffset)) {
            bytesLength = bytes.length - bytesOffset;
        }
        // Reset first so the caller sees zero consumed bytes even on the early return.
        outNumBytesPreProcessed[0] = 0;
        if (bytesLength == 0) {
            return 0;
        }
        Block current = null;
        // Block index of the first char: with 16K-char blocks, offset 20000 gives index 1 at block
        // offset 3616.
        long index = (offset >> blockShift);
        int written = 0;
        boolean hasException = false;
        for (;;) {
            // Recomputed from offset on each pass, so a block filled only part-way leaves the next
            // pass in the same block at the new position.
            int blockOffset = (int)
                (offset & (blockLength - 1));
            int thisLength = blockLength - blockOffset;

            // Following doesn't check for repeat of block index: if
            // slot has changed then index will differ.
            current = getBlock(index, offset < length);
            // Null means the slot holds a dirty block that may not be evicted; chars already
            // decoded are then reported as a negative count.
            if (current == null) {
                hasException = true;
                break;
            }
            // Marked before decoding so the block is written out if it is later evicted.
            current.dirty = true;
            int done;
            try {
                // Decodes at most thisLength chars, up to the end of the block;
                // decoder.bytesConsumed is then taken as the number of input bytes used, which is
                // tracked apart from the char count done.
                done = decoder.decode(bytes,
                                 bytesOffset,
                                 bytesLength,
                                 current.chars,
                                 blockOffset,
                                 thisLength,
                                 false);
            }
            catch (DriverException e) {
                throw exceptions.wrapException(e);
            }
            offset += done;
            blockOffset += done;
            written += done;
            bytesLength -= decoder.bytesConsumed();
            outNumBytesPreProcessed[0] += decoder.bytesConsumed();
            // Ends only when every input byte has been consumed; offset has already moved past the
            // decoded chars.
            if (bytesLength == 0) {
                break;
            }
            bytesOffset += decoder.bytesConsumed();
            // Moves on only when the block was filled; otherwise the next pass continues in the
            // same block with the remaining bytes.
            if (blockOffset == blockLength) {
                index++;
            }
        }
        // Writes inside the data never shrink it; only a write past the end raises length.
        if (offset > length) {
            length = offset;
        }
        // A negative value still carries the count: -40 means 40 chars were stored before a block
        // could not be obtained.
        return hasException ? -written : written;
    }

    /**
     * Reports the total length of the storage.
     */
    @Override
    public long getLength()
        throws SQLException
    {
        return length;
    }

    /**
     * @return false
     */
    @Override
    public boolean retainsState() {
        return false;
    }

    /**
     * @see CharSource#close()
     */
    @Override
    public void close()
        throws SQLException
    {
        openCount--;
        if (openCount == 0) {
            clear(MODE_CLOSE);
        }
    }

    /**
     * BlockData can accept writes
     *
     * @return true
     */
    @Override
    public boolean isWritable() {
        return true;
    }
    
    /**
     * Returns the current open count.
     * The storage is cleared once the count drops to zero.
     *
     * @return current open count
     */
    public int getOpenCount()
    {
        return openCount;
    }
    
    /**
     * Increments the open count for this storage.
     */
    public void open()
    {
        openCount++;
    }

    /**
     * @see CharSource#position(String, long)
     */
    @Override
    public long position(String substring, long offset)
        throws SQLException
    {
        // Scans with one-based offsets. On a mismatch it restarts one char after the last
        // candidate start, finds the next occurrence of the first char and resumes matching from
        // the second char. For "ab" in "aab" from offset 1, the first candidate fails at index 1;
        // the scan then finds 'a' at index 1, matches 'b' at index 2 and returns 2.
        long maxOff = length;
        long curOff = offset - 1;
        long sublen = substring.length();
        long i = 0;
        char curChar, firstChar;
        long startOff = curOff;
        while (i < sublen) {
            // Running off the stored data before the whole substring has matched means there is no
            // match.
            if (curOff == maxOff) {
                return -1;
            }
            curChar = substring.charAt((int)i++);
            if (curChar != charAt(curOff++)) {
                // Starting match failed so reset to beginning.
                i = 0;
                firstChar = substring.charAt((int)i++);
                // Advance to next char in original search string.
                curOff = startOff + 1;
                do {
                    // Search starting from next char for another instance
                    // of that char.
                    if (curOff >= maxOff) {
                        return -1;
                    }
                } while (firstChar != charAt(curOff++));
                // The first char has already matched, so i stays at 1 and startOff becomes the
                // zero-based start of the new candidate.
                startOff = curOff - 1;
            }
        }
        // Converted back to one-based; an empty substring returns the offset given.
        return startOff + 1;
    }

    /**
     * Resets block storage using the given block count and block size.
     */
    public void init(int maxBlocks, int blockSize) {
        // Leaves openCount, memoryExhausted, byteBuffer and pendingChars as they are; only the
        // geometry, slot state, length, temp file reference and stream references are reset.
        this.blocks = null;
        this.currentSlot = 0;
        this.blockCount = 0;
        this.maxBlocks = maxBlocks;
        this.setBlockSize(blockSize);
        this.tempStore = null;
        this.length = 0;
        this.activeReader = null;
        this.activeWriter = null;
        this.evictable = true;
    }

    /**
     * Controls whether BlockData can allow blocks to be written
     * to secondary storage when forced out of memory.
     *
     * @param evictable if true blocks can be written out of memory
     */
    public void setEvictable(boolean evictable) {
        this.evictable = evictable;
    }

    /**
     * Writes the whole buffer into storage at the given zero-based offset.
     *
     * @param offset zero-based offset in characters
     * @param buffer buffer holding the data to be written
     *
     * @return number of chars written
     *
     * @throws SQLException if errors occur processing buffer
     */
    public int readChars(long offset, char[] buffer)
        throws SQLException
    {
        return writeChars(offset, buffer, 0, buffer.length);
    }

    /**
     * Loads all chars from Reader into end of data stored here.
     */
    public void loadFrom(Reader reader)
        throws SQLException {
        // Starts at the block and in-block position of the current end: length 20000 with 16K-char
        // blocks gives block 1, offset 3616 and 12768 chars of room.
        long blockNumber = length >> blockShift;
        int blockOffset = (int) (length & (blockLength - 1));
        int thisLength = blockLength - blockOffset;
        // Blocks are fetched without loading old contents from the temp file.
        Block currentBlock = getBlock(blockNumber, false);
        int done;
        do {
            try {
                done = reader.read(currentBlock.chars,
                                   blockOffset,
                                   thisLength);
                currentBlock.dirty = true;
            }
            catch (IOException e) {
                throw exceptions.wrapException(e);
            }
            // Only end of stream stops the loop; a short read leaves the rest of the block to the
            // next read.
            if (done == -1) {
                break;
            }
            length += done;
            // The block is full, so the loop moves to the start of the next one.
            if (done == thisLength) {
                currentBlock = getBlock(++blockNumber, false);
                thisLength = blockLength;
                blockOffset = 0;
            }
            else {
                blockOffset += done;
                thisLength -= done;
            }
        } while (done != -1);
    }

    /**
     * Loads chars decoded from the bytes of a data provider
     * into the end of storage.
     *
     * @param wrapped provider of bytes loaded in
     * @param length number of bytes to be loaded
     * @param buffer buffer to be used in transferring bytes
     */
    public void loadFromProvider(UtilDataProvider wrapped,
                                 CharsetCodec codec,
                                 int length,
                                 byte[] buffer)
        throws SQLException {
        // Only a fixed-width codec is accepted, since writeTranslated gets the char count by
        // dividing the bytes by getMaxBytesPerChar.
        if (!codec.isFixedWidth()) {
            throw exceptions.createException(6069, new String[]
                { "transliterator" });
    
        }
        if (buffer == null) {
            // The default buffer holds one block's worth of chars at two bytes each.
            buffer = new byte[2 * blockLength];
        }
        // before counts the bytes still to fetch; each pass reads at most buffer.length of them.
        int before = length;
        while (before > 0) {
            int nextSize = buffer.length;
            if (before <= buffer.length) {
                nextSize = before;
            }
            try {
                wrapped.readBytes(buffer, 0, nextSize);
            }
            catch (DriverException e) {
                throw exceptions.wrapException(e);
            }
            // Write data out to BlockData.
            writeTranslated(buffer, nextSize, codec);
            before -= nextSize;
        }
    }

    /**
     * Appends new data chars to end of storage.
     *
     * @param data buffer used to hold data
     */
    public void append(char[] data, int dataOffset, int dataLength)
        throws SQLException {
        // Starting exactly at length is always accepted by writeChars, which raises length by the
        // count written.
        writeChars(length, data, dataOffset, dataLength);
    }

    /**
     * Decodes one chunk of fixed-width bytes and appends the chars at length, splitting the work
     * at block boundaries. charCount is the whole number of chars in the chunk, so 10 bytes at 2
     * bytes per char give 5 chars. Each block gets at most its free room, and thisByteLen =
     * thisLength * bytes per char keeps the byte position in step.
     */
    private void writeTranslated(byte[] data,
                                 int byteCount,
                                 CharsetCodec codec)
        throws SQLException {
        int readCount = codec.getMaxBytesPerChar();
        int charCount = byteCount / readCount;
        int indexInBuffer = 0;
        while (charCount > 0) {
            long blockNumber = length >> blockShift;
            int blockOffset = (int) (length & (blockLength - 1));
            Block currentBlock = getBlock(blockNumber, false);
            int thisLength = blockLength - blockOffset;
            if (thisLength > charCount) {
                thisLength = charCount;
            }
            int thisByteLen = thisLength * readCount;
            try {
                codec.decode(data, indexInBuffer, thisByteLen,
                                currentBlock.chars,
                                blockOffset);
                currentBlock.dirty = true;
            }
            catch (DriverException e) {
                throw exceptions.wrapException(e);
            }
            length += thisLength;
            charCount -= thisLength;
            indexInBuffer += thisByteLen;
        }
    }

    /**
     * Writes chars from the buffer into storage at the given
     * zero-based offset.
     *
     * @return number of chars written, negative if a dirty block
     * could not be evicted
     */
    public int writeChars(long offset, char[] buffer, int bufferOffset,
                          int length)
        throws SQLException
    {
        if (offset < 0) {
            throw exceptions.createException(6069,
                                     new String[]{"offset"});
        }
        if (buffer == null) {
            throw exceptions.createException(6069,
                                     new String[]{"buffer"});
        }
        if (bufferOffset < 0 || bufferOffset > buffer.length) {
            throw exceptions.createException(6069,
                                     new String[]{"bufferOffset"});
        }
        if (length < 0) {
            throw exceptions.createException(6069,
                                     new String[]{"length"});
        }
        // A write may start at length to append but not beyond it, so stored data has no gaps.
        if (offset > this.length) {
            throw exceptions.createException(6069,
                                     new String[]{"offset"});
        }
        // Length is clipped to what the buffer holds past bufferOffset.
        if (length > (buffer.length - bufferOffset)) {
            length = buffer.length - bufferOffset;
        }
        if (length == 0) {
            return 0;
        }
        long index = (offset >> blockShift);
        boolean hasException = false;
        int written = 0;

        // This is not just a simple loop through the blocks.
        // A block's previous contents are only read back when this
        // write covers part of it that may already hold data. This is
        // built into the logic that fetches the next block to write to.
        for (;;) {
            int blockOffset = (int) (offset & (blockLength - 1));
            int thisLength = blockLength - blockOffset;
            if (thisLength > length) {
                thisLength = length;
            }
            // Old contents are loaded only for a partial-block write that may land next to
            // existing chars, either mid-block or inside the data. With 16K-char blocks, writing
            // 50 chars at offset 100 loads block 0 first, while writing a whole block at offset
            // 16384 does not.
            Block current = getBlock
                (index, thisLength != blockLength &&
                 (offset < this.length || blockOffset != 0));

            // Following doesn't check for repeat of block index: if
            // slot has changed then index will differ.
            if (current == null) {
                // A null block stops the write; chars copied into earlier blocks stay and the
                // returned count is negated, which is 0 if nothing was copied.
                hasException = true;
                break;
            }
            current.dirty = true;
            System.arraycopy(buffer, bufferOffset,
                             current.chars, blockOffset,
                             thisLength);
            offset += thisLength;
            length -= thisLength;
            written += thisLength;
            if (length == 0) {
                break;
            }
            bufferOffset += thisLength;
            // After the first block every later pass starts at block offset 0, since offset has
            // reached a block boundary.
            index++;
        }
        if (offset > this.length) {
            this.length = offset;
        }
        return hasException ? -written : written;
    }

    /**
     * Writes all chars of the reader into storage starting at the
     * given zero-based offset.
     *
     * @return number of chars written, negative if a dirty block
     * could not be evicted
     */
    public int writeFromReader(long offset, Reader reader)
        throws SQLException
    {
        if (offset < 0) {
            throw exceptions.createException(6069,
                                     new String[]{"offset"});
        }
        // As in writeChars, writing may start at length but not beyond it.
        if (offset > this.length) {
            throw exceptions.createException(6069,
                                     new String[]{"offset"});
        }

        int intendedLength = 0;
        boolean hasException = false;
        long index = (offset >> blockShift);

        inner_loop:
        for (;;) {
            int blockOffset = (int) (offset & (blockLength - 1));
            int thisLength = blockLength - blockOffset;
            int bytesRead = 0;
            // Whether the block's old contents must be loaded, by the writeChars rule except that
            // a full-block overwrite cannot be known in advance.
            boolean pure = offset < this.length || blockOffset != 0;

            // first read up to two chars by default
            if (this.pendingChars == null) {
                this.pendingChars = new char[2];
            }
            try{
                // The min keeps this first read inside the block when only one char of room is
                // left.
                bytesRead = reader.read(this.pendingChars,0,Math.min(2, thisLength));
            }
            catch(IOException e){
                throw exceptions.wrapException(e);
            }

            if (-1 == bytesRead) {
                /**
                 * CLOB is exhausted at a character boundary (happy case) or
                 * reader cleanly ends before write'ing out one char
                 */
                break;
            }

            // write at least one char
            Block current = getBlock(index, pure);

            // Following doesn't check for repeat of block index: if
            // slot has changed then index will differ.
            if (current == null) {
                hasException = true;
                break;
            }
            // The chars already read go in first, and blockOffset then points past them for the
            // direct read.
            current.chars[blockOffset++] = this.pendingChars[0];
            // if two chars were read, store the second as well
            if (bytesRead == 2) {
                current.chars[blockOffset++] = this.pendingChars[1];
            }
            thisLength = thisLength - bytesRead;
            offset += bytesRead;
            intendedLength += bytesRead;
            current.dirty = true;
            // Fills the current block straight from the reader until it is full; a short read
            // simply loops again.
            do{
                /**
                 * Now read the rest directly into the memory block
                 * thereby minimizing arraycopy() work.
                 */
                try{
                    bytesRead = reader.read(current.chars,blockOffset,thisLength);
                }
                catch(IOException e){
                    throw exceptions.wrapException(e);
                }
                // End of stream leaves both loops, keeping every char already stored.
                if (-1 == bytesRead) {
                    /**
                     * CLOB is exhausted at a character boundary (happy case) or
                     * reader cleanly ends before write'ing out everything and
                     * this block is unfinished
                     */
                    break inner_loop;
                }

                blockOffset += bytesRead;
                thisLength -= bytesRead;
                offset += bytesRead;
                intendedLength += bytesRead;
            }while (thisLength > 0);
            // The block is full, so the next outer pass starts the next block at offset 0.
            index++;  
        }
        if (offset > this.length) {
            this.length = offset;
        }
        // As in writeChars, the count is negated when a block could not be obtained.
        return hasException ? -intendedLength : intendedLength;
    }

    /**
     * Returns the chars stored from the given zero-based offset.
     */
    public char[] getChars(long offset, int length)
        throws SQLException
    {
        // Clips the request to the stored data so a request past the end returns fewer chars;
        // error 1016 is raised if readCharsInto still returns a different count.
        if ((offset + length) > this.length) {
            length =(int)(this.length - offset);
        }
        char[] chars = new char[length];
        if (readCharsInto(offset, chars, 0, length) != length) {
            throw exceptions.createException(1016);
        }
        return chars;
    }

    /**
     * Copies chars from a zero-based offset into buffer one block at a time and returns the count
     * copied. The request is clipped to the stored data, so with length 100, asking for 30 chars
     * at offset 90 copies 10. A zero length returns 0 and a negative one is rejected.
     */
    public int readCharsInto(long offset,
                             char[] buffer,
                             int bufferOffset,
                             int length)
        throws SQLException
    {
        if (offset < 0) {
            throw exceptions.createException(6069,
                                     new String[]{"offset"});
        }
        if (buffer == null) {
            throw exceptions.createException(6069,
                                     new String[]{"buffer"});
        }
        if (bufferOffset < 0 || bufferOffset > buffer.length) {
            throw exceptions.createException(6069,
                                     new String[]{"bufferOffset"});
        }
        if (length > 0) {
            if (offset > this.length) {
                throw exceptions.createException(6069,
                                         new String[]{"offset"});
            }
            if (offset + length > this.length) {
                length = (int)(this.length - offset);
            }
            // After clipping, the whole range must fit in buffer; here it is rejected rather than
            // clipped as in writeChars.
            if ((bufferOffset + length) > buffer.length) {
                throw exceptions.createException(6069,
                                         new String[]{"bufferOffset"});
            }
        } else {
            if (length != 0) {
                throw exceptions.createException(6069,
                                         new String[]{"length"});
            } else {
                return 0;
            }
        }
        long index = (offset >> blockShift);
        int read = 0;
        /*
         * No block has been allocated yet, so there is nothing to read.
         */
        if (blocks == null || blocks[(int) currentSlot] == null) {
            return read;
        }
        for (;;) {
            int blockOffset = (int) (offset & (blockLength - 1));
            int thisLength = blockLength - blockOffset;
            if (thisLength > length) {
                thisLength = length;
            }
            Block current;
            // Fast path when the last-used slot already holds this index. currentSlot equals index
            // only while indexes stay below maxBlocks; otherwise getBlock is called, and it loads
            // the block if the slot holds another index.
            if (currentSlot != index ||
                blocks[(int)currentSlot].index != index ||
                ((blocks[(int) currentSlot].chars.length -
                 blockOffset) < thisLength))
            {
                // read is true because a block brought into its slot must get its chars back from
                // the temp file.
                current = getBlock(index, true);
            }
            else {
                current = blocks[(int) currentSlot];
            }
            System.arraycopy(current.chars, blockOffset,
                             buffer, bufferOffset,
                             thisLength);
            read += thisLength;
            length -= thisLength;
            if (length == 0) {
                break;
            }
            bufferOffset += thisLength;
            offset += thisLength;
            index++;
        }
        return read;
    }

    /**
     * Single-char lookup for position, with the same fast path as readCharsInto; position keeps
     * offset below length.
     */
    private char charAt(long offset)
        throws SQLException
    {
        Block current;
        long index = (offset >> blockShift);
        int blockOffset = (int) (offset & (blockLength - 1));
        if (currentSlot != index ||
            blocks[(int) currentSlot].index != index)
        {
            current = getBlock(index, true);
        }
        else {
            current = blocks[(int) currentSlot];
        }
        return current.chars[blockOffset];
    }

    /**
     * Returns the value of data as a character stream.
     *
     * @return reader over data
     */
    public Reader getCharacterStream() {
        // Only one reader is open at a time: the previous one is closed, and later reads on it
        // throw.
        closeReader();
        activeReader = new BlockReader();
        return activeReader;
    }

    /**
     * Returns a writer over the data.
     *
     * @return writer over data
     */
    public Writer getCharacterWriter() {
        // Only one writer is open at a time; the new writer starts at offset 0, so its writes
        // overwrite from the start.
        closeWriter();
        activeWriter = new BlockWriter();
        return activeWriter;
    }

    /**
     * Truncates storage to specified size.
     *
     * @param length new desired length
     */
    @Override
    public void truncate(long length)
        throws SQLException {
        this.length = length;
        closeReader();
        closeWriter();
        // First block index lying wholly at or past the new length, rounded up: with 16K-char
        // blocks, length 20000 gives (20000 + 16383) >> 14 = 2, so blocks 2 and up are unbound
        // while block 1 stays.
        int blockNumber = (int)
            ((length + blockLength - 1) >> blockShift);
        for (int i = 0; i < blockCount; i++) {
            Block block = blocks[i];
            if (block != null && block.index >= blockNumber) {
                // reset drops the block without writing it, so its chars are not saved to the temp
                // file.
                block.reset();
            }
        }
        if (tempStore != null) {
            try {
                // The temp file holds two bytes per char.
                tempStore.truncate(length * 2);
            }
            catch (DriverException e) {
                throw exceptions.wrapException(e);
            }
        }
    }

    /**
     * Clears data from storage.
     *
     * @param mode controls operation of clear. If set to MODE_TRUNCATE,
     * temporary storage will be truncated but not discarded; otherwise
     * it is discarded. MODE_CLEAR also releases the in-memory blocks.
     */
    public void clear(int mode)
        throws SQLException
    {
        // Readers and writers are closed in every mode; only the temp file and block handling
        // differ.
        this.length = 0;
        closeReader();
        closeWriter();
        if (tempStore != null) {
            if (mode == MODE_TRUNCATE) {
                try {
                    tempStore.truncate(0);
                }
                catch (DriverException e) {
                    throw exceptions.wrapException(e);
                }
            }
            else {
                try {
                    tempStore.close();
                }
                catch (IOException e) {}
                tempStore = null;
            }
        }
        // MODE_CLEAR empties the slot entries so new blocks are allocated on demand and lifts
        // memoryExhausted; the other modes keep the Block objects and only unbind them.
        if (mode == MODE_CLEAR) {
            if (blocks != null) {
                for (int i = 0; i < blockCount; i++) {
                    blocks[i] = null;
                }
                blockCount = 0;
                this.memoryExhausted = false;
            }
            this.byteBuffer = null;
        }
        else {
            for (int i = 0; i < blockCount; i++) {
                Block block = blocks[i];
                if (block != null) {
                    block.reset();
                }
            }
        }
    }

    /**
     * Turns a block size in KB into blockShift and blockLength in chars. The loop finds the bit
     * length of kbSize: for 4, 4 >> 3 is the first zero, so blockShift is 3 - 1 + 10 = 12 and
     * blockLength is 4096. A size that is not a power of two gets the highest power of two below
     * it, and the debug check reports that blockLength differs from kbSize * 1024.
     */
    private void setBlockSize(int kbSize) {
        if (kbSize != DEFAULT_BLOCK_KB) {
            int shiftBase = 1;
            for (shiftBase = 1; shiftBase < 54; shiftBase++) {
                if ((kbSize >> shiftBase) == 0) {
                    this.blockShift = (shiftBase - 1 + BLOCK_SHIFT_BASE);
                    break;
                }
            }
            // A negative kbSize never shifts down to zero, so it lands here and falls back to the
            // default shift after the debug check.
            if (shiftBase == 54) {
                UtilDebug.check("Invalid block size specified.  Block size is in KBytes and must be a power of 2",
                              false);
                
                this.blockShift = DEFAULT_BLOCK_SHIFT;
            }
            this.blockLength = 1 << this.blockShift;
            UtilDebug.check("Blocksize should be a power of two",
                          this.blockLength == kbSize * 1024);
        }
        else {
            this.blockLength = 1 << DEFAULT_BLOCK_SHIFT;
            this.blockShift = DEFAULT_BLOCK_SHIFT;
        }
    }

    /**
     * Returns the Block bound to index. It chooses the slot and allocates the slot's Block on
     * first use. If the slot held another index, it writes that block to the temp file when dirty
     * and, when read is set, loads the new one. The chosen slot is recorded in currentSlot. Null
     * is returned only when a dirty block must be evicted but evictable is false.
     */
    private Block getBlock(long index, boolean read)
        throws SQLException
    {
        long slot;
        if (this.memoryExhausted) {
            if (blockCount == 0) {
                throw new OutOfMemoryError();
            }
            // After an allocation failure only slots below blockCount are used: with 40 blocks,
            // index 95 maps to slot 15.
            slot = index % blockCount;
        }
        else {
            // With maxBlocks 128, index 5 uses slot 5 and index 130 uses slot 2.
            if (index < maxBlocks) {
                slot = index;
            }
            else {
                slot = index % maxBlocks;
            }
            if (this.blocks == null || slot >= this.blocks.length) {
                // Needing slot 5 with no array yet gives min(105, maxBlocks) entries; old entries
                // are copied over.
                Block[] newBlocks = new Block[(int)
                    Math.min(slot + GROWTH_STEP, maxBlocks)];
                if (this.blocks != null) {
                    for (int i = 0; i < this.blocks.length; i++) {
                        newBlocks[i] = this.blocks[i];
                    }
                }
                this.blocks = newBlocks;
            }
        }
        if (this.blocks == null) {
            throw new OutOfMemoryError();
        }
        if (this.blocks[(int) slot] == null) {
            try {
                blocks[(int) slot] = new Block(blockLength);
                blockCount++;
            }
            catch (OutOfMemoryError e) {
                this.memoryExhausted = true;
                // If no blocks have been allocated, we have a serious problem.
                if (this.blockCount == 0) {
                    throw new OutOfMemoryError();
                }
                // The failed slot stays empty and the index is remapped by index % blockCount.
                slot = index % blockCount;
            }
        }
        Block current = blocks[(int) slot];
        // A slot already holding the same index is returned as is, with its chars untouched.
        if (current.index != index) {
            if (current.dirty) {
                
                // Dirty blocks may not be evicted; signal this
                // to the caller with null.
                if (!evictable) {
                    // Nothing has changed yet, so the dirty block keeps both its data and its
                    // binding.
                    return null;
                }
                try {
                    writeBlock(current);
                }
                catch (DriverException e) {
                    throw exceptions.wrapException(e);
                }
            }
            // From here the chars belong to index; without read they are left over from the
            // previous index and are overwritten by the caller.
            current.index = index;
            current.dirty = false;
            if (read) {
                try {
                    readBlock(current);
                }
                catch (DriverException e) {
                    throw exceptions.wrapException(e);
                }
                // Freshly loaded chars match the temp file, so they need no write until changed.
                current.dirty = false;
            }
        }
        this.currentSlot = slot;
        return blocks[(int) slot];
    }    

    /**
     * Creates the temp file on the first call from writeBlock or readBlock and returns the same
     * one afterwards.
     */
    private UtilTempFile getTempStore() throws DriverException {
        if (tempStore == null) {

            tempStore = new UtilTempFile();
            tempStore.create(TEMP_NAME);
        }
        return tempStore;
    }

    /**
     * Writes every char of the block, used or not, as two big-endian bytes at byte offset index *
     * blockLength * 2; with 16K-char blocks, block 3 goes to byte 98304.
     */
    private void writeBlock(Block toWrite)
        throws DriverException {
        if (byteBuffer == null) {
            byteBuffer = new byte[blockLength * 2];
        }
        int j = blockLength;
        char[] chars = toWrite.chars;
        int charIndex = 0, byteIndex = 0;
        while (j-- > 0) {
            char num = chars[charIndex++];
            byteBuffer[byteIndex++] = (byte) (num >> 8);
            byteBuffer[byteIndex++] = (byte) (num);
        }
        getTempStore();
        long toWriteLong = ((toWrite.index << blockShift) * 2);
        tempStore.write(toWriteLong, byteBuffer);
    }

    /**
     * Reverse of writeBlock over the same byte range. The & 0xff masks stop sign extension, so
     * bytes 0x01 and 0xFF give char 0x01FF rather than 0xFFFF.
     */
    private void readBlock(Block toRead)
        throws DriverException {
        if (byteBuffer == null) {
            byteBuffer = new byte[blockLength * 2];
        }
        getTempStore();
        long toReadLong = ((toRead.index << blockShift) * 2);
        tempStore.read(toReadLong, byteBuffer);
        int j = blockLength;
        char[] chars = toRead.chars;
        int charIndex = 0, byteIndex = 0;
        while (j-- > 0) {
            chars[charIndex++] = (char)
                ((((byteBuffer[byteIndex++] & 0xff) << 8) |
                  (byteBuffer[byteIndex++] & 0xff)));
        }
    }

    /**
     * The reference is cleared only after a successful close; a failing close is ignored.
     */
    private void closeReader() {
        if (activeReader != null) {
            try {
                
                activeReader.close();
                activeReader = null;
            }
            catch (IOException e) {}
        }
    }

    private void closeWriter() {
        if (activeWriter != null) {
            try {
                activeWriter.close();
                activeWriter = null;
            }
            catch (IOException e) {}
        }
    }

    /**
     * One cached block: index is the block index its chars belong to, or -1 when unbound, and
     * dirty means the chars were written to since binding and must be saved before rebinding.
     */
    private static class Block {
        Block(int length)
        {
            this.chars = new char[length];
            this.index = -1;
        }
        /**
         * Unbinds without saving, so any unsaved chars are dropped.
         */
        void reset() {
            this.index = -1;
            this.dirty = false;
        }
        char[] chars;
        long index;
        boolean dirty;
    }

    /**
     * Writer that writes at its own position, starting from 0, and advances it by each count;
     * position -1 marks it closed and makes write and flush throw.
     */
    private class BlockWriter
        extends Writer {
        private long position;
        public BlockWriter() {
        }
        @Override
        public void write(char[] buffer, int offset, int length)
            throws IOException{
            if (this.position == -1) {
                throw new IOException(exceptions.createException(6009).getMessage());
            }
            int i = 0;
            try {
                int thisRead = writeChars(position, buffer, offset,
                                          length);
                // A negative count, or zero for a nonempty request, means a block could not be
                // obtained. position still moves past the chars that were stored, so -40 moves it
                // by 40, before the error is thrown.
                if (thisRead < 0 || (thisRead == 0 && length > 0)) {
                    position -= thisRead;
                    throw new IOException("Block could not be written");
                }
                position += thisRead;
            }
            catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }
        @Override
        public void flush()
            throws IOException {
            if (this.position == -1) {
                throw new IOException(exceptions.createException(6009).getMessage());
            }
        }
        @Override
        public void close()
            throws IOException {
            this.position = -1;
        }
    }

    /**
     * Reader with its own position from 0; it returns -1 once position reaches the storage's
     * current length, so chars appended while reading are seen.
     */
    private class BlockReader
        extends Reader {
        private long position;       
        public BlockReader() {
        }
        @Override
        public int read(char[] buffer, int offset, int length)
            throws IOException{
            if (this.position == -1) {
                throw new IOException(exceptions.createException(6009).getMessage());
            }
            else if (this.position == BlockCharStorage.this.length) {
                return -1;
            }
            try {
                // readCharsInto clips to the stored data, so a read near the end returns fewer
                // chars than asked.
                int thisRead = readCharsInto(this.position,
                                             buffer, offset,
                                             length);

                this.position += thisRead;
                return thisRead;
            }
            catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }
        @Override
        public void close()
            throws IOException {
            this.position = -1;
        }
    }
}
