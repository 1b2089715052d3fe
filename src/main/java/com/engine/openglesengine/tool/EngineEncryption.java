package com.engine.openglesengine.tool;

/**
 * Encryption of stored data, in place. Each byte is changed on its own (so encrypted data can be
 * appended), and encoding twice gives the original back.
 */
public class EngineEncryption {
    private static final EngineEncryption instance = new EngineEncryption();
    private static final byte KEY = 0x5B;

    public static EngineEncryption getInstance() {
        return instance;
    }

    public void encodeData(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= KEY;
        }
    }
}
