// Stand-in for an outside string utility that can't be had here: splits a string on commas,
// keeping empty parts, by handing on to the JDK's String.split.
package com.common.stream;

public class StringSplitter {

    public static final char SEPARATOR = ',';

    public static String[] split(String text) {
        return text.split(String.valueOf(SEPARATOR), -1);
    }
}
