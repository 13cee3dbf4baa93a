/*
 * A Spring-managed udpType strategy: accept tests the text of the udpType node, and process, for
 * an accepted node, writes the schema type and format onto the property node it is given.
 */
package com.valtarex.taf.plugin.userdefinedproperties.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Maps udpType "url", in any letter case, to schema type "string" with format "uri". Order 50
 * places it after the order 5 strategies.
 */
@Component
@Order(50)
public class UdpTypeURLStrategy implements UdpTypeStrategyInterface {

	private static final String ATTR_URL = "url";
	
	@Override
	public boolean accept(final JsonNode udpType) {
		// asText turns a number or null node into its text form, which never equals "url", so only
		// text nodes can be accepted.
		return udpType.asText().equalsIgnoreCase(ATTR_URL);
	}

	@Override
	public void process(JsonNode udpType, final ObjectNode propertiesNode) {		
		propertiesNode.put(ATTR_TYPE, "string");
		propertiesNode.put("format", "uri");
	}

}
