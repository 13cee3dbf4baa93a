/*
 * Contract for the type strategies: accept tells whether a strategy handles a udpType value, and
 * process writes the matching "type" entry.
 */
package com.valtarex.taf.plugin.userdefinedproperties.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public interface UdpTypeStrategyInterface {

	static final String ATTR_TYPE = "type";

	boolean accept(JsonNode udpType);

	void process(JsonNode udpType, ObjectNode propertiesNode);

}
