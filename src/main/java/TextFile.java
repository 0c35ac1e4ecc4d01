/*
 * Line-based text file helpers that report failure as null or false instead of exceptions: readln
 * returns one line per call until null, and writeln appends CRLF.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class TextFile {
  private static String eliminateNewLine(String s) {
    if (s==null) return s;
    // Strips trailing newlines, then trailing carriage returns, so a line read up to "\n" loses
    // the "\r" of a CRLF ending.
    int i=s.length();
    while (i>0 && s.charAt(i-1)=='\n') i--;
    while (i>0 && s.charAt(i-1)=='\r') i--;
    return s.substring(0,i);
  }

  public static FileInputStream open(String fname) {
    File fin=new File(fname);
    if (!fin.canRead()) return null;
    try {
      return new FileInputStream(fin);
    } catch (Exception e) {
      return null;
    }
  }

  public static String readln(FileInputStream f) {
    try {
      StringBuffer buffer=new StringBuffer(2048);
      int ch=0;
      for (;;) {
        // Each byte is cast straight to a char, so multi-byte encodings are not decoded.
        ch=f.read();
        if (ch<0) {
       // A last line without a newline is still returned; null means end of file or an
       // IOException, since an empty line in the middle yields "".
       if (buffer.length()>0) return eliminateNewLine(buffer.toString());
       else return null;
        }
        if (ch=='\n') return eliminateNewLine(buffer.toString());
        else buffer.append((char)ch);
      }
    } catch (IOException e) {
      return null;
    }
  }

  public static FileOutputStream create(String fname) {
    try {
      return new FileOutputStream(fname);
    } catch (Exception e) {
      return null;
    }
  }

  // false where the line could not be written
  public static boolean writeln(FileOutputStream f, String buffer) {
    try {
      // Lines end with CRLF and are encoded in the platform default charset.
      f.write((buffer + "\r\n").getBytes());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static void close(FileInputStream f) {
    try {
      f.close();
    } catch (Exception e) {}
  }

  public static void close(FileOutputStream f) {
    try {
      f.close();
    } catch (Exception e) {}
  }
}
