/*
 * Converts a JSON season object into a SeasonDto, and converts it back. fromJson reads each key by
 * its index in options. id, name and season_number reject null and are checked for presence only
 * after the object ends. overview, episode_count, poster_path and air_date each clear their
 * constructor-index bit in mask0 when seen. The final mask selects the direct constructor when
 * every defaulted key was read, and otherwise a cached reflective constructor that applies the
 * remaining defaults; toJson writes all seven keys in a fixed order.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Reads and writes [SeasonDto] as JSON. id, name and season_number are required; episode_count
 * may be absent but not null.
 */
class SeasonDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SeasonDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "overview",
      "season_number", "episode_count", "poster_path", "air_date")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "overview")

  /**
   * Shared by season_number and episode_count. It yields a non-null Int, so the checks after each
   * read turn an explicit JSON null into unexpectedNull.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "seasonNumber")

  /**
   * Looked up once and then reused; volatile so a constructor stored by one thread is visible to
   * the others.
   */
  @Volatile
  private var constructorRef: Constructor<SeasonDto>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("SeasonDto").append(')')
    }

  override fun fromJson(reader: JsonReader): SeasonDto {
    var id: Long? = null
    var name: String? = null
    var overview: String? = null
    var seasonNumber: Int? = null
    // Starts at 0, not null: the defaults constructor takes a primitive int here.
    var episodeCount: Int? = 0
    var posterPath: String? = null
    var airDate: String? = null
    // Bit i set means constructor parameter i takes its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        2 -> {
          overview = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> seasonNumber = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seasonNumber",
            "season_number", reader)
        4 -> {
          episodeCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("episodeCount",
              "episode_count", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          posterPath = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          airDate = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff8b: bits 2, 4, 5 and 6 cleared, so every defaulted key was read.
    return if (mask0 == 0xffffff8b.toInt()) {
      // Every defaulted key was read on this branch, so episodeCount holds a parsed value and the
      // cast cannot fail. Required keys still throw missingProperty when absent.
      SeasonDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        overview = overview,
        seasonNumber = seasonNumber ?: throw Util.missingProperty("seasonNumber", "season_number",
            reader),
        episodeCount = episodeCount as Int,
        posterPath = posterPath,
        airDate = airDate
      )
    } else {
      // For example, a body without episode_count or air_date leaves bits 4 and 6 set, so mask0 is
      // 0xffffffdb. The placeholder 0 for episodeCount and the null airDate are then passed in,
      // and the constructor replaces both with their defaults.
      val localConstructor: Constructor<SeasonDto> = this.constructorRef ?:
          SeasonDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Argument order must match the getDeclaredConstructor signature above: seven fields, then
      // mask0, then null for the marker.
      localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          name ?: throw Util.missingProperty("name", "name", reader),
          overview,
          seasonNumber ?: throw Util.missingProperty("seasonNumber", "season_number", reader),
          episodeCount,
          posterPath,
          airDate,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SeasonDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    // Whether a null overview, poster_path or air_date is written as a null pair or dropped
    // depends on the writer's serializeNulls setting.
    writer.name("overview")
    nullableStringAdapter.toJson(writer, value_.overview)
    writer.name("season_number")
    intAdapter.toJson(writer, value_.seasonNumber)
    writer.name("episode_count")
    intAdapter.toJson(writer, value_.episodeCount)
    writer.name("poster_path")
    nullableStringAdapter.toJson(writer, value_.posterPath)
    writer.name("air_date")
    nullableStringAdapter.toJson(writer, value_.airDate)
    writer.endObject()
  }
}
