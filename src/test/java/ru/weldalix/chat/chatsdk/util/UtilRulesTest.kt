package ru.weldalix.chat.chatsdk.util

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.weldalix.chat.chatsdk.util.ext.isEmail
import ru.weldalix.chat.chatsdk.util.ext.phoneFormatter

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {

    @Test
    fun phoneMaskFormatsAsTyped() {
        assertEquals("+7 (999) 123-45-67", "79991234567".phoneFormatter(false))
        assertEquals("+7 (999) 12", "899912".phoneFormatter(false))
        assertEquals("+7 (", "".phoneFormatter(true))
    }

    @Test
    fun emailNeedsNameAtAndDottedDomain() {
        assertTrue("user@mail.ru".isEmail())
        assertFalse("user@mail".isEmail())
        assertFalse("user mail.ru".isEmail())
    }

    @Test
    fun offlineFlagSurvivesParceling() {
        val status = ConnectionStatus()
        status.isOffline().value = true
        val parcel = Parcel.obtain()
        status.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertTrue(ConnectionStatus.createFromParcel(parcel).isOffline().value)
    }
}
