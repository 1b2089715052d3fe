package com.engine.openglesengine.tool;

/**
 * Read cursor over a byte array, used by the GIF decoder. Past the end every read gives 0, so the
 * decoder's block loops, which stop at a zero block size, stop there as well.
 */
public class ByteReader {
    private byte[] data;
    private int position = 0;

    /**
     * A null array, which FileUtil.getData gives for a missing file, reads as empty.
     */
    public ByteReader(byte[] data) {
        this.data = data != null ? data : new byte[0];
    }

    /**
     * Copies up to len bytes into dest from index 0 and returns how many were copied; the rest of
     * the len bytes in dest are set to 0.
     */
    public int read(int len, byte[] dest) {
        int n = Math.max(0, Math.min(len, data.length - position));
        System.arraycopy(data, position, dest, 0, n);
        for (int i = n; i < len && i < dest.length; i++) {
            dest[i] = 0;
        }
        position += n;
        return n;
    }

    public int readByte() {
        if (position >= data.length) {
            return 0;
        }
        return data[position++] & 0xff;
    }

    public void skip(int n) {
        position = Math.min(data.length, position + n);
    }

    public boolean isEnd() {
        return position >= data.length;
    }

    public void close() {
        data = null;
    }
}
