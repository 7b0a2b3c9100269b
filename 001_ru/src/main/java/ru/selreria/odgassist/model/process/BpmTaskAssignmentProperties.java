package ru.selreria.odgassist.model.process;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Правило назначения исполнителей задачи BPM: по значению параметра процесса parameterName
 * выбираются роли из valueToUsersMap (значение "" - для любого значения).
 */
public class BpmTaskAssignmentProperties implements Serializable {

    private static final long serialVersionUID = 0L;

    private String parameterName;

    /**
     * LinkedHashMap keeps the insertion order of values, and so the key order in the JSON; a map
     * passed to the setter replaces it.
     */
    private Map<String, List<String>> valueToUsersMap = new LinkedHashMap<>();

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public Map<String, List<String>> getValueToUsersMap() {
        return valueToUsersMap;
    }

    public void setValueToUsersMap(Map<String, List<String>> valueToUsersMap) {
        this.valueToUsersMap = valueToUsersMap;
    }

    /**
     * JSON text of this rule ({"parameterName":..., "valueToUsersMap":{...}}), stored after the
     * assignation marker of the stage.
     */
    public String createString() {
        try {
            // Serialized through the getters, so only parameterName and valueToUsersMap appear.
            // createString is not a getter and is left out.
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
