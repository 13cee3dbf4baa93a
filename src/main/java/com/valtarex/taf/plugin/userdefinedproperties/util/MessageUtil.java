/*
 * Message keys and factory methods for the plugin's errors. Each error has a dotted key string,
 * and a Message pairs a key with optional arguments for localization. The six argument-free errors
 * return one shared Message built when the class loads, so every call yields the same instance
 * with null parameters. The four errors that take a value build a new Message with a one-element
 * argument array on each call.
 */
package com.valtarex.taf.plugin.userdefinedproperties.util;

/**
 * Utility class to manage messages.
 */
public class MessageUtil {

    /**
     * Each key is used in one place below: either by a shared instance or by a per-call factory,
     * never both.
     */
    public static final String ERROR_SCHEMA_BASE_FOUND_MULTIPLES =
        "taf-plugin-userdefinedproperties.error.schema.base.found.multiples";
    public static final String ERROR_SCHEMA_BASE_NOT_FOUND =
        "taf-plugin-userdefinedproperties.error.schema.base.not.found";
    public static final String ERROR_SCHEMA_DUPLICATE_PNAMES =
        "taf-plugin-userdefinedproperties.error.schema.duplicate.pnames";
    public static final String ERROR_SCHEMA_NAME_DUPLICATE =
        "taf-plugin-userdefinedproperties.error.schema.name.duplicate";
    public static final String ERROR_SCHEMA_NO_PROPERTIES =
        "taf-plugin-userdefinedproperties.error.schema.no.properties";
    public static final String ERROR_SCHEMA_PNAME_INCORRECT =
        "taf-plugin-userdefinedproperties.error.schema.pname.incorrect";
    public static final String ERROR_SERVICE_DOES_NOT_HAVE_PATH =
        "taf-plugin-userdefinedproperties.error.service-does-not-have-path";
    public static final String ERROR_SERVICE_NOT_EXPOSED_FOR_TYPE =
        "taf-plugin-userdefinedproperties.error.service-not-exposed-for-type";
    public static final String ERROR_SERVICE_FAILURE =
        "taf-plugin-userdefinedproperties.error.service.failure";
    public static final String ERROR_UNABLE_TO_GET_DOMAIN_SERVICE_FOR_PATH =
        "taf-plugin-userdefinedproperties.error.unable-to-get-domain-service-for-path";

    /**
     * These instances are handed to every caller, so their fields must not be changed.
     */
    private static final Message MESSAGE_ERROR_SCHEMA_BASE_FOUND_MULTIPLES = new Message(ERROR_SCHEMA_BASE_FOUND_MULTIPLES);
    private static final Message MESSAGE_ERROR_SCHEMA_BASE_NOT_FOUND = new Message(ERROR_SCHEMA_BASE_NOT_FOUND);
    private static final Message MESSAGE_ERROR_SCHEMA_DUPLICATE_PNAMES = new Message(ERROR_SCHEMA_DUPLICATE_PNAMES);
    private static final Message MESSAGE_ERROR_SCHEMA_NAME_DUPLICATE = new Message(ERROR_SCHEMA_NAME_DUPLICATE);
    private static final Message MESSAGE_ERROR_SCHEMA_NO_PROPERTIES = new Message(ERROR_SCHEMA_NO_PROPERTIES);
    private static final Message MESSAGE_ERROR_SCHEMA_PNAME_INCORRECT = new Message(ERROR_SCHEMA_PNAME_INCORRECT);

    /**
     * Pairs a key with its arguments. The constructors are private, so instances come only from
     * MessageUtil's factory methods.
     */
    public static class Message {

        String key;

        /**
         * Null for the argument-free errors, a one-element array otherwise.
         */
        Object[] localizationParameters;

        private Message(String key) {
            this.key = key;
        }

        private Message(String key, Object[] localizationParameters) {
            this.key = key;
            this.localizationParameters = localizationParameters;
        }

        public String getKey() {
            return key;
        }

        /**
         * Returns the stored array itself, not a copy.
         */
        public Object[] getLocalizationParameters() {
            return localizationParameters;
        }
    }

    /**
     * No instances are made; every member is static.
     */
    private MessageUtil() {
        // no op
    }

    public static final Message errorSchemaBaseFoundMultiples() {
        return MESSAGE_ERROR_SCHEMA_BASE_FOUND_MULTIPLES;
    }

    public static final Message errorSchemaBaseNotFound() {
        return MESSAGE_ERROR_SCHEMA_BASE_NOT_FOUND;
    }

    public static final Message errorSchemaDuplicatePnames() {
        return MESSAGE_ERROR_SCHEMA_DUPLICATE_PNAMES;
    }

    public static final Message errorSchemaNameDuplicate() {
        return MESSAGE_ERROR_SCHEMA_NAME_DUPLICATE;
    }

    public static final Message errorSchemaNoProperties() {
        return MESSAGE_ERROR_SCHEMA_NO_PROPERTIES;
    }

    public static final Message errorSchemaPnameIncorrect() {
        return MESSAGE_ERROR_SCHEMA_PNAME_INCORRECT;
    }

    /**
     * Each call builds a new Message wrapping value as its single argument. For example,
     * errorServiceFailure(x) gives the service.failure key with parameters [x]; the other three
     * factories work the same way.
     */
    public static final Message errorServiceDoesNotHavePath(Object value) {
        return new Message(ERROR_SERVICE_DOES_NOT_HAVE_PATH, new Object[] { value });
    }

    public static final Message errorServiceNotExposedForType(Object value) {
        return new Message(ERROR_SERVICE_NOT_EXPOSED_FOR_TYPE, new Object[] { value });
    }

    public static final Message errorServiceFailure(Object value) {
        return new Message(ERROR_SERVICE_FAILURE, new Object[] { value });
    }

    public static final Message errorUnableToGetDomainServiceForPath(Object value) {
        return new Message(ERROR_UNABLE_TO_GET_DOMAIN_SERVICE_FOR_PATH, new Object[] { value });
    }
}
