/*
 * Catalogs each supported source kind with a display label, a driver class name, a default port
 * and a database-support flag. getValue and toString both return the label, e.g. "TiDB", and
 * @JsonValue makes that label the JSON form. Sources without a JDBC driver carry an empty class
 * name, and -1 marks a port with no default. isFileSystem picks out the object-store and FTP
 * kinds.
 */
package com.gitee.garnetia.bee.core.jdbc.enums;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.gitee.garnetia.bee.core.enums.BaseStringEnum;
import com.gitee.garnetia.bee.core.enums.jackson.JacksonEnumStringSerializer;

@JsonSerialize(using = JacksonEnumStringSerializer.class)
public enum DataSourceType implements BaseStringEnum {

    HIVE("Hive", "org.apache.hive.jdbc.HiveDriver", 10000),
    INCEPTOR("Inceptor", "org.apache.hive.jdbc.HiveDriver",10000),
    /**
     * TIDB, DORIS and STARROCKS name this same driver class. HIVE and INCEPTOR share the Hive
     * class, and POSTGRESQL, GREENPLUM and HASHDATA share org.postgresql.Driver.
     */
    MYSQL("MySQL", "com.mysql.cj.jdbc.Driver", 3306),
    TIDB("TiDB", "com.mysql.cj.jdbc.Driver", 4000),
    MARIADB("Mariadb", "org.mariadb.jdbc.Driver", 3306),
    DORIS("Doris", "com.mysql.cj.jdbc.Driver", 9030),
    STARROCKS("StarRocks", "com.mysql.cj.jdbc.Driver", 9030),
    POSTGRESQL("PostgreSQL", "org.postgresql.Driver", 5432, true),
    DB2("DB2", "com.ibm.db2.jcc.DB2Driver", 51000, true),
    SQLSERVER("SQLServer", "com.microsoft.sqlserver.jdbc.SQLServerDriver", 1433, true),
    ORACLE("Oracle", "oracle.jdbc.driver.OracleDriver", 1521),
    GAUSSDWS("GaussDWS", "com.huawei.gauss200.jdbc.Driver", 8000, true),
    GBASE8A("Gbase8a", "com.gbase.jdbc.Driver", 5258, true),
    GREENPLUM("Greenplum", "org.postgresql.Driver", 5432, true),
    HASHDATA("HashData", "org.postgresql.Driver", 5432, true),
    HANA("Hana", "com.sap.db.jdbc.Driver", 30015),
    DAMENG("DaMeng", "dm.jdbc.driver.DmDriver", 5236),
    KINGBASEES("KingbaseES", "com.kingbase8.Driver", 54321, true),
    OCEANBASE("OceanBase", "com.alipay.oceanbase.jdbc.Driver", -1),
    MAXCOMPUTE("MaxCompute",  "com.aliyun.odps.jdbc.OdpsDriver", -1),
    CLICKHOUSE("ClickHouse", "com.clickhouse.jdbc.ClickHouseDriver", 8123),
    REDSHIFT("Redshift", "com.amazon.redshift.jdbc42.Driver", 5439, true),
    SNOWFLAKE("Snowflake", "net.snowflake.client.jdbc.SnowflakeDriver", 443, true),
    CASSANDRA("Cassandra", "com.simba.cassandra.jdbc42.Driver", 9042),
    /**
     * An empty driver class means no JDBC driver is named, so getDriverClass returns "" rather
     * than null for these constants.
     */
    ELASTICSEARCH("ElasticSearch", "", -1),
    MONGODB("MongoDB", "", 27017),

    S3("S3", "", -1),
    MINIO("Minio", "", -1),
    OSS("OSS", "", -1),
    COS("COS", "", -1),
    OBS("OBS", "", -1),
    FTP("FTP", "", -1),

    KAFKA("Kafka", "", -1),
    PAIMON("Paimon", "", -1),
    ICEBRG("Iceberg", "", -1);

    private String name;
    private String driverClass;
    /**
     * The defaults are -1 for the port and false for supportDatabase, and the three-argument
     * constructor leaves supportDatabase at that default.
     */
    private Integer defaultPort = -1;
    private boolean supportDatabase = false;

    DataSourceType(String name) {
        this.name = name;
    }

    DataSourceType(String name, String  driverClass, Integer defaultPort) {
        this.name = name;
        this.driverClass = driverClass;
        this.defaultPort = defaultPort;
    }

    DataSourceType(String name,String  driverClass, Integer defaultPort, boolean supportDatabase) {
        this.name = name;
        this.driverClass = driverClass;
        this.defaultPort = defaultPort;
        this.supportDatabase = supportDatabase;
    }

    @Override
    @JsonValue
    public String getValue() {
        return name;
    }

    public Integer getDefaultPort() {
        return defaultPort;
    }

    @Override
    public String toString() {
        return getValue();
    }

    public String getDriverClass() {
        return driverClass;
    }

    public boolean isSupportDatabase() {
        return supportDatabase;
    }

    /**
     * Returns true for exactly FTP, S3, MINIO, OSS, COS and OBS. KAFKA, PAIMON and ICEBRG also
     * have no driver class, yet they return false.
     */
    public boolean isFileSystem() {
        return this == FTP || this == S3 || this == MINIO
                || this == OSS || this == COS || this == OBS;
    }
}
