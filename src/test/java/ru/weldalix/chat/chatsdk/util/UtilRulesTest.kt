/*
 * Robolectric tests of helper code in the util package and its extensions. They cover phone
 * masking (both formatting and pasting into a field), reading a theme dimension, the email check,
 * parceling ConnectionStatus, merging a shown list with a server list, and file-size text together
 * with the FileProvider authority. Each test calls the helper directly with fixed input and
 * compares exact results.
 */
package ru.weldalix.chat.chatsdk.util

import android.content.pm.PackageManager
import android.os.Parcel
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.widget.EditText
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute
import ru.weldalix.chat.chatsdk.ui.attribute.type.onPhoneMaskItem
import ru.weldalix.chat.chatsdk.util.ext.getDimensionInPixelsFromAttrsOrError
import ru.weldalix.chat.chatsdk.util.ext.isEmail
import ru.weldalix.chat.chatsdk.util.ext.phoneFormatter

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {

    @Test
    fun phoneMaskFormatsAsTyped() {
        // An 11-digit number fills the whole mask. A leading 8 comes out as +7, and a partial
        // number is formatted only as far as its digits go.
        assertEquals("+7 (999) 123-45-67", "79991234567".phoneFormatter(false))
        assertEquals("+7 (999) 12", "899912".phoneFormatter(false))
        // With true, an empty string still gets the "+7 (" opening.
        assertEquals("+7 (", "".phoneFormatter(true))
    }

    @Test
    fun pastedPhoneWithDotsKeepsItsDigits() {
        val attribute = ChatAttribute("phone", "Телефон")
        val input = EditText(RuntimeEnvironment.getApplication())
        onPhoneMaskItem(attribute, input)
        // Inserting at offset 2 needs the field to hold at least two characters already, so it
        // relies on onPhoneMaskItem having filled it. The dots of the pasted text are dropped, and
        // the attribute gets the bare 11 digits.
        input.text.insert(2, "999.123.45.67")
        assertEquals("79991234567", attribute.valueObject)
    }

    @Test
    fun themeDimensionSetToADimensionResource() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ChatUITheme)
        // The delta of 0f demands that the pixel value read through the theme attribute equal the
        // resource's value exactly.
        assertEquals(context.resources.getDimension(R.dimen.abc_list_item_height_material),
            TypedValue().getDimensionInPixelsFromAttrsOrError(context, R.attr.listPreferredItemHeight), 0f)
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
        // Rewinds the parcel so that createFromParcel reads from the start of what writeToParcel
        // wrote.
        parcel.setDataPosition(0)
        assertTrue(ConnectionStatus.createFromParcel(parcel).isOffline().value)
    }

    @Test
    fun mergeReplacesThePendingPlaceholderWithTheServerEventAndAppendsNewOnes() {
        // (id, guid): a placeholder has no server id yet; the server's event carries the placeholder's guid
        val shown = mutableListOf(1L to "a", -1L to "g")
        // The matcher finds placeholders by guid and all other items by id. Tracing it: (1,"a")
        // matches and stays as it is, (-1,"g") matches the server's (7,"g") and is replaced in
        // place, and (8,"b") has no match and is appended. The result holds the changed positions
        // 1 and 2, not 0.
        val changed = Utils.mergeLists(shown, listOf(1L to "a", 7L to "g", 8L to "b")) { server, item ->
            if (item.first < 0) server.second == item.second else server.first == item.first
        }
        assertEquals(listOf(1L to "a", 7L to "g", 8L to "b"), shown)
        assertEquals(setOf(1, 2), changed)
    }

    @Test
    fun fileSizeTextAndFileProviderOfTheManifest() {
        val context = RuntimeEnvironment.getApplication()
        // The Russian default locale gives the decimal comma and the Russian unit names. Sizes go
        // by 1024: 1023 stays in bytes, 1536 becomes 1.5 KB, and 10×1024×1024 becomes 10.0 MB,
        // shown with one decimal.
        Locale.setDefault(Locale("ru"))
        assertEquals("1023 Б", Utils.humanReadableByteCount(1023, context.resources))
        assertEquals("1,5 КБ", Utils.humanReadableByteCount(1536, context.resources))
        assertEquals("10,0 МБ", Utils.humanReadableByteCount(10L * 1024 * 1024, context.resources))

        val authority = Utils.getFileProviderAuthority(context)
        val providers = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers
        // The authority must be one the manifest declares for a provider; otherwise
        // FileProvider.getUriForFile below throws.
        assertTrue(providers.any { it.authority == authority })
        val download = File(context.filesDir, "nchat_downloads/1_a.pdf")
        // The expected URI shows that the provider's paths expose filesDir under the name "files".
        assertEquals("content://$authority/files/nchat_downloads/1_a.pdf",
            FileProvider.getUriForFile(context, authority, download).toString())
    }
}
