package com.sylatix.enterprise.secure.request.core.route;

import com.sylatix.enterprise.secure.request.core.constants.SchemeConstants;
import com.sylatix.enterprise.secure.request.core.exceptions.InvalidURIException;
import com.sylatix.enterprise.secure.request.core.properties.RequestDetails;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

/**
 * Base class for resolving a '&lt;scheme&gt;://&lt;namespace&gt;/&lt;service-name&gt;/&lt;URI&gt;' request URI to the
 * actual route of the target service.
 */
@Slf4j
public abstract class RouteResolver {

    /**
     * This method should provide the root uri of a service identified by namespace and name.
     *
     * @param namespace Namespace of the service for which the route has to be resolved
     * @param serviceName Name of the service for which the route has to be resolved
     * @return Resolved route wrapped in {@link Optional}
     */
    protected abstract Optional<String> resolveRoute(String namespace, String serviceName);

    /**
     * Builds the request details for the provided URI, replacing the namespace and service name
     * with the resolved route when one is found.
     * @param providedUri URI of the request
     * @return Request details for the request
     */
    public RequestDetails getRequestDetails(URI providedUri) {
        // Checked before anything else, so a request URI with an unsupported or missing scheme
        // never reaches route resolution.
        validateUriScheme(providedUri, SchemeConstants.VALID_REQUEST_SCHEMES);

        // Step 1: Parse the path to find the service name along with the URI
        // /service-name/resource -> ['', 'service-name', 'resource']
        var path = providedUri.getRawPath();
        // Needs a service name plus at least one more segment: '/svc' and '/svc/' both split to
        // ['', 'svc'] and are passed through unchanged, with no namespace or name.
        if (!StringUtils.hasText(path) || path.split("/").length < 3) {
            log.debug("The URL doesn't follow the convention of "
                    + "'[{}]://<namespace>/<service-name>/<URI>'. Proceeding with {}.",
                String.join("|", SchemeConstants.VALID_REQUEST_SCHEMES), providedUri);
            return new RequestDetails(providedUri);
        }

        // Step 2: Get the service URI
        path = path.substring(1);
        var splitPath = path.split("/");
        var namespace = providedUri.getHost();
        var serviceName = splitPath[0];

        // Step 3: Resolve the URI from the given target details
        var serviceRoute = resolveRoute(namespace, serviceName);
        // Without a route the URI is kept as given, but the namespace and service name are still
        // recorded.
        if (serviceRoute.isEmpty()) {
            return new RequestDetails(namespace, serviceName, providedUri);
        }

        // Step 4: Stitch the URI to recreate the full URI
        var resolvedUri = URI.create(serviceRoute.get());
        validateUriScheme(resolvedUri, SchemeConstants.VALID_RESOLVED_SCHEMES);
        // The segments after the service name; the check above guarantees at least one, so
        // uri[uri.length - 1] exists.
        String[] uri = Arrays.copyOfRange(splitPath, 1, splitPath.length);
        if (providedUri.getRawQuery() != null) {
            // Raw path and query are reused, so percent-encoding survives; the fragment of the
            // provided URI is dropped.
            uri[uri.length - 1] += "?" + providedUri.getRawQuery();
        }
        var uriString = resolvedUri.toString() + "/" + String.join("/", Arrays.asList(uri));

        // Step 5: Return the request details
        return new RequestDetails(namespace, serviceName, URI.create(uriString));
    }

    private void validateUriScheme(URI uri, List<String> validSchemes) {
        // The scheme is lower-cased before comparing, so 'HTTPS' passes; a URI without a scheme
        // always fails.
        if (uri.getScheme() == null || !validSchemes.contains(uri.getScheme().toLowerCase())) {
            throw new InvalidURIException(
                "AF-ASR-0001: Invalid scheme provided in '" + uri + "', Supported schemes are '"
                    + String.join("|", validSchemes) + "'."
            );
        }
    }
}
