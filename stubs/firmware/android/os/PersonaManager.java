// Stand-in for the firmware's PersonaManager ("persona") in this keyguard's host (stubs/): one
// persona per user, with its state, attributes, keyguard and finger flags, backup PIN and hint.
package android.os;

import android.content.Context;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaNewEvent;
import android.content.pm.PersonaState;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class PersonaManager {
    /** A finger may stand in for the password this long after the last keyguard unlock. */
    private static final long FINGER_SUPPLEMENT_TIMEOUT_MS = 24L * 60 * 60 * 1000;

    private final Context mContext;
    private final Map<Integer, Persona> mPersonas = new HashMap<>();

    public PersonaManager(Context context) {
        mContext = context;
        // The keyguard runs as user 0 on this host, so that persona always exists.
        persona(0);
    }

    /** Kiosk mode of the user that context runs as; false where no persona service is served. */
    public static boolean isKioskModeEnabled(Context context) {
        Object service = context.getSystemService("persona");
        return service instanceof PersonaManager
                && ((PersonaManager) service).isKioskModeEnabled(context.getUserId());
    }

    public synchronized boolean isKioskModeEnabled(int userId) {
        return persona(userId).kioskMode;
    }

    // set by a test or the start
    public synchronized void setKioskModeEnabled(int userId, boolean enabled) {
        persona(userId).kioskMode = enabled;
    }

    /** Every user id answers its persona: on this host each user is one. */
    public synchronized PersonaInfo getPersonaInfo(int userId) {
        return persona(userId).info;
    }

    public synchronized StateManager getStateManager(int userId) {
        return persona(userId).state;
    }

    public synchronized boolean getKeyguardShowState(int userId) {
        return persona(userId).keyguardShown;
    }

    /** A persona whose keyguard shows is locked until its user unlocks it (USER_UNLOCK). */
    public synchronized void notifyKeyguardShow(int userId, boolean shown) {
        Persona p = persona(userId);
        p.keyguardShown = shown;
        if (shown) {
            p.state.lock();
        }
    }

    /**
     * Resets the persona's password to newPassword; with null the next lock its user saves becomes
     * the password. The lock itself lives in the lock settings here, so this only locks the
     * persona until its user unlocks with the new one. flags: none are defined on this host.
     */
    public synchronized void resetPersonaPassword(int userId, String newPassword, int flags) {
        persona(userId).state.lock();
    }

    /** This host draws no scrim over a persona's windows, so there is none to hide. */
    public void hideScrim() {
    }

    /** The name of the account the persona's user signed in with, or null. */
    public synchronized String getPersonaSamsungAccount(int userId) {
        return persona(userId).accountName;
    }

    // set by a test or the start
    public synchronized void setAccountName(int userId, String name) {
        persona(userId).accountName = name;
    }

    /** Finger reads that failed since the last unlock, for the calling user. */
    public synchronized int getFingerCount() {
        return callingPersona().fingerCount;
    }

    public synchronized void setFingerCount(int count) {
        callingPersona().fingerCount = count;
    }

    /** Whether the calling user lets a finger stand in for the password. */
    public synchronized boolean getIsFingerAsSupplement() {
        return callingPersona().fingerAsSupplement;
    }

    // set by a test or the start
    public synchronized void setIsFingerAsSupplement(int userId, boolean enabled) {
        persona(userId).fingerAsSupplement = enabled;
    }

    /**
     * Whether a finger may unlock the calling user now: the option is on, the user unlocked with
     * the password since the device turned on, within the last 24 hours (a longer wait sets the
     * finger timeout), and no finger reset, failed identification or admin lock came since.
     */
    public synchronized boolean isFingerSupplementActivated() {
        Persona p = callingPersona();
        PersonaInfo info = p.info;
        long sinceUnlock = SystemClock.elapsedRealtime() - p.lastUnlockTime;
        if (info.getIsUnlockedAfterTurnOn() && sinceUnlock > FINGER_SUPPLEMENT_TIMEOUT_MS) {
            info.setIsFingerTimeout(true);
        }
        return p.fingerAsSupplement
                && info.getIsUnlockedAfterTurnOn()
                && !info.getIsFingerTimeout()
                && !info.getIsFingerReset()
                && !info.getIsFingerIdentifyFailed()
                && !info.getIsAdminLockedJustBefore();
    }

    /** Whether identification is limited to the fingers given by setFingerprintIndex. */
    public synchronized boolean isEnabledFingerprintIndex(int userId) {
        return persona(userId).fingerprintIndex != null;
    }

    public synchronized int[] getFingerprintIndex(int userId) {
        int[] index = persona(userId).fingerprintIndex;
        return index == null ? null : index.clone();
    }

    public synchronized List<String> getFingerprintHash(int userId) {
        List<String> hashes = persona(userId).fingerprintHashes;
        return hashes == null ? null : Collections.unmodifiableList(new ArrayList<>(hashes));
    }

    /** Limits identification to these finger indexes and their stored hashes; null lifts it. */
    // set by a test or the start
    public synchronized void setFingerprintIndex(int userId, int[] index, List<String> hashes) {
        Persona p = persona(userId);
        p.fingerprintIndex = index == null ? null : index.clone();
        p.fingerprintHashes = hashes == null ? null : new ArrayList<>(hashes);
    }

    /** time is SystemClock.elapsedRealtime() of the unlock. */
    public synchronized void setLastKeyguardUnlockTime(int userId, long time) {
        persona(userId).lastUnlockTime = time;
    }

    public synchronized void setIsUnlockedAfterTurnOn(int userId, boolean value) {
        persona(userId).info.setIsUnlockedAfterTurnOn(value);
    }

    public synchronized void setIsFingerTimeout(int userId, boolean value) {
        persona(userId).info.setIsFingerTimeout(value);
    }

    public synchronized void setIsFingerIdentifyFailed(boolean value) {
        callingPersona().info.setIsFingerIdentifyFailed(value);
    }

    public synchronized void setIsFingerReset(int userId, boolean value) {
        persona(userId).info.setIsFingerReset(value);
    }

    public synchronized void setIsAdminLockedJustBefore(int userId, boolean value) {
        persona(userId).info.setIsAdminLockedJustBefore(value);
    }

    /** Whether pin is the backup PIN the persona's user chose; false while none is set. */
    public synchronized boolean verifyKnoxBackupPin(int userId, String pin) {
        String stored = persona(userId).backupPinDigest;
        return stored != null && pin != null && stored.equals(digest(pin));
    }

    /** Only the PIN's SHA-256 digest is kept. */
    // set by a test or the start
    public synchronized void setBackupPin(int userId, String pin) {
        persona(userId).backupPinDigest = pin == null ? null : digest(pin);
    }

    /** The password hint the calling user chose, or null. */
    public synchronized String getPasswordHint() {
        return callingPersona().passwordHint;
    }

    // set by a test or the start
    public synchronized void setPasswordHint(int userId, String hint) {
        persona(userId).passwordHint = hint;
    }

    private Persona callingPersona() {
        return persona(mContext.getUserId());
    }

    private Persona persona(int userId) {
        return mPersonas.computeIfAbsent(userId, Persona::new);
    }

    private static String digest(String secret) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(sha.digest(secret.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the persona service keeps for one user. */
    private static final class Persona {
        final PersonaInfo info;
        final StateManager state = new StateManager();
        boolean keyguardShown;
        boolean kioskMode;
        String accountName;
        int fingerCount;
        boolean fingerAsSupplement;
        long lastUnlockTime;
        int[] fingerprintIndex;
        List<String> fingerprintHashes;
        String backupPinDigest;
        String passwordHint;

        Persona(int userId) {
            info = new PersonaInfo(userId);
        }
    }

    /** A persona's state and attributes. It starts LOCKED, as after the device turns on. */
    public static final class StateManager {
        private PersonaState mState = PersonaState.LOCKED;
        private final EnumSet<PersonaAttribute> mAttributes =
                EnumSet.noneOf(PersonaAttribute.class);

        public synchronized PersonaState getState() {
            return mState;
        }

        public synchronized boolean inState(PersonaState state) {
            return mState == state;
        }

        public synchronized boolean isAttribute(PersonaAttribute attribute) {
            return mAttributes.contains(attribute);
        }

        public synchronized void setAttribute(PersonaAttribute attribute, boolean value) {
            if (value) {
                mAttributes.add(attribute);
            } else {
                mAttributes.remove(attribute);
            }
        }

        /** Moves the state as the event says: USER_UNLOCK makes the persona ACTIVE. */
        public synchronized void fireEvent(PersonaNewEvent event) {
            switch (event) {
                case USER_UNLOCK:
                    mState = PersonaState.ACTIVE;
                    break;
            }
        }

        private synchronized void lock() {
            mState = PersonaState.LOCKED;
        }
    }
}
