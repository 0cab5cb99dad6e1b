/*
 * Evaluates integer arithmetic with +, -, *, /, parentheses and unary minus by recursive descent
 * over the text with its whitespace removed. It returns -1 for blank input, for any parse or
 * arithmetic error, and when characters are left over. parseExpr, parseTerm and parseFactor call
 * each other in precedence order, and all of them advance the shared pos cursor.
 */
package net.solvetro.greatstorage.crafting;

/**
 * 简单数学表达式计算器。
 * 支持：加减乘除、括号、负号。
 * 不支持：变量、函数。
 * 失败返回 -1。
 */
public final class ExpressionEvaluator {

    private ExpressionEvaluator() {}

    public static long evaluate(String input) {
        if (input == null || input.isBlank()) return -1;
        try {
            Parser parser = new Parser(input.replaceAll("\\s+", ""));
            long result = parser.parseExpr();
            // Text left after a complete expression, such as the ')' in "1+2)", counts as failure.
            if (parser.pos < parser.text.length()) return -1;
            return result;
        } catch (Exception e) {
            return -1;
        }
    }

    private static class Parser {
        final String text;
        int pos;

        Parser(String text) { this.text = text; this.pos = 0; }

        long parseExpr() {
            long result = parseTerm();
            // Looping instead of recursing keeps subtraction left-associative, so "8-3-2" gives 3.
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '+') { pos++; result += parseTerm(); }
                else if (c == '-') { pos++; result -= parseTerm(); }
                else break;
            }
            return result;
        }

        long parseTerm() {
            long result = parseFactor();
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '*') { pos++; result *= parseFactor(); }
                else if (c == '/') {
                    pos++;
                    long divisor = parseFactor();
                    if (divisor == 0) throw new ArithmeticException("div by zero");
                    // Long division truncates toward zero, so "7/2" is 3 and "-7/2" is -3.
                    result /= divisor;
                }
                else break;
            }
            return result;
        }

        long parseFactor() {
            if (pos >= text.length()) throw new RuntimeException("unexpected end");
            char c = text.charAt(pos);
            // Unary minus binds to a single factor and may repeat, so "--3" is 3 and "-2*3" is -6.
            if (c == '-') {
                pos++;
                return -parseFactor();
            } else if (c == '(') {
                pos++;
                long result = parseExpr();
                if (pos < text.length() && text.charAt(pos) == ')') {
                    pos++;
                } else {
                    throw new RuntimeException("missing ')'");
                }
                return result;
            } else if (Character.isDigit(c)) {
                int start = pos;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
                // A digit run too long for a long makes parseLong throw, and evaluate turns that
                // into -1.
                return Long.parseLong(text.substring(start, pos));
            }
            throw new RuntimeException("unexpected char: " + c);
        }
    }
}
