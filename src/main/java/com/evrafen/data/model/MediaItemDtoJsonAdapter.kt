/*
 * Reads and writes MediaItemDto as a JSON object with snake_case keys through Moshi, and hands
 * each value to a per-type adapter taken from the Moshi instance at construction. fromJson gathers
 * the fields into locals and records in a bitmask which optional keys appeared. It then builds the
 * object either with the plain constructor, when every optional key appeared, or through a
 * reflective constructor that applies the declared defaults for the absent ones. That constructor
 * is looked up once and cached in a volatile field. toJson writes every property under the same
 * key names that fromJson reads.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MediaItemDtoJsonAdapter(moshi: Moshi) : JsonAdapter<MediaItemDto>() {
    /**
     * The order of these names fixes the index that selectName returns. Index i must match the
     * when branch i and bit i of mask0 in fromJson, so adding or reordering a key means changing
     * all three.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "name",
        "overview", "poster_path", "backdrop_path", "media_type", "vote_average", "vote_count",
        "release_date", "first_air_date", "popularity", "genre_ids", "adult", "profile_path",
        "known_for_department")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

    /**
     * One adapter per value type is shared by every property of that type; this one alone serves
     * the ten String properties, from title to knownForDepartment.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "title")

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "voteAverage")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "voteCount")

    private val nullableListOfIntAdapter: JsonAdapter<List<Int>?> = moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType), emptySet(), "genreIds")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "adult")

    /**
     * Volatile so a constructor cached by one thread is visible to others; two threads racing on
     * the first call each do the lookup and store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<MediaItemDto>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("MediaItemDto").append(')')
    }

    override fun fromJson(reader: JsonReader): MediaItemDto {
        var id: Long? = null
        var title: String? = null
        var name: String? = null
        var overview: String? = null
        var posterPath: String? = null
        var backdropPath: String? = null
        var mediaType: String? = null
        var voteAverage: Double? = null
        var voteCount: Int? = null
        var releaseDate: String? = null
        var firstAirDate: String? = null
        var popularity: Double? = null
        var genreIds: List<Int>? = null
        var adult: Boolean? = null
        var profilePath: String? = null
        var knownForDepartment: String? = null
        // All 32 bits start set. Each optional key that appears clears its own bit, from bit 1 for
        // title through bit 15 for known_for_department. Bit 0 belongs to id, which has no default
        // and is never cleared here.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for id fails right here with unexpectedNull, while a missing id key
                // only fails after the loop with missingProperty.
                0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                    reader)
                1 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    // Each branch clears the bit equal to its option index, here index 1 and mask
                    // 0x2.
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    overview = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    posterPath = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    backdropPath = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    mediaType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    voteAverage = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    voteCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    releaseDate = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    firstAirDate = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    popularity = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000800.inv()
                }
                12 -> {
                    genreIds = nullableListOfIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00001000.inv()
                }
                13 -> {
                    adult = nullableBooleanAdapter.fromJson(reader)
                    // An explicit JSON null for adult clears bit 13 and stays null, whereas an
                    // absent adult key leaves the bit set so that the default false applies.
                    mask0 = mask0 and 0x00002000.inv()
                }
                14 -> {
                    profilePath = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00004000.inv()
                }
                15 -> {
                    knownForDepartment = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00008000.inv()
                }
            }
        }
        reader.endObject()
        // This value means bits 1 to 15 are all cleared, so every optional key was present and the
        // values read can go straight to the constructor. For example, a response lacking only
        // vote_count keeps bit 8 set, giving 0xffff0101, and takes the reflective branch instead.
        if (mask0 == 0xffff0001.toInt()) {
            return MediaItemDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                title = title,
                name = name,
                overview = overview,
                posterPath = posterPath,
                backdropPath = backdropPath,
                mediaType = mediaType,
                voteAverage = voteAverage,
                voteCount = voteCount,
                releaseDate = releaseDate,
                firstAirDate = firstAirDate,
                popularity = popularity,
                genreIds = genreIds,
                adult = adult,
                profilePath = profilePath,
                knownForDepartment = knownForDepartment
            )
        } else {
            // Looks up the Kotlin default-argument constructor, which takes all sixteen properties
            // followed by an Int mask and a marker parameter. Its lookup cost is paid only on the
            // first call whose input lacks some optional key.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<MediaItemDto> = constructorRef ?:
                MediaItemDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                        String::class.java, String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, Double::class.javaObjectType,
                        Int::class.javaObjectType, String::class.java, String::class.java,
                        Double::class.javaObjectType, List::class.java, Boolean::class.javaObjectType,
                        String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // Set bits in mask0 tell that constructor which parameters to replace with their
            // declared defaults, so the null locals passed at those positions are ignored. The
            // trailing null fills the marker parameter.
            return localConstructor.newInstance(id ?: throw Util.missingProperty("id", "id",
                reader), 
            title,
            name,
            overview,
            posterPath,
            backdropPath,
            mediaType,
            voteAverage,
            voteCount,
            releaseDate,
            firstAirDate,
            popularity,
            genreIds,
            adult,
            profilePath,
            knownForDepartment,
            mask0, 
            null)
        }
    }

    /**
     * A null value is rejected outright; callers that must write nulls wrap the adapter with
     * nullSafe(), as the message says.
     */
    override fun toJson(writer: JsonWriter, value: MediaItemDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys are written in declaration order. Null properties go through the nullable adapters,
        // so whether they appear as JSON null depends on the writer's serializeNulls setting.
        writer.name("id")
        longAdapter.toJson(writer, value.id)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value.title)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("overview")
        nullableStringAdapter.toJson(writer, value.overview)
        writer.name("poster_path")
        nullableStringAdapter.toJson(writer, value.posterPath)
        writer.name("backdrop_path")
        nullableStringAdapter.toJson(writer, value.backdropPath)
        writer.name("media_type")
        nullableStringAdapter.toJson(writer, value.mediaType)
        writer.name("vote_average")
        nullableDoubleAdapter.toJson(writer, value.voteAverage)
        writer.name("vote_count")
        nullableIntAdapter.toJson(writer, value.voteCount)
        writer.name("release_date")
        nullableStringAdapter.toJson(writer, value.releaseDate)
        writer.name("first_air_date")
        nullableStringAdapter.toJson(writer, value.firstAirDate)
        writer.name("popularity")
        nullableDoubleAdapter.toJson(writer, value.popularity)
        writer.name("genre_ids")
        nullableListOfIntAdapter.toJson(writer, value.genreIds)
        writer.name("adult")
        nullableBooleanAdapter.toJson(writer, value.adult)
        writer.name("profile_path")
        nullableStringAdapter.toJson(writer, value.profilePath)
        writer.name("known_for_department")
        nullableStringAdapter.toJson(writer, value.knownForDepartment)
        writer.endObject()
    }
}
