// Stand-in for the raster service behind ClientSession, which isn't here: a
// plain module, loaded by the host from its config. It registers for the
// service named by its option SERVICE (the model of the raster objects it
// serves) and, on port "Client", function 1, draws an image of the asked size
// for the asked extent, the grid cells of the asked size as a checkerboard,
// and answers the path of that image.

import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import javax.imageio.ImageIO;

public class RasterServer implements RequestServer
   {

   // colours of the even and of the odd grid cells
   public static final int EVEN_CELL = 0x404040;
   public static final int ODD_CELL  = 0xC0C0C0;

   private AppServer app;

   public void init(AppServer app)
	{
	this.app = app;
	app.registerHttpPOSTServer(this, app.getOptionNVL("RasterServer", "SERVICE", "Raster"));
	}

   public void terminate()	{}

   public String getName()	{ return "RasterServer"; }

   public String getVersion()	{ return "stand-in"; }

   public int getLoadOrder()	{ return 1; }

   public void execute(Request r)
	{
	if (!r.getPort().equals("Client") || r.getRequestId() != 1)
	   {
	   r.setError(INTERFACE_ERROR, "unknown function "+r.getPort()+"("+r.getRequestId()+")");
	   return;
	   }
	Vector a = r.getArguments();
	int gsize	= ((Integer) a.elementAt(2)).intValue();
	int width	= ((Integer) a.elementAt(3)).intValue();
	int height	= ((Integer) a.elementAt(4)).intValue();
	double minX	= ((Double) a.elementAt(5)).doubleValue();
	double minY	= ((Double) a.elementAt(6)).doubleValue();
	double maxX	= ((Double) a.elementAt(7)).doubleValue();
	double maxY	= ((Double) a.elementAt(8)).doubleValue();
	BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	for (int px = 0; px < width; px++)
	   for (int py = 0; py < height; py++)
	      {
	      double x = minX + (px + 0.5) * (maxX - minX) / width;
	      double y = maxY - (py + 0.5) * (maxY - minY) / height;
	      long cell = (long) Math.floor(x / gsize) + (long) Math.floor(y / gsize);
	      image.setRGB(px, py, cell % 2 == 0 ? EVEN_CELL : ODD_CELL);
	      }
	try
	   {
	   File f = File.createTempFile("raster_"+a.elementAt(0)+"_", ".png", new File(app.getTempDir()));
	   ImageIO.write(image, "png", f);
	   Vector results = new Vector(1);
	   results.addElement(f.getPath());
	   r.setResults(results);
	   }
	catch (IOException e)
	   {
	   r.setError(SERVER_ERROR, e.toString());
	   }
	}

   }
