/*
 * Prices an order by collecting rate data for its selected area and passing it, through an option
 * file, to an external script run by ICS. calculatePrice makes a temporary directory, and
 * generatePriceInfo then queries one model and writes the polygon area per rate class, the point
 * count per class and the touched data files there. After that ics.opt is written, the script
 * runs, its price.dat and price.opt are read back, and the directory is deleted. The fields hold
 * the directory and the running area totals shared by these methods, so one instance can serve
 * only one order at a time.
 */
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PriceFunction {
  /**
   * Set by calculatePrice; every path getter builds on it, so they point into the current call's
   * directory.
   */
  String temp_dir;
  /**
   * Six slots, as PathIterator.currentSegment writes up to three coordinate pairs.
   */
  double[] coords = new double[6];
  double first_x;
  double first_y;
  double last_x;
  double last_y;
  double x;
  double y;
  /**
   * delta is the running area of the ring being traced, total sums the closed rings of one getArea
   * call, and grand_total sums the polygon areas of a whole query.
   */
  double delta;
  double total;
  double grand_total;

  /**
   * Joins all topic names of all models with commas in order: models with topics A,B and C give
   * "A,B,C"; with none the result is "".
   */
  private String buildTopicString(Vector models) {
    String result = "";
    for (Enumeration mods = models.elements(); mods.hasMoreElements();) {
      IServerModel m = (IServerModel) mods.nextElement();
      for (Enumeration topics = m.getTopicNames(); topics.hasMoreElements();) {
        String topic = (String) topics.nextElement();
        if (result.compareTo("") == 0) {
          result = topic;
        } else {
          result += "," + topic;
        }
      }
    }
    return result;
  }

  private String getOutput() {
    return temp_dir + "/price.dat";
  }

  private String getPolygonRate() {
    return temp_dir + "/polrate.dat";
  }

  private String getPointRate() {
    return temp_dir + "/pntrate.dat";
  }

  private String getFiles() {
    return temp_dir + "/files.dat";
  }


  private String getICSOpt() {
    return temp_dir + "/ics.opt";
  }

  // the price lines where no price comes
  private Vector getErrorPrice() {
    // Same shape as a parsed price.dat: the price as a Double, then the second line, then any
    // further lines.
    Vector result = new Vector(3);
    result.add(new Double(0));
    result.add("SFr");
    result.add("error in price function");
    return result;
  }

  /**
   * The first line must parse as a Double, the second is kept as text and every further line is
   * appended, so "120.5", "SFr", "note" gives [120.5, "SFr", "note"]. A missing file gives the
   * error price.
   */
  private Vector getResult(String output) {
    String buffer;
    FileInputStream f = TextFile.open(output);
    Vector result = new Vector(20);
    if (f == null) {
      Log.error("unable to find price.dat");
      return getErrorPrice();
    }
    try {
      buffer = TextFile.readln(f);
      Double price = Double.valueOf(buffer);
      result.add(price);
      buffer = TextFile.readln(f);
      result.add(buffer);
      while (true) {
        buffer = TextFile.readln(f);
        if (buffer == null) { break; }
        result.add(buffer);
      }
    } catch (Exception e) {
      // only the price on the first line can fail
      Log.error("no price in price.dat: " + e);
      result = getErrorPrice();
    }
    TextFile.close(f);
    return result;
  }

  /**
   * Splits each line at its first space and trims the value, so "rate 12 " maps rate to "12"; a
   * line with no space maps to "". A missing file gives an empty table, a read error keeps the
   * lines read so far, and a repeated key overwrites the earlier one.
   */
  private Hashtable getOptions() {
    String optfile = temp_dir + "/price.opt";
    Hashtable opts = new Hashtable(20);
    FileInputStream f = TextFile.open(optfile);
    if (f == null) return opts;
    try {
      while (true) {
        String buffer = TextFile.readln(f);
        if (buffer == null) {
          break;
        }
        int i = buffer.indexOf(" ");
        if (i < 0) {
          opts.put(buffer, "");
          continue;
        } else {
          opts.put(buffer.substring(0, i), buffer.substring(i + 1).trim());
        }
      }
    } catch (Exception e) {}
    TextFile.close(f);
    return opts;
  }

  // accumulates the trapezoid area of one path segment; coordinates are stored scaled by 1000
  private void getSegmentArea(PathIterator pi) {
    // Each edge adds (x - last_x)*(y + last_y)/2, and over a closed ring these sum to the enclosed
    // area, signed by the direction of travel. For the square traced
    // (0,0),(1000,0),(1000,1000),(0,1000), the scaled edges give 0, 0 and -1 and the closing edge
    // gives 0, so total grows by -1. Only a close segment moves delta into total.
    int type = pi.currentSegment(coords);
    x = coords[0] / 1000;
    y = coords[1] / 1000;
    switch (type) {
      case PathIterator.SEG_MOVETO:
        first_x = x;
        first_y = y;
        delta = 0;
        break;
      case PathIterator.SEG_CLOSE:
        delta += ((first_x - last_x) * (first_y + last_y)) / 2;
        total += delta;
        break;
      default:
        delta += ((x - last_x) * (y + last_y)) / 2;
    }
    last_x = x;
    last_y = y;
  }

  /**
   * Rounds the box area to a whole number, e.g. 12.4 by 10 gives 124.
   */
  private long getFenceArea(IServerProduct p)	{
    return Math.round((p.getMaxX() - p.getMinX()) * (p.getMaxY()-p.getMinY()) );
  }
  
  /**
   * Resets total, so the result covers this shape alone; generatePriceInfo also reads total after
   * the call.
   */
  private double getArea(Shape s) {
    PathIterator pi = s.getPathIterator(null);
    total = 0;
    while (!pi.isDone()) {
      getSegmentArea(pi);
      pi.next();
    }
    return total;
  }

	/**
	 * A selection_prefix product parameter overrides the user's prefix.
	 */
	private String getPrefix(IServerOrder o)	{
		if (o.getProduct().getParams().get("selection_prefix") == null) { return null;	}
		return (String )o.getProduct().getParams().get("selection_prefix");	
	}
	
  /**
   * Returns at once when m is empty. The fence is the product box, or selection_polygon when that
   * is given, scaled by 1000 to match getPath1000. Only layer m is queried. Each polygon rate
   * object is clipped to the fence and its area added to its rate class, each point rate object
   * inside counts one for its class, and other objects are ignored.
   */
  private void generatePriceInfo(IServerOrder o, String m) {
    if (m.equals("")) { return; }
    IServerSelection s = new IServerSelection();
    IServerProduct p = o.getProduct();
    s.setRange(p.getMinX(), p.getMinY(), p.getMaxX(), p.getMaxY());
    s.setPrefix(o.getUserDef().getPrefix());
    s.setFileFilter(o.getUserDef().getFileFilter());
    Area fence = null;
    
    Hashtable params = p.getParams();
    String selection_polygon = (String )params.get("selection_polygon");
    
    if (selection_polygon == null) {
      fence = new Area(new Rectangle2D.Double(p.getMinX() * 1000, p.getMinY() * 1000,
          (p.getMaxX() - p.getMinX()) * 1000, (p.getMaxY() - p.getMinY()) * 1000));
    } else {
      ClientPolyline	pl = new ClientPolyline(0,-1.0F,selection_polygon);
      ClientPolygonRate pg = new ClientPolygonRate();
      pg.append(pl.getX(), pl.getY());
      fence = new Area(pg.getPath1000());
    }
    if (getPrefix(o) != null) s.setPrefix(getPrefix(o));
    Vector models = new Vector(1);
    models.add(m);
    s.setParams(models);
    Query q = new Query(s);
    Hashtable polrate = new Hashtable(10);
    Hashtable pntrate = new Hashtable(10);
    Hashtable files = new Hashtable(10);
    grand_total = 0;

    while (true) {
      ClientGraphics g = q.readNextObject();
      // When the query is used up, the three files get one "class value" line per class, or one
      // data file per line, in Hashtable key order.
      if (g == null) {
        FileUtil.createFile(getPointRate());
        FileUtil.createFile(getPolygonRate());
        FileUtil.createFile(getFiles());
        for (Enumeration e2 = pntrate.keys(); e2.hasMoreElements();)	{
          String key = (String) e2.nextElement();
          FileUtil.appendLine(getPointRate(), key + " " + pntrate.get(key));
        }
        for (Enumeration e1 = polrate.keys(); e1.hasMoreElements();) {
          String key = (String) e1.nextElement();
          FileUtil.appendLine(getPolygonRate(), key + " " + polrate.get(key));
        }
        for (Enumeration e11 = files.keys(); e11.hasMoreElements();) {
          String key = (String) e11.nextElement();
          FileUtil.appendLine(getFiles(), key);
        }
        return;
      } else if (g instanceof ClientPolygonRate) {
        ClientPolygonRate pr = (ClientPolygonRate) g;
        Area a = new Area(pr.getPath1000());
        a.intersect(fence);
        Double val = (Double) polrate.get(pr.getRClass());
        double pval = 0;
        if (val != null) pval = val.doubleValue();
        double aval = getArea(a);
      	polrate.put(pr.getRClass(), new Double(pval+aval));
      	grand_total += total;
        // A data file is listed only when its clipped area exceeds 0.000001, so polygons that only
        // touch the fence are left out.
        if (aval > 0.000001) files.put(q.getDataFile(), "");
      } else {
      	if (g instanceof ClientPointRate) {
      	  ClientPointRate pr = (ClientPointRate) g;
	        // Points are tested against the product box even when a polygon fence exists, then
	        // against the polygon at the same scale of 1000.
	        if ( (pr.getX() < p.getMinX()) || 
	        		 (pr.getX() > p.getMaxX()) ||
	        		 (pr.getY() < p.getMinY()) ||
	        		 (pr.getY() > p.getMaxY())   )	continue;
	        if (selection_polygon != null && !fence.contains(pr.getX() * 1000, pr.getY() * 1000)) continue;
      		Integer val = (Integer) pntrate.get(pr.getRClass());
      		int ival;
      		if (val == null) {
      			ival = 1;
      		} else {
      			ival = val.intValue() + 1;
      		}
      		pntrate.put(pr.getRClass(), new Integer(ival)); 
        	files.put(q.getDataFile(),"");
      	}
      }
    }
  }

  /**
   * Returns two elements: the price vector and the option table, or the error price and an empty
   * table when no price function is set or the script fails. "calc,roads" gives script calc and
   * model roads; without a comma no model is queried.
   */
  public Vector calculatePrice(IServerOrder o) {
    Vector results = new Vector(2);
    IServerProduct p = o.getProduct();
    String pfunction = p.getPriceFunction();
    if (pfunction == null) {
      Log.error("no price function defined for product " + p.getName());
      results.addElement(getErrorPrice());
      results.addElement(new Hashtable(0));
      return results;
    }
    String pscript, pmodel;
    int index = pfunction.indexOf(",");
    if (index > 0) {
      pscript = pfunction.substring(0, index );
      pmodel = pfunction.substring(index + 1);
    } else {
      pscript = pfunction;
      pmodel = "";
    }
    temp_dir = FileUtil.createTempDir();
    generatePriceInfo(o, pmodel);
    String optfile = getICSOpt();
    FileUtil.createFile(optfile);
    String name, type, value;
    // Writes only parameters whose value class name contains STRING, as "name value" lines before
    // the fixed keys.
    for (Enumeration e = o.getProduct().getParams().keys(); e.hasMoreElements();) {
      name = (String) e.nextElement();
      type = o.getProduct().getParams().get(name).getClass().getName().toUpperCase();
      if (type.indexOf("STRING") >= 0) {
        value = (String) o.getProduct().getParams().get(name);
        FileUtil.appendLine(optfile, name + " " + value);
      }
    }
    FileUtil.appendLine(optfile, "script " + pscript);
    FileUtil.appendLine(optfile, "product " + p.getName());
    // area is the rounded sum of clipped polygon areas; fence_area is the rounded box area.
    FileUtil.appendLine(optfile, "area " + Math.round(grand_total));
    FileUtil.appendLine(optfile, "fence_area " + getFenceArea(p));
    FileUtil.appendLine(optfile, "user " + o.getUser());
    FileUtil.appendLine(optfile, "topics " + buildTopicString(p.getModels()));
    FileUtil.appendLine(optfile, "polygon_rate " + getPolygonRate());
    FileUtil.appendLine(optfile, "point_rate " + getPointRate());
    FileUtil.appendLine(optfile, "files " + getFiles());
    FileUtil.appendLine(optfile, "temp_dir " + temp_dir);
    FileUtil.appendLine(optfile, "log " + temp_dir + "/price.log");
    FileUtil.appendLine(optfile, "output " + getOutput() );
    String prefix = (String )p.getParams().get("prefix");
    if (prefix == null) { prefix = ""; }
    FileUtil.appendLine(optfile, "prefix " + prefix);
    ICS ics = new ICS();
    ics.setOpt("opt", optfile);
    if (!ics.run()) {
      Log.error("unable to execute price function");
      results.addElement(getErrorPrice());
      results.addElement(new Hashtable(0));
    } else {
      results.addElement(getResult(getOutput()));
      results.addElement(getOptions());
    }
    // The log is copied out before the whole temporary directory is deleted.
    FileUtil.copyFile(temp_dir + "/price.log", ConfigDB.getTempDir());
    FileUtil.deleteDirectory(temp_dir);
    return results;
  }
}
