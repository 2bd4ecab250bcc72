/*
 * Feeds one script line through Tokenizer and checks each token code in turn, along with the value
 * it leaves behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The script lines of the game's scripts are split by Tokenizer. */
public class TokenizerTest {

    @Test
    public void splitsAScriptCallWithEscapesNumbersAndOperators() {
        // The Java literal stands for say("a \"b\"", 12) >= x # rest; single-character punctuation
        // comes back as its own char code.
        Tokenizer t = new Tokenizer("say(\"a \\\"b\\\"\", 12) >= x # rest");
        assertEquals(9600, t.nextToken());
        assertEquals("say", t.value);
        assertEquals('(', t.nextToken());
        assertEquals(9500, t.nextToken());
        assertEquals("a \"b\"", t.value);
        assertEquals(',', t.nextToken());
        assertEquals(9100, t.nextToken());
        assertEquals(12, ((Integer) t.value).intValue());
        assertEquals(')', t.nextToken());
        assertEquals(11600, t.nextToken());
        assertEquals(9000, t.nextToken());
        // pushBack makes the next nextToken return the last token again, so the same code is read
        // twice here.
        t.pushBack();
        assertEquals(9000, t.nextToken());
        assertEquals(9300, t.nextToken());
    }
}
