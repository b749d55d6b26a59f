/*
 * Fixes PasswordDigest's behaviour: AES encryption tied to a secret, rejection of null or empty
 * secrets, and a 32-hex-digit digest. It also covers the byte shifting in convertPassword,
 * whole-string comparison and the four lines main prints.
 */
package com.quanotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PasswordDigestTest {

    @Test
    public void aesRoundTripsOnlyWithTheSameSecret() {
        // A CJK character and a space check that the text survives the round trip; a different
        // secret must not recover the plaintext.
        String cipherText = new PasswordDigest("library").aesEncrypt("書 test");

        assertNotNull(cipherText);
        assertNotEquals("書 test", cipherText);
        assertEquals("書 test", new PasswordDigest("library").aesDecrypt(cipherText));
        assertNotEquals("書 test", new PasswordDigest("other").aesDecrypt(cipherText));
    }

    @Test
    public void emptySecretIsRefused() {
        // Null and empty secrets must each throw IllegalArgumentException from the constructor;
        // reaching fail means one was accepted.
        for (String secret : new String[] {null, ""}) {
            try {
                new PasswordDigest(secret);
                fail("secret " + secret + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void digestGivesThirtyTwoHexDigitsPerInput() {
        String digest = PasswordDigest.digest("test2");

        // The digest is 32 lowercase hex digits, stable for repeated input and different for other
        // input; null is digested like the empty string.
        assertTrue(digest.matches("[0-9a-f]{32}"));
        assertEquals(digest, PasswordDigest.digest("test2"));
        assertNotEquals(digest, PasswordDigest.digest("test3"));
        assertEquals(PasswordDigest.digest(""), PasswordDigest.digest(null));
    }

    @Test
    public void convertPasswordShiftsEveryThirdByte() {
        // For abcd, bytes 0 and 3 change (61 to c2, 64 to c5, each raised by 0x61), while b and c
        // come out as 62 and 63.
        assertEquals("c26263c5", PasswordDigest.convertPassword("abcd"));
    }

    @Test
    public void isEqualComparesWholeStrings() {
        assertTrue(PasswordDigest.isEqual("abc", "abc"));
        assertFalse(PasswordDigest.isEqual("abc", "abd"));
        // A prefix is not equal: abc and ab differ.
        assertTrue(PasswordDigest.isNotEqual("abc", "ab"));
        assertFalse(PasswordDigest.isNotEqual("abc", "abc"));
    }

    @Test
    public void mainPrintsItsFourLines() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // System.out is redirected to capture main's output and restored in finally even if main
        // throws; \R splits on any line break.
        System.setOut(new PrintStream(out, true));
        try {
            PasswordDigest.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        String[] lines = out.toString(StandardCharsets.UTF_8).split("\\R");

        assertEquals(4, lines.length);
        assertTrue(lines[0].startsWith("aesEncrypt: "));
        assertEquals("aesDecrypt: true", lines[1]);
        assertEquals("digest: " + PasswordDigest.digest("test2"), lines[2]);
        assertEquals("isEqual: true", lines[3]);
    }
}
