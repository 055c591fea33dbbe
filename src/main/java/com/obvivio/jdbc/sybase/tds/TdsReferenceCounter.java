/*
 * A counter that never drops below zero, with each operation synchronized on the instance.
 * TdsSession uses this object as its lock, which is also the monitor for whole writes.
 */
package com.obvivio.jdbc.sybase.tds;

public class TdsReferenceCounter {

	private static String footprint = "$Revision: #1 $";
	private int count;
	boolean flag;

	TdsReferenceCounter() {
		flag = false;
		count = 0;
	}

	final synchronized void increment() {
		count++;
	}

	final synchronized void decrement() {
		if (count > 0)
			count--;
	}

	final synchronized void setCount(int _count) {
		count = _count;
	}

	final synchronized int getCount() {
		return count;
	}
}
