/*
 * Wraps an upload entity so that writing it reports progress. writeTo passes the wrapped entity a
 * counting stream; after every write, the stream calls the callback with the share sent so far, in
 * percent, on the writing thread.
 */
package com.drariren.iranhdm.Tools;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an upload entity and reports, as it is written, the share sent so far in percent.
 */
public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

    public interface ProgressCallback {
        void progress(float progress);
    }

    private final ProgressCallback callback;

    public ProgressHttpEntityWrapper(HttpEntity entity, ProgressCallback callback) {
        super(entity);
        this.callback = callback;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A length of 0, or a negative one for an unknown length, stops all reports. With 8192
        // bytes in total, 2048 sent reports 25.0.
        final long total = getContentLength();
        super.writeTo(new FilterOutputStream(out) {
            long sent = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes the whole block straight to the underlying stream, bypassing
                // FilterOutputStream's byte-by-byte default, and counts it once.
                out.write(b, off, len);
                sent += len;
                report();
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                sent++;
                report();
            }

            void report() {
                if (total > 0) callback.progress(sent * 100f / total);
            }
        });
    }
}
