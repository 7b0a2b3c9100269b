package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.util.converter.Converter;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Shows a Double in plain notation without trailing zeros (1.2E-4 becomes "0.00012", 5.0 becomes "5")
 * and reads such text back, with a comma or a dot as the decimal separator.
 */
public class DoubleConverter implements Converter<String, Double> {

    @Override
    public Double convertToModel(String value, Class<? extends Double> targetType, Locale locale) throws ConversionException {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // Spaces are removed and a comma becomes a dot, so "1 234,5" reads as 1234.5.
            // Double.valueOf also accepts "NaN" and "Infinity".
            return Double.valueOf(value.trim().replace(',', '.').replace(" ", ""));
        } catch (NumberFormatException e) {
            throw new ConversionException("Не число: " + value, e);
        }
    }

    @Override
    public String convertToPresentation(Double value, Class<? extends String> targetType, Locale locale) throws ConversionException {
        if (value == null) {
            return "";
        }
        if (value.isNaN() || value.isInfinite()) {
            // BigDecimal.valueOf throws on NaN and infinities, so these keep Double's own text,
            // which convertToModel reads back.
            return value.toString();
        }
        // BigDecimal.valueOf goes through Double.toString, so 0.1 shows as "0.1", not its binary
        // expansion.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    @Override
    public Class<Double> getModelType() {
        return Double.class;
    }

    @Override
    public Class<String> getPresentationType() {
        return String.class;
    }
}
