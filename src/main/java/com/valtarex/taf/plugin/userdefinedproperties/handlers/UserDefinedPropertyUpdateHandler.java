/*
 * Hooks that run around an update of a user-defined property record. Before the update, a changed
 * display name is checked for uniqueness through ValidationComponent, which throws to reject it.
 * The check runs only when the new name differs from the stored one, ignoring case. After the
 * update, the handler finds the metadata schema whose id holds the property's programmatic name.
 * It sets or removes that property's "default" entry to mirror the incoming defaultValue, then
 * replaces the stored schema by deleting it and creating the edited copy. Both hooks return the
 * incoming node unchanged.
 */
package com.valtarex.taf.plugin.userdefinedproperties.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterUpdate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.userdefinedproperties.constants.UserDefinedPropertiesConstants;
import com.valtarex.taf.plugin.userdefinedproperties.util.ValidationComponent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.mongodb.core.query.Criteria;

public class UserDefinedPropertyUpdateHandler
        implements OnAfterUpdate, OnBeforeUpdate {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserDefinedPropertyUpdateHandler.class);
    @Autowired
    private DomainServiceFactory serviceFactory;

    @Autowired
    ValidationComponent validator;

    @Override
    public JsonNode onBeforeUpdate(JsonNode dataIn)
    {
        DomainService udpService = serviceFactory.get(UserDefinedPropertiesConstants.UDP_SERVICE);
        // The stored record is loaded by the id in the incoming node, so the comparison below is
        // against the value before this update.
        JsonNode udpFromDB = udpService.getById(dataIn.path(UserDefinedPropertiesConstants.ATTR_ID).asText(), null);

        //Name Validation
        if (dataIn.get(UserDefinedPropertiesConstants.ATTR_DISPLAY_NAME) != null){
            String displayNameIn = dataIn.get(UserDefinedPropertiesConstants.ATTR_DISPLAY_NAME).asText();
            String displayNameDb = udpFromDB.get(UserDefinedPropertiesConstants.ATTR_DISPLAY_NAME).asText();
            // Only a real rename is validated. A change of letter case alone (for example "Color"
            // to "color") skips the check, and an unchanged name never reaches the duplicate
            // query, which could otherwise match the record itself.
            if (!displayNameIn.equalsIgnoreCase(displayNameDb)){
                // The cast holds only for a JSON object payload. validateName throws
                // PluginMtpBusinessLogicException on a duplicate, and that exception propagates
                // out of this hook.
                validator.validateName((ObjectNode) dataIn);
            }
        }

        return dataIn;
    }

    @Override
    public JsonNode onAfterUpdate(JsonNode dataIn){
        // Payloads that are not objects, such as arrays or text, are passed through untouched.
        if(JsonNodeType.OBJECT.equals(dataIn.getNodeType()))
        {
            ObjectNode objectDataIn = (ObjectNode) dataIn;
            DomainService metaDataService = serviceFactory.get(UserDefinedPropertiesConstants.META_DATA_SERVICE);
            JsonNode programmaticNameNode = dataIn.get(UserDefinedPropertiesConstants.ATTR_PROGRAMMATIC_NAME);
            // Read only for the debug messages below.
            JsonNode udpSchemaId = objectDataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_SCHEMA_ID);
            // Without a programmatic name there is nothing to locate, so no schema is touched.
            if (programmaticNameNode != null) {

                String progNameAsString = programmaticNameNode.asText();
                // Pattern.quote makes the name match literally. The regex matches the name only as a
                // whole id segment followed by "-udp-"; exactly one hit is required below.
                Criteria query = Criteria.where("id").regex("(^|/)" + Pattern.quote(progNameAsString) + "-udp-");
                // Example: the name "color" matches ids "color-udp-1" and "schemas/color-udp-1",
                // but not "mycolor-udp-1".
                Filter filter = new Filter();
                filter.setQuery(query.getCriteriaObject().toString());

                // Only the total element count decides the branch below, and only the first row is
                // read.
                Page<JsonNode> page = metaDataService.getPage(null, filter);
                // Zero matches or several matches both skip the rewrite, so no schema is edited
                // when the name is ambiguous.
                if(page.getTotalElements() == 1){
                    LOGGER.debug("Deleteing schema: " + udpSchemaId);
                    JsonNode udpSchemaMetaData = page.getContent().get(0);
                    // updateDataIn edits udpSchemaMetaData in place and returns that same node, so
                    // modifiedDataIn and udpSchemaMetaData are one object.
                    JsonNode modifiedDataIn = updateDataIn(dataIn, udpSchemaMetaData, progNameAsString);

                    // Drop the stored schema and recreate it from the modified udpSchemaMetaData
                    String id = udpSchemaMetaData.get(UserDefinedPropertiesConstants.ATTR_ID).asText();
                    // The id is read before the field is removed from the node, and create
                    // receives the node without its id field.
                    metaDataService.delete(id);
                    ((ObjectNode) modifiedDataIn).remove(UserDefinedPropertiesConstants.ATTR_ID);
                    metaDataService.create(modifiedDataIn);
                } else {
                    // Nothing is thrown here, so the caller still gets dataIn back.
                    LOGGER.debug("Cannot update schema, Schema Not found: " + udpSchemaId);
                }
            }
        }

        return dataIn;
    }

    /********************************************
     *
     *              UTIL METHODS
     *
     ********************************************/

    private JsonNode updateDataIn(JsonNode dataIn, JsonNode udpSchemaMetaData, String progName) {
        // A present defaultValue sets the default. An absent field or an explicit JSON null
        // removes the default.
        JsonNode defaultValueNode = dataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_DEFAULT_VALUE);
        // Example: {"defaultValue": 5} sets the default to the text "5"; {"defaultValue": null} or
        // no field removes it.
        if (defaultValueNode != null && !defaultValueNode.isNull()) {
            String defaultValueStr = defaultValueNode.asText();
            updateUdpMetaSchema(defaultValueStr, udpSchemaMetaData, progName, UserDefinedPropertiesConstants.ACTION_UPDATE);
        } else {
            updateUdpMetaSchema(null, udpSchemaMetaData, progName, UserDefinedPropertiesConstants.ACTION_REMOVE);
        }
        return udpSchemaMetaData;
    }

    /**
     * Edits only properties.<META_PROPERTIES_UDPS>.properties.<progName>. path() yields a missing
     * node instead of null when any level is absent, so one check covers the whole chain.
     */
    private void updateUdpMetaSchema(String defaultValueStr, JsonNode udpSchemaMetaData, String progName, String action) {
        JsonNode properties = udpSchemaMetaData.path("properties").path(UserDefinedPropertiesConstants.META_PROPERTIES_UDPS).path("properties");
        if (!properties.isMissingNode()) {
            JsonNode progNameNode = properties.get(progName);
            // A schema with no entry for this name is left unchanged.
            if (progNameNode != null) {
                // Any action other than the two constants does nothing.
                switch (action) {
                    case UserDefinedPropertiesConstants.ACTION_UPDATE:
                        updateDefaultAttribute(progNameNode, defaultValueStr);
                        break;
                    case UserDefinedPropertiesConstants.ACTION_REMOVE:
                        removeDefaultAttribute(progNameNode);
                        break;
                }
            }
        }
    }

    /**
     * The value is always stored as a JSON string and replaces any existing default. The cast
     * requires the property entry to be an object.
     */
    private void updateDefaultAttribute(JsonNode progNameNode, String defaultValueStr) {
        ((ObjectNode) progNameNode).set("default", new TextNode(defaultValueStr));
    }

    private void removeDefaultAttribute(JsonNode progNameNode) {
        JsonNode defaultNode = progNameNode.get("default");
        if (defaultNode != null) {
            ((ObjectNode) progNameNode).remove("default");
        }
    }
}
