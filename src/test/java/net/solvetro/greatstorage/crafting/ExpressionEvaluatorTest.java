/*
 * Checks that ExpressionEvaluator computes integer arithmetic with spaces, parentheses and unary
 * minus, and answers -1 for input that is incomplete, has trailing words, or divides by zero.
 */
package net.solvetro.greatstorage.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExpressionEvaluatorTest {
    @Test
    void evaluatesArithmeticAndAnswersMinusOneForWhatDoesNotParse() {
        assertEquals(14, ExpressionEvaluator.evaluate(" 2 * (3 + 4) "));
        // Worked example: -(64/8) + 2 = -8 + 2 = -6.
        assertEquals(-6, ExpressionEvaluator.evaluate("-(64/8) + 2"));
        assertEquals(-1, ExpressionEvaluator.evaluate("2 +"));
        assertEquals(-1, ExpressionEvaluator.evaluate("12 stacks"));
        assertEquals(-1, ExpressionEvaluator.evaluate("5/0"));
    }
}
