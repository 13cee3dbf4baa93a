package com.valtarex.mtp.core.generic.data.repository;

/**
 * Stand-in for the platform's API, which can't be had outside the platform: it hands this to the
 * plug-in at run time.
 */
public class Filter {

    /** A JSON query, e.g. {"id":{"$regex":"\\Qdevice\\E"}}; null matches every document. */
    private String query;

    /** A JSON projection, e.g. {"serviceConfiguration.path":1}; null keeps every field. */
    private String propertyNames;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getPropertyNames() {
        return propertyNames;
    }

    public void setPropertyNames(String propertyNames) {
        this.propertyNames = propertyNames;
    }
}
