/*
 * Holds mutable working arrays: four int state words, two int counters, and a 64-byte buffer.
 */
package com.obvivio.sybaseutil.encrypt;

public class MD4Context {
public MD4Context(){ 
   state = new int[4];
   count = new int[2];
   buffer = new byte[64];
}
public int state[] = null;
public int count[] = null;
byte buffer[] = null;
}
