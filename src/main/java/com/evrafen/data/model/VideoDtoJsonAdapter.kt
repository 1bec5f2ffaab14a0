/*
 * Converts between JSON objects and VideoDto with Moshi, using one string adapter for the five
 * required text fields and a boolean adapter for official. fromJson reads keys by their position
 * in a fixed option list, skips unknown ones and tracks in a bit mask whether official was
 * present. If official was present it calls the constructor directly; if not, a cached reflective
 * constructor that takes the mask applies the default for official. toJson writes the six keys in
 * a fixed order.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@OptIn(ExperimentalStdlibApi::class)
class VideoDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<VideoDto>() {
    /**
     * Positions here are the branch numbers in the when of fromJson, so reordering one means
     * reordering the other.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "key",
        "name", "site", "type", "official")

    /**
     * Shared by id, key, name, site and type; a JSON null for any of them throws unexpectedNull.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "id")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "official")

    @Volatile
    private var constructorRef: Constructor<VideoDto>? = null

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("VideoDto").append(')')
    }

    override fun fromJson(reader: JsonReader): VideoDto {
        var id: String? = null
        var key: String? = null
        var name: String? = null
        var site: String? = null
        var type: String? = null
        // The false here only fills the argument slot; when official is absent, bit 5 stays set
        // and the constructor's own default is used instead.
        var official: Boolean? = false
        // Only bit 5, the position of official, is ever cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                }
                1 -> {
                    key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key",
                        "key", reader)
                }
                2 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                }
                3 -> {
                    site = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("site",
                        "site", reader)
                }
                4 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                        "type", reader)
                }
                5 -> {
                    official = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("official",
                        "official", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()
        // Equals 0xffffffdf only when official was read; a payload without official leaves mask0
        // at -1 and goes to the reflective branch.
        if (mask0 == 0xffffffdf.toInt()) {
            return VideoDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                key = key ?: throw Util.missingProperty("key", "key", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                site = site ?: throw Util.missingProperty("site", "site", reader),
                type = type ?: throw Util.missingProperty("type", "type", reader),
                official = official!!,
            )
        } else {
            // The signature is the six fields plus an Int mask and a marker parameter, the form
            // Kotlin uses for calls that rely on default arguments.
            val localConstructor: Constructor<VideoDto> = this.constructorRef ?:
                VideoDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, Boolean::class.java,
                    Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // Missing required strings still throw missingProperty here, before the constructor
            // runs.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                key ?: throw Util.missingProperty("key", "key", reader),
                name ?: throw Util.missingProperty("name", "name", reader),
                site ?: throw Util.missingProperty("site", "site", reader),
                type ?: throw Util.missingProperty("type", "type", reader),
                official,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: VideoDto?) {
        if (value_ == null) {
            // Throws for a null value; wrap the adapter with nullSafe() to accept nulls.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("key")
        stringAdapter.toJson(writer, value_.key)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("site")
        stringAdapter.toJson(writer, value_.site)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("official")
        booleanAdapter.toJson(writer, value_.official)
        writer.endObject()
    }
}
