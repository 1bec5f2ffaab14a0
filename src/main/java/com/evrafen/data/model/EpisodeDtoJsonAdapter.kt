/*
 * Converts EpisodeDto to and from JSON with Moshi, mapping snake_case keys such as episode_number
 * onto its properties. fromJson reads keys in any order into nullable locals, throws on a null or
 * absent id, name, episode_number or season_number, and records in a bitmask which optional keys
 * appeared. When all of them appeared it calls the constructor directly; otherwise it calls the
 * synthetic defaults constructor so absent fields keep their Kotlin defaults.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EpisodeDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EpisodeDto>() {
  /**
   * Key order fixes the indices selectName returns, 0 for id through 8 for runtime, matching the
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "overview",
      "episode_number", "season_number", "still_path", "vote_average", "air_date", "runtime")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Shared by overview, still_path and air_date, whose null results are stored as they are rather
   * than rejected.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "overview")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "episodeNumber")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "voteAverage")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "runtime")

  /**
   * Lazily cached handle to the defaults constructor, filled by the first fromJson call that lacks
   * an optional key; concurrent first calls may each look it up, and the last write stays.
   */
  @Volatile
  private var constructorRef: Constructor<EpisodeDto>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("EpisodeDto").append(')')
    }

  override fun fromJson(reader: JsonReader): EpisodeDto {
    var id: Long? = null
    var name: String? = null
    var overview: String? = null
    var episodeNumber: Int? = null
    var seasonNumber: Int? = null
    var stillPath: String? = null
    var voteAverage: Double? = null
    var airDate: String? = null
    var runtime: Int? = null
    // All bits start set; each optional key that is read clears its parameter's bit (overview 2,
    // still_path 5, vote_average 6, air_date 7, runtime 8), and any bit left set tells the
    // defaults constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null throws here; a repeated key overwrites the earlier value.
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
        }
        2 -> {
          overview = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value is null, so an explicit null replaces the
          // property's default rather than falling back to it.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          episodeNumber = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("episodeNumber",
              "episode_number", reader)
        }
        4 -> {
          seasonNumber = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seasonNumber",
              "season_number", reader)
        }
        5 -> {
          stillPath = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          voteAverage = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          airDate = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          runtime = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // mask0 ends at 0xfffffe1b exactly when all five optional keys were read: that is -1 with bits
    // 2, 5, 6, 7 and 8 cleared, 4+32+64+128+256 = 484 = 0x1e4.
    reader.endObject()
    // Every defaulted property was read, so no defaults need to be applied.
    return if (mask0 == 0xfffffe1b.toInt()) {
      @Suppress("UNCHECKED_CAST")
      EpisodeDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        overview = overview,
        episodeNumber = episodeNumber ?: throw Util.missingProperty("episodeNumber",
            "episode_number", reader),
        seasonNumber = seasonNumber ?: throw Util.missingProperty("seasonNumber", "season_number",
            reader),
        stillPath = stillPath,
        voteAverage = voteAverage,
        airDate = airDate,
        runtime = runtime
      )
    } else {
      // The types mirror the synthetic constructor Kotlin emits for default arguments: primitives
      // for the non-null Long and Int parameters, boxed types for the nullable ones, then the int
      // mask and the marker.
      val localConstructor: Constructor<EpisodeDto> =
          this.constructorRef ?: EpisodeDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, String::class.java, Double::class.javaObjectType,
          String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Example: JSON without runtime leaves mask0 at 0xffffff1b with bit 8 still set, so runtime
      // gets its default and the null passed for it is ignored; the final null fills the marker
      // slot.
      localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          name ?: throw Util.missingProperty("name", "name", reader),
          overview,
          episodeNumber ?: throw Util.missingProperty("episodeNumber", "episode_number", reader),
          seasonNumber ?: throw Util.missingProperty("seasonNumber", "season_number", reader),
          stillPath,
          voteAverage,
          airDate,
          runtime,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: EpisodeDto?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value.id)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("overview")
    // Null values are passed to the writer, which by Moshi's default drops the key unless
    // serializeNulls is enabled.
    nullableStringAdapter.toJson(writer, value.overview)
    writer.name("episode_number")
    intAdapter.toJson(writer, value.episodeNumber)
    writer.name("season_number")
    intAdapter.toJson(writer, value.seasonNumber)
    writer.name("still_path")
    nullableStringAdapter.toJson(writer, value.stillPath)
    writer.name("vote_average")
    nullableDoubleAdapter.toJson(writer, value.voteAverage)
    writer.name("air_date")
    nullableStringAdapter.toJson(writer, value.airDate)
    writer.name("runtime")
    nullableIntAdapter.toJson(writer, value.runtime)
    writer.endObject()
  }
}
