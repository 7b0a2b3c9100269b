/*
 * Empty service contract that declares no methods for callers to use.
 */
package ru.od.deviation_control.services.services_Interface;

public interface RatingsQuestionsService {
}
