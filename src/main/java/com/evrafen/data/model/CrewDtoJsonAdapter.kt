/*
 * Converts a JSON crew object into a CrewDto, and converts it back. fromJson matches each known
 * key by its position in options and rejects null for id and name. Whenever job, department or
 * profile_path appears, even with a null value, it clears bit 2, 3 or 4 of mask0, which are their
 * constructor indices. After the object ends, a missing id or name throws on either branch, and
 * the mask decides whether every optional key was seen. toJson writes all five keys in a fixed
 * order.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Reads and writes [CrewDto] as JSON. id and name are required; the other three keys may be
 * absent or null.
 */
class CrewDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CrewDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "job",
      "department", "profile_path")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "job")

  @Volatile
  private var constructorRef: Constructor<CrewDto>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("CrewDto").append(')')
    }

  override fun fromJson(reader: JsonReader): CrewDto {
    var id: Long? = null
    var name: String? = null
    var job: String? = null
    var department: String? = null
    var profilePath: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // id and name clear no mask bit because they have no default; their presence is checked
        // only through the null variables after the loop.
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        2 -> {
          job = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          department = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          profilePath = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe3 means bits 2, 3 and 4 are all cleared. A body with only id, name and job leaves
    // mask0 at 0xfffffffb, so it takes the reflective branch, where department and profilePath get
    // their defaults.
    return if (mask0 == 0xffffffe3.toInt()) {
      CrewDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        job = job,
        department = department,
        profilePath = profilePath
      )
    } else {
      val localConstructor: Constructor<CrewDto> = this.constructorRef ?:
          CrewDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Arguments follow constructor order: the five fields, then mask0, then null for the marker.
      // A missing id or name throws missingProperty before the call is made.
      localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          name ?: throw Util.missingProperty("name", "name", reader),
          job,
          department,
          profilePath,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: CrewDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("job")
    nullableStringAdapter.toJson(writer, value_.job)
    writer.name("department")
    nullableStringAdapter.toJson(writer, value_.department)
    writer.name("profile_path")
    nullableStringAdapter.toJson(writer, value_.profilePath)
    writer.endObject()
  }
}
