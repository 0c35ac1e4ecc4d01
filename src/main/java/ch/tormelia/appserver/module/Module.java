package ch.tormelia.appserver.module;

/**
 * AppServer Module interface.
 * Every module must implement this interface to be loaded and used
 * by current server. This is an interface for module initialization.
 */

public interface Module {

    /**
     * Initializes the Module with the server core.
     *
     * @param hub the server core
     */

    public void init(AppServer hub);

    /**
     * Allocates Module name.
     *
     * @return service name.
     */

    public String getName();

    /**
     * Allocates Module version.
     *
     * @return service version.
     */

    public String getVersion();

    /**
     * Allocates Module load priority.
     *
     * @return service load order.
     */

    public int getLoadOrder();

    /**
     * Terminates properly the service.
     * Module must return properly after a limited amount of time
     * and give away ressources.
     */

    public void terminate();
}
