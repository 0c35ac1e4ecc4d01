/*
 * Requests map images from a remote server through one HTTPCallClient bound to service "GeoMap",
 * port "Image" and call number 1. getImage packs its seven parameters, in parameter order, into a
 * Vector and returns the call's result Vector unchanged. The arguments field is overwritten on
 * every call. Every failure is rethrown as an ImageException whose message starts with the server
 * string.
 */
package ch.tormelia.service.geomap.image;

import ch.tormelia.appserver.util.Logger;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Hashtable;
import java.util.Vector;

public
class ImageSession {
	static final String				service	= "GeoMap";
	static final String				port = "Image";

	private	HTTPCallClient	getImageCall;

	private Logger			logger = null;
	private String server;
		
	private	Vector				arguments, results;
	
	public
	ImageSession (
		String	server
	) {
		this.server = server;
		getImageCall = new HTTPCallClient(
			server, service, port, 1, 0
		);
	}

	public
	void setLogger (
		Logger	logger
	) {
		this.logger = logger;
	}
	
	public
	Vector getImage (
		IServerSelection	s,
		int					width,
		int					height,
		Hashtable			ips,
		Hashtable			view,
		Vector				layers,
		String				user
	) throws ImageException {
		try {
			// The element order here is the order the call receives. Reordering these lines
			// changes what execute sends.
			arguments = new Vector(7);
			arguments.addElement(s);
			arguments.addElement(new Integer(width));
			arguments.addElement(new Integer(height));
			arguments.addElement(ips);
			arguments.addElement(view);
			arguments.addElement(layers);
			arguments.addElement(user);

			// Logging is used only after setLogger has been given a non-null logger.
			if (logger != null)
				return getImageCall.executeWithLogger(arguments, logger);
			else
				return getImageCall.execute(arguments);

		} catch (HTTPCallException e) {
			// The remote error code passes through the ImageException constructor, so a code from
			// 100 to 999 becomes INTERFACE_ERROR. The "(1)" tag separates this path from the "(2)"
			// path below.
			throw new ImageException(
				e.getErrorCode(),
				server + "(1):" + e.getMessage()
			);
		} catch (Exception e) {
			// Any other failure is reported as UNKNOWN_ERROR, with the exception's toString text
			// after the server string.
			throw new ImageException(
				ImageException.UNKNOWN_ERROR,
				server + "(2):" + e.toString()
			);
		}
	}
}
