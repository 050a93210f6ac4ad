/*
 * Builds an SpmAPIPolicy from JSON by walking the tree by hand instead of binding fields.
 * deserialize reads the whole object and copies namespace and serviceName down into the
 * securityPolicy node. It then rewrites that node's dependencies array as a name-to-gdn-list map
 * and converts the edited node to APIPolicy with a private static mapper. A separate pass over
 * clientData builds the gdn-to-principal map. The securityPolicy node is edited in place, so every
 * rewrite has to happen before the conversion.
 */
package com.sylatix.enterprise.application.security.core.policy.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpmAPIPolicyDeserializer extends JsonDeserializer<SpmAPIPolicy> {
    /**
     * A separate mapper rather than the caller's, so the conversion to APIPolicy uses only this
     * configuration; it is built once and shared by all calls.
     */
    final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    static {
      // With this on, an empty JSON array where an object is expected converts to null instead of
      // failing.
      OBJECT_MAPPER.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
  }

    /* (non-Javadoc)
     * @see com.fasterxml.jackson.databind.JsonDeserializer#deserialize(com.fasterxml.jackson.core.JsonParser, com.fasterxml.jackson.databind.DeserializationContext)
     */
    @Override
    public SpmAPIPolicy deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        final SpmAPIPolicy.SpmAPIPolicyBuilder spmAPIPolicy = SpmAPIPolicy.builder();
        final JsonNode treeNode = jsonParser.readValueAsTree();
        JsonNode namespace = treeNode.get("namespace");
        JsonNode serviceName= treeNode.get("serviceName");

        // A missing namespace yields a null result rather than a partly built policy.
        if(namespace == null) {
            return null;
        }

        spmAPIPolicy.namespace(namespace.asText());
        spmAPIPolicy.serviceName(serviceName.asText());

        // The names are injected into the nested node so that APIPolicy receives them through the
        // normal conversion.
        final JsonNode securityPolicy = treeNode.get("securityPolicy");
        ((ObjectNode)securityPolicy).put("namespace", namespace.asText());
        ((ObjectNode)securityPolicy).put("serviceName", serviceName.asText());

        // The array is replaced with an object before conversion, so APIPolicy sees dependencies
        // as a map rather than a list.
        final Map<String, List<String>> dependencyMap = parseDependencies(securityPolicy);
        ((ObjectNode)securityPolicy).set("dependencies", OBJECT_MAPPER.valueToTree(dependencyMap));

        final APIPolicy apiPolicy = OBJECT_MAPPER.convertValue(securityPolicy, APIPolicy.class);
        spmAPIPolicy.securityPolicy(apiPolicy);

        final HashMap<String, Set<String>> gdnMap = parseClientData(treeNode);
        spmAPIPolicy.gdnMap(gdnMap);
        return spmAPIPolicy.build();
    }

    /**
     * Example: clients [{gdn:["a","b"],principals:[{id:"p1"}]},{gdn:["a"],principals:[{id:"p2"}]}]
     * gives {a:[p1,p2], b:[p1]}; clients without principals are skipped.
     */
    private HashMap<String, Set<String>> parseClientData(final JsonNode treeNode) {
        final JsonNode clientData = treeNode.get("clientData");
        final HashMap<String, Set<String>> gdnMap = new HashMap<>();
        for(JsonNode clients: clientData.get("clients")) {

            final JsonNode principals = clients.get("principals");
            if(principals != null) {

                for (JsonNode gdn: clients.get("gdn")){
                    // A fresh set per gdn keeps the keys from sharing one set, so a later addAll
                    // into one key cannot change another.
                    Set<String> principalSet = new HashSet<String>();
                    for(JsonNode principal: principals) {
                        principalSet.add(principal.get("id").asText());
                    }

                    if(!gdnMap.containsKey(gdn.asText())) {
                        gdnMap.put(gdn.asText(), principalSet);
                    }else {
                        gdnMap.get(gdn.asText()).addAll(principalSet);
                    }

                }
            }

        }
        return gdnMap;
    }

   /**
    * Example: [{name:"svc",gdn:["g1","g2"]}] gives {svc:[g1,g2]}. A repeated name keeps only its
    * last entry, and a missing dependencies field gives an empty map.
    */
   private Map<String, List<String>> parseDependencies(final JsonNode securityPolicy) {
      final Map<String, List<String>> dependencyMap = new HashMap<>();
      final JsonNode dependencies = securityPolicy.get("dependencies");
      if(dependencies == null) {
          return dependencyMap;
      }

      for(final JsonNode dependency: dependencies) {
          final List<String> gdns = new ArrayList<>();
          for(final JsonNode gdn: dependency.get("gdn")) {
              gdns.add(gdn.asText());
          }

          dependencyMap.put(dependency.get("name").asText(), gdns);
      }
      return dependencyMap;
   }
}
