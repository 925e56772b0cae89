/*
 * Declares an empty class with no fields or methods.
 */
package autoPilot;

public class steerBoatThread {
}
