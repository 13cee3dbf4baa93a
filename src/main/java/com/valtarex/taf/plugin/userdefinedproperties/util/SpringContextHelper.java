package com.valtarex.taf.plugin.userdefinedproperties.util;

import org.springframework.context.ApplicationContext;

/**
 * Static access to Spring beans from code that is not injected. setApplicationContext must run
 * before any getBean call.
 */
public class SpringContextHelper {

    private static ApplicationContext APPLICATION_CONTEXT = null;

    private SpringContextHelper() {
        // no op
    }

    /** Sets up the application context to use. */
    public static void setApplicationContext(ApplicationContext applicationContext) {
        APPLICATION_CONTEXT = applicationContext;
    }


    /**
     * Gets a Bean from the application context.
     *
     * @param requiredType      the type of Bean to fetch.
     * @param <T>               generic type of object to fetch must match the requiredType parameter.
     * @return                  the Bean fetched.
     */
    public static <T> T getBean(Class<T> requiredType) {
        if (APPLICATION_CONTEXT != null) {
            return APPLICATION_CONTEXT.getBean(requiredType);
        } else {
            // Calling getBean before the context is set fails here with a clear message instead of
            // a NullPointerException.
            throw new IllegalStateException("Application context is not set");
        }
    }
}
