/*
 * Converts CastDto to and from JSON with Moshi. fromJson reads fields into local variables and
 * tracks in mask0 which optional keys appeared. It then calls the plain constructor if all of them
 * appeared, or else the Kotlin defaults constructor, so that absent fields take their declared
 * defaults. That constructor is looked up once by reflection and cached. toJson writes every field
 * back under its JSON name.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * GeneratedJsonAdapter for [CastDto].
 */
class CastDtoJsonAdapter(moshi: Moshi) : JsonAdapter<CastDto>() {
    override fun toString(): String = "GeneratedJsonAdapter(CastDto)"

    /**
     * Cached across calls; if two threads race, each just repeats the reflective lookup and stores
     * the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CastDto>? = null

    /**
     * selectName returns an index into this list, so the order must stay aligned with the when
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "name",
        "character",
        "profile_path",
        "order",
    )

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "character")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "order")

    @Suppress("DEPRECATION")
    override fun fromJson(reader: JsonReader): CastDto? {
        // All bits start set, meaning "use the default". Reading character, profile_path or order
        // clears bit 2, 3 or 4, which are those fields' positions in the constructor.
        var mask0 = -1
        var id: Long? = null
        var name: String? = null
        var character: String? = null
        var profilePath: String? = null
        var order: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped along with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = longAdapter.fromJson(reader)
                    // An explicit JSON null for a required field fails at once; an absent one is
                    // only caught after the loop.
                    if (id == null) throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) throw Util.unexpectedNull("name", "name", reader)
                }
                2 -> {
                    character = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0000_0004.inv()
                }
                3 -> {
                    profilePath = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0000_0008.inv()
                }
                4 -> {
                    order = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0000_0010.inv()
                }
            }
        }
        reader.endObject()
        // -1 with bits 2, 3 and 4 cleared is -29, so this path runs only when all three optional
        // keys were present, even if their values were null.
        if (mask0 == -29) {
            if (id == null) throw Util.missingProperty("id", "id", reader)
            if (name == null) throw Util.missingProperty("name", "name", reader)
            return CastDto(
                id = id,
                name = name,
                character = character,
                profilePath = profilePath,
                order = order,
            )
        }

        // The parameters are CastDto's fields, then the Int mask, then the marker. For example,
        // JSON with only id, name and character leaves mask0 at -5, so profilePath defaults to
        // null and order to 0.
        val localConstructor: Constructor<CastDto> = constructorRef ?:
            CastDto::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }

        if (id == null) throw Util.missingProperty("id", "id", reader)
        if (name == null) throw Util.missingProperty("name", "name", reader)

        return localConstructor.newInstance(
            id,
            name,
            character,
            profilePath,
            order,
            mask0,
            null,
        )
    }

    /**
     * A null value is rejected rather than written; callers that need null must wrap the adapter.
     */
    override fun toJson(writer: JsonWriter, value_: CastDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)

        writer.name("name")
        stringAdapter.toJson(writer, value_.name)

        writer.name("character")
        nullableStringAdapter.toJson(writer, value_.character)

        writer.name("profile_path")
        nullableStringAdapter.toJson(writer, value_.profilePath)

        writer.name("order")
        nullableIntAdapter.toJson(writer, value_.order)

        writer.endObject()
    }
}
