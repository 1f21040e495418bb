package org.bouncycastle.crypto.paddings;

import my_java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * A padding used to pad blocks out in preparation for encryption.
 */
public interface BlockCipherPadding
{
    /**
     * initialise the padder.
     * @param random the secure random number generator to use (if needed).
     * @throws IllegalArgumentException if the generator passed in is null and the padding scheme needs it.
     */
    void init(SecureRandom random)
        throws IllegalArgumentException;

    /**
     * return the name of the algorithm the padder implements.
     * 
     * @return the name of the algorithm the padder implements.
     */
    public String getPaddingName();

    /**
     * add the pad bytes to the passed in block, returning the
     * number of bytes added.
     */
    public int addPadding(
        byte[] in,
        int inOff);

    /**
     * return the number of pad bytes present in the block.
     */
    public int padCount(byte[] in) throws InvalidCipherTextException;
}
