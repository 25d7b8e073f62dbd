package com.mitara.audiobook;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name as a reader counts them: runs of digits by their value, so "Part 2" comes
 * before "Part 10", and letters without regard to case.
 */
class FileNameComparator implements Comparator<File> {

    static FileNameComparator get() {
        return new FileNameComparator();
    }

    @Override
    public int compare(File file1, File file2) {
        String name1 = file1.getName().toLowerCase();
        String name2 = file2.getName().toLowerCase();
        int i = 0, j = 0;
        while (i < name1.length() && j < name2.length()) {
            if (Character.isDigit(name1.charAt(i)) && Character.isDigit(name2.charAt(j))) {
                int end1 = digitsEnd(name1, i), end2 = digitsEnd(name2, j);
                String number1 = name1.substring(i, end1).replaceFirst("^0+(?=.)", "");
                String number2 = name2.substring(j, end2).replaceFirst("^0+(?=.)", "");
                int comparison = number1.length() != number2.length()
                        ? number1.length() - number2.length() : number1.compareTo(number2);
                if (comparison != 0) return comparison;
                i = end1;
                j = end2;
            } else {
                if (name1.charAt(i) != name2.charAt(j)) return name1.charAt(i) - name2.charAt(j);
                i++;
                j++;
            }
        }
        return (name1.length() - i) - (name2.length() - j);
    }

    private static int digitsEnd(String name, int start) {
        int end = start;
        while (end < name.length() && Character.isDigit(name.charAt(end))) end++;
        return end;
    }
}
