package com.obvivio.sybaseutil;

import java.io.IOException;

/**
 * The checked exception of the utility layer: I/O and charset failures.
 */
public class UtilityException extends Exception {

    public UtilityException(String message) {
        super(message);
    }

    public UtilityException(Exception cause) {
        super(cause.getMessage(), cause);
    }

    public IOException toIOException() {
        return new IOException(getMessage(), this);
    }
}
