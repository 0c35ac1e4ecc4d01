import ch.tormelia.appserver.core.AppServerCore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

// Test helper: the host stand-in with the module and the raster service stand-in
// (service "Ortho"), on a free loopback port, with a folder of its own.
class TestHost {
  final File dir;
  final File data;
  final String url;

  TestHost() throws IOException {
    // The folder is made under target and is not deleted afterwards.
    dir = Files.createTempDirectory(new File("target").toPath(), "geomap").toFile();
    data = new File(dir, "data");
    // Binding port 0 gives a free port. The socket is closed again so the host can bind it.
    try (ServerSocket s = new ServerSocket(0)) { url = "http://127.0.0.1:" + s.getLocalPort(); }
  }

  // the config, with further options as "group.NAME=value"
  String config(String... options) throws IOException {
    File config = new File(dir, "appserver.properties");
    try (FileWriter w = new FileWriter(config)) {
      w.write("AppServer.PORT=" + url.substring(url.lastIndexOf(':') + 1) + "\n"
          + "AppServer.TEMP_DIR=" + new File(dir, "temp") + "\n"
          + "AppServer.DATA_DIR=" + data + "\n"
          + "AppServer.USER_DIR=" + new File(dir, "user") + "\n"
          + "AppServer.SYSTEM_DIR=" + new File("stubs").getAbsolutePath() + "\n"
          + "AppServer.MODULES=RasterServer,GeoMapServer\n"
          + "GeoMapServer.HOST_URL=" + url + "\n"
          + "RasterServer.SERVICE=Ortho\n");
      // Options come after the defaults.
      for (String o : options) w.write(o + "\n");
    }
    return config.getPath();
  }

  AppServerCore start(String... options) throws Exception {
    return new AppServerCore(config(options));
  }

  // a host in a JVM of its own, as a second GeoMap server; ready when it listens
  Process startInOwnJvm() throws Exception {
    // Headless, so images can be drawn without a display, and with this JVM's class path.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
        "-cp", System.getProperty("java.class.path"), AppServerCore.class.getName(), config()).inheritIO().start();
    int port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    // Up to 300 tries of 100 ms, so about 30 seconds.
    for (int i = 0; i < 300; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) { return p; }
      catch (IOException e) { Thread.sleep(100); }
    }
    p.destroy();
    throw new IOException("second server did not start");
  }
}
