/*
 * Holds a snapshot of a database connection's metadata: product and driver names and versions,
 * read-only state, batch and transaction support, how identifiers are cased, and a DatabaseVersion
 * supplied by the caller. The DatabaseMetaData constructor reads each property in its own try
 * block. A driver that throws on one call only logs it at debug level and keeps a fallback value,
 * so the rest of the snapshot is still filled. The no-argument constructor leaves the field
 * defaults for setters to fill.
 */
package com.gitee.garnetia.bee.core.jdbc.relational;

import com.gitee.garnetia.bee.core.jdbc.enums.CompatibleMode;

import java.sql.DatabaseMetaData;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class MetaDataSource {

    private static final Logger LOG = LoggerFactory.getLogger(MetaDataSource.class);

    private boolean readOnly;
    private String databaseProductName;
    private String databaseProductVersion;
    private String driverName;
    private String driverVersion;
    private DatabaseVersion databaseVersion;
    private boolean supportsBatchUpdates = false;
    private boolean supportsTransactions;
    private CompatibleMode compatibleMode;

    /**
     * These defaults (mixed case supported, lower case stored) stay in place when the driver
     * cannot report identifier casing.
     */
    private boolean supportsMixedCaseIdentifiers = true;
    private boolean storesUpperCaseIdentifiers = false;
    private boolean storesLowerCaseIdentifiers = true;

    private String buildDate;

    public MetaDataSource() {
    }

    /**
     * Any Throwable from a metadata call is caught, so building this never fails because of the
     * driver. Failed string properties become "?", and failed flags take the value given in their
     * catch block.
     */
    public MetaDataSource(DatabaseMetaData metaData, DatabaseVersion version) {
        try {
           readOnly = metaData.isReadOnly();
        } catch (Throwable ex) {
            LOG.debug(ex.getMessage());
            readOnly = false;
        }

        try {
            databaseProductName = metaData.getDatabaseProductName();
        } catch (Throwable ex) {
            LOG.debug(ex.getMessage());
            databaseProductName = "?";
        }

        try {
            databaseProductVersion = metaData.getDatabaseProductVersion();
        } catch (Throwable ex) {
            LOG.debug(ex.getMessage());
            databaseProductVersion = "?";
        }

        try {
            final String name = metaData.getDriverName();
            // A null driver name is not stored, so driverName stays null rather than becoming "?".
            if (name != null) {
                driverName = name;
            }
        } catch (Throwable ex) {
            LOG.debug(ex.getMessage());
            driverName = "?";
        }

        try {
            driverVersion = metaData.getDriverVersion();
        } catch (Throwable ex) {
            LOG.debug(ex.getMessage());
            driverVersion = "?";
        }

        try {
            // This has no fallback in its catch block, so a failure keeps the field default of
            // false.
            supportsBatchUpdates = metaData.supportsBatchUpdates();
        } catch (Throwable ex) {
            LOG.debug(ex.getMessage());
        }

        try {
            supportsTransactions = metaData.supportsTransactions();
        } catch (Throwable ex) {
            LOG.debug(ex.getMessage());
            // A failed transaction check assumes support, unlike the batch update check above.
            supportsTransactions = true;
        }

        try {
            // All three casing calls share one try block. If one throws, the calls after it are
            // skipped, and values already read are kept alongside the defaults for the rest.
            supportsMixedCaseIdentifiers = metaData.supportsMixedCaseIdentifiers();
            storesUpperCaseIdentifiers = metaData.storesUpperCaseIdentifiers();
            storesLowerCaseIdentifiers = metaData.storesLowerCaseIdentifiers();
        } catch (Throwable ex) {
            LOG.debug(ex.getMessage());
        }

        // The version is stored even when every metadata call above failed.
        this.databaseVersion = version;
    }
}
