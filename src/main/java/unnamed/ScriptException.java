/*
 * A checked exception with no message or cause, so callers can tell it apart only by its type.
 */
package unnamed;

final class ScriptException extends Exception {
   ScriptException(ScriptParser parser) {
   }
}
