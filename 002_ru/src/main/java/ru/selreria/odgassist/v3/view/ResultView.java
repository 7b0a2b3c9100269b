/*
 * Declares a Vaadin component that holds a DesktopSweepPointV2 result. Around that result it
 * carries a process instance, a division task and a next-item iterator. It adds flags for whether
 * removal is shown and whether a result is removed after adding, and it accepts a
 * java.util.Observer.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.ui.Component;

import java.util.Observer;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.v3.view.interfaces.NextItemIterator;

public interface ResultView extends Component {

    DesktopSweepPointV2 getResult();

    void setrPoint(DesktopSweepPointV2 point);

    NextItemIterator getNextItemIterator();

    void setNextItemIterator(NextItemIterator nextIterator);

    ProcessInstance getProcessInstance();

    void setProcessInstance(ProcessInstance processInstance);

    void setDivisionTask(DivisionTask divisionTask);

    void removeButtons();

    void setEnterHandler();

    void setResult(DesktopSweepPointV2 result);

    void setViewBlocked();

    boolean isRemoveAfterAdd();

    void setRemoveAfterAdd(boolean removeAfterAdd);

    boolean isShowRemoval();

    void setShowRemoval(boolean showRemoval);

    void newResult(DesktopSweepPointV2 result);

    void setObserver(Observer observer);
}
