/*
 * Checks small pieces of shared code that the app relies on, each test running against a fresh
 * Robolectric application. The pieces are the comparison-failure message format, the logger's
 * fan-out to logcat and to registered listeners, hidden-ancestor detection in a view tree, image
 * header parsing for orientation and type, and reading active subscriptions. The only shared state
 * is the parser list, array pool and header bytes held as fields, and JUnit recreates these for
 * each test instance.
 */
package com.evmerel.bledevice

import android.Manifest
import android.content.Context
import android.telephony.SubscriptionManager
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import app.diagnostics.ComparisonFailure
import app.diagnostics.LogListener
import app.diagnostics.Logger
import app.ui.util.hideDeniedPermissionDialog
import com.bumptech.glide.load.ImageHeaderParser
import com.bumptech.glide.load.ImageHeaderParser.ImageType
import com.bumptech.glide.load.ImageHeaderParsers
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser
import com.evmerel.bledevice.Radio.app
import com.yandex.metrica.impl.ob.SubscriptionHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import ui.visibility.isAncestorHidden
import ui.visibility.setHidden
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun comparisonFailureBracketsTheDifferenceWithContext() {
        // The common prefix "abc" stays outside the brackets and only the differing tail is
        // bracketed. An empty message adds no leading text.
        assertEquals("expected:<abc[X]> but was:<abc[Y]>", ComparisonFailure("", "abcX", "abcY").message)
        // When expected is a prefix of actual, the expected side gets an empty bracket and the
        // extra "c" appears only on the actual side.
        assertEquals("sizes expected:<ab[]> but was:<ab[c]>", ComparisonFailure("sizes", "ab", "abc").message)
        // A difference at the very start brackets the first character and leaves the common suffix
        // "bc" outside.
        assertEquals("expected:<[a]bc> but was:<[x]bc>", ComparisonFailure("", "abc", "xbc").message)
        // With 25 shared characters on each side of the difference, only the 20 nearest to it are
        // kept and each cut is marked with "...". Five characters are dropped at each end.
        val a = "a".repeat(25)
        val b = "b".repeat(25)
        assertEquals(
            "expected:<...${"a".repeat(20)}[X]${"b".repeat(20)}...> but was:<...${"a".repeat(20)}[YY]${"b".repeat(20)}...>",
            ComparisonFailure("", a + "X" + b, a + "YY" + b).message
        )
        // Equal strings produce no brackets, only the message followed by both values.
        assertEquals("same expected:<abc> but was:<abc>", ComparisonFailure("same", "abc", "abc").message)
    }

    @Test
    fun loggerWritesToLogcatThenEachListener() {
        val heard = mutableListOf<String>()
        // The listener list is cast to a mutable list so the test can register a listener
        // directly.
        @Suppress("UNCHECKED_CAST")
        val listeners = Logger.getListeners() as MutableList<LogListener>
        val listener = object : LogListener {
            override fun onLog(priority: Int, tag: String, message: String) {
                heard += "$priority $tag $message"
            }
        }
        listeners += listener
        // The finally removes the listener even if the call throws, so it cannot keep hearing logs
        // from tests that run later in the same process.
        try {
            hideDeniedPermissionDialog()
        } finally {
            listeners -= listener
        }
        // single() fails if the tag was logged zero times or more than once, so the call must log
        // exactly one line.
        val line = ShadowLog.getLogsForTag("hideDialogWhenDeniedPermission").single()
        assertEquals(Log.DEBUG to "dismiss", line.type to line.msg)
        // The listener receives the same priority, tag and message that reached the log.
        assertEquals(listOf("${Log.DEBUG} hideDialogWhenDeniedPermission dismiss"), heard)
    }

    @Test
    fun hiddenAncestorsAreSeenFromInsideOnly() {
        val outer = FrameLayout(app)
        val inner = FrameLayout(app)
        val view = View(app)
        outer.addView(inner)
        inner.addView(view)
        // Hiding the view itself does not count, because only its ancestors are checked.
        view.setHidden(true)
        assertFalse(view.isAncestorHidden())
        outer.setHidden(true)
        assertTrue(view.isAncestorHidden())
        assertTrue(inner.isAncestorHidden())
        // The outermost hidden view has no hidden parent of its own, so it reports false.
        assertFalse(outer.isAncestorHidden())
        // Null clears the hidden mark, after which no ancestor of the view is hidden.
        outer.setHidden(null)
        assertFalse(view.isAncestorHidden())
    }

    private val parsers = listOf<ImageHeaderParser>(DefaultImageHeaderParser())
    /**
     * This pool is handed to every stream-based parse call. The ByteBuffer overload does not take
     * it.
     */
    private val pool = LruArrayPool()
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D,
        0x49, 0x48, 0x44, 0x52, 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0)
    /** A JPEG header whose EXIF block says orientation 6 (rotate 90). */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE1.toByte(), 0, 34) +
        "Exif".toByteArray() + byteArrayOf(0, 0, 0x4D, 0x4D, 0, 0x2A, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0,
        0, 0, 0, 0, 0xFF.toByte(), 0xDA.toByte(), 0, 2)

    /**
     * Wraps the bytes in a stream that reports no mark support. This checks that parsing gives the
     * same answers when the stream cannot be marked.
     */
    private fun noMark(bytes: ByteArray): InputStream = object : FilterInputStream(ByteArrayInputStream(bytes)) {
        override fun markSupported() = false
    }

    @Test
    fun imageHeadersGiveOrientationAndType() {
        assertEquals(6, ImageHeaderParsers.getOrientation(parsers, ByteArrayInputStream(jpeg), pool))
        assertEquals(6, ImageHeaderParsers.getOrientation(parsers, noMark(jpeg), pool))
        // This header carries no orientation, so the parsers return -1.
        assertEquals(-1, ImageHeaderParsers.getOrientation(parsers, ByteArrayInputStream(png), pool))
        assertEquals(ImageType.JPEG, ImageHeaderParsers.getType(parsers, noMark(jpeg), pool))
        assertEquals(ImageType.PNG_A, ImageHeaderParsers.getType(parsers, ByteArrayInputStream(png), pool))
        // The ByteBuffer overload gives the same type as the stream overload for the same bytes.
        assertEquals(ImageType.PNG_A, ImageHeaderParsers.getType(parsers, ByteBuffer.wrap(png)))
        // A null stream yields -1 and UNKNOWN instead of throwing.
        assertEquals(-1, ImageHeaderParsers.getOrientation(parsers, null, pool))
        assertEquals(ImageType.UNKNOWN, ImageHeaderParsers.getType(parsers, null, pool))
        // Four bytes match no known header, so the type is UNKNOWN.
        assertEquals(ImageType.UNKNOWN, ImageHeaderParsers.getType(parsers, ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4))))
    }

    @Test
    fun activeSubscriptionsAreReadFromTheSubscriptionManager() {
        // Reading active subscriptions requires READ_PHONE_STATE, so the permission is granted on
        // the app before any call.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val manager = app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // Before any subscription is set on the shadow manager, the helper returns an empty list.
        assertEquals(0, SubscriptionHelper.getActiveSubscriptions(app).size)
        shadowOf(manager).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("310").setMnc("260").setDataRoaming(1)
                .setCarrierName("Carrier").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setMcc("262").setMnc("01").setDataRoaming(2)
                .buildSubscriptionInfo()
        )
        // The helper turns the MCC and MNC strings into numbers, so "01" becomes 1. It maps
        // roaming value 1 to true and 2 to false, and an unset carrier name stays null.
        val found = SubscriptionHelper.getActiveSubscriptions(app)
            .map { listOf(it.mcc, it.mnc, it.dataRoaming, it.carrierName) }
        assertEquals(listOf(listOf(310, 260, true, "Carrier"), listOf(262, 1, false, null)), found)
    }
}
