/*
 * Turns a Division and its points into a JSON-ready form and recreates them from that form as new
 * stored entities. fromDivision and JsonPoint.fromPoint copy fields and drop stashed points and
 * stashed parameters. fromJson and fromJsonList parse text into the same form through mapper().
 * persist builds a new Division under a stored group, saves it to get an id, attaches the points
 * built by JsonPoint.toPoint, and links the division into the group. Each exported parameter name
 * becomes a newly saved ParameterStringParameters on import.
 */
package ru.selreria.odgassist.model.serializator_util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.service.DefaultService;

/**
 * JSON-описание блока (стадии) с его параметрами: переносит блок между группами и системами.
 * Пример: {"name":"Приёмка","divisionType":null,"tags":null,"points":[{"name":"Масса",
 * "pointType":"FLOAT","dimensions":"кг", ...}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonDivisionSerializationContainer implements Serializable {

    private static final long serialVersionUID = 0L;

    private String name;

    private DivisionType divisionType;

    private String tags;

    private List<JsonPoint> points = new ArrayList<>();

    public JsonDivisionSerializationContainer() {
    }

    /**
     * Parses one object. Keys with no matching property are ignored, both by the class annotation
     * and by mapper(). A malformed document throws IOException.
     */
    public static JsonDivisionSerializationContainer fromJson(String json) throws IOException {
        return mapper().readValue(json, JsonDivisionSerializationContainer.class);
    }

    /**
     * The anonymous TypeReference keeps the element type, so Jackson builds containers rather than
     * maps for each array entry. Unknown keys are ignored here as well.
     */
    public static List<JsonDivisionSerializationContainer> fromJsonList(String json) throws IOException {
        return mapper().readValue(json, new TypeReference<List<JsonDivisionSerializationContainer>>() {
        });
    }

    /**
     * The description of the block and its points that are not stashed, in their order.
     */
    public static JsonDivisionSerializationContainer fromDivision(Division division) {
        JsonDivisionSerializationContainer container = new JsonDivisionSerializationContainer();
        container.name = division.getName();
        container.divisionType = division.getDivisionType();
        container.tags = division.getTags();
        // Keeps the order that division.getPoints() returns. A stashed point is left out entirely,
        // along with all of its parameters.
        for (Point point : division.getPoints()) {
            if (!point.getStashed()) {
                container.points.add(JsonPoint.fromPoint(point));
            }
        }
        return container;
    }

    /**
     * Creates the block with its points as a new block of the given group and returns it.
     */
    public Division persist(DivGroup divGroup) {
        // Only the fields carried in the JSON are set. The id, the number and all other state come
        // from Division's own defaults and from the services.
        Division division = new Division();
        division.setName(name);
        // When the JSON has no divisionType, the new Division keeps its own default instead of
        // being given null.
        if (divisionType != null) {
            division.setDivisionType(divisionType);
        }
        division.setTags(tags);
        division.setDivGroup(divGroup);
        // Saved first so the division can receive its generated id. The number is then taken from
        // that id, for example id 57 gives number 57, and it falls back to 0 if the id is still
        // null.
        DefaultService.getDivisionManagementService().addDivision(division);
        division.setDivisionNumber(division.getId() != null ? division.getId().intValue() : 0);
        for (JsonPoint jsonPoint : points) {
            Point point = jsonPoint.toPoint();
            // Each point is added to the division before it is saved. The division itself is
            // updated only once, after every point exists.
            division.addPoint(point);
            DefaultService.getPointManagementService().savePoint(point);
        }
        // This single update stores the division number and the full point list together.
        DefaultService.getDivisionManagementService().updateDivision(division);
        // The group is reloaded by id instead of using the passed object, so divGroup must already
        // be stored with a non-null id. The reloaded copy receives the new child and is then
        // updated.
        DivGroup storedGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(divGroup.getId());
        storedGroup.addAsChild(division);
        DefaultService.getDivisionGroupManagementService().updateDivGroup(storedGroup);
        return division;
    }

    /**
     * Builds a fresh ObjectMapper on each call, with unknown JSON properties ignored.
     * SerializerForProcessTemplate reads and writes through it too, so both formats share this
     * leniency.
     */
    static ObjectMapper mapper() {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DivisionType getDivisionType() {
        return divisionType;
    }

    public void setDivisionType(DivisionType divisionType) {
        this.divisionType = divisionType;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public List<JsonPoint> getPoints() {
        return points;
    }

    public void setPoints(List<JsonPoint> points) {
        this.points = points;
    }

    /**
     * JSON-описание одного параметра блока; parameters - варианты выбора.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JsonPoint implements Serializable {

        private static final long serialVersionUID = 0L;

        private String name;
        private String description;
        private PointType pointType;
        /**
         * These are primitive fields, so when a key is missing from the JSON, orderInDivision and
         * the four levels stay at 0.
         */
        private int orderInDivision;
        private double loActionLevel;
        private double loWarningLevel;
        private double hiWarningLevel;
        private double hiActionLevel;
        private String dimensions;
        private String groovyFormula;
        private String tags;
        private String validatorRegExp;
        /**
         * Defaults come from a newly built Point. JSON without a precision or optionalToFill key
         * therefore yields the same values a fresh Point would have.
         */
        private Integer precision = new Point().getPrecision();
        private Boolean optionalToFill = new Point().getOptionalToFill();
        private List<String> parameters = new ArrayList<>();

        /**
         * Copies every field one to one. Parameters travel only as names, and stashed parameters
         * are skipped.
         */
        static JsonPoint fromPoint(Point point) {
            JsonPoint jsonPoint = new JsonPoint();
            jsonPoint.name = point.getName();
            jsonPoint.description = point.getDescription();
            jsonPoint.pointType = point.getPointType();
            jsonPoint.orderInDivision = point.getOrderInDivision();
            jsonPoint.loActionLevel = point.getLoActionLevel();
            jsonPoint.loWarningLevel = point.getLoWarningLevel();
            jsonPoint.hiWarningLevel = point.getHiWarningLevel();
            jsonPoint.hiActionLevel = point.getHiActionLevel();
            jsonPoint.dimensions = point.getDimensions();
            jsonPoint.groovyFormula = point.getGroovyFormula();
            jsonPoint.tags = point.getTags();
            jsonPoint.validatorRegExp = point.getValidatorRegExp();
            jsonPoint.precision = point.getPrecision();
            jsonPoint.optionalToFill = point.getOptionalToFill();
            for (ParameterStringParameters parameter : point.getParameters()) {
                if (!parameter.getStashed()) {
                    jsonPoint.parameters.add(parameter.getName());
                }
            }
            return jsonPoint;
        }

        /**
         * Builds an unsaved Point from the copied fields. persist adds it to a division and then
         * saves it.
         */
        Point toPoint() {
            Point point = new Point();
            point.setName(name);
            point.setDescription(description);
            point.setPointType(pointType);
            point.setOrderInDivision(orderInDivision);
            point.setLoActionLevel(loActionLevel);
            point.setLoWarningLevel(loWarningLevel);
            point.setHiWarningLevel(hiWarningLevel);
            point.setHiActionLevel(hiActionLevel);
            point.setDimensions(dimensions);
            point.setGroovyFormula(groovyFormula);
            point.setTags(tags);
            point.setValidatorRegExp(validatorRegExp);
            point.setPrecision(precision);
            point.setOptionalToFill(optionalToFill);
            for (String parameterName : parameters) {
                // Each name creates and saves a new parameter entity before it joins the point.
                // Duplicate names in the list therefore give separate entities.
                ParameterStringParameters parameter = new ParameterStringParameters(parameterName);
                DefaultService.getPointManagementService().save(parameter);
                point.getParameters().add(parameter);
            }
            return point;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public PointType getPointType() {
            return pointType;
        }

        public void setPointType(PointType pointType) {
            this.pointType = pointType;
        }

        public int getOrderInDivision() {
            return orderInDivision;
        }

        public void setOrderInDivision(int orderInDivision) {
            this.orderInDivision = orderInDivision;
        }

        public double getLoActionLevel() {
            return loActionLevel;
        }

        public void setLoActionLevel(double loActionLevel) {
            this.loActionLevel = loActionLevel;
        }

        public double getLoWarningLevel() {
            return loWarningLevel;
        }

        public void setLoWarningLevel(double loWarningLevel) {
            this.loWarningLevel = loWarningLevel;
        }

        public double getHiWarningLevel() {
            return hiWarningLevel;
        }

        public void setHiWarningLevel(double hiWarningLevel) {
            this.hiWarningLevel = hiWarningLevel;
        }

        public double getHiActionLevel() {
            return hiActionLevel;
        }

        public void setHiActionLevel(double hiActionLevel) {
            this.hiActionLevel = hiActionLevel;
        }

        public String getDimensions() {
            return dimensions;
        }

        public void setDimensions(String dimensions) {
            this.dimensions = dimensions;
        }

        public String getGroovyFormula() {
            return groovyFormula;
        }

        public void setGroovyFormula(String groovyFormula) {
            this.groovyFormula = groovyFormula;
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public String getValidatorRegExp() {
            return validatorRegExp;
        }

        public void setValidatorRegExp(String validatorRegExp) {
            this.validatorRegExp = validatorRegExp;
        }

        public Integer getPrecision() {
            return precision;
        }

        public void setPrecision(Integer precision) {
            this.precision = precision;
        }

        public Boolean getOptionalToFill() {
            return optionalToFill;
        }

        public void setOptionalToFill(Boolean optionalToFill) {
            this.optionalToFill = optionalToFill;
        }

        public List<String> getParameters() {
            return parameters;
        }

        public void setParameters(List<String> parameters) {
            this.parameters = parameters;
        }
    }
}
