/*
 * Computes the cursor position in a formatted phone field after a character is added or removed.
 */
package ru.weldalix.chat.chatsdk.util

/**
 * Возвращает корректную позицию курсора в зависимости от удаленного или добавленного символа
 */
internal fun setCursorPosition(isAdding: Boolean, start: Int, inputChar: Char?): Int {
    var cursorPosition = start
    when {
        isAdding -> {
            // When adding, for example start 7 gives 10, start 12 gives 14, and start 4 gives 5.
            when (cursorPosition) {
                in 0..2 -> return 5
                7 -> return cursorPosition + 3
                12, 15 -> return cursorPosition + 2
            }
        }
        // When removing, start 3 stays 3 unless the character is '(', which gives 4.
        cursorPosition >= 3 && (inputChar == null || inputChar != '(') -> return cursorPosition
    }
    return cursorPosition + 1
}
