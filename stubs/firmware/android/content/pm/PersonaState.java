// Stand-in for the firmware's PersonaState in this keyguard's host (stubs/): a persona is LOCKED
// while its keyguard shows and ACTIVE once its user unlocks it.
package android.content.pm;

public enum PersonaState {
    LOCKED,
    ACTIVE
}
