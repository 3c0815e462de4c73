/*
 * Imports a legacy folder tree of JSON files into SQLite tables, and also holds standalone static
 * helpers for Parcel field encoding, permission and app-op checks, lenient string formatting,
 * key-event dispatch, Cursor column lookup and monitor-guarded compare-and-set on future state.
 * The tree holds global settings plus profiles, each split into season folders. bootstrapProfiles
 * is the import entry point: it resolves a legacy root, copies missing settings into app_settings,
 * then hands each profile folder with no existing trip, bunch or action rows to importProfile.
 * importProfile runs the per-season importers inside one transaction and writes GPS logs as files
 * beside the database. The companion's mutable fields are process-wide caches for the reflective
 * lookups in dispatchKeyEventCompat, and each Parcel field opened with writeHeader must be closed
 * by finishField with the position it returned.
 */
package unnamed

import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.UserManager
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import androidx.core.view.KeyEventDispatcher
import com.fenrara.app.plugins.FenraRaDbPlugin
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Subclasses supply the three abstract hooks; the open instance methods update FutureState and
 * WaiterNode fields, and everything else lives in the companion object and needs no instance.
 */
abstract class LegacyDataBootstrap {
    /**
     * Nothing in this class calls applyInputFilters, setEnabledState or setVisibleState; their
     * behaviour rests wholly with subclasses.
     */
    abstract fun applyInputFilters(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun setEnabledState(enabled: Boolean)

    abstract fun setVisibleState(visible: Boolean)

    // Compare-and-set helpers guarded by the future's monitor
    open fun casListeners(future: FutureState, expect: ListenerNode?, update: ListenerNode?): Boolean {
        // Locking on the future itself makes this check-then-write atomic with respect to
        // casValue, casWaiters and any other code synchronized on the same object. The comparison
        // is by reference (!==), so an equal but distinct ListenerNode counts as a mismatch, and
        // the call returns false without writing.
        synchronized(future) {
            if (future.listeners !== expect) {
                return false
            }
            future.listeners = update
        }
        return true
    }

    /**
     * Same pattern as casListeners for the value slot; because the comparison is by identity, a
     * boxed value only matches the exact instance read earlier, not an equal one.
     */
    open fun casValue(future: FutureState, expect: Any?, update: Any?): Boolean {
        synchronized(future) {
            if (future.value !== expect) {
                return false
            }
            future.value = update
        }
        return true
    }

    /**
     * Uses the same monitor as the other two CAS helpers, so a waiter-list swap can't interleave
     * with a value or listener swap on the same future.
     */
    open fun casWaiters(future: FutureState, expect: WaiterNode?, update: WaiterNode?): Boolean {
        synchronized(future) {
            if (future.waiters !== expect) {
                return false
            }
            future.waiters = update
        }
        return true
    }

    /**
     * Plain field write taken outside the future's monitor, so its ordering with the CAS helpers
     * depends only on what the caller does.
     */
    open fun putNext(waiter: WaiterNode, next: WaiterNode?) {
        waiter.next = next
    }

    /**
     * Also an unlocked write; passing null clears the waiter's thread reference.
     */
    open fun putThread(waiter: WaiterNode, thread: Thread?) {
        waiter.thread = thread
    }

    companion object {
        /**
         * As an Int this is 0xFFFF0000. OR-ed with a field id, it fills the high 16 bits that
         * writeShortHeader uses for an inline length; writeHeader puts the real length in the
         * following int instead.
         */
        private const val CHUNK_BIG_BIT = -0x10000

        /**
         * Folder name used when neither the caller nor the baseDir preference supplies one.
         */
        private const val DEFAULT_BASE_DIR = "FenraRa"

        /**
         * Values for the trips.removed column: 0 for trips listed in trips.json, 1 for trip
         * folders found only on disk.
         */
        private const val REMOVED_FALSE = 0

        private const val REMOVED_TRUE = 1

        /**
         * Return codes of checkAppPermission: 0 granted, -1 when the runtime permission or the
         * package lookup fails, -2 when the permission passes but its app op is not allowed.
         */
        private const val PERMISSION_GRANTED = 0

        private const val PERMISSION_DENIED = -1

        private const val PERMISSION_DENIED_APP_OP = -2

        @JvmField
        val EMPTY_STRINGS = arrayOfNulls<String>(0)

        @JvmField
        val LOCK = Any()

        @JvmField
        var dispatchMethodChecked = false

        @JvmField
        var dispatchMethod: Method? = null

        /**
         * Each checked flag is set after the first reflective lookup whether or not it succeeded.
         * A missing method or field is therefore looked up only once per process, and the cached
         * Method or Field stays null afterwards.
         */
        @JvmField
        var menuMethodChecked = false

        @JvmField
        var onMenuKeyEventMethod: Method? = null

        @JvmField
        var keyListenerChecked = false

        @JvmField
        var onKeyListenerField: Field? = null

        @JvmField
        var userManager: UserManager? = null

        @JvmField
        @Volatile
        var ready = false

        /**
         * Checks a permission for this process in two stages: the ordinary permission check, then
         * the app op tied to that permission. Example: a granted permission whose op mode is
         * MODE_IGNORED returns -2, and one denied by checkPermission returns -1 without consulting
         * app ops.
         */
        @JvmStatic
        fun checkAppPermission(context: Context, permission: String): Int {
            val pid = android.os.Process.myPid()
            val uid = android.os.Process.myUid()
            var packageName: String? = context.packageName

            if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
                return PERMISSION_DENIED
            }

            // permissionToOp gives null for permissions that have no app op; those count as
            // granted once the runtime check has passed.
            val op = AppOpsManager.permissionToOp(permission) ?: return PERMISSION_GRANTED

            // The first package registered for this uid is used only when Context.packageName is
            // null, and a uid with no packages counts as denied.
            if (packageName == null) {
                val packages = context.packageManager.getPackagesForUid(uid)
                if (packages == null || packages.isEmpty()) {
                    return PERMISSION_DENIED
                }
                packageName = packages[0]
            }

            val opMode: Int
            // uid was read from myUid above, so the outcome here turns on the package name. It
            // matches only when packageName came from the context rather than from the uid lookup.
            if (android.os.Process.myUid() == uid && context.packageName == packageName) {
                // On API 29 and later the op is checked without being noted: first for the calling
                // uid, then, only if that is allowed, for this uid with the context's op package
                // name, and both must allow it. A missing AppOpsManager yields MODE_IGNORED and so
                // -2.
                if (Build.VERSION.SDK_INT >= 29) {
                    val appOpsManager = context.getSystemService(AppOpsManager::class.java)
                    val callingUid = Binder.getCallingUid()
                    var mode = appOpsManager?.checkOpNoThrow(op, callingUid, packageName) ?: AppOpsManager.MODE_IGNORED
                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        val opPackageName = context.opPackageName
                        mode = appOpsManager?.checkOpNoThrow(op, uid, opPackageName) ?: AppOpsManager.MODE_IGNORED
                    }
                    opMode = mode
                } else {
                    // Before API 29 the op is noted as a proxy operation rather than merely
                    // checked; the outer else does the same when the package name came from the
                    // uid lookup.
                    opMode = context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, packageName)
                }
            } else {
                opMode = context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, packageName)
            }
            // Any mode other than MODE_ALLOWED, MODE_DEFAULT included, maps to -2.
            return if (opMode != AppOpsManager.MODE_ALLOWED) PERMISSION_DENIED_APP_OP else PERMISSION_GRANTED
        }

        /**
         * Like the other single-value writers, a null value writes nothing at all, not even a
         * header, so a reader sees the field as absent rather than null.
         */
        @JvmStatic
        fun writeBundleField(parcel: Parcel, fieldId: Int, bundle: Bundle?) {
            if (bundle == null) return
            val sizePos = writeHeader(parcel, fieldId)
            parcel.writeBundle(bundle)
            finishField(parcel, sizePos)
        }

        @JvmStatic
        fun writeBinderField(parcel: Parcel, fieldId: Int, binder: IBinder?) {
            if (binder == null) return
            val sizePos = writeHeader(parcel, fieldId)
            parcel.writeStrongBinder(binder)
            finishField(parcel, sizePos)
        }

        @JvmStatic
        fun writeParcelableField(parcel: Parcel, fieldId: Int, value: Parcelable?, flags: Int) {
            if (value == null) return
            val sizePos = writeHeader(parcel, fieldId)
            value.writeToParcel(parcel, flags)
            finishField(parcel, sizePos)
        }

        @JvmStatic
        fun writeStringField(parcel: Parcel, fieldId: Int, value: String?) {
            if (value == null) return
            val sizePos = writeHeader(parcel, fieldId)
            parcel.writeString(value)
            finishField(parcel, sizePos)
        }

        /**
         * Layout: header, element count, then per element either a 0 int for null or a length int
         * followed by the element bytes. The length slot is first written as 1 and overwritten
         * once the element's size is known.
         */
        @JvmStatic
        fun writeParcelableArray(parcel: Parcel, fieldId: Int, array: Array<Parcelable?>?, flags: Int) {
            if (array == null) return
            val sizePos = writeHeader(parcel, fieldId)
            val count = array.size
            parcel.writeInt(count)
            for (i in 0 until count) {
                val element = array[i]
                if (element == null) {
                    parcel.writeInt(0)
                } else {
                    var startPos = parcel.dataPosition()
                    parcel.writeInt(1)
                    val lengthPos = parcel.dataPosition()
                    element.writeToParcel(parcel, flags)
                    val endPos = parcel.dataPosition()
                    // Seeks back to the slot that held the 1, stores the element's byte count
                    // there and returns to the end. Example: a slot at 200 and an element running
                    // from 204 to 236 store 32.
                    parcel.setDataPosition(startPos)
                    parcel.writeInt(endPos - lengthPos)
                    parcel.setDataPosition(endPos)
                }
            }
            finishField(parcel, sizePos)
        }

        /**
         * Same layout as writeParcelableArray, except every element is written with flags 0.
         */
        @JvmStatic
        fun writeParcelableList(parcel: Parcel, fieldId: Int, list: List<Parcelable?>?) {
            if (list == null) return
            val sizePos = writeHeader(parcel, fieldId)
            val count = list.size
            parcel.writeInt(count)
            for (i in 0 until count) {
                val element = list[i]
                if (element == null) {
                    parcel.writeInt(0)
                } else {
                    var startPos = parcel.dataPosition()
                    parcel.writeInt(1)
                    val lengthPos = parcel.dataPosition()
                    element.writeToParcel(parcel, 0)
                    val endPos = parcel.dataPosition()
                    parcel.setDataPosition(startPos)
                    parcel.writeInt(endPos - lengthPos)
                    parcel.setDataPosition(endPos)
                }
            }
            finishField(parcel, sizePos)
        }

        // Writes the field header with a size placeholder and returns the position after it
        @JvmStatic
        fun writeHeader(parcel: Parcel, id: Int): Int {
            // The id goes in the low 16 bits and CHUNK_BIG_BIT in the high bits, followed by a
            // zero placeholder for the byte count. Example: a header started at position 100 takes
            // 100–107, 108 is returned, and finishField later writes the size at 104.
            parcel.writeInt(id or CHUNK_BIG_BIT)
            parcel.writeInt(0)
            return parcel.dataPosition()
        }

        /**
         * Packs a field id into the low 16 bits and its length into the high 16 bits of one int;
         * id 3 with length 8 gives 0x00080003. The id must fit in 16 bits or it mixes with the
         * length.
         */
        @JvmStatic
        fun writeShortHeader(parcel: Parcel, id: Int, length: Int) {
            parcel.writeInt(id or (length shl 16))
        }

        // Back-fills the size placeholder written by writeHeader
        @JvmStatic
        fun finishField(parcel: Parcel, sizePos: Int) {
            // The size counts only bytes after the placeholder. Continuing the writeHeader
            // example, a body ending at 128 stores 20 at 104, and the position returns to 128 so
            // writing can continue.
            val currentPos = parcel.dataPosition()
            parcel.setDataPosition(sizePos - 4)
            parcel.writeInt(currentPos - sizePos)
            parcel.setDataPosition(currentPos)
        }

        /**
         * Substitutes each %s in template with the next argument's string form, never throwing on
         * a bad argument. Surplus arguments are appended in square brackets, and surplus
         * placeholders stay as a literal %s. Example: "%s + %s" with 1, 2, 3 gives "1 + 2 [3]";
         * "x=%s" with no arguments stays "x=%s".
         */
        @JvmStatic
        fun lenientFormat(template: String, vararg args: Any?): String {
            val srcSize = args.size
            // Arguments are replaced in place by their string forms
            @Suppress("UNCHECKED_CAST")
            val strings = args as Array<Any?>
            for (i in 0 until srcSize) {
                val arg = args[i]
                val string = arg?.let {
                    try {
                        arg.toString()
                    } catch (e: Exception) {
                        // A toString that throws is replaced by a class@identity-hash tag, so
                        // formatting an error message can't fail in turn; the exception is logged
                        // at WARNING.
                        val name = arg.javaClass.name
                        val identityHashCode = Integer.toHexString(System.identityHashCode(arg))
                        val taggedToString = "${name}@${identityHashCode}"
                        Logger.getLogger("com.google.common.base.Strings").logp(
                            Level.WARNING,
                            "com.google.common.base.Strings",
                            "lenientToString",
                            "Exception during lenientFormat for $taggedToString",
                            e
                        )
                        "<$taggedToString threw ${e.javaClass.name}>"
                    }
                } ?: "null"
                strings[i] = string
            }

            // The capacity allows 16 characters per argument; StringBuilder grows if that estimate
            // is short.
            val builder = StringBuilder(template.length + 16 * srcSize)
            var templateStart = 0
            var i = 0
            // Scanning resumes two characters past each placeholder, so text inserted for one
            // argument is never searched for further %s markers.
            while (i < srcSize) {
                val placeholderStart = template.indexOf("%s", templateStart)
                if (placeholderStart == -1) break
                builder.append(template, templateStart, placeholderStart)
                builder.append(strings[i])
                templateStart = placeholderStart + 2
                i++
            }
            builder.append(template, templateStart, template.length)
            // i stays below srcSize only when the template ran out of placeholders; the leftover
            // arguments are then listed after the template text.
            if (i < srcSize) {
                builder.append(" [")
                builder.append(strings[i])
                for (j in i + 1 until strings.size) {
                    builder.append(", ")
                    builder.append(strings[j])
                }
                builder.append(']')
            }
            return builder.toString()
        }

        /**
         * Dispatches a key event for a component whose own dispatch can't be called directly. A
         * null component means no dispatch at all and returns false. On API 28 and later it defers
         * to superDispatchKeyEvent; below that it repeats the Activity or Dialog dispatch order by
         * hand.
         */
        @JvmStatic
        fun dispatchKeyEventCompat(
            component: KeyEventDispatcher.Component?,
            view: View?,
            callback: Window.Callback?,
            event: KeyEvent
        ): Boolean {
            val delegate = component ?: return false

            if (Build.VERSION.SDK_INT >= 28) {
                return delegate.superDispatchKeyEvent(event)
            }

            // For an Activity the order is: the user-interaction callback, the action bar's
            // menu-key hook, the window's view hierarchy, the unhandled-key dispatch of
            // KeyEventUtils on the decor view, and finally KeyEvent.dispatch back to the Activity.
            if (callback is Activity) {
                callback.onUserInteraction()

                val window = callback.window
                if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
                    val actionBar = callback.actionBar
                    if (event.keyCode == KeyEvent.KEYCODE_MENU && actionBar != null) {
                        // onMenuKeyEvent is looked up by reflection on the runtime class of the
                        // first action bar seen, then cached for every later MENU key.
                        if (!menuMethodChecked) {
                            try {
                                onMenuKeyEventMethod = actionBar.javaClass.getMethod("onMenuKeyEvent", KeyEvent::class.java)
                            } catch (e: NoSuchMethodException) {
                            }
                            menuMethodChecked = true
                        }
                        val method = onMenuKeyEventMethod
                        var result = false
                        if (method != null) {
                            try {
                                val invoked = method.invoke(actionBar, event)
                                if (invoked != null) {
                                    result = invoked as Boolean
                                }
                            } catch (e: IllegalAccessException) {
                            } catch (e: InvocationTargetException) {
                            }
                        }
                        // Only a true result from the action bar consumes the event; a null
                        // return, a reflection failure or false lets dispatch continue to the
                        // window.
                        if (result) {
                            return true
                        }
                    }
                }

                // handled starts true, so any earlier stage that claims the event yields true;
                // only the last stage, KeyEvent.dispatch, can make it false.
                var handled = true
                if (!window.superDispatchKeyEvent(event)) {
                    val decorView = window.decorView
                    if (!KeyEventUtils.dispatchUnhandledKeyEvent(decorView, event)) {
                        handled = event.dispatch(callback, decorView?.keyDispatcherState, callback)
                    }
                }
                return handled
            }

            // For a Dialog, its OnKeyListener gets the first chance. The listener is read from the
            // private mOnKeyListener field by reflection, and the field lookup is cached like the
            // menu method.
            if (callback is Dialog) {
                if (!keyListenerChecked) {
                    try {
                        onKeyListenerField = Dialog::class.java.getDeclaredField("mOnKeyListener")
                        onKeyListenerField!!.isAccessible = true
                    } catch (e: NoSuchFieldException) {
                    }
                    keyListenerChecked = true
                }
                val field = onKeyListenerField
                var dialogListener: DialogInterface.OnKeyListener? = null
                if (field != null) {
                    try {
                        dialogListener = field.get(callback) as DialogInterface.OnKeyListener?
                    } catch (e: IllegalAccessException) {
                        dialogListener = null
                    }
                }

                var handled = true
                // A missing listener, an unreadable field or a listener returning false all fall
                // through to the same window, decor view and KeyEvent.dispatch chain used for
                // activities.
                if (dialogListener == null || !dialogListener.onKey(callback, event.keyCode, event)) {
                    val window = callback.window!!
                    if (!window.superDispatchKeyEvent(event)) {
                        val decorView = window.decorView
                        if (!KeyEventUtils.dispatchUnhandledKeyEvent(decorView, event)) {
                            handled = event.dispatch(callback, decorView?.keyDispatcherState, callback)
                        }
                    }
                }
                return handled
            }

            // Any other callback goes first to the view's unhandled-key dispatch, when a view is
            // given, then to the component's superDispatchKeyEvent. && binds tighter than ||, so a
            // null view goes straight to the component.
            if (view != null && KeyEventUtils.dispatchUnhandledKeyEvent(view, event) || delegate.superDispatchKeyEvent(event)) {
                return true
            }
            return false
        }

        /**
         * Resolves a column index through up to three lookups and throws IllegalArgumentException
         * listing the cursor's columns when none matches. Example: for "id" it tries "id", then
         * "`id`", then, on API 25 and below only, a column with a table prefix such as "t.id" or
         * "`t.id`".
         */
        @JvmStatic
        fun getColumnIndexOrThrow(cursor: Cursor, name: String): Int {
            var columnIndex = cursor.getColumnIndex(name)

            if (columnIndex < 0) {
                val quotedName = "`$name`"
                columnIndex = cursor.getColumnIndex(quotedName)
            }

            if (columnIndex < 0) {
                var found = false
                var index = 0
                // On newer releases the suffix scan is skipped and an unmatched name goes straight
                // to the exception. The minimum length of name.length + 2 requires at least one
                // character before the dot, so a column named ".id" alone doesn't match.
                if (Build.VERSION.SDK_INT <= 25 && name.isNotEmpty()) {
                    val columnNames = cursor.columnNames
                    val suffixPlain = ".$name"
                    val suffixQuoted = ".$name`"
                    for (columnName in columnNames) {
                        val matchLength = name.length + 2
                        if (columnName.length >= matchLength) {
                            val isMatch = columnName.endsWith(suffixPlain) ||
                                    (columnName[0] == '`' && columnName.endsWith(suffixQuoted))
                            if (isMatch) {
                                found = true
                                break
                            }
                        }
                        // break skips this increment, so index counts only non-matching columns
                        // and, on a match, holds that column's position.
                        index++
                    }
                }
                columnIndex = if (found) index else -1
            }

            if (columnIndex >= 0) {
                return columnIndex
            }

            // Collecting the names is wrapped so that a cursor that fails even here still produces
            // the exception below, with "unknown" as the column list.
            val availableColumns = try {
                val columnNames = cursor.columnNames
                buildString {
                    append("")
                    var count = 0
                    for (columnName in columnNames) {
                        if (++count > 1) {
                            append(", ")
                        }
                        append(columnName)
                    }
                    append("")
                }
            } catch (e: Exception) {
                Log.d("RoomCursorUtil", "Cannot collect column names for debug purposes", e)
                "unknown"
            }

            throw IllegalArgumentException("column '" + name + "' does not exist. Available columns: " + availableColumns)
            return 0
        }

        /**
         * Runs action with the collector as receiver and the pending exception, if any. If action
         * throws, the original exception is attached as suppressed so neither cause is lost. If
         * action returns normally, this returns normally and the original exception is not
         * rethrown here.
         */
        @JvmStatic
        suspend fun handleCoroutineException(context: FlowCollector<Any?>, action: suspend FlowCollector<Any?>.(Throwable?) -> Unit, exception: Throwable?) {
            try {
                action(context, exception)
            } catch (e: Throwable) {
                // The identity check avoids calling addSuppressed with the throwable itself, which
                // Throwable rejects with IllegalArgumentException.
                if (exception != null && exception !== e) e.addSuppressed(exception)
                throw e
            }
        }

        /**
         * Maps a JVM class name to the simple name Kotlin uses for it. The table covers primitive
         * and boxed types, the Java collection and core interfaces Kotlin maps onto its own, the
         * FunctionN interfaces, and the kotlin.jvm.internal companion objects, which all give
         * "Companion". Both "int" and "java.lang.Integer" give "Int", and any name not listed
         * gives null.
         */
        @JvmStatic
        fun mapKotlinClassName(name: String): String? {
            return when (name) {
                "kotlin.jvm.internal.DoubleCompanionObject" -> "Companion"
                "java.lang.Integer" -> "Int"
                "java.lang.Cloneable" -> "Cloneable"
                "java.lang.annotation.Annotation" -> "Annotation"
                "java.lang.Comparable" -> "Comparable"
                "java.util.Map" -> "Map"
                "java.util.Set" -> "Set"
                "double" -> "Double"
                "kotlin.jvm.internal.ByteCompanionObject" -> "Companion"
                "java.lang.CharSequence" -> "CharSequence"
                "java.util.Collection" -> "Collection"
                "java.lang.Float" -> "Float"
                "java.lang.Short" -> "Short"
                "kotlin.jvm.internal.CharCompanionObject" -> "Companion"
                "kotlin.jvm.internal.LongCompanionObject" -> "Companion"
                "java.util.Map\$Entry" -> "Entry"
                "int" -> "Int"
                "byte" -> "Byte"
                "char" -> "Char"
                "long" -> "Long"
                "boolean" -> "Boolean"
                "java.util.List" -> "List"
                "kotlin.jvm.internal.ShortCompanionObject" -> "Companion"
                "float" -> "Float"
                "short" -> "Short"
                "java.lang.Character" -> "Char"
                "kotlin.jvm.internal.EnumCompanionObject" -> "Companion"
                "java.lang.Boolean" -> "Boolean"
                "java.lang.Byte" -> "Byte"
                "java.lang.Enum" -> "Enum"
                "java.lang.Long" -> "Long"
                "kotlin.jvm.internal.FloatCompanionObject" -> "Companion"
                "java.util.Iterator" -> "Iterator"
                "java.util.ListIterator" -> "ListIterator"
                "kotlin.jvm.internal.StringCompanionObject" -> "Companion"
                "java.lang.Double" -> "Double"
                "java.lang.Number" -> "Number"
                "java.lang.Object" -> "Any"
                "java.lang.String" -> "String"
                "java.lang.Iterable" -> "Iterable"
                "kotlin.jvm.internal.BooleanCompanionObject" -> "Companion"
                "java.lang.Throwable" -> "Throwable"
                "kotlin.jvm.internal.IntCompanionObject" -> "Companion"
                "kotlin.jvm.functions.Function10" -> "Function10"
                "kotlin.jvm.functions.Function11" -> "Function11"
                "kotlin.jvm.functions.Function12" -> "Function12"
                "kotlin.jvm.functions.Function13" -> "Function13"
                "kotlin.jvm.functions.Function14" -> "Function14"
                "kotlin.jvm.functions.Function15" -> "Function15"
                "kotlin.jvm.functions.Function16" -> "Function16"
                "kotlin.jvm.functions.Function17" -> "Function17"
                "kotlin.jvm.functions.Function18" -> "Function18"
                "kotlin.jvm.functions.Function19" -> "Function19"
                "kotlin.jvm.functions.Function20" -> "Function20"
                "kotlin.jvm.functions.Function21" -> "Function21"
                "kotlin.jvm.functions.Function22" -> "Function22"
                "kotlin.jvm.functions.Function0" -> "Function0"
                "kotlin.jvm.functions.Function1" -> "Function1"
                "kotlin.jvm.functions.Function2" -> "Function2"
                "kotlin.jvm.functions.Function3" -> "Function3"
                "kotlin.jvm.functions.Function4" -> "Function4"
                "kotlin.jvm.functions.Function5" -> "Function5"
                "kotlin.jvm.functions.Function6" -> "Function6"
                "kotlin.jvm.functions.Function7" -> "Function7"
                "kotlin.jvm.functions.Function8" -> "Function8"
                "kotlin.jvm.functions.Function9" -> "Function9"
                else -> null
            }
        }

        /**
         * Returns true when value equals pattern exactly, or when pattern is one balanced
         * parenthesised group whose trimmed inside BackupService.areEqual accepts against value.
         * Example: "( x )" against "x" compares "x"; "(a)(b)" fails because depth returns to zero
         * before the last character.
         */
        @JvmStatic
        fun matchesArgs(pattern: String, value: String?): Boolean {
            if (pattern == value) return true
            if (pattern.isEmpty()) return false

            // The pattern must be fully wrapped in one pair of parentheses
            var depth = 0
            var index = 0
            while (index != pattern.length) {
                val char = pattern[index]
                // Testing index 0 inside the loop rejects any pattern that doesn't start with '(';
                // a non-empty pattern always reaches this test.
                if (index == 0 && char != '(') return false
                if (char == '(') {
                    depth++
                } else if (char == ')') {
                    // Depth reaching zero anywhere but at the last character means the outer group
                    // closed early. Because the first character is '(', depth can't go negative
                    // before that point.
                    if (--depth == 0 && index != pattern.length - 1) {
                        return false
                    }
                }
                index++
            }

            // A non-zero depth here means unclosed parentheses, e.g. "((x)", which fails.
            // substring(1, length - 1) drops exactly the outer pair.
            return if (depth == 0) {
                val inner = pattern.substring(1, pattern.length - 1)
                val trimmedInner = inner.trim().toString()
                BackupService.areEqual(trimmedInner, value)
            } else {
                false
            }
        }

        /**
         * Stores surrounding text and selection positions in EditorInfo extras under the
         * EditorInfoCompat key names, creating the extras Bundle if absent. cursor goes under the
         * selection head key and anchor under the selection end key.
         */
        @JvmStatic
        fun putSurroundingText(info: EditorInfo, buffered: CharSequence?, cursor: Int, anchor: Int) {
            if (info.extras == null) {
                info.extras = Bundle()
            }

            // The text is copied into a SpannableStringBuilder, so later edits to the caller's
            // buffer don't change what is stored. A null buffer stores a null value under the key
            // rather than omitting the key.
            val text = buffered?.let { SpannableStringBuilder(it) }
            info.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", text)
            info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", cursor)
            info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", anchor)
        }

        /**
         * Returns {"bootstrapped": [...], "skipped": [...]} naming the profile folders imported
         * and those left alone because their database already had data. A profile whose import
         * threw appears in neither list, and both lists are empty when no legacy root is found.
         * Global settings are imported before any profile.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun bootstrapProfiles(context: Context, baseDirOverride: String?): JSONObject {
            val bootstrapped = JSONArray()
            val skipped = JSONArray()
            val response = JSONObject()
            val prefs = context.getSharedPreferences("fenrara", Context.MODE_PRIVATE)
            val cachedBaseDir = prefs.getString("baseDir", "")!!
            // The override is used only when it is not blank, and then exactly as given,
            // untrimmed. Otherwise the cached baseDir preference is used, and if that is empty
            // too, "FenraRa".
            val effectiveBaseDir = baseDirOverride?.takeIf { it.trim().isNotEmpty() }
                ?: cachedBaseDir
                    .ifEmpty { DEFAULT_BASE_DIR }
            Log.d(
                "FenraRaBootstrap",
                "bootstrapMissingProfiles starting - baseDirOverride=$baseDirOverride cachedBaseDir=${cachedBaseDir.ifEmpty { DEFAULT_BASE_DIR }} effectiveBaseDir=$effectiveBaseDir"
            )

            // Documents is searched before app-private storage, both inside locateLegacyRoot under
            // the same baseDir name.
            val documentsRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            val appPrivateRoot = context.filesDir
            val legacyRoot = locateLegacyRoot(documentsRoot, appPrivateRoot, effectiveBaseDir)

            if (legacyRoot == null) {
                Log.d(
                    "FenraRaBootstrap",
                    "No legacy JSON root found under baseDir=$effectiveBaseDir (Documents or app-private) - nothing to bootstrap"
                )
                response.put("bootstrapped", bootstrapped)
                response.put("skipped", skipped)
                return response
            }

            Log.d("FenraRaBootstrap", "Using legacy root: ${legacyRoot.absolutePath}")

            val settingsFile = File(legacyRoot, "settings.json")
            if (settingsFile.exists()) {
                val globalSettings = try {
                    // Anything other than a top-level JSON object, such as an array, makes the
                    // cast yield null, and settings import is skipped without an error log.
                    JSONTokener(readFileText(settingsFile)).nextValue() as? JSONObject
                } catch (e: Exception) {
                    Log.e("FenraRaBootstrap", "Failed to read global settings.json for import", e)
                    null
                }
                if (globalSettings != null) {
                    var helper: AppDatabaseHelper? = null
                    try {
                        helper = AppDatabaseHelper(context)
                        val db = helper.writableDatabase
                        val keys = globalSettings.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // A key is inserted only when app_settings has no row with it, so
                            // settings already present are never overwritten by the backup.
                            val existing = db.query(
                                "app_settings",
                                arrayOf("key"),
                                "key = ?",
                                arrayOf(key),
                                null,
                                null,
                                null
                            )
                            val exists = existing.use { it.moveToFirst() }
                            if (!exists) {
                                val rawVal = globalSettings.opt(key)
                                // A setting stored as an object contributes its "value" member,
                                // anything else is used as is, and the result is stored as text.
                                // Example: {"theme": {"value": "dark"}} stores "dark" and
                                // {"count": 5} stores "5"; a missing or JSON-null value becomes
                                // the string "null".
                                val extractedVal = if (rawVal is JSONObject) rawVal.opt("value") else rawVal
                                val values = ContentValues().apply {
                                    put("key", key)
                                    put("value", extractedVal?.toString() ?: "null")
                                }
                                db.insertWithOnConflict(
                                    "app_settings",
                                    null,
                                    values,
                                    SQLiteDatabase.CONFLICT_REPLACE
                                )
                                Log.d("FenraRaBootstrap", "Imported global setting '$key' from backup")
                            }
                        }
                    } catch (e: Exception) {
                        // One failure stops the import of all remaining settings keys, but profile
                        // import still runs afterwards, and the helper is closed either way.
                        Log.e("FenraRaBootstrap", "Failed to import global settings", e)
                    } finally {
                        helper?.close()
                    }
                }
            }

            val profilesDir = File(legacyRoot, "profiles")
            // Only subdirectories accepted by DirectoryFilter are considered; a missing profiles
            // folder makes listFiles return null, which is handled as no folders.
            val folders = profilesDir.listFiles(DirectoryFilter())
                ?: emptyArray()
            Log.d("FenraRaBootstrap", "Found ${folders.size} profile folder(s) under ${profilesDir.absolutePath}")
            for (folder in folders) {
                val profileName = folder.name
                // Yields a skip reason or null. A profile with no database file is imported. With
                // a database, the first of trips, bunches and actions that holds rows names the
                // reason, e.g. "trips already has 4 row(s)"; return@run leaves the lambda at once,
                // and the finally blocks still close the cursor and helper.
                val existingDataReason = run {
                    val dbFile = File(context.filesDir, "FenraRa4/profiles/$profileName/profile.db")
                    if (!dbFile.exists()) {
                        null
                    } else {
                        val helper = ProfileDatabaseHelper(context, profileName)
                        try {
                            val db = helper.readableDatabase
                            val tables = arrayOf("trips", "bunches", "actions")
                            for (table in tables) {
                                val cursor = db.rawQuery("SELECT COUNT(*) FROM $table", null)
                        try {
                            if (cursor.moveToFirst()) {
                                val count = cursor.getInt(0)
                                if (count > 0) return@run "$table already has $count row(s)"
                            }
                        } finally {
                            cursor.close()
                        }
                            }
                            null
                        } finally {
                            helper.close()
                        }
                    }
                }
                if (existingDataReason != null) {
                    Log.d("FenraRaBootstrap", "Skipping profile '$profileName' - $existingDataReason")
                    skipped.put(profileName)
                    continue
                }
                Log.d("FenraRaBootstrap", "Importing profile '$profileName' (no existing trips/bunches/actions found)...")
                // Per-profile failures are caught so one broken profile doesn't stop the others;
                // any transaction importProfile began has already ended uncommitted by the time
                // its exception reaches here.
                try {
                    importProfile(context, folder, profileName)
                    bootstrapped.put(profileName)
                    Log.d("FenraRaBootstrap", "Bootstrapped profile $profileName")
                } catch (e: Exception) {
                    Log.e("FenraRaBootstrap", "Bootstrap failed for profile $profileName", e)
                }
            }
            response.put("bootstrapped", bootstrapped)
            response.put("skipped", skipped)
            return response
        }

        /**
         * Tries three locations in order and returns the first root that holds a profiles
         * directory, or null. Both fixed-name candidates win over any other Documents folder,
         * whatever its name.
         */
        private fun locateLegacyRoot(documentsRoot: File, appPrivateRoot: File, baseDir: String): File? {
            val documentsLegacyRoot = File(documentsRoot, baseDir)
            if (File(documentsLegacyRoot, "profiles").isDirectory) return documentsLegacyRoot

            val privateLegacyRoot = File(appPrivateRoot, baseDir)
            if (File(privateLegacyRoot, "profiles").isDirectory) return privateLegacyRoot

            // Fall back to the last-named Documents folder that holds a profiles directory
            val documentsEntries = documentsRoot.listFiles(ProfileFolderFilter()) ?: emptyArray()
            var newestRoot: File? = null
            for (entry in documentsEntries) {
                if (entry.isDirectory && File(entry, "profiles").isDirectory) {
                    // Names are compared with String.compareTo, so the order is lexicographic:
                    // "Backup10" sorts before "Backup9". ProfileFolderFilter decides which entries
                    // are considered at all.
                    if (newestRoot == null || entry.name.compareTo(newestRoot.name) > 0) {
                        newestRoot = entry
                    }
                }
            }
            return newestRoot
        }

        /**
         * Merges beacons from one file into map, keyed by MAC. An array contributes each object
         * under its own "mac" field, and objects without one are dropped; an object contributes
         * each object-valued member under its key. A later entry with the same key replaces the
         * earlier value but keeps its original position in the LinkedHashMap.
         */
        @JvmStatic
        fun readBeaconsJson(map: LinkedHashMap<String, JSONObject>, file: File) {
            if (!file.exists()) return
            val parsed = try {
                JSONTokener(readFileText(file)).nextValue()
            } catch (e: Exception) {
                // An unparseable file leaves the map unchanged; the error is logged, not thrown.
                Log.w("FenraRaBootstrap", "Failed to parse $file", e)
                return
            }
            if (parsed is JSONArray) {
                for (i in 0 until parsed.length()) {
                    val beacon = parsed.optJSONObject(i) ?: continue
                    val mac = beacon.optString("mac", null)
                    if (mac != null) map[mac] = beacon
                }
            } else if (parsed is JSONObject) {
                val keys = parsed.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val beacon = parsed.optJSONObject(key)
                    if (beacon != null) map[key] = beacon
                }
            }
        }

        /**
         * Moves WorkManager's database out of the default database directory into noBackupFilesDir
         * by renaming its files. Nothing happens unless the main database file exists at the old
         * path.
         */
        @JvmStatic
        fun migrateWorkDatabase(context: Context) {
            val databasePath = context.getDatabasePath("androidx.work.workdb")
            if (databasePath.exists()) {
                // WorkManager's own tag and log (androidx.work.impl.WorkDatabasePathHelper)
                val workDbTag = androidx.work.Logger.tagWithPrefix("WrkDbPathHelper")
                androidx.work.Logger.get().debug(workDbTag, "Migrating WorkDatabase to the no-backup directory")
                val defaultPath = context.getDatabasePath("androidx.work.workdb")
                val migratedPath = File(context.noBackupFilesDir, "androidx.work.workdb")
                // The database file and its companion files, each mapped to its new location
                val paths = arrayOf("-journal", "-shm", "-wal").associate { suffix ->
                    File(defaultPath.path + suffix) to File(migratedPath.path + suffix)
                } + (defaultPath to migratedPath)
                // The companion suffix pairs are built first and + appends the main file pair, so
                // the -journal, -shm and -wal files are renamed before the database itself.
                for ((source, destination) in paths) {
                    if (source.exists()) {
                        // An existing destination is only warned about; the rename is still
                        // attempted.
                        if (destination.exists()) {
                            androidx.work.Logger.get().warning(workDbTag, "Over-writing contents of $destination")
                        }
                        // A failed rename is logged, not thrown, and the remaining files are still
                        // attempted.
                        val message = if (source.renameTo(destination)) {
                            "Migrated ${source}to $destination"
                        } else {
                            "Renaming $source to $destination failed"
                        }
                        androidx.work.Logger.get().debug(workDbTag, message)
                    }
                }
            }
        }

        /**
         * Imports every season folder of one profile into its database in a single transaction,
         * then logs row counts. Bunches come before traps because importTraps may derive traps
         * from bunches, and beacons from all seasons are collected first and written after the
         * last season. An exception escaping a season importer ends the transaction uncommitted,
         * so that run's rows don't remain, and the exception propagates to the caller.
         */
        @JvmStatic
        fun importProfile(context: Context, profileDir: File, profileName: String) {
            val helper = ProfileDatabaseHelper(context, profileName)
            try {
                val db = helper.writableDatabase
                val seasonsDir = File(profileDir, "seasons")
                val seasonDirs = seasonsDir.listFiles(DirectoryFilter())
                // With no seasons folder this returns normally, so bootstrapProfiles still lists
                // the profile as bootstrapped although nothing was imported; the finally block
                // closes the helper.
                if (seasonDirs == null) {
                    Log.d("FenraRaBootstrap", "  '$profileName': no seasons/ folder found - nothing to import")
                    return
                }
                val seasonNamesBuilder = StringBuilder()
                for (seasonDir in seasonDirs) {
                    if (seasonNamesBuilder.isNotEmpty()) seasonNamesBuilder.append(", ")
                    seasonNamesBuilder.append(seasonDir.name)
                }
                Log.d("FenraRaBootstrap", "  '$profileName': found ${seasonDirs.size} season folder(s): $seasonNamesBuilder")
                val gpsDestDir = File(context.filesDir, "FenraRa4/profiles/$profileName/gps")
                db.beginTransaction()
                try {
                    val beaconsAccum = LinkedHashMap<String, JSONObject>()
                    for (seasonDir in seasonDirs) {
                        val seasonLabel = seasonDir.name
                        // The season year may be null, and each importer then stores NULL in
                        // season_year; importTrip may still take a year from the trip stamp.
                        val seasonYearVal = FenraRaDbPlugin.seasonYearOf(seasonLabel)
                        importBunches(db, seasonDir, seasonLabel, seasonYearVal)
                        readBeaconsJson(beaconsAccum, File(seasonDir, "beacons.json"))
                        importTrips(db, seasonDir, seasonLabel, seasonYearVal, gpsDestDir)
                        importFuel(db, seasonDir, seasonLabel, seasonYearVal)
                        importTraps(db, seasonDir, seasonLabel, seasonYearVal)
                    }
                    // The beacon map spans all seasons, so a MAC found in several seasons is
                    // written once, with the data from the last season processed.
                    val beaconIterator = beaconsAccum.entries.iterator()
                    while (beaconIterator.hasNext()) {
                        val beaconEntry = beaconIterator.next()
                        val beaconValues = ContentValues()
                        FenraRaDbPlugin.putBeaconValues(beaconValues, beaconEntry.key, beaconEntry.value)
                        // CONFLICT_REPLACE makes a beacon row that clashes with an existing one
                        // replace it instead of failing the transaction.
                        db.insertWithOnConflict(
                            "beacons",
                            null,
                            beaconValues,
                            SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // The counts are taken after endTransaction, so they reflect committed data.
                logImportResult(db, profileName)
            } finally {
                helper.close()
            }
        }

        /**
         * Logs one line with the row count of each listed table. A table whose query fails, for
         * example because it doesn't exist, shows "err", and -1 appears if COUNT(*) returned no
         * row. Example: "  'p1' import result: bunches=12 trips=3 ...".
         */
        @JvmStatic
        fun logImportResult(db: SQLiteDatabase, profileName: String) {
            val sb = StringBuilder("  '").append(profileName).append("' import result: ")
            val tables = arrayOf("bunches", "trips", "actions", "beacons", "fuel_log", "traps", "tag_moves")
            for (table in tables) {
                try {
                    db.rawQuery("SELECT COUNT(*) FROM $table", null).use { cursor ->
                        sb.append(table).append("=")
                            .append(if (cursor.moveToFirst()) cursor.getInt(0) else -1)
                            .append(" ")
                    }
                } catch (e: Exception) {
                    sb.append(table).append("=err ")
                }
            }
            Log.d("FenraRaBootstrap", sb.toString())
        }

        /**
         * Inserts each object in the season's bunches.json as a bunch row tagged with the season,
         * then links the MACs in its "beacons" array to its "id". Non-object entries are skipped,
         * and a bunch whose insert fails gets no links.
         */
        @JvmStatic
        fun importBunches(db: SQLiteDatabase, seasonDir: File, seasonLabel: String, seasonYearVal: Int?) {
            val bunches = readJsonArray(File(seasonDir, "bunches.json"))
            for (j in 0 until bunches.length()) {
                val bunch = bunches.optJSONObject(j) ?: continue
                val values = ContentValues()
                values.put("season_label", seasonLabel)
                if (seasonYearVal != null) values.put("season_year", seasonYearVal) else values.putNull("season_year")
                FenraRaDbPlugin.putBunchValues(values, bunch)
                try {
                    db.insertOrThrow("bunches", null, values)
                } catch (e: Exception) {
                    Log.w("FenraRaBootstrap", "Skipping unreadable bunch in $seasonDir", e)
                    continue
                }
                val beacons = bunch.optJSONArray("beacons")
                // Int.MIN_VALUE marks a missing or non-numeric id; such a bunch is still inserted
                // but gets no beacon links.
                val bunchNumber = bunch.optInt("id", Int.MIN_VALUE)
                if (beacons != null && bunchNumber != Int.MIN_VALUE) {
                    for (m in 0 until beacons.length()) {
                        val mac = beacons.optString(m, null) ?: continue
                        val linkValues = ContentValues()
                        linkValues.put("mac", mac)
                        linkValues.put("bunch_number", bunchNumber)
                        // CONFLICT_IGNORE turns a link that violates a table constraint into a
                        // silent no-op rather than an exception inside the profile transaction.
                        db.insertWithOnConflict(
                            "beacon_bunch_links",
                            null,
                            linkValues,
                            SQLiteDatabase.CONFLICT_IGNORE
                        )
                    }
                }
            }
        }

        /**
         * Same shape as importBunches, for fuel.json into fuel_log with no child rows; a failed
         * insert skips only that entry.
         */
        @JvmStatic
        fun importFuel(db: SQLiteDatabase, seasonDir: File, seasonLabel: String, seasonYearVal: Int?) {
            val fuelEntries = readJsonArray(File(seasonDir, "fuel.json"))
            for (j in 0 until fuelEntries.length()) {
                val fuel = fuelEntries.optJSONObject(j) ?: continue
                val values = ContentValues()
                values.put("season_label", seasonLabel)
                if (seasonYearVal != null) values.put("season_year", seasonYearVal) else values.putNull("season_year")
                FenraRaDbPlugin.putFuelValues(values, fuel)
                try {
                    db.insertOrThrow("fuel_log", null, values)
                } catch (e: Exception) {
                    Log.w("FenraRaBootstrap", "Skipping unreadable fuel entry in $seasonDir", e)
                }
            }
        }

        /**
         * Imports traps.json into traps and each trap's moves into tag_moves. Only a missing file
         * triggers populateTrapsFromBunches for the season; a file that exists but is empty or
         * unparseable imports no traps at all.
         */
        @JvmStatic
        fun importTraps(db: SQLiteDatabase, seasonDir: File, seasonLabel: String, seasonYearVal: Int?) {
            val tagsFile = File(seasonDir, "traps.json")
            if (!tagsFile.exists()) {
                ProfileDatabaseHelper.populateTrapsFromBunches(db, seasonLabel)
                return
            }
            val traps = readJsonArray(tagsFile)
            for (j in 0 until traps.length()) {
                val trap = traps.optJSONObject(j) ?: continue
                // The JSON id becomes both the row id and the trap_id of the trap's moves, so a
                // trap without a numeric id is dropped along with its moves.
                val trapNumber = trap.optInt("id", Int.MIN_VALUE)
                if (trapNumber == Int.MIN_VALUE) continue
                val values = ContentValues()
                values.put("id", trapNumber)
                values.put("season_label", seasonLabel)
                if (seasonYearVal != null) values.put("season_year", seasonYearVal) else values.putNull("season_year")
                // isNull is true both for an absent key and for an explicit JSON null, so either
                // one stores SQL NULL.
                values.put("tag_value", if (trap.isNull("value")) null else trap.optString("value", null))
                // Traps default to active: only a present, non-null value that reads as false
                // stores 0. Example: "active": false gives 0, while no key or "active": null gives
                // 1.
                values.put("active", if (!trap.has("active") || trap.isNull("active") || trap.optBoolean("active", true)) 1 else 0)
                // bunchId is stored as an int only when present and non-null; otherwise
                // current_bunch_id is NULL.
                if (trap.has("bunchId") && !trap.isNull("bunchId")) values.put("current_bunch_id", trap.optInt("bunchId")) else values.putNull("current_bunch_id")
                try {
                    db.insertOrThrow("traps", null, values)
                } catch (e: Exception) {
                    Log.w("FenraRaBootstrap", "Skipping unreadable trap in $seasonDir", e)
                    continue
                }
                // Moves are read only for a trap whose row was inserted. Each move's bunch ids and
                // time are NULL when absent, and a failing move is skipped on its own.
                val moves = trap.optJSONArray("moves")
                if (moves != null) {
                    for (k in 0 until moves.length()) {
                        val move = moves.optJSONObject(k) ?: continue
                        val moveValues = ContentValues()
                        moveValues.put("trap_id", trapNumber)
                        if (move.has("fromBunchId") && !move.isNull("fromBunchId")) moveValues.put("from_bunch_id", move.optInt("fromBunchId")) else moveValues.putNull("from_bunch_id")
                        if (move.has("toBunchId") && !move.isNull("toBunchId")) moveValues.put("to_bunch_id", move.optInt("toBunchId")) else moveValues.putNull("to_bunch_id")
                        moveValues.put("moved_at", if (move.isNull("movedAt")) null else move.optString("movedAt", null))
                        try {
                            db.insertOrThrow("tag_moves", null, moveValues)
                        } catch (e: Exception) {
                            Log.w("FenraRaBootstrap", "Skipping unreadable tag_move for trap $trapNumber in $seasonDir", e)
                        }
                    }
                }
            }
        }

        /**
         * Imports the trips listed in trips.json as live trips, then any trip folder on disk with
         * no listing as a removed trip. Example: trips.json lists A and trips holds folders A and
         * B, so A is imported with removed 0 and B with removed 1 and empty metadata.
         */
        @JvmStatic
        fun importTrips(db: SQLiteDatabase, seasonDir: File, seasonLabel: String, seasonYearVal: Int?, gpsDestDir: File) {
            val tripsDir = File(seasonDir, "trips")
            val metaList = readJsonArray(File(seasonDir, "trips.json"))
            val seenStamps = HashSet<String>()

            for (j in 0 until metaList.length()) {
                val meta = metaList.optJSONObject(j) ?: continue
                // FileStamp takes precedence over stamp when present and non-null. The stamp is
                // both the trip's key in child rows and its folder name under trips.
                val fileStamp = if (meta.has("FileStamp") && !meta.isNull("FileStamp")) meta.optString("FileStamp") else meta.optString("stamp", null)
                // Entries with a missing or blank stamp are skipped entirely.
                if (fileStamp.isNullOrBlank()) continue
                seenStamps.add(fileStamp)
                importTrip(db, seasonLabel, seasonYearVal, fileStamp, meta, REMOVED_FALSE, File(tripsDir, fileStamp), gpsDestDir)
            }

            // Trip folders without a trips.json entry are imported as removed trips
            if (tripsDir.isDirectory) {
                // A folder whose name was already imported from trips.json is skipped, so no trip
                // is imported twice through both paths.
                for (subDir in tripsDir.listFiles(DirectoryFilter()) ?: emptyArray()) {
                    val stamp = subDir.name
                    if (stamp !in seenStamps) {
                        importTrip(db, seasonLabel, seasonYearVal, stamp, JSONObject(), REMOVED_TRUE, subDir, gpsDestDir)
                    }
                }
            }
        }

        /**
         * Inserts one trip row, then its actions, temperature readings and GPS log. The season
         * year comes from the stamp when yearFromTripStamp finds one, otherwise from the season
         * folder. If the trip row fails, none of its children are imported; failures of children
         * or GPS are logged and leave the trip row and the transaction intact.
         */
        @JvmStatic
        fun importTrip(
            db: SQLiteDatabase,
            seasonLabel: String,
            seasonYearVal: Int?,
            stamp: String,
            meta: JSONObject,
            removed: Int,
            folder: File,
            gpsDestDir: File
        ) {
            val yearFromStamp = FenraRaDbPlugin.yearFromTripStamp(stamp)
            val tripSeasonYear = yearFromStamp ?: seasonYearVal

            val tripValues = ContentValues()
            FenraRaDbPlugin.putTripValues(tripValues, meta)
            // These puts follow putTripValues, so trip_number, stamp, season_label, season_year
            // and removed override anything it set under the same keys.
            val tripId = FenraRaDbPlugin.optInteger(meta, "Trip_ID")
            if (tripId != null) tripValues.put("trip_number", tripId) else tripValues.putNull("trip_number")
            tripValues.put("stamp", stamp)
            tripValues.put("season_label", seasonLabel)
            if (tripSeasonYear != null) tripValues.put("season_year", tripSeasonYear) else tripValues.putNull("season_year")
            tripValues.put("removed", removed)
            try {
                db.insertOrThrow("trips", null, tripValues)
            } catch (e: Exception) {
                Log.w("FenraRaBootstrap", "Skipping unreadable trip $stamp", e)
                return
            }

            // Actions and temperature readings are linked to their trip by stamp, and each failing
            // row is skipped on its own.
            val actions = readJsonArray(File(folder, "Actions.json"))
            for (k in 0 until actions.length()) {
                val action = actions.optJSONObject(k) ?: continue
                val actionValues = ContentValues()
                actionValues.put("trip_stamp", stamp)
                actionValues.put("season_label", seasonLabel)
                if (tripSeasonYear != null) actionValues.put("season_year", tripSeasonYear) else actionValues.putNull("season_year")
                FenraRaDbPlugin.putActionValues(actionValues, action)
                try {
                    db.insertOrThrow("actions", null, actionValues)
                } catch (e: Exception) {
                    Log.w("FenraRaBootstrap", "Skipping unreadable action in $stamp", e)
                }
            }

            val temps = readJsonArray(File(folder, "temp.json"))
            for (k in 0 until temps.length()) {
                val temp = temps.optJSONObject(k) ?: continue
                val tempValues = ContentValues()
                tempValues.put("trip_stamp", stamp)
                tempValues.put("season_label", seasonLabel)
                if (tripSeasonYear != null) tempValues.put("season_year", tripSeasonYear) else tempValues.putNull("season_year")
                FenraRaDbPlugin.putTempValues(tempValues, temp)
                try {
                    db.insertOrThrow("temp_log", null, tempValues)
                } catch (e: Exception) {
                    Log.w("FenraRaBootstrap", "Skipping unreadable temp reading in $stamp", e)
                }
            }

            // GPS lines come first from GPS_v3.log, trimmed and with blank lines dropped, then
            // from GPS.json, whose elements are appended through toString, so objects become
            // compact JSON text. Both sources end up in one file.
            try {
                val gpsLines = ArrayList<String>()
                val gpsV3 = File(folder, "GPS_v3.log")
                if (gpsV3.exists()) {
                    for (line in readFileText(gpsV3).split("\n")) {
                        val trimmed = line.trim()
                        if (trimmed.isNotEmpty()) gpsLines.add(trimmed)
                    }
                }

                val gpsJson = File(folder, "GPS.json")
                if (gpsJson.exists()) {
                    try {
                        val gpsArray = JSONArray(readFileText(gpsJson))
                        for (k in 0 until gpsArray.length()) {
                            gpsLines.add(gpsArray.get(k).toString())
                        }
                    } catch (e: JSONException) {
                        // A malformed GPS.json is skipped, and the GPS_v3.log lines already
                        // gathered are still written.
                        Log.w("FenraRaBootstrap", "Skipping unreadable GPS.json in $stamp", e)
                    }
                }

                if (gpsLines.isNotEmpty()) {
                    if (!gpsDestDir.exists()) gpsDestDir.mkdirs()
                    val destFile = File(gpsDestDir, "${stamp}_GPS.log")
                    // Canonical paths resolve ".." segments and symbolic links before the
                    // comparison. A stamp such as "../x" resolves outside gpsDestDir, and the
                    // IOException is caught below, so only the GPS copy is skipped.
                    if (destFile.canonicalFile.parentFile != gpsDestDir.canonicalFile) {
                        throw IOException("GPS log for trip $stamp would be written outside $gpsDestDir")
                    }
                    val content = buildString {
                        for (line in gpsLines) {
                            append(line)
                            append("\n")
                        }
                    }
                    // The file is opened with append false, so an existing log for the same stamp
                    // is overwritten; every line, the last included, ends with a newline.
                    FileWriter(destFile, false).use { writer ->
                        writer.write(content)
                    }
                }
            } catch (e: Exception) {
                Log.w("FenraRaBootstrap", "GPS copy failed for trip $stamp", e)
            }
        }

        /**
         * Returns an empty array for a missing file, for a top-level value that isn't an array, or
         * for a parse failure (which is logged). Callers can't tell these cases apart and simply
         * import nothing.
         */
        @JvmStatic
        fun readJsonArray(file: File): JSONArray {
            if (!file.exists()) return JSONArray()
            return try {
                val parsed = JSONTokener(readFileText(file)).nextValue()
                if (parsed is JSONArray) parsed else JSONArray()
            } catch (e: Exception) {
                Log.w("FenraRaBootstrap", "Failed to parse $file", e)
                JSONArray()
            }
        }

        /**
         * readLine strips either kind of line ending, so every line comes back terminated by a
         * single newline, the last one included, and an empty file gives an empty string.
         * Characters are decoded with the platform default charset.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readFileText(file: File): String {
            val builder = StringBuilder()
            BufferedReader(FileReader(file)).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    builder.append(line).append("\n")
                    line = reader.readLine()
                }
            }
            return builder.toString()
        }

        /**
         * Reports whether the profile database exists and any of beacons, trips, bunches or
         * actions holds rows, stopping at the first table that does. Unlike the skip check in
         * bootstrapProfiles, this one also counts beacons.
         */
        @JvmStatic
        fun hasImportedData(context: Context, profileName: String): Boolean {
            val dbFile = File(context.filesDir, "FenraRa4/profiles/$profileName/profile.db")
            if (!dbFile.exists()) return false
            val helper = ProfileDatabaseHelper(context, profileName)
            try {
                val db = helper.readableDatabase
                val tables = arrayOf("beacons", "trips", "bunches", "actions")
                for (tableName in tables) {
                    val cursor = db.rawQuery("SELECT COUNT(*) FROM $tableName", null)
                    val hasData = cursor.use { it.moveToFirst() && it.getInt(0) > 0 }
                    if (hasData) return true
                }
                return false
            } finally {
                helper.close()
            }
        }
    }
}
