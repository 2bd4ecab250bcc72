/*
 * Splits a source string into tokens on demand. Each nextToken call returns an int type code and
 * leaves any text or number in value. The field current holds one character of lookahead between
 * calls (0 means none has been read yet), and pos indexes the next unread character. pushBack
 * makes the following nextToken return the same type again without rescanning. Whitespace is
 * skipped, and keywords, identifiers, decimal integers, quoted strings and operators get fixed
 * codes. Any other character returns its own code, and end of input yields 9300 on every further
 * call.
 */
package unnamed;

final class Tokenizer {
   private static String identStartChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
   public Object value;
   private boolean pushedBack;
   private static String identChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890._";
   private char[] buffer;
   private char[] source;
   private int current = 0;
   /**
    * This -1 is returned past the end of the source, and it cannot equal any char value, which
    * lies in 0..65535.
    */
   private static int eofChar = -1;
   private int pos = 0;
   public int type;

   public String toString() {
      String text = this.value + ":" + this.type;
      return text;
   }

   public Tokenizer() {
      this.buffer = new char[1024];
   }

   public Tokenizer(String source) {
      this.buffer = new char[1024];
      this.setSource(source);
   }

   /**
    * Resets pos and current so that scanning restarts from the first character. A pending pushBack
    * is kept.
    */
   public final void setSource(String source) {
      this.source = source.toCharArray();
      this.pos = 0;
      this.current = 0;
   }

   private int nextChar() {
      if(this.pos < this.source.length) {
         return this.source[this.pos++];
      } else {
         int eof = eofChar;
         return eof;
      }
   }

   /**
    * nextChar has already moved pos past current, so the character at pos is the one after
    * current. For example, with current '>' in ">=", this returns '='.
    */
   private int peekChar(int offset) {
      int index = this.pos + 1 - 1;
      return index >= this.source.length?eofChar:this.source[index];
   }

   /**
    * After pushBack this returns the stored type once, and value keeps whatever the last scan set.
    */
   public final int nextToken() {
      if(!this.pushedBack) {
         return this.scanToken();
      } else {
         this.pushedBack = false;
         return this.type;
      }
   }

   public final void pushBack() {
      this.pushedBack = true;
   }

   private int scanToken() {
      int length = 0;
      if(this.current == 0) {
         this.current = this.nextChar();
      }

      this.value = null;

      // Codes 32, 9, 10 and 13 are space, tab, newline and carriage return.
      while(this.current == 32 || this.current == 9 || this.current == 10 || this.current == 13) {
         this.current = this.nextChar();
      }

      if(this.current == eofChar) {
         this.type = 9300;
      } else if(this.current == 35) {
         while(this.current != eofChar) {
            this.current = this.nextChar();
         }

         this.scanToken();
         this.scanToken();
      } else if(this.current == 34) {
         this.current = this.nextChar();
         while(this.current != eofChar && this.current != 34) {
            // The escapes for quote, backslash, n, r and t each add one character and consume the
            // escaped character with nextChar. The nextChar at the end of the loop then moves past
            // it.
            if(this.current == 92) {
               switch (this.peekChar(1)) {
               case 34: // '"'
                  this.buffer[length++] = 34;
                  this.nextChar();
                  break;
               case 92: // '\\'
                  this.buffer[length++] = 92;
                  this.nextChar();
                  break;
               case 110: // 'n'
                  this.buffer[length++] = 10;
                  this.nextChar();
                  break;
               case 114: // 'r'
                  this.buffer[length++] = 13;
                  this.nextChar();
                  break;
               case 116: // 't'
                  this.buffer[length++] = 9;
                  this.nextChar();
                  break;
               default:
                  break;
               }
            } else {
               this.buffer[length++] = (char)this.current;
            }

            this.current = this.nextChar();
         }

         // An unterminated string ends at end of input with the text read so far.
         this.value = new String(this.buffer, 0, length);
         this.current = this.nextChar();
         this.type = 9500;
      } else if(identStartChars.indexOf(this.current) >= 0) {
         // Identifiers start with a letter and continue with letters, digits, '.' and '_', so
         // "a.b_1" is one token.
         for(; identChars.indexOf(this.current) >= 0; this.current = this.nextChar()) {
            this.buffer[length++] = (char)this.current;
         }

         this.value = new String(this.buffer, 0, length);
         if(this.value.equals("if")) {
            this.type = 9700;
         } else if(this.value.equals("then")) {
            this.type = 9875;
         } else if(this.value.equals("endif")) {
            this.type = 9800;
         } else if(this.value.equals("elseif")) {
            this.type = 9876;
         } else if(this.value.equals("else")) {
            this.type = 9850;
         } else if(this.value.equals("while")) {
            this.type = 10100;
         } else if(this.value.equals("endwhile")) {
            this.type = 10200;
         } else if(this.value.equals("func")) {
            this.type = 9900;
         } else if(this.value.equals("endfunc")) {
            this.type = 10000;
         } else if(this.value.equals("return")) {
            this.type = 10450;
         } else if(this.value.equals("int")) {
            this.type = 10300;
         } else if(this.value.equals("string")) {
            this.type = 10400;
         } else if(this.current == 40) {
            this.type = 9600;
         } else if(this.current == 91) {
            this.type = 9650;
         } else {
            this.type = 9000;
         }
      } else if(this.current >= 48 && this.current <= 57) {
         for(; this.current >= 48 && this.current <= 57; this.current = this.nextChar()) {
            this.buffer[length++] = (char)this.current;
         }

         // A digit run beyond the int range makes parseInt throw NumberFormatException.
         String digits = new String(this.buffer, 0, length);
         this.type = 9100;
         this.value = new Integer(Integer.parseInt(digits));
      } else {
         if(this.current == 43) {
            this.type = 10500;
         } else if(this.current == 45) {
            this.type = 10600;
         } else if(this.current == 42) {
            this.type = 10700;
         } else if(this.current == 47) {
            this.type = 10800;
         } else if(this.current == 37) {
            this.type = 10850;
         } else if(this.current == 62) {
            // The two-character operators >=, <=, == and != consume their second character here,
            // and the nextChar after the chain moves past it. For "a<=b" with current '<', the '='
            // is consumed and current becomes 'b'.
            if(this.peekChar(1) == 61) {
               this.nextChar();
               this.type = 11600;
            } else {
               this.type = 11300;
            }
         } else if(this.current == 60) {
            if(this.peekChar(1) == 61) {
               this.nextChar();
               this.type = 11700;
            } else {
               this.type = 11500;
            }
         } else if(this.current == 61) {
            if(this.peekChar(1) == 61) {
               this.nextChar();
               this.type = 11100;
            } else {
               this.type = 11900;
            }
         } else if(this.current == 33) {
            if(this.peekChar(1) == 61) {
               this.nextChar();
               this.type = 11200;
            } else {
               this.type = 11800;
            }
         } else if(this.current == 124 && this.peekChar(1) == 124) {
            this.nextChar();
            this.type = 11000;
         } else if(this.current == 38 && this.peekChar(1) == 38) {
            this.nextChar();
            this.type = 10900;
         } else {
            // Any other character, for example '(' (40) or ';' (59), returns its character code as
            // the type.
            this.type = this.current;
         }

         this.current = this.nextChar();
      }

      return this.type;
   }
}
