/*
 * Exercises the user-defined-property plug-in from end to end. Before every test, fresh in-memory
 * services are filled with three base schemas, three service definitions, device and router
 * records and an empty userdefinedproperties service, and a new host loads the plug-in over them.
 * Each test sends records through the host's create, update and delete calls, which run the
 * plug-in's hooks around the store, and then reads definitions and resources back. Refusals are
 * recognised by the exception message, which is the message key. SpringContextHelper keeps its
 * context in static state, so the context test clears it before checking.
 */
package com.valtarex.taf.plugin.userdefinedproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpBusinessLogicException;
import com.valtarex.mtp.host.PluginHost;
import com.valtarex.taf.plugin.userdefinedproperties.handlers.UserDefinedPropertyCreateHandler;
import com.valtarex.taf.plugin.userdefinedproperties.util.MessageUtil;
import com.valtarex.taf.plugin.userdefinedproperties.util.SpringContextHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the plug-in as the stand-in host loads it: PluginConfiguration in a Spring context, the
 * handlers by their bean names, over in-memory services.
 */
public class UserDefinedPropertiesTest {

    /**
     * Single quotes are allowed so that every JSON literal in these tests can be written inside
     * Java strings without escaping.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder().enable(JsonReadFeature.ALLOW_SINGLE_QUOTES).build();

    private DomainServiceFactory factory;

    private PluginHost host;

    @Before
    public void loadPlugin() {
        // Each top-level key becomes a service of that name. s/router gets userDefinedProperties
        // only through its parent s/device, and s/plain has none. The router record already holds
        // udprack and ports, so deletion can be checked key by key.
        factory = PluginHost.seed(json("{'metadatadefinitions':["
                + "{'id':'s/device','properties':{'userDefinedProperties':{'type':'object'}}},"
                + "{'id':'s/router','parent':'s/device'},"
                + "{'id':'s/plain','properties':{'name':{'type':'string'}}},"
                // A service for s/devicegroup, whose id holds s/device, comes before the one for s/device.
                + "{'id':'v/groups','definitionType':'service','includes':['s/devicegroup'],'serviceConfiguration':{'path':'groups'}},"
                + "{'id':'v/devices','definitionType':'service','includes':['s/device'],'serviceConfiguration':{'path':'devices'}},"
                + "{'id':'v/routers','definitionType':'service','includes':['s/router'],'serviceConfiguration':{'path':'routers'}}],"
                + "'devices':[{'name':'d1'},{'name':'d2'}],"
                + "'routers':[{'name':'r1','userDefinedProperties':{'udprack':'A1','ports':'8'}}],"
                + "'userdefinedproperties':[]}"));
        // A host per test means a fresh Spring context bound to this test's factory.
        host = new PluginHost(factory);
    }

    @Test
    public void loadingPublishesTheContext() {
        // Clearing the static context first makes sure that the later lookup succeeds because of
        // the new host, and not because of one left by loadPlugin or by another test.
        SpringContextHelper.setApplicationContext(null);
        try {
            SpringContextHelper.getBean(UserDefinedPropertyCreateHandler.class);
            fail("expected IllegalStateException");
        } catch (IllegalStateException expected) {
            // no context yet
        }
        // The host itself is discarded; only its effect on SpringContextHelper is checked.
        new PluginHost(factory);
        assertNotNull(SpringContextHelper.getBean(UserDefinedPropertyCreateHandler.class));
    }

    @Test
    public void createStoresNamesDefinitionAndDefaults() {
        // Worked example: "Rack Location #2" becomes udpracklocation2 (lower case, space and #
        // dropped, udp in front), and the definition id joins s/, that name, -udp- and device from
        // s/device.
        JsonNode stored = create("{'displayName':'Rack Location #2','baseSchemaId':'s/device','udpType':'string','defaultValue':'A1'}");

        assertEquals("udpracklocation2", stored.get("programmaticName").asText());
        assertEquals("s/device", stored.get("udpEnhancedObjectId").asText());
        assertEquals("s/udpracklocation2-udp-device", stored.get("udpSchemaId").asText());
        JsonNode definition = definition("s/udpracklocation2-udp-device");
        assertEquals("s/device", definition.get("enhances").asText());
        // The model type is the programmatic name with its first letter capitalised and Udp
        // appended.
        assertEquals("Udpracklocation2Udp", definition.at("/modelConfiguration/modelType").asText());
        // Comparing whole nodes also proves that the property schema holds no keys beyond type and
        // default.
        assertEquals(json("{'type':'string','default':'A1'}"), property(definition, "udpracklocation2"));
        // The default value is expected in the userDefinedProperties of every device record that
        // already existed.
        for (JsonNode device : all("devices")) {
            assertEquals("A1", device.at("/userDefinedProperties/udpracklocation2").asText());
        }
    }

    @Test
    public void updateWritesOrRemovesTheDefault() {
        // The returned record carries its _id, and put changes it in place and returns it, so each
        // update below resends the whole stored record.
        ObjectNode stored = (ObjectNode) create("{'displayName':'Rack','baseSchemaId':'s/device','udpType':'string','defaultValue':'A1'}");
        // udprack2's definition id holds "udprack" too.
        create("{'displayName':'Rack 2','baseSchemaId':'s/device','udpType':'string'}");

        host.update(stored.put("defaultValue", "B2"));
        assertEquals("B2", property(definition("s/udprack-udp-device"), "udprack").get("default").asText());

        // A JSON null default must remove the default key rather than store null.
        host.update(stored.putNull("defaultValue"));
        assertFalse(property(definition("s/udprack-udp-device"), "udprack").has("default"));

        // Setting C3 first gives the next step something to remove: an update whose record lacks
        // defaultValue altogether must also drop the default.
        host.update(stored.put("defaultValue", "C3"));
        stored.remove("defaultValue");
        host.update(stored);
        assertFalse(property(definition("s/udprack-udp-device"), "udprack").has("default"));
    }

    @Test
    public void deleteRemovesDefinitionAndPropertyFromBaseAndChildResources() {
        JsonNode stored = create("{'displayName':'Rack','baseSchemaId':'s/device','udpType':'string','defaultValue':'A1'}");

        // Deleting the record is expected to take away the definition and the property in the
        // resources of the base schema and of its child schema.
        host.delete(stored.get("_id").asText());

        // definition returns null when no document has the id.
        assertEquals(null, definition("s/udprack-udp-device"));
        for (JsonNode resource : all("devices")) {
            assertTrue(resource.at("/userDefinedProperties/udprack").isMissingNode());
        }
        // The router, whose schema only inherits from s/device, loses its seeded udprack but keeps
        // ports, so only the deleted key is removed.
        assertEquals(json("{'ports':'8'}"), all("routers").get(0).get("userDefinedProperties"));
    }

    @Test
    public void typeStrategiesGiveTheirSchemaType() {
        // Each pair is a udpType as given and the expected schema type. colour is accepted by no
        // strategy, so no type is written, and textValue of the missing node gives null.
        String[][] cases = {{"String", "string"}, {"NUMBER", "number"}, {"integer", "integer"},
                {"Object", "object"}, {"uRl", "string"}, {"colour", null}};
        for (int i = 0; i < cases.length; i++) {
            // Display name P plus the index yields the programmatic name udpp plus the index; for
            // example, P4 becomes udpp4.
            create("{'displayName':'P" + i + "','baseSchemaId':'s/device','udpType':'" + cases[i][0] + "'}");
            JsonNode property = property(definition("s/udpp" + i + "-udp-device"), "udpp" + i);
            // The udpType is the assertion message, so a failure names its own case.
            assertEquals(cases[i][0], cases[i][1], property.path("type").textValue());
        }
        // Index 4 is uRl, the only case that also gets a format.
        assertEquals("uri", property(definition("s/udpp4-udp-device"), "udpp4").get("format").asText());
    }

    @Test
    public void createRefusesBadNamesAndSchemas() {
        // Rack creates udprack on s/device, which takes both the display name and the programmatic
        // name for the checks below.
        create("{'displayName':'Rack','baseSchemaId':'s/device','udpType':'string'}");

        assertRefused(MessageUtil.ERROR_SCHEMA_PNAME_INCORRECT, "{'displayName':'A','programmaticName':'Rack1','baseSchemaId':'s/device'}");
        // A programmatic name that is given is compared, as written, with the generated udprack.
        assertRefused(MessageUtil.ERROR_SCHEMA_DUPLICATE_PNAMES, "{'displayName':'B','programmaticName':'udprack','baseSchemaId':'s/device'}");
        // The display name is refused on the same base schema even with an unused programmatic
        // name.
        assertRefused(MessageUtil.ERROR_SCHEMA_NAME_DUPLICATE, "{'displayName':'Rack','programmaticName':'rack2','baseSchemaId':'s/device'}");
        assertRefused(MessageUtil.ERROR_SCHEMA_BASE_NOT_FOUND, "{'displayName':'C','baseSchemaId':'s/nothing'}");
        // The suffix matches s/device, but no id equals x/device.
        assertRefused(MessageUtil.ERROR_SCHEMA_BASE_NOT_FOUND, "{'displayName':'D','baseSchemaId':'x/device'}");
        // s/plain has neither its own userDefinedProperties nor a parent that has them.
        assertRefused(MessageUtil.ERROR_SCHEMA_NO_PROPERTIES, "{'displayName':'E','baseSchemaId':'s/plain'}");

        // The same display name on another base schema, which has userDefinedProperties through its parent.
        JsonNode onChild = create("{'displayName':'Rack','programmaticName':'routerRack','baseSchemaId':'s/router','udpType':'string'}");
        // A programmatic name that is given is kept as written, neither lowercased nor prefixed
        // with udp.
        assertEquals("s/routerRack-udp-router", onChild.get("udpSchemaId").asText());
    }

    @Test
    public void updateRefusesATakenDisplayName() {
        create("{'displayName':'Rack','baseSchemaId':'s/device','udpType':'string'}");
        ObjectNode shelf = (ObjectNode) create("{'displayName':'Shelf','baseSchemaId':'s/device','udpType':'string'}");

        // Updating Shelf while it keeps its own name must not count as a duplicate of itself.
        host.update(shelf.put("defaultValue", "S1"));
        try {
            host.update(shelf.put("displayName", "Rack"));
            fail("expected a duplicate name");
        } catch (MtpBusinessLogicException e) {
            assertEquals(MessageUtil.ERROR_SCHEMA_NAME_DUPLICATE, e.getMessage());
        }
    }

    @Test
    public void serviceLookupReportsMissingServices() {
        // These definitions are added after the plug-in has loaded, straight into the service.
        DomainService definitions = factory.get("metadatadefinitions");
        for (String schema : new String[] {"s/rack", "s/shelf", "s/cable"}) {
            // Each schema has userDefinedProperties, so creation passes the schema check and can
            // fail only at the service lookup.
            definitions.create(json("{'id':'" + schema + "','properties':{'userDefinedProperties':{}}}"));
        }
        definitions.create(json("{'id':'v/shelves','definitionType':'service','includes':['s/shelf']}"));
        definitions.create(json("{'id':'v/cables','definitionType':'service','includes':['s/cable'],'serviceConfiguration':{'path':'cables'}}"));

        // No service definition includes s/rack.
        assertRefused(MessageUtil.ERROR_SERVICE_NOT_EXPOSED_FOR_TYPE, "{'displayName':'A','baseSchemaId':'s/rack','udpType':'string'}");
        // v/shelves includes s/shelf but has no serviceConfiguration path.
        assertRefused(MessageUtil.ERROR_SERVICE_DOES_NOT_HAVE_PATH, "{'displayName':'B','baseSchemaId':'s/shelf','udpType':'string'}");
        // v/cables points at the path cables, and no service in the factory is registered under
        // that name.
        MtpBusinessLogicException noService = assertRefused(
                MessageUtil.ERROR_UNABLE_TO_GET_DOMAIN_SERVICE_FOR_PATH, "{'displayName':'C','baseSchemaId':'s/cable','udpType':'string'}");
        // The first localization parameter names the path that failed.
        assertEquals("cables", noService.getLocalizationParameters()[0]);
    }

    /**
     * Returns the caught exception so that a caller can check its parameters; a create that
     * succeeds stays stored.
     */
    private MtpBusinessLogicException assertRefused(String key, String record) {
        try {
            create(record);
        } catch (MtpBusinessLogicException e) {
            assertEquals(key, e.getMessage());
            return e;
        }
        // Throwing here, rather than calling fail, lets the compiler see that the method never
        // falls off its end without a return.
        throw new AssertionError("expected " + key);
    }

    /**
     * Goes through the host so that the plug-in's before and after hooks run, and returns the
     * stored copy with its _id.
     */
    private JsonNode create(String record) {
        return host.create(json(record));
    }

    private List<JsonNode> all(String service) {
        // An empty Filter has no query, so every document of the service comes back, each as a
        // copy.
        return factory.get(service).getPage(null, new Filter()).getContent();
    }

    private JsonNode definition(String id) {
        // Scans every definition and gives null when none has the id, which the delete test relies
        // on.
        for (JsonNode definition : all("metadatadefinitions")) {
            if (definition.get("id").asText().equals(id)) {
                return definition;
            }
        }
        return null;
    }

    private static JsonNode property(JsonNode definition, String programmaticName) {
        // path returns a missing node instead of null at any absent step, so has and path can be
        // called on the result even when the property does not exist.
        return definition.path("properties").path("userDefinedProperties").path("properties").path(programmaticName);
    }

    private static JsonNode json(String text) {
        try {
            // IOException is rethrown unchecked so that callers need no throws clause.
            return MAPPER.readTree(text);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
