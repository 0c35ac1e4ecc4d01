/*
 * Handles numbered requests: execute copies the request's id, arguments and environment into
 * fields and dispatches to one handler, which reads its typed arguments by position and answers
 * through setResults or setError on the same Request. Handlers price an order, find the links of
 * objects under a point, either in local query results or through PROXY polygons forwarded to
 * another server, manage indexes through MasterIndex, and compute the combined extent of layers.
 */
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.service.geomap.vector.VectorSession;

import java.util.Hashtable;
import java.util.Vector;

public class VectorImpl  {
  public static final int INVALID_USER_PASSWORD  = 1000;
  public static final int INSUFFICIENT_PRIVILEGE = 1001;
  public static final int NO_ACTIVE_SESSION      = 1002;
  public static final int NO_ACTIVE_GRAPHIC_VIEW = 1003;
  public static final int INVALID_ARGUMENTS      = 1004;
  public static final int INVALID_USER           = 1005;
  public static final int INTERNAL_ERROR         = 1006;

  /**
   * Set by each execute call and read by the handlers, so handlers see the arguments of the latest
   * request.
   */
  private Request r;
  private Vector arguments;
  private Vector results = null;
  private Hashtable env;

  public void execute(Request r) {
    this.r = r;
    int reqid=r.getRequestId();
    arguments=r.getArguments();
    env=r.getEnv();

    // Ids 1 to 7 select a handler; any other id is reported as an INTERFACE_ERROR on the request.
    switch (reqid) {
      case  1: calculatePrice();   break;
      case  2: getFirstLink();     break;
      case  3: mountIndexes();     break;
      case  4: dismountIndexes();  break;
      case  5: deleteIndexes();    break;
      case  6: getAllLinks();      break;
      case  7: getFitRange();      break;
      default: Log.error("PriceImpl(): unknown or depricated function "+
                         reqid);
               r.setError(Request.INTERFACE_ERROR,
                          "unknown or depricated function");
    }
  }

   // ---------------------------------------------------------------

  public void calculatePrice() {
    IServerOrder o = (IServerOrder) arguments.elementAt(0);
    PriceFunction f = new PriceFunction();
    r.setResults(f.calculatePrice(o));
    Log.message("price for "+o.getProduct().getName()+
                " calculated on "+
                GeoMapServer.app.getHost()+".");   
  }

  public void getFirstLink() {
    IServerSelection s = (IServerSelection) arguments.elementAt(0);
    // Arguments by position: selection, x and y as Double, object class; width and height as
    // Integer only when more than four are given, otherwise 600 by 500.
    double x  = ((Double ) arguments.elementAt(1)).doubleValue();
    double y  = ((Double ) arguments.elementAt(2)).doubleValue();
    String oclass= ((String) arguments.elementAt(3)).trim();
    int width=600,height=500;
    if (arguments.size()>4) {
      width =((Integer) arguments.elementAt(4)).intValue();
      height=((Integer) arguments.elementAt(5)).intValue();
    }

    Query q=new Query(s);
    ClientGraphics g;
    ClientPolygon p;
    ClientIcon i;
    String ocl=null,link="";    
    // Every object of the query is examined and each hit overwrites link, so the returned link
    // comes from the last matching object in query order.
    for (;;) {
      if ((g=q.readNextObject())==null) break;
      if (g instanceof ClientPolygon) {
   p=(ClientPolygon)g;
   ocl=p.getOClass().trim();
   if (ocl.equals(oclass)) {
     // class matches oclass
     if (p.isInside(x,y)) link=p.getURL();
   } else if (ocl.equals("")) {
     // no class: skip
   } else if (ocl.equals("PROXY")) {
     // proxy class
     if (p.isInside(x,y)) {
       // A PROXY polygon containing the point forwards the same search to the server named by its
       // URL, and the remote answer replaces link.
       try {
         String remote_server  = p.getURL();
         VectorSession r = new VectorSession(remote_server);
         link = r.getFirstLink(s,x,y,oclass);
       } catch (Exception e) {
         // a link found before stays
       }
     }
   } else if (oclass.equals("*")) {
     if (p.isInside(x,y)) link=p.getURL();
   }
      } else if (g instanceof ClientIcon) {
   i=(ClientIcon)g;
   ocl=i.getOClass().trim();
   if (ocl.equals(oclass) ||
       (!ocl.equals("") && oclass.equals("*"))) {
     double db=16.0;
     // The hit tolerance is 16 pixels turned into map units: a selection 1200 units wide shown 600
     // pixels wide gives 2 units per pixel, so dx is 32.
     double dx=(s.getMaxX()-s.getMinX())/width*db;
     double dy=(s.getMaxY()-s.getMinY())/height*db;
     if (Math.abs(x-i.getX())<=dx && Math.abs(y-i.getY())<=dy)
       link=i.getURL();
   }
      }
    }    
    
    if (link.equals(""))
      Log.debug("no link "+oclass+" found on "+
                GeoMapServer.app.getHost()+".");
    else
      Log.debug("link("+oclass+") generated on "+
                GeoMapServer.app.getHost()+".");
    // The result is always a one-element vector, holding "" when nothing matched.
    results = new Vector(1); 
    results.addElement(link);
    r.setResults(results);
  }


  /**
   * Collects every hit at the point, each as a Hashtable with keys class, id and link; with no
   * class argument, width and height sit at positions 3 and 4.
   */
  public void getAllLinks() {
    IServerSelection s = (IServerSelection) arguments.elementAt(0);
    double x  = ((Double ) arguments.elementAt(1)).doubleValue();
    double y  = ((Double ) arguments.elementAt(2)).doubleValue();
    int width=600,height=500;
    if (arguments.size()>3) {
      width =((Integer) arguments.elementAt(3)).intValue();
      height=((Integer) arguments.elementAt(4)).intValue();
    }

    Query q=new Query(s);
    ClientGraphics g;
    ClientPolygon p;
    ClientIcon i;
    Vector results = new Vector(10); 
    String ocl=null,link="";    
    for (;;) {
      if ((g=q.readNextObject())==null) break;
      if (g instanceof ClientPolygon) {
   p=(ClientPolygon)g;
   ocl=p.getOClass().trim();
   int oid=p.getId();
   // Polygons without class or URL are skipped before any position test, PROXY ones included.
   if (ocl.equals("")) continue;
   if ((link=p.getURL()).equals("")) continue;
   if (ocl.equals("PROXY")) {
     if (p.isInside(x,y)) {
       Vector remote_results = new Vector(10);
       try {
         String remote_server  = p.getURL();
         VectorSession r = new VectorSession(remote_server);
         remote_results = r.getAllLinks(s,x,y);
       } catch (Exception e) {}
       if (remote_results.size()>0) {
         // A first remote element whose class name contains STRING after index 0, such as
         // java.lang.String, marks a flat list of alternating class and link strings, which needs
         // an even count; anything else is copied over unchanged.
         if (remote_results.elementAt(0).getClass()
             .getName().toUpperCase().indexOf("STRING")>0) {
           for (int j=0; j<remote_results.size(); j+=2) {
          Hashtable h = new Hashtable(3);
          h.put("class", remote_results.elementAt(j));
          h.put("id", new Object());
          h.put("link", remote_results.elementAt(j+1));
          results.add(h);
           }
         } else {
           for (int j=0; j<remote_results.size(); j++) {
          results.add(remote_results.elementAt(j));
           }
         }
       }
     }
   } else {
     if (p.isInside(x,y)) {
       Hashtable h = new Hashtable(3);
       h.put("class",ocl);
       h.put("id",new Long(oid));
       h.put("link",link);
       results.add(h);
     }
   }
      } else if (g instanceof ClientIcon) {
   i=(ClientIcon)g;
   ocl=i.getOClass().trim();
   int oid=i.getId();
   if (ocl.equals("")) continue;
   if ((link=i.getURL()).equals("")) continue;
   double db=16.0;
   double dx=(s.getMaxX()-s.getMinX())/width*db;
   double dy=(s.getMaxY()-s.getMinY())/height*db;
   if (Math.abs(x-i.getX())<=dx && Math.abs(y-i.getY())<=dy) {
     Hashtable h = new Hashtable(3);
     h.put("class",ocl);
     h.put("id",new Long(oid));
     h.put("link",link);
     results.add(h);
   }
      }
    }    
    if (results.size()==0)
      Log.message("no links found at "+x+"/"+y+" on "+
                  GeoMapServer.app.getHost()+".");
    else
      Log.debug(""+results.size()+" links generated at "+
                x+"/"+y+" on "+
                GeoMapServer.app.getHost()+".");
    r.setResults(results);
  }

  public void mountIndexes() {
    // The index handlers pass the model and dname strings, positions 0 and 1, straight to
    // MasterIndex.
    String model = (String)arguments.elementAt(0);
    String dname = (String)arguments.elementAt(1);
    MasterIndex.mountIndexes(model,dname);
  }

  public void dismountIndexes() {
    String model= (String)arguments.elementAt(0);
    String dname= (String)arguments.elementAt(1);
    MasterIndex.dismountIndexes(model,dname);
  }

  public void deleteIndexes() {
    String model= (String)arguments.elementAt(0);
    String dname= (String)arguments.elementAt(1);
    MasterIndex.deleteIndexes(model, dname);
  }
 
  public void getFitRange() {
    Vector layers= (Vector)arguments.elementAt(0);
    String layer = null;
    Vector indexes = null;
    double minX = 0.0;
    double minY = 0.0;
    double maxX = 0.0;
    double maxY = 0.0;
    // first marks that no index has been seen yet; the first index seeds the bounds and later ones
    // only widen them.
    boolean first=true;

    for (int i=0; i<layers.size(); i++) {
      layer=(String)layers.elementAt(i);
      indexes=MasterIndex.getIndexes(layer);
      // An unknown layer ends the request with an error even if earlier layers had indexes.
      if (indexes==null) {
        Log.error("getFitRange(): unknown layer "+layer);
        r.setError(Request.INTERFACE_ERROR,"unknown layer "+layer);
        return;
      }
      for (int j=0; j<indexes.size(); j++) {
        Index ind=(Index)indexes.elementAt(j);
        if (first) {
          minX = ind.getMinX();
          minY = ind.getMinY();
          maxX = ind.getMaxX();
          maxY = ind.getMaxY();
          first=false;
        } else {
          if (ind.getMinX() < minX) minX = ind.getMinX();
          if (ind.getMinY() < minY) minY = ind.getMinY();
          if (ind.getMaxX() > maxX) maxX = ind.getMaxX();
          if (ind.getMaxY() > maxY) maxY = ind.getMaxY();
        }
      }
    }

    if (first) {
      Log.error("getFitRange(): no indexes found for "+
                layers);
      r.setError(Request.INTERFACE_ERROR,
                 "no indexes found for "+layers);
      return;
    }
    
    // A zero-width or zero-height extent is widened by 5 units each way: a single point at x 100
    // gives 95 to 105.
    if (minX==maxX) { minX-=5; maxX+=5; }
    if (minY==maxY) { minY-=5; maxY+=5; }

    // Results are minX, minY, maxX, maxY as Doubles.
    results = new Vector(4);
    results.add(new Double(minX));
    results.add(new Double(minY));
    results.add(new Double(maxX));
    results.add(new Double(maxY));
    r.setResults(results);
  }
};
