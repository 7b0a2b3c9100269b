package ru.selreria.odgassist.v3.components.points_editor_view;

import com.vaadin.ui.Component;

import java.util.List;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * Компонент, который позволяет вводить и отображать результат обработки точки
 */
public interface PointResultEditor extends Component {

    /**
     * Следующий код устанавливает в редактор результат, который он должен отображать
     */
    void setValue(DesktopSweepPointV2 value);

    /**
     * Следующий код устанавливает набор результатов, которые когда-либо выполнялись на этом участке
     */
    void setHistory(List<DesktopSweepPointV2> history);

    /**
     * Следующий код проверяет, сохранен ли результат в базе данных или еще нет
     */
    boolean isTransient();

    /**
     * Следующий код возвращает ту позицию, которую помогает обрабатывать этот редактор
     */
    Point getPoint();

    /**
     * Следующий код возвращает результат, который используется в этом редакторе
     */
    DesktopSweepPointV2 getValue();

    /**
     * Следующий код возвращает карточку мастера
     */
    MasterUser getMasterUser();

    /**
     * Следующий код сохраняет результат
     */
    void save();

    /**
     * Следующий код переводит редактор в режим редактирования там, где это возможно.
     */
    void edit();

    /**
     * Следующий код выполняет удаление результата там где это предусмотрено
     */
    void remove();

    /**
     * Следующий код принудительно запускает вычисление результата.
     */
    void execute();

    /**
     * Следующий код выполняет предварительный этап перед вычислением результата
     */
    void prexecute();

    /**
     * Следующий код отображает информационную форму по параметру
     */
    void showInformation();

    /**
     * Следующий код отображает форму редактирования исправлений
     */
    void showCorrections();

    /**
     * Следующий код проверяет, можно ли редактировать результат
     */
    boolean canBeEdited();

    /**
     * Следующий код проверяет, можно ли удалять результат
     */
    boolean canBeRemoved();

    /**
     * Следующий код проверяет, есть ли возможность выполнить расчет
     */
    boolean canBeExecuted();

    /**
     * Следующий код проверяет есть ли информация по параметру
     */
    boolean hasInformation();

    /**
     * Следующий код проверяет, есть ли исправления точки
     */
    boolean hasCorrections();

    /**
     * Следующий код устанавливает признак наличия механизма считывания данных с оборудования
     */
    void setHasHardwareObtainer(boolean hasHardwareObtainer);

    /**
     * Следующий код проверяет, есть ли механизм считывания данных с железа
     */
    boolean getHasHardwareObtainer();

    /**
     * Следующий код вызывает считывание данных с оборудования
     * и записывает их в результат
     */
    void obtainDataFromHardware();

    /**
     * Следующий код управляет видимостью кнопки сохранения
     */
    void setSaveVisible(boolean flag);

    /**
     * Следующий код активирует секцию отображения деталей обработки точки
     */
    void showFormulaDetails();

    /**
     * Следующий код прячет отображаемый на интерфейсе блок управления панелью редактора
     */
    void hideControlBlock();

    /**
     * Следующий код задает внешний диапазон значений результата.
     *
     * @param ranges Диапазоны значений поля.
     */
    void setExternalRange(FillingViewForList.Ranges ranges);

    /**
     * Следующий код проверяет корректность данных, введенных в редакторе результата.
     * По умолчанию данные считаются корректными.
     */
    default boolean isValid() {
        // Editors that accept any input need not override this; only editors with their own
        // constraints on the entered data return false.
        return true;
    }
}
