/*
 * Builds one PlotSequence of chart points from process instances created within a date range.
 * generatePlotSequence picks the source from the division, specification or preset fields,
 * collects the non-sandbox instances, and passes each to processInstance. processInstance appends
 * values to the sequence and one swing per value to the sequence's swings list. Values are either
 * reading values or task durations in hours, depending on workType and on whether the preset has
 * settings blocks. After all instances are processed, each zero swing is replaced by the gap to
 * the next value.
 */
package ru.selreria.shewhart_chart.controller;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.fast_results.PlotPreset;
import ru.selreria.odgassist.model.fast_results.PlotSettingsBlock;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResultsManagementService;
import ru.selreria.odgassist.v3.aspects.OdgTransactional;

public class PlotControllerPlotPreset implements  PlotControllerInterface {
    /**
     * Chooses whether single-point blocks plot the reading's value or the duration of the task for
     * the point's division; toString returns the label given to each constant.
     */
    public enum PlotControllerEnum {
        VALUE("Значение"),
        DURATION("Продолжительность");
        private final String type;

        PlotControllerEnum(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
           return type;
        }
    }

    /**
     * True when a preset, a reference value or a division is set; the specification field is not
     * checked.
     */
    public boolean isValid() {
        return (plotPreset != null || referenceValue != null || division != null);
    }

    private final static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(PlotControllerPlotPreset.class);

    ResultsManagementService service;

    private Date dateFrom;
    private Date dateTo;
    private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    private PlotPreset plotPreset;
    private Division division;
    private Specification specification;
    private DivisionReferences divisionReferences;
    private ReferenceValue referenceValue;

    private PlotControllerEnum workType =  PlotControllerEnum.VALUE;

    /**
     * Batch-number filter for points; null or empty keeps every point.
     */
    private String serial;

    public PlotControllerPlotPreset() {
        service = DefaultService.getResultManagementService();
    }


    public PlotPreset getPlotPreset() {
        return plotPreset;
    }

    public void setPlotPreset(PlotPreset plotPreset) {
        this.plotPreset = plotPreset;
    }

    @Override
    @OdgTransactional
    public PlotSequence generatePlotSequence() {
        List<ProcessInstance> processInstanceList = new ArrayList<>();

        // A division takes precedence over a specification: a new preset receives every process
        // template whose divisions include it.
        if (division != null){
            plotPreset = new PlotPreset();
            List<ProcessTemplate> divisions = DefaultService.getProcessManagementService().getProcessTemplates().stream().filter(a -> a.getDivisions().contains(division)).collect(Collectors.toList());
            plotPreset.setProcessTemplates(divisions);
        } else if (specification != null) {
            plotPreset = new PlotPreset();
            processInstanceList = DefaultService.getProcessManagementService().findProcessInstancesBySpecification(specification, dateFrom, dateTo);
            List<ProcessTemplate> templates = processInstanceList.stream().map(a -> a.getTemplate()).collect(Collectors.toList());
            plotPreset.setProcessTemplates(templates);
            PlotSettingsBlock plotSettingsBlock = new PlotSettingsBlock();
            plotSettingsBlock.getPointList().add(referenceValue.getPoint());
            plotPreset.getPlotSettingsBlocks().add(plotSettingsBlock);
        }

        // The name embeds the formatted dateFrom, so dateFrom must be set.
        PlotSequence plotSequence = new PlotSequence("Последовательность от "+ dateFormat.format(dateFrom));
        // This is the sequence's own list; processInstance fills it in place and it is written
        // back below.
        List<Double> swings = plotSequence.getSwings();
        // Without a reference value, instances are searched per template in the date range; with
        // one, the list from the specification branch is used, and that list is empty when no
        // specification branch ran.
        if (referenceValue == null) {

            for (ProcessTemplate processTemplate: plotPreset.getProcessTemplates()) {
                processInstanceList = DefaultService.getProcessManagementService().getProcessInstanceByProcessTemplateAndCreationDateBetween(processTemplate, dateFrom, dateTo);
                for (ProcessInstance processInstance: processInstanceList) {
                    if (!processInstance.getSandboxParameter()) {
                        processInstance(plotSequence, swings, processInstance);
                    }
                }
            }
        } else {
            for (ProcessInstance processInstance : processInstanceList) {
                if (!processInstance.getSandboxParameter()) {
                    processInstance(plotSequence, swings, processInstance);
                }
            }
        }
        // Value adders push a placeholder swing of 0, and each swing that is null or below 1e-8 is
        // replaced by the absolute gap to the next value. For example, values 5, 7, 6 with swings
        // 0, 0, 0 become 2, 1, 0. The last swing is left as it is, and the pass relies on swings
        // and values having equal length.
        for (int i=0; i < swings.size()-1; i++) {
            if (swings.size() <= i || swings.get(i) == null || swings.get(i) < 0.00000001) {
                if (swings.size() > i) swings.remove(i);
                // Removing and then inserting at i keeps every other swing at its index.
                swings.add(i,Math.abs(plotSequence.getValues().get(i)-plotSequence.getValues().get(i+1)));
            }
        }
        plotSequence.setSwings(swings);
        return plotSequence;
    }

    /**
     * Adds the plotted values for one instance and one swing per value, so swings stays aligned
     * with the sequence's values.
     */
    public void processInstance(PlotSequence plotSequence, List<Double> swings, ProcessInstance processInstance) {
        // отфильтровать подходящие по номеру партии
        List<DesktopSweepPointV2> pointV2List;

        // When a serial is set, only points whose process batch number equals it are kept.
        if ((serial == null) || (serial.equals(""))) {
            pointV2List = new ArrayList<>(processInstance.getPoints());
        } else {
            pointV2List = new ArrayList<>(processInstance.getPoints().stream().filter(e -> e.getProcess().getBatchNumber().equals(serial)).collect(Collectors.toList()));
        }        // сгруппировать
        Map<Point, DesktopSweepPointV2> resultMap = new HashMap<>();
        // Sorting by fix date before the puts keeps only the latest reading per parent point; e.g.
        // readings of one point at 10:00 and 11:00 leave the 11:00 one. Each point needs a
        // non-null fix date.
        pointV2List.stream().sorted((a, b) -> a.getFixDate().compareTo(b.getFixDate())).forEach(
                a -> resultMap.put(a.getParentPoint(), a)
        );
        // With no settings blocks, the instance adds the duration of its task for the division
        // field, which is how a division chart gets its values.
        if (plotPreset.getPlotSettingsBlocks().isEmpty()) {
            Date fixDate = null;
            // orElse(null) means an instance without a task for this division adds nothing to
            // the sequence.
            DivisionTask divisionTask = DefaultService.getProcessManagementService()
                    .findDivisionTaskByDivisionAndProcessInstance(division, processInstance)
                    .stream().findFirst().orElse(null);
            if (divisionTask == null) {
                return;
            }
            // считать время бизнес-процесса
            Date bpmnStartDate = divisionTask.getBpmnStartDate();
            if (bpmnStartDate == null) {
                bpmnStartDate = divisionTask.getRealStartDate();
            }
            // Only a completed task with a start (the BPMN start, or else the real start) and a
            // close time is plotted; otherwise the instance adds nothing.
            if (divisionTask.isComplete() &&
                    bpmnStartDate != null &&
                    divisionTask.getCloseTime() != null
            ) {
                // если задание выполнено и есть дата запуска
                fixDate = divisionTask.getCloseTime();

                // Milliseconds to hours, e.g. a close 90 minutes after the start gives 5400000 /
                // 1000 / 60 / 60 = 1.5.
                Double doubleValue = 1.0 * (divisionTask.getCloseTime().getTime() - bpmnStartDate.getTime()) / 1000 / 60 / 60;
                plotSequence.addValue(doubleValue, null,fixDate, divisionTask.getProcess().getBatchNumber(), divisionTask.getCloseUser().getAccessedUser());
                swings.add(0.0);
            } else {
                Object o = null;
            }
        }
        for (PlotSettingsBlock plotSettingsBlock: plotPreset.getPlotSettingsBlocks()) {
            List<Point> pointList = plotSettingsBlock.getPointList();
            // The label is the instance's batch number followed by its formatted start date.
            String batchNumber = processInstance.getBatchNumber()+"  от "+ DefaultService.getDateTimeFormatClass().format(processInstance.getStartDate());
            // A one-point block plots that point's latest reading directly; other blocks,
            // including an empty one, go to the averaging branch.
            if (pointList.size() == 1) {
                // обработать напрямую
                DesktopSweepPointV2 desktopSweepPointV2 = resultMap.get(pointList.get(0));
                // The instance has no reading for this point, so this block adds nothing.
                if (desktopSweepPointV2 == null) {
                    continue;
                }
                // Any exception here, e.g. no task found for the point's division in duration
                // mode, is printed and skips only this block.
                try {
                    Double doubleValue = null;
                    if (workType == PlotControllerPlotPreset.PlotControllerEnum.VALUE) {
                        doubleValue = desktopSweepPointV2.getDoubleValue();
                    } else {
                        // Duration mode measures hours from the start of the task for the point's
                        // division to its close time; the start falls back to the process start
                        // date and not to the real start date used above.
                        Point parentPoint = desktopSweepPointV2.getParentPoint();
                        DivisionTask divisionTask = DefaultService.getProcessManagementService()
                                .findDivisionTaskByDivisionAndProcessInstance(parentPoint.getDivision(), processInstance)
                                .stream().findFirst().orElse(null);
                        // считать время бизнес-процесса
                        Date bpmnStartDate = divisionTask.getBpmnStartDate();
                        if (bpmnStartDate == null) {
                            bpmnStartDate = divisionTask.getProcess().getStartDate();
                        }
                        if (divisionTask.isComplete() &&
                                bpmnStartDate != null &&
                                divisionTask.getCloseTime() != null) {
                            doubleValue = 1.0 * (divisionTask.getCloseTime().getTime() - bpmnStartDate.getTime()) / 1000 / 60 / 60;
                        }
                    }
                    if (doubleValue != null) {
                        plotSequence.addValue(doubleValue, null,desktopSweepPointV2.getFixDate(), batchNumber, desktopSweepPointV2.getMaker());
                        swings.add(0D);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // обработать с усреднением
                try {
                    // Latest readings of the block's points, in the map's iteration order.
                    List<DesktopSweepPointV2> results = resultMap.values().stream().filter(a -> pointList.contains(a.getParentPoint())).collect(Collectors.toList());
                    OptionalDouble av = results.stream().mapToDouble(r -> r.getDoubleValue()).average();
                    Double averageSwing=0D;
                    // Sums the gaps between neighbours and divides by the number of readings, not
                    // the number of gaps: readings 2, 4, 3 give (2 + 1) / 3 = 1.0, with an average
                    // of 3.
                    for(int i=0; i < results.size()-1; i++) {
                        averageSwing+=Math.abs(results.get(i).getDoubleValue()-results.get(i+1).getDoubleValue());
                    }
                    averageSwing = averageSwing/(results.size());
                    // With no matching readings the average is absent, so nothing is added.
                    if (av.isPresent()) {
                        // The date comes from the first reading, and the user from the first
                        // reading that has a maker.
                        plotSequence.addValue(av.getAsDouble(), null, results.get(0).getFixDate(),  batchNumber, results.stream().map(a -> a.getMaker()).filter(a -> a != null).findFirst().orElse(null));
                        swings.add(averageSwing);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    @Override
    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    @Override
    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    @Override
    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Division getDivision() {
        return division;
    }

    /**
     * Setting a division makes generatePlotSequence search templates by that division, and also
     * gives the division used for durations when the preset has no settings blocks.
     */
    public void setDivision(Division division) {
        this.division = division;
    }

    public Specification getSpecification() {
        return specification;
    }

    public void setSpecification(Specification specification) {
        this.specification = specification;
    }

    public DivisionReferences getDivisionReferences() {
        return divisionReferences;
    }

    public void setDivisionReferences(DivisionReferences divisionReferences) {
        this.divisionReferences = divisionReferences;
    }

    public ReferenceValue getReferenceValue() {
        return referenceValue;
    }

    /**
     * With a reference value set, only instances found through the specification are plotted.
     */
    public void setReferenceValue(ReferenceValue referenceValue) {
        this.referenceValue = referenceValue;
    }

    public PlotControllerEnum getWorkType() {
        return workType;
    }

    public void setWorkType(PlotControllerEnum workType) {
        this.workType = workType;
    }
}
