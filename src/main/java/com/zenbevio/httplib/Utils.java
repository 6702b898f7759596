package com.zenbevio.httplib;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Utils {
    private static final String TAG = "Httplib Utils";

    private Utils() {}

    /**
     * @param str String that you want to check for
     * @return returns true if string is null or empty
     */
    static boolean isEmpty(final String str) {
        return (str == null) || (str.length() == 0);
    }

    // A buffer holding only a single NUL byte also counts as empty
    static boolean isEmpty(final byte[] buffer) {
        return (buffer == null) || (buffer.length == 0) ||
                ( (buffer.length == 1) && (buffer[0] == 0) );
    }

    static void copy(final InputStream is, final OutputStream os) throws IOException {
        final byte[] buffer = new byte[0x1000];
        // Stops at end of stream, or on a zero-length read. 0x1000 gives a 4096-byte buffer.
        for (int n; (n = is.read(buffer)) > 0; ) {
            os.write(buffer, 0, n);
        }
        os.flush();
    }

    /**
     * Copies the stream and checks if its size is no more than a given value
     * @return false if stream size is greater than max length, true otherwise
     */
    static boolean copyNoMoreThan(final InputStream is, final OutputStream os, final int maxLength)
            throws IOException {
        final byte[] buffer = new byte[0x1000];
        int len = 0;
        for (int n; (n = is.read(buffer)) > 0; ) {
            // Writes only up to the limit. With maxLength 5000 and two 4096-byte reads, 4096 and
            // then 904 bytes are written.
            os.write(buffer, 0, Math.min(n, maxLength - len));

            len += n;
            // Returns once past the limit, without flushing os, so the stream is left holding
            // exactly maxLength bytes.
            if(len > maxLength){
                return false;
            }
        }

        os.flush();
        return true;
    }

    /**
     * Null entries are skipped. An IOException is logged and the remaining closeables are still
     * closed.
     */
    static void close(Closeable... closeables) {
        for (final Closeable closeable : closeables) {
            if (closeable == null) continue;

            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception occurred: " + e.getMessage());
            }
        }
    }
}
