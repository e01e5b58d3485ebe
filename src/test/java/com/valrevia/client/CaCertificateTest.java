/*
 * Stores two certificates of 700 and 301 bytes through the CA client and reads them back, once as
 * raw bytes and once as Base64 text. It then checks the index list before and after a delete. The
 * test name says certificates travel in pieces, so these lengths check that every piece is joined
 * back byte for byte.
 */
package com.valrevia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrevia.sim.sdk.CardTestBase;

import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaCertificateTest extends CardTestBase {

    @Test
    public void certificatesGoInPiecesAndComeBackWhole() throws Exception {
        ClientForCaApplet ca = new ClientForCaApplet(connected());
        assertTrue(ca.selectCaApplet());
        byte[] cert = new byte[700];
        // A seeded Random gives the same certificate bytes on every run, so a failure can be
        // repeated exactly.
        new Random(1).nextBytes(cert);
        assertTrue(ca.importCert(1, cert));
        assertArrayEquals(cert, ca.exportCertByte(1));

        byte[] other = new byte[301];
        new Random(2).nextBytes(other);
        String base64 = Base64.getEncoder().encodeToString(other);
        // With the String overload the text must come back identical from exportCert, not just
        // decode to the same bytes.
        assertTrue(ca.importCert(2, base64));
        assertEquals(base64, ca.exportCert(2));

        assertEquals(Arrays.asList(1, 2), ca.getAllCertIndex());
        assertTrue(ca.deleteCert(1, false));
        assertEquals(Arrays.asList(2), ca.getAllCertIndex());
    }
}
