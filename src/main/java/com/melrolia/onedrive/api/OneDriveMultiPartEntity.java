package com.melrolia.onedrive.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * The Class OneDriveMultiPartEntity. This class is used to monitor the data sent by uploading.
 */
public class OneDriveMultiPartEntity extends MultipartEntity {

    private static final String TAG = "OneDriverMultiPartEntity";

    /**
     * This value must be set before writeTo runs, because it is copied into each new
     * CountingOutputStream.
     */
    private long nonFilePartLength = 0;
    /** The listener. */
    private final OneDriveUploadProgressListener listener;

    /**
     * Constructor.
     *
     * @param listener the listener
     */
    public OneDriveMultiPartEntity(final OneDriveUploadProgressListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Constructor.
     * @param mode    the mode
     * @param listener    the listener
     */
    public OneDriveMultiPartEntity(final HttpMultipartMode mode,
            final OneDriveUploadProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    /**
     * Constructor.
     * @param mode    the mode
     * @param boundary    the boundary
     * @param charset    the charset
     * @param listener    the listener
     */
    public OneDriveMultiPartEntity(final HttpMultipartMode mode, final String boundary,
            final Charset charset, final OneDriveUploadProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }
    
    public long getNonFilePartLength() {
        return nonFilePartLength;
    }

    public void setNonFilePartLength(long nonFilePartLength) {
        this.nonFilePartLength = nonFilePartLength;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Every write goes through a new counter that starts at zero, so a retried write restarts
        // progress from the beginning.
        super.writeTo(new CountingOutputStream(outstream, listener,nonFilePartLength));
    }

    /**
     * The Class CountingOutputStream.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final OneDriveUploadProgressListener listener;
        private long transferred;
        private long nonFilePartLength = 0;

        /**
         * Instantiates a new counting output stream.
         * 
         * @param out the out
         * @param listener the listener
         * @param nonFileLength the number of leading bytes not reported as progress
         */
        public CountingOutputStream(final OutputStream out,
                final OneDriveUploadProgressListener listener,
                long nonFileLength) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
            this.nonFilePartLength = nonFileLength;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Cancellation is checked before each write. The underlying stream is closed and an
            // IOException is thrown, which aborts the HTTP request.
            if (!listener.toContinue()) {
                out.flush();
                out.close();
                throw new IOException("Stop to transfer.");
            }
            out.write(b, off, len);
            transferred += len;
            // Bytes up to nonFilePartLength, such as multipart headers, are not reported. With
            // nonFilePartLength 200, after 1200 bytes written the listener gets 1000.
            if(transferred>nonFilePartLength){
                listener.transferred(transferred - nonFilePartLength);
            }
        }

        @Override
        public void write(int b) throws IOException {
            if (!listener.toContinue()) {
                out.flush();
                out.close();
                throw new IOException("Stop to transfer.");
            }
            out.write(b);
            transferred++;
            // This is the same threshold as the array write, applied one byte at a time.
            if(transferred>nonFilePartLength){
                listener.transferred(transferred - nonFilePartLength);
            }
        }

    }
}
