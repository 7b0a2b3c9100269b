package ru.selreria.odgassist.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Тип дивизиона (блока процесса). Некоторые типы несут дополнительные свойства, которые
 * редактор дивизиона показывает и хранит в карте свойств дивизиона.
 */
public enum DivisionType {
    ORDINARY,
    ORDINARY_MULTIBLOCK,
    TABLE,
    MULTIPLE_TASK_VIEW,
    USER_ASSIGMENT,
    PROCESS_CREATION,
    PROCESS_ASSIGNMENT,
    PROCESS_HOLDER_BLOCK,
    SUB_PROCESS_START,
    CAPA,
    CAPA_SELECTION,
    DEVIATION,
    CORRECTION,
    RISK,
    MIRROR,
    FORMULA,
    FORMULA_RS,
    FORMULA_WEIGHT,
    REGISTER_VIEW,
    DECISION,
    DECISION_BLOCK,
    RANK_METHOD,
    PREFERENCE_METHOD,
    FULL_PAIR_METHOD,
    FULL_PAIR_METHOD_RESULT,
    PLANNING,
    FIVE_WHY,
    ISIKAWA,
    BLOCK_REPORT_GENERATOR,
    RESOURCE_SELECTION_BLOCK,
    FREE_DRAWING,
    INFORMATION_BLOCK_SETUP,
    SHARED_DOC,
    /**
     * Its property is a String, so the editor shows a text field for it.
     */
    DOCUMENT_REGISTER(Constants.groupToShowInDocumentRegister),
    WORD365_LINK,
    /**
     * Its property is a Boolean, so the editor shows a checkbox, ticked by default.
     */
    DOCUMENT_VERSION_SETUP(Constants.showFilePath),
    DOCUMENT_SETUP,
    EDUCATION,
    EVALUATION;

    /**
     * Unmodifiable, so callers cannot add properties to a type at run time.
     */
    private final List<DivisionProperty> additionalProperties;
    private final boolean show;

    /**
     * Every constant passes through here, so show is always true. A constant given no arguments
     * gets an empty list.
     */
    DivisionType(DivisionProperty... additionalProperties) {
        this.additionalProperties = Collections.unmodifiableList(Arrays.asList(additionalProperties));
        this.show = true;
    }

    public List<DivisionProperty> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Whether the type is offered in the division editor.
     */
    public boolean isShow() {
        return show;
    }

    /**
     * Свойства дивизионов; вынесены во вложенный класс, чтобы константы перечисления могли
     * ссылаться на них при инициализации.
     */
    public static class Constants {
        public static final DivisionProperty groupToShowInDocumentRegister =
                new DivisionProperty("groupToShowInDocumentRegister", "Группа документов для показа в реестре", String.class, "");
        public static final DivisionProperty showFilePath =
                new DivisionProperty("showFilePath", "Показывать загрузку файла", Boolean.class, Boolean.TRUE);
    }
}
