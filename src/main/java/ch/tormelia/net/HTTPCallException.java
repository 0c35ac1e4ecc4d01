package ch.tormelia.net;

/**
 * The error of a call: the error id and message the server answered,
 * or a network error (2) where no answer came.
 */

public class HTTPCallException extends Exception {

    private int errorcode;

    public HTTPCallException(int errorcode, String message) {
        super(message);
        this.errorcode = errorcode;
    }

    public int getErrorCode() {
        return errorcode;
    }
}
