/*
 * Encrypts a short digit string with XorCrypt, turns the int array into its delimited text form
 * and parses that back. The parsed array must equal the encrypted one and must decrypt to the
 * original text with the same key.
 */
package ru.selreria.odgassist.model.utils.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XorCryptTest {

    @Test
    public void encryptedBadgeTextDecryptsBackThroughItsTextForm() {
        Crypt crypt = new XorCrypt();
        String key = "test-key";
        int[] encrypted = crypt.encrypt("12345", key);
        String text = crypt.arrayToStringWithDelimiter(encrypted);

        int[] parsed = crypt.stringToArray(text);

        assertArrayEquals(encrypted, parsed);
        assertEquals("12345", crypt.decrypt(parsed, key));
    }
}
