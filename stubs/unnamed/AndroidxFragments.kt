// Stands in for the library internals (androidx.core, emoji2, WorkManager, androidx.concurrent, the kotlin stdlib,
// kotlinx.coroutines) that the Java fragments in this package and the non-app statics of LegacyDataBootstrap call;
// those are package-private or internal in the real libraries, so each is kept here under a readable name. Only the
// members they call.
package unnamed

import android.graphics.Rect
import android.os.PowerManager
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.Spanned
import android.text.method.TransformationMethod
import android.text.style.ReplacementSpan
import android.view.DisplayCutout
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

// androidx.core's CamUtils (package-private there): the D65 white point, the XYZ-to-CAM16 RGB matrix and the Y of
// L* 50 (yFromLStar(50)).
object CamUtils {
    @JvmField val WHITE_POINT_D65 = floatArrayOf(95.047f, 100.0f, 108.883f)
    @JvmField val XYZ_TO_CAM16RGB = arrayOf(
        floatArrayOf(0.401288f, 0.650173f, -0.051461f),
        floatArrayOf(-0.250268f, 1.204414f, 0.045854f),
        floatArrayOf(-0.002079f, 0.048952f, 0.953127f)
    )

    @JvmStatic fun yFromLStar50(): Float = Math.pow((50.0 + 16.0) / 116.0, 3.0).toFloat() * 100f
}

// emoji2's EmojiProcessor.delete (package-private there): a delete key at the edge of (or inside) an emoji's
// replacement span at the cursor removes the whole span.
object EmojiProcessor {
    @JvmStatic fun delete(editable: Editable, event: KeyEvent, forwardDelete: Boolean): Boolean {
        if (!KeyEvent.metaStateHasNoModifiers(event.metaState)) return false
        val start = Selection.getSelectionStart(editable)
        val end = Selection.getSelectionEnd(editable)
        if (start == -1 || start != end) return false
        for (span in editable.getSpans(start, end, ReplacementSpan::class.java)) {
            val spanStart = editable.getSpanStart(span)
            val spanEnd = editable.getSpanEnd(span)
            if (forwardDelete && spanStart == start || !forwardDelete && spanEnd == start || start > spanStart && start < spanEnd) {
                editable.delete(spanStart, spanEnd)
                return true
            }
        }
        return false
    }
}

// emoji2's EmojiInputFilter and EmojiTransformationMethod while no emoji font is loaded (none ships here): text passes
// unchanged.
class EmojiTextInputFilter(@JvmField val textView: android.widget.TextView) : InputFilter {
    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? = null
}

class EmojiTransformation(@JvmField val original: TransformationMethod?) : TransformationMethod {
    override fun getTransformation(source: CharSequence?, view: View?): CharSequence? =
        original?.getTransformation(source, view) ?: source

    override fun onFocusChanged(view: View?, sourceText: CharSequence?, focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        original?.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect)
    }
}

// androidx.core's WindowInsetsCompat.Impl21 (package-private there): the impl over platform insets with its root-view
// visible insets, which DisplayCutoutInsets (its Impl28) extends.
abstract class WindowInsetsCompatImpl21(@JvmField val host: WindowInsetsCompat?, @JvmField val platformInsets: WindowInsets) {
    @JvmField var rootViewVisibleInsets: Insets? = null

    abstract fun consumeDisplayCutout(): WindowInsetsCompat

    abstract fun getDisplayCutout(): DisplayCutoutInfo?
}

// WindowInsetsCompat as WindowInsetsHolder names it (impl is its WindowInsetsHolder), Insets.NONE (InsetBounds, the only
// instance), DisplayCutoutCompat (DisplayCutoutInfo, over a platform cutout as DisplayCutoutInsets makes it; the real
// one's wrap is package-private) and the builders by API level (getRootWindowInsets = build). No platform insets exist
// here, so each builder gives insets with the base behaviour.
class WindowInsetsWrapper {
    @JvmField val impl = WindowInsetsHolder(this)
}

open class WindowInsetsImpl20 {
    fun getRootWindowInsets() = WindowInsetsWrapper()
}

open class WindowInsetsImpl29 : WindowInsetsImpl20()

class WindowInsetsImpl30 : WindowInsetsImpl29()

class InsetBounds private constructor() {
    companion object {
        @JvmField val NONE = InsetBounds()
    }
}

class DisplayCutoutInfo(@JvmField val cutout: DisplayCutout)

// kotlin's array-backed collection (its array) and indexed list (its size and get), as IndexedIterator walks them.
open class ArrayBackedCollection(@JvmField val array: Any) : Iterable<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun iterator(): Iterator<Any?> = IndexedIterator(this) as Iterator<Any?>
}

abstract class IndexedList : Iterable<Any?> {
    abstract fun size(): Int

    abstract fun get(index: Int): Any?

    @Suppress("UNCHECKED_CAST")
    override fun iterator(): Iterator<Any?> = IndexedIterator(this) as Iterator<Any?>
}

// kotlinx.coroutines' internals behind Dispatchers.IO (internal there): the unlimited IO scheduler and the system
// properties helpers (the processor count, and systemProp in default-argument form).
class UnlimitedIoScheduler private constructor() {
    fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        val pool = ThreadPoolExecutor(parallelism, parallelism, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())
        pool.allowCoreThreadTimeOut(true)
        return object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = pool.execute(block)
        }
    }

    companion object {
        @JvmField val INSTANCE = UnlimitedIoScheduler()
    }
}

object SystemProps {
    @JvmField val AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors()

    // Mask 12: minimum and maximum at their defaults (1 and Int.MAX_VALUE).
    @JvmStatic fun systemProp(defaultValue: Int, defaultsMask: Int, propertyName: String): Int {
        val text = System.getProperty(propertyName) ?: return defaultValue
        val value = text.toIntOrNull() ?: error("System property '$propertyName' has unrecognized value '$text'")
        require(value >= 1) { "System property '$propertyName' should be at least 1, but is '$value'" }
        return value
    }
}

// kotlin.random's AbstractPlatformRandom (internal there: a kotlin Random over the java.util.Random that impl gives) and
// the ThreadLocal that gives each thread its own java.util.Random.
abstract class AbstractPlatformRandom : kotlin.random.Random() {
    abstract val impl: java.util.Random

    override fun nextBits(bitCount: Int): Int = (impl.nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)
}

class RandomThreadLocal(@JvmField val kind: Byte) : ThreadLocal<Any?>() {
    override fun initialValue(): Any? = java.util.Random()
}

// WorkManager's WakeLocksHolder: the names of the wake locks it created, guarded by lock.
object WakeLockRegistry {
    @JvmField val lock = Any()
    @JvmField val wakeLockNames = WeakHashMap<PowerManager.WakeLock, String>()
}

// The state of androidx.concurrent's AbstractResolvableFuture that LegacyDataBootstrap's compare-and-set helpers swap.
class FutureState {
    @JvmField var listeners: ListenerNode? = null
    @JvmField var value: Any? = null
    @JvmField var waiters: WaiterNode? = null
}

class ListenerNode

class WaiterNode {
    @JvmField var next: WaiterNode? = null
    @JvmField var thread: Thread? = null
}

// androidx.core's ViewCompat.dispatchUnhandledKeyEventBeforeCallback (package-private there), which it calls.
object KeyEventUtils {
    private val dispatch = ViewCompat::class.java
        .getDeclaredMethod("dispatchUnhandledKeyEventBeforeCallback", View::class.java, KeyEvent::class.java)
        .apply { isAccessible = true }

    @JvmStatic fun dispatchUnhandledKeyEvent(view: View, event: KeyEvent): Boolean = dispatch.invoke(null, view, event) as Boolean
}
