/*
 * Converts between JSON objects and VideosDto with Moshi, passing the results array to a list
 * adapter for VideoDto. fromJson skips every key other than results. When results is missing, it
 * calls a cached reflective constructor with a mask so the empty-list default applies. toJson
 * writes only results.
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
class VideosDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<VideosDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("results")

    private val listOfVideoDtoAdapter: JsonAdapter<List<VideoDto>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, VideoDto::class.java),
        emptySet(), "results")

    @Volatile
    private var constructorRef: Constructor<VideosDto>? = null

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("VideosDto").append(')')
    }

    override fun fromJson(reader: JsonReader): VideosDto {
        var results: List<VideoDto>? = null
        // Bit 0 tracks results and is cleared once results is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for results throws instead of falling back to the
                    // empty default.
                    results = listOfVideoDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("results",
                        "results", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
            }
        }
        reader.endObject()
        // For example, {} leaves mask0 at -1, so the else branch runs and the constructor supplies
        // the default list.
        if (mask0 == 0xfffffffe.toInt()) {
            return VideosDto(
                results = results as List<VideoDto>,
            )
        } else {
            // The constructor takes the list, an Int mask and a marker; it is looked up once and
            // stored in constructorRef.
            val localConstructor: Constructor<VideosDto> = this.constructorRef ?:
                VideosDto::class.java.getDeclaredConstructor(List::class.java, Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            return localConstructor.newInstance(
                results,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: VideosDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("results")
        listOfVideoDtoAdapter.toJson(writer, value_.results)
        writer.endObject()
    }
}
