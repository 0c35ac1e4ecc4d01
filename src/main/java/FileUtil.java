/*
 * Static helpers for paths and files: resolving a path against the user and then the system
 * directory, making unique temp directories, reading and writing lines, and recursive deletion.
 * The shared Random feeds createTempDir, which is synchronized so only one caller at a time picks
 * and creates a name.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

//  Description:  The FileUtil class provides methods for accessing files.

public class FileUtil
   {

   static Random r;


   static
      {
      r = new Random();
      }


   /**
    * A path that already names a file is returned unchanged. Otherwise one leading slash is
    * stripped and the user directory, then the system directory, are tried; e.g. /maps/a.xml
    * checks userDir/maps/a.xml. If nothing matches, the original path comes back.
    */
   public static String expandPath(String path)
      {
      if (FileUtil.fileExists(path)) return path;
      String pp = null;
      if (path.startsWith("/")) pp = path.substring(1); else pp = path;
      String p = ConfigDB.getUserDir()+"/"+pp;
      if (FileUtil.fileExists(p)) return p;
      p = ConfigDB.getSystemDir()+"/"+pp;
      if (FileUtil.fileExists(p)) return p;
      return path;
      }


   /**
    * Loops until mkdir succeeds on a directory under the temp directory named by a non-negative
    * random long; negative draws and existing names are skipped.
    */
   public synchronized static String createTempDir()
      {
      String temp_dir;

      while (true)
	 {
	 long rnum = r.nextLong();
	 if (rnum < 0) continue;
	 temp_dir = ConfigDB.getTempDir()+"/"+rnum;
	 File f 	= new File(temp_dir);
	 if (f.exists()) continue;
	 if (f.mkdir()) return temp_dir;
	 }
      }


   public static Date getDate(String fname)
      {
      File f 		= new File(fname);
      if (!f.exists()) return null;
      return new Date(f.lastModified());
      }


   /**
    * Day, month and year joined by dots without padding, with Date's zero-based month and
    * 1900-based year corrected; a missing file gives an empty string.
    */
   public static String getDateString(String fname)
      {
      Date d = FileUtil.getDate(fname);
      if (d == null) return "";
      return ""+d.getDate()+"."+(1+d.getMonth())+"."+(1900+d.getYear());
      }


   /**
    * True only for an existing regular file; a directory of that name gives false.
    */
   public static boolean fileExists(String fname)
      {
      File f 	= new File(fname);
      boolean e = f.exists();
      boolean t = f.isFile();
      return e && t;
      }

   public static boolean directoryExists(String fname)
      {
      File f 	= new File(fname);
      boolean e = f.exists();
      boolean d = f.isDirectory();
      return e && d;
      }

   public static boolean rename(String input, String output)
      {
      File f1 	= new File(input);
      File f2 	= new File(output);
      return f1.renameTo(f2);
      }


   /**
    * Deletes any existing target, then retries once a second until the rename succeeds, so the
    * call blocks until the source can be moved.
    */
   public static void renameFTP(String input, String output)
      {
      File f 	= new File(input);
      File fr 	= new File(output);
      while (true)
	 {
	 if (fr.exists()) fr.delete();
	 if (f.renameTo(fr)) break;
	 try { Thread.sleep(1000); } catch (Exception e) {}
	 }
      }


   /**
    * A missing file counts as already deleted; a directory is not removed and is logged as a
    * failure.
    */
   public static boolean deleteFile(String fname)
      {
      File f = new File(fname);
      if (!f.exists()) return true;
      if (f.isFile()) return f.delete();
      Log.syserr("unable to delete file "+fname);
      return false;
      }


   public static boolean createFile(String fname)
      {
      try
	 {
     FileOutputStream f = new FileOutputStream(fname);
	 f.close();
	 return true;
	 }
      catch (Exception e) { return false; }
      }


   /**
    * Opens in append mode and adds the line with CRLF, encoded with the platform charset; any
    * exception gives false.
    */
   public static boolean appendLine(String fname, String line)
      {
      try (FileOutputStream o = new FileOutputStream(fname, true))
	 {
	 o.write((line+"\r\n").getBytes());
	 o.flush();
	 return true;
	 }
      catch (Exception e) { return false; }
      }


  public static boolean createDirectory(String dname)
      {
      File dir = new File(dname);
      return dir.mkdir();
      }


  /**
   * Children go first, depth first, and the result reflects only the final delete of the directory
   * itself.
   */
  public static boolean deleteDirectory(String dname)
      {
      File dir = new File(dname);
      if (!dir.exists()) return true;
      if (!dir.isDirectory()) { Log.error("unable to delete directory "+dname); return false; }
      // dir existent
      String files[] = dir.list();
      for (int i=0; i<files.length; i++)
	 {
	 String fname = dname+"/"+files[i];
	 File f2 = new File(fname);
	 if (f2.isDirectory()) deleteDirectory(fname);
	 else deleteFile(fname);
	 }
      return dir.delete();
      }


   /**
    * Last path element without its final extension, lowercased, e.g. /a/Roads.Main.geo gives
    * roads.main; getFileName2 keeps the case.
    */
   public static String getFileName(String fname)
      {
      File   f 		= new File(fname);
      String name 	= f.getName();
      int   index 	= name.lastIndexOf(".");
      if (index < 0) return name.toLowerCase();
      return name.substring(0, index).toLowerCase();
      }


   public static String getFileName2(String fname)
      {
      File   f 		= new File(fname);
      String name 	= f.getName();
      int   index 	= name.lastIndexOf(".");
      if (index < 0) return name;
      return name.substring(0, index);
      }


   public static String getExtension(String fname)
      {
      File   f 		= new File(fname);
      String name 	= f.getName();
      int   index 	= name.lastIndexOf(".");
      if (index < 0) return "";
      return name.substring(index+1).toLowerCase();
      }


   /**
    * Empties the temp directory, including subdirectories, but keeps the directory itself.
    */
   public static void deleteTempFiles()
      {
      String   tempDir 	= ConfigDB.getTempDir();
      File     temp 	= new File(tempDir);
      if (!temp.isDirectory()) 
	 { Log.syserr("directory "+tempDir+" does not exist"); return; }
      String   tempfiles[] = temp.list();
      for (int i=0; i<tempfiles.length; i++)
	if (new File(tempDir+"/"+tempfiles[i]).isDirectory()) FileUtil.deleteDirectory(tempDir+"/"+tempfiles[i]);
	else FileUtil.deleteFile(tempDir+"/"+tempfiles[i]);
      }


   /**
    * Runs cp.exe from the bin directory and returns what SysUtil.execSync reports, logging a
    * failure.
    */
   public static boolean copyFile(String input, String output)
      {
      Log.debug("copy "+input+" "+output);
      String command[] = { ConfigDB.getBinDir()+"/cp.exe", "-p", input, output };
      if (SysUtil.execSync(command)) return true;
      Log.error("unable to copy "+input+" "+output);
      return false;
      }


  /**
   * Each byte is cast to a char up to a newline, which is dropped, while a carriage return before
   * it stays. Null means end of stream with nothing read, or a read error.
   */
  public static String readln(FileInputStream f)
     {
     try
	{
	int i;
	StringBuffer buffer = new StringBuffer(255);
	int ch = 0;
	for (i=0; true; i++)
	   {
	   ch = f.read();
	   if (ch < 0) { if (i > 0) break; else return null; }
	   if (ch == '\n') break;
	   buffer.append((char) ch);
	   }
	return buffer.toString();
	}
     catch (IOException e) { return null; }
     }


   }
