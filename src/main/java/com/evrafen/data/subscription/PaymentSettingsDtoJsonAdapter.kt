package com.evrafen.data.subscription

import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class PaymentSettingsDtoJsonAdapter(
    moshi: com.squareup.moshi.Moshi
) : com.squareup.moshi.JsonAdapter<PaymentSettingsDto>() {
    /**
     * The order of these names fixes the selectName indices 0 to 7, which must match the when
     * branches and the mask bits cleared in fromJson.
     */
    private val options: com.squareup.moshi.JsonReader.Options =
            com.squareup.moshi.JsonReader.Options.of("id", "upi_id", "account_name",
            "account_number", "ifsc", "qr_code_url", "instructions", "updated_at")

    private val nullableStringAdapter: com.squareup.moshi.JsonAdapter<kotlin.String?> =
            moshi.adapter(kotlin.String::class.java, kotlin.collections.emptySet(), "id")

    private val stringAdapter: com.squareup.moshi.JsonAdapter<kotlin.String> =
            moshi.adapter(kotlin.String::class.java, kotlin.collections.emptySet(), "upiId")

    /**
     * The defaults constructor is looked up once and cached; two threads racing here would only
     * both look it up.
     */
    @Volatile
    private var constructorRef: Constructor<PaymentSettingsDto>? = null

    public override fun toString(): kotlin.String = buildString(40) {
            append("GeneratedJsonAdapter(").append("PaymentSettingsDto").append(')') }

    public override fun fromJson(reader: com.squareup.moshi.JsonReader): PaymentSettingsDto {
        var id: kotlin.String? = null
        var upiId: kotlin.String? = null
        var accountName: kotlin.String? = null
        var accountNumber: kotlin.String? = null
        var ifsc: kotlin.String? = null
        var qrCodeUrl: kotlin.String? = null
        var instructions: kotlin.String? = null
        var updatedAt: kotlin.String? = null
        // All bits start set; bit i is cleared when field i is read, using bits 0 to 7 for the
        // eight fields.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
              when (reader.selectName(options)) {
                  0 -> {
                      // 0 (id)
                      id = nullableStringAdapter.fromJson(reader)
                      mask0 = mask0 and 0xfffffffe.toInt()
                  }
                  1 -> {
                      // 1 (upiId)
                      upiId = stringAdapter.fromJson(reader)
                      // A JSON null for a non-null field throws instead of falling back to the
                      // default.
                      if (upiId == null) {
                          throw Util.unexpectedNull(
                              "upiId",
                              "upi_id",
                              reader
                          )
                      }
                      mask0 = mask0 and 0xfffffffd.toInt()
                  }
                  2 -> {
                      // 2 (accountName)
                      accountName = stringAdapter.fromJson(reader)
                      if (accountName == null) {
                          throw Util.unexpectedNull(
                              "accountName",
                              "account_name",
                              reader
                          )
                      }
                      mask0 = mask0 and 0xfffffffb.toInt()
                  }
                  3 -> {
                      // 3 (accountNumber)
                      accountNumber = nullableStringAdapter.fromJson(reader)
                      mask0 = mask0 and 0xfffffff7.toInt()
                  }
                  4 -> {
                      // 4 (ifsc)
                      ifsc = nullableStringAdapter.fromJson(reader)
                      mask0 = mask0 and 0xffffffef.toInt()
                  }
                  5 -> {
                      // 5 (qrCodeUrl)
                      qrCodeUrl = nullableStringAdapter.fromJson(reader)
                      mask0 = mask0 and 0xffffffdf.toInt()
                  }
                  6 -> {
                      // 6 (instructions)
                      instructions = nullableStringAdapter.fromJson(reader)
                      mask0 = mask0 and 0xffffffbf.toInt()
                  }
                  7 -> {
                      // 7 (updatedAt)
                      updatedAt = nullableStringAdapter.fromJson(reader)
                      mask0 = mask0 and 0xffffff7f.toInt()
                  }
                  -1 -> {
                      // Unknown name, skip it.
                      reader.skipName()
                      // The key is skipped before its value so the reader stays aligned on the
                      // next name.
                      reader.skipValue()
                  }
              }
        }
        reader.endObject()
        // Equal only when all eight low bits are cleared, meaning every key was present. With only
        // ifsc missing, bit 4 stays set and mask0 is 0xffffff10, taking the reflective path.
        if (mask0 == 0xffffff00.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return PaymentSettingsDto(
                id = id,
                upiId = upiId as kotlin.String,
                accountName = accountName as kotlin.String,
                accountNumber = accountNumber,
                ifsc = ifsc,
                qrCodeUrl = qrCodeUrl,
                instructions = instructions,
                updatedAt = updatedAt,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<PaymentSettingsDto> = this.constructorRef
                ?: PaymentSettingsDto::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Set mask bits tell the synthetic constructor which parameters to replace with their
            // defaults, so null placeholders for absent upiId or accountName are ignored there.
            // The trailing null fills the default-constructor marker slot.
            return localConstructor.newInstance(
                id,
                upiId,
                accountName,
                accountNumber,
                ifsc,
                qrCodeUrl,
                instructions,
                updatedAt,
                mask0,
                null,
            )
        }
    }

    public override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: PaymentSettingsDto?) {
        if (value_ == null) {
            // Only non-null values are accepted; nullSafe() is the way to write null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("upi_id")
        stringAdapter.toJson(writer, value_.upiId)
        writer.name("account_name")
        stringAdapter.toJson(writer, value_.accountName)
        writer.name("account_number")
        nullableStringAdapter.toJson(writer, value_.accountNumber)
        writer.name("ifsc")
        nullableStringAdapter.toJson(writer, value_.ifsc)
        writer.name("qr_code_url")
        nullableStringAdapter.toJson(writer, value_.qrCodeUrl)
        writer.name("instructions")
        nullableStringAdapter.toJson(writer, value_.instructions)
        writer.name("updated_at")
        nullableStringAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }
}
