/*
 * Plugs the map service into the application server. init stores the server in the static app
 * field that ConfigDB reads, installs the MAP logger and registers for HTTP POST under the GeoMap
 * service. It then checks directories and initializes views and the master index. execute sends
 * each request, by its port, to a new image or vector handler.
 */
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;

import java.io.File;

//  Description:  The GeoMapServer MODULE implements the GeoMap web service.

public class GeoMapServer implements RequestServer
   {

   public static final String ModuleName    = "GeoMapServer";
   public static final String ModuleVersion = "1.7b";
   public static final String APPLI	    = "GeoMapServer "+ModuleVersion;

   public static final String GeoMapService = "GeoMap";
   public static final String ImagePort     = "Image";
   public static final String VectorPort    = "Vector";

   public static AppServer app;

   /**
    * Order matters: app must be set before ConfigDB or initialize read options, and the logger
    * before anything logs.
    */
   public void init(AppServer app)
	{
	GeoMapServer.app = app;
	Log.setLogger(app.getLogger("MAP"));
	ConfigDB.initialize();
	app.registerHttpPOSTServer(this, GeoMapServer.GeoMapService);
	initialize();
	}

   public void terminate()
	{
	}
	
   public String getName()
        {
        return GeoMapServer.ModuleName;
        }
 
   public String getVersion()
        {
        return GeoMapServer.ModuleVersion;
        }
 
   public int getLoadOrder()
	{
	return 2;
	}
 
   /**
    * A fresh handler serves each request; any port other than Image or Vector is answered with an
    * interface error.
    */
   public void execute(Request r)
	{
	if (r.getPort().equals(GeoMapServer.ImagePort))
	   new ImageImpl().execute(r);
	else if (r.getPort().equals(GeoMapServer.VectorPort))
	   new VectorImpl().execute(r);
	else r.setError(INTERFACE_ERROR, "unknown service "+r.getService());
	}


   private static void testDirectory(String dir, String message)
      {
      if (dir == null)
	 {
	 Log.syserr(message+" is null");
	 SysUtil.exit();
	 }

      File f = new File(dir);
      if (!f.isDirectory())
	 {
	 Log.syserr("directory "+dir+" not found.");
	 SysUtil.exit();
	 }

      if (!ConfigDB.readOnly())
	 {
	 if (!f.canWrite())
	    {
	    Log.error("directory "+dir+" is write protected");
	    SysUtil.exit();
	    }
	 }

      Log.message(message+" is "+dir);
      }


   /**
    * A missing directory is created with mkdir, one level only. SysUtil.exit is called when dir is
    * null, when it cannot be created, or, outside read-only mode, when it is not writable.
    */
   private static void testDirectory2(String dir, String message)
      {
      if (dir == null)
	 {
	 Log.syserr(message+" is null");
	 SysUtil.exit();
	 }

      File f = new File(dir);
      if (!f.exists())
	 {
	 if (f.mkdir())
	    {
	    Log.message("directory "+dir+" created.");
	    }
	 else
	    {
	    Log.syserr("unable to create directory "+dir+".");
	    SysUtil.exit();
	    }
	 }

      if (!ConfigDB.readOnly())
	 {
	 if (!f.canWrite())
	    {
	    Log.error("directory "+dir+" is write protected");
	    SysUtil.exit();
	    }
	 }

      Log.message(message+" is "+dir);
      }


   private static void testEnvironment()
      {
      Log.incNestLevel();
      GeoMapServer.testDirectory2(ConfigDB.getTempDir(),	"TEMP_DIR");
      GeoMapServer.testDirectory2(ConfigDB.getLayersDir(),	"LAYERS_DIR");
      Log.decNestLevel();
      }


   /**
    * Exceptions from the checks or from GraphicView and MasterIndex setup are logged, not
    * rethrown, so init still finishes.
    */
   public static void initialize()
      {
      try
	 {
	 Log.message("testing environment ...");
	 GeoMapServer.testEnvironment();
	 GraphicView.initialize();
	 MasterIndex.initialize();
	 }
      catch (Exception e)
	 {
	 Log.syserr(e.toString());
	 }
      }


   }
