// Stand-in for the Gantt add-on (org.tltv.gantt), which no registry serves: a server-side
// component that draws a date scale and one HTML/CSS bar per step. Clicking a bar fires a
// ClickEvent; with movable steps (and not read-only) it also opens a small dialog to change the
// step's dates, which fires a MoveEvent.
package org.tltv.gantt;

import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.DateField;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.tltv.gantt.client.shared.Step;

public class Gantt extends CustomComponent {

    public interface ClickListener extends Serializable {
        void onGanttClick(ClickEvent event);
    }

    public interface MoveListener extends Serializable {
        void onGanttMove(MoveEvent event);
    }

    public static class ClickEvent extends Component.Event {
        private final Step step;

        public ClickEvent(Gantt source, Step step) {
            super(source);
            this.step = step;
        }

        public Step getStep() {
            return step;
        }
    }

    /** A step got new dates; the step already holds them. */
    public static class MoveEvent extends ClickEvent {
        private final long startDate;
        private final long endDate;

        public MoveEvent(Gantt source, Step step, long startDate, long endDate) {
            super(source, step);
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public long getStartDate() {
            return startDate;
        }

        public long getEndDate() {
            return endDate;
        }
    }

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final VerticalLayout rows = new VerticalLayout();
    private final List<Step> steps = new ArrayList<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<MoveListener> moveListeners = new ArrayList<>();
    private Date startDate;
    private Date endDate;
    private boolean movableSteps = true;

    public Gantt() {
        Panel panel = new Panel(rows);
        panel.setSizeFull();
        rows.setWidth("100%");
        setCompositionRoot(panel);
        setWidth("100%");
        setHeight("400px");
        redraw();
    }

    public Date getStartDate() {
        return startDate;
    }

    /** The left end of the scale; without it the earliest step start is used. */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
        redraw();
    }

    public Date getEndDate() {
        return endDate;
    }

    /** The right end of the scale; without it the latest step end is used. */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
        redraw();
    }

    public void addStep(Step step) {
        steps.add(step);
        redraw();
    }

    public void addStep(int index, Step step) {
        steps.add(index, step);
        redraw();
    }

    public void removeStep(Step step) {
        steps.remove(step);
        redraw();
    }

    public List<Step> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    /** Redraws after a step's caption, colour or dates were changed. */
    public void markStepDirty(Step step) {
        redraw();
    }

    public void setMovableSteps(boolean movableSteps) {
        this.movableSteps = movableSteps;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addMoveListener(MoveListener listener) {
        moveListeners.add(listener);
    }

    private void redraw() {
        rows.removeAllComponents();
        long from = startDate != null ? startDate.getTime() : steps.stream().mapToLong(Step::getStartDate).min().orElse(System.currentTimeMillis());
        long to = endDate != null ? endDate.getTime() : steps.stream().mapToLong(Step::getEndDate).max().orElse(from + 7 * DAY);
        if (to <= from) {
            to = from + DAY;
        }
        rows.addComponent(new Label(scale(from, to), ContentMode.HTML));
        for (Step step : steps) {
            double left = Math.max(0, Math.min(100, (step.getStartDate() - from) * 100.0 / (to - from)));
            double right = Math.max(left, Math.min(100, (step.getEndDate() - from) * 100.0 / (to - from)));
            String caption = escape(step.getCaption());
            Label bar = new Label("<div style=\"position:relative;height:26px;border-bottom:1px solid #eeeeee\">"
                    + "<div title=\"" + escape(step.getDescription() != null ? step.getDescription() : step.getCaption())
                    + "\" style=\"position:absolute;top:3px;height:20px;line-height:20px;left:" + String.format(java.util.Locale.ROOT, "%.3f", left)
                    + "%;width:" + String.format(java.util.Locale.ROOT, "%.3f", Math.max(0.3, right - left))
                    + "%;background:" + escape(step.getBackgroundColor()) + ";border-radius:3px;padding:0 4px;box-sizing:border-box;"
                    + "overflow:hidden;white-space:nowrap;font-size:12px;cursor:pointer\">" + caption + "</div></div>", ContentMode.HTML);
            bar.setWidth("100%");
            CssLayout row = new CssLayout(bar);
            row.setWidth("100%");
            row.addLayoutClickListener(event -> clicked(step));
            rows.addComponent(row);
        }
    }

    private static String scale(long from, long to) {
        long span = to - from;
        long step = span <= 14 * DAY ? DAY : span <= 120 * DAY ? 7 * DAY : 30 * DAY;
        SimpleDateFormat format = new SimpleDateFormat(span <= 2 * DAY ? "dd.MM HH:mm" : "dd.MM.yy");
        StringBuilder html = new StringBuilder("<div style=\"position:relative;height:22px;border-bottom:1px solid #cccccc;font-size:11px;color:#666666\">");
        for (long t = from; t < to; t += step) {
            html.append("<span style=\"position:absolute;left:").append(String.format(java.util.Locale.ROOT, "%.3f", (t - from) * 100.0 / span))
                    .append("%;border-left:1px solid #cccccc;padding-left:2px\">").append(format.format(new Date(t))).append("</span>");
        }
        return html.append("</div>").toString();
    }

    private void clicked(Step step) {
        ClickEvent event = new ClickEvent(this, step);
        new ArrayList<>(clickListeners).forEach(listener -> listener.onGanttClick(event));
        // Unlike the add-on, where a click only fires the ClickEvent and a step is moved by
        // dragging its bar, a click here also opens a modal dialog with two minute-resolution date
        // fields; pressing OK with the end not before the start writes both dates into the step,
        // redraws and then fires the MoveEvent.
        if (movableSteps && !isReadOnly() && getUI() != null) {
            openMoveDialog(step);
        }
    }

    private void openMoveDialog(Step step) {
        DateField start = new DateField("Начало", new Date(step.getStartDate()));
        DateField end = new DateField("Окончание", new Date(step.getEndDate()));
        start.setResolution(Resolution.MINUTE);
        end.setResolution(Resolution.MINUTE);
        Window window = new Window(step.getCaption());
        Button apply = new Button("OK", event -> {
            if (start.getValue() != null && end.getValue() != null && !end.getValue().before(start.getValue())) {
                step.setStartDate(start.getValue());
                step.setEndDate(end.getValue());
                redraw();
                MoveEvent moveEvent = new MoveEvent(this, step, step.getStartDate(), step.getEndDate());
                new ArrayList<>(moveListeners).forEach(listener -> listener.onGanttMove(moveEvent));
                window.close();
            }
        });
        FormLayout form = new FormLayout(start, end, apply);
        form.setMargin(true);
        window.setContent(form);
        window.setModal(true);
        window.center();
        getUI().addWindow(window);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
