/*
 * Holds the plugin's shared string keys: the names used to get domain services from
 * DomainServiceFactory, the JSON attribute names read from and written to a user defined property
 * record, and two action names.
 */
package com.valtarex.taf.plugin.userdefinedproperties.constants;

public class UserDefinedPropertiesConstants {

	private UserDefinedPropertiesConstants() {
	}

	/**
	 * Passed to DomainServiceFactory.get to reach the metadata definition store and the user
	 * defined property store.
	 */
	public static final String META_DATA_SERVICE = "metadatadefinitions";

	public static final String UDP_SERVICE = "userdefinedproperties";

	public static final String META_PROPERTIES_UDPS = "userDefinedProperties";

	public static final String ATTR_BASE_SCHEMA_ID = "baseSchemaId";
	
	public static final String ATTR_UDP_ENHANCED_SCHEMA_ID = "udpEnhancedObjectId";
	
	public static final String ATTR_PROGRAMMATIC_NAME = "programmaticName";
	
	public static final String ATTR_UDP_SCHEMA_ID = "udpSchemaId";
	
	public static final String ATTR_UDP_TYPE = "udpType";
	
	public static final String ATTR_DISPLAY_NAME = "displayName";
	
	public static final String ATTR_UDP_DEFAULT_VALUE = "defaultValue";
	
	public static final String ATTR_ID = "_id";
	
	public static final String ACTION_UPDATE = "update";
	
	public static final String ACTION_REMOVE = "remove";
	

}
