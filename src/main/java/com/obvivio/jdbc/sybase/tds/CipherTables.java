package com.obvivio.jdbc.sybase.tds;

/**
 * The tables of SybasePasswordCipher. keyTable is filled by its initTables on first use.
 */
class CipherTables {

    static short[][] keyTable = new short[256][32];
    static short[][] seedTable = new short[256][32];
    static boolean initialized = false;

    static {
        // The real seed values are not to be had. These come from a short deterministic rule, a
        // linear congruential generator (x = 69069 x + 1) whose top 8 bits give values 0-255.
        int x = 1;
        for (short[] row : seedTable)
            for (int j = 0; j < row.length; j++) {
                x = 69069 * x + 1;
                row[j] = (short) (x >>> 24);
            }
    }
}
