/*
 * Interprets a line-based script language. load splits the text into lines, and compile makes one
 * pass over them with Tokenizer, recording function spans and a per-line jump table for each block
 * before running the lines outside functions. run moves a line counter through one context,
 * following those jump entries for branches and loops and passing every other line to statement.
 * Expressions are parsed by recursive descent from expression through and, compare, sum, product
 * and unary. A skipping counter lets the unevaluated side of && and || be read without calls,
 * lookups or errors. locals and returned are shared by all of these and are saved or cleared
 * around each run, and callFunction only finds functions after compile has filled the table.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The script interpreter that ScriptQueue extends. A script is text split into lines; Tokenizer
 * reads one line at a time, so a '#' comment runs to the end of its line.
 *
 * Lines: "func name(int a, string b)" ... "endfunc"; "int x = 1, y[3]" and "string s" declare;
 * "x = expr" and "y[i] = expr" assign; "if expr then" / "elseif expr then" / "else" / "endif";
 * "while expr" / "endwhile"; "return [expr]"; "name(args)" calls a script function or, for any
 * other name, query(name, args) of the subclass. Expressions use integers, strings in quotes,
 * variables, y[i], calls, ( ), unary - and !, * / %, + - (+ joins strings), == != < > <= >=, &&
 * and ||. compile() runs the lines outside functions at once; callFunction runs one function.
 */
public abstract class ScriptParser {
    /**
     * Stays empty until load; compile and run index it by line number.
     */
    private String[] lines = new String[0];
    /** Script functions by name (ScriptContext). */
    protected Hashtable functions = new Hashtable();
    /** Variables of the lines outside functions; they keep their values between calls. */
    protected Hashtable variables = new Hashtable();
    /** The lines outside functions, with the jump table of every block of the script. */
    private ScriptContext main;
    /**
     * Frame of the running function, or null while outer lines run, which sends declarations to
     * variables instead.
     */
    private Hashtable locals;
    /**
     * Set by a return line to end run's loop, and cleared when run exits so that the caller's run
     * goes on.
     */
    private boolean returned;
    /** While above 0 an expression is only read, not evaluated (the skipped side of && and ||). */
    private int skipping;

    /** Called for every name that is not a script function; returns the value of the call. */
    public abstract Object query(String name, Vector args);

    /**
     * Splits only on '\n', so any '\r' stays at the end of its line; for example "a\nb\n" gives
     * {"a", "b", ""}. It does not compile.
     */
    public final void load(String script) {
        Vector found = new Vector();
        int start = 0;
        int end;
        while ((end = script.indexOf('\n', start)) >= 0) {
            found.addElement(script.substring(start, end));
            start = end + 1;
        }
        found.addElement(script.substring(start));
        lines = new String[found.size()];
        found.copyInto(lines);
    }

    /**
     * Finds the functions and the blocks of every line, then runs the lines outside functions.
     */
    public final void compile() throws ScriptException {
        // Rebuilt on every compile, so functions from an earlier script are dropped.
        functions = new Hashtable();
        main = new ScriptContext(this);
        main.startLine = -1;
        main.endLine = lines.length;
        ScriptContext func = null;
        // Stack of open blocks, each {opening line, latest branch line}; both start at the opening
        // line.
        Vector open = new Vector();
        for (int i = 0; i < lines.length; i++) {
            Tokenizer t = new Tokenizer(lines[i]);
            switch (t.nextToken()) {
                case 9900: {
                    // Nested headers are rejected, so a function body never holds another header.
                    if (func != null) throw new ScriptException(this);
                    t.nextToken();
                    String name = (String)t.value;
                    func = new ScriptContext(this);
                    func.startLine = i;
                    expect(t, 40);
                    int type = t.nextToken();
                    // Only argument names are kept, in order, and their declared types are
                    // dropped. A separating comma is skipped when present.
                    while (type == 10300 || type == 10400) {
                        t.nextToken();
                        func.args.addElement(t.value);
                        type = t.nextToken();
                        if (type == 44) type = t.nextToken();
                    }
                    if (type != 41) throw new ScriptException(this);
                    functions.put(name, func);
                    break;
                }
                case 10000:
                    // Closes the current function only when none of its blocks is still open. The
                    // entry stored under the header line in main.labels lets run skip the body
                    // when it runs outer lines.
                    if (func == null || !open.isEmpty()) throw new ScriptException(this);
                    func.endLine = i;
                    main.labels.put(new Integer(func.startLine), new int[]{i});
                    func = null;
                    break;
                case 9700:
                case 10100:
                    open.addElement(new int[]{i, i});
                    break;
                case 9876:
                case 9850:
                case 9800:
                case 10200: {
                    if (open.isEmpty()) throw new ScriptException(this);
                    int[] block = (int[])open.lastElement();
                    // The block kind is found by re-tokenizing its opening line, so a loop must be
                    // closed by its own end token and an if chain by its own.
                    int kind = new Tokenizer(lines[block[0]]).nextToken();
                    int type = new Tokenizer(lines[i]).nextToken();
                    if ((kind == 10100) != (type == 10200)) throw new ScriptException(this);
                    // A branch line points at the next branch line; the last one is endif.
                    labels(func).put(new Integer(block[1]), new int[]{i, 0});
                    if (type == 10200) {
                        // Loop end jumps back to the opening line so the condition is tested
                        // again. The opening line's entry {end, 0}, stored just above, sends a
                        // false condition to end + 1.
                        labels(func).put(new Integer(i), new int[]{block[0]});
                        open.removeElement(block);
                    } else if (type == 9800) {
                        open.removeElement(block);
                        // Every branch line also learns where its endif is.
                        for (int line = block[0]; line != i; ) {
                            int[] jump = (int[])labels(func).get(new Integer(line));
                            // Example: if at 3, elseif at 5, else at 7, endif at 9 give 3→{5,0},
                            // 5→{7,0}, 7→{9,0}. This walk from 3 sets each second slot to 9.
                            jump[1] = i;
                            line = jump[0];
                        }
                    } else {
                        // This branch becomes the latest, so the next branch line chains from it.
                        block[1] = i;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // An unclosed function or block throws before any line runs.
        if (func != null || !open.isEmpty()) throw new ScriptException(this);
        variables = new Hashtable();
        // Outer lines run with a null frame, and whatever a return there yields is dropped.
        run(main, null);
    }

    private Hashtable labels(ScriptContext func) {
        return func != null ? func.labels : main.labels;
    }

    public final Object getVariable(String name) {
        // Reads only outer-line variables; it gives null for an unknown name.
        return variables.get(name);
    }

    /**
     * Runs the script function of that name with the given arguments; a name the script does not
     * define does nothing. Returns what the function returns, or null.
     */
    public final Object callFunction(String name, Vector args) throws ScriptException {
        ScriptContext func = (ScriptContext)functions.get(name);
        if (func == null) {
            return null;
        }
        Hashtable frame = new Hashtable();
        for (int i = 0; i < func.args.size(); i++) {
            // Missing arguments default to Integer 0 and extra ones are ignored. Values are not
            // checked against the declared types.
            Object value = args != null && i < args.size() ? args.elementAt(i) : new Integer(0);
            frame.put(func.args.elementAt(i), value);
        }
        return run(func, frame);
    }

    private Object run(ScriptContext func, Hashtable frame) throws ScriptException {
        // locals is restored in finally, so a function called from an expression returns to its
        // caller's frame even if it throws.
        Hashtable savedLocals = locals;
        locals = frame;
        returned = false;
        skipping = 0;
        Object result = null;
        Hashtable jumps = func.labels;
        try {
            int pc = func.startLine + 1;
            while (pc < func.endLine && !returned) {
                Tokenizer t = new Tokenizer(lines[pc]);
                int type = t.nextToken();
                // Null for lines that no block recorded.
                int[] jump = (int[])jumps.get(new Integer(pc));
                switch (type) {
                    case 9900:
                        // A function inside the outer lines is skipped.
                        pc = ((int[])main.labels.get(new Integer(pc)))[0] + 1;
                        continue;
                    case 9700:
                        pc = branch(pc, jumps);
                        continue;
                    case 9876:
                    case 9850:
                        // Reached by running to the end of the branch taken before.
                        pc = jump[1] + 1;
                        continue;
                    case 10100:
                        // The jump entry sends a false condition to the line after the loop end.
                        pc = isTrue(expression(t)) ? pc + 1 : jump[0] + 1;
                        continue;
                    case 10200:
                        pc = jump[0];
                        continue;
                    case 9800:
                        pc++;
                        continue;
                    case 10450:
                        // If 9300 follows, the result is null; otherwise the token is pushed back
                        // and the expression is evaluated. Leaving pc unchanged is fine because
                        // returned ends the loop.
                        result = t.nextToken() == 9300 ? null : expression(back(t));
                        returned = true;
                        continue;
                    default:
                        // Pushed back so that statement reads the first token again.
                        t.pushBack();
                        statement(t);
                        pc++;
                }
            }
            return result;
        } finally {
            returned = false;
            locals = savedLocals;
        }
    }

    /** Picks the branch of an if block; returns the first line to run. */
    private int branch(int line, Hashtable jumps) throws ScriptException {
        // Tests each condition along the chain in turn. A branch line without a condition is taken
        // at once. With the chain above, 3 false and 5 true give 6; if both are false, 8. Without
        // an else, the walk reaches the closing line and returns the line after it.
        while (true) {
            Tokenizer t = new Tokenizer(lines[line]);
            int type = t.nextToken();
            if (type == 9850 || type == 9800) {
                return line + 1;
            }
            if (isTrue(expression(t))) {
                return line + 1;
            }
            line = ((int[])jumps.get(new Integer(line)))[0];
        }
    }

    private void statement(Tokenizer t) throws ScriptException {
        int type = t.nextToken();
        switch (type) {
            // A line whose first token is 9300 does nothing.
            case 9300:
                return;
            case 10300:
            case 10400:
                do {
                    int kind = t.nextToken();
                    String name = (String)t.value;
                    // The declaring token picks the default, Integer 0 or "", and every array slot
                    // starts with that default. A declaration made again overwrites the earlier
                    // one.
                    Object value = type == 10300 ? (Object)new Integer(0) : "";
                    if (kind == 9650) {
                        expect(t, 91);
                        Object[] array = new Object[toInt(expression(t))];
                        expect(t, 93);
                        for (int i = 0; i < array.length; i++) array[i] = value;
                        value = array;
                    } else if (t.nextToken() == 11900) {
                        value = expression(t);
                    } else {
                        t.pushBack();
                    }
                    (locals != null ? locals : variables).put(name, value);
                } while (t.nextToken() == 44);
                return;
            case 9000:
            case 9650: {
                String name = (String)t.value;
                // A name followed by 40 is a call; otherwise that token is pushed back and the
                // line is read as an assignment.
                if (type == 9000 && t.nextToken() == 40) {
                    call(name, t);
                    return;
                }
                if (type == 9000) {
                    t.pushBack();
                }
                Object[] array = null;
                int index = 0;
                if (type == 9650) {
                    array = (Object[])lookup(name);
                    expect(t, 91);
                    index = toInt(expression(t));
                    expect(t, 93);
                    // Out-of-range indexes throw instead of growing the array.
                    if (index < 0 || index >= array.length) throw new ScriptException(this);
                }
                expect(t, 11900);
                Object value = expression(t);
                if (array != null) {
                    array[index] = value;
                } else if (locals != null && locals.containsKey(name)) {
                    locals.put(name, value);
                } else if (variables.containsKey(name)) {
                    variables.put(name, value);
                } else {
                    throw new ScriptException(this);
                }
                return;
            }
            case 9600: {
                String name = (String)t.value;
                expect(t, 40);
                call(name, t);
                return;
            }
            default:
                throw new ScriptException(this);
        }
    }

    /** Reads the arguments after "name(" and makes the call. */
    private Object call(String name, Tokenizer t) throws ScriptException {
        Vector args = new Vector();
        // Arguments are evaluated left to right, and empty parentheses give an empty Vector.
        if (t.nextToken() != 41) {
            t.pushBack();
            do {
                args.addElement(expression(t));
            } while (t.nextToken() == 44);
            if (t.type != 41) throw new ScriptException(this);
        }
        // The arguments are still read to move past the tokens, but nothing is called and 0 stands
        // in for the result.
        if (skipping > 0) {
            return new Integer(0);
        }
        // A script function hides a query name with the same spelling.
        if (functions.containsKey(name)) {
            return callFunction(name, args);
        }
        return query(name, args);
    }

    private Object expression(Tokenizer t) throws ScriptException {
        Object left = and(t);
        // The result is always 1 or 0, not an operand. For example, in "1 || f()" the call to f is
        // only read, while in "0 || f()" it runs.
        while (t.nextToken() == 11000) {
            boolean value = isTrue(left);
            if (value) skipping++;
            Object right = and(t);
            if (value) skipping--;
            left = truth(value || isTrue(right));
        }
        t.pushBack();
        return left;
    }

    private Object and(Tokenizer t) throws ScriptException {
        Object left = compare(t);
        while (t.nextToken() == 10900) {
            boolean value = isTrue(left);
            // A false left side puts the right side under skipping, the mirror of ||.
            if (!value) skipping++;
            Object right = compare(t);
            if (!value) skipping--;
            left = truth(value && isTrue(right));
        }
        t.pushBack();
        return left;
    }

    private Object compare(Tokenizer t) throws ScriptException {
        Object left = sum(t);
        int op = t.nextToken();
        // Only one comparison is taken at this level, and any further operator token is pushed
        // back for the caller.
        if (op != 11100 && op != 11200 && op != 11300 && op != 11500 && op != 11600 && op != 11700) {
            t.pushBack();
            return left;
        }
        Object right = sum(t);
        if (op == 11100 || op == 11200) {
            // Uses equals, so Integer 1 and String "1" differ. The ordering operators below
            // convert both sides with toInt, which parses strings.
            boolean same = left == null ? right == null : left.equals(right);
            return truth(same == (op == 11100));
        }
        int a = toInt(left);
        int b = toInt(right);
        return truth(op == 11300 ? a > b : op == 11500 ? a < b : op == 11600 ? a >= b : a <= b);
    }

    private Object sum(Tokenizer t) throws ScriptException {
        Object left = product(t);
        int op;
        while ((op = t.nextToken()) == 10500 || op == 10600) {
            Object right = product(t);
            // Either side being a String makes + join the two, so "a" + 1 gives "a1" while 1 + 2
            // gives 3.
            if (op == 10500 && (left instanceof String || right instanceof String)) {
                left = "" + left + right;
            } else {
                // Integer overflow wraps, as in Java.
                left = new Integer(op == 10500 ? toInt(left) + toInt(right) : toInt(left) - toInt(right));
            }
        }
        t.pushBack();
        return left;
    }

    private Object product(Tokenizer t) throws ScriptException {
        Object left = unary(t);
        int op;
        while ((op = t.nextToken()) == 10700 || op == 10800 || op == 10850) {
            int a = toInt(left);
            int b = toInt(unary(t));
            // Under skipping the operands are only read, so a zero divisor on a skipped side does
            // not throw.
            if (skipping > 0) {
                continue;
            }
            if (op != 10700 && b == 0) throw new ScriptException(this);
            // Java truncates toward zero: -7 / 2 is -3 and -7 % 2 is -1.
            left = new Integer(op == 10700 ? a * b : op == 10800 ? a / b : a % b);
        }
        t.pushBack();
        return left;
    }

    private Object unary(Tokenizer t) throws ScriptException {
        int type = t.nextToken();
        switch (type) {
            case 10600:
                // Recursion allows stacked prefixes, for example "--x" or "!!x".
                return new Integer(-toInt(unary(t)));
            case 11800:
                return truth(!isTrue(unary(t)));
            case 9100:
            case 9500:
                // Literal values are returned exactly as Tokenizer gives them.
                return t.value;
            case 40: {
                Object value = expression(t);
                expect(t, 41);
                return value;
            }
            case 9600: {
                String name = (String)t.value;
                expect(t, 40);
                return call(name, t);
            }
            case 9650: {
                String name = (String)t.value;
                expect(t, 91);
                int index = toInt(expression(t));
                expect(t, 93);
                // The bounds are checked only when the expression is really evaluated; a skipped
                // element reads as 0.
                if (skipping == 0 && (index < 0 || index >= ((Object[])lookup(name)).length)) throw new ScriptException(this);
                return skipping > 0 ? new Integer(0) : ((Object[])lookup(name))[index];
            }
            case 9000: {
                String name = (String)t.value;
                if (t.nextToken() == 40) {
                    return call(name, t);
                }
                t.pushBack();
                // A skipped name is not looked up, so an undeclared name there does not throw.
                return skipping > 0 ? new Integer(0) : lookup(name);
            }
            default:
                throw new ScriptException(this);
        }
    }

    private Object lookup(String name) throws ScriptException {
        // Locals hide outer variables of the same name, and an unknown name throws.
        if (locals != null && locals.containsKey(name)) {
            return locals.get(name);
        }
        if (variables.containsKey(name)) {
            return variables.get(name);
        }
        throw new ScriptException(this);
    }

    private void expect(Tokenizer t, int type) throws ScriptException {
        if (t.nextToken() != type) throw new ScriptException(this);
    }

    private static Tokenizer back(Tokenizer t) {
        t.pushBack();
        return t;
    }

    private int toInt(Object value) throws ScriptException {
        if (value instanceof Integer) {
            return ((Integer)value).intValue();
        }
        // Non-integers on a skipped side become 0 without parsing, so they never throw there.
        if (skipping > 0) {
            return 0;
        }
        try {
            // Other values are parsed after trimming, so " 12 " gives 12 and "abc" throws.
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new ScriptException(this);
        }
    }

    private static boolean isTrue(Object value) {
        // Integer 0 is false, but the String "0" is true because it is not empty.
        return value instanceof Integer ? ((Integer)value).intValue() != 0 : value != null && !"".equals(value);
    }

    private static Integer truth(boolean value) {
        // Every comparison and logic operator yields these Integer values.
        return new Integer(value ? 1 : 0);
    }
}
