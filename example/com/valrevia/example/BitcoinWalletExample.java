/*
 * Runs one Robolectric test that acts like an app using the SDK. It sets up the card host and a
 * card with a name and PIN, initializes the SDK with a callback that only prints connection
 * states, and connects with the same name and PIN. The test moves the main looper clock forward
 * itself until the connection state reads 16. It then drives the wallet client in a fixed order:
 * select, setup with a seed hash and PIN, PIN check, public key, and sign and verify on one hash.
 */
package com.valrevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valrevia.applet.BitcoinApplet;
import com.valrevia.card.SimCard;
import com.valrevia.card.SimCardHost;
import com.valrevia.client.ClientForBitcoinApplet;
import com.valrevia.sim.sdk.ValreviaSim;
import com.valrevia.sim.sdk.ValreviaSimCallback;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays an app that uses the SDK, with Robolectric as the phone and the stand-in card from stubs/:
 * connect, then drive the Bitcoin wallet applet. Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class BitcoinWalletExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SimCardHost.setUp(app);
        // The new card is not kept in a variable, but it must carry the same name and PIN that
        // connect is given below.
        new SimCard(app, "VALREVIA00A1", "123456");

        ValreviaSim sim = ValreviaSim.initialize(app, new ValreviaSimCallback() {
            @Override
            public void onMsgBack(byte[] resp) {
            }

            @Override
            public void onMsgBack(String packageName, String appName) {
            }

            @Override
            public void onConnectionStateChange(int connState) {
                System.out.println("connection state: " + connState);
            }

            @Override
            public void onMsgWrite(int write) {
            }
        });
        sim.connect("VALREVIA00A1", "123456");
        // Each round moves the looper clock 10 ms and sleeps 2 ms of real time, so after 2000
        // rounds about 20 s of looper time have passed. The loop ends either when the state reads
        // 16 or when those rounds run out.
        for (int i = 0; i < 2000 && ValreviaSim.getConnectionState() != 16; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }

        ClientForBitcoinApplet wallet = new ClientForBitcoinApplet(sim);
        byte[] pin = {1, 2, 3, 4};
        System.out.println("select: " + wallet.selectBitcoinApplet());
        // The seed handed to setup is a 32-byte SHA-256 digest, and the PIN given here is the one
        // verifyPin checks next.
        System.out.println("setup: " + wallet.setup(sha256("my seed"), pin));
        System.out.println("verify PIN: " + wallet.verifyPin(pin));
        // The same four numbers (3, 44, 0, 0) are passed to getPublicKey, sign and verify, so the
        // signature is checked against the key printed here.
        Map key = wallet.getPublicKey(3, 44, 0, 0);
        System.out.println("public key: " + BitcoinApplet.bytesToHex((byte[]) key.get("publickey")));
        System.out.println("address: " + key.get("address"));
        byte[] hash = sha256("send 1 coin");
        byte[] signature = wallet.sign(hash, 3, 44, 0, 0);
        System.out.println("signature: " + BitcoinApplet.bytesToHex(signature));
        System.out.println("verify: " + wallet.verify(hash, signature, 3, 44, 0, 0));
        sim.close();
    }

    /**
     * getBytes uses the platform default charset; for these ASCII strings any ASCII-compatible
     * charset gives the same digest.
     */
    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes());
    }
}
