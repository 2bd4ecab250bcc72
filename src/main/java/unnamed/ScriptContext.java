/*
 * Holds the line span, argument list and label table of a script block. toString joins them with
 * spaces, giving for example "3 7 [] {}".
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class ScriptContext {
   int startLine = 0;
   int endLine = 0;
   Vector args = new Vector(4);
   Hashtable labels = new Hashtable();

   public ScriptContext(ScriptParser parser) {
   }

   public final String toString() {
      new String();
      String text = "" + this.startLine + " ";
      text = text + this.endLine + " ";
      text = text + this.args + " ";
      text = text + this.labels;
      return text;
   }
}
