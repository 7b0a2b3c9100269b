/*
 * Declares an empty class with no fields or methods.
 */
package ru.belsanor;

public class TempView {
}
