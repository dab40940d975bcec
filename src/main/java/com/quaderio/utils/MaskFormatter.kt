/*
 * A TextWatcher that rewrites the field after every edit; only afterTextChanged does any work. It
 * strips the text to digits, lays them over the mask and writes the result back, while isUpdating
 * stops that setText from entering the watcher again.
 */
package com.quaderio.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps the digits typed in an EditText in the form of a mask, where '#' stands for a digit and
 * any other character is written as it is, e.g. "(##)#####-####". A mask character is written only
 * when a digit follows it, so deleting works across it; digits beyond the mask are dropped.
 */
class MaskFormatter private constructor(private val mask: String, private val editText: EditText) : TextWatcher {

    companion object {
        fun createTextWatcher(mask: String, editText: EditText): TextWatcher = MaskFormatter(mask, editText)
    }

    private var isUpdating = false

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) { }

    override fun afterTextChanged(editable: Editable?) {
        if (isUpdating || editable == null) return

        // Mask characters, typed or left over, are dropped here as well, which is why already
        // formatted text rebuilds to itself.
        val digits = editable.filter { it.isDigit() }
        val formatted = StringBuilder()
        var index = 0
        // With the mask (##)#### and the digits 123, the loop writes (, 1, 2, ), 3 and then stops
        // at the next '#', giving (12)3.
        for (maskChar in mask) {
            if (index >= digits.length) break
            if (maskChar == '#') formatted.append(digits[index++]) else formatted.append(maskChar)
        }

        // Comparing first avoids a setText when nothing changed; the cursor goes to the end
        // because the rebuilt text can be longer or shorter than what was typed.
        if (formatted.toString() != editable.toString()) {
            isUpdating = true
            editText.setText(formatted)
            editText.setSelection(formatted.length)
            isUpdating = false
        }
    }
}
