/*
 * Holds one combination of answer elements as a list, and treats two combinations as equal when
 * each contains every element of the other, whatever the order.
 */
package ru.od.assist.process_tester.domain;

import java.util.ArrayList;
import java.util.List;

public class AnswerCombination {

    public AnswerCombination(){

    }

    public AnswerCombination(AnswerElements answerElements){
        // The field initializer runs before any constructor body, so this constructor and the list
        // constructor can add to the list directly.
        this.answerElements.add(answerElements);
    }

    public AnswerCombination(List<AnswerElements> answerElements){
        this.answerElements.addAll(answerElements);
    }

    public AnswerCombination(AnswerCombination answerCombination){
        this.answerElements = new ArrayList<>(answerCombination.answerElements);
    }

    public List<AnswerElements> answerElements = new ArrayList<>();


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnswerCombination that = (AnswerCombination) o;
        // Order and repeats are ignored, so [a, a, b] equals [b, a].
        return answerElements.containsAll(that.answerElements) && that.answerElements.containsAll(answerElements);
    }

    @Override
    public int hashCode() {
        // A constant keeps equal combinations in any order on the same hash, and every instance
        // falls into one hash bucket.
        return 1;
    }
}
