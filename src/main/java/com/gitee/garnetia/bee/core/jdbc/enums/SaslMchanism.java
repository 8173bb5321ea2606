/*
 * Lists SASL mechanisms under two spellings. getValue, which is also the JSON form, returns the
 * constant name unchanged, while toString gives a hyphenated form.
 */
package com.gitee.garnetia.bee.core.jdbc.enums;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.gitee.garnetia.bee.core.enums.BaseStringEnum;
import com.gitee.garnetia.bee.core.enums.jackson.JacksonEnumStringSerializer;

import org.apache.commons.lang3.StringUtils;

@JsonSerialize(using = JacksonEnumStringSerializer.class)
public enum SaslMchanism implements BaseStringEnum {

    PLAIN,
    SCRAM_SHA_256,
    SCRAM_SHA_512,
    GSSAPI,
    AWS_MSK_IAM;

    @JsonValue
    @Override
    public String getValue() {
        return this.name();
    }

    @Override
    public String toString() {
        // Every underscore becomes a hyphen, e.g. SCRAM_SHA_512 prints as "SCRAM-SHA-512"; PLAIN
        // and GSSAPI print unchanged.
        return StringUtils.replace(this.name(), "_", "-");
    }
}
