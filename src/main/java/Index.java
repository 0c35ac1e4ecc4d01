/*
 * Reads a spatial index file. Its header holds a grid of cells, each pointing to a page of object
 * positions, and each object carries the range of query areas it suits. mount reads the header
 * under a write lock and sets mounted. readObjects then scans every cell that overlaps the query
 * box and keeps positions whose range contains the box area. It sorts and de-duplicates them, then
 * reads each graphic record from the same file into a ClientGraphics. dismount drops the page
 * table, delete also removes the file, and a shared static lock keeps each block of log lines
 * together.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class Index {

	/**
	 * Static, so log output from all Index instances is serialised on one monitor.
	 */
	private static String messageLock = "lock";

	private String model;

	private String topics;

	private String dname;

	private String iname;

	private boolean mounted;

	/**
	 * Grid size read from the header; indexPages is maxI by maxJ.
	 */
	private int maxI;

	private int maxJ;

	private double minCoordX;
	private double minCoordY;
	private double maxCoordX;
	private double maxCoordY;

	/**
	 * minX/minY/maxX/maxY are the grid origin and extent used by testPage, separate from the
	 * minCoord values returned by getMinX and friends.
	 */
	private double minX;

	private double minY;

	private double maxX;

	private double maxY;

	private double rasterSize;

	/**
	 * indexPages[i][j] is the file offset of the position page for cell (i, j); it is null after
	 * dismount or delete.
	 */
	private int indexPages[][];

	/**
	 * Per-index area range read from the header; readPositions filters against each entry's own
	 * range instead.
	 */
	private double minRange;

	private double maxRange;

	private int objCount;

	public Index(String iname) {
		this.iname = iname;
		// The data file name is the FileUtil.getFileName2 result cut before its last underscore
		// plus ".itf", e.g. "roads_2" gives "roads.itf". A name with no underscore makes substring
		// throw.
		dname = FileUtil.getFileName2(iname);
		dname = dname.substring(0, dname.lastIndexOf("_")) + ".itf";
		mounted = false;
	}

	/**
	 * Header layout: maxI and maxJ, then maxI*maxJ page offsets with j varying fastest, then three
	 * length-prefixed strings. After those come four coordinate bounds, the object count, the
	 * range pair, the raster size and the four grid bounds, in exactly this order.
	 */
	private void readHeader() throws IOException {
		RandomAccessFile f = new RandomAccessFile(new File(iname), "r");
		try {
		f.seek(0);
		maxI = f.readInt();
		maxJ = f.readInt();
		indexPages = new int[maxI][maxJ];
		for (int i = 0; i < maxI; i++)
			for (int j = 0; j < maxJ; j++)
				indexPages[i][j] = f.readInt();

		// first header string is skipped
		IndexUtil.readString(f);

		model = IndexUtil.readString(f);

		topics = IndexUtil.readString(f);

		minCoordX = f.readDouble();
		minCoordY = f.readDouble();
		maxCoordX = f.readDouble();
		maxCoordY = f.readDouble();
		objCount = f.readInt();
		minRange = f.readDouble();
		maxRange = f.readDouble();
		rasterSize = f.readDouble();
		minX = f.readDouble();
		minY = f.readDouble();
		maxX = f.readDouble();
		maxY = f.readDouble();
		} finally {
			f.close();
		}
	}

	public String getTopicString() {
		return topics;
	}

	public boolean containsTopic(String topic) {
		return StringUtil.isInStringList(topic, topics);
	}

	public String getDataFile() {
		return dname;
	}

	public String getDataIndexFile() {
		String diname = FileUtil.getFileName2(iname);
		diname = diname.substring(0, diname.lastIndexOf("_")) + ".idx";
		return diname;
	}

	public String getModel() {
		return model;
	}

	/**
	 * Returns the directory two levels above the file, e.g. "/d/roads/x/f_1" gives "roads". Fewer
	 * than three slashes makes substring throw.
	 */
	public String getLayer() {
		int ind = iname.lastIndexOf("/");
		String dir = iname.substring(0, ind);
		ind = dir.lastIndexOf("/");
		String dir2 = dir.substring(0, ind);
		ind = dir2.lastIndexOf("/");
		String layer = dir2.substring(ind + 1);
		return layer;
	}

	public int getObjCount() {
		return objCount;
	}

	public double getMinRange() {
		return minRange;
	}

	public double getMaxRange() {
		return maxRange;
	}

	public double getMinX() {
		return minCoordX;
	}

	public double getMaxX() {
		return maxCoordX;
	}

	public double getMinY() {
		return minCoordY;
	}

	public double getMaxY() {
		return maxCoordY;
	}

	public double getMinX2() {
		return minX;
	}

	public double getMaxX2() {
		return maxX;
	}

	public double getMinY2() {
		return minY;
	}

	public double getMaxY2() {
		return maxY;
	}

	public String getFileName() {
		return iname;
	}

	/**
	 * The header is read under the write lock, so it cannot run at the same time as dismount. An
	 * IOException leaves the index unmounted and is logged, and the lock is released in every
	 * case.
	 */
	public void mount(boolean verbose) {
		setWriteLock();
		try {
			readHeader();
			mounted = true;
			if (verbose)
				synchronized (messageLock) {
					Log.message(getLayer()
							+ "/"
							+ model
							+ "/"
							+ FileUtil.getFileName(iname)
							+ ".geo "
							+ minRange
							+ " .. "
							+ maxRange
							+ " "
							+ rasterSize);
					Log.message(
							"   "
									+ minX
									+ "/"
									+ minY
									+ " .. "
									+ maxX
									+ "/"
									+ maxY
									+ " mounted.");
				}
		} catch (IOException e) {
			Log.error("unable to mount index " + iname);
			Log.error(e.toString());
			mounted = false;
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Only a mounted index logs; the page table is dropped so readObjects must not run until mount
	 * succeeds again.
	 */
	public void dismount() {
		setWriteLock();
		if (mounted) {
			indexPages = null;
			mounted = false;
			synchronized (messageLock) {
				Log.message(
						getLayer()
								+ "/"
								+ model
								+ "/"
								+ FileUtil.getFileName(iname)
								+ ".geo "
								+ minRange
								+ " .. "
								+ maxRange
								+ " "
								+ rasterSize);
				Log.message(
						"   "
								+ minX
								+ "/"
								+ minY
								+ " .. "
								+ maxX
								+ "/"
								+ maxY
								+ " dismounted.");
			}
		}
		releaseWriteLock();
	}

	public boolean isMounted() {
		return mounted;
	}

	public void display() {
		synchronized (messageLock) {
			Log.message("index information for " + iname);
			Log.message("datafile   = " + dname);
			Log.message("model      = " + model);
			Log.message("rastersize = " + rasterSize);
			Log.message("maxi       = " + maxI);
			Log.message("maxj       = " + maxJ);
			Log.message(
					"range      = "
							+ minX
							+ "/"
							+ minY
							+ " .. "
							+ maxX
							+ "/"
							+ maxY);
		}
	}

	/**
	 * Cell (i, j) spans rasterSize in each axis from the grid origin, e.g. minX 0, rasterSize 100,
	 * i 2 gives x 200..300. Boxes that only touch an edge do not count as overlapping.
	 */
	private boolean testPage(
		int i,
		int j,
		double x1,
		double y1,
		double x2,
		double y2) {
		double xx1 = minX + i * rasterSize;
		double yy1 = minY + j * rasterSize;
		double xx2 = xx1 + rasterSize;
		double yy2 = yy1 + rasterSize;

		if (IndexUtil.boxOverlap(x1, y1, x2, y2, xx1, yy1, xx2, yy2))
			return true;
		return false;
	}

	/**
	 * Field order here must match the record body written after the common header in readObject.
	 */
	private ClientText readText(IndexBuffer b) throws IOException {
		String txt = b.readString();
		String font = b.readString();
		double height = b.readDouble();
		double slant = b.readDouble();
		double xscale = b.readDouble();
		// alignment is stored as hali * 10 + vali
		int hali = b.readInt();
		// e.g. a stored 23 gives vali 3 and hali 2.
		int vali = hali % 10;
		hali = (hali - vali) / 10;
		double x = b.readDouble();
		double y = b.readDouble();
		double rot = b.readDouble();
		return new ClientText(
			txt,
			font,
			height,
			slant,
			xscale,
			hali,
			vali,
			x,
			y,
			rot);
	}

	/**
	 * Reads a line style, a width narrowed to float, and pcount interleaved x/y pairs.
	 */
	private ClientPolyline readPolyline(IndexBuffer b) throws IOException {
		int lstyle = b.readInt();
		double width = b.readDouble();
		int pcount = b.readInt();
		double[] x = new double[pcount];
		double[] y = new double[pcount];
		for (int i = 0; i < pcount; i++) {
			x[i] = b.readDouble();
			y[i] = b.readDouble();
		}
		return new ClientPolyline(lstyle, (float) width, x, y);
	}

	/**
	 * A raster record is a grid size, a parameter string, then rings of points each prefixed by
	 * its count, ended by a count of 0. The raster is tied to the data file name.
	 */
	private ClientRaster readRaster(IndexBuffer b) throws IOException {
		ClientRaster r = new ClientRaster();
		int gsize = b.readInt();
		String params = b.readString();
		while (true) {
			int pcount = b.readInt();
			if (pcount == 0)
				break;
			double[] x = new double[pcount];
			double[] y = new double[pcount];
			for (int k = 0; k < pcount; k++) {
				x[k] = b.readDouble();
				y[k] = b.readDouble();
			}
			r.append(x, y);
		}
		r.setParams(params);
		r.setFName(FileUtil.getFileName(getDataFile()));
		r.setGridSize(gsize);

		return r;
	}

	private ClientIcon readIcon(IndexBuffer b) throws IOException {
		ClientIcon i = new ClientIcon();
		String iconset = b.readString();
		String icon = b.readString();
		// The icon path is built as symb/<iconset>/<icon> and expanded by FileUtil.expandPath.
		String iconfile = FileUtil.expandPath("symb/" + iconset + "/" + icon);
		i.setIconFile(iconfile);
		double x = b.readDouble();
		i.setX(x);
		double y = b.readDouble();
		i.setY(y);
		return i;
	}

	private ClientPointRate readPointRate(IndexBuffer b) throws IOException {
		double x = b.readDouble();
		double y = b.readDouble();
		return new ClientPointRate(x, y);
	}

	/**
	 * Same ring encoding as readPolygon: count-prefixed point lists ended by a zero count.
	 */
	private ClientPolygonRate readPolygonRate(IndexBuffer b)
		throws IOException {
		ClientPolygonRate pr = new ClientPolygonRate();
		while (true) {
			int pcount = b.readInt();
			if (pcount == 0)
				break;
			double[] x = new double[pcount];
			double[] y = new double[pcount];
			for (int k = 0; k < pcount; k++) {
				x[k] = b.readDouble();
				y[k] = b.readDouble();
			}
			pr.append(x, y);
		}
		return pr;
	}

	private ClientPolygon readPolygon(IndexBuffer b) throws IOException {
		ClientPolygon p = new ClientPolygon();
		while (true) {
			int pcount = b.readInt();
			if (pcount == 0)
				break;
			double[] x = new double[pcount];
			double[] y = new double[pcount];
			for (int k = 0; k < pcount; k++) {
				x[k] = b.readDouble();
				y[k] = b.readDouble();
			}
			p.append(x, y);
		}
		return p;
	}

	/**
	 * The record at fpos starts with its length, which sizes the IndexBuffer. Then come type, id,
	 * color and alpha, read before the type-specific body. An out-of-range type returns null,
	 * which readObjects skips.
	 */
	private ClientGraphics readObject(RandomAccessFile f, int fpos)
		throws IOException {
		f.seek(fpos);
		IndexBuffer b = new IndexBuffer(f, f.readInt());

		int type = b.readInt();

		if ((type < 1) || (type > 10)) {
			Log.error("unknown graphic type " + type);
			return null;
		}

		int id = b.readInt();
		int color = b.readInt();
		float alpha = (float) b.readDouble();
		// types above 3 carry an object class and a URL
		String oclass;
		String url;
		if (type > 3) {
			oclass = b.readString();
			url = b.readString();
		} else {
			oclass = "";
			url = "";
		}

		// Readers for types 1 to 3 are shared with 4 to 6; those only add the class and URL read
		// above.
		ClientGraphics g = null;
		switch (type) {
			case (1) :
			case (4) :
				g = readText(b);
				break;
			case (2) :
			case (5) :
				g = readPolyline(b);
				break;
			case (3) :
			case (6) :
				g = readPolygon(b);
				break;
			case (7) :
				g = readRaster(b);
				break;
			case (8) :
				g = readPointRate(b);
				break;
			case (9) :
				g = readPolygonRate(b);
				break;
			case (10) :
				g = readIcon(b);
				break;
			case (11) :
				g = readIcon(b);
				break;
			default :
				Log.error("unknown graphic type " + type);
		}

		// Common attributes and this index's layer and model are applied after the body is parsed.
		g.setId(id);
		g.setColor(color);
		g.setAlpha(alpha);
		g.setOClass(oclass);
		g.setURL(url);
		g.setLayer(getLayer());
		g.setModel(getModel());
		return g;
	}

	/**
	 * Returns positions whose [min, max] range contains area, packed at the front and followed by
	 * -1. The array has size+1 slots so the marker fits even when all entries are kept. An empty
	 * page, or a count that is negative or not smaller than the file length, gives null.
	 */
	private int[] readPositions(RandomAccessFile f, int i, int j, double area)
		throws IOException {
		f.seek(indexPages[i][j]);
		int size = f.readInt();

		if (size == 0) {
			return null;
		} else if ((size < 0) || (size >= f.length())) {
			Log.error(
				"invalid position size " + size + " in " + getFileName());
			return null;
		}

		// each entry: int position, double min range, double max range (20 bytes)
		IndexBuffer b = new IndexBuffer(f, 20 * size);
		int[] positions = new int[size + 1];
		int l = 0;
		for (int k = 0; k < size; k++) {
			// Each position is written at slot l but only kept if l advances, e.g. size 3 with
			// only the second in range yields [p2, -1, ...].
			positions[l] = b.readInt();
			double mir = b.readDouble();
			double mar = b.readDouble();
			if (!(area < mir) && !(area > mar))
				l++;
		}
		positions[l] = -1;
		return positions;
	}

	/**
	 * Returns an empty Vector when unmounted or on any exception. The file is opened per call and
	 * closed in finally.
	 */
	public Vector readObjects(double x1, double y1, double x2, double y2) {
		if (!mounted) {
			return new Vector(1);
		}

		Vector objects = null;
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(getFileName(), "r");
			int positions[] = new int[ConfigDB.getMaxObjects()];

			// Query area in square units, e.g. a 100 by 50 box gives 5000. It selects which
			// objects suit this view size.
			double area = Math.abs((x2 - x1) * (y2 - y1));
			int p = 0;
			int p2 = 0;
			for (int i = 0; i < maxI; i++)
				for (int j = 0; j < maxJ; j++)
					if (testPage(i, j, x1, y1, x2, y2)) {
						int[] pos = readPositions(f, i, j, area);
						if (pos != null)
							for (int k = 0; k < pos.length; k++) {
								if (pos[k] == -1)
									break;
								// p counts positions kept up to ConfigDB.getMaxObjects(); p2
								// counts all found, so p2 > p means some were dropped.
								if (p < ConfigDB.getMaxObjects()) {
									positions[p] = pos[k];
									p++;
								}
								p2++;
							}
					}
			if (p2 > p)
				Log.error(
					getLayer()
						+ "/"
						+ dname
						+ "/"
						+ rasterSize
						+ " truncated from "
						+ p2
						+ " to "
						+ p
						+ ", please increase GeoMapServer.MAX_OBJECTS");

			QuickSort.sort(positions, 0, p - 1);

			// positions are sorted, so duplicates from overlapping pages are adjacent
			objects = new Vector(p);
			int lastpos = -1;
			for (int i = 0; i < p; i++)
				if (positions[i] != lastpos) {
					ClientGraphics g = readObject(f, positions[i]);
					if (g != null)
						objects.addElement(g);
					lastpos = positions[i];
				}
			positions = null;

		} catch (Exception e) {
			Log.error("Index.readObjects():", e);
			objects = new Vector(1);
		} finally {
			try {
				if (f != null) f.close();
			} catch (IOException e) {}
		}
		return objects;
	}

	/**
	 * 0 when free, 1 when held; guarded by this object's monitor.
	 */
	private int writeLock = 0;

	/**
	 * Waits on this object until the lock is free, then takes it. An interrupt is logged and
	 * waiting continues.
	 */
	private synchronized void setWriteLock() {
		while (writeLock == 1) {
			try {
				wait();
			} catch (InterruptedException e) {
				Log.error("setWriteLock() exception " + e);
			}
		}
		writeLock = 1;
	}

	/**
	 * Frees the lock and wakes every waiter, one of which will take it.
	 */
	private synchronized void releaseWriteLock() {
		writeLock = 0;
		notifyAll();
	}

	/**
	 * Sets the write lock free, drops the page table, deletes the index file and logs the
	 * deletion.
	 */
	public synchronized void delete() {
		releaseWriteLock();
		indexPages = null;
		FileUtil.deleteFile(getFileName());
		synchronized (messageLock) {
			Log.message(
				getLayer()
					+ "/"
					+ getModel()
					+ "/"
					+ FileUtil.getFileName(iname)
					+ ".geo deleted.");
		}
	}

}
