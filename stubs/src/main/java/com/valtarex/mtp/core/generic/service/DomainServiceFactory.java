package com.valtarex.mtp.core.generic.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's API, which can't be had outside the platform: it hands this to the
 * plug-in at run time.
 */
public class DomainServiceFactory {

    private final Map<String, DomainService> services = new HashMap<>();

    /** Serves the service under a name: metadatadefinitions, userdefinedproperties or a resource path. */
    public void register(String path, DomainService service) {
        services.put(path, service);
    }

    /** The service registered under that name, or null when there is none. */
    public DomainService get(String path) {
        return services.get(path);
    }
}
