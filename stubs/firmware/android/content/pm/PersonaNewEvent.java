// Stand-in for the firmware's PersonaNewEvent in this keyguard's host (stubs/): the events that
// move a persona's state (USER_UNLOCK makes it ACTIVE).
package android.content.pm;

public enum PersonaNewEvent {
    USER_UNLOCK
}
