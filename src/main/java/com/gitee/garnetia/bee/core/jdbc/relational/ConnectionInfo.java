/*
 * Holds the settings needed to open a data-source connection: credentials, endpoint, Kerberos
 * principals and files, SSL stores, pool sizing and extra properties. Instances come from the
 * Lombok builder, whose constructor normalizes input: a blank protocol becomes "None", selected
 * strings are trimmed, and null pool sizes keep their defaults. getConfiguration falls back to a
 * shared Kerberos-enabled Hadoop Configuration when none was given. equals and hashCode use the
 * same subset of fields, and toString renders the object as JSON.
 */
package com.gitee.garnetia.bee.core.jdbc.relational;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.gitee.garnetia.bee.core.jdbc.enums.CompatibleMode;
import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.jdbc.enums.SaslMchanism;
import com.gitee.garnetia.bee.util.JsonUtils;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.hadoop.conf.Configuration;

@Getter
@NoArgsConstructor
public class ConnectionInfo {

    /**
     * Shared by every instance whose configuration is null, so changing the object returned by
     * getConfiguration for one such instance changes it for all of them.
     */
    private static final Configuration DEFAULT_CONFIGURATION = new Configuration();

    static {
        // Set once at class load, so the fallback configuration always requests Kerberos
        // authentication with authorization switched on.
        DEFAULT_CONFIGURATION.set("hadoop.security.authentication", "kerberos");
        DEFAULT_CONFIGURATION.set("hadoop.security.authorization", "true");
    }

    private String protocol;

    private SaslMchanism saslMchanism;

    private String jaasConfig;

    private String code;

    private DataSourceType dataSourceType;

    private String username;

    // only store in server. do not response to web.
    @JsonIgnore
    private String password;

    private String url;

    private String accessKeyId;

    @JsonIgnore
    private String secretAccessKey;

    private String endpoint;

    private String databaseName;

    private String hivePrincipal;

    private String principal;

    private String keytabFile;

    private String krb5File;

    /**
     * The initializer runs before the constructor body, so this default survives whenever the
     * builder passes null.
     */
    private Integer minimumIdle = 1;

    private Integer maxPoolSize = 20;

    private Map<String, String> properties;

    private Integer queryTimeout;

    private CompatibleMode compatibleMode;

    /**
     * The constructor never assigns the two digest fields, so builder-made instances leave them
     * null.
     */
    private String keytabFileMd5;

    private String krb5FileMd5;

    /**
     * A null here is resolved by getConfiguration. It is not part of equals or hashCode.
     */
    private Configuration configuration;

    /**
     * These SSL settings are excluded from equals and hashCode, so two instances that differ only
     * here compare equal.
     */
    private String sslKeyPassword;
    private String sslTruststoreLocation;
    private String sslTruststorePassword;
    private String sslKeystoreLocation;
    private String sslKeystorePassword;

    private String servicePrincipal;

    /**
     * Lombok generates a builder with prefixed setters from these parameters, as in
     * builder().withUrl(u).withMaxPoolSize(10).build().
     */
    @Builder(setterPrefix = "with")
    public ConnectionInfo(String protocol, SaslMchanism saslMchanism, String code,
            DataSourceType dataSourceType, String username, String password,
            String url, String accessKeyId, String secretAccessKey, String endpoint,
            String databaseName, String hivePrincipal, String principal, String keytabFile, String krb5File,
            Integer minimumIdle, Integer maxPoolSize, Map<String, String> properties, Integer queryTimeout,
            CompatibleMode compatibleMode, Configuration configuration, String sslKeyPassword,
            String sslTruststoreLocation, String sslTruststorePassword, String sslKeystoreLocation,
            String sslKeystorePassword, String jaasConfig, String servicePrincipal) {
        // null, "" and "  " are all stored as "None". The no-argument constructor skips this step
        // and leaves protocol null.
        if (StringUtils.isBlank(protocol)) {
            this.protocol = "None";
        } else {
            this.protocol = protocol;
        }

        this.saslMchanism = saslMchanism;
        // StringUtils.trim passes null through, so " jdbc:x " becomes "jdbc:x" and null stays
        // null. Passwords, keys, databaseName and the file paths are stored untrimmed.
        this.code = StringUtils.trim(code);
        this.dataSourceType = dataSourceType;
        this.username = StringUtils.trim(username);
        this.password = password;
        this.url = StringUtils.trim(url);
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.endpoint = StringUtils.trim(endpoint);
        this.databaseName = databaseName;
        this.hivePrincipal = StringUtils.trim(hivePrincipal);
        this.principal = StringUtils.trim(principal);
        this.keytabFile = keytabFile;
        this.krb5File = krb5File;
        // A builder that leaves minimumIdle unset passes null, so the field keeps 1. Likewise
        // maxPoolSize keeps 20.
        if (minimumIdle != null) {
            this.minimumIdle = minimumIdle;
        }
        if (maxPoolSize != null) {
            this.maxPoolSize = maxPoolSize;
        }
        this.properties = properties;
        this.queryTimeout = queryTimeout;
        this.compatibleMode = compatibleMode;
        this.configuration = configuration;

        this.sslKeyPassword = sslKeyPassword;
        this.sslTruststoreLocation = sslTruststoreLocation;
        this.sslTruststorePassword = sslTruststorePassword;
        this.sslKeystoreLocation = sslKeystoreLocation;
        this.sslKeystorePassword = sslKeystorePassword;
        this.jaasConfig = jaasConfig;
        this.servicePrincipal = servicePrincipal;
    }

    /**
     * Replaces the Lombok getter so callers get the shared default instead of null.
     */
    public Configuration getConfiguration() {
        if (configuration == null) {
            return DEFAULT_CONFIGURATION;
        } else {
            return configuration;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain ConnectionInfo.
        if (o == null || getClass() != o.getClass()) return false;

        ConnectionInfo that = (ConnectionInfo) o;

        // code, configuration, the keytab and krb5 files and their digests, and the SSL fields are
        // not compared. Two instances differing only in code therefore count as equal.
        return new EqualsBuilder()
                .append(protocol, that.protocol)
                .append(saslMchanism, that.saslMchanism)
                .append(dataSourceType, that.dataSourceType)
                .append(username, that.username)
                .append(password, that.password)
                .append(url, that.url)
                .append(accessKeyId, that.accessKeyId)
                .append(secretAccessKey, that.secretAccessKey)
                .append(endpoint, that.endpoint)
                .append(databaseName, that.databaseName)
                .append(hivePrincipal, that.hivePrincipal)
                .append(principal, that.principal)
                .append(jaasConfig, that.jaasConfig)
                .append(servicePrincipal, that.servicePrincipal)
                .append(minimumIdle, that.minimumIdle)
                .append(maxPoolSize, that.maxPoolSize)
                .append(properties, that.properties)
                .append(queryTimeout, that.queryTimeout)
                .append(compatibleMode, that.compatibleMode)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Appends exactly the fields that equals compares, so equal instances always produce equal
        // hashes.
        return new HashCodeBuilder(17, 37)
                .append(protocol)
                .append(saslMchanism)
                .append(dataSourceType)
                .append(username)
                .append(password)
                .append(url)
                .append(accessKeyId)
                .append(secretAccessKey)
                .append(endpoint)
                .append(databaseName)
                .append(hivePrincipal)
                .append(principal)
                .append(jaasConfig)
                .append(servicePrincipal)
                .append(minimumIdle)
                .append(maxPoolSize)
                .append(properties)
                .append(queryTimeout)
                .append(compatibleMode)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Output depends on how JsonUtils treats the fields marked with @JsonIgnore.
        return JsonUtils.toJSONString(this);
    }
}
