package com.eldatec.libs.analytics.protobuf

import com.google.protobuf.Descriptors.EnumValueDescriptor
import com.google.protobuf.Descriptors.FieldDescriptor
import com.google.protobuf.Message
import com.google.protobuf.TextFormat

/**
 * Turns a protobuf message into an analytics event: its full proto name and its set fields as
 * strings.
 */
object ProtobufTopazParser {

    @JvmStatic
    fun getProtoName(message: Message): String = message.descriptorForType.fullName

    /**
     * Each set field goes under its proto field name: scalars as text, enums by value name, and
     * message, repeated and map fields in their text form.
     */
    @JvmStatic
    fun toStringMap(message: Message): Map<String, String> =
        message.allFields.entries.associate { (field, value) -> field.name to toText(field, value) }

    private fun toText(field: FieldDescriptor, value: Any): String = when {
        field.isRepeated -> (value as List<*>).joinToString(", ", "[", "]") { valueText(it) }
        else -> valueText(value)
    }

    private fun valueText(value: Any?): String = when (value) {
        is EnumValueDescriptor -> value.name
        is Message -> TextFormat.printer().shortDebugString(value)
        else -> value.toString()
    }
}
