/*
 * Evaluates a calculator expression string to a Double. evaluate normalizes display symbols and
 * resets the cursor, then the call descends through parseExpression, parseTerm, parsePower,
 * parseUnary, parsePostfix and parseFactor, each level consuming characters at the shared pos and
 * calling the next tighter level. The cursor and input are held in the object's fields and shared
 * by all calls, so two evaluations must not run at the same time. Malformed input throws
 * IllegalArgumentException, while overflow and domain errors come back as infinity or NaN.
 */
package com.telnonor.neocalc

import kotlin.math.E
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Recursive descent parser for evaluating mathematical expressions
 * Supports: +, -, ×, ÷, ^, √, (), functions
 */
object ExpressionParser {
    /**
     * Index of the next unread character in expression. Every parse method reads and advances it.
     */
    private var pos = 0
    private var expression = ""

    fun evaluate(expr: String): Double {
        // Spaces are removed, so "1 2" reads as the number 12.
        expression = expr
            .replace("×", "*")
            .replace("÷", "/")
            .replace("−", "-")
            .replace(" ", "")
        
        pos = 0
        val result = parseExpression()
        
        // Rejects leftover input. "2)" parses 2 and then fails at ')', since only a parenthesis
        // opened earlier consumes one.
        if (pos < expression.length) {
            throw IllegalArgumentException("Unexpected character at position $pos: ${expression[pos]}")
        }
        
        return result
    }

    // expression → term (('+' | '-') term)*
    private fun parseExpression(): Double {
        // Left-associative: 8-3-2 gives (8-3)-2 = 3.
        var result = parseTerm()
        
        while (pos < expression.length) {
            when (peek()) {
                '+' -> {
                    pos++
                    result += parseTerm()
                }
                '-' -> {
                    pos++
                    result -= parseTerm()
                }
                else -> break
            }
        }
        
        return result
    }

    // term → power (('*' | '/') power | power)*
    private fun parseTerm(): Double {
        var result = parsePower()
        
        while (pos < expression.length) {
            when {
                peek() == '*' -> {
                    pos++
                    result *= parsePower()
                }
                peek() == '/' -> {
                    pos++
                    val divisor = parsePower()
                    // Division by zero is resolved by the sign of the dividend: 5/0 gives +∞, -5/0
                    // gives -∞, 0/0 and NaN/0 give NaN.
                    if (divisor == 0.0) {
                        result = when {
                            result == 0.0 || result.isNaN() -> Double.NaN // 0/0 indeterminate
                            result > 0.0 -> Double.POSITIVE_INFINITY
                            else -> Double.NEGATIVE_INFINITY
                        }
                    } else {
                        result /= divisor
                    }
                }
                // Handle implicit multiplication: 2π, 2(3+4), (2)(3)
                peek() == '(' || peek().isLetter() || peek() == '√' -> {
                    // An implicit product binds at term level, so 2(3)^2 gives 2*9 = 18. "2e"
                    // gives 2*E, because parseNumber reverts an exponent that has no digits.
                    result *= parsePower()
                }
                else -> break
            }
        }
        
        return result
    }

    // power → unary ('^' power)?
    private fun parsePower(): Double {
        var result = parseUnary()
        
        if (pos < expression.length && peek() == '^') {
            // Right associative: 2^3^2 gives 2^9 = 512.
            pos++
            result = result.pow(parsePower()) // Right associative
        }
        
        return result
    }


    // unary → ('-' | '+')? postfix
    private fun parseUnary(): Double {
        // The sign binds tighter than '^', so -2^2 evaluates as (-2)^2 = 4. It covers only one
        // postfix operand, so "--2" reaches parseNumber at '-' and throws.
        if (pos < expression.length && peek() == '-') {
            pos++
            return -parsePostfix()
        }
        if (pos < expression.length && peek() == '+') {
            pos++
            return parsePostfix()
        }
        return parsePostfix()
    }

    // postfix → factor ('!' | '%')*
    private fun parsePostfix(): Double {
        // Postfix operators chain left to right: 3!% gives 6/100 = 0.06. 50% is just 0.5 and does
        // not depend on any other operand.
        var result = parseFactor()
        
        while (pos < expression.length) {
            when (peek()) {
                '!' -> {
                    pos++
                    result = factorial(result)
                }
                '%' -> {
                    pos++
                    result /= 100.0
                }
                else -> break
            }
        }
        return result
    }

    // factor → NUMBER | '(' expression ')' | function | constant
    private fun parseFactor(): Double {
        // Handle parentheses; a missing ')' is tolerated
        if (pos < expression.length && peek() == '(') {
            pos++ // consume '('
            val result = parseExpression()
            if (pos < expression.length && peek() == ')') {
                pos++ // consume ')'
            }
            return result
        }
        
        // Handle functions
        if (pos < expression.length && (peek().isLetter() || peek() == '√')) {
            return parseFunction()
        }
        
        // Handle constants
        if (pos < expression.length && peek() == 'π') {
            pos++
            return PI
        }
        
        // Handle numbers
        return parseNumber()
    }

    private fun parseFunction(): Double {
        val char = peek()
        
        if (char == '√') {
            pos++
            if (pos < expression.length && peek() == '(') {
                pos++ // consume '('
                val arg = parseExpression()
                if (pos < expression.length && peek() == ')') {
                    pos++ // consume ')'
                }
                return sqrt(arg)
            }
            // Handle √ without parentheses: √4 = 2
            // Parse a postfix expression (avoids consuming '^' but allows 4! or 4%)
            return sqrt(parsePostfix())
        }
        
        // Parse function name
        val start = pos
        // Reads the whole run of letters, so "pie" becomes a single unknown name. Names match
        // case-insensitively after lowercase.
        while (pos < expression.length && peek().isLetter()) {
            pos++
        }
        val funcName = expression.substring(start, pos).lowercase()
        
        // Named constants
        if (funcName == "pi" || funcName == "π") return PI
        if (funcName == "e") return E
        
        // Expect opening parenthesis for the function call
        if (pos >= expression.length || peek() != '(') {
            // A bare unknown name such as "x" throws here, before any argument is parsed.
            throw IllegalArgumentException("Unknown identifier or missing parenthesis: $funcName")
        }
        
        pos++ // consume '('
        val arg = parseExpression()
        
        if (pos < expression.length && peek() == ')') {
            pos++ // consume ')'
        }
        
        // Trig arguments are taken in degrees, so sin(30) gives 0.5. log and ln of negatives give
        // NaN, and ln(0) gives negative infinity.
        return when (funcName) {
            "sqrt" -> sqrt(arg)
            "sin" -> sin(Math.toRadians(arg)) // Convert to radians for calc
            "cos" -> cos(Math.toRadians(arg))
            "tan" -> tan(Math.toRadians(arg))
            "log" -> log10(arg)
            "ln" -> ln(arg)
            else -> throw IllegalArgumentException("Unknown function: $funcName")
        }
    }


    private fun parseNumber(): Double {
        val start = pos
        var hasDecimal = false
        
        // Parse digits and single decimal point
        while (pos < expression.length && (peek().isDigit() || peek() == '.')) {
            if (peek() == '.') {
                // In "1.2.3" parsing stops before the second dot, and evaluate then rejects that
                // dot as unexpected.
                if (hasDecimal) break // Stop at second decimal
                hasDecimal = true
            }
            pos++
        }
        
        // Parse exponent part (e.g., E+12, e-5, E10)
        if (pos < expression.length && (peek() == 'E' || peek() == 'e')) {
            val savedPos = pos
            pos++
            if (pos < expression.length && (peek() == '+' || peek() == '-')) {
                pos++
            }
            var hasExpDigits = false
            while (pos < expression.length && peek().isDigit()) {
                pos++
                hasExpDigits = true
            }
            // If no digits after E, revert (e.g. "2E" next to implicit mult)
            if (!hasExpDigits) {
                pos = savedPos
            }
        }
        
        // Reached when the current character starts nothing valid, as with empty input, a lone ')'
        // or a leading '*'.
        if (start == pos) {
            throw IllegalArgumentException("Expected number at position $pos")
        }
        
        // "." alone passes the loop but fails conversion. "5." and ".5" convert to 5.0 and 0.5.
        return expression.substring(start, pos).toDoubleOrNull() 
            ?: throw IllegalArgumentException("Invalid number: ${expression.substring(start, pos)}")
    }

    private fun peek(): Char {
        // The NUL sentinel past the end matches no operator, letter or digit, so every loop stops
        // there.
        return if (pos < expression.length) expression[pos] else '\u0000'
    }

    private fun factorial(n: Double): Double {
        if (n < 0) return Double.NaN
        // Above 170 the product exceeds the Double range, so an integer gives infinity directly.
        if (n > 170) return if (n == Math.floor(n)) Double.POSITIVE_INFINITY else Double.NaN
        
        val num = n.toLong()
        // Non-integers such as 2.5 give NaN. 5! multiplies 2 through 5 to get 120, and 0! and 1!
        // skip the loop and give 1.
        if (num.toDouble() != n) return Double.NaN // Factorial only for integers
        
        var result = 1.0
        for (i in 2..num) {
            result *= i
        }
        return result
    }
}
