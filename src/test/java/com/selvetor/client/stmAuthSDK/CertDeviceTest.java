/*
 * Tests that a CertDevice built from a seed and a key size can sign and verify, encrypt and
 * decrypt. It also tests that its keys survive persist and resurrect, both with a PIN and without
 * one. With a PIN, resurrect returns 0 when it restores and 1 when the PIN is refused. The lenient
 * flag lets a wrong PIN through while keeping the protected keys, so they can be written back.
 * device() gives each test a fresh device from the same seed and size with a fixed serialNumber.
 */
package com.selvetor.client.stmAuthSDK;

import static org.junit.Assert.*;

import org.junit.Test;

public class CertDeviceTest {
    /**
     * The second message in the verify test differs only in the amount, so a passing verify must
     * depend on the whole byte array.
     */
    static final byte[] MSG = "transfer 100 to 12345".getBytes();

    static CertDevice device() {
        CertDevice c = new CertDevice("key seed".getBytes(), 1024);
        // The serial is assigned straight to the field, since the constructor here takes only the
        // seed and the size.
        c.serialNumber = "200000001231";
        return c;
    }

    @Test
    public void signVerifyEncryptDecrypt() {
        CertDevice c = device();
        byte[] sig = c.sign(MSG);
        assertTrue(c.verify(sig, MSG));
        assertFalse(c.verify(sig, "transfer 900 to 12345".getBytes()));
        assertTrue(c.verify(sig, MSG, c.getPublicKey()));
        byte[] enc = c.encrypt(MSG);
        assertArrayEquals(MSG, c.decrypt(enc));
        // Ciphertext made with the static encrypt under getDstPublicKey opens with this device's
        // decrypt, so in this setup the destination key pairs with the device's own private key.
        assertArrayEquals(MSG, c.decrypt(CertDevice.encrypt(MSG, c.getDstPublicKey())));
        // A device from another seed returns null for ciphertext it cannot open, rather than
        // throwing.
        assertNull(new CertDevice("other seed".getBytes(), 1024).decrypt(enc));
    }

    @Test
    public void persistWithPinRestoresKeys() throws Exception {
        CertDevice c = device();
        byte[] data = c.persist("1234");
        CertDevice r = new CertDevice();
        assertEquals(0, r.resurrect(data, "1234", false));
        assertEquals(c.getPublicKey(), r.getPublicKey());
        assertEquals(c.getPrivateKey(), r.getPrivateKey());
        assertArrayEquals(MSG, r.decrypt(c.encrypt(MSG)));
        // Without the lenient flag, a wrong PIN gives 1.
        assertEquals(1, new CertDevice().resurrect(data, "9999", false));

        // lenient: a wrong PIN keeps the protected keys, so they can be written back unchanged
        CertDevice lenient = new CertDevice();
        // The return value is 0 for both a right and a wrong PIN here, so in lenient mode the
        // caller cannot learn from it whether the PIN matched.
        assertEquals(0, lenient.resurrect(data, "9999", true));
        CertDevice again = new CertDevice();
        assertEquals(0, again.resurrect(lenient.persist("9999"), "1234", false));
        assertEquals(c.getPrivateKey(), again.getPrivateKey());
        // so does a wrong PIN whose key passes the padding check of the first key by chance
        CertDevice chance = new CertDevice();
        assertEquals(0, chance.resurrect(data, "0647", true));
        assertEquals(0, again.resurrect(chance.persist("0647"), "1234", false));
        assertEquals(c.getPrivateKey(), again.getPrivateKey());
    }

    @Test
    public void persistWithoutPinRestoresKeys() throws Exception {
        CertDevice c = device();
        CertDevice r = new CertDevice();
        // The no-PIN resurrect takes the blob from the no-argument persist; its result is not
        // checked, only the keys it restores.
        r.resurrect(c.persist());
        assertEquals(c.getPrivateKey(), r.getPrivateKey());
        // The destination public key travels in the no-PIN blob as well as the device's own key.
        assertEquals(c.getDstPublicKey(), r.getDstPublicKey());
        assertArrayEquals(MSG, r.decrypt(c.encrypt(MSG)));
    }
}
