// Stand-in for the installer host's console display (com.installshield.util.TTYDisplay), used by
// the installer's *ConsoleImpl panel views to print text and read the user's answers.
package com.installshield.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;

public class TTYDisplay {

    private final BufferedReader in;
    private final PrintStream out;
    private final boolean systemConsole;
    private int baseIndent;
    private int pageLineCount = 20;
    private int lineWidth = 79;

    public TTYDisplay() {
        this(new BufferedReader(new InputStreamReader(System.in)), System.out, true);
    }

    public TTYDisplay(BufferedReader in, PrintStream out) {
        this(in, out, false);
    }

    private TTYDisplay(BufferedReader in, PrintStream out, boolean systemConsole) {
        this.in = in;
        this.out = out;
        this.systemConsole = systemConsole;
    }

    public int getBaseIndent() {
        return baseIndent;
    }

    public void setBaseIndent(int baseIndent) {
        this.baseIndent = Math.max(0, baseIndent);
    }

    public int getPageLineCount() {
        return pageLineCount;
    }

    public void setPageLineCount(int pageLineCount) {
        this.pageLineCount = pageLineCount;
    }

    public void print(String text) {
        out.print(text);
        out.flush();
    }

    public void printLine() {
        out.println();
    }

    public void printLine(String text) {
        printIndentedLine(text, 0);
    }

    public void printIndentedLine(String text) {
        printIndentedLine(text, 3);
    }

    /** Prints text at the base indent plus indent, one output line per line of text. */
    public void printIndentedLine(String text, int indent) {
        String pad = " ".repeat(baseIndent + Math.max(0, indent));
        for (String line : String.valueOf(text).split("\r?\n", -1)) {
            out.println(pad + line);
        }
    }

    public void printHRule() {
        out.println(" ".repeat(baseIndent) + "-".repeat(Math.max(1, lineWidth - baseIndent)));
    }

    /** Prints a long text a page at a time, waiting for ENTER between pages. */
    public void printPage(String text) {
        String[] lines = String.valueOf(text).split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            printLine(lines[i]);
            if ((i + 1) % pageLineCount == 0 && i + 1 < lines.length) {
                prompt("Press ENTER to read the text [Type q to quit]");
            }
        }
    }

    public void printTable(TTYTable table) {
        for (String line : table.format()) {
            printLine(line);
        }
    }

    /** Reads one line after showing the prompt; null at end of input. */
    public String prompt(String text) {
        print(" ".repeat(baseIndent) + text + " ");
        return readLine();
    }

    /** Like prompt(String), showing and returning defaultValue when the answer is empty. */
    public String prompt(String text, String defaultValue) {
        String answer = prompt(text + " [" + defaultValue + "]");
        return answer == null || answer.trim().length() == 0 ? defaultValue : answer;
    }

    /** Asks for a number between min and max until one is given; an empty answer gives defaultValue. */
    public int promptInt(String text, int defaultValue, int min, int max) {
        while (true) {
            String answer = prompt(text + " [" + defaultValue + "]");
            if (answer == null || answer.trim().length() == 0) {
                return defaultValue;
            }
            try {
                int value = Integer.parseInt(answer.trim());
                if (value >= min && value <= max) {
                    return value;
                }
            } catch (NumberFormatException e) {
                // asked again below
            }
            printLine("Please enter a number from " + min + " to " + max + ".");
        }
    }

    /** Reads a line without echo when a console is attached. */
    public String promptPassword(String text) {
        Console console = System.console();
        if (console != null && systemConsole) {
            char[] pw = console.readPassword("%s", " ".repeat(baseIndent) + text + " ");
            return pw == null ? null : new String(pw);
        }
        return prompt(text);
    }

    private String readLine() {
        try {
            return in.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
