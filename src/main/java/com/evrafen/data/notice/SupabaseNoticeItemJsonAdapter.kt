/*
 * Reads and writes SupabaseNoticeItem as a JSON object with snake_case keys, matching each key by
 * its position in a fixed options table. fromJson gathers fields into locals and records in a
 * bitmask which defaulted fields were seen. It then calls either the primary constructor or a
 * reflected defaults constructor that fills in the missing fields. toJson writes every field back
 * under the same names.
 */
package com.evrafen.data.notice

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SupabaseNoticeItemJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SupabaseNoticeItem>() {
  /**
   * The order of these keys fixes the indices that selectName returns and that fromJson's branches
   * switch on, so reordering them means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "id",
      "title",
      "message",
      "type",
      "badge_text",
      "action_url",
      "action_label",
      "is_active",
      "created_at",
  )

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "typeStr")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isActive")

  /**
   * Caches the reflected defaults constructor; concurrent first calls may each do the lookup, and
   * the last write is kept.
   */
  @Volatile
  private var constructorRef: Constructor<SupabaseNoticeItem>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("SupabaseNoticeItem").append(')')
   }

  override fun fromJson(reader: JsonReader): SupabaseNoticeItem {
    var id: String? = null
    var title: String? = null
    var message: String? = null
    var typeStr: String? = null
    var badgeText: String? = null
    var actionUrl: String? = null
    var actionLabel: String? = null
    // This false placeholder reaches the constructor only when is_active was absent; bit 7 then
    // stays set, and the defaults constructor substitutes true.
    var isActive: Boolean? = false
    var createdAt: String? = null
    // All bits start set, and each defaulted property clears its own bit when its key is read, so
    // a bit still set means "use the Kotlin default". Bits 1 and 2 belong to title and message,
    // which have no defaults and are never cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are skipped together with their values, so extra server columns are
          // tolerated.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A present but null id, title, message or is_active throws instead of falling back to a
          // default.
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
            reader)
        2 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        3 -> {
          typeStr = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          badgeText = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        5 -> {
          actionUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000020.inv()
        }
        6 -> {
          actionLabel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000040.inv()
        }
        7 -> {
          isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive",
              "is_active", reader)
          mask0 = mask0 and 0x00000080.inv()
        }
        8 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000100.inv()
        }
        else -> {  }
      }
    }
    reader.endObject()
    // All defaulted properties were present, so the primary constructor can be used directly
    if (mask0 == 0xfffffe06.toInt()) {
      return SupabaseNoticeItem(
          id = id!!,
          title = title ?: throw Util.missingProperty("title", "title", reader),
          message = message ?: throw Util.missingProperty("message", "message", reader),
          typeStr = typeStr,
          badgeText = badgeText,
          actionUrl = actionUrl,
          actionLabel = actionLabel,
          isActive = isActive!!,
          createdAt = createdAt,
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var localConstructor = constructorRef
      if (localConstructor == null) {
        // The parameter types mirror the data class constructor, followed by the int mask and the
        // marker type that together pick Kotlin's synthetic defaults constructor.
        val ctorParams = arrayOf(String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        localConstructor = SupabaseNoticeItem::class.java.getDeclaredConstructor(*ctorParams)
            .apply { constructorRef = this }
      }
      // A missing title or message still throws here; for the other absent keys, the passed nulls
      // are replaced by defaults wherever mask0 has their bit set.
      return localConstructor.newInstance(
          id,
          title ?: throw Util.missingProperty("title", "title", reader),
          message ?: throw Util.missingProperty("message", "message", reader),
          typeStr,
          badgeText,
          actionUrl,
          actionLabel,
          isActive,
          createdAt,
          mask0,
          null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SupabaseNoticeItem?) {
    // Nulls must be handled by a nullSafe wrapper; otherwise all nine keys are written, in options
    // order.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.typeStr)
    writer.name("badge_text")
    nullableStringAdapter.toJson(writer, value_.badgeText)
    writer.name("action_url")
    nullableStringAdapter.toJson(writer, value_.actionUrl)
    writer.name("action_label")
    nullableStringAdapter.toJson(writer, value_.actionLabel)
    writer.name("is_active")
    booleanAdapter.toJson(writer, value_.isActive)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.endObject()
  }
}
