/*
 * Keeps a static table from layer name to a Vector of Index objects, filled at startup by scanning
 * each model directory under the configured layers directory for "geo" files. Selection code reads
 * the table to pick the indexes whose extent, scale range and file filters fit a request, or to
 * compute the joint extent of chosen data files. Mount, dismount and delete calls change the
 * entries at run time. initialize must run first, because every other public method except
 * lastIndexOf and the bound getters reads root or layersDir.
 */
import ch.tormelia.geoshop.server.IServerSelection;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MasterIndex
{
	private static String			layersDir;
	/**
	 * Maps each layer directory name to its Vector of Index objects; callers share it, and the
	 * mount and delete methods change it in place.
	 */
	private static Hashtable	root;
	private static Double			minX, minY, maxX, maxY;

	private static ThreadPool tp = null;

	/**
	 * dir must hold one subdirectory per model, and each "geo" file inside one is handed to a
	 * worker that adds its index to layer. Plain files directly in dir are skipped. Any exception
	 * ends the process with exit code 1, including the NullPointerException that follows when
	 * File.list returns null for a path that is not a directory.
	 */
	private static void addLayerIndexes(Vector layer, String dir) {
		try	{
			tp = new ThreadPool(ConfigDB.getIndexThreads());
			String[] models = new File(dir).list();
			for (int m = 0; m < models.length; m++) {
				File f = new File(dir + "/" + models[m]);
				if (f.isDirectory()) {
					String[] indexes = f.list();
					for (int i = 0; i < indexes.length; i++) {
						if (FileUtil.getExtension(indexes[i]).equals("geo"))
							tp.doWork(new AddLayerWorker(layer,dir +"/" + models[m] + "/" +indexes[i]));
					}
				}
			}	
			tp.terminate();

		} catch (Exception e) {
			Log.error("addLyerIndexes: " + e);
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Treats every entry of layersDir as a layer and stores its Vector under the entry name.
	 */
	private static void addLayers()	{
		String[] layers = new File(layersDir).list();
		for (int i = 0; i < layers.length; i++) {
			Log.message("layer " + layers[i]);
			Log.incNestLevel();			
			Vector index = new Vector(20);
			addLayerIndexes(index, layersDir + "/" + layers[i]);
			root.put(layers[i], index);
			Log.decNestLevel();
		}
	}
	
	public static void initialize() {
		Log.message("loading master index ...");
		Log.incNestLevel();			
		root = new Hashtable(10);
		layersDir = ConfigDB.getLayersDir();
		addLayers();
		Log.decNestLevel();
	}
	
	/**
	 * Returns the live Vector, so later mounts and deletes show through; an unknown layer gets a
	 * new empty Vector that is not stored.
	 */
	public static Vector getIndexes(String layer)	{
    Vector indexes = (Vector)root.get(layer);
    if (indexes == null) {
    	return new Vector(1);
    }
    return indexes;
	}

	/**
	 * Compares without case against entries of the form model, backslash, data file, e.g.
	 * "Roads\Plan12.itf" matches model "roads" with data file "plan12.ITF".
	 */
	private static boolean indexIsInFileList(Index i, Vector files)	{
		String fname, dname = (i.getModel() + "\\" + i.getDataFile()).toLowerCase();
		for (Enumeration e = files.elements(); e.hasMoreElements();) {
			fname = ((String)e.nextElement()).toLowerCase();
			if ( fname.equals(dname) ) { return true; }
		}
		return false;
	}
	
	/**
	 * Builds the smallest box holding every matching index: (0,0)-(10,10) and (5,-2)-(20,8) give
	 * (0,-2)-(20,10). When nothing matches, s is left unchanged and false is returned.
	 */
	public static boolean setRangeFromFiles(IServerSelection s, Vector files)	{
		double minx=0, miny = 0, maxx = 0, maxy = 0;

		boolean	first = true;		
		for (Enumeration e = root.elements(); e.hasMoreElements();) {
	    Vector indexes = (Vector)e.nextElement();
	    if (indexes == null) continue;
			for (Enumeration e2 = indexes.elements(); e2.hasMoreElements();) {
				Index i = (Index)e2.nextElement();
				if (!indexIsInFileList(i, files)) continue;
				if (first)	{
					minx  = i.getMinX(); miny = i.getMinY();
					maxx = i.getMaxX(); maxy = i.getMaxY();
					first = false;
				} else {
					if ( i.getMinX() < minx ) minx = i.getMinX();
					if ( i.getMinY() < miny ) miny = i.getMinY();
					if ( i.getMaxX() > maxx ) maxx = i.getMaxX();
					if ( i.getMaxY() > maxy ) maxy = i.getMaxY();
				}
			}
		}
		if (!first)	{
			s.setRange(minx, miny, maxx, maxy);
			return true;
		} else {
			return false;
		}
	}
	
	// prefix patterns: '?' matches any character, a leading '-' excludes; the last matching pattern wins
	private static boolean matches(String fname, String patternl)	{
		// With patterns "ab?" then "-abc", the name "abcd" matches both, the exclusion comes last
		// and the result is false, while "abxd" matches only the first and gives true. A pattern
		// longer than the name is skipped.
		Vector patternv = StringUtil.toVector(patternl);
		boolean matched = false;
		for (int i = 0; i < patternv.size(); i++ )	{
			String pattern = (String)patternv.elementAt(i);
			String p =null;
			if (pattern.startsWith("-")) {
				p = pattern.substring(1); 
			} else {
				p = pattern;
			}
			if (p.length() > fname.length()) continue;
			boolean	m = true;
			for (int j = 0; j < p.length(); j++) {
				if (fname.charAt(j) == p.charAt(j) || p.charAt(j) == '?') continue;
				m = false;
				break;
			}
			if (m) {
				if (pattern.startsWith("-")) {
					matched = false;
				} else {
					matched = true;
				}
			}
		}
		return matched;
	}

	public static Vector getGraphicIndexes(IServerSelection s) {
		double	x1 = s.getMinX();
		double	y1 = s.getMinY();
		double	x2 = s.getMaxX();
		double	y2 = s.getMaxY();
		double	area = Math.abs((x2-x1)*(y2-y1));
		
		Vector indexbuffer =  new Vector(200);

		Vector layers = s.getParams();
		for (int i = 0; i < layers.size(); i++)	{
      String layername = (String)layers.elementAt(i);
      String filefilter = null;
      // "roads:Plan12" limits layer roads to data file "plan12.itf"; pos > 0 keeps a leading colon
      // from counting as the separator.
      int pos = layername.indexOf(":");
      if (pos > 0) {
        filefilter = layername.substring(pos + 1).toLowerCase() + ".itf";
        layername = layername.substring(0, pos);
      }
      Vector indexes = getIndexes(layername);
      for (int k = 0; k < indexes.size(); k++) {
        Index ind = (Index) indexes.elementAt(k);
        if (filefilter != null) {
          String fname = ind.getDataFile().toLowerCase();
          if (!filefilter.equals(fname)) continue;
        }
        // The scale test compares the selection's absolute area with each index's min and max
        // range.
        if (!ind.isMounted() || ind.getObjCount() == 0 || area < ind.getMinRange() || area > ind.getMaxRange())	continue;
        if (!IndexUtil.boxOverlap(x1, y1, x2, y2, ind.getMinX(), ind.getMinY(), ind.getMaxX(), ind.getMaxY())) continue;
        // A user file filter replaces the prefix test; a model with no filter entry passes
        // unchecked.
        if (s.getFileFilter() != null) {
          Hashtable p = s.getFileFilter();
          if (p.get(ind.getModel()) != null) {
            String ff = ((String) p.get(ind.getModel())).toLowerCase();
            if (!matches(ind.getDataFile().toLowerCase(), ff)) continue;
          }
        } else {
          if (s.getPrefix() != null) {
            if (!ind.getDataFile().toLowerCase().startsWith(s.getPrefix())) continue;
          }
        }
        indexbuffer.addElement(ind);
      }
		}

		return indexbuffer;
	}
		
	/**
	 * Scans from the end and returns -1 when ch is absent, e.g. "a/b/c" with '/' gives 3.
	 */
	public static int lastIndexOf(String s, char ch)	{
	  int i = s.length();
	  while (--i >= 0 && s.charAt(i) != ch) ;
	  return i;
	}

	/**
	 * dfile must contain a '.': for "plan12.itf" each layer is searched for
	 * "<model>/plan12_1.geo". Where that file exists, a known index with the same model and data
	 * file, compared without case, is mounted again; otherwise a new Index is built from the file,
	 * mounted and appended, and a missing layer entry is created first.
	 */
	public static void mountIndexes(String model, String dfile)	{
		String dname = dfile.substring(0, dfile.lastIndexOf("."));
		String[] layers = new File(layersDir).list();
		for (int i = 0; i < layers.length; i++) {
			String layer = layers[i];			
			String ifile = layersDir + "/" + layer + "/" + model + "/" + dname + "_1.geo";
			if ( FileUtil.fileExists(ifile)) {
				Vector indexes = (Vector)root.get(layer);
			  if (indexes == null)	{
			    indexes = new Vector(20);
			    root.put(layer, indexes);
			    Log.message("new layer " + layer + " created.");
			  }
			  boolean found = false;
			  for (int j = 0; j < indexes.size(); j++ )	{
			    Index ind = (Index)indexes.elementAt(j);
					if ( model.equalsIgnoreCase(ind.getModel()) && ind.getDataFile().toLowerCase().equals(dfile.toLowerCase())) {
					  ind.mount(true);
					  found = true;
					  break;
					}
				}
				if (!found) {
					Index ind = new Index(ifile);
					ind.mount(true);
					indexes.addElement(ind);
				}
			}
		}
	}

	/**
	 * Matching indexes stay in their Vector, flagged only, so getGraphicIndexes skips them until
	 * mountIndexes mounts them again.
	 */
	public static void dismountIndexes(String model, String dfile)	{
		String mf = model.toLowerCase();
		String df = dfile.toLowerCase();
		for (Enumeration e = root.elements(); e.hasMoreElements();) {
	    Vector indexes = (Vector)e.nextElement();
			for (int i = 0; i < indexes.size(); i++) {
			  Index ind = (Index)indexes.elementAt(i);
			  String mi = ind.getModel().toLowerCase();
			  String di = ind.getDataFile().toLowerCase();
			  if (mi.equals(mf) && di.equals(df)) ind.dismount();
			}
		}
	}
	
	
	/**
	 * Matches are collected and removed afterwards, so no Vector changes while its Enumeration
	 * walks it.
	 */
	public static void deleteIndexes(String model, String dfile)	{
		String 					mf = model.toLowerCase();
		String	 				df = dfile.toLowerCase();
		for (Enumeration e = root.elements(); e.hasMoreElements();) {
	    Vector indexes = (Vector)e.nextElement();
	    Vector dindex = new Vector(10);
			for (Enumeration e1 = indexes.elements(); e1.hasMoreElements();) {
			  Index ind = (Index)e1.nextElement();
			  String mi = ind.getModel().toLowerCase();
			  String di = ind.getDataFile().toLowerCase();
			  if (mi.equals(mf) && di.equals(df)) {
				  ind.delete();
				  dindex.addElement(ind);
			  }
			}
			for (Enumeration e2 = dindex.elements(); e2.hasMoreElements();)	{
			  Index ind = (Index)e2.nextElement();
			  indexes.removeElement(ind);
			}
		} 
	}
	
	
  /**
   * The getters fall back to 0 for minimums and 1000000 for maximums when no bound is held.
   */
  public static double getMinX() { 
  	if (minX == null) return 0; 
  	return minX.doubleValue();
  }

  public static double getMaxX() {
  	if (maxX == null) return 1000000; 
  	return maxX.doubleValue();
  }

  public static double getMinY() { 
  	if (minY == null) return 0; 
  	return minY.doubleValue();
  }

  public static double getMaxY() { 
  	if (maxY == null) return 1000000; 
  	return maxY.doubleValue();
  }

}
