/*
 * Keeps command help entries in insertion order and renders them as an aligned list, one line per
 * command, with each name right-padded to the longest name, then " - " and its description.
 */
package com.priritia.util.console;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.text.StrBuilder;

class CmdInfo {
    /**
     * Insertion-ordered map from command to description; re-adding a command replaces its text but
     * keeps its first position.
     */
    private final Map cmdInfos;

    public CmdInfo() {
        cmdInfos = new LinkedHashMap();
    }

    public void addCmdInfo(String cmd, String info) {
        cmdInfos.put(cmd, info);
    }

    public String getCmdInfo() {
        int maxCmdLength = 0;
        for (Iterator iterator = cmdInfos.keySet().iterator(); iterator.hasNext();) {
            String cmd = (String) iterator.next();
            if (maxCmdLength < cmd.length()) {
                maxCmdLength = cmd.length();
            }
        }

        StrBuilder builder = new StrBuilder();
        for (Iterator iterator = cmdInfos.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String cmd = (String) entry.getKey();
            String info = (String) entry.getValue();
            // With commands "help" and "start" the width is 5, so the line reads "help  - "
            // followed by its description; an empty map yields an empty string.
            builder.appendFixedWidthPadRight(cmd, maxCmdLength, ' ').append(" - ").appendln(info);
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        return getCmdInfo();
    }

}
