/*
 * Checks APISecurity's hex conversion both ways and its Base64 encoding, which alters some bytes
 * before encoding.
 */
package com.jallenia.util.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APISecurityTest {

    @Test
    public void hexConversionsRoundTripAndPadSmallBytes() throws Exception {
        // 0x01 and 0x0f must come out as two digits with a leading zero, 0xff and 0x80 as unsigned
        // values, and decoding the hex must return the original bytes.
        byte[] bytes = {0x01, 0x0f, (byte) 0xff, (byte) 0x80, 0x7f, 0x10};
        String hex = APISecurity.byteArr2HexStr(bytes);

        assertEquals("010fff807f10", hex);
        assertArrayEquals(bytes, APISecurity.hexStr2ByteArr(hex));
    }

    @Test
    public void base64EncodeShiftsFirstAndThirdBytes() {
        // The expected input to plain Base64 has the first byte raised by 3 and the third lowered
        // by 2; the result also ends in a newline.
        byte[] shifted = {'a' + 3, 'b', 'c' - 2, 'd'};
        assertEquals(Base64.getEncoder().encodeToString(shifted) + "\n", APISecurity.BASE64Encode("abcd"));
    }
}
