package com.sylatix.enterprise.secure.request.core.route;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class LocalRouteResolverService extends RouteResolver {

    private Environment environment;
    private final Map<String, String> routeMap = new ConcurrentHashMap<>();

    /**
     * Method to resolve a service namespace to a route. The local resolver first checks for the
     * route in the environment properties under '&lt;namespace&gt;.&lt;serviceName&gt;'. If not found, it checks
     * for the same as an environment variable. Results, including misses, are cached.
     * @param namespace Namespace of the service
     * @param serviceName Name of the service
     * @return Route as {@link String} wrapped in {@link Optional}.
     */
    @Override
    public Optional<String> resolveRoute(String namespace, String serviceName) {
        var key = namespace + "." + serviceName;
        if (routeMap.containsKey(key)) {
            // A cached "empty_route" marks an earlier miss. The check ignores case, so a real
            // route spelled that way in any case also reads as absent.
            return routeMap.get(key).equalsIgnoreCase("empty_route") ? Optional.empty() : Optional.of(routeMap.get(key));
        }

        var property = getRouteFromProperty(key);
        if (property == null) {
            property = getRouteFromEnvVar(key);
            if (property == null) {
                // Misses are cached too, so a property or variable added later is not seen for
                // this key. putIfAbsent keeps whichever value a concurrent caller stored first.
                routeMap.putIfAbsent(key, "empty_route");
                return Optional.empty();
            }
        }
        routeMap.putIfAbsent(key, property);
        return Optional.of(property);
    }

    private String getRouteFromEnvVar(String key) {
        var envVarName = getEnvVarName(key);
        return environment.getProperty(envVarName);
    }

    private String getRouteFromProperty(String key) {
        return environment.getProperty(key);
    }

    private String getEnvVarName(String... vars) {
        StringBuilder envVar = new StringBuilder();
        for (String var : vars) {
            envVar.append(var).append('_');
        }

        // The trailing '_' is dropped, then dashes are removed and dots become underscores. For
        // example, "my-ns.order-svc" becomes "MYNS_ORDERSVC". With no arguments, length() - 1 is
        // -1 and substring throws.
        return envVar.substring(0, envVar.length() - 1).toUpperCase().replace("-", "").replace(".", "_");
    }

    @Autowired
    public void setEnvironment(Environment env) {
        this.environment = env;
    }
}
