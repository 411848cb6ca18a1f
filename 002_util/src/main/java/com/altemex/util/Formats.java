/*
 * Formats numbers as text with comma grouping and rounded decimals, either as a String or as ASCII
 * bytes in a caller's array. The public String methods take a per-thread StringBuffer, cleared on
 * each use, and pass it to private workers that append digits lowest first and then reverse the
 * buffer. formatDecimal adds a rounded fraction or, for tick sizes other than 0.01, a count of
 * ticks with a quarter-tick marker. The byte methods follow the same steps and return the number
 * of bytes written.
 */
package com.altemex.util;

public class Formats
{
    private static final String formatInteger(StringBuffer sb, long n)
    {
        return formatInteger(sb, n, 0);
    }

    /**
     * One buffer per thread keeps concurrent callers apart; results are returned as interned
     * Strings, so the buffer can be reused.
     */
    private static final ThreadLocal<StringBuffer> nfStringBuffer = new ThreadLocal<StringBuffer>();

    private static final StringBuffer getStringBuffer()
    {
        StringBuffer sb = nfStringBuffer.get();
        if (sb == null) {
            sb = new StringBuffer();
            nfStringBuffer.set(sb);
        }
        else {
            sb.delete(0, sb.length());
        }
        return sb;
    }

    private static final String formatInteger(StringBuffer sb, long n, int length)
    {
        // Digits go in lowest first, with a comma after every third digit when more follow, then
        // the sign, then zeros up to length characters, and the buffer is reversed. For example
        // -1234567 builds "765,432,1-" and reverses to "-1,234,567". Padding counts commas and
        // sign and ends up before the sign; zero gives "0" whatever the length.
        if (n != 0) {
            boolean negative = n < 0;
            n = negative ? -n : n;

            for (int i = 1; n > 0; i++) {
                sb.append(n % 10);
                n /= 10;
                if (n > 0 && i % 3 == 0) sb.append(",");
            }

            if (negative) sb.append("-");

            length -= sb.length();
            for (; length > 0; length--)
                sb.append("0");
            sb.reverse();
        }
        else {
            sb.append("0");
        }
        return sb.toString().intern();
    }

    private static final void reverse(byte b[], int off, int len)
    {
        for (int i = 0; i < len / 2; i++) {
            byte temp = b[off + i];
            b[off + i] = b[len - 1 - i + off];
            b[len - 1 - i + off] = temp;
        }
    }

    /**
     * Writes like formatInteger into sb starting at offset, adding commas only when separator is
     * non-zero, and returns the byte count. The array must have room for digits, commas, sign and
     * padding.
     */
    public static final int formatAsciiInteger(byte sb[], long n, int offset, int length, int separator)
    {
        int pos = 0;
        if (n != 0) {
            boolean negative = n < 0;
            n = negative ? -n : n;

            for (int i = 1; n > 0; i++) {
                sb[offset + pos++] = (byte) ('0' + n % 10);
                n /= 10;
                if (separator != 0 && n > 0 && i % 3 == 0) sb[offset + pos++] = ',';
            }

            if (negative) sb[offset + pos++] = '-';

            length -= pos;
            for (; length > 0; length--)
                sb[offset + pos++] = '0';
            reverse(sb, offset, pos);
        }
        else {
            sb[offset + pos++] = '0';
        }
        return pos;
    }

    private static final String formatDecimal(StringBuffer sb, double d, int n)
    {
        return formatDecimal(sb, d, n, 0.01d);
    }

    /**
     * Writes the sign itself before the integer part of the magnitude, so a negative value below
     * one in magnitude keeps its minus; len pads only the integer part.
     */
    public static final int formatAsciiDecimal(byte sb[], double d, int n, int off, int len, int separator)
    {
        int pos = 0;

        long l = 0;

        if (d < 0) {
            sb[off + pos++] = '-';
            l = (long) -d;
        }
        else {
            l = (long) d;
        }

        pos += formatAsciiInteger(sb, l, off + pos, len, separator);

        if (n > 0) {
            sb[off + pos++] = '.';
            d = d < 0 ? -d : d;
            d -= (long) d;

            for (int i = 0; i < n; i++) {
                d *= 10;
                long digit = (int) d;
                d -= digit;

                // Every digit but the last is truncated; the last is rounded up when the following
                // digit is 5 or more. For example 1.375 with n = 2 gives digits 3 and 7, the next
                // digit is 5, so the result is 1.38.
                if (i + 1 < n || (long) (d * 10) < 5) {
                    sb[off + pos++] = (byte) ('0' + digit);
                    continue;
                }

                // A 9 cannot be rounded up, so the carry moves left, skipping '.' and ',' and
                // turning 9s into 0s, until a smaller digit takes it. If it passes the first digit
                // or meets the sign, a '1' is inserted there, and the last digit is written as 0.
                // For example 9.996 with n = 2 gives 10.00.
                if (digit < 9) sb[off + pos++] = (byte) ('0' + (digit + 1));
                else {
                    int j = pos - 1;
                    for (; j >= 0; j--) {
                        byte byteAt = sb[off + j];
                        if (byteAt == '-') break;
                        if (byteAt != '.' && byteAt != ',') {
                            if (byteAt - '0' < 9) {
                                sb[off + j] = (byte) (byteAt + 1);
                                break;
                            }
                            else {
                                sb[off + j] = (byte) '0';
                            }
                        }
                    }
                    if (j < 0 || sb[off + j] == '-') {
                        System.arraycopy(sb, off + j + 1, sb, off + j + 2, pos - j - 1);
                        sb[off + j + 1] = '1';
                        pos++;
                    }
                    sb[off + pos++] = '0';
                }
            }
        }

        return pos;
    }

    private static final String formatDecimal(StringBuffer sb, double d, int n, double tickSize)
    {
        // Truncation toward zero loses the sign of values such as -0.5, so the minus goes in here;
        // formatInteger then takes its zero branch, which does not reverse, giving "-0".
        if (d < 0 && (long) d == 0) sb.append("-");
        formatInteger(sb, (long) d);

        // Only a tickSize equal to 0.01 gives decimals. Any other adds '-', the fraction as whole
        // ticks padded to two digits, then ¾, +, ¼ or a space for the remaining part of a tick.
        // For example 100.5 with tickSize 1/32 gives 16 ticks and "100-16 ".
        if (tickSize == 0.01) {
            if (n > 0) {
                sb.append(".");
                d = d < 0 ? -d : d;
                d -= (long) d;

                for (int i = 0; i < n; i++) {
                    d *= 10;
                    long digit = (int) d;
                    d -= digit;

                    if (i + 1 < n || (long) (d * 10) < 5) {
                        sb.append(digit);
                        continue;
                    }

                    if (digit < 9) sb.append(digit + 1);
                    else {
                        int j = sb.length() - 1;
                        for (; j >= 0; j--) {
                            char charAt = sb.charAt(j);
                            if (charAt == '-') break;
                            if (charAt != '.' && charAt != ',') {
                                if (charAt - '0' < 9) {
                                    sb.setCharAt(j, (char) (charAt + 1));
                                    break;
                                }
                                else {
                                    sb.setCharAt(j, '0');
                                }
                            }
                        }
                        if (j < 0 || sb.charAt(j) == '-') sb.insert(j + 1, "1");
                        sb.append("0");
                    }
                }
            }
        }
        else {
            if (n > 0) {
                sb.append("-");
                d -= (int) d;
                int fullTicks = (int) Math.round(d / tickSize);
                if (fullTicks < 10) sb.append("0");
                sb.append(fullTicks);

                d -= (fullTicks * tickSize);
                d /= tickSize;

                if (d >= 0.74) {
                    sb.append("¾");
                }
                else if (d >= 0.49) {
                    sb.append("+");
                }
                else if (d >= 0.24) {
                    sb.append("¼");
                }
                else {
                    sb.append(" ");
                }
            }
        }

        return sb.toString().intern();
    }

    public static final String formatInteger(int d, int length)
    {
        return formatInteger(getStringBuffer(), d, length);
    }

    public static final String formatInteger(int d)
    {
        return formatInteger(getStringBuffer(), d, 0);
    }

    public static final String formatDecimal(double d, int n, double tickSize)
    {
        return formatDecimal(getStringBuffer(), d, n, tickSize);
    }

    public static final String formatDecimal(double d, int n)
    {
        return formatDecimal(getStringBuffer(), d, n);
    }
}
