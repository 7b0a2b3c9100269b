/*
 * Builds one node of a tree of answer elements that links upward to its parent node, while its
 * children are kept only as plain elements. Whether any children were added decides if the node
 * counts as last. From such a leaf, gererateUpstreamList follows the parent links to the root and
 * packs each node's element into an AnswerCombination.
 */
package ru.od.assist.process_tester.domain;

import java.util.ArrayList;
import java.util.List;

public class AnswerCombinationTreeBuilder{


    /**
     * A null parent marks the root and ends the upward walk.
     */
    private AnswerCombinationTreeBuilder parent;
    private AnswerElements current;
    /**
     * Only its emptiness matters here, through isLast; getChildrens hands out this live list.
     */
    private List<AnswerElements> childrens = new ArrayList<>();


    public AnswerCombinationTreeBuilder(AnswerCombinationTreeBuilder parent,AnswerElements current){
        this.parent = parent;
        this.current = current;
    }

    public AnswerCombinationTreeBuilder(AnswerElements current){
        this(null,current);
    }

    public void addChildren(AnswerElements combination){
        childrens.add(combination);
    }

    public boolean isLast(){
        return childrens.isEmpty();
    }


    public AnswerCombinationTreeBuilder getParent() {
        return parent;
    }

    public AnswerElements getCurrent() {
        return current;
    }

    public void setCurrent(AnswerElements current) {
        this.current = current;
    }

    public void setParent(AnswerCombinationTreeBuilder parent) {
        this.parent = parent;
    }

    public List<AnswerElements> getChildrens() {
        return childrens;
    }

    public void setChildrens(List<AnswerElements> childrens) {
        this.childrens = childrens;
    }

    public AnswerCombination gererateUpstreamList(){

        // Nodes with any child throw UnsupportedOperationException.
        if(!isLast()){
            throw new UnsupportedOperationException("Operation is supported only for final blocks");
        }

        ArrayList<AnswerElements> answerCombinations = new ArrayList<>();

        AnswerCombinationTreeBuilder block = this;

        // Collects leaf first and root last: for root A, child B and leaf C, the list is [C, B,
        // A].
        while (block != null){
            answerCombinations.add(block.getCurrent());
            block = block.getParent();
        }


        return new AnswerCombination(answerCombinations);
    }
}
