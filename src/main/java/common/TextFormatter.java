package common;

public final class TextFormatter {
    public static String formatWithAffixes(int number, String prefix, String suffix) {
        return prefix + number + suffix;
    }
}
