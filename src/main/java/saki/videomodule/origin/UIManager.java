/*
 * Declares an empty public class with no fields or methods.
 */
package saki.videomodule.origin;

public class UIManager {
}
