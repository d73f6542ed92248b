package ru.weldalix.chat.chatsdk.viewmodels

/**
 * Статус сохранения чата.
 */
sealed class SaveChatStatus {

   /** Инициализация. */
   object Init : SaveChatStatus()

   /** Ошибка. */
   data class Error(val error: Int) : SaveChatStatus()

   /** Ошибка сервера. */
   data class ServerError(val errorMessage: String?) : SaveChatStatus()

   /** Отправляется. */
   object Sending : SaveChatStatus()

   /** Успешно. */
   object Success : SaveChatStatus()

   /** Возврат. */
   object Back : SaveChatStatus()
}
