/*
 * Converts between JSON objects and MovieDetailsDto using Moshi's streaming reader and writer,
 * handing each field to a type-specific adapter obtained from the Moshi instance at construction.
 * fromJson matches each incoming name against a fixed name table and stores the value in a local.
 * It records in a bitmask which defaultable properties were present; id and title are required,
 * and genres must not be null. If every defaultable property appeared, it calls the primary
 * constructor directly; otherwise it calls a cached defaults constructor found by reflection, so
 * absent properties take their declared defaults. toJson writes all eighteen fields in table
 * order.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MovieDetailsDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MovieDetailsDto>() {
  /**
   * Position in this table is the index selectName returns and, for defaultable fields, the mask
   * bit that is cleared. For example, "vote_count" is index 7 and clears 0x80 (1 shl 7).
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "overview",
      "tagline", "poster_path", "backdrop_path", "vote_average", "vote_count", "release_date",
      "runtime", "status", "budget", "revenue", "genres", "credits", "videos", "similar",
      "recommendations")

  /**
   * Each adapter is resolved once per instance of this class and is shared by every fromJson and
   * toJson call.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
      "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "title")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "overview")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "voteAverage")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "voteCount")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "budget")

  private val listOfGenreDtoAdapter: JsonAdapter<List<GenreDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, GenreDto::class.java), emptySet(),
      "genres")

  private val nullableCreditsDtoAdapter: JsonAdapter<CreditsDto?> = moshi.adapter(CreditsDto::class.java,
      emptySet(), "credits")

  private val nullableVideosDtoAdapter: JsonAdapter<VideosDto?> = moshi.adapter(VideosDto::class.java,
      emptySet(), "videos")

  /**
   * One adapter serves both similar and recommendations because they share the same parameterized
   * type.
   */
  private val nullableTmdbPaginatedResponseOfMediaItemDtoAdapter: JsonAdapter<TmdbPaginatedResponse<MediaItemDto>?>
      = moshi.adapter(Types.newParameterizedType(TmdbPaginatedResponse::class.java,
      MediaItemDto::class.java), emptySet(), "similar")

  @Volatile
  private var constructorRef: Constructor<MovieDetailsDto>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("MovieDetailsDto").append(')') }

  override fun fromJson(reader: JsonReader): MovieDetailsDto {
    // A null local means either that the name was not seen or, for optional fields, that JSON null
    // was read; mask0 tells these two cases apart.
    var id: Long? = null
    var title: String? = null
    var overview: String? = null
    var tagline: String? = null
    var posterPath: String? = null
    var backdropPath: String? = null
    var voteAverage: Double? = null
    var voteCount: Int? = null
    var releaseDate: String? = null
    var runtime: Int? = null
    var status: String? = null
    var budget: Long? = null
    var revenue: Long? = null
    var genres: List<GenreDto>? = null
    var credits: CreditsDto? = null
    var videos: VideosDto? = null
    var similar: TmdbPaginatedResponse<MediaItemDto>? = null
    var recommendations: TmdbPaginatedResponse<MediaItemDto>? = null
    // All 32 bits start set, meaning "use default". Reading a defaultable field clears its bit
    // even when the value is JSON null, so an explicit null replaces the default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // If a name appears twice, the value read last is kept.
      when (reader.selectName(options)) {
        // id and title reject JSON null here, and their absence fails later with missingProperty.
        // Neither touches the mask, so bits 0 and 1 stay set.
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
            reader)
        2 -> {
          overview = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          tagline = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          posterPath = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          backdropPath = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          voteAverage = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          voteCount = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          releaseDate = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          runtime = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          budget = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          revenue = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        13 -> {
          // genres is defaultable but not nullable: JSON null throws, while absence leaves bit 13
          // (0x2000) set so the declared default applies.
          genres = listOfGenreDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("genres",
              "genres", reader)
          mask0 = mask0 and 0x2000.inv()
        }
        14 -> {
          credits = nullableCreditsDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x4000.inv()
        }
        15 -> {
          videos = nullableVideosDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x8000.inv()
        }
        16 -> {
          similar = nullableTmdbPaginatedResponseOfMediaItemDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x10000.inv()
        }
        17 -> {
          recommendations = nullableTmdbPaginatedResponseOfMediaItemDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x20000.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace, so the reader is positioned after this object for whoever
    // called.
    reader.endObject()
    // 0xfffc0003 has bits 2 to 17 cleared, meaning all sixteen defaultable fields were present.
    // Example: a body with only id, title and overview leaves mask0 at 0xfffffffb, so the else
    // branch runs and tagline and the other absent fields get their defaults.
    if (mask0 == 0xfffc0003.toInt()) {
      return MovieDetailsDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        title = title ?: throw Util.missingProperty("title", "title", reader),
        overview = overview,
        tagline = tagline,
        posterPath = posterPath,
        backdropPath = backdropPath,
        voteAverage = voteAverage,
        voteCount = voteCount,
        releaseDate = releaseDate,
        runtime = runtime,
        status = status,
        budget = budget,
        revenue = revenue,
        genres = genres as List<GenreDto>,
        credits = credits,
        videos = videos,
        similar = similar,
        recommendations = recommendations
      )
    } else {
      // The parameter list matches the Kotlin defaults constructor: the eighteen property types
      // followed by an int mask and a marker parameter. Concurrent first calls may each do the
      // lookup, and each stores an equivalent constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<MovieDetailsDto> = this.constructorRef ?:
          MovieDetailsDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Double::class.javaObjectType, Int::class.javaObjectType,
          String::class.java, Int::class.javaObjectType, String::class.java,
          Long::class.javaObjectType, Long::class.javaObjectType, List::class.java,
          CreditsDto::class.java, VideosDto::class.java, TmdbPaginatedResponse::class.java,
          TmdbPaginatedResponse::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
      // mask0 is passed unchanged, so every set bit makes the constructor use that property's
      // declared default; the trailing null fills the marker slot. id and title are checked again
      // here, so a missing required field fails before construction.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          title ?: throw Util.missingProperty("title", "title", reader),
          overview,
          tagline,
          posterPath,
          backdropPath,
          voteAverage,
          voteCount,
          releaseDate,
          runtime,
          status,
          budget,
          revenue,
          genres,
          credits,
          videos,
          similar,
          recommendations,
          mask0,
          null
      )
    }
  }

  /**
   * Every field is written in table order, including null optional values; whether null pairs
   * appear in the output depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: MovieDetailsDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("overview")
    nullableStringAdapter.toJson(writer, value_.overview)
    writer.name("tagline")
    nullableStringAdapter.toJson(writer, value_.tagline)
    writer.name("poster_path")
    nullableStringAdapter.toJson(writer, value_.posterPath)
    writer.name("backdrop_path")
    nullableStringAdapter.toJson(writer, value_.backdropPath)
    writer.name("vote_average")
    nullableDoubleAdapter.toJson(writer, value_.voteAverage)
    writer.name("vote_count")
    nullableIntAdapter.toJson(writer, value_.voteCount)
    writer.name("release_date")
    nullableStringAdapter.toJson(writer, value_.releaseDate)
    writer.name("runtime")
    nullableIntAdapter.toJson(writer, value_.runtime)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("budget")
    nullableLongAdapter.toJson(writer, value_.budget)
    writer.name("revenue")
    nullableLongAdapter.toJson(writer, value_.revenue)
    writer.name("genres")
    listOfGenreDtoAdapter.toJson(writer, value_.genres)
    writer.name("credits")
    nullableCreditsDtoAdapter.toJson(writer, value_.credits)
    writer.name("videos")
    nullableVideosDtoAdapter.toJson(writer, value_.videos)
    writer.name("similar")
    nullableTmdbPaginatedResponseOfMediaItemDtoAdapter.toJson(writer, value_.similar)
    writer.name("recommendations")
    nullableTmdbPaginatedResponseOfMediaItemDtoAdapter.toJson(writer, value_.recommendations)
    writer.endObject()
  }
}
