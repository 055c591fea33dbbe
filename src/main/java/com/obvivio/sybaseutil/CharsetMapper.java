package com.obvivio.sybaseutil;

import java.nio.charset.Charset;

/**
 * Encodes and decodes text in a Java charset.
 */
public class CharsetMapper {

    private final Charset charset;

    private CharsetMapper(Charset charset) {
        this.charset = charset;
    }

    public static CharsetMapper forName(String name, Object context) throws UtilityException {
        try {
            return new CharsetMapper(Charset.forName(name));
        } catch (IllegalArgumentException ex) {
            throw new UtilityException("Unsupported charset: " + name);
        }
    }

    // Returns the bytes and puts their count in length[0].
    public byte[] encode(String text, int[] length) {
        byte[] b = text.getBytes(charset);
        length[0] = b.length;
        return b;
    }

    public String decode(byte[] b) {
        return new String(b, charset);
    }
}
