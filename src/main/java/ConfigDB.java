/*
 * Reads this module's settings through the shared AppServer held in GeoMapServer.app, so these
 * methods work only after GeoMapServer.init has set that field. Each getter looks up one option
 * and turns a missing or unparsable value into a fixed default. Directory getters join the
 * application's base directories with fixed subpaths.
 */
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

//  Description:  ConfigDB class gives access to the GeoMapServer options.

public class ConfigDB
   {

   /**
    * Does nothing, yet GeoMapServer.init calls it before any option is read.
    */
   public static void initialize()	{}

   public static String getOption(String option)
      {
      return GeoMapServer.app.getOption(GeoMapServer.ModuleName, option);
      }

   public static String getOptionNVL(String option, String nvl)
      {
      return GeoMapServer.app.getOptionNVL(GeoMapServer.ModuleName, option, nvl);
      }

   public static Hashtable getOptions()
      {
      return GeoMapServer.app.getOptions(GeoMapServer.ModuleName);
      }

   public static void setOption(String option, String value)
      {
      GeoMapServer.app.setOption(GeoMapServer.ModuleName, option, value);
      }



   public static String getHostURL() // host.port
     {
     String url = ConfigDB.getOption("HOST_URL");
     if (url != null) return url;
     return "http://"+ConfigDB.getHost()+":"+ConfigDB.getHTTPPort();
     }


   /**
    * Falls back to the machine's own host name when HOST is unset, and to localhost when that name
    * cannot be resolved.
    */
   public static String getHost()
     {
     String host = ConfigDB.getOption("HOST");
     try { if (host == null) host = InetAddress.getLocalHost().getHostName(); }
     catch (UnknownHostException e) { host = "localhost"; }
     return host;
     }

   /**
    * Only the exact value ON after trimming enables read-only mode; "on" or a missing option mean
    * false.
    */
   public static boolean readOnly()
     {
     String value = ConfigDB.getOption("READ_ONLY");
     if (value == null) return false;
     return value.trim().equals("ON");
     }

   public static String getSystemDir()
     {
     return GeoMapServer.app.getSystemDir();
     }

   public static String getUserDir()
     {
     return GeoMapServer.app.getUserDir();
     }

   public static String getDataDir()
     {
     return GeoMapServer.app.getDataDir();
     }


   public static String getPoolDir()
      {
      return GeoMapServer.app.getDataDir()+ "/pool";
      }

   public static String getTempDir()
      {
      return GeoMapServer.app.getTempDir();
      }


   public static String getServerLogDir()
     {
     return GeoMapServer.app.getDataDir()+"/logs/serverlogs";
     }



   /**
    * A set BIN_DIR replaces the default bin folder under the system directory.
    */
   public static String getBinDir()
      {
      String temp_dir = getOption("BIN_DIR");
      if (temp_dir == null) return getSystemDir()+"/bin";
      else		    return temp_dir;
      }


   public static String getLayersDir()
      {
      String s = getOption("LAYERS_DIR");
      if (s == null) return getDataDir()+"/layers";
      else	     return s;
      }


   public static String getViewsDir()
      {
      return getUserDir()+"/views";
      }

   public static String getDebug()
      {
      String debug = getOption("DEBUG");
      if (debug == null) return "OFF";
      else return debug;
      }


   /**
    * Compared without trimming or case folding, so only exactly ON turns logging on.
    */
   public static boolean logImageRequests()
      {
      String log = ConfigDB.getOptionNVL("LOG_IMAGE_REQUESTS", "OFF");
      if (log.equals("ON")) 	return true;
      else		  	return false;
      }


   /**
    * On by default; only OFF, in any case and with surrounding spaces ignored, turns it off.
    * drawExtents follows the same rule.
    */
   public static boolean drawCoordinates()
      {
      String value = getOption("DRAW_COORDINATES");
      if (value == null) return true;
      if (value.toUpperCase().trim().equals("OFF")) return false;
      else return true;
      }


   public static boolean drawExtents()
      {
      String value = getOption("DRAW_EXTENTS");
      if (value == null) return true;
      if (value.toUpperCase().trim().equals("OFF")) return false;
      else return true;
      }


   /**
    * On when the option is missing, but once it is set, anything other than ON (case-insensitive,
    * trimmed) turns the scale off, e.g. YES gives false.
    */
   public static boolean drawScale()
      {
      String value = getOption("DRAW_SCALE");
      if (value == null) return true;
      if (value.toUpperCase().trim().equals("ON")) return true;
      else return false;
      }


   public static String getUserUnits()
      {
      String w = getOption("USER_UNITS");
      if (w == null) return "m";
      else return w;
      }


   public static String getDrawUnits()
      {
      String w = getOption("DRAW_UNITS");
      if (w == null) return "";
      else return w;
      }


   public static String getWatermark()
      {
      String w = getOption("WATERMARK");
      if (w == null) return "";
      else return w;
      }

   public static String getWatermark2()
      {
      String w = getOption("WATERMARK2");
      if (w == null) return "";
      else return w;
      }

   public static String getHighlightColor()
      {
      return getOption("HIGHLIGHT_COLOR");
      }

   /**
    * Returns an empty Vector rather than null when STAT_LAYERS is unset.
    */
   public static Vector getStatLayers()
      {
      String stat_layers = getOption("STAT_LAYERS");
      if (stat_layers != null)
        return StringUtil.toVector(stat_layers);
      return new Vector(0);
      }

   /**
    * HTTP_PORT takes precedence over PORT. With neither set, or with a non-numeric value (which is
    * logged), the port is 3501.
    */
   private static int getHTTPPort()
      {
      String ports = ConfigDB.getOption("HTTP_PORT");
      if (ports == null) ports = getOption("PORT");
      if (ports == null) return 3501;
      try { return Integer.parseInt(ports); } 
      catch (NumberFormatException e) 
	     {
	     Log.syserr("invalid port "+ports);
	     return 3501;
	     }
      }

   /**
    * Defaults to 4 when INDEX_THREADS is missing or not an integer; any parsed integer, including
    * 0 or a negative one, is returned as it is.
    */
   public static int getIndexThreads()
      {
      String lt = ConfigDB.getOption("INDEX_THREADS");
      if (lt == null) return 4;
      try { return Integer.parseInt(lt); }
      catch (NumberFormatException e) { return 4; }
      }

   /**
    * Only ON after trimming enables fast boot, which AddLayerWorker passes negated to Index.mount.
    */
   public static boolean getFastBoot()
      {
      String value = ConfigDB.getOption("FAST_BOOT");
      if (value == null) return false;
      return value.trim().equals("ON");
      }

   /**
    * 0.001 is the default both when MIN_AREA is missing and when it cannot be parsed; invalid text
    * is logged.
    */
   public static double getMinArea()
      {
      String areas = ConfigDB.getOptionNVL("MIN_AREA", "0.001");
      try 	{ return Double.parseDouble(areas); } 
      catch (NumberFormatException e) 
          {
	  Log.syserr("invalid MIN_AREA "+areas);
	  return 0.001;
	  }
      }

   /**
    * Defaults to 400000 when MAX_OBJECTS is missing or not an integer.
    */
   public static int getMaxObjects()
      {
      String mo = ConfigDB.getOption("MAX_OBJECTS");
      if (mo == null) return 400000;
      try { return Integer.parseInt(mo); }
      catch (NumberFormatException e) { return 400000; }
      }

   }
