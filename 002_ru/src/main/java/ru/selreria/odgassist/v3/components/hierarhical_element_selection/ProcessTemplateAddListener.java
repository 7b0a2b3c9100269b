package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import java.util.Objects;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;

public interface ProcessTemplateAddListener {
    /**
     * Receives a process template that was just created in the editor tree.
     */
    void templateAdded(ProcessTemplate processTemplate);

    /**
     * Tree item that stands for an archived (finished) process instance; equal for the same instance.
     */
    class ArchiveDivisionTaskWrapper {
        /**
         * May be null; equals, hashCode and toString all accept it.
         */
        private final ProcessInstance processInstance;

        public ArchiveDivisionTaskWrapper(ProcessInstance processInstance) {
            this.processInstance = processInstance;
        }

        public ProcessInstance getProcessInstance() {
            return processInstance;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash depend only on the wrapped instance, so a new wrapper for the same
            // instance matches the existing tree item.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ArchiveDivisionTaskWrapper that = (ArchiveDivisionTaskWrapper) o;
            return Objects.equals(processInstance, that.processInstance);
        }

        @Override
        public int hashCode() {
            return Objects.hash(processInstance);
        }

        @Override
        public String toString() {
            // Concatenation yields "null" for a missing instance instead of throwing.
            return processInstance + "";
        }
    }
}
