// Stand-in for the firmware's PasswordPolicy in this keyguard's host (stubs/): the enterprise
// password rules, and checks of a new password against them. Defaults: no policy.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class PasswordPolicy {
    /** No policy sets a change timeout on this host. */
    private final int mPasswordChangeTimeout = 0;
    private int mMaximumFailedPasswordsForDeviceDisable;
    private int mChangeRequested;
    private boolean mPasswordVisibilityEnabled = true;
    private boolean mScreenLockPatternVisibilityEnabled = true;
    private int mMinimumCharacterChangeLength;
    private int mMaximumCharacterOccurrences;
    private int mMaximumCharacterSequenceLength;
    private int mMaximumNumericSequenceLength;
    private List<String> mForbiddenStrings;
    private Pattern mRequiredPattern;

    PasswordPolicy() {
    }

    /** Time allowed to change a requested password; 0 when there is no timeout. */
    public int getPasswordChangeTimeout() {
        return mPasswordChangeTimeout;
    }

    /** Failed attempts before the device is disabled; 0 for no limit. */
    public int getMaximumFailedPasswordsForDeviceDisable() {
        return mMaximumFailedPasswordsForDeviceDisable;
    }

    // set by a test or the start
    public void setMaximumFailedPasswordsForDeviceDisable(int attempts) {
        mMaximumFailedPasswordsForDeviceDisable = attempts;
    }

    /** The admin's password-change request: 0 for none, 1 or more when one is requested. */
    public int isChangeRequested() {
        return mChangeRequested;
    }

    public void setPwdChangeRequested(int value) {
        mChangeRequested = value;
    }

    public boolean isPasswordVisibilityEnabled() {
        return mPasswordVisibilityEnabled;
    }

    // set by a test or the start
    public void setPasswordVisibilityEnabled(boolean enabled) {
        mPasswordVisibilityEnabled = enabled;
    }

    public boolean isScreenLockPatternVisibilityEnabled() {
        return mScreenLockPatternVisibilityEnabled;
    }

    // set by a test or the start
    public void setScreenLockPatternVisibilityEnabled(boolean enabled) {
        mScreenLockPatternVisibilityEnabled = enabled;
    }

    /** Characters a new password must differ from the old one in; 0 for no rule. */
    public int getMinimumCharacterChangeLength() {
        return mMinimumCharacterChangeLength;
    }

    // set by a test or the start
    public void setMinimumCharacterChangeLength(int length) {
        mMinimumCharacterChangeLength = length;
    }

    /** Times one character may occur in a password; 0 for no rule. */
    public int getMaximumCharacterOccurences() {
        return mMaximumCharacterOccurrences;
    }

    // set by a test or the start
    public void setMaximumCharacterOccurrences(int occurrences) {
        mMaximumCharacterOccurrences = occurrences;
    }

    /** Longest allowed run of letters in alphabetical order (abc, cba); 0 for no rule. */
    public int getMaximumCharacterSequenceLength() {
        return mMaximumCharacterSequenceLength;
    }

    // set by a test or the start
    public void setMaximumCharacterSequenceLength(int length) {
        mMaximumCharacterSequenceLength = length;
    }

    /** Longest allowed run of digits in order (123, 321); 0 for no rule. */
    public int getMaximumNumericSequenceLength() {
        return mMaximumNumericSequenceLength;
    }

    // set by a test or the start
    public void setMaximumNumericSequenceLength(int length) {
        mMaximumNumericSequenceLength = length;
    }

    /**
     * The strings a password must not contain, or null when there are none. One admin sets the
     * policy here, so allAdmins does not change the answer.
     */
    public List<String> getForbiddenStrings(boolean allAdmins) {
        return mForbiddenStrings;
    }

    // set by a test or the start; null or empty for none
    public void setForbiddenStrings(List<String> strings) {
        mForbiddenStrings = strings == null || strings.isEmpty()
                ? null : Collections.unmodifiableList(new ArrayList<>(strings));
    }

    /**
     * The regular expression a whole password must match, or null when there is none. One admin
     * sets the policy here, so allAdmins does not change the answer.
     */
    public String getRequiredPwdPatternRestrictions(boolean allAdmins) {
        return mRequiredPattern == null ? null : mRequiredPattern.pattern();
    }

    // set by a test or the start; null for none
    public void setRequiredPwdPatternRestrictions(String regex) {
        mRequiredPattern = regex == null ? null : Pattern.compile(regex);
    }

    public boolean hasForbiddenNumericSequence(String password) {
        return mMaximumNumericSequenceLength > 0
                && longestRun(password, '0', '9') > mMaximumNumericSequenceLength;
    }

    /** Letters count in either case: "aBc" is a run of three. */
    public boolean hasForbiddenCharacterSequence(String password) {
        return mMaximumCharacterSequenceLength > 0
                && longestRun(password.toLowerCase(Locale.ROOT), 'a', 'z')
                        > mMaximumCharacterSequenceLength;
    }

    /**
     * True when the new password differs from the old one in fewer characters (edit distance)
     * than the minimum change length. Without an old password there is nothing to compare.
     */
    public boolean hasForbiddenStringDistance(String newPassword, String oldPassword) {
        return mMinimumCharacterChangeLength > 0 && oldPassword != null
                && editDistance(oldPassword, newPassword) < mMinimumCharacterChangeLength;
    }

    /** True when the password contains a forbidden string, ignoring case. */
    public boolean hasForbiddenData(String password) {
        if (mForbiddenStrings == null) {
            return false;
        }
        String lower = password.toLowerCase(Locale.ROOT);
        for (String forbidden : mForbiddenStrings) {
            if (!forbidden.isEmpty() && lower.contains(forbidden.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** True when some character occurs more often than the maximum occurrences. */
    public boolean hasMaxRepeatedCharacters(String password) {
        if (mMaximumCharacterOccurrences <= 0) {
            return false;
        }
        Map<Character, Integer> counts = new HashMap<>();
        for (char c : password.toCharArray()) {
            if (counts.merge(c, 1, Integer::sum) > mMaximumCharacterOccurrences) {
                return true;
            }
        }
        return false;
    }

    /** True when there is no required pattern or the whole password matches it. */
    public boolean isPasswordPatternMatched(String password) {
        return mRequiredPattern == null || mRequiredPattern.matcher(password).matches();
    }

    /**
     * The longest run of characters in [first, last] where each is one above the one before, or
     * each is one below it.
     */
    private static int longestRun(String s, char first, char last) {
        int longest = 0;
        int up = 0;
        int down = 0;
        char prev = 0;
        for (char c : s.toCharArray()) {
            if (c < first || c > last) {
                up = 0;
                down = 0;
                continue;
            }
            boolean follows = up > 0;
            up = follows && c == prev + 1 ? up + 1 : 1;
            down = follows && c == prev - 1 ? down + 1 : 1;
            longest = Math.max(longest, Math.max(up, down));
            prev = c;
        }
        return longest;
    }

    /** Levenshtein distance: single-character inserts, deletes and replacements from a to b. */
    private static int editDistance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + cost);
                diagonal = above;
            }
        }
        return row[b.length()];
    }
}
