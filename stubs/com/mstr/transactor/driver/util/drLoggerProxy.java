// Stand-in for the Transactor host's log table writer (com.mstr.transactor, not available):
// prints one line per entry on standard error.
package com.mstr.transactor.driver.util;

public class drLoggerProxy
{
    public drLoggerProxy()
    {
    }

    public void write(String table, int severity, String[] headers, String[] values)
    {
        StringBuffer line = new StringBuffer(table);
        for(int i = 0; i < headers.length && i < values.length; i++)
            line.append(' ').append(headers[i]).append('=').append(values[i]);
        System.err.println(line.toString());
    }
}
