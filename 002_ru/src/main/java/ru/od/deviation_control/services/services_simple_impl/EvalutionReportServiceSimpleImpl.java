/*
 * Stores evaluation reports, finds them by deviation or by id, and keeps a history of edits. An
 * update takes a snapshot copy, appends it to the report's own history list, flags the report as
 * changed and saves only the snapshot. All of this happens within one transaction.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import ru.od.deviation_control.services.repositories.EvalutionReportRepository;
import ru.od.deviation_control.services.services_Interface.EvalutionReportService;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.EvaluationReport;

@SpringComponent
public class EvalutionReportServiceSimpleImpl implements EvalutionReportService {

    private final EvalutionReportRepository reportRepository;

    @Autowired
    public EvalutionReportServiceSimpleImpl(EvalutionReportRepository reportRepository) {
        this.reportRepository = reportRepository;
    }

    @Override
    public void addReport(EvaluationReport report) {
        reportRepository.save(report);
    }

    @Override
    public Collection findByDeviation(Deviation selectedDeviation) {

        return  reportRepository.findByDeviation(selectedDeviation);
    }

    @Override
    public EvaluationReport findById(Long id) {

        return reportRepository.findOne(id);
    }

    @Override
    @Transactional
    public EvaluationReport updateEvaluationReport(EvaluationReport report) {
        // Copied before setChanged runs, so the history entry holds the report's state from before
        // this update. The caller gets back the original report, not the copy.
        EvaluationReport reportToHistory = new EvaluationReport(report);
        report.getEvaluationReportsHistory().add(reportToHistory);
        report.setChanged(true);
        reportRepository.save(reportToHistory);
        return report;
    }
}
