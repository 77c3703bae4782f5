// Stand-in for the Transactor host's Base64 codec (com.mstr.transactor, not available):
// the standard alphabet, handed on to java.util.Base64; decoding skips characters outside it.
package com.mstr.transactor.util;

public class Base64
{
    public Base64()
    {
    }

    public static byte[] decode(char[] data)
    {
        return java.util.Base64.getMimeDecoder().decode(new String(data));
    }

    public static char[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }
}
