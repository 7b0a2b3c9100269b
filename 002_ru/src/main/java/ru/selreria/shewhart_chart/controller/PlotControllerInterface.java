/*
 * Contract for controllers that build one PlotSequence after the date range and serial filter are
 * set through the setters.
 */
package ru.selreria.shewhart_chart.controller;

import java.util.Date;

import ru.selreria.odgassist.v3.aspects.OdgTransactional;

public interface PlotControllerInterface {
    @OdgTransactional
    PlotSequence generatePlotSequence();
    public void setDateFrom(Date date);
    public void setDateTo(Date date);
    public void setSerial(String serial);
}
