/*
 * Checks ExpressionParser.evaluate on its own, without Android: operator precedence, implicit
 * multiplication, trigonometry in degrees, factorial and percent. It also checks which inputs
 * evaluate rejects with IllegalArgumentException. Results are compared as doubles with small
 * tolerances, or exactly where the value is exact.
 */
package com.telnonor.neocalc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ExpressionParserTest {

    private fun eval(expr: String) = ExpressionParser.evaluate(expr)

    @Test
    fun operatorsFollowPrecedenceAndPowerIsRightAssociative() {
        assertEquals(14.0, eval("2+3×4"), 1e-9)
        assertEquals(-10.0, eval("2-3×4"), 1e-9)
        assertEquals(4.0, eval("8÷4×2"), 1e-9)
        // Right-associative: 2^(3^2) = 2^9 = 512, not (2^3)^2 = 64.
        assertEquals(512.0, eval("2^3^2"), 1e-9)
        assertEquals(20.0, eval("(2+3)×4"), 1e-9)
        // Unary minus binds tighter than the power: (−2)^2 = 4.
        assertEquals(4.0, eval("-2^2"), 1e-9)
        assertEquals(Double.NEGATIVE_INFINITY, eval("-5÷0"), 0.0)
        assertTrue(eval("0÷0").isNaN())
    }

    @Test
    fun implicitMultiplication() {
        assertEquals(2 * Math.PI, eval("2π"), 1e-9)
        assertEquals(14.0, eval("2(3+4)"), 1e-9)
        assertEquals(6.0, eval("(2)(3)"), 1e-9)
        // A number before √ multiplies it: 3 × √4 = 3 × 2 = 6.
        assertEquals(6.0, eval("3√4"), 1e-9)
    }

    @Test
    fun functionsTakeDegrees() {
        assertEquals(0.5, eval("sin(30)"), 1e-9)
        assertEquals(0.5, eval("cos(60)"), 1e-9)
        assertEquals(1.0, eval("tan(45)"), 1e-9)
        assertEquals(2.0, eval("log(100)"), 1e-9)
        assertEquals(4.0, eval("√(16)"), 1e-9)
        assertEquals(3.0, eval("√9"), 1e-9)
        assertEquals(1.0, eval("ln(e)"), 1e-9)
        // A missing closing parenthesis is accepted, and "sqrt" is a written name for √.
        assertEquals(5.0, eval("sqrt(25"), 1e-9)
    }

    @Test
    fun factorialAndPercent() {
        assertEquals(120.0, eval("5!"), 0.0)
        // Factorial applies twice: (3!)! = 6! = 720.
        assertEquals(720.0, eval("3!!"), 0.0)
        assertEquals(0.5, eval("50%"), 1e-12)
        // Each percent divides by 100 again: 50 ÷ 100 ÷ 100 = 0.005.
        assertEquals(0.005, eval("50%%"), 1e-12)
        assertTrue(eval("2.5!").isNaN())
        assertTrue(eval("(0-1)!").isNaN())
        // 171! exceeds the largest double and overflows to positive infinity instead of failing.
        assertEquals(Double.POSITIVE_INFINITY, eval("171!"), 0.0)
        assertEquals(1.5e13, eval("1.5E+13"), 0.0)
    }

    @Test
    fun malformedInputIsRejected() {
        // The input is passed as the assertion message, so a failure names the case that was let
        // through.
        for (bad in listOf("", "2)", "1..2", ".", "sinx(30)", "foo(1)", "x", "2+")) {
            assertThrows(bad, IllegalArgumentException::class.java) { eval(bad) }
        }
    }
}
