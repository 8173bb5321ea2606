package com.gitee.garnetia.bee.core.enums.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.gitee.garnetia.bee.core.enums.BaseStringEnum;

import java.io.IOException;

/**
 * Writes a BaseStringEnum as the JSON string of its getValue(), not its constant name.
 */
public class JacksonEnumStringSerializer extends JsonSerializer<BaseStringEnum> {

    @Override
    public void serialize(BaseStringEnum value, JsonGenerator generator, SerializerProvider provider)
            throws IOException {
        generator.writeString(value.getValue());
    }
}
