/*
 * Requests a raster from a remote service through one HTTPCallClient on port "Client", call number
 * 1, with the server and service names supplied by the caller. getRaster sends ten positional
 * arguments and returns the first result element as a String. Errors become ClientException with
 * no message, so their text comes only from the error code.
 */
package ch.tormelia.service.raster.client;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

public
class ClientSession {
	static final String				port = "Client";

	private	HTTPCallClient	getRasterCall;
		
	private	Vector				arguments, results;
	
	private	boolean		has_info = true;	
	public
	ClientSession (
		String	server,
		String  service
	) {
		getRasterCall = new HTTPCallClient(
			server, // Server URL
			service, // Service name
			port, // Port name
			1,
			0
		);
	}

	public
	String getRaster(
		String fname,
		String layer,
		int gsize,
		int width,
		int height,
		double minX,
		double minY,
		double maxX,
		double maxY,
		String params
	) throws ClientException {
		try {
			// The four extent values go in min-X, min-Y, max-X, max-Y order after the three
			// integer sizes.
			arguments = new Vector(10);
			arguments.addElement(fname);
			arguments.addElement(layer);
			arguments.addElement(new Integer(gsize));
			arguments.addElement(new Integer(width));
			arguments.addElement(new Integer(height));
			arguments.addElement(new Double(minX));
			arguments.addElement(new Double(minY));
			arguments.addElement(new Double(maxX));
			arguments.addElement(new Double(maxY));
			arguments.addElement(params);
			
			results = getRasterCall.execute(arguments);
			
			// An empty result or a non-String first element throws here and ends up as
			// UNKNOWN_ERROR.
			return (String)results.elementAt(0);
			
		} catch (HTTPCallException e) {
			// No message is passed, so a remote code of 500 surfaces as INTERFACE_ERROR with the
			// text "interface error".
			throw new ClientException(
				e.getErrorCode()
			);
		} catch (Exception e) {
			// The original exception is not kept, so the caller sees only "unknown error".
			throw new ClientException(
				ClientException.UNKNOWN_ERROR
			);
	
		}
	}
}
