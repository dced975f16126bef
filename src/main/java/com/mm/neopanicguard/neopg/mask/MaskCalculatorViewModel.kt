/*
 * Runs a four-function calculator that uses the display label as its input buffer. appendDigit
 * builds the number in the label. operate stores the shown value as the first operand with a
 * pending operator, and a later operator or "=" applies the pending one to the first operand and
 * the shown value. All state lives in a singleton object, so every caller shares it until onClear
 * resets it.
 */
package com.mm.neopanicguard.neopg.mask

import android.widget.TextView

object MaskCalculatorViewModel {
    var operation: String? = null
    var firstOperand: Float? = null
    /**
     * True while digits are still being appended. It is false after a result or entry, so the next
     * digit replaces the label instead of extending it.
     */
    var isInTheMiddleOfTypingANumber = false

    fun setDisplayValue(value: Float, displayLabel: TextView) {
        displayLabel.text = value.toString()
    }

    fun getDisplayValue(displayLabel: TextView): Float {
        // An empty label counts as 0, which is what onClear leaves behind.
        return if (displayLabel.text.isNotEmpty()) displayLabel.text.toString().toFloat() else 0f
    }

    fun onClear(displayLabel: TextView) {
        displayLabel.text = ""
        firstOperand = null
        operation = null
        isInTheMiddleOfTypingANumber = false
    }

    fun appendDigit(displayLabel: TextView, digit: String) {
        // Caps the label at 15 characters and drops any further digits.
        if (displayLabel.text.length >= 15) return

        if (isInTheMiddleOfTypingANumber) {
            displayLabel.text = displayLabel.text.toString() + digit
        } else {
            displayLabel.text = digit
            isInTheMiddleOfTypingANumber = true
        }
    }

    fun enter(displayLabel: TextView) {
        isInTheMiddleOfTypingANumber = false
        firstOperand = getDisplayValue(displayLabel)
    }

    fun operate(displayLabel: TextView, operation: String) {
        // Stores the typed number as the first operand only when no operator is pending.
        if (isInTheMiddleOfTypingANumber && this.operation == null) {
            enter(displayLabel)
        }
        // Percent divides a second operand being typed, otherwise the stored first operand, so 50
        // becomes 0.5. Any pending operation stays as it was.
        if (operation == "%" && isInTheMiddleOfTypingANumber) {
            setDisplayValue(getDisplayValue(displayLabel) / 100, displayLabel)
            isInTheMiddleOfTypingANumber = false
            return
        }
        if (operation == "%" && this.firstOperand != null) {
            val firstOperand = this.firstOperand!!
            setDisplayValue(firstOperand / 100, displayLabel)
            enter(displayLabel)
            return
        }
        if (operation == "+/-") {
            // Changing the sign leaves the typing flag alone, so more digits append to the negated
            // text.
            setDisplayValue(getDisplayValue(displayLabel) * (-1), displayLabel)
            return
        }
        if (this.operation == null) {
            this.operation = operation
            enter(displayLabel)
        } else if (this.firstOperand != null) {
            val firstOperand = this.firstOperand!!
            when (this.operation) {
                "\u00f7" -> setDisplayValue(
                    firstOperand / getDisplayValue(displayLabel),
                    displayLabel
                )
                "\u00d7" -> setDisplayValue(
                    firstOperand * getDisplayValue(displayLabel),
                    displayLabel
                )
                "-" -> setDisplayValue(firstOperand - getDisplayValue(displayLabel), displayLabel)
                "+" -> setDisplayValue(firstOperand + getDisplayValue(displayLabel), displayLabel)
            }
            // Chaining keeps the new operator pending: 12 + 3 followed by × shows 15.0 and waits
            // with ×, while = leaves none pending. enter then stores the shown result as the next
            // first operand.
            this.operation = if (operation == "=") null else operation
            enter(displayLabel)
        }
    }
}
