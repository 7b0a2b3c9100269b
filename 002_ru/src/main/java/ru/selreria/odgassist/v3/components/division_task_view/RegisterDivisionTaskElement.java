/*
 * Renders the register linked to the task's division as a table view with a histogram button. When
 * the register is not configured, cannot be found or fails with an SQL error, it returns a label
 * explaining why. getComponent looks up the register by the division's mirrored division id and
 * picks a controller by whether the register defines columns. It runs that controller on a
 * connection from the "dataSourceForReport" bean, then wraps the controller in
 * DivisionForSampleTableView. The element is read-only: isEnabled is false, nothing is saved and
 * no save line is shown.
 */
package ru.selreria.odgassist.v3.components.division_task_view;

import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.register.DirectSQLRegisterController;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.model.register.RegisterController;
import ru.selreria.odgassist.model.register.RegisterControllerInterface;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.DivisionForSampleTableView;

public class RegisterDivisionTaskElement implements DivisionTaskElement {

    /**
     * Used at render time for the DataSource lookup and passed on to the controller's run call.
     */
    private final ApplicationContext applicationContext;

    public RegisterDivisionTaskElement(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Component getComponent(DivisionTask divisionTask) {
        final Long mirroredDivisionId = divisionTask.getDivision().getMirroredDivisionId();
        if(mirroredDivisionId != null) {
            final Register register = DefaultService.getRegisterService().findById(mirroredDivisionId);
            if(register != null){
                RegisterControllerInterface controllerInterface;
                // A register with an empty column list gets DirectSQLRegisterController; one with
                // defined columns gets RegisterController.
                if(register.getRegisterColumns().isEmpty()){
                    controllerInterface = new DirectSQLRegisterController(register);
                }else{
                    controllerInterface = new RegisterController(register);
                }

                try{
                    DataSource dataSource = applicationContext.getBean("dataSourceForReport", DataSource.class);
                    // The try-with-resources closes the connection as soon as run returns. run is
                    // therefore the only step with an open connection, and the view is built after
                    // it closes.
                    try (Connection connection = dataSource.getConnection()) {
                        controllerInterface.run(connection, applicationContext);
                    }

                    final DivisionForSampleTableView divisionForSampleTableView = new DivisionForSampleTableView(controllerInterface, DefaultService.getResultManagementService());
                    divisionForSampleTableView.addDrawHistogrammButton();

                    return divisionForSampleTableView;
                }catch (SQLException e){
                    e.printStackTrace();
                    return new Label("Не удалось создать реестр. Ошибка SQL");
                }
            }else {
                // The id was set on the division but no register exists for it, so the label shows
                // the missing id.
                return new Label("Не найден реестр с id " + mirroredDivisionId);
            }
        }else{
            // Reached when the division has no mirrored division id configured.
            return new Label("Не настроен реестр для данного элемента");
        }
    }

    @Override
    public void saveChanges() {

    }

    @Override
    public boolean showSaveLine() {
        return false;
    }

    @Override
    public void setSizeFull() {

    }

    @Override
    public boolean isEnabled(DivisionTask divisionTask) {
        return false;
    }

    @Override
    public boolean isTransient() {
        return false;
    }

    /**
     * Always valid, and the listener is never invoked.
     */
    public boolean isValid(Runnable onValidListener) {
        return true;
    }
}
