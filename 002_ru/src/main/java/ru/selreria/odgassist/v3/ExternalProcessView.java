/*
 * Entry point for links that carry a task id. enter stores the numeric parameter in the session
 * under "predefined_division_task" and then leaves for the main view; this Label itself never
 * shows anything.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SpringComponent
@UIScope
@SpringView(name = ExternalProcessView.NAME)
public class ExternalProcessView extends Label implements View {

  private final Logger logger = LoggerFactory.getLogger(ExternalProcessView.class);

  public static final String NAME = "external_process_open";

  @Override
  public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
    String secretNumber = viewChangeEvent.getParameters();
    logger.debug("secret number is {} ", secretNumber);
    if (secretNumber != null && !secretNumber.isEmpty()) {
      logger.debug("Has secret number {}", secretNumber);

      try {
        // A non-numeric value throws and is ignored, so the session attribute keeps its earlier
        // value.
        Long number = Long.parseLong(secretNumber);
        getSession().setAttribute("predefined_division_task", number);
        logger.debug("Set session to task  id  {} ", number);
      } catch (Exception ignored) {
      }
    }
    logger.debug("Secret number. Navigate to main view");
    // Runs on every path, even with a missing or invalid parameter.
    viewChangeEvent.getNavigator().navigateTo("");
  }
}
