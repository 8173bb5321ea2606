package com.gitee.garnetia.bee.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks the values that follow password-like keys in free text.
 */
public class PasswordUtils {
    private static final String PASSWORD_MASK = "******";
    /**
     * Pattern 1 needs a closing quote and stops at it, so only the quoted value is masked. Its
     * leading group is reluctant, so each secret on a line is a match of its own.
     */
    private static final String PASSWORD_CONTAINING_REGEX_1 =
            "(.*?)(password|secretAccessKey|secretKey)" +
                    "[\\'\\\"]?[\\s]*[=:][\\s]*[\\'\\\"]?(.*?)[\\'\\\"]+?";
    /**
     * Pattern 2 has no end delimiter: the value runs from the first key to the end of the line.
     */
    private static final String PASSWORD_CONTAINING_REGEX_2 = "(.*?)(password|secretAccessKey|secretKey)[\\'\\\"]?" +
            "[\\s]*[=:][\\s]*(.*)";

    private static final Pattern PASSWORD_CONTAINING_PATTERN_1 =
            Pattern.compile(PASSWORD_CONTAINING_REGEX_1, Pattern.CASE_INSENSITIVE);
    private static final Pattern PASSWORD_CONTAINING_PATTERN_2 =
            Pattern.compile(PASSWORD_CONTAINING_REGEX_2, Pattern.CASE_INSENSITIVE);

    /**
     * Masks password and secret key values contained in the given text, e.g.:
     * -Dhive.server2.jdbc.url.password=passwordValue
     * ; password=passwordValue
     * "-Djavax.net.ssl.trustStorePassword=passwordValue"
     * javax.net.ssl.trustStorePassword=passwordValue
     * useSSL=true&password=passwordValue&otherProps=otherVal
     *
     * @param batchVariableValue
     * @return the value with password masked
     */
    public static String mask(String batchVariableValue) {
        if (batchVariableValue == null || batchVariableValue.isEmpty()) {
            return batchVariableValue;
        }

        StringBuilder result = new StringBuilder();
        // On each line the unbounded pattern runs only when the quoted form masked nothing there,
        // so text after a quoted secret is kept.
        for (String line : batchVariableValue.split("(?<=\n)")) {
            String masked = maskPasswordFragments(PASSWORD_CONTAINING_PATTERN_1, line);
            result.append(masked.equals(line) ? maskPasswordFragments(PASSWORD_CONTAINING_PATTERN_2, line) : masked);
        }

        return result.toString();
    }

    private static String maskPasswordFragments(Pattern pattern, String batchVariableValue) {
        StringBuilder maskedValue = new StringBuilder();
        Matcher matcher = pattern.matcher(batchVariableValue);

        // start position of the fragment that is not password
        int nonPasswordFragmentStartPos = 0;

        while (matcher.find()) {
            int secretValueStartPos = matcher.start();

            // append found fragment that is not password
            maskedValue.append(batchVariableValue.substring(nonPasswordFragmentStartPos, secretValueStartPos));

            String foundFragment = matcher.group(0);
            String password = matcher.group(3);
            // Only the captured value is replaced, not the same text elsewhere in the fragment. An
            // empty value leaves the fragment unchanged.
            String passwordMasked = password.isEmpty() ? foundFragment
                    : batchVariableValue.substring(secretValueStartPos, matcher.start(3)) + PASSWORD_MASK
                    + batchVariableValue.substring(matcher.end(3), matcher.end());
            // append a copy of the found fragment with masked password
            maskedValue.append(passwordMasked);

            nonPasswordFragmentStartPos = matcher.end();
        }
        String fragment = batchVariableValue.substring(nonPasswordFragmentStartPos);
        // append the rest of the value after the last match
        maskedValue.append(fragment);

        // Only possible for empty input, which mask already returns early.
        if (maskedValue.length() == 0) {
            return batchVariableValue;
        }
        return maskedValue.toString();
    }

    /**
     * Requires at least one uppercase letter, one lowercase letter and one digit; no length is
     * enforced.
     */
    public static boolean validatePassword(String password) {
        String regex = "^(?=.*[A-Z])(?=.*[a-z])(?=.*\\d).*$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }
}
