/*
 * Declares an empty public class with no fields or methods.
 */
package ru.selreria.decision_core.view;

public class ExpertWeightingMethodView{
}
