/*
 * Posts one call as a Serial text body to server/service: the port, the request id as Integer, the
 * session id as Long, then the argument Vector. The reply must hold, in order, an Integer error
 * id, a String message and a Vector of results, and a non-zero id becomes an HTTPCallException
 * carrying that id. A non-200 status and every I/O or runtime failure come out as an
 * HTTPCallException with NETWORK_ERROR. executeWithLogger wraps execute with a log line before the
 * call and an error line on failure.
 */
package ch.tormelia.net;

import ch.tormelia.appserver.util.Logger;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Calls one function of a port of a web service: posts the port, the
 * request id, the session id and the arguments to [server]/[service],
 * and reads back the error id, the error message and the results.
 */

public class HTTPCallClient {

    public static final int NETWORK_ERROR = 2;

    private String server;
    private String service;
    private String port;
    private int reqid;
    private long sessionid;

    public HTTPCallClient(String server, String service, String port, int reqid, long sessionid) {
        this.server = server;
        this.service = service;
        this.port = port;
        this.reqid = reqid;
        this.sessionid = sessionid;
    }

    public Vector execute(Vector arguments) throws HTTPCallException {
        // A server ending in a slash gives a double slash in the URL.
        String url = server + "/" + service;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream out = c.getOutputStream();
            SerialOutputStream o = new SerialOutputStream(out);
            o.write(port);
            o.write(new Integer(reqid));
            o.write(new Long(sessionid));
            o.write(arguments);
            // The PrintWriter buffers the text, and closing the raw stream below doesn't flush it,
            // so without this flush the body could be sent incomplete.
            o.flush();
            out.close();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new HTTPCallException(NETWORK_ERROR, url + ": HTTP " + c.getResponseCode());
            SerialInputStream i = new SerialInputStream(c.getInputStream());
            // A reply of another shape throws ClassCastException, which the catch below turns into
            // NETWORK_ERROR.
            int error = ((Integer) i.read()).intValue();
            String message = (String) i.read();
            Vector results = (Vector) i.read();
            c.getInputStream().close();
            if (error != 0) throw new HTTPCallException(error, message);
            return results;
        } catch (IOException | RuntimeException e) {
            throw new HTTPCallException(NETWORK_ERROR, url + ": " + e);
        }
    }

    public Vector executeWithLogger(Vector arguments, Logger logger) throws HTTPCallException {
        logger.message("call " + service + "/" + port + "(" + reqid + ") on " + server);
        try {
            return execute(arguments);
        } catch (HTTPCallException e) {
            logger.error("call " + service + "/" + port + "(" + reqid + ") failed: " + e.getMessage());
            // The same exception is rethrown, so callers still get the server's error id or
            // NETWORK_ERROR.
            throw e;
        }
    }
}
