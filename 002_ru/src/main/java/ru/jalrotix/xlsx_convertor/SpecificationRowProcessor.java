package ru.jalrotix.xlsx_convertor;

import org.springframework.stereotype.Component;

/**
 * Marks the package {@code ru.jalrotix.xlsx_convertor} for the application's component scan.
 */
@Component
public class SpecificationRowProcessor {
}
