// Stand-in for the AppServer core, the application server that hosts the
// modules: the maker's, which can't be had. It does the host's part and no
// more: it reads a config file of options per group ("group.NAME=value"),
// creates its directories, creates each module named in AppServer.MODULES and
// calls its init, and serves HTTP POST on loopback, handing each request for
// /<service> to the server registered for it, several at once. Members that
// the modules don't call answer null or false.
package ch.tormelia.appserver.core;

import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Module;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.Logger;
import ch.tormelia.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;

public class AppServerCore implements AppServer {

    private static final String GROUP = "AppServer";

    private Properties options = new Properties();
    private Hashtable postServers = new Hashtable();
    private Logger logger = new Logger("APP");

    public static void main(String[] args) throws Exception {
        new AppServerCore(args[0]);
    }

    public AppServerCore(String config) throws Exception {
        FileInputStream in = new FileInputStream(config);
        options.load(in);
        in.close();
        String[] dirs = {getTempDir(), getDataDir(), getUserDir(), getSystemDir()};
        for (int i = 0; i < dirs.length; i++) new File(dirs[i]).mkdirs();
        String[] modules = getOptionNVL(GROUP, "MODULES", "").split(",");
        for (int i = 0; i < modules.length; i++) {
            if (modules[i].trim().equals("")) continue;
            Module m = (Module) Class.forName(modules[i].trim()).getDeclaredConstructor().newInstance();
            m.init(this);
            logger.message("module " + m.getName() + " " + m.getVersion() + " loaded.");
        }
        int port = Integer.parseInt(getOptionNVL(GROUP, "PORT", "3501"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        logger.message("listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        String service = ex.getRequestURI().getPath().substring(1);
        RequestServer server = (RequestServer) postServers.get(service);
        if (server == null || !ex.getRequestMethod().equals("POST")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        Request r = new Request();
        r.setService(service);
        r.setEnv(new Hashtable());
        try {
            r.parseInput(ex.getRequestBody());
            server.execute(r);
        } catch (RuntimeException e) {
            logger.error(service + ": " + e);
            r.setError(Request.SERVER_ERROR, e.toString());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.marshalOutput(out);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, out.size());
        ex.getResponseBody().write(out.toByteArray());
        ex.close();
    }

    // options

    public String getOption(String group, String name) {
        return options.getProperty(group + "." + name);
    }

    public void setOption(String group, String name, String value) {
        options.setProperty(group + "." + name, value);
    }

    public void setOptions(Hashtable options) {
        this.options.putAll(options);
    }

    public String getOptionNVL(String group, String name, String dflt) {
        return options.getProperty(group + "." + name, dflt);
    }

    public Hashtable getOptions() {
        return new Hashtable(options);
    }

    public Hashtable getOptions(String section) {
        Hashtable h = new Hashtable();
        for (Enumeration e = options.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith(section + ".")) h.put(key.substring(section.length() + 1), options.getProperty(key));
        }
        return h;
    }

    // directories, relative ones from the working directory

    private String getDir(String name, String dflt) {
        return new File(getOptionNVL(GROUP, name, dflt)).getAbsolutePath();
    }

    public String getTempDir() {
        return getDir("TEMP_DIR", "data/temp");
    }

    public String getDataDir() {
        return getDir("DATA_DIR", "data");
    }

    public String getUserDir() {
        return getDir("USER_DIR", "data/user");
    }

    public String getSystemDir() {
        return getDir("SYSTEM_DIR", "stubs");
    }

    public String getBinDir() {
        return null;
    }

    public String getRootDir() {
        return null;
    }

    public String getHost() {
        return InetAddress.getLoopbackAddress().getHostName();
    }

    public Logger getLogger(String name) {
        return new Logger(name);
    }

    public void logStatistics(String identifier, String key, String value) {
        new Logger("STAT").message(identifier + " " + key + " " + value);
    }

    public void registerHttpPOSTServer(RequestServer reqServer, String control) {
        postServers.put(control, reqServer);
    }

    // not called by the modules

    public boolean sendEMail(String adr, String subject, String message) {
        return false;
    }

    public boolean sendEMail(String adr, String subject, String message, Vector file) {
        return false;
    }

    public String getServerURLByName(String name) {
        return null;
    }

    public String getServerNameByURL(String url) {
        return null;
    }

    public String getMappedPathByURL(String url, String resource) {
        return null;
    }

    public String getAppliName() {
        return null;
    }

    public Hashtable getModuleVersions() {
        return null;
    }

    public Vector getLogTail() {
        return null;
    }

    public void registerUrl(String resource, String path) {
    }

    public void unregisterUrl(String resource) {
    }

    public void setMonitorValue(String key, String value) {
    }

    public String getMonitorValue(String key) {
        return null;
    }

    public Map getMonitorValues() {
        return null;
    }

    public Hashtable getService(String service, String url, long timeout) {
        return null;
    }

    public String getFreeServer(String service, long timeout) {
        return null;
    }

    public String grantFreeServer(String service, long timeout) {
        return null;
    }

    public void revokeServer(String service, String server) {
    }

    public Vector getServers(String service) {
        return null;
    }

    public void registerHttpGETServer(RequestServer reqServer, String control) {
    }
}
