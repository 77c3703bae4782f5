package com.ralrerix.subscription.utils;

/**
 * Joins the chunks of a stored document or attachment.
 */
public class ChunkHandler
{
    private StringBuffer buffer = new StringBuffer();

    public ChunkHandler()
    {
    }

    public void append(String s)
    {
        if(s != null)
            buffer.append(s);
    }

    // appends the chunk without its surrounding [ and ]
    public void appendTrimMIME(String chunk)
    {
        if(chunk != null)
            buffer.append(DriverUtils.trimMIME(chunk));
    }

    public String toString()
    {
        return buffer.toString();
    }
}
