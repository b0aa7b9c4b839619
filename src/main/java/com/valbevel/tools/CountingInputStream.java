/*
 * Wraps an input stream and, after each read or skip that moves at least one byte, passes the
 * running byte total to a listener.
 */
package com.valbevel.tools;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 计算字节流
 */
public class CountingInputStream extends FilterInputStream {

    /**
     * Called on every counted read or skip, so it must be non-null once bytes flow.
     */
    private final ProgressListener listener;
    private long byteCount;

    public CountingInputStream(InputStream in, ProgressListener listener) {
        super(in);
        this.listener = listener;
        this.byteCount = 0;
    }

    public interface ProgressListener {
        /**
         * 回调
         */
        void onProgress(long completed);
    }

    @Override
    public int read() throws IOException {
        int result = in.read();
        countBytes(result);
        return result;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int result = in.read(b);
        countBytes(result);
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = in.read(b, off, len);
        countBytes(result);
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        long result = in.skip(n);
        countBytes(result);
        return result;
    }

    /**
     * End of stream (-1) and zero counts are dropped, so the listener fires only when the total
     * grows; reads of 100 then 50 report 100, then 150.
     */
    private void countBytes(long count) {
        if (count > 0) {
            byteCount += count;
            listener.onProgress(byteCount);
        }
    }
}
