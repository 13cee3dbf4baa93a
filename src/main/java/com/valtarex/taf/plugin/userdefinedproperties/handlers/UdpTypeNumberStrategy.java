/*
 * Maps udpType "number" to a schema property: accept compares the text ignoring case, so "Number"
 * also matches, and process writes type "number" into the given node. @Order(5) sorts it ahead of
 * the order-50 strategies in the injected list.
 */
package com.valtarex.taf.plugin.userdefinedproperties.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(5)
public class UdpTypeNumberStrategy implements UdpTypeStrategyInterface {

	private static final String ATTR_NUMBER = "number";
	
	@Override
	public boolean accept(final JsonNode udpType) {
		return udpType.asText().equalsIgnoreCase(ATTR_NUMBER);
	}

	@Override
	public void process(JsonNode udpType, final ObjectNode propertiesNode) {		
		propertiesNode.put(ATTR_TYPE, ATTR_NUMBER);
	}

}
