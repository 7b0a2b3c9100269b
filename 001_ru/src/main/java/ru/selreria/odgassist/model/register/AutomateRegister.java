/*
 * A JPA entity that defines an automatic register: a caption, the template whose instances become
 * rows, and an ordered list of register elements that become columns. AutomateRegisterController
 * reads these to build the table. The element list keeps its order through an order column.
 * Equality follows the generated id, and toString shows the caption.
 */
package ru.selreria.odgassist.model.register;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;

import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * Автоматический реестр: по строке на экземпляр шаблона loadProcessTemplate, колонки - elements.
 */
@Entity
public class AutomateRegister implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String caption;

    /**
     * The template whose instances the controller loads; when it is null the register has columns
     * but no rows.
     */
    @ManyToOne
    private ProcessTemplate loadProcessTemplate;

    /**
     * The columns in the order the editor gives them; rows stored without a position get 0.
     */
    @ManyToMany
    @JoinTable(name = "automateregister_elements")
    @OrderColumn(columnDefinition = "integer default 0")
    private List<RegisterElement> elements = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public ProcessTemplate getLoadProcessTemplate() {
        return loadProcessTemplate;
    }

    public void setLoadProcessTemplate(ProcessTemplate loadProcessTemplate) {
        this.loadProcessTemplate = loadProcessTemplate;
    }

    /**
     * Returns the live list; reordering it changes the stored positions on the next save.
     */
    public List<RegisterElement> getElements() {
        return elements;
    }

    public void setElements(List<RegisterElement> elements) {
        this.elements = elements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((AutomateRegister) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    /**
     * Returns the caption directly, which is null while no caption is set.
     */
    @Override
    public String toString() {
        return caption;
    }
}
