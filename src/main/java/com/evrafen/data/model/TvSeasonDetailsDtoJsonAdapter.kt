/*
 * Converts between JSON objects and TvSeasonDetailsDto with Moshi. fromJson matches each key
 * against a fixed option list and hands each value to a per-type adapter fetched once from Moshi.
 * It also records in a bit mask which of the defaulted fields it saw. When episodes, overview and
 * poster_path all appear, it calls the constructor directly. Otherwise a cached reflective
 * constructor takes the mask and fills in the missing fields. toJson writes the six keys in a
 * fixed order.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@OptIn(ExperimentalStdlibApi::class)
class TvSeasonDetailsDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TvSeasonDetailsDto>() {
    /**
     * The index in this list is what selectName returns, so it must stay in step with the when
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name",
        "season_number", "episodes", "overview", "poster_path")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "name")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "seasonNumber")

    private val listOfEpisodeDtoAdapter: JsonAdapter<List<EpisodeDto>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, EpisodeDto::class.java),
        emptySet(), "episodes")

    /**
     * One nullable adapter serves both overview and poster_path, and unlike the other adapters it
     * accepts a JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "overview")

    @Volatile
    private var constructorRef: Constructor<TvSeasonDetailsDto>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("TvSeasonDetailsDto").append(')')
    }

    override fun fromJson(reader: JsonReader): TvSeasonDetailsDto {
        var id: Long? = null
        var name: String? = null
        var seasonNumber: Int? = null
        var episodes: List<EpisodeDto>? = null
        var overview: String? = null
        var posterPath: String? = null
        // Starts with every bit set; bits 3, 4 and 5 match the parameter positions of episodes,
        // overview and posterPath, and each is cleared when its key is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys not in options are dropped together with their whole value, so extra
                    // fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A present but null id fails here with unexpectedNull, while an absent id
                    // fails later with missingProperty.
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                }
                2 -> {
                    seasonNumber = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "seasonNumber", "season_number", reader)
                }
                3 -> {
                    episodes = listOfEpisodeDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "episodes", "episodes", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    overview = nullableStringAdapter.fromJson(reader)
                    // An explicit null overview still clears the bit, so it yields null rather
                    // than the constructor default.
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    posterPath = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffc7 means bits 3, 4 and 5 were all cleared; a payload without poster_path leaves
        // mask0 at 0xffffffe7 and takes the else branch.
        if (mask0 == 0xffffffc7.toInt()) {
            return TvSeasonDetailsDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                seasonNumber = seasonNumber ?: throw Util.missingProperty("seasonNumber",
                    "season_number", reader),
                episodes = episodes as List<EpisodeDto>,
                overview = overview,
                posterPath = posterPath,
            )
        } else {
            // Looks up the constructor that takes the six fields plus an Int mask and a marker;
            // Kotlin uses the default for each parameter whose mask bit is still set.
            val localConstructor: Constructor<TvSeasonDetailsDto> = this.constructorRef ?:
                TvSeasonDetailsDto::class.java.getDeclaredConstructor(Long::class.java,
                    String::class.java, Int::class.java, List::class.java, String::class.java,
                    String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // The trailing null fills the marker slot, and required fields are still checked for
            // absence before the call.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                name ?: throw Util.missingProperty("name", "name", reader),
                seasonNumber ?: throw Util.missingProperty("seasonNumber", "season_number",
                    reader),
                episodes,
                overview,
                posterPath,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: TvSeasonDetailsDto?) {
        if (value_ == null) {
            // Null values are rejected rather than written; wrap the adapter with nullSafe() to
            // emit JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("season_number")
        intAdapter.toJson(writer, value_.seasonNumber)
        writer.name("episodes")
        listOfEpisodeDtoAdapter.toJson(writer, value_.episodes)
        writer.name("overview")
        nullableStringAdapter.toJson(writer, value_.overview)
        writer.name("poster_path")
        nullableStringAdapter.toJson(writer, value_.posterPath)
        writer.endObject()
    }
}
