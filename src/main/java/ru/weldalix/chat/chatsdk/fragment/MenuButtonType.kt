package ru.weldalix.chat.chatsdk.fragment

/**
 * Перечисления типов кнопок, поддерживаемых в MessageContextMenuDialog.
 *
 * После добавления нового типа его также следует добавить в методы
 * showButtons и setupCallbacks в классе MessageContextMenuDialog.
 *
 */
enum class MenuButtonType {
    /**
     * Names are passed through dialog arguments as strings and parsed with valueOf, so renaming a
     * constant changes that contract.
     */
    REPLY, RESEND, COPY, DELETE
}
