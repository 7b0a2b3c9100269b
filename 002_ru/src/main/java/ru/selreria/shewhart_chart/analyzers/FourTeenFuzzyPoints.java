/*
 * Finds runs of at least 14 consecutive points whose successive steps alternate between rising and
 * falling, and records each run as its own sequence in results. calculate walks the steps once,
 * counting alternating steps. It hands each finished run to checkIsBadAndAdd along with the index
 * just past the run's last point, and that method keeps only runs that are long enough. The
 * results list is never cleared, so repeated calls keep appending.
 */
package ru.selreria.shewhart_chart.analyzers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.Direction;
import ru.selreria.shewhart_chart.controller.PlotSequence;
import ru.selreria.shewhart_chart.controller.UnableToCalculateException;

/*
Четырнадцать попеременно возрастающих и убывающих точек подряд.
*/
public class FourTeenFuzzyPoints implements AnalyzerInterface {
    private final PlotSequence plotSequence;
    private List<PlotSequence> results = new ArrayList<>();

    public FourTeenFuzzyPoints(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;
    }


    @Override
    public String getName() {
        return "Особые структуры. Четырнадцать попеременно возрастающих и убывающих точек";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void calculate() throws UnableToCalculateException {
        // Значения всех точек
        List<Double> values = plotSequence.getValues();
        // Если меньше 14 точек, то ошибка
        if(values.size() < 14){
            throw new UnableToCalculateException("Для попеременного анализа необходимо не менее 14 точек");
        }
        // Текущая фаза возрастания или убывания
        Direction direction = Direction.NONE;
        // Counts steps, not points: a run of n alternating steps covers n + 1 points, and the
        // first step (0 to 1) is already counted here.
        int elementsInRow = 1;
        // Значение предыдущей точки
        Double lastValue = values.get(1);
        // Определяем тип перемены у первой точки
        if(values.get(0) > lastValue){
            direction = Direction.FALLING;
        } else {
            // A tie between the first two points takes this RISING branch, whereas a tie inside
            // the loop below counts as FALLING.
            direction = Direction.RISING;
        }
        // for all point in chart
        for(int i = 2; i < values.size(); i++){
            // current value
            Double value = values.get(i);
            // Находим текущий trend
            Direction currentType;
            // current direction
            if(value > lastValue){
                currentType = Direction.RISING;
            } else {
                currentType = Direction.FALLING;
            }

            // Если направление не сменилось, чередование прервано
            if(direction == currentType){
                // Two steps in the same direction end the run at point i - 1; the new run restarts
                // with the single step from i - 1 to i, so the two runs share point i - 1.
                checkIsBadAndAdd(elementsInRow, i);
                elementsInRow = 1;
            } else {
                elementsInRow++;
            }

            lastValue = value;
            direction = currentType;
        }

        checkIsBadAndAdd(elementsInRow, values.size());
    }

    private void checkIsBadAndAdd(int elementsInRow, int i) {
        // elementsInRow + 1 is the point count, so 13 alternating steps are enough. Example: 14
        // strictly alternating points at indices 0..13 give 13 steps, and the final call with i =
        // 14 copies indices 14 - 13 - 1 = 0 through 13.
        if(elementsInRow + 1 >= 14){
            // Создаём новую последовательность
            PlotSequence badSequence = new PlotSequence(plotSequence.getName());
            results.add(badSequence);
            // Добавляем точки участка в серию
            for(int index = i - elementsInRow - 1; index < i; index++) {
                badSequence.addValue(
                        plotSequence.getValues().get(index),
                        plotSequence.getDateList().get(index),
                        plotSequence.getSigns().get(index));
            }
        }
    }

    @Override
    public List<PlotSequence> getResults() {
        return results;
    }

    @Override
    public Map<String, String> getCalculatedParameters() {
        return new HashMap<>();
    }
}
