/*
 * Renders one map image for a selection. getImage builds a GraphicView whose world-to-pixel scale
 * comes from the selection bounds and fills the background. It then reads drawable objects one at
 * a time from a Query and dispatches each, by its runtime type, to a draw method that paints
 * through the one shared Graphics2D onto one BufferedImage. Per-layer hashtables can override
 * color, alpha, rendering quality, line and text settings, and selected ids get highlighted.
 * Overlays, annotations and a scale bar follow, and the image is encoded and returned with its
 * format name and a flag telling whether any drawn object carried a URL.
 */
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.service.geomap.image.ImageSession;
import ch.tormelia.service.raster.client.ClientSession;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class GraphicView
{
    /**
     * Target raster of type TYPE_INT_RGB, which has no alpha channel; transparency is passed to
     * the GIF and PNG encoders only as a flag.
     */
    private BufferedImage image;
    /**
     * Whole image in pixels; drawPolygon skips polygons whose pixel bounds do not intersect it.
     */
    private Rectangle imageRect;
    private Graphics2D graphics;
    /**
     * Default solid stroke, one pixel wide, put back after each patterned or thick stroke so later
     * outlines and lines are not dashed or widened.
     */
    private BasicStroke continuous = new BasicStroke();
    /**
     * Antialiasing plus quality rendering, chosen by setQuality; h_default holds the hints the
     * Graphics2D had right after creation so they can be restored.
     */
    private RenderingHints h_high;
    private RenderingHints h_default;
    /**
     * Selected object ids as Long elements, taken from the selection; null means nothing is
     * selected.
     */
    private Vector ids;
    /**
     * Count of objects skipped as too small, off the image, or with text too small or too large;
     * reset in getImage and only reported in the log line.
     */
    private int ignored;
    private int width;
    private int height;
    /**
     * World bounds of the view; modelTop may be derived from the horizontal scale instead of the
     * requested maximum y.
     */
    private double modelLeft;
    private double modelRight;
    private double modelBottom;
    private double modelTop;
    private double modelWidth;
    private double modelHeight;
    /**
     * Pixels per world unit horizontally (fw) and vertically (fh).
     */
    private double fw;
    private double fh;
    private Color highlight_color;
    private float highlight_alpha;
    /**
     * Width in pixels of the outline drawn around selected polygons; zero or below (default -1)
     * means selected polygons are filled with the highlight color instead.
     */
    private int highlight_boundary = -1;
    /**
     * Keys of adapter raster requests already drawn into this image, so each layer, grid size and
     * params combination is fetched once.
     */
    private Hashtable rasterAdapterParams;
    /**
     * Proxy URLs already rendered into this image, used by drawProxyPolygon.
     */
    private Hashtable proxyParams;
    /**
     * Passed as the layer table when no layer overrides should apply.
     */
    private final Hashtable emptyHashtable = new Hashtable(0);

    /**
     * The x range always maps onto the full width. With scale_height the y range maps onto the
     * full height with its own scale, so the aspect ratio may change; otherwise fh equals fw and
     * the top edge is derived, ignoring maxY.
     */
    public GraphicView(double minX, double minY, double maxX, double maxY, int width, int height, boolean scale_height)
    {
        this.width = width;
        this.height = height;
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        this.graphics = (Graphics2D)image.getGraphics();
        // Captured before any hint is changed so setQuality can restore the original hints later.
        this.h_default = graphics.getRenderingHints();
        this.h_high = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        h_high.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        h_high.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        this.modelLeft = minX;
        this.modelRight = maxX;
        this.modelBottom = minY;
        modelWidth = modelRight - modelLeft;
        fw = width / modelWidth;
        if (scale_height)
        {
            modelTop = maxY;
            modelHeight = modelTop - modelBottom;
            fh = height / modelHeight;
        }
        else
        {
            // Example: minX 0, maxX 1000, width 500 gives fw 0.5; with height 300 and minY 0 the
            // top becomes 0 + 300 / 0.5 = 600.
            modelTop = modelBottom + height / fw;
            modelHeight = modelTop - modelBottom;
            fh = fw;
        }
        imageRect = new Rectangle(0, 0, width, height);
        rasterAdapterParams = new Hashtable(10);
        proxyParams = new Hashtable(10);
    }

    /**
     * Example: fw 0.5, modelLeft 100, modelX 300 gives round(0.5 * 200) = 100.
     */
    private int getScreenX(double modelX)
    {
        return (int)Math.round(fw * (modelX - modelLeft));
    }

    /**
     * Counts down from modelTop because pixel rows grow downward; fh 0.5, modelTop 600 and modelY
     * 500 give row 50.
     */
    private int getScreenY(double modelY)
    {
        return (int)Math.round(fh * (modelTop - modelY));
    }

    /**
     * Linear scan of ids, skipping null entries; returns false when ids is null or empty, true on
     * the first id equal to the object's id.
     */
    private boolean isSelected(ClientGraphics g)
    {
        if (ids == null)
            return false;
        for (int i = 0; i < ids.size(); i++)
        {
            Long id = (Long)ids.elementAt(i);
            if (id == null)
                continue;
            if (g.getId() == id.longValue())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Always sets both color and composite. A selected object uses the highlight color and alpha
     * when a highlight color exists; otherwise each object uses its own color with the absolute
     * value of its alpha, because a negative alpha is used as a flag by drawPolygon.
     */
    private void setColor(ClientGraphics g)
    {
        if (isSelected(g))
        {
            if (highlight_color != null)
            {
                graphics.setColor(highlight_color);
                graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, highlight_alpha));
            }
            else
            {
                graphics.setColor(g.getColor());
                graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.abs(g.getAlpha())));
            }
        }
        else
        {
            graphics.setColor(g.getColor());
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.abs(g.getAlpha())));
        }
    }

    /**
     * Only the exact string "high" selects h_high; null or any other value restores the default
     * hints. getImage calls this once per object with the layer's "quality" entry.
     */
    private void setQuality(String quality)
    {
        if (quality == null)
            graphics.setRenderingHints(h_default);
        else
            if (quality.equals("high"))
                graphics.setRenderingHints(h_high);
            else
                graphics.setRenderingHints(h_default);
    }

    /**
     * Draws a circle whose pixel radius is the horizontal pixel distance between the center and
     * the center plus r, made positive and raised to at least 5; for example fw 0.5 and r 4 give
     * 2, drawn as 5.
     */
    private void drawCircle(ClientCircle c)
    {
        int ri = getScreenX(c.getX() + c.getR()) - getScreenX(c.getX());
        int xi = getScreenX(c.getX()) - ri;
        int yi = getScreenY(c.getY()) - ri;
        boolean fill = c.getFill();
        if (ri < 0)
            ri = -1 * ri;
        if (ri < 5)
            ri = 5;
        setColor(c);
        Stroke s;
        // A positive width is in world units and is scaled by the mean of fw and fh; zero or
        // negative is taken as an absolute pixel width. Example: fw = fh = 0.5 and width 4 give 2
        // pixels; width -3 gives 3 pixels.
        float width = c.getWidth();
        if (width > 0)
            width = (float)((fw + fh) * 0.5 * width);
        else
            width = Math.abs(width);
        // Style 0 and any unknown value are solid; styles 1 to 5 use dash arrays of alternating
        // drawn and skipped lengths in pixels, starting at phase 0.
        switch (c.getLStyle())
        {
            case 0:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
                break;
            case 1:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]
                                    { 12, 12 }, 0);
                break;
            case 2:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]
                                    { 2, 2 }, 0);
                break;
            case 3:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]
                                    { 12, 2, 2, 2 }, 0);
                break;
            case 4:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]
                                    { 12, 2, 2, 2, 2, 2 }, 0);
                break;
            case 5:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]
                                    { 2, 2, 2, 2, 2, 12 }, 0);
                break;
            default:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
                break;
        }
        graphics.setStroke(s);
        if (fill)
            graphics.fillOval(xi, yi, 2 * ri, 2 * ri);
        else
            graphics.drawOval(xi, yi, 2 * ri, 2 * ri);
        // Restores the solid stroke so the pattern does not carry over to the next object.
        graphics.setStroke(continuous);
    }

    /**
     * Layer entries "line_width" (falling back to "width") and "line_style" (falling back to
     * "lstyle") override the object's own width and style. They must be Double and Integer; any
     * other type throws ClassCastException, which getImage's catch turns into a null result.
     */
    private void drawPolyline(ClientPolyline l, Hashtable layer)
    {
        Double line_width = (Double)layer.get("line_width");
        if (line_width == null)
            line_width = (Double)layer.get("width");
        Integer line_style = (Integer)layer.get("line_style");
        if (line_style == null)
            line_style = (Integer)layer.get("lstyle");
        double[] x = l.getX();
        double[] y = l.getY();
        // The point count comes from the x array, so the y array must hold at least as many
        // values.
        int pcount = x.length;
        int[] xi = new int[pcount];
        int[] yi = new int[pcount];
        for (int i = 0; i < pcount; i++)
        {
            xi[i] = getScreenX(x[i]);
            yi[i] = getScreenY(y[i]);
        }
        setColor(l);
        Stroke s;
        float width;
        if (line_width == null)
            width = l.getWidth();
        else
            width = (float)line_width.doubleValue();
        // Same width rule as drawCircle: positive means world units scaled by the mean pixel
        // factor, otherwise absolute pixels.
        if (width > 0)
            width = (float)((fw + fh) * 0.5 * width);
        else
            width = Math.abs(width);
        int lstyle;
        if (line_style == null)
            lstyle = l.getLStyle();
        else
            lstyle = line_style.intValue();
        switch (lstyle)
        {
            case 0:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
                break;
            case 1:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]
                                    { 12, 12 }, 0);
                break;
            case 2:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]
                                    { 2, 2 }, 0);
                break;
            case 3:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]
                                    { 12, 2, 2, 2 }, 0);
                break;
            case 4:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]
                                    { 12, 2, 2, 2, 2, 2 }, 0);
                break;
            case 5:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]
                                    { 2, 2, 2, 2, 2, 12 }, 0);
                break;
            default:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
                break;
        }
        graphics.setStroke(s);
        // Draws an open path only; polylines are never filled.
        graphics.drawPolyline(xi, yi, pcount);
        graphics.setStroke(continuous);
    }

    /**
     * Empty component that exists only because a MediaTracker has to be constructed with one.
     */
    final Component aComponent = new Component()
    {
    };
    /**
     * Shared tracker that blocks until a Toolkit image has been decoded; every proxy image is
     * registered under ID 1.
     */
    final MediaTracker mTracker = new MediaTracker(aComponent);

    /**
     * Renders a whole second image through an ImageSession for the polygon's URL, with the same
     * size, view and layers, and lays it over the full image using the polygon's alpha; the
     * polygon's own geometry is not drawn. Returns the info flag from the nested result, or false
     * on any exception.
     */
    private boolean drawProxyPolygon(IServerSelection s, int width, int height, Hashtable ips, Hashtable view,
        Vector layers, ClientPolygon p)
    {
        try
        {
            // each proxy URL is rendered only once per image
            if (proxyParams.get(p.getURL()) != null)
                return false;
            // Marked before the request, so a URL whose request fails is not tried again for the
            // same image.
            proxyParams.put(p.getURL(), "ON");
            String background_color = (String)ips.get("background_color");
            // The nested image is requested with a transparent background so it only adds its
            // content; the finally block restores the caller's value, or removes the key if there
            // was none, even when the request throws.
            ips.put("background_color", "transparent");
            ImageSession is = new ImageSession(p.getURL());
            Vector results;
            try
            {
                results = is.getImage(s, width, height, ips, view, layers, null);
            }
            finally
            {
                if (background_color != null)
                    ips.put("background_color", background_color);
                else
                    ips.remove("background_color");
            }
            // Element 0 of the nested result holds the encoded bytes; createImage decodes them
            // asynchronously, so waitForID blocks until the image is complete before it is drawn.
            Image img = Toolkit.getDefaultToolkit().createImage((byte[])results.elementAt(0));
            mTracker.addImage(img, 1);
            mTracker.waitForID(1);
            // Element 2 is the nested image's info flag; a null element is treated as false.
            Boolean has_info = (Boolean)results.elementAt(2);
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.abs(p.getAlpha())));
            graphics.drawImage(img, 0, 0, width, height, null);
            return has_info == null ? false : has_info.booleanValue();
        }
        catch (Exception e)
        {
            Log.error("proxy " + p.getURL() + ": " + e);
            return false;
        }
    }

    /**
     * Builds one even-odd path from all rings, so inner rings become holes. The boundary
     * enumeration yields an x array and then a y array for each ring. Returns true when the
     * polygon was drawn and has a non-empty URL.
     */
    private boolean drawPolygon(ClientPolygon s)
    {
        GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        Enumeration e = s.getBoundaries();
        while (e.hasMoreElements())
        {
            double[] x = (double[])e.nextElement();
            double[] y = (double[])e.nextElement();
            int pcount = x.length;
            int[] xi = new int[pcount];
            int[] yi = new int[pcount];
            for (int i = 0; i < pcount; i++)
            {
                xi[i] = getScreenX(x[i]);
                yi[i] = getScreenY(y[i]);
            }
            p.append(new Polygon(xi, yi, pcount), false);
        }
        Rectangle bounds = p.getBounds();
        // A pixel bounding box of area 1 or less, such as 1x1 or zero width, is skipped and
        // counted as ignored.
        if (bounds.getWidth() * bounds.getHeight() <= 1)
        {
            ignored++;
            return false;
        }
        if (!bounds.intersects(imageRect))
        {
            ignored++;
            return false;
        }
        setColor(s);
        // In outline-highlight mode the fill always uses the polygon's own color, even when
        // selected; the highlight is added later as a thick outline.
        if (highlight_boundary > 0)
        {
            graphics.setColor(s.getColor());
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.abs(s.getAlpha())));
        }
        graphics.fill(p);
        // A non-negative alpha adds a one-pixel black outline under the composite left by
        // setColor; a negative alpha, set by getImage when a layer color overrides, means fill
        // only.
        if (s.getAlpha() >= 0)
        {
            graphics.setColor(Color.black);
            graphics.draw(p);
        }
        // Selected polygons in outline mode get a highlight-colored outline highlight_boundary
        // pixels wide, after which the solid stroke is restored.
        if (isSelected(s) && (highlight_boundary > 0))
        {
            graphics.setColor(highlight_color);
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, highlight_alpha));
            BasicStroke str = new BasicStroke(highlight_boundary, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
            graphics.setStroke(str);
            graphics.draw(p);
            graphics.setStroke(continuous);
        }
        return !s.getURL().equals("");
    }

    /**
     * Text height is in world units when positive (scaled by fh) and in pixels otherwise. The
     * layer's "text_scale" multiplies it and "text_height" then replaces it, so a fixed height
     * wins over a scale. Example: height 10, text_scale 2, fh 0.5 give round(0.5 * 20) = 10
     * pixels.
     */
    private void drawText(ClientText t, Hashtable layer)
    {
        setColor(t);
        String txt = t.getTxt();
        double theight = t.getHeight();
        Double tscale = (Double)layer.get("text_scale");
        if (tscale != null)
            theight = theight * tscale.doubleValue();
        Double th = (Double)layer.get("text_height");
        if (th != null)
            theight = th.doubleValue();
        int hi;
        if (theight > 0)
            hi = (int)Math.round(fh * theight);
        else
            hi = (int)Math.round(Math.abs(theight));
        // Text of 2 pixels or less, or taller than twice the image height, is skipped and counted
        // as ignored.
        if (hi <= 2)
        {
            ignored++;
            return;
        }
        if (hi > 2 * height)
        {
            ignored++;
            return;
        }
        String fnamefull = t.getFont();
        String tfont = (String)layer.get("text_font");
        if (tfont != null)
            fnamefull = tfont;
        // a font name may carry a "Masked" suffix, optionally followed by a 9-digit RGB halo color
        String fname = null;
        boolean fmask = false;
        String fmaskrgb = null;
        String fmasksearch = "Masked";
        // Example: "ArialMasked255000000" gives font "Arial" with a halo color string "255000000";
        // "ArialMasked" with nothing after it gives a white halo.
        int p = fnamefull.indexOf(fmasksearch);
        if (p < 0)
        {
            fname = fnamefull;
        }
        else
        {
            fname = fnamefull.substring(0, p);
            fmask = true;
            p = p + fmasksearch.length();
            if (p < fnamefull.length())
                fmaskrgb = fnamefull.substring(p);
        }
        // The computed pixel height is used directly as the font size.
        Font f = new Font(fname, Font.PLAIN, hi);
        graphics.setFont(f);
        FontMetrics fm = graphics.getFontMetrics();
        int wi = fm.stringWidth(txt);
        int thali = t.getHAli();
        Integer tha = (Integer)layer.get("text_hali");
        if (tha != null)
            thali = tha.intValue();
        int xi = 0;
        // Offsets are relative to the anchor: center shifts left by half the string width, right
        // by the full width, and any other value leaves the text starting at the anchor.
        switch (thali)
        {
            case ClientText.HALI_CENTER:
                xi -= wi / 2;
                break;
            case ClientText.HALI_RIGHT:
                xi -= wi;
                break;
            default:
                break;
        }
        int tvali = t.getVAli();
        Integer tva = (Integer)layer.get("text_vali");
        if (tva != null)
            tvali = tva.intValue();
        int yi = 0;
        // Top moves the baseline down by leading plus ascent, caps by the ascent, half by half the
        // ascent, and bottom moves it up by the descent; any other value puts the baseline on the
        // anchor.
        switch (tvali)
        {
            case ClientText.VALI_TOP:
                yi = yi + fm.getLeading() + fm.getAscent();
                break;
            case ClientText.VALI_CAPS:
                yi += fm.getAscent();
                break;
            case ClientText.VALI_HALF:
                yi += fm.getAscent() / 2;
                break;
            case ClientText.VALI_BOTTOM:
                yi -= fm.getDescent();
                break;
            default:
                break;
        }
        // For fonts whose name contains "Symbol", the vertical offset is divided by the text
        // height before its pixel conversion.
        if (fname.indexOf("Symbol") >= 0)
            yi = (int)(yi / theight);
        // The new transform replaces the current one instead of being combined with it: translate
        // to the anchor pixel, rotate by 360 minus rot degrees (so rot turns the text
        // counterclockwise on screen), stretch x by the object's x scale, then shear by minus the
        // tangent of the slant. The old transform is restored at the end.
        AffineTransform old = graphics.getTransform();
        AffineTransform nt = new AffineTransform();
        nt.setToTranslation(getScreenX(t.getX()), getScreenY(t.getY()));
        nt.rotate((360.0 - t.getRot()) / 180 * Math.PI);
        nt.scale(t.getXScale(), 1);
        Double tslant = (Double)layer.get("text_slant");
        double slant = t.getSlant();
        if (tslant != null)
            slant = tslant.doubleValue();
        nt.shear(-1.0 * Math.tan(slant / 180 * Math.PI), 0);
        graphics.setTransform(nt);
        // The halo traces the glyph outlines at the same offset with a stroke of 30 percent of the
        // pixel height, at least 5; height 30 gives 9 pixels.
        if (fmask)
        {
            FontRenderContext frc = graphics.getFontRenderContext();
            GlyphVector gv = f.createGlyphVector(frc, txt);
            Shape o = gv.getOutline();
            AffineTransform tt = AffineTransform.getTranslateInstance(xi, yi);
            Shape to = tt.createTransformedShape(o);
            int halowidth = (int)Math.round(0.3 * hi);
            if (halowidth < 5)
                halowidth = 5;
            graphics.setStroke(new BasicStroke(halowidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            int b = 255;
            int g = 255;
            int r = 255;
            // Nine digits are read as three-digit decimal red, green and blue; a short or
            // non-numeric string falls back to white, and Color rejecting an out-of-range channel
            // also falls back to white.
            if (fmaskrgb != null)
            {
                try
                {
                    r = Integer.parseInt(fmaskrgb.substring(0, 3));
                    g = Integer.parseInt(fmaskrgb.substring(3, 6));
                    b = Integer.parseInt(fmaskrgb.substring(6, 9));
                }
                catch (Exception e)
                {
                    b = 255;
                    g = 255;
                    r = 255;
                }
            }
            try
            {
                graphics.setColor(new Color(r, g, b));
            }
            catch (Exception e)
            {
                graphics.setColor(Color.white);
            }
            graphics.draw(to);
            graphics.setStroke(continuous);
        }
        // The halo replaced the color, so the object's own color and alpha are set again before
        // the text is drawn over the halo.
        setColor(t);
        graphics.drawString(txt, xi, yi);
        graphics.setTransform(old);
    }

    /**
     * Draws square tiles of gsize world units from files under the configured layers directory.
     * The tile range covers the bounding box of all boundary points, which arrive as alternating x
     * and y arrays. With no points the box stays 0 to 1.
     */
    private void drawLocalRaster(ClientRaster r)
    {
        String layer = r.getLayer();
        String name = r.getFName();
        int gsize = r.getGridSize();
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, r.getAlpha()));
        Log.debug("drawLocalRaster " + layer + " " + name + " " + gsize + " " + r.getAlpha());
        boolean first = true;
        double x1 = 0, y1 = 0;
        double x2 = 1, y2 = 1;
        Enumeration e = r.getBoundaries();
        while (e.hasMoreElements())
        {
            double[] x = (double[])e.nextElement();
            double[] y = (double[])e.nextElement();
            for (int i = 0; i < x.length; i++)
            {
                if (first)
                {
                    x1 = x[i];
                    y1 = y[i];
                    x2 = x[i];
                    y2 = y[i];
                    first = false;
                }
                else
                {
                    if (x[i] < x1)
                        x1 = x[i];
                    if (x[i] > x2)
                        x2 = x[i];
                    if (y[i] < y1)
                        y1 = y[i];
                    if (y[i] > y2)
                        y2 = y[i];
                }
            }
        }
        // A box larger in area than the view is replaced by the view extent, which limits how many
        // tiles get loaded.
        if ((x2 - x1) * (y2 - y1) > (modelRight - modelLeft) * (modelTop - modelBottom))
        {
            x1 = modelLeft;
            y1 = modelBottom;
            x2 = modelRight;
            y2 = modelTop;
        }
        // Integer truncation snaps each edge down to a multiple of gsize for positive coordinates:
        // with gsize 1000, x from 2350 to 4100 visits tiles at 2000, 3000 and 4000.
        int xmin = (int)(x1 / gsize) * gsize;
        int ymin = (int)(y1 / gsize) * gsize;
        int xmax = (int)(x2 / gsize) * gsize;
        int ymax = (int)(y2 / gsize) * gsize;
        String image_base = ConfigDB.getLayersDir() + "/" + layer + "/Raster/";
        for (int x = xmin; x <= xmax; x = x + gsize)
        {
            for (int y = ymin; y <= ymax; y = y + gsize)
            {
                String fname = image_base + name + "_" + x + "_" + y + ".gif";
                // For each tile the .gif name is tried first, then .jpg, then .png; the
                // assignments inside the condition leave fname holding the first one found.
                if (FileUtil.fileExists(fname) || FileUtil.fileExists((fname = image_base + name + "_" + x + "_" + y +
                    ".jpg")) || FileUtil.fileExists((fname = image_base + name + "_" + x + "_" + y + ".png")))
                {
                    Log.debug("   load " + fname);
                    BufferedImage raster = RasterUtil.blockingLoad(fname);
                    // A failed load is retried once; if it fails again the tile is logged and
                    // skipped.
                    if (raster == null)
                        raster = RasterUtil.blockingLoad(fname);
                    if (raster == null)
                    {
                        Log.debug("unable to load raster " + fname);
                        continue;
                    }
                    // A tile's top-left pixel comes from its upper edge y + gsize because rows
                    // grow downward; the pixel size adds 1 so truncated sizes still overlap their
                    // neighbours.
                    graphics.drawImage(raster, getScreenX(x), getScreenY(y + gsize), (int)(fw * gsize) + 1, (int)
                        (fh * gsize) + 1, null);
                    raster.flush();
                }
                else
                {
                    Log.debug("raster " + image_base + name + "_" + x + "_" + y + ".* not found");
                }
            }
        }
    }

    /**
     * Asks a ClientSession for a raster covering the whole current view at the image size, then
     * stretches the returned file over the full image with the raster's alpha. Exceptions, a null
     * file name or a failed load all leave the image unchanged.
     */
    private void drawAdapterRaster(ClientRaster r)
    {
        // each layer/grid/params combination is fetched only once per image
        String key = r.getLayer() + "," + r.getGridSize() + "," + r.getParams();
        if (rasterAdapterParams.get(key) != null)
            return;
        // Marked before the request, so a failing request is not repeated for the same image.
        rasterAdapterParams.put(key, "ON");
        Log.debug("drawAdapterRaster " + ConfigDB.getHostURL() + " " + r.getModel());
        ClientSession cs = new ClientSession(ConfigDB.getHostURL(), r.getModel());
        String fname = null;
        try
        {
            fname = cs.getRaster(r.getFName(), r.getLayer(), r.getGridSize(), width, height, modelLeft, modelBottom,
                modelRight, modelTop, r.getParams());
        }
        catch (Exception e)
        {
            Log.error(e.toString());
            return;
        }
        if (fname == null)
            return;
        BufferedImage raster = RasterUtil.blockingLoad(fname);
        if (raster == null)
            return;
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, r.getAlpha()));
        graphics.drawImage(raster, 0, 0, width, height, null);
        raster.flush();
    }

    /**
     * The model name "Raster" selects local tile files; any other model goes through the adapter
     * service.
     */
    private void drawRaster(ClientRaster r)
    {
        if (r.getModel().equals("Raster"))
            drawLocalRaster(r);
        else
            drawAdapterRaster(r);
    }

    /**
     * Draws the icon file at its natural pixel size, centered on the anchor and fully opaque.
     * Returns true only when it was drawn and has a non-empty URL; a null file name or a failed
     * load returns false.
     */
    private boolean drawIcon(ClientIcon i)
    {
        String fname = i.getIconFile();
        if (fname == null)
            return false;
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
        BufferedImage raster = RasterUtil.blockingLoad(fname);
        if (raster == null)
        {
            Log.error("icon for " + fname + " is null");
            return false;
        }
        graphics.drawImage(raster, getScreenX(i.getX()) - Math.round(raster.getWidth() / 2), getScreenY(i.getY()) -
            Math.round(raster.getHeight() / 2), raster.getWidth(), raster.getHeight(), null);
        raster.flush();
        return !i.getURL().equals("");
    }

    /**
     * Loads the full font list of the local graphics environment; the returned array is discarded,
     * so only the side effect of loading matters.
     */
    public static void initialize()
    {
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
    }

    /**
     * Draws the "pol" polyline in opaque blue with no layer overrides, plus a filled blue circle
     * at its first point whose radius is one fortieth of the first segment's length; a 400-unit
     * segment gives radius 10. "clippol" is drawn only when "pol" exists, and "pol" needs at least
     * two points.
     */
    private void drawSelectionPolyline(Hashtable ips)
    {
        String pols = (String)ips.get("pol");
        ClientPolyline p;
        if (pols == null)
            return;
        p = new ClientPolyline(0, -1, pols);
        p.setColor(Color.blue.getRGB());
        p.setAlpha(1.0f);
        drawPolyline(p, emptyHashtable);
        double[] x = p.getX();
        double[] y = p.getY();
        double r = Math.sqrt((x[1] - x[0]) * (x[1] - x[0]) + (y[1] - y[0]) * (y[1] - y[0])) / 40;
        ClientCircle c = new ClientCircle(0, -1, x[0], y[0], r, true);
        c.setColor(Color.blue.getRGB());
        c.setAlpha(1.0f);
        drawCircle(c);
        pols = (String)ips.get("clippol");
        if (pols == null)
            return;
        p = new ClientPolyline(0, -1, pols);
        p.setColor(Color.blue.getRGB());
        p.setAlpha(1.0f);
        drawPolyline(p, emptyHashtable);
    }

    /**
     * Draws text overlays in 12-pixel Arial, fully opaque and with default hints, each on a white
     * box: lower-left coordinates at the bottom left, view extents at the top right, a diagonal
     * watermark, a second watermark at the bottom right and the scale at the top left.
     * Configuration flags and non-empty watermark strings decide which appear.
     */
    public void drawAnnotations(Hashtable ips)
    {
        String txt;
        int wi, hi = 12;
        graphics.setFont(new Font("Arial", Font.PLAIN, hi));
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
        graphics.setRenderingHints(h_default);
        String u = ConfigDB.getDrawUnits();
        if (ConfigDB.drawCoordinates())
        {
            txt = "" + Math.round(modelLeft) + " / " + Math.round(modelBottom);
            // The unit text is appended only when non-empty.
            if (!"".equals(u))
                txt = txt + " " + u;
            wi = graphics.getFontMetrics().stringWidth(txt);
            graphics.setColor(Color.white);
            graphics.fillRect(0, height - hi - 2, wi + 2, hi + 2);
            graphics.setColor(Color.black);
            graphics.drawString(txt, 1, height - 1);
        }
        if (ConfigDB.drawExtents())
        {
            txt = "" + Math.round(modelWidth) + " / " + Math.round(modelHeight) + " ";
            if (!"".equals(u))
                txt = txt + u + " ";
            wi = graphics.getFontMetrics().stringWidth(txt);
            graphics.setColor(Color.white);
            graphics.fillRect(width - wi, 0, wi + 2, hi + 2);
            graphics.setColor(Color.black);
            graphics.setFont(new Font("Arial", Font.PLAIN, hi));
            graphics.drawString(txt, width - wi + 1, hi + 1);
        }
        txt = ConfigDB.getWatermark();
        if (!txt.equals(""))
        {
            // The text is measured at 100 pixels with 100 pixels of margin, then the font is
            // scaled so that width spans the image diagonal. Example: 800x600 has diagonal 1000;
            // text 400 wide gives 500, so the height becomes 100 * 1000 / 500 = 200.
            hi = 100;
            graphics.setFont(new Font("Arial", Font.PLAIN, hi));
            txt = ConfigDB.getWatermark();
            wi = graphics.getFontMetrics().stringWidth(txt) + 100;
            double wi2 = Math.sqrt(width * width + height * height);
            double hi2 = hi * wi2 / wi;
            hi = (int)hi2;
            graphics.setFont(new Font("Arial", Font.PLAIN, hi));
            wi = graphics.getFontMetrics().stringWidth(txt);
            AffineTransform old = graphics.getTransform();
            AffineTransform nt = new AffineTransform();
            // Rotating around the image center by atan(-height / width) runs the text along the
            // diagonal from lower left to upper right; it is drawn half-transparent red, centered
            // horizontally, with the baseline a quarter of the height below the center.
            nt.setToTranslation(width / 2, height / 2);
            nt.rotate(Math.atan(-1.0 * height / width));
            graphics.setTransform(nt);
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            graphics.setColor(Color.red);
            graphics.drawString(txt, -wi / 2, hi / 4);
            graphics.setTransform(old);
            // the labels below are drawn as before the watermark
            hi = 12;
            graphics.setFont(new Font("Arial", Font.PLAIN, hi));
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
        }
        txt = ConfigDB.getWatermark2();
        if (!txt.equals(""))
        {
            // The font is 12-pixel Arial at this point on every path, so hi matches the text
            // actually measured.
            hi = 12;
            wi = graphics.getFontMetrics().stringWidth(txt);
            graphics.setColor(Color.white);
            graphics.fillRect(width - wi - 2, height - hi - 2, wi + 2, hi + 2);
            graphics.setColor(Color.black);
            graphics.drawString(txt, width - wi - 1, height - 1);
        }
        if (ConfigDB.drawScale())
        {
            // Prefixes "1:" to whatever the request holds under "scale".
            txt = "1:" + ips.get("scale");
            wi = graphics.getFontMetrics().stringWidth(txt);
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, wi + 2, hi + 2);
            graphics.setColor(Color.black);
            graphics.drawString(txt, 1, hi + 1);
        }
    }

    /**
     * Draws a two-point line in pixel coordinates with the current color, composite and stroke.
     */
    public void drawAnnotationLine(int x1, int y1, int x2, int y2)
    {
        int[] xi = new int[2];
        int[] yi = new int[2];
        xi[0] = x1;
        xi[1] = x2;
        yi[0] = y1;
        yi[1] = y2;
        graphics.drawPolyline(xi, yi, 2);
    }

    /**
     * Draws a scale bar one quarter of the view width long, labelled with that length cut to an
     * integer plus the configured user units. Example: view width 2000 and fw 0.4 give a 200-pixel
     * bar labelled "500". Positions "ul", "ur", "ll" and "lr" pick the corner, and an empty or
     * unknown value means upper left. A non-numeric font height throws NumberFormatException to
     * the caller.
     */
    public void drawMeter(String location, String his)
    {
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
        graphics.setRenderingHints(h_default);
        String txt = "" + ((int)(modelWidth / 4)) + " " + ConfigDB.getUserUnits();
        int hi = 12;
        if (his != null)
            hi = Integer.parseInt(his);
        int wi = graphics.getFontMetrics(new Font("Arial", Font.PLAIN, hi)).stringWidth(txt);
        // Bar length in pixels uses fw only, since the bar is horizontal.
        int w = (int)(modelWidth / 4 * fw);
        int org_x, org_y;
        if (location.equals("ul") || (location.equals("")))
        {
            org_x = 4;
            org_y = hi + 1;
        }
        else
            if (location.equals("ur"))
            {
                org_x = width - 4 - w;
                org_y = hi + 1;
            }
            else
                if (location.equals("ll"))
                {
                    org_x = 4;
                    org_y = height - 4;
                }
                else
                    if (location.equals("lr"))
                    {
                        org_x = width - 4 - w;
                        org_y = height - 4;
                    }
                    else
                    {
                        org_x = 4;
                        org_y = hi + 1;
                    }
        graphics.setColor(Color.white);
        // White strip 5 pixels tall behind the bar and its two end ticks so they stay visible on
        // dark content.
        graphics.fillRect(org_x - 1, org_y - 3, w + 3, 5);
        graphics.setColor(Color.black);
        drawAnnotationLine(org_x, org_y, org_x, org_y - 2);
        drawAnnotationLine(org_x, org_y, org_x + w, org_y);
        drawAnnotationLine(org_x + w, org_y, org_x + w, org_y - 2);
        graphics.setColor(Color.white);
        // The label is drawn bold in white and then plain in black at the same place, which leaves
        // a thin white edge around the black text.
        graphics.setFont(new Font("Arial", Font.BOLD, hi));
        graphics.drawString(txt, org_x + (w / 2 - wi / 2), org_y - 2);
        graphics.setColor(Color.black);
        graphics.setFont(new Font("Arial", Font.PLAIN, hi));
        graphics.drawString(txt, org_x + (w / 2 - wi / 2), org_y - 2);
    }

    /**
     * Releases the Graphics2D and the image's resources; no draw method can be used on this view
     * afterwards.
     */
    public void close()
    {
        graphics.dispose();
        image.flush();
    }

    /**
     * Rounds half up to one decimal for the log line: 2.345 becomes 23.95, truncates to 23 and
     * yields 2.3.
     */
    private static double rd(double r)
    {
        return (int)(r * 10.0 + 0.5) / 10.0;
    }
    static int[] xp = new int[10];
    static int[] yp = new int[10];

    /**
     * Runs the whole pipeline for one request and returns a Vector holding the encoded bytes, the
     * format name and a Boolean info flag, or null when any exception is thrown.
     */
    public static Vector getImage(IServerSelection sel, int width, int height, Hashtable ips, Hashtable view, Vector
        layers)
    {
        try
        {
            long start_time = 0;
            long start_memory = 0;
            // Start time and used memory are measured only when request logging is enabled, since
            // only the log line uses them.
            if (ConfigDB.logImageRequests())
            {
                start_time = System.currentTimeMillis();
                start_memory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                String vn = "";
                if (view != null)
                    vn = (String)view.get("name");
                Log.message("generating image " + ", dim=" + width + "x" + height + ", area=" + sel.getArea() +
                    ", view=" + vn + ", params=" + sel.getParams() + ", ips=" + ips + " ...");
            }
            boolean has_info = false;
            boolean no_annotations = false;
            // Layers are keyed by their name up to the first colon, so "roads:2" is stored as
            // "roads"; a colon at position 0 keeps the full name, and a later layer with the same
            // key replaces an earlier one.
            Hashtable layer_map = new Hashtable();
            for (int i = 0; i < layers.size(); i++)
            {
                Hashtable layer = (Hashtable)layers.elementAt(i);
                String layer_name = (String)layer.get("name");
                if (layer_name != null)
                {
                    int coloni = layer_name.indexOf(":");
                    if (coloni > 0)
                        layer_name = layer_name.substring(0, coloni);
                    layer_map.put(layer_name, layer);
                }
            }
            // Any value stored under "scale_height" turns on the independent vertical scale.
            boolean scale_height = ips.get("scale_height") != null;
            GraphicView v = new GraphicView(sel.getMinX(), sel.getMinY(), sel.getMaxX(), sel.getMaxY(), width, height,
                scale_height);
            v.ids = sel.getIds();
            try
            {
                // A missing or non-numeric value gives -1, which selects fill highlighting.
                v.highlight_boundary = Integer.parseInt((String)ips.get("highlight_boundary"));
            }
            catch (Exception e)
            {
                v.highlight_boundary = -1;
            }
            // A highlight color in the query wins and holds red, green, blue and alpha; it has no
            // local catch, so a malformed value ends the request through the outer catch. Without
            // a query, the configured color is used only when ids are selected, with red at alpha
            // 0.5 if parsing fails; a null configured color leaves selected objects in their own
            // colors.
            if (sel.getQuery() != null)
            {
                Hashtable query = sel.getQuery();
                String cs = (String)query.get("highlight_color");
                if (cs != null)
                {
                    Vector color = StringUtil.toVector(cs);
                    int r = Integer.parseInt((String)color.elementAt(0));
                    int g = Integer.parseInt((String)color.elementAt(1));
                    int b = Integer.parseInt((String)color.elementAt(2));
                    v.highlight_color = new Color(r, g, b);
                    v.highlight_alpha = Float.parseFloat((String)color.elementAt(3));
                }
            }
            else
                if ((v.ids != null) && (v.ids.size() > 0))
                {
                    try
                    {
                        String cs = ConfigDB.getHighlightColor();
                        if (cs != null)
                        {
                            Vector color = StringUtil.toVector(cs);
                            int r = Integer.parseInt((String)color.elementAt(0));
                            int g = Integer.parseInt((String)color.elementAt(1));
                            int b = Integer.parseInt((String)color.elementAt(2));
                            v.highlight_color = new Color(r, g, b);
                            v.highlight_alpha = Float.parseFloat((String)color.elementAt(3));
                        }
                    }
                    catch (Exception e)
                    {
                        v.highlight_color = Color.red;
                        v.highlight_alpha = 0.5f;
                    }
                }
            Query q = new Query(sel);
            boolean transparent = false;
            // The background color comes from the view and then from the request parameters, which
            // take precedence. "transparent" in any case sets the flag and paints white; an
            // unparsable color also paints white.
            if (view != null)
            {
                if (view.get("background_color") != null)
                {
                    String value = (String)view.get("background_color");
                    if (value.toLowerCase().equals("transparent"))
                    {
                        transparent = true;
                        v.graphics.setColor(Color.white);
                    }
                    else
                    {
                        try
                        {
                            Vector cv = StringUtil.toVector(value);
                            int red = Integer.parseInt((String)cv.elementAt(0));
                            int green = Integer.parseInt((String)cv.elementAt(1));
                            int blue = Integer.parseInt((String)cv.elementAt(2));
                            v.graphics.setColor(new Color(red, green, blue));
                        }
                        catch (Exception e)
                        {
                            v.graphics.setColor(Color.white);
                        }
                    }
                }
                else
                    v.graphics.setColor(Color.white);
            }
            else
                v.graphics.setColor(Color.white);
            if (ips.get("background_color") != null)
            {
                String value = (String)ips.get("background_color");
                if (value.toLowerCase().equals("transparent"))
                {
                    transparent = true;
                    v.graphics.setColor(Color.white);
                }
                else
                {
                    try
                    {
                        Vector cv = StringUtil.toVector((String)ips.get("background_color"));
                        int red = Integer.parseInt((String)cv.elementAt(0));
                        int green = Integer.parseInt((String)cv.elementAt(1));
                        int blue = Integer.parseInt((String)cv.elementAt(2));
                        v.graphics.setColor(new Color(red, green, blue));
                    }
                    catch (Exception e)
                    {
                        v.graphics.setColor(Color.white);
                    }
                }
            }
            // Filled before any object is read so every object is drawn over the background.
            v.graphics.fillRect(0, 0, width, height);
            v.ignored = 0;
            ClientGraphics g;
            int count = 0;
            // When the selection area is below the configured minimum, no objects are read at all;
            // otherwise objects are read until the query returns null.
            while (!(sel.getArea() < ConfigDB.getMinArea()))
            {
                g = q.readNextObject();
                if (g == null)
                    break;
                Hashtable layer = (Hashtable)layer_map.get(g.getLayer());
                // A layer alpha multiplies the object's alpha, keeping its sign: 0.5 times 0.8
                // gives 0.4.
                Double a = (Double)layer.get("alpha");
                if (a != null)
                    g.setAlpha((float)a.doubleValue() * g.getAlpha());
                v.setQuality((String)layer.get("quality"));
                // Fully transparent objects are skipped unless selected, but an object with a URL
                // still sets the info flag so the image reports clickable content.
                if ((g.getAlpha() == 0) && !v.isSelected(g))
                {
                    if (!g.getURL().equals(""))
                        has_info = true;
                    continue;
                }
                String color = (String)layer.get("color");
                if (color != null)
                {
                    if (color.equals("grayscale"))
                    {
                        Color gc = g.getColor();
                        // Grayscale uses the weights 0.3, 0.59 and 0.11 and scales the result to
                        // 0..1 for the float Color constructor; pure red gives 76.5, which becomes
                        // 0.3, and the clamp keeps the value in range.
                        float y = (float)(0.3 * gc.getRed() + 0.59 * gc.getGreen() + 0.11 * gc.getBlue());
                        if (y >= 255)
                            y = 1.0f;
                        else
                            y = y / 255.0f;
                        g.setColor((new Color(y, y, y)).getRGB());
                    }
                    else
                    {
                        Vector rgb = StringUtil.toVector(color);
                        int cr, cg, cb;
                        cr = Integer.parseInt((String)rgb.elementAt(0));
                        cg = Integer.parseInt((String)rgb.elementAt(1));
                        cb = Integer.parseInt((String)rgb.elementAt(2));
                        g.setColor((new Color(cr, cg, cb)).getRGB());
                        // Polygons with a layer color get a negated alpha, so drawPolygon skips
                        // the black outline while setColor still uses the absolute alpha.
                        if ((g.getAlpha() > 0) && (g instanceof ClientPolygon))
                            g.setAlpha(-1.0f * g.getAlpha());
                    }
                }
                // Dispatch checks polyline, polygon (the object class "PROXY" goes through the
                // proxy renderer), text, raster and icon in that order; any other type draws
                // nothing.
                if (g instanceof ClientPolyline)
                    v.drawPolyline((ClientPolyline)g, layer);
                else
                    if (g instanceof ClientPolygon)
                    {
                        ClientPolygon p = (ClientPolygon)g;
                        if (p.getOClass().equals("PROXY"))
                        {
                            if (v.drawProxyPolygon(sel, width, height, ips, view, layers, p))
                                has_info = true;
                        }
                        else
                            if (v.drawPolygon(p))
                                has_info = true;
                    }
                    else
                        if (g instanceof ClientText)
                            v.drawText((ClientText)g, layer);
                        else
                            if (g instanceof ClientRaster)
                                v.drawRaster((ClientRaster)g);
                            else
                                if (g instanceof ClientIcon)
                                {
                                    if (v.drawIcon((ClientIcon)g))
                                        has_info = true;
                                }
                // Counts every object that reached dispatch, whether drawn, skipped inside a draw
                // method or of an unhandled type; transparent skips are not counted. The log
                // reports it as "selected".
                count++;
            }
            // Overlays are drawn after every object so they stay on top.
            v.drawSelectionPolyline(ips);
            if (ips.get("no_annotations") != null)
                no_annotations = true;
            if (!no_annotations)
                v.drawAnnotations(ips);
            if (ips.get("meter") != null)
                v.drawMeter((String)ips.get("meter"), (String)ips.get("meter_height"));
            byte[] image = null;
            String format = null;
            Integer dpio = (Integer)ips.get("dpi");
            // The dpi defaults to 100 and is used only by the TIFF encoders; the transparency flag
            // is used only by GIF and PNG.
            int dpi = 100;
            if (dpio != null)
                dpi = dpio.intValue();
            // No format means GIF; "png", "tiff" and "geotiff" pick their encoders, GeoTIFF also
            // embedding the selection bounds; any other value falls back to GIF.
            if ((ips.get("image_format") == null))
            {
                image = RasterUtil.saveGIF(v.image, transparent);
                format = "gif";
            }
            else
            {
                // "jpg" is handled by the JPEG fallback below
                if ((ips.get("image_format").equals("jpg")))
                {
                }
                else
                {
                    if ((ips.get("image_format").equals("png")))
                    {
                        image = RasterUtil.savePNG(v.image, transparent);
                        format = "png";
                    }
                    else
                    {
                        if ((ips.get("image_format").equals("tiff")))
                        {
                            image = RasterUtil.saveTIFF(v.image, dpi);
                            format = "tif";
                        }
                        else
                        {
                            if ((ips.get("image_format").equals("geotiff")))
                            {
                                image = RasterUtil.saveGeoTIFF(v.image, sel.getMinX(), sel.getMinY(), sel.getMaxX(),
                                    sel.getMaxY(), dpi);
                                format = "tif";
                            }
                            else
                            {
                                image = RasterUtil.saveGIF(v.image, transparent);
                                format = "gif";
                            }
                        }
                    }
                }
            }
            // Runs whenever image is still null, for "jpg" or when an earlier encoder returned
            // null; quality comes from a Double "jpg_quality" or defaults to 0.75.
            if (image == null)
            {
                Double quality = (Double)ips.get("jpg_quality");
                if (quality == null)
                    image = RasterUtil.saveJPEG(v.image, 0.75f);
                else
                    image = RasterUtil.saveJPEG(v.image, (float)quality.doubleValue());
                format = "jpg";
            }
            // Last fallback when JPEG encoding also returned null.
            if (image == null)
            {
                image = RasterUtil.savePNG(v.image, transparent);
                format = "png";
            }
            // Element 0 is the bytes, which may be null, element 1 the format name and element 2
            // the info flag.
            Vector results = new Vector(3);
            results.addElement(image);
            results.addElement(format);
            results.addElement(new Boolean(has_info));
            if (image == null)
                Log.error("unable to generate " + results.elementAt(1) + " image.");
            else
                if (ConfigDB.logImageRequests())
                {
                    String vn = "";
                    if (view != null)
                        vn = (String)view.get("name");
                    Log.message("image generated: format=" + results.elementAt(1) + ", size=" + image.length +
                        ", dim=" + width + "x" + height + ", area=" + sel.getArea() + ", time=" +
                        rd((System.currentTimeMillis() - start_time) / 1000.0) + "s" + ", selected=" + count +
                        ", ignored=" + v.ignored + ", files=" + q.getIndexes().size() + ", memory=" +
                        rd((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() - start_memory) /
                        1024.0 / 1024.0) + "mb" + ", view=" + vn + ", params=" + sel.getParams() + ", ips=" + ips +
                        ".");
                }
            q = null;
            // The view is closed only after encoding, since the encoders read from its image.
            v.close();
            v = null;
            image = null;
            return results;
        }
        catch (Exception e)
        {
            // Any exception, including casts of layer values, parse errors and a missing layer, is
            // logged and yields null instead of a partial result.
            Log.error("unable to generate image width/height=" + width + "/" + height, e);
            return null;
        }
    }
}
