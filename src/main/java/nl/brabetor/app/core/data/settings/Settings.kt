/*
 * Stores one settings object per store as JSON in its own private SharedPreferences file and
 * exposes it as a StateFlow. The file is read once at construction, with stored fields merged over
 * the serialized default. Each update is serialized by a mutex, committed, and only then
 * published. settingsGson writes Instant and LocalDate with toString and reads them with their
 * parse functions.
 */
package nl.brabetor.app.core.data.settings

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Gson for stored settings: java.time types as ISO text. */
val settingsGson: Gson = GsonBuilder()
    .serializeNulls()
    .registerTypeAdapter(Instant::class.java, isoAdapter(Instant::parse))
    .registerTypeAdapter(LocalDate::class.java, isoAdapter(LocalDate::parse))
    .create()

private fun <T : Any> isoAdapter(parse: (String) -> T) = object : TypeAdapter<T>() {
    override fun write(out: JsonWriter, value: T?) { if (value == null) out.nullValue() else out.value(value.toString()) }
    override fun read(reader: JsonReader): T? =
        if (reader.peek() == JsonToken.NULL) { reader.nextNull(); null } else parse(reader.nextString())
}.nullSafe()

/**
 * One settings object persisted on the device (a private preferences file holding it as JSON) and
 * observed as a Flow. Fields missing from the stored JSON (added in a later version) keep the
 * value of [default].
 */
open class SettingsStore<T : Any>(context: Context, private val name: String, private val default: T) {
    private val prefs = context.getSharedPreferences("settings_$name", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    // load runs during construction, so prefs must be declared above this line.
    private val state = MutableStateFlow(load())

    val flow: StateFlow<T> = state.asStateFlow()

    val value: T get() = state.value

    private fun load(): T {
        // The tree holds every field of the default, including nulls, because of serializeNulls.
        val tree = settingsGson.toJsonTree(default).asJsonObject
        val stored = prefs.getString(name, null) ?: return default
        // Only keys the default already has, with non-null values, are copied; unreadable stored
        // JSON leaves the default tree untouched.
        runCatching { settingsGson.fromJson(stored, JsonObject::class.java) }.getOrNull()
            ?.entrySet()?.forEach { (k, v) -> if (tree.has(k) && !v.isJsonNull) tree.add(k, v) }
        // If the merged tree cannot be converted back into T, the plain default is used.
        return runCatching { settingsGson.fromJson(tree, default.javaClass) }.getOrDefault(default)
    }

    suspend fun update(transform: suspend (T) -> T): T = mutex.withLock {
        val next = normalize(state.value, transform(state.value))
        // The result of commit is ignored; state changes only after the write.
        prefs.edit().putString(name, settingsGson.toJson(next)).commit()
        state.value = next
        next
    }

    // Hook for subclasses to adjust the transformed value before it is stored.
    protected open fun normalize(old: T, new: T): T = new
}

/**
 * Emits only when the picked part changes; three updates carrying the same token yield that token
 * once.
 */
fun <T, R> Flow<T>.select(pick: (T) -> R): Flow<R> = map(pick).distinctUntilChanged()
