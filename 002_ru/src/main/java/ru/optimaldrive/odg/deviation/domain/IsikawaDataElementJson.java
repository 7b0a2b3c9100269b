/*
 * Models a node of a tree whose children are stored through a self-referencing many-to-many join
 * table. convertToJsonString walks the node and its descendants depth-first into a Jackson tree
 * and writes it as text, and convertFromJsonString parses such text back into new, unsaved node
 * objects. Neither conversion reads or writes the jsonString field; callers must store the text
 * there themselves. Equality and hashing use the generated id.
 */
package ru.optimaldrive.odg.deviation.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * A node of an Ishikawa (cause and effect) diagram. The root node of a process also keeps the
 * whole tree as JSON: {"id": 1, "name": "...", "children": [ ... ]}.
 */
@Entity
public class IsikawaDataElementJson {

    /**
     * One ObjectMapper is shared by all conversions; Jackson mappers can be used from several
     * threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * A text column, so a large serialized tree is not limited by the default string column
     * length.
     */
    @Column(columnDefinition = "text")
    private String jsonString;

    @ManyToOne
    private ProcessInstance parentProcessInstance;

    /**
     * Each node is its own child-table owner; the graph must be acyclic, because toNode recurses
     * into every child without tracking visited nodes.
     */
    @ManyToMany
    @JoinTable(name = "isikawadataelementjson_children",
            joinColumns = @JoinColumn(name = "isikawadataelementjson_id"),
            inverseJoinColumns = @JoinColumn(name = "children_id"))
    private List<IsikawaDataElementJson> children = new ArrayList<>();

    public IsikawaDataElementJson() {
    }

    public IsikawaDataElementJson(String name) {
        this.name = name;
    }

    /**
     * Rebuilds the tree written by {@link #convertToJsonString()}.
     */
    public static IsikawaDataElementJson convertFromJsonString(String json) {
        try {
            // Parse failures are rethrown as UncheckedIOException, so callers handle no checked
            // exception.
            return fromNode(MAPPER.readTree(json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static IsikawaDataElementJson fromNode(JsonNode node) {
        JsonNode name = node.get("name");
        // A missing or JSON-null name gives a null name; a non-text value is converted by asText,
        // so a number 5 becomes "5".
        IsikawaDataElementJson element = new IsikawaDataElementJson(name == null || name.isNull() ? null : name.asText());
        JsonNode id = node.get("id");
        // The id is set only when present and not JSON null. asLong also reads numeric text, so
        // "12" gives 12.
        if (id != null && !id.isNull()) {
            element.setId(id.asLong());
        }
        JsonNode children = node.get("children");
        // A missing or non-array children value yields a leaf with an empty list; array order is
        // kept.
        if (children != null && children.isArray()) {
            for (JsonNode child : children) {
                // Children are rebuilt recursively as new objects. parentProcessInstance and
                // jsonString are not restored.
                element.getChildren().add(fromNode(child));
            }
        }
        return element;
    }

    /**
     * This node and its descendants as JSON.
     */
    public String convertToJsonString() {
        try {
            return MAPPER.writeValueAsString(toNode());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ObjectNode toNode() {
        ObjectNode node = MAPPER.createObjectNode();
        // A null id is written explicitly as JSON null, which fromNode reads back as a null id, so
        // unsaved trees survive a round trip.
        if (id != null) {
            node.put("id", id);
        } else {
            node.putNull("id");
        }
        // A null name is written as JSON null, which fromNode turns back into a null name.
        node.put("name", name);
        ArrayNode array = node.putArray("children");
        // Example: a root with id 1 named "Root" and one unsaved child "Man" gives
        // {"id":1,"name":"Root","children":[{"id":null,"name":"Man","children":[]}]}.
        for (IsikawaDataElementJson child : children) {
            array.add(child.toNode());
        }
        return node;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public ProcessInstance getParentProcessInstance() {
        return parentProcessInstance;
    }

    public void setParentProcessInstance(ProcessInstance parentProcessInstance) {
        this.parentProcessInstance = parentProcessInstance;
    }

    public List<IsikawaDataElementJson> getChildren() {
        return children;
    }

    public void setChildren(List<IsikawaDataElementJson> children) {
        this.children = children;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IsikawaDataElementJson)) {
            return false;
        }
        // Unsaved nodes compare equal only to themselves, even with the same name and children.
        return id != null && id.equals(((IsikawaDataElementJson) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // An unnamed node shows as an empty string.
        return name != null ? name : "";
    }
}
