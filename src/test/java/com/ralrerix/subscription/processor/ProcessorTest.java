package com.ralrerix.subscription.processor;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class ProcessorTest
{
    /** the Decider first finds no 'seen' (Start 2 stores it), then finds it and ends at the Terminator */
    @Test
    public void programTakesBothBranchesOfItsDecider() throws Exception
    {
        StringWriter out = new StringWriter();
        // Debug output is collected in this writer.
        Debugger.out = new PrintWriter(out, true);
        com.ralrerix.subscription.processor.Test.main(new String[] {
            "src/test/resources/processor/branches.xml", "src/test/resources/processor/answer.txt" });
        String text = out.toString();
        // Only the text after "*** final state" is checked. If the marker is missing, substring
        // throws instead of the assertion failing.
        String finalState = text.substring(text.indexOf("*** final state"));
        assertTrue(text, finalState.indexOf("answer=yes") > 0 && finalState.indexOf("seen=yes") > 0);
    }
}
