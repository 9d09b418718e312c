// Stand-in for the firmware's PersonaAttribute in this keyguard's host (stubs/): the flags a
// persona's state manager keeps beside its state.
package android.content.pm;

public enum PersonaAttribute {
    PASSWORD_CHANGE_REQUEST,
    PASSWORD_CHANGE_REQUEST_ENFORCED,
    QUICK_UNLOCK_NOT_AVAILABLE
}
