/*
 * Wraps seven remote operations of service "GeoMap", port "Vector", each handled by its own
 * HTTPCallClient created once in the constructor with call numbers 1 to 7. Every public method
 * follows the same path: it fills the shared arguments Vector in a fixed positional order, runs
 * the matching call, and returns or unpacks the result. HTTPCallException codes are passed on
 * through VectorException, which maps codes 100 to 999 to INTERFACE_ERROR. Every other exception,
 * including failures while unpacking results, becomes UNKNOWN_ERROR. Each error message is
 * prefixed with the server string and a colon.
 */
package ch.tormelia.service.geomap.vector;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

public
class VectorSession {
	private static final String service	= "GeoMap";
	private static final String port = "Vector";

	private	HTTPCallClient	calculatePriceCall;
	private	HTTPCallClient	getFirstLinkCall;
	private HTTPCallClient	getAllLinksCall;
	private	HTTPCallClient	mountIndexesCall;
	private	HTTPCallClient	dismountIndexesCall;
	private	HTTPCallClient	deleteIndexesCall;
	private HTTPCallClient	getFitRangeCall;
		
	/**
	 * Only getFirstLink writes results. The other methods return or discard the call result
	 * directly.
	 */
	private	Vector				arguments, results;
	
	private String				server;
	
	public
	VectorSession (
		String	server
	) {
		this.server = server;
		
		calculatePriceCall = new HTTPCallClient(
			server, service, port, 1, 0
		);
		// The call numbers do not follow the field order: getAllLinks uses 6 and getFitRange uses
		// 7, although their fields are declared earlier.
		getFirstLinkCall = new HTTPCallClient(
			server, service, port, 2, 0
		);
		mountIndexesCall = new HTTPCallClient(
			server, service, port, 3, 0
		);
		dismountIndexesCall = new HTTPCallClient(
			server, service, port, 4, 0
		);
		deleteIndexesCall = new HTTPCallClient(
			server, service, port, 5, 0
		);
		getAllLinksCall = new HTTPCallClient(
			server, service, port, 6, 0
		);
		getFitRangeCall = new HTTPCallClient(
			server, service, port, 7, 0
		);
	}

	public
	Vector calculatePrice(
		IServerOrder	o
	) throws VectorException {
		try {
			arguments = new Vector(1);
			arguments.addElement(o);
			
			// The result Vector is returned exactly as execute produced it.
			return calculatePriceCall.execute(arguments);
				
		} catch (HTTPCallException e) {
			// For example, a remote code of 250 reaches the caller as INTERFACE_ERROR (3), with
			// the message "<server>:" followed by the remote message.
			throw new VectorException(
				e.getErrorCode(),
				server + ":" + e.getMessage()
			);

		} catch (Exception e) {
			throw new VectorException(
				VectorException.UNKNOWN_ERROR,
				server + ":" + e.toString()
			);
		}
	}

	public
	String getFirstLink (
		IServerSelection	s,
		double				x,
		double				y,
		String				oclass
	) throws VectorException {
		try {
			arguments = new Vector(4);
			arguments.addElement(s);
			arguments.addElement(new Double(x));
			arguments.addElement(new Double(y));
			arguments.addElement(oclass);

			// Only the first element is used, and it is cast to String. An empty result or a
			// non-String value throws inside the try block. The generic catch below then reports
			// it as UNKNOWN_ERROR.
			results = getFirstLinkCall.execute(arguments);
			return (String)results.elementAt(0);
		
		} catch (HTTPCallException e) {
			throw new VectorException(
				e.getErrorCode(),
				server + ":" + e.getMessage()
			);

		} catch (Exception e) {
			throw new VectorException(
				VectorException.UNKNOWN_ERROR,
				server + ":" + e.toString()
			);
		}
	}

	public
	Vector getAllLinks(
		IServerSelection	s,
		double				x,
		double				y
	) throws VectorException {
		try {
			// Like getFirstLink but without the class filter, so only three positional arguments
			// are sent, to call number 6.
			arguments = new Vector(3);
			arguments.addElement(s);
			arguments.addElement(new Double(x));
			arguments.addElement(new Double(y));

			return getAllLinksCall.execute(arguments);
		} catch (HTTPCallException e) {
			throw new VectorException(
				e.getErrorCode(),
				server + ":" + e.getMessage()
			);

		} catch (Exception e) {
			throw new VectorException(
				VectorException.UNKNOWN_ERROR,
				server + ":" + e.toString()
			);
	
		}
	}

	public
	Vector getFitRange(
		Vector				layers
	) throws VectorException {
		try {
			arguments = new Vector(1);
			// The whole layers Vector is sent as one nested element, so the outer Vector always
			// has size 1.
			arguments.addElement(layers);

			return getFitRangeCall.execute(arguments);
		} catch (HTTPCallException e) {
			throw new VectorException(
				e.getErrorCode(),
				server + ":" + e.getMessage()
			);

		} catch (Exception e) {
			throw new VectorException(
				VectorException.UNKNOWN_ERROR,
				server + ":" + e.toString()
			);
	
		}
	}
	
	public
	void mountIndexes(
		String	model,
		String	fname
	) throws VectorException {
		try {
			arguments = new Vector(2);
			arguments.addElement(model);
			arguments.addElement(fname);

			// Any result is discarded. The operation counts as successful only because no
			// exception was thrown.
			mountIndexesCall.execute(arguments);
			
		} catch (HTTPCallException e) {
			throw new VectorException(
				e.getErrorCode(),
				server + ":" + e.getMessage()
			);

		} catch (Exception e) {
			throw new VectorException(
				VectorException.UNKNOWN_ERROR,
				server + ":" + e.toString()
			);
	
		}
	}
	
	public
	void dismountIndexes(
		String	model,
		String	fname
	) throws VectorException {
		try {
			arguments = new Vector(2);
			arguments.addElement(model);
			arguments.addElement(fname);

			// Same argument layout as mountIndexes (model first, then fname), sent to call number
			// 4.
			dismountIndexesCall.execute(arguments);
			
		} catch (HTTPCallException e) {
			throw new VectorException(
				e.getErrorCode(),
				server + ":" + e.getMessage()
			);

		} catch (Exception e) {
			throw new VectorException(
				VectorException.UNKNOWN_ERROR,
				server + ":" + e.toString()
			);
	
		}
	}
	
	public
	void deleteIndexes(
		String	model,
		String	fname
	) throws VectorException {
		try {
			arguments = new Vector(2);
			arguments.addElement(model);
			arguments.addElement(fname);

			// Call number 5 takes the same two-string layout, and its result is also ignored.
			deleteIndexesCall.execute(arguments);
			
		} catch (HTTPCallException e) {
			throw new VectorException(
				e.getErrorCode(),
				server + ":" + e.getMessage()
			);

		} catch (Exception e) {
			throw new VectorException(
				VectorException.UNKNOWN_ERROR,
				server + ":" + e.toString()
			);
	
		}
	}
}
