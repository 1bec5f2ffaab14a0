/*
 * Converts a JSON object holding cast and crew lists into a CreditsDto, and converts it back.
 * fromJson walks the object once, reads each list through its element adapter and clears a bit of
 * mask0 for each key it sees. After the object closes, the mask chooses between the plain
 * constructor and a cached reflective constructor, which fills unread keys with their declared
 * defaults. toJson always writes both keys in a fixed order. The options list, the mask bits and
 * the reflective constructor signature must all stay in step with CreditsDto's parameter order.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Reads and writes [CreditsDto] as JSON. Both keys may be absent; an explicit null throws.
 */
class CreditsDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CreditsDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("cast", "crew")

  private val listOfCastDtoAdapter: JsonAdapter<List<CastDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, CastDto::class.java), emptySet(),
      "cast")

  private val listOfCrewDtoAdapter: JsonAdapter<List<CrewDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, CrewDto::class.java), emptySet(),
      "crew")

  /**
   * Cached after the first reflective lookup and volatile, so other threads see the stored value;
   * if two threads race, the lookup simply runs twice.
   */
  @Volatile
  private var constructorRef: Constructor<CreditsDto>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("CreditsDto").append(')')
    }

  override fun fromJson(reader: JsonReader): CreditsDto {
    var cast: List<CastDto>? = null
    var crew: List<CrewDto>? = null
    // Bits 0 and 1 stay set while cast and crew are unread, which tells the constructor to use
    // their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          cast = listOfCastDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cast", "cast",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          crew = listOfCrewDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("crew", "crew",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc has bits 0 and 1 cleared, so both lists were read and neither is null, which is
    // why the casts below cannot fail. A body holding only cast leaves mask0 at 0xfffffffe and
    // takes the reflective branch, where crew gets its default.
    return if (mask0 == 0xfffffffc.toInt()) {
      @Suppress("UNCHECKED_CAST")
      CreditsDto(
        cast = cast as List<CastDto>,
        crew = crew as List<CrewDto>
      )
    } else {
      // The constructor takes both lists, the Int mask and a marker.
      val localConstructor: Constructor<CreditsDto> =
          this.constructorRef ?: CreditsDto::class.java.getDeclaredConstructor(List::class.java,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          cast,
          crew,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: CreditsDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("cast")
    listOfCastDtoAdapter.toJson(writer, value_.cast)
    writer.name("crew")
    listOfCrewDtoAdapter.toJson(writer, value_.crew)
    writer.endObject()
  }
}
