package ch.tormelia.appserver.module;

/**
 * Request Server Module interface.
 * Every module must implement this interface to be loaded and used
 * by current server. This is an interface for request-response Server.
 */

public interface RequestServer extends Module {

    // error ids

    public static final int OK = 0;
    /**
     * These are the same values as Request's codes, so they can be passed directly to
     * Request.setError.
     */
    public static final int UNKNOWN_ERROR = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int INTERFACE_ERROR = 3;
    public static final int SERVER_ERROR = 4;

    /**
     * Execute a request
     *
     */

    public void execute(Request request);
}
