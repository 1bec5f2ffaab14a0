/*
 * Converts TV details JSON objects to and from TvDetailsDto using Moshi. On construction it builds
 * one delegate adapter per field type from the supplied Moshi. fromJson matches each incoming name
 * against a fixed options table, reads the value through the matching delegate, and records in a
 * bitmask which defaultable fields appeared. After the object closes, the mask decides between
 * calling the primary constructor directly and calling a reflectively found constructor that fills
 * in defaults for absent fields; that constructor is cached after its first lookup. toJson writes
 * every field back under the same JSON names, in the same order as the options table.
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
 * Delegate adapters are resolved once here and reused for every read and write, so their Moshi
 * lookups happen only at construction.
 */
public class TvDetailsDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TvDetailsDto>() {
  /**
   * The order is significant: selectName returns the index of the matched name, and the when
   * branches 0 to 18 in fromJson assume exactly this order. A name that is not in the table yields
   * -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "overview",
      "tagline", "poster_path", "backdrop_path", "vote_average", "vote_count", "first_air_date",
      "last_air_date", "number_of_seasons", "number_of_episodes", "status", "genres", "seasons",
      "credits", "videos", "similar", "recommendations")

  /**
   * Only id uses this adapter. It is non-nullable, so fromJson turns a JSON null for id into an
   * error.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * All seven nullable string fields share this adapter: overview, tagline, both image paths, both
   * air dates and status. A JSON null reads as Kotlin null instead of raising an error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "overview")

  /**
   * The boxed Double type is requested so that null can be represented; a primitive double could
   * not hold it.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "voteAverage")

  /**
   * voteCount, numberOfSeasons and numberOfEpisodes share this boxed Int adapter.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "voteCount")

  /**
   * This adapter is non-nullable, so an explicit JSON null for genres fails in fromJson rather
   * than becoming an empty list.
   */
  private val listOfGenreDtoAdapter: JsonAdapter<List<GenreDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, GenreDto::class.java), emptySet(),
          "genres")

  private val listOfSeasonDtoAdapter: JsonAdapter<List<SeasonDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SeasonDto::class.java),
          emptySet(), "seasons")

  private val nullableCreditsDtoAdapter: JsonAdapter<CreditsDto?> =
      moshi.adapter(CreditsDto::class.java, emptySet(), "credits")

  private val nullableVideosDtoAdapter: JsonAdapter<VideosDto?> =
      moshi.adapter(VideosDto::class.java, emptySet(), "videos")

  /**
   * similar and recommendations both use this adapter, because both have the same paginated type.
   */
  private val nullableTmdbPaginatedResponseOfMediaItemDtoAdapter:
      JsonAdapter<TmdbPaginatedResponse<MediaItemDto>?> =
      moshi.adapter(Types.newParameterizedType(TmdbPaginatedResponse::class.java,
          MediaItemDto::class.java), emptySet(), "similar")

  /**
   * This caches the defaults-aware constructor after its first reflective lookup. If two threads
   * race on the first lookup, each stores the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<TvDetailsDto>? = null

  /**
   * The capacity 34 equals the length of the produced text, 21 plus 12 plus 1 characters.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("TvDetailsDto").append(')') }

  override fun fromJson(reader: JsonReader): TvDetailsDto {
    var id: Long? = null
    var name: String? = null
    var overview: String? = null
    var tagline: String? = null
    var posterPath: String? = null
    var backdropPath: String? = null
    var voteAverage: Double? = null
    var voteCount: Int? = null
    var firstAirDate: String? = null
    var lastAirDate: String? = null
    var numberOfSeasons: Int? = null
    var numberOfEpisodes: Int? = null
    var status: String? = null
    var genres: List<GenreDto>? = null
    var seasons: List<SeasonDto>? = null
    var credits: CreditsDto? = null
    var videos: VideosDto? = null
    var similar: TmdbPaginatedResponse<MediaItemDto>? = null
    var recommendations: TmdbPaginatedResponse<MediaItemDto>? = null
    // The mask starts with every bit set. Reading a defaultable field clears its bit, from bit 2
    // for overview up to bit 18 for recommendations. Bits 0 and 1 stand for id and name; they are
    // never cleared because those two fields are checked separately.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null for id throws unexpectedNull here. A key that is missing altogether
          // is reported later through missingProperty.
          id = longAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          name = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("name", "name", reader)
        }
        2 -> {
          overview = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          tagline = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          posterPath = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          backdropPath = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          voteAverage = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          voteCount = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          firstAirDate = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          lastAirDate = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          numberOfSeasons = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          numberOfEpisodes = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          // An explicit null still throws, even though genres is defaultable. Only an absent key
          // falls back to the constructor default.
          genres = listOfGenreDtoAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("genres", "genres", reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          seasons = listOfSeasonDtoAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("seasons", "seasons", reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          credits = nullableCreditsDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          videos = nullableVideosDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          similar = nullableTmdbPaginatedResponseOfMediaItemDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
          recommendations = nullableTmdbPaginatedResponseOfMediaItemDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName followed by skipValue discards the unknown entry, including any nested object
          // or array, so the loop can continue.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All defaultable properties were present, so the primary constructor can be used directly
    if (mask0 == -524285) {
      // These casts cannot fail in this branch. Reaching it means genres and seasons were both
      // read, and reading either one throws on null.
      @Suppress("UNCHECKED_CAST")
      return TvDetailsDto(
      id = id ?: throw Util.missingProperty("id", "id", reader),
      name = name ?: throw Util.missingProperty("name", "name", reader),
      overview = overview,
      tagline = tagline,
      posterPath = posterPath,
      backdropPath = backdropPath,
      voteAverage = voteAverage,
      voteCount = voteCount,
      firstAirDate = firstAirDate,
      lastAirDate = lastAirDate,
      numberOfSeasons = numberOfSeasons,
      numberOfEpisodes = numberOfEpisodes,
      status = status,
      genres = genres as kotlin.collections.List<com.evrafen.data.model.GenreDto>,
      seasons = seasons as kotlin.collections.List<com.evrafen.data.model.SeasonDto>,
      credits = credits,
      videos = videos,
      similar = similar,
      recommendations = recommendations
    )
        
    }
    // The constructor takes the nineteen field types, then an Int mask and a marker parameter.
    // Each set bit in the mask makes the constructor use that parameter's default value instead of
    // the passed value.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<TvDetailsDto> = this.constructorRef ?:
        TvDetailsDto::class.java.getDeclaredConstructor(Long::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        Double::class.javaObjectType, Int::class.javaObjectType, String::class.java,
        String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
        String::class.java, List::class.java, List::class.java, CreditsDto::class.java,
        VideosDto::class.java, TmdbPaginatedResponse::class.java,
        TmdbPaginatedResponse::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // id and name are checked again here, because missing keys throw missingProperty on this path
    // too. The trailing null fills the marker parameter.
    return localConstructor.newInstance(
      id ?: throw Util.missingProperty("id", "id", reader),
      name ?: throw Util.missingProperty("name", "name", reader),
      overview,
      tagline,
      posterPath,
      backdropPath,
      voteAverage,
      voteCount,
      firstAirDate,
      lastAirDate,
      numberOfSeasons,
      numberOfEpisodes,
      status,
      genres,
      seasons,
      credits,
      videos,
      similar,
      recommendations,
      mask0,
      null
    )
  }

  /**
   * This method rejects a null value outright. Callers that need nulls must wrap the adapter with
   * nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: TvDetailsDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All nineteen names are always emitted. Whether entries with null values actually appear in
    // the output depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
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
    writer.name("first_air_date")
    nullableStringAdapter.toJson(writer, value_.firstAirDate)
    writer.name("last_air_date")
    nullableStringAdapter.toJson(writer, value_.lastAirDate)
    writer.name("number_of_seasons")
    nullableIntAdapter.toJson(writer, value_.numberOfSeasons)
    writer.name("number_of_episodes")
    nullableIntAdapter.toJson(writer, value_.numberOfEpisodes)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("genres")
    listOfGenreDtoAdapter.toJson(writer, value_.genres)
    writer.name("seasons")
    listOfSeasonDtoAdapter.toJson(writer, value_.seasons)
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
