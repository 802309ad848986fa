package com.lorroza.cardloan.utils;

public final class EmojiDealUtil {

    private EmojiDealUtil() {}

    /**
     * Drops emoji: code points outside the BMP, variation selectors, and the miscellaneous-symbol
     * and dingbat blocks. Other text is kept.
     */
    public static String getNonEmojiString(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        text.codePoints().filter(cp -> !isEmoji(cp)).forEach(sb::appendCodePoint);
        return sb.toString();
    }

    private static boolean isEmoji(int cp) {
        return Character.isSupplementaryCodePoint(cp)
                || (cp >= 0xFE00 && cp <= 0xFE0F)
                || (cp >= 0x2600 && cp <= 0x27BF);
    }
}
