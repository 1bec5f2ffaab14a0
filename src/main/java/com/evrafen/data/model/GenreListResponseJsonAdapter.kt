/*
 * Converts a JSON object with a genres array into GenreListResponse, delegating the elements to
 * Moshi's List<GenreDto> adapter. fromJson tracks in a one-bit mask whether genres appeared. If it
 * did, fromJson calls the constructor directly; otherwise it uses the cached defaults constructor
 * so the list takes its empty default. toJson always writes the genres key.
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
 * Reads and writes [GenreListResponse] as JSON.
 */
class GenreListResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GenreListResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("genres")

  private val listOfGenreDtoAdapter: JsonAdapter<List<GenreDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, GenreDto::class.java), emptySet(),
      "genres")

  @Volatile
  private var constructorRef: Constructor<GenreListResponse>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("GenreListResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): GenreListResponse {
    var genres: List<GenreDto>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          genres = listOfGenreDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("genres",
              "genres", reader)
          // Bit 0 is cleared only for a non-null array, because "genres": null throws above
          // instead of falling back to the empty default.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with genres read, mask0 is -1 with bit 0 cleared, 0xfffffffe, and takes the direct
    // path; if genres is absent, mask0 stays -1.
    return if (mask0 == 0xfffffffe.toInt()) {
      @Suppress("UNCHECKED_CAST")
      GenreListResponse(
        genres = genres as List<GenreDto>
      )
    } else {
      val localConstructor: Constructor<GenreListResponse> =
          this.constructorRef ?: GenreListResponse::class.java.getDeclaredConstructor(List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
          it }
      // Bit 0 is still set here, so the synthetic constructor ignores the null genres and uses
      // emptyList().
      localConstructor.newInstance(
          genres,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: GenreListResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("genres")
    listOfGenreDtoAdapter.toJson(writer, value.genres)
    writer.endObject()
  }
}
