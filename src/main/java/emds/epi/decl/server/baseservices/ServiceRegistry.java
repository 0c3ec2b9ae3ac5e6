package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services of the server by name, such as "EventEngine" and "IdentityService". The server's
 * start registers them; the adapters look them up.
 */
public class ServiceRegistry {
    private static Map<String, Object> services = new ConcurrentHashMap<String, Object>();

    /**
     * Registers a service, replacing any registered under the same name.
     * @param name the name of the service
     * @param service the service instance
     */
    public static void registerService(String name, Object service) {
        services.put(name, service);
    }

    /**
     * @param name the name of the service
     * @param type the class the service implements
     * @return the service registered under the name, or null
     * @throws ClassCastException if the service does not implement the type
     */
    public static Object getServiceInstance(String name, Class<?> type) {
        return type.cast(services.get(name));
    }
}
