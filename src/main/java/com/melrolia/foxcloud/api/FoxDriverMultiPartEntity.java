/*
 * Wraps the Apache HttpClient multipart entity so that every byte it writes passes through a
 * counting filter stream. The counter reports upload progress to a listener and can stop the
 * transfer part way. Before calling writeTo, the caller sets how many leading bytes belong to the
 * non-file parts, and the counter subtracts that many from its totals. Before each write, the
 * counter asks the listener whether to continue.
 */
package com.melrolia.foxcloud.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class FoxDriverMultiPartEntity extends MultipartEntity {

    private static final String TAG = "FoxDriverMultiPartEntity";
    /**
     * Must not be null: both write methods in CountingOutputStream call it on every write.
     */
    private final FoxDriverUploadProgressListener listener;
    
    /**
     * Zero by default, so every written byte counts as progress unless this is set before writeTo.
     */
    private long nonFilePartLength = 0;

    /**
     * Takes effect only for a later writeTo call, because each call copies the current value into
     * a new CountingOutputStream.
     */
    public void setNonFilePartLength(long nonFilePartLength) {
        this.nonFilePartLength = nonFilePartLength;
    }
    
    public FoxDriverMultiPartEntity(final FoxDriverUploadProgressListener listener) {
        super();
        this.listener = listener;
    }

    public FoxDriverMultiPartEntity(final HttpMultipartMode mode, final FoxDriverUploadProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public FoxDriverMultiPartEntity(
            final HttpMultipartMode mode, final String boundary, final Charset charset, final FoxDriverUploadProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }
    
    public void writeTo(final OutputStream outstream) throws IOException {
        // Each call builds a fresh counter, so the transferred count starts again at zero for
        // every write of the entity.
        super.writeTo(new CountingOutputStream(outstream, this.listener, nonFilePartLength));
    }

    public static class CountingOutputStream extends FilterOutputStream {
    	// Bytes of the non-file parts, not reported as upload progress
    	private long nonFilePartLength = 0;
        private final FoxDriverUploadProgressListener listener;
        /**
         * Running total of bytes handed to the underlying stream during one writeTo call.
         */
        private long transferred;

        public CountingOutputStream(final OutputStream out, final FoxDriverUploadProgressListener listener, long nonFilePartLength) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
            this.nonFilePartLength = nonFilePartLength;
        }

        public void write(byte[] b, int off, int len) throws IOException {
            // The check runs before any bytes go out, so once toContinue returns false nothing
            // more is written. The underlying stream is flushed and closed, and the IOException
            // ends super.writeTo.
            if (!listener.toContinue()) {
                out.flush();
                out.close();
                throw new IOException("Stop to transfer.");
            }
            
     
            out.write(b, off, len);
            this.transferred += len;
            
            // Example: with nonFilePartLength 200, nothing is reported until the total passes 200,
            // and a total of 250 reports 50. The reported value is cumulative, not the size of
            // this write.
            if (transferred > nonFilePartLength) {
            listener.transferred(transferred-nonFilePartLength);
            }
        }

        /**
         * Single-byte path with the same cancel check and offset rule, adding one to the total per
         * call.
         */
        public void write(int b) throws IOException {
            if (!listener.toContinue()) {
                out.flush();
                out.close();
                throw new IOException("Stop to transfer.");
            }

            out.write(b);
            this.transferred++;
            if (transferred > nonFilePartLength) {
            listener.transferred(transferred-nonFilePartLength);
            }
        }
    }
}
