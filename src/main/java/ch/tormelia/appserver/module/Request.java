package ch.tormelia.appserver.module;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The class handling the request data
 * set by the marshaller.
 */

public class Request {
    // errors

    public static final int OK = 0;
    /**
     * Codes 1 to 4 each get a fixed message in setError; any other value that is not OK falls
     * through to "unknown error".
     */
    public static final int UNKNOWN_ERROR = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int INTERFACE_ERROR = 3;
    public static final int SERVER_ERROR = 4;

    // io

    protected InputStream in;
    protected OutputStream out;

    // args

    protected int reqid;
    protected long sessionid;
    protected java.util.Hashtable env;
    protected java.util.Hashtable params;

    // results

    protected int error = OK;
    protected String message = "";

    // arg

    protected String service = "";
    protected String port = "";
    protected Vector arguments;

    // rsp.

    protected Vector results = null;

    /**
     * method setInputStream.
     *
     * @param in InputStream on request
     */

    public void setInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * method setOutputStream.
     *
     * @param out Output on request
     */

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * method setService.
     *
     * @param service service
     */

    public void setService(String service) {
        this.service = service;
    }

    /**
     * method setPort.
     *
     * @param port port
     */

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * method setRequestId.
     *
     * @param id request id
     */

    public void setRequestId(int id) {
        this.reqid = id;
    }

    /**
     * method setSessionId.
     *
     * @param id session id
     */

    public void setSessionId(long id) {
        this.sessionid = id;
    }

    /**
     * sets the environment Hashtable
     *
     * @param env Hastable of "Param"->"Value" for each hashtable index
     */

    public void setEnv(java.util.Hashtable env) {
        this.env = env;
    }

    /**
     * sets the parameter Hashtable
     *
     * @param params Hastable of "Param"->"Value" for each hashtable index
     */

    public void setParams(java.util.Hashtable params) {
        this.params = params;
    }

    /**
     * parse the input and set up the arguments accordingly
     */

    public void parseInput(InputStream in) {
        // Reads four values in a fixed order. The sender must write port as String, request id as
        // Integer, session id as Long and arguments as Vector, or a cast fails with
        // ClassCastException. Service, env and params are not set here.
        SerialInputStream i = new SerialInputStream(in);
        port = (String) i.read();
        reqid = ((Integer) i.read()).intValue();
        sessionid = ((Long) i.read()).longValue();
        arguments = (Vector) i.read();
    }

    /**
     * write the error id, the error message and the results
     */

    public void marshalOutput(OutputStream out) {
        // Writes the reply as error code, then message, then results, and the reading side must
        // expect that order. Results is null unless setResults was called. The flush pushes the
        // reply to the underlying stream before returning.
        SerialOutputStream o = new SerialOutputStream(out);
        o.write(new Integer(error));
        o.write(message);
        o.write(results);
        o.flush();
    }

    /**
     * get inputstream
     *
     * @return Request InputStream
     */

    public InputStream getInputStream() {
        return in;
    }

    /**
     * get OutStream
     *
     * @return Request OutStream
     */

    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * method getService.
     *
     * @return service name
     */

    public String getService() {
        return service;
    }

    /**
     * method getPort.
     *
     * @return port
     */

    public String getPort() {
        return port;
    }

    /**
     * method getArguments.
     *
     * @return arguments
     */

    public Vector getArguments() {
        return arguments;
    }

    /**
     * method getRequestId.
     *
     * @return request id
     */

    public int getRequestId() {
        return reqid;
    }

    /**
     * method getSessionId.
     *
     * @return session id
     */

    public long getSessionId() {
        return sessionid;
    }

    /**
     * get the environment information passed with the request
     *
     * @return Hashtable
     */

    public Hashtable getEnv() {
        return env;
    }

    /**
     * get the parameters passed with the request
     *
     * @return Hashtable
     */

    public Hashtable getParams() {
        return params;
    }

    /**
     * method setResults.
     *
     * @param results result vector
     */

    public void setResults(Vector results) {
        this.results = results;
    }

    /**
     * method getRequestPort.
     *
     * @return request port number
     */

    public int getRequestPort() {
        // setEnv must have been called first. A missing or non-numeric "Request-Port" entry yields
        // -1 instead of an exception.
        String rport = (String) env.get("Request-Port");
        if (rport == null) return -1;
        try {
            return Integer.parseInt(rport);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sets the code together with its standard text. OK clears the message, so getErrorMessage
     * then returns "".
     */
    public void setError(int errno) {
        switch (errno) {
            case OK:
                message = "";
                break;
            case NETWORK_ERROR:
                message = "network error";
                break;
            case INTERFACE_ERROR:
                message = "interface error";
                break;
            case SERVER_ERROR:
                message = "server error";
                break;
            default:
                message = "unknown error";
        }
        error = errno;
    }


    /**
     * Keeps the caller's text unchanged, even for OK; no standard message is applied.
     */
    public void setError(int errno, String errmsg) {
        error = errno;
        message = errmsg;
    }

    public int getErrorId() {
        return error;
    }

    public String getErrorMessage() {
        return message;
    }
}
