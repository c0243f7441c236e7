/*
 * Each test wraps a script fragment in an ICE-SCRIPT root, interprets it against a fresh context
 * stack and returns the final value of result.
 */
package com.soldetix.ice.interpreter;

import static org.junit.Assert.assertEquals;

import com.soldetix.ice.util.ICEXmlUtil;

import org.junit.Test;

/**
 * Runs iceBUILDER scripts; each script writes what it found into the variable "result", declared
 * by the test in the outermost context.
 */
public class ICEXmlScriptInterpreterTest {

    private static Object run(String body) throws Exception {
        ICEContextsStack contexts = new ICEContextsStack();
        contexts.pushNewContext();
        contexts.addScriptVariable("result", "STRING");
        new ICEXmlScriptInterpreter(ICEXmlUtil.createXmlDocument("<ICE-SCRIPT>" + body + "</ICE-SCRIPT>", false)).interpret(contexts);
        // Only the context pushed above should remain, so a block, function or try that does not
        // pop its own context leaves the count above 1.
        assertEquals("contexts left on the stack", 1, contexts.getCurrentContextNumber());
        return contexts.getScriptVariable("result");
    }

    @Test
    public void functionWithoutArgumentsIsCalledWithEmptyParentheses() throws Exception {
        // The function assigns to its own name, and that value is what the call f() hands to
        // result, giving "done".
        assertEquals("done", run("<FUNCTION NAME=\"f\" ARGUMENTS=\"\"><SET>f = \"done\"</SET></FUNCTION>"
                + "<SET>result = f()</SET>"));
    }

    @Test
    public void caughtExceptionLeavesTheEnclosingScopesAsTheyWere() throws Exception {
        // x is declared again after the block that declared it, once the block is left
        assertEquals("caught", run("<BLOCK><VARIABLE NAME=\"x\" TYPE=\"STRING\"/>"
                + "<TRY><EXCEPTION>\"failed\"</EXCEPTION><CATCH EXCEPTION=\"java.lang.Exception\"><SET>result = \"caught\"</SET></CATCH></TRY>"
                + "</BLOCK><VARIABLE NAME=\"x\" TYPE=\"STRING\"/>"));
    }

    @Test
    public void nullValueEqualsOnlyNull() throws Exception {
        // Only the first and fourth conditions hold, so "1" and then "4" are appended and result
        // ends as "14": a null n equals itself and differs from "a".
        assertEquals("14", run("<VARIABLE NAME=\"n\" TYPE=\"STRING\" REFERENCE=\"null\"/>"
                + "<IF CONDITION=\"$n == $n\"><SET>result = $result + \"1\"</SET></IF>"
                + "<IF CONDITION=\"$n != $n\"><SET>result = $result + \"2\"</SET></IF>"
                + "<IF CONDITION=\"$n == &quot;a&quot;\"><SET>result = $result + \"3\"</SET></IF>"
                + "<IF CONDITION=\"$n != &quot;a&quot;\"><SET>result = $result + \"4\"</SET></IF>"));
    }
}
