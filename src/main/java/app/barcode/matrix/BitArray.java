/*
 * Growable sequence of bits packed into an int array, 32 bits per word. Bits are added at the end
 * one at a time, or from an int or another BitArray, and read back by index, as a text dump or as
 * bytes packed most significant bit first. Each append first calls ensureCapacity so that the word
 * array always holds at least size bits.
 */
package app.barcode.matrix;

import java.util.Arrays;

public final class BitArray implements Cloneable {
    // bits packed 32 per int, lowest bit first
    private int[] words;
    /**
     * Number of bits appended so far. It can be smaller than words.length * 32, the capacity.
     */
    private int size;

    public BitArray() {
        this.size = 0;
        this.words = new int[1];
    }

    /**
     * Uses the given array directly rather than copying it, so the caller must not change it
     * afterwards.
     */
    BitArray(int[] words, int size) {
        this.words = words;
        this.size = size;
    }

    /**
     * Rounds up to whole words, so size 33 gives 2 ints and size 0 gives an empty array.
     */
    private static int[] makeArray(int size) {
        return new int[(size + 31) / 32];
    }

    @Override
    public BitArray clone() {
        return new BitArray(this.words.clone(), this.size);
    }

    /**
     * Grows only when needed, to exactly enough words for size bits, and copies the old words into
     * the low slots.
     */
    private void ensureCapacity(int size) {
        if (size > this.words.length * 32) {
            int[] newBits = makeArray(size);
            System.arraycopy(this.words, 0, newBits, 0, this.words.length);
            this.words = newBits;
        }
    }

    public void appendBit(boolean bit) {
        ensureCapacity(this.size + 1);
        if (bit) {
            // Bit index size goes to word size/32 at position size mod 32; with size 37 that is
            // word 1, bit 5.
            this.words[this.size / 32] |= 1 << (this.size & 0x1F);
        }
        this.size++;
    }

    public void appendBitArray(BitArray other) {
        int otherSize = other.size;
        ensureCapacity(this.size + otherSize);
        for (int i = 0; i < otherSize; i++) {
            appendBit(other.get(i));
        }
    }

    // appends the lowest numBits bits of value, most significant first
    public void appendBits(int value, int numBits) {
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        // With value 5 (binary 101) and numBits 3, this loop appends 1, 0, 1.
        ensureCapacity(this.size + numBits);
        for (int bit = numBits; bit > 0; bit--) {
            appendBit(((value >> (bit - 1)) & 1) == 1);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitArray)) {
            return false;
        }
        BitArray other = (BitArray) o;
        // Both the bit count and the whole backing array must match, so spare words beyond size
        // count too.
        return this.size == other.size && Arrays.equals(this.words, other.words);
    }

    // packs bits starting at bitOffset into numBytes bytes, most significant bit first
    public void toBytes(int bitOffset, byte[] array, int offset, int numBytes) {
        // bitOffset is a local copy, so it advances 8 bits per output byte without touching the
        // caller's value.
        for (int i = 0; i < numBytes; i++) {
            int theByte = 0;
            for (int j = 0; j < 8; j++) {
                if (get(bitOffset)) {
                    theByte |= 1 << (7 - j);
                }
                bitOffset++;
            }
            array[offset + i] = (byte) theByte;
        }
    }

    public void xor(BitArray other) {
        // This checks the number of words, not the number of bits.
        if (this.words.length != other.words.length) {
            throw new IllegalArgumentException("Sizes don't match");
        }
        for (int i = 0; i < this.words.length; i++) {
            this.words[i] ^= other.words[i];
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(this.size);
        for (int i = 0; i < this.size; i++) {
            // Puts a space before each group of 8 bits, including the first one.
            if ((i & 7) == 0) {
                builder.append(' ');
            }
            builder.append(get(i) ? 'X' : '.');
        }
        return builder.toString();
    }

    public boolean get(int i) {
        return (this.words[i / 32] & (1 << (i & 0x1F))) != 0;
    }

    public int getSize() {
        return this.size;
    }

    @Override
    public int hashCode() {
        return this.size * 31 + Arrays.hashCode(this.words);
    }

    public int getSizeInBytes() {
        // Rounds up, so 9 bits need 2 bytes.
        return (this.size + 7) / 8;
    }

}
