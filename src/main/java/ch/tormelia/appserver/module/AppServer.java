package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.Logger;
import ch.tormelia.util.Map;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface of AppServer-Core accessible and usable by Modules.
 * <p/>
 * Defines all the access methods. Any Module interracts with the
 * Core only through this interface.
 */

public interface AppServer {
    /**
     * Get a given option from the configuration file or the
     * AppServer options database.
     *
     * @param group is the option section in the config file
     * @param name  is the name of the option to get
     * @return the value of the option
     */
    String getOption(String group, String name);

    /**
     * Sets the value of a given option in the configuration file or the
     * AppServer options database.
     *
     * @param group is the option section in the config file
     * @param name  is the name of the option to set
     * @param value the value of the option to set
     */

    void setOption(String group, String name, String value);

    /**
     * Sets the value of options
     *
     * @param options hashtable
     */

    void setOptions(Hashtable options);

    /**
     * Get a given option from the configuration file or the
     * AppServer options database, given a default value if the option
     * does not exist.
     *
     * @param group is the option section in the config file
     * @param name  is the name of the option to get
     * @param dflt  default value to return if no option exists
     * @return the value of the option
     */
    String getOptionNVL(String group, String name, String dflt);

    /**
     * Returns a Hashtable of all options across usual sections
     *
     * @return Hashtable of options
     */

    Hashtable getOptions();

    /**
     * Returns a Hashtable of all options across specified section
     *
     * @param section the option section
     * @return Hashtable of options
     */

    Hashtable getOptions(String section);

    /**
     * Return the path to the temporary directory path
     *
     * @return path to the temporary directory
     */

    String getTempDir();

    /**
     * Return the path to the data directory path
     *
     * @return path to the data directory
     */

    String getDataDir();

    /**
     * Return the path to the user directory path
     *
     * @return path to the user directory
     */

    String getUserDir();

    /**
     * Return the path to the system directory path
     *
     * @return path to the system directory
     */

    String getSystemDir();

    /**
     * Return the path to the builtin modules dir
     *
     * @return path to the builtin dir
     */

    String getBinDir();

    /**
     * Return the path to the package root
     *
     * @return path to package root
     */

    String getRootDir();

    /**
     * Return the qualified host name of this machine
     *
     * @return qualified host name
     */

    String getHost();

    /**
     * Get an instance of Logger, with given name
     *
     * @param name logger id name
     * @return logger instance
     */
    Logger getLogger(String name);

    /**
     * Send an email from AppServer using internal SMTP feature
     *
     * @param adr     list of adresses to send email to
     * @param subject text line of mail subject
     * @param message text of mail message
     * @return success
     */
    boolean sendEMail(String adr, String subject, String message);

    /**
     * Send an email from AppServer using internal SMTP feature
     *
     * @param adr     list of adresses to send email to
     * @param subject text line of mail subject
     * @param message text of mail message
     * @param file    attachments if needed (name,filename)
     * @return success
     */
    boolean sendEMail(String adr, String subject, String message, Vector file);

    /**
     * Get the URL for the named webserver. Generally used to get the
     * URL for static resources (html,css,images,...).
     *
     * @param name name of the server for which the url must be returned
     * @return the url of the webserver
     */
    String getServerURLByName(String name);

    /**
     * Get the name for the given url for the server .
     * Generally used to get the
     * name for the url given.
     *
     * @param url the server url which to get name
     * @return the name of the server
     */
    String getServerNameByURL(String url);

    /**
     * Get the real path made from the URL for static resources (html,css,images,...)
     *
     * @param url the server url which to resource path, direct URL or named
     * @param resource path or url of the resource relative to named url
     * @return the real path of the resource on local file system
     */
    String getMappedPathByURL(String url, String resource);

    /**
     * get the applications name
     *
     * @return the name of the appliaction according to naming scheme
     */
    String getAppliName();

    /**
     * get a list of installed modules and version stamps
     *
     * @return Hashtable of versions
     */
    Hashtable getModuleVersions();

    /**
     * get the log backlog as a list of <severity,message> tuples
     *
     * @return backlog Vector
     */
    Vector getLogTail();

    /**
     * Registers an alias (first argument) for an actual path (second argunent)
     * used by getMappedPathByURL to retrieve real path from URL
     *
     * @param resource path or url of the resource relative to named url
     * @param path of the resource on local file system
     */
    void registerUrl(String resource, String path);

    /**
     * Unregisters an alias mapping used by getMappedPathByURL
     *
     * @param resource path or url of the resource relative to named url
     */
    void unregisterUrl(String resource);

    /**
     * Stores this statistics item. This call inmmediately records an event
     * of given resource for given identifier pair (Identifier, Name).
     *
     * @param identifier the statistics category identifier
     * @param key name for this particular measurement
     * @param value string value representing the measurement result
     */

    public void logStatistics(String identifier, String key, String value);

    /**
     * Set a monitor value identified by given key to given string
     *
     * @param key the key for the value
     * @param value the value to remember
     */

    public void setMonitorValue(String key, String value);

    /**
     * Retrieve a monitor string value associated to given key
     *
     * @param key the key for the value
     * @return remembered string value or empty string
     */

    public String getMonitorValue(String key);

    /**
     * Retrieve a monitor value list.
     *
     * @return remembered Map
     */

    public ch.tormelia.util.Map getMonitorValues();

    /**
     * Returns the server info for given service at given url
     *
     * @param service the server name
     * @param url the port which is registered
     * @param timeout the garantied timeout for this service
     * @return internal server info Hashtable or null
     */

    public Hashtable getService(String service, String url, long timeout);

    /**
     * Selects a free server from registry for given service
     *
     * @param service the service category identifier
     * @param timeout the timeout for servers's availability
     * @return IP adress of a free server for desired service or null
     */

    public String getFreeServer(String service, long timeout);

    /**
     * Selects a free server from registry for given service
     * and grants it for use
     *
     * @param service the service category identifier
     * @param timeout the timeout for servers's availability
     * @return IP adress of a free server for desired service or null
     */

    public String grantFreeServer(String service, long timeout);

    /**
     * Revokes a server for given service
     *
     * @param service the service category identifier
     * @param server the IP name adress
     */

    public void revokeServer(String service, String server);

    /**
     * Returns the servers for given service
     *
     * @param service the service category identifier
     */

    public Vector getServers(String service);

    /**
     * Registers this Request Server to respond to given name ot Url
     *
     * @param reqServer the Request Server
     * @param control the name or Url serviced
     */

    public void registerHttpPOSTServer(RequestServer reqServer, String control);

    /**
     * Registers this Request Server to respond to given name ot Url
     *
     * @param reqServer the Request Server
     * @param control the name or Url serviced
     */

    public void registerHttpGETServer(RequestServer reqServer, String control);

}
