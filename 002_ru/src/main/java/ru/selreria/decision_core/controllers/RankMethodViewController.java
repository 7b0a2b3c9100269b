/*
 * Declares an empty class without fields or methods.
 */
package ru.selreria.decision_core.controllers;

public class RankMethodViewController {
}
