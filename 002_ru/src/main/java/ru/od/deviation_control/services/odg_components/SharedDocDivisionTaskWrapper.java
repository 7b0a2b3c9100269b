/*
 * Wraps a ConverterMasterUsersToken layout for the process of a given DivisionTask. The
 * constructor passes the process id as text and adds the converter's browser layout. Each attach
 * reads the session's MasterUser, hands it over with the domain, and builds the shared document
 * layout again.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;

@SpringComponent
@UIScope
public class SharedDocDivisionTaskWrapper extends VerticalLayout {
    private final ConverterMasterUsersToken converter = new ConverterMasterUsersToken();
    private final String domain;


    public SharedDocDivisionTaskWrapper(DivisionTask parentDivisionTask, String domain)
    {
        this.domain=domain;
        converter.setProcessInstanceId(""+parentDivisionTask.getProcess().getId());
        HorizontalLayout layout = converter.getBrowserLayout();
        layout.setSizeFull();
        addComponent(layout);

    }

    @Override
    public void attach() {
        // getSession is only reachable once the component is attached, so the user is read here
        // and not in the constructor.
        super.attach();
        MasterUser masterUser = GroupedPointPickUpTree.getMasterUser(getSession());

        converter.setMasterUser(masterUser, domain);
        converter.generateSharedDocLayout();
    }

    @Override
    public void setEnabled(boolean enabled) {
        converter.setEnabled(enabled);
    }
}
