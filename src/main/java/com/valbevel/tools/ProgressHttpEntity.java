/*
 * Wraps an HttpEntity so that sending it reports progress: writeTo gives the wrapped entity a
 * counting stream in place of the real one, and each write adds to a byte total passed to the
 * listener, if one is set. The total starts at zero on every writeTo call.
 */
package com.valbevel.tools;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 上傳進度: wraps an entity and reports the bytes written so far while it is sent.
 */
public class ProgressHttpEntity extends HttpEntityWrapper {

    private ProgressListener listener;

    public ProgressHttpEntity(HttpEntity wrapped) {
        super(wrapped);
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            private long written = 0;

            // Overridden so a bulk write reaches the stream in one call and is counted once by
            // len, rather than forwarded byte by byte through write(int).
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                progress(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                progress(1);
            }

            private void progress(int len) {
                written += len;
                if (listener != null) {
                    listener.onProgress(written);
                }
            }
        });
    }

    public interface ProgressListener {
        void onProgress(long written);
    }
}
