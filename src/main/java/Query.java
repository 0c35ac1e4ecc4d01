/*
 * Streams the graphic objects of a selection one at a time across all indexes that
 * MasterIndex.getGraphicIndexes picks. Each index's objects inside the selection box are read only
 * when the previous index is used up, and getDataFile names the index of the object last returned.
 */
import ch.tormelia.geoshop.server.IServerSelection;

import java.util.Enumeration;
import java.util.Vector;

public class Query
{
	private Vector			indexes;
	private Enumeration	ienum;
	private Index				ind;
	private Vector			objects;
	private Enumeration oenum;
	private double			x1, y1, x2, y2;
	
	public void display() {
		Log.message("Query");
		Log.message("   " + (int)x1 + "/" + (int)y1 + " .. " + (int)x2 + "/" + (int)y2);
		Log.message("   " + (int)((x2-x1)*(y2-y1)));
		for (Enumeration e = indexes.elements(); e.hasMoreElements();)	{
			Log.message("   " + ((Index)e.nextElement()).getFileName());
		}
		Log.message("end Query");	
	}
	// constructor -------------------------------------------------
	public Query(IServerSelection s)
	{
		x1 = s.getMinX(); y1 = s.getMinY();
		x2 = s.getMaxX(); y2 = s.getMaxY();
		indexes = MasterIndex.getGraphicIndexes(s);
		ienum = indexes.elements();
		ind = null;
		objects = null;
		oenum = null;
	}
	
	// readNextObject ----------------------------------------------
	public ClientGraphics readNextObject() {
		// An index with no objects in the box yields an empty list, and the recursive call moves
		// on to the next index; null means every index is used up.
		if (oenum != null && oenum.hasMoreElements()) {
			return (ClientGraphics)oenum.nextElement();
		}
		if (ienum.hasMoreElements())	{
			ind = (Index) ienum.nextElement();
			objects = ind.readObjects(x1, y1, x2, y2);
			oenum = objects.elements();
			return readNextObject();
		}
		return null;
	}

	// getDataFile
	public String getDataFile() {
		if (ind == null) return null;
		return ind.getDataFile();
	}
	
	// getIndexes
	public Vector getIndexes() {
		return indexes;
	}
	
}
