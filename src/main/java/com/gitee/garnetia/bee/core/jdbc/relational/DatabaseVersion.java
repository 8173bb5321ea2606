package com.gitee.garnetia.bee.core.jdbc.relational;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A database server's version as major.minor.patch.
 */
@Getter
@EqualsAndHashCode
public class DatabaseVersion {

    private static final Pattern VERSION_PATTERN = Pattern.compile("^\\s*(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

    private final int major;
    private final int minor;
    private final int patch;

    /**
     * Reads the leading numbers of a product version; missing parts are 0, so "10.11.6-MariaDB"
     * gives 10.11.6 and "15.19 (Debian 15.19-0+deb12u1)" gives 15.19.0. Text that does not start
     * with a number is rejected with IllegalArgumentException.
     */
    public DatabaseVersion(String version) {
        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.find()) {
            throw new IllegalArgumentException("invalid database version: " + version);
        }
        this.major = Integer.parseInt(matcher.group(1));
        this.minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
        this.patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
    }

    public DatabaseVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
