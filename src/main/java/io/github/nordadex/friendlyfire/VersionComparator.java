/*
 * Compares two version strings by their runs of digits in order, ignoring every other character.
 */
package io.github.nordadex.friendlyfire;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VersionComparator {
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private VersionComparator() {}

    static int compare(String left, String right) {
        Matcher leftNumber = NUMBER.matcher(left == null ? "" : left);
        Matcher rightNumber = NUMBER.matcher(right == null ? "" : right);
        while (true) {
            boolean leftMatched = leftNumber.find();
            boolean rightMatched = rightNumber.find();
            // A side with fewer numbers counts as 0 for the rest, so 1.2 equals 1.2.0, and 1.10
            // beats 1.9 because 10 > 9. A null string counts as empty, and suffixes are ignored,
            // so 1.2-beta equals 1.2.
            if (!leftMatched && !rightMatched) {
                return 0;
            }
            long leftValue = leftMatched ? parse(leftNumber.group()) : 0L;
            long rightValue = rightMatched ? parse(rightNumber.group()) : 0L;
            int comparison = Long.compare(leftValue, rightValue);
            if (comparison != 0) {
                return comparison;
            }
        }
    }

    private static long parse(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            // A run of digits too long for a long is treated as the largest possible value.
            return Long.MAX_VALUE;
        }
    }
}
