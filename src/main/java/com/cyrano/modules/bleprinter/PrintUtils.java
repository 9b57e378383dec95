/*
 * Sends receipt output to a printer. Call setPrinterWidthBy58 or setPrinterWidthBy80 first: they
 * store the printer and the line width the layout helpers use. Until then, writes are dropped and
 * lines are laid out for 32 columns. printTwoData and printThreeData only build padded strings,
 * which the caller then passes to printText. All state is static, so the printer set last serves
 * every caller.
 */
package com.cyrano.modules.bleprinter;

import com.android.print.sdk.PrinterInstance;

import java.nio.charset.Charset;

/**
 * ESC/POS output for receipt printers: commands, GBK text and lines laid out in columns, a Chinese
 * character taking two of them.
 */
public class PrintUtils {
    private static final Charset GBK = Charset.forName("GBK");

    public static final byte[] RESET = {0x1b, 0x40};
    public static final byte[] ALIGN_LEFT = {0x1b, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1b, 0x61, 0x01};
    public static final byte[] LINE_SPACING_DEFAULT = {0x1b, 0x32};
    public static final byte[] DOUBLE_HEIGHT_WIDTH = {0x1d, 0x21, 0x11};
    public static final byte[] NORMAL = {0x1d, 0x21, 0x00};
    public static final byte[] BOLD = {0x1b, 0x45, 0x01};
    public static final byte[] BOLD_CANCEL = {0x1b, 0x45, 0x00};

    private static PrinterInstance printer;

    /**
     * Columns in one line: 32 on 58 mm paper, 48 on 80 mm.
     */
    private static int lineWidth = 32;

    public static void setPrinterWidthBy58(PrinterInstance printerInstance) {
        printer = printerInstance;
        lineWidth = 32;
    }

    public static void setPrinterWidthBy80(PrinterInstance printerInstance) {
        printer = printerInstance;
        lineWidth = 48;
    }

    /**
     * Nothing is sent while no printer is connected.
     */
    public static void selectCommand(byte[] command) {
        if (printer != null) {
            printer.write(command);
        }
    }

    public static void printText(String text) {
        // String.getBytes(Charset) replaces characters GBK can't encode instead of throwing.
        selectCommand(text.getBytes(GBK));
    }

    /**
     * One line with leftText at the left and rightText at the right.
     */
    public static String printTwoData(String leftText, String rightText) {
        // At 32 columns, "Total" (5) and "12.50" (5) get 22 spaces between them. If the two texts
        // together take 32 columns or more, one space still separates them and the line runs over.
        return leftText + spaces(lineWidth - columns(leftText) - columns(rightText)) + rightText;
    }

    /**
     * One line with leftText at the left, middleText centred and rightText at the right.
     */
    public static String printThreeData(String leftText, String middleText, String rightText) {
        // The first gap starts middleText at column (lineWidth - middle) / 2. At 32 columns, with
        // left "A" (1), middle "x2" (2) and right "9.9" (3): 15 - 1 gives 14 spaces and a
        // 17-column line, then 32 - 17 - 3 gives 12 more spaces.
        String line = leftText + spaces((lineWidth - columns(middleText)) / 2 - columns(leftText)) + middleText;
        return line + spaces(lineWidth - columns(line) - columns(rightText)) + rightText;
    }

    /**
     * The columns a text takes, its line break left out.
     */
    private static int columns(String text) {
        // GBK takes one byte for an ASCII character and two for a Chinese one, so the byte count
        // equals the printed width; "小计" counts as 4.
        return text.replace("\n", "").getBytes(GBK).length;
    }

    /**
     * At least one space, so that texts too long for the line stay apart.
     */
    private static String spaces(int count) {
        StringBuilder builder = new StringBuilder(" ");
        for (int i = 1; i < count; i++) {
            builder.append(' ');
        }
        return builder.toString();
    }
}
