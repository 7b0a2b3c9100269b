package ru.selreria.odgassist.model.utils.crypt;

/**
 * XOR-шифрование: каждый символ текста складывается по модулю 2 с символом ключа (ключ
 * повторяется по кругу). Расшифровка - та же операция.
 */
public class XorCrypt extends Crypt {

    @Override
    public int[] encrypt(String text, String key) {
        int[] data = new int[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // A char XOR a char is an int in 0..65535, so the cast back to char in decrypt keeps
            // the value; for example 'A' (65) ^ 'B' (66) = 3. An empty key throws
            // ArithmeticException from i % 0.
            data[i] = text.charAt(i) ^ key.charAt(i % key.length());
        }
        return data;
    }

    @Override
    public String decrypt(int[] data, String key) {
        StringBuilder builder = new StringBuilder(data.length);
        for (int i = 0; i < data.length; i++) {
            builder.append((char) (data[i] ^ key.charAt(i % key.length())));
        }
        return builder.toString();
    }
}
