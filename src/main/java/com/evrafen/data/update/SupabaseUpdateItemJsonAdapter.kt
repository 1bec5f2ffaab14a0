/*
 * Converts SupabaseUpdateItem to and from JSON with Moshi. The constructor fetches one delegate
 * adapter per property type from the Moshi instance. fromJson reads each known key by index into a
 * local and clears one bit of a mask per key seen. It then builds the item directly when all keys
 * appeared, or otherwise through a cached defaults-aware constructor. toJson writes every property
 * back under its JSON key.
 */
package com.evrafen.data.update

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class SupabaseUpdateItemJsonAdapter : JsonAdapter<SupabaseUpdateItem> {
  /**
   * Key order here fixes the indices selectName returns, which the when branches in fromJson
   * depend on, so reordering would assign values to the wrong properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "version_code",
      "version_name", "apk_url", "release_notes", "force_update")

  private val nullableLongAdapter: JsonAdapter<Long?>

  private val longAdapter: JsonAdapter<Long>

  private val stringAdapter: JsonAdapter<String>

  private val booleanAdapter: JsonAdapter<Boolean>

  @Volatile
  private var constructorRef: Constructor<SupabaseUpdateItem>? = null

  public constructor(moshi: Moshi) : super() {
    // fields for adapters of parameters
    this.nullableLongAdapter = moshi.adapter(Long::class.javaObjectType, emptySet(), "id")
    this.longAdapter = moshi.adapter(Long::class.java, emptySet(), "versionCode")
    // One String adapter serves versionName, apkUrl and releaseNotes.
    this.stringAdapter = moshi.adapter(String::class.java, emptySet(), "versionName")
    this.booleanAdapter = moshi.adapter(Boolean::class.java, emptySet(), "forceUpdate")
  }

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("SupabaseUpdateItem").append(')')
  }

  override fun fromJson(reader: JsonReader): SupabaseUpdateItem {
    var id: Long? = null
    // These starting values only fill argument slots; for a missing key its set mask bit makes the
    // constructor use the declared default instead.
    var versionCode: Long? = 0
    var versionName: String? = null
    var apkUrl: String? = null
    var releaseNotes: String? = null
    var forceUpdate: Boolean? = false
    // Bits are cleared for every parameter read from the JSON
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the option index for a known key, or -1 for any other key.
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null is accepted for id and still counts as present, clearing its bit.
          id = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (1).inv()
        }
        1 -> {
          // A JSON null here throws a JsonDataException naming both the property and the JSON key,
          // instead of falling back to the default.
          versionCode = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionCode",
              "version_code", reader)
          mask0 = mask0 and (2).inv()
        }
        2 -> {
          versionName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionName",
              "version_name", reader)
          mask0 = mask0 and (4).inv()
        }
        3 -> {
          apkUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apkUrl",
              "apk_url", reader)
          mask0 = mask0 and (8).inv()
        }
        4 -> {
          releaseNotes = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("releaseNotes",
              "release_notes", reader)
          mask0 = mask0 and (0x10).inv()
        }
        5 -> {
          forceUpdate = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("forceUpdate",
              "force_update", reader)
          mask0 = mask0 and (0x20).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // An unmatched name is left unconsumed by selectName, so both the name and its value are
          // skipped.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -64 is -1 with its low six bits cleared, meaning all six keys appeared; JSON with only id
    // and apk_url leaves mask0 at -1 and ~1 and ~8 = -10, so the constructor path below is taken.
    if (mask0 == -64) {
      // All parameters were present, so the constructor can be called directly
      return SupabaseUpdateItem(
          id = id,
          versionCode = versionCode as Long,
          versionName = versionName as String,
          apkUrl = apkUrl as String,
          releaseNotes = releaseNotes as String,
          forceUpdate = forceUpdate as Boolean
      )
    }
    // The lookup uses the six property types plus an Int mask and a marker type, and is skipped
    // once constructorRef is set.
    val localConstructor: Constructor<SupabaseUpdateItem> = this.constructorRef ?:
        SupabaseUpdateItem::class.java.getDeclaredConstructor(Long::class.javaObjectType,
        Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
        Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Set bits in mask0 tell the constructor which arguments to replace with declared defaults,
    // and the marker slot is passed as null.
    return localConstructor.newInstance(
        id,
        versionCode,
        versionName,
        apkUrl,
        releaseNotes,
        forceUpdate,
        mask0,
        null
    )
  }

  /**
   * Writes all six keys in a fixed order, with id written through the nullable adapter even when
   * it is null.
   */
  override fun toJson(writer: JsonWriter, value_: SupabaseUpdateItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableLongAdapter.toJson(writer, value_.id)
    writer.name("version_code")
    longAdapter.toJson(writer, value_.versionCode)
    writer.name("version_name")
    stringAdapter.toJson(writer, value_.versionName)
    writer.name("apk_url")
    stringAdapter.toJson(writer, value_.apkUrl)
    writer.name("release_notes")
    stringAdapter.toJson(writer, value_.releaseNotes)
    writer.name("force_update")
    booleanAdapter.toJson(writer, value_.forceUpdate)
    writer.endObject()
  }
}
