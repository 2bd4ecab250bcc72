/*
 * Holds text lines in insertion order together with a cursor index. addLine stores any line made
 * only of whitespace as an empty string, and setIndex clamps the cursor so getCurrentLine reads a
 * stored line.
 */
package unnamed;

import java.util.Vector;

final class LineList {
   public Vector lines = new Vector(20);
   private int index = 0;

   public LineList() {
   }

   public final void addLine(String line) {
      if(!line.trim().equals("")) {
         this.lines.addElement(line);
      } else {
         this.lines.addElement("");
      }

   }

   public final void setIndex(int index) {
      // Clamps the index into 0..size-1. On an empty list size-1 is -1, so the second check then
      // sets 0.
      if(index >= this.lines.size()) {
         index = this.lines.size() - 1;
      }
      if(index < 0) {
         index = 0;
      }

      this.index = index;
   }

   public final int getIndex() {
      return this.index;
   }

   public final String getCurrentLine() {
      String line = (String)this.lines.elementAt(this.index);
      return line;
   }

   public final String getLine(int index) {
      if(index >= 0 && index < this.lines.size()) {
         String line = (String)this.lines.elementAt(index);
         return line;
      } else {
         return "";
      }
   }
}
