package com.obnorex.merge.apk;

import android.util.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the APK signing block: the block that stands just before the zip central directory and
 * ends with its size (uint64) and the magic "APK Sig Block 42". All numbers are little-endian.
 */
public final class ApkBlockReader {
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    private static final int EOCD_SIZE = 22;
    private static final int EOCD_SIGNATURE = 0x06054b50;

    /**
     * The whole signing block (both size fields included) and its offset in the file.
     */
    public static Pair<ByteBuffer, Long> findSigningBlock(FileChannel channel) throws IOException, ReadException {
        long centralDirectory = findCentralDirectoryOffset(channel);
        if (centralDirectory < 32) {
            throw new ReadException("no APK signing block");
        }
        ByteBuffer footer = read(channel, centralDirectory - 24, 24);
        byte[] magic = new byte[16];
        footer.position(8);
        footer.get(magic);
        if (!Arrays.equals(magic, MAGIC)) {
            throw new ReadException("no APK signing block");
        }
        long size = footer.getLong(0);
        if (size < 24 || size > centralDirectory - 8 || size > Integer.MAX_VALUE - 8) {
            throw new ReadException("bad APK signing block size " + size);
        }
        long offset = centralDirectory - size - 8;
        ByteBuffer block = read(channel, offset, (int) size + 8);
        if (block.getLong(0) != size) {
            throw new ReadException("APK signing block sizes differ");
        }
        return Pair.create(block, offset);
    }

    /**
     * The id-value pairs of a signing block: each a uint64 length, a uint32 id and length - 4
     * bytes of value. The values share the block's bytes.
     */
    public static Map<Integer, ByteBuffer> parseIdValues(ByteBuffer block) throws ReadException {
        if (block.limit() < 32) {
            throw new ReadException("APK signing block too short");
        }
        ByteBuffer pairs = slice(block, 8, block.limit() - 24);
        Map<Integer, ByteBuffer> values = new LinkedHashMap<>();
        while (pairs.hasRemaining()) {
            if (pairs.remaining() < 8) {
                throw new ReadException("truncated id-value pair");
            }
            long length = pairs.getLong();
            if (length < 4 || length > pairs.remaining()) {
                throw new ReadException("bad id-value pair length " + length);
            }
            int id = pairs.getInt();
            int end = pairs.position() + (int) length - 4;
            values.put(id, slice(pairs, pairs.position(), end));
            pairs.position(end);
        }
        return values;
    }

    private static long findCentralDirectoryOffset(FileChannel channel) throws IOException, ReadException {
        long fileSize = channel.size();
        if (fileSize < EOCD_SIZE) {
            throw new ReadException("not a zip file");
        }
        // The end record is followed only by its comment, at most 65535 bytes.
        int tailSize = (int) Math.min(fileSize, EOCD_SIZE + 0xffff);
        ByteBuffer tail = read(channel, fileSize - tailSize, tailSize);
        for (int i = tailSize - EOCD_SIZE; i >= 0; i--) {
            if (tail.getInt(i) == EOCD_SIGNATURE && (tail.getShort(i + 20) & 0xffff) == tailSize - EOCD_SIZE - i) {
                return tail.getInt(i + 16) & 0xffffffffL;
            }
        }
        throw new ReadException("no zip end of central directory record");
    }

    private static ByteBuffer read(FileChannel channel, long position, int size) throws IOException, ReadException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new ReadException("unexpected end of file");
            }
        }
        buffer.flip();
        return buffer;
    }

    private static ByteBuffer slice(ByteBuffer buffer, int start, int end) {
        ByteBuffer copy = buffer.duplicate();
        copy.limit(end);
        copy.position(start);
        return copy.slice().order(ByteOrder.LITTLE_ENDIAN);
    }
}
