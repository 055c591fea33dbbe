/*
 * Holds no state; its only member is a no-argument constructor.
 */
package com.obvivio.sybaseutil;

public class ScratchBuffer {

    public ScratchBuffer() {
    }
}
