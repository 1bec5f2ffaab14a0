/*
 * Converts one JSON page object into a TmdbPaginatedResponse<T>, and converts it back, for
 * whatever element type Moshi supplies. The constructor first checks that exactly one type
 * argument arrived. It then builds a list adapter for that element type, plus one shared Int
 * adapter for the three counters. fromJson requires all four keys: a null value throws
 * unexpectedNull while reading, and an absent key throws missingProperty after the object ends.
 * toJson writes the four keys in a fixed order.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

/**
 * Reads and writes TmdbPaginatedResponse<T>. Moshi passes the type argument in types, so one
 * adapter class serves every element type. All four keys are required.
 */
class TmdbPaginatedResponseJsonAdapter<T>(
  moshi: Moshi,
  types: Array<Type>
) : JsonAdapter<TmdbPaginatedResponse<T>>() {
  /**
   * This check must stay above the property initializers below, which run in declaration order.
   * The results adapter indexes types[0], so an empty array would otherwise fail with an index
   * error instead of this message.
   */
  init {
    require(types.size == 1) {
      val typesString = types.joinToString(prefix = "[", postfix = "]")
      "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size} with values $typesString"
    }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("page", "results", "total_pages",
      "total_results")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "page")

  /**
   * For types of [MediaItemDto], this asks Moshi for an adapter of List<MediaItemDto>.
   */
  private val listOfTNullableAnyAdapter: JsonAdapter<List<T>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, types[0]), emptySet(), "results")

  /**
   * 43 is the exact length of "GeneratedJsonAdapter(TmdbPaginatedResponse)": 21 + 21 + 1.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("TmdbPaginatedResponse").append(')') }

  override fun fromJson(reader: JsonReader): TmdbPaginatedResponse<T> {
    var page: Int? = null
    var results: List<T>? = null
    var totalPages: Int? = null
    var totalResults: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // The three counters all go through the same intAdapter; a repeated key overwrites the
        // earlier value, so the last one read wins.
        0 -> page = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("page", "page", reader)
        1 -> results = listOfTNullableAnyAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("results", "results", reader)
        2 -> totalPages = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalPages",
            "total_pages", reader)
        3 -> totalResults = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalResults",
            "total_results", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No property has a default, so the primary constructor is called directly.
    return TmdbPaginatedResponse(
        page = page ?: throw Util.missingProperty("page", "page", reader),
        results = results ?: throw Util.missingProperty("results", "results", reader),
        totalPages = totalPages ?: throw Util.missingProperty("totalPages", "total_pages", reader),
        totalResults = totalResults ?: throw Util.missingProperty("totalResults", "total_results",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TmdbPaginatedResponse<T>?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("page")
    intAdapter.toJson(writer, value_.page)
    writer.name("results")
    // Each element is written by the adapter Moshi chose for T.
    listOfTNullableAnyAdapter.toJson(writer, value_.results)
    writer.name("total_pages")
    intAdapter.toJson(writer, value_.totalPages)
    writer.name("total_results")
    intAdapter.toJson(writer, value_.totalResults)
    writer.endObject()
  }
}
