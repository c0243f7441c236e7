// Stand-in for the installer host's console table (com.installshield.util.TTYTable), used by
// ChangeObjectionsConsoleImpl and printed by TTYDisplay.printTable.
package com.installshield.util;

import java.util.ArrayList;
import java.util.List;

public class TTYTable {

    private final List<String[]> rows = new ArrayList<>();

    public void addRow(String[] row) {
        rows.add(row);
    }

    /** The rows as text lines, with the columns padded to a common width. */
    public List<String> format() {
        List<Integer> widths = new ArrayList<>();
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                int len = row[i] == null ? 0 : row[i].length();
                if (i >= widths.size()) {
                    widths.add(len);
                } else if (len > widths.get(i)) {
                    widths.set(i, len);
                }
            }
        }
        List<String> lines = new ArrayList<>();
        for (String[] row : rows) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < row.length; i++) {
                String cell = row[i] == null ? "" : row[i];
                sb.append(cell);
                if (i < row.length - 1) {
                    for (int p = cell.length(); p < widths.get(i) + 2; p++) {
                        sb.append(' ');
                    }
                }
            }
            lines.add(sb.toString());
        }
        return lines;
    }
}
