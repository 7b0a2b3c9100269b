package ru.selreria.odgassist.model.utils.crypt;

/**
 * Шифрование строки ключом в массив чисел и его текстовая запись (числа через DELIMITER).
 */
public abstract class Crypt {

    public static final String DELIMITER = "-";

    public abstract int[] encrypt(String text, String key);

    public abstract String decrypt(int[] data, String key);

    /**
     * Text form of an encrypted array, e.g. {12, 0, 7} gives "12-0-7".
     */
    public String arrayToStringWithDelimiter(int[] data) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(DELIMITER);
            }
            builder.append(data[i]);
        }
        return builder.toString();
    }

    /**
     * Reads back the text form written by arrayToStringWithDelimiter.
     */
    public int[] stringToArray(String text) {
        String trimmed = text.trim();
        // Blank text gives an empty array, the reverse of the "" written for an empty array.
        if (trimmed.isEmpty()) {
            return new int[0];
        }
        // The written form holds only non-negative numbers. A negative value would add a second
        // "-", and parsing the empty part between the two would throw NumberFormatException.
        String[] parts = trimmed.split(DELIMITER);
        int[] data = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = Integer.parseInt(parts[i].trim());
        }
        return data;
    }
}
