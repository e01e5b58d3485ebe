/*
 * Compares Base64Codec with the JDK encoder on lengths 30, 31 and 32, which leave remainders 0, 1
 * and 2 modulo 3. That covers output with no padding, with two "=" and with one "=". A character
 * outside the alphabet must throw Base64DecodeException.
 */
package com.valrevia.sim.ble.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class Base64CodecTest {

    @Test
    public void agreesWithJdkWithAndWithoutPadding() {
        Random random = new Random(3);
        for (int length = 30; length <= 32; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            String jdk = Base64.getEncoder().encodeToString(data);
            assertEquals(jdk, new String(Base64Codec.encode(data)));
            assertArrayEquals(data, Base64Codec.decode(jdk));
        }
    }

    @Test(expected = Base64DecodeException.class)
    public void invalidCharactersAreRefused() {
        Base64Codec.decode("QUJD*EVG");
    }
}
