/*
 * Turns spreadsheet formula text into a flat postfix list of Ptg tokens by recursive descent, one
 * method per precedence level. Each level parses its left operand, then loops: on an operator it
 * parses the right operand and appends the operator, so operators are left-associative and come
 * after their operands; "1+2*3" yields 1, 2, 3, *, +. A single cursor, pos, moves through the
 * text, and peek and match skip blanks. parse() must run before getTokens(), and every failure
 * surfaces as the unchecked ParseException.
 */
package kd.fi.bcm.spread.formula;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.spread.formula.ptg.AddPtg;
import kd.fi.bcm.spread.formula.ptg.Area3DPtg;
import kd.fi.bcm.spread.formula.ptg.AreaPtg;
import kd.fi.bcm.spread.formula.ptg.BoolPtg;
import kd.fi.bcm.spread.formula.ptg.ConcatPtg;
import kd.fi.bcm.spread.formula.ptg.DividePtg;
import kd.fi.bcm.spread.formula.ptg.EmptyArgPtg;
import kd.fi.bcm.spread.formula.ptg.EqualPtg;
import kd.fi.bcm.spread.formula.ptg.FuncVarPtg;
import kd.fi.bcm.spread.formula.ptg.GreaterEqualPtg;
import kd.fi.bcm.spread.formula.ptg.GreaterThanPtg;
import kd.fi.bcm.spread.formula.ptg.IntPtg;
import kd.fi.bcm.spread.formula.ptg.LessEqualPtg;
import kd.fi.bcm.spread.formula.ptg.LessThanPtg;
import kd.fi.bcm.spread.formula.ptg.MultiplyPtg;
import kd.fi.bcm.spread.formula.ptg.NamePtg;
import kd.fi.bcm.spread.formula.ptg.NotEqualPtg;
import kd.fi.bcm.spread.formula.ptg.NumberPtg;
import kd.fi.bcm.spread.formula.ptg.PercentPtg;
import kd.fi.bcm.spread.formula.ptg.PowerPtg;
import kd.fi.bcm.spread.formula.ptg.Ptg;
import kd.fi.bcm.spread.formula.ptg.Ref3DPtg;
import kd.fi.bcm.spread.formula.ptg.ReferencePtg;
import kd.fi.bcm.spread.formula.ptg.StringPtg;
import kd.fi.bcm.spread.formula.ptg.SubtractPtg;
import kd.fi.bcm.spread.formula.ptg.UnaryMinusPtg;
import kd.fi.bcm.spread.formula.ptg.UnaryPlusPtg;

/**
 * Parses formula text (without the leading '=') into tokens in postfix order, operands before
 * their operator. Precedence from loose to tight: comparison, &amp;, + -, * /, ^, unary + -, %.
 * Cell references become zero-based; '$' marks an absolute part.
 */
public class Parse2RPN {
    /**
     * CELL needs letters followed by digits; COL and ROW are the separate halves used for
     * whole-column and whole-row ranges. The group before the letters or digits captures an
     * optional '$'.
     */
    private static final Pattern CELL = Pattern.compile("(\\$?)([A-Za-z]{1,3})(\\$?)(\\d+)");
    private static final Pattern COL = Pattern.compile("(\\$?)([A-Za-z]{1,3})");
    private static final Pattern ROW = Pattern.compile("(\\$?)(\\d+)");

    private final String formula;
    /**
     * Reused by every parse() call; after a ParseException it still holds the tokens built up to
     * the failure.
     */
    private final List<Object> tokens = new ArrayList<>();
    private int pos;

    public Parse2RPN(String formula) {
        this.formula = formula == null ? "" : formula;
    }

    public List<Object> getTokens() {
        return tokens;
    }

    /**
     * A blank formula gives no tokens.
     */
    public void parse() {
        // Resets the token list and cursor, so the same text can be parsed again.
        tokens.clear();
        pos = 0;
        if (peek() == 0) {
            return;
        }
        comparison();
        // Text left over after a full expression is an error: "1 2" fails at the '2'.
        if (peek() != 0) {
            throw error("unexpected '" + peek() + "'");
        }
    }

    private void comparison() {
        concat();
        while (true) {
            Ptg op;
            // Two-character operators are tried first so that "<=" is not split into '<' and '='.
            if (match("<=")) {
                op = new LessEqualPtg();
            } else if (match(">=")) {
                op = new GreaterEqualPtg();
            } else if (match("<>")) {
                op = new NotEqualPtg();
            } else if (match("=")) {
                op = new EqualPtg();
            } else if (match("<")) {
                op = new LessThanPtg();
            } else if (match(">")) {
                op = new GreaterThanPtg();
            } else {
                return;
            }
            // Comparisons chain left to right: "1<2=TRUE" yields 1, 2, <, TRUE, =.
            concat();
            tokens.add(op);
        }
    }

    private void concat() {
        additive();
        while (match("&")) {
            additive();
            tokens.add(new ConcatPtg());
        }
    }

    private void additive() {
        term();
        while (true) {
            if (match("+")) {
                term();
                tokens.add(new AddPtg());
            } else if (match("-")) {
                term();
                tokens.add(new SubtractPtg());
            } else {
                return;
            }
        }
    }

    private void term() {
        power();
        while (true) {
            if (match("*")) {
                power();
                tokens.add(new MultiplyPtg());
            } else if (match("/")) {
                power();
                tokens.add(new DividePtg());
            } else {
                return;
            }
        }
    }

    private void power() {
        unary();
        while (match("^")) {
            unary();
            tokens.add(new PowerPtg());
        }
    }

    private void unary() {
        // Signs recurse, so "--1" yields 1, minus, minus. They bind tighter than '^': "-2^2"
        // yields 2, negate, 2, ^, i.e. (-2)^2.
        if (match("-")) {
            unary();
            tokens.add(new UnaryMinusPtg());
        } else if (match("+")) {
            unary();
            tokens.add(new UnaryPlusPtg());
        } else {
            primary();
            // '%' applies to the operand just read and may repeat: "50%%" yields 50, %, %, and in
            // "-50%" the % comes before the minus.
            while (match("%")) {
                tokens.add(new PercentPtg());
            }
        }
    }

    private void primary() {
        char c = peek();
        if (c == 0) {
            throw error("operand expected");
        } else if (match("(")) {
            // Parentheses only steer order and leave no token: "(1+2)*3" yields 1, 2, +, 3, *.
            comparison();
            expect(')');
        } else if (c == '"') {
            tokens.add(new StringPtg(quoted('"')));
        } else if (c == '\'') {
            // A quoted sheet name must be followed by '!' and a reference, as in 'My Sheet'!A1.
            String sheet = quoted('\'');
            expect('!');
            reference(sheet);
        } else if (c == '#') {
            // An error literal reads letters, digits and '/' plus one optional closing '!' or '?',
            // so "#DIV/0!" and "#NAME?" each become a single name token.
            int start = pos++;
            while (pos < formula.length() && (Character.isLetterOrDigit(formula.charAt(pos)) || formula.charAt(pos) == '/')) {
                pos++;
            }
            if (pos < formula.length() && (formula.charAt(pos) == '!' || formula.charAt(pos) == '?')) {
                pos++;
            }
            tokens.add(new NamePtg(formula.substring(start, pos)));
        } else if (Character.isDigit(c) || c == '.') {
            // A leading digit may start a whole-row range such as "1:3". A lone "12" matches ROW
            // but is not a range, so it falls through to number().
            if (!tryReference(null)) {
                number();
            }
        } else if (isNameStart(c)) {
            word();
        } else {
            throw error("unexpected '" + c + "'");
        }
    }

    /**
     * Reads letters, digits, '_', '.' and '$', then decides by what follows. A '(' makes a
     * function call, even after "TRUE"; a '!' makes a sheet prefix; TRUE or FALSE in any case
     * makes a boolean. Otherwise the word is tried as a reference and, failing that, kept whole as
     * a name; "ABCD1" has four letters, so it is a name.
     */
    private void word() {
        int start = pos;
        while (pos < formula.length() && isNamePart(formula.charAt(pos))) {
            pos++;
        }
        String word = formula.substring(start, pos);
        if (match("(")) {
            function(word);
        } else if (pos < formula.length() && formula.charAt(pos) == '!') {
            pos++;
            reference(word);
        } else if ("TRUE".equalsIgnoreCase(word) || "FALSE".equalsIgnoreCase(word)) {
            tokens.add(new BoolPtg("TRUE".equalsIgnoreCase(word)));
        } else {
            int end = pos;
            // Rewinds because tryReference reads from the start of the word. "A1" and "A:C"
            // succeed; "A1B" does not, because cell() rejects a match followed by a name
            // character.
            pos = start;
            if (!tryReference(null)) {
                pos = end;
                tokens.add(new NamePtg(word));
            }
        }
    }

    private void function(String name) {
        // Counts arguments, empty ones included: "IF(,1)" yields empty, 1, IF/2; "F()" yields F/0;
        // "F(1,)" yields 1, empty, F/2. The function token comes after its arguments.
        int count = 0;
        if (!match(")")) {
            do {
                char c = peek();
                if (c == ',' || c == ')') {
                    tokens.add(new EmptyArgPtg());
                } else {
                    comparison();
                }
                count++;
            } while (match(","));
            expect(')');
        }
        tokens.add(new FuncVarPtg(name, count));
    }

    private void reference(String sheet) {
        if (!tryReference(sheet)) {
            throw error("reference expected after sheet " + sheet);
        }
    }

    /**
     * Reads A1, A1:B2, A:B (whole columns, rows -1) or 1:2 (whole rows, columns -1) at the
     * current position.
     */
    private boolean tryReference(String sheet) {
        // A single cell is tried first. After "A1:" the second part must also be a full cell; if
        // it is not, pos returns to before the ':' and only A1 is added, so in "A1:C" the ':' is
        // left for parse() to reject.
        ReferencePtg first = cell(CELL);
        if (first != null) {
            int mark = pos;
            ReferencePtg last = match(":") ? cell(CELL) : null;
            if (last == null) {
                pos = mark;
                tokens.add(sheet == null ? first : new Ref3DPtg(sheet, first));
            } else {
                addArea(sheet, first, last);
            }
            return true;
        }
        // Whole columns and rows are accepted only as ranges; a lone "A" or "3" rewinds and
        // returns false.
        for (Pattern p : new Pattern[] { COL, ROW }) {
            int mark = pos;
            first = cell(p);
            // ++pos > 0 is always true; it only steps past ':' before the second half is read.
            // Unlike match, startsWith does not skip blanks.
            ReferencePtg last = first != null && formula.startsWith(":", pos) && ++pos > 0 ? cell(p) : null;
            if (last != null) {
                addArea(sheet, first, last);
                return true;
            }
            pos = mark;
        }
        return false;
    }

    private void addArea(String sheet, ReferencePtg first, ReferencePtg last) {
        AreaPtg area = new AreaPtg(first, last);
        tokens.add(sheet == null ? area : new Area3DPtg(sheet, area));
    }

    private ReferencePtg cell(Pattern p) {
        Matcher m = p.matcher(formula).region(pos, formula.length());
        // A match followed by a name character is not a reference, which keeps "A1B", "1.5" and
        // "1E3" out of cell parsing.
        if (!m.lookingAt() || (m.end() < formula.length() && isNamePart(formula.charAt(m.end())))) {
            return null;
        }
        pos = m.end();
        if (p == ROW) {
            // A whole row gets a zero-based row and column -1. The arguments are row, column, row
            // relative and column relative, where relative means no '$'.
            return new ReferencePtg(Integer.parseInt(m.group(2)) - 1, -1, m.group(1).isEmpty(), true);
        }
        int col = 0;
        for (char ch : m.group(2).toUpperCase().toCharArray()) {
            // Letters count in base 26 with A = 1: "AB" gives 1*26+2 = 28, which is 27 zero-based,
            // and lower case counts the same as upper case.
            col = col * 26 + ch - 'A' + 1;
        }
        int row = p == CELL ? Integer.parseInt(m.group(4)) - 1 : -1;
        // A whole-column reference gets row -1 with a relative row. For example, "B$3" yields row
        // 2, column 1, an absolute row and a relative column.
        boolean rowRel = p != CELL || m.group(3).isEmpty();
        return new ReferencePtg(row, col - 1, rowRel, m.group(1).isEmpty());
    }

    private void number() {
        int start = pos;
        boolean decimal = false;
        while (pos < formula.length()) {
            char c = formula.charAt(pos);
            // 'e' counts as an exponent only after the first character, and a sign right after it
            // is taken too: "1.5e-3" gives NumberPtg 0.0015, while "42" gives an IntPtg. Text that
            // BigDecimal or BigInteger rejects, such as "1e" or "1.2.3", becomes a ParseException.
            if (c == '.' || ((c == 'e' || c == 'E') && pos > start)) {
                decimal = true;
                if (c != '.' && pos + 1 < formula.length() && (formula.charAt(pos + 1) == '+' || formula.charAt(pos + 1) == '-')) {
                    pos++;
                }
            } else if (!Character.isDigit(c)) {
                break;
            }
            pos++;
        }
        String text = formula.substring(start, pos);
        try {
            tokens.add(decimal ? new NumberPtg(new BigDecimal(text)) : new IntPtg(new BigInteger(text)));
        } catch (NumberFormatException e) {
            throw error("bad number " + text);
        }
    }

    /**
     * Reads text between quote characters; a doubled quote stands for one quote.
     */
    private String quoted(char quote) {
        StringBuilder sb = new StringBuilder();
        // Skips the opening quote; the formula text "say ""hi""" reads as say "hi".
        pos++;
        while (pos < formula.length()) {
            char c = formula.charAt(pos++);
            if (c != quote) {
                sb.append(c);
            } else if (pos < formula.length() && formula.charAt(pos) == quote) {
                sb.append(quote);
                pos++;
            } else {
                return sb.toString();
            }
        }
        // Reaching the end without a lone closing quote is an error.
        throw error("missing closing " + quote);
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$' || c == '\\';
    }

    private static boolean isNamePart(char c) {
        // '.' and '$' count as name characters, so "A1.x" and "$B$2" each stay one word.
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
    }

    /**
     * Skips blanks and returns the next character, or 0 at the end.
     */
    private char peek() {
        // Advances pos past blanks as a side effect, so a caller reading formula.charAt(pos)
        // afterwards sees the next real character.
        while (pos < formula.length() && Character.isWhitespace(formula.charAt(pos))) {
            pos++;
        }
        return pos < formula.length() ? formula.charAt(pos) : 0;
    }

    private boolean match(String s) {
        peek();
        // Apart from the skipped blanks, pos moves only on a match.
        if (formula.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!match(String.valueOf(c))) {
            throw error("'" + c + "' expected");
        }
    }

    /**
     * Builds the exception rather than throwing it, so call sites write throw error(...). The pos
     * in the message is the offset reached when the error was found.
     */
    private ParseException error(String message) {
        return new ParseException(message + " at " + pos + " in: " + formula);
    }
}
