/*
 * Serves image requests. execute stores the request's arguments and environment, then dispatches
 * on the request id. Only id 1 is handled: it calls getImage, which renders through GraphicView
 * into results, which execute then hands back. Before rendering, getImage logs a statistic for
 * each configured statistics layer that appears among the requested layers. Any other id gets an
 * interface error, and any exception becomes an unknown error carrying the exception text.
 */
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerSelection;

import java.util.Hashtable;
import java.util.Vector;

public class ImageImpl {

	public static final int INVALID_USER_PASSWORD = 1000;
	public static final int INSUFFICIENT_PRIVILEGE = 1001;
	public static final int NO_ACTIVE_SESSION = 1002;
	public static final int NO_ACTIVE_GRAPHIC_VIEW = 1003;
	public static final int INVALID_ARGUMENTS = 1004;
	public static final int INVALID_USER = 1005;
	public static final int INTERNAL_ERROR = 1006;

	private Request r;

	private Vector arguments;
	private Vector results;
	private Hashtable env;

	public void execute (Request r) {
		this.r = r;

		int reqid = r.getRequestId();
		arguments = r.getArguments();
		env = r.getEnv();


		try {
			switch (reqid) {
			case (1):
				getImage (); r.setResults(results); break;
			default:
				Log.error ("ImageImpl(): unknown or depricated function " + reqid);
				r.setError (Request.INTERFACE_ERROR, "unknown or depricated function");
			}
		} catch (Exception e) {
			Log.error ("unable to execute geomap request " + reqid, e);
			r.setError (Request.UNKNOWN_ERROR, e.toString());
		}
	}

	public void getImage () {

		// Arguments are positional: selection, width, height, two Hashtables, the layer list of
		// Hashtables, then the user. A wrong type or a short list throws, and execute reports
		// that.
		IServerSelection sel = (IServerSelection)arguments.elementAt(0);
		int width = ((Integer)arguments.elementAt(1)).intValue();
		int height = ((Integer)arguments.elementAt(2)).intValue();
		Hashtable ips = (Hashtable)arguments.elementAt(3);
		Hashtable view = (Hashtable)arguments.elementAt(4);
		Vector layers = (Vector)arguments.elementAt(5);
		String user = (String)arguments.elementAt(6);

		if (ConfigDB.getStatLayers() != null) {
					
			// Layer names are used as keys of a set, so each statistics layer needs one lookup. A
			// layer without a "name" entry makes put throw NullPointerException.
			Hashtable all_layers = new Hashtable (layers.size());
			for (int i = 0; i < layers.size(); i++) {
				Hashtable l = (Hashtable)layers.elementAt(i);
				all_layers.put (l.get("name"), "");
			}
		
			Vector stat_layers = ConfigDB.getStatLayers();
			for (int i = 0; i < stat_layers.size(); i++) {
				String stat_layer = (String)stat_layers.elementAt(i);
				if (all_layers.get(stat_layer) != null)
					GeoMapServer.app.logStatistics("MAP", "LAYER", "user="+user+",layer="+stat_layer+",width="+width+",height="+height);
			}
		}

		results = GraphicView.getImage (sel, width, height, ips, view, layers);
	}

}
