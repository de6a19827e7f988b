/*
 * Fixed-capacity circular char buffer whose size is a power of two, so indexes wrap with a bit
 * mask. Adding at either end of a full buffer overwrites the char at the opposite end. endsWith
 * matches a suffix against the newest chars, and toString copies the contents out in order.
 */
package com.mivorio.dev218177.app208037;

import java.util.NoSuchElementException;

public final class CharRingBuffer {
	final char[] buffer;
	int head;
	int size;
	int mask;
	
	public CharRingBuffer(int capacity) {
		int n = capacity >= 4 ? capacity : 4;
        // Rounds up to a power of two by smearing the top bit of n-1 rightward and adding one: 4
        // stays 4, 5 becomes 8, and 100 becomes 128. Capacities under 4 become 4.
        n = (n - 1) | ((n - 1) >>> 1);
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        n = n + 1;
		this.buffer = new char[n]; 
		// Because mask is length-1, i & mask equals i mod length for non-negative i, and it wraps
		// -1 to length-1 in addFirst.
		this.mask = this.buffer.length - 1;
	}
	
	public int remaining() {
        return buffer.length - size;
    }
	
	public boolean endsWith(char[]s) {
		if(size >= s.length) {
			final int len = s.length;
			// start may run past the array, and the mask wraps each index. Example with length 8,
			// head 6, size 4 and a 2-char suffix: start is 8, so slots 0 and 1 are compared.
			final int start = this.head + size - s.length;
			for(int i = 0; i < len; i++) {
				if(this.buffer[(start+i)&mask] != s[i])
					return false;
			}
			return true;
		}
		return false;
	}
	
	public boolean endsWith(CharSequence s) {
		if(size >= s.length()) {
			final int len = s.length();
			final int start = this.head + size - s.length();
			for(int i = 0; i < len; i++) {
				if(this.buffer[(start+i)&mask] != s.charAt(i))
					return false;
			}
			return true;
		}
		return false;
	}
	
	
	public void addFirst(char e) {
		this.head = (head - 1) & mask;
        this.buffer[head] = e;
        // When full, the new char has overwritten the last one, so size stays at capacity.
        if (size != buffer.length)
            size++;
	}
	
	public char removeFirst() {        
        if (size == 0) {
            throw new NoSuchElementException();
        }
        final char e = this.buffer[head];
        this.head = (head + 1) & mask;
        size--;
        return e;
    }
	
	public char peekFirst() {
		if(size == 0)
			return 0;
		return this.buffer[head];		
	}
	
	public char peekLast() {
		if(size == 0)
			return 0;		
		return this.buffer[(head + size - 1) & mask];	
	}
	
	public boolean addLast(char e) {
        this.buffer[(head + size) & mask] = e;
        // When full, the write lands on the oldest char at head, so head moves on to keep order;
        // the result is always true.
        if (size == buffer.length)
            this.head = (head + 1) & mask;
        else
            size++;
        return true;
    }
	
	public String toString() {
		char[] result = new char[(this.size)];
		if (this.size > 0) {
			// endPart is the wrapped slot after the last char. Example with length 8, head 6, size
			// 4: endPart is 2, so slots 6–7 and then 0–1 are copied. A full buffer with head above
			// 0 has endPart equal to head and takes the wrapped branch.
			final int endPart = (this.head + this.size) & mask;
            if (head < endPart) {
                System.arraycopy(this.buffer, head, result, 0, size);
            } else if (head == 0) {
                System.arraycopy(this.buffer, 0, result, 0, size);
            } else if (head >= endPart) {
                final int len = this.buffer.length - head; 
                System.arraycopy(this.buffer, head, result, 0, len);
                System.arraycopy(this.buffer, 0, result, len, endPart);
            }
        }
		return new String(result);	
	}
}
