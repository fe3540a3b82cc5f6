// Stand-in for the host platform: the Excel-style formula engine, a small recursive-descent
// evaluator (names with dots, + - * /, = != <> > < >= <=, in / ni lists, and / or, strings in
// quotes, numbers, null / true / false, calls of the functions given).
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.KDNumber;
import kd.bos.formula.excel.UDFunction;

public class FormulaEngine {

    public static Object execExcelFormula(String expr) {
        return execExcelFormula(expr, Collections.emptyMap(), new UDFunction[0]);
    }

    /** Names not in ctx read as null; a call of a function not given is an error. */
    public static Object execExcelFormula(String expr, Map<String, Object> ctx, UDFunction[] functions) {
        Parser parser = new Parser(expr, ctx == null ? Collections.emptyMap() : ctx, null, null);
        if (functions != null) {
            for (UDFunction function : functions) {
                parser.functions.put(function.getName(), function);
            }
        }
        return parser.parse(true);
    }

    /** Collects the variable and function names an expression uses, without evaluating it. */
    public static void collectNames(String expr, Set<String> vars, Set<String> funcs) {
        new Parser(expr, Collections.emptyMap(), vars, funcs).parse(false);
    }

    private static final class Parser {
        private final String text;
        private final Map<String, Object> ctx;
        private final Map<String, UDFunction> functions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final Set<String> vars;
        private final Set<String> funcs;
        private int pos;

        Parser(String text, Map<String, Object> ctx, Set<String> vars, Set<String> funcs) {
            this.text = text;
            this.ctx = ctx;
            this.vars = vars;
            this.funcs = funcs;
        }

        // Every rule parses its whole text; ev = false only skips the work (the right side of a
        // decided and / or, or a name scan).
        Object parse(boolean ev) {
            Object value = or(ev);
            skipSpaces();
            if (pos < text.length()) {
                throw error("unexpected '" + text.charAt(pos) + "'");
            }
            return value;
        }

        private Object or(boolean ev) {
            Object left = and(ev);
            while (word("or") || symbol("||")) {
                boolean decided = ev && truth(left);
                Object right = and(ev && !decided);
                left = ev ? (decided || truth(right)) : null;
            }
            return left;
        }

        private Object and(boolean ev) {
            Object left = comparison(ev);
            while (word("and") || symbol("&&")) {
                boolean decided = ev && !truth(left);
                Object right = comparison(ev && !decided);
                left = ev ? (!decided && truth(right)) : null;
            }
            return left;
        }

        private Object comparison(boolean ev) {
            Object left = additive(ev);
            boolean notIn = word("ni");
            if (notIn || word("in")) {
                expect('(');
                List<Object> items = new ArrayList<>();
                skipSpaces();
                if (!symbol(")")) {
                    do {
                        items.add(or(ev));
                    } while (symbol(","));
                    expect(')');
                }
                return ev ? (items.stream().anyMatch(item -> same(left, item)) != notIn) : null;
            }
            for (String op : new String[] {">=", "<=", "<>", "!=", "==", "=", ">", "<"}) {
                if (symbol(op)) {
                    Object right = additive(ev);
                    return ev ? compare(op, left, right) : null;
                }
            }
            return left;
        }

        private Object additive(boolean ev) {
            Object left = multiplicative(ev);
            while (true) {
                if (symbol("+")) {
                    Object right = multiplicative(ev);
                    if (ev) {
                        BigDecimal a = blank(left) ? BigDecimal.ZERO : number(left);
                        BigDecimal b = blank(right) ? BigDecimal.ZERO : number(right);
                        // A text operand that is no number joins the two as text.
                        left = a != null && b != null ? a.add(b) : text(left) + text(right);
                    }
                } else if (symbol("-")) {
                    Object right = multiplicative(ev);
                    left = ev ? numberOf(left).subtract(numberOf(right)) : null;
                } else {
                    return left;
                }
            }
        }

        private Object multiplicative(boolean ev) {
            Object left = unary(ev);
            while (true) {
                if (symbol("*")) {
                    Object right = unary(ev);
                    left = ev ? numberOf(left).multiply(numberOf(right)) : null;
                } else if (symbol("/")) {
                    Object right = unary(ev);
                    left = ev ? numberOf(left).divide(numberOf(right), MathContext.DECIMAL64) : null;
                } else {
                    return left;
                }
            }
        }

        private Object unary(boolean ev) {
            if (symbol("-")) {
                Object value = unary(ev);
                return ev ? numberOf(value).negate() : null;
            }
            return primary(ev);
        }

        private Object primary(boolean ev) {
            skipSpaces();
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                Object value = or(ev);
                expect(')');
                return value;
            }
            if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= text.length()) {
                        throw error("unclosed string");
                    }
                    char ch = text.charAt(pos++);
                    if (ch == c) {
                        // A doubled quote stands for the quote itself.
                        if (pos < text.length() && text.charAt(pos) == c) {
                            pos++;
                        } else {
                            return sb.toString();
                        }
                    }
                    sb.append(ch);
                }
            }
            int start = pos;
            if (Character.isDigit(c) || c == '.') {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(text.substring(start, pos));
            }
            if (!Character.isJavaIdentifierStart(c)) {
                throw error("unexpected '" + c + "'");
            }
            while (pos < text.length() && (Character.isJavaIdentifierPart(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            String name = text.substring(start, pos);
            if (symbol("(")) {
                List<Object> args = new ArrayList<>();
                if (!symbol(")")) {
                    do {
                        args.add(or(ev));
                    } while (symbol(","));
                    expect(')');
                }
                if (funcs != null) {
                    funcs.add(name);
                }
                if (!ev) {
                    return null;
                }
                UDFunction function = functions.get(name);
                if (function == null) {
                    throw error("unknown function " + name);
                }
                return function.call(args.toArray());
            }
            if ("null".equalsIgnoreCase(name)) {
                return null;
            }
            if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
                return Boolean.valueOf(name);
            }
            if (vars != null) {
                vars.add(name);
            }
            return ev ? ctx.get(name) : null;
        }

        private static boolean truth(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            BigDecimal number = number(value);
            return number != null ? number.signum() != 0 : "true".equalsIgnoreCase(text(value));
        }

        // null and '' are both blank and equal each other; numbers compare by value.
        private static boolean same(Object left, Object right) {
            if (text(left).isEmpty() || text(right).isEmpty()) {
                return text(left).isEmpty() && text(right).isEmpty();
            }
            BigDecimal a = number(left);
            BigDecimal b = number(right);
            return a != null && b != null ? a.compareTo(b) == 0 : Objects.equals(text(left), text(right));
        }

        private static Boolean compare(String op, Object left, Object right) {
            if ("=".equals(op) || "==".equals(op)) {
                return same(left, right);
            }
            if ("!=".equals(op) || "<>".equals(op)) {
                return !same(left, right);
            }
            // An order with a null on either side does not hold.
            if (left == null || right == null) {
                return false;
            }
            BigDecimal a = number(left);
            BigDecimal b = number(right);
            int c = a != null && b != null ? a.compareTo(b) : text(left).compareTo(text(right));
            switch (op) {
                case ">":
                    return c > 0;
                case "<":
                    return c < 0;
                case ">=":
                    return c >= 0;
                default:
                    return c <= 0;
            }
        }

        private static BigDecimal number(Object value) {
            return value instanceof Boolean ? null : KDNumber.toDecimal(value);
        }

        // Arithmetic reads a blank as 0, as a spreadsheet does.
        private BigDecimal numberOf(Object value) {
            if (blank(value)) {
                return BigDecimal.ZERO;
            }
            BigDecimal number = number(value);
            if (number == null) {
                throw error("not a number: " + value);
            }
            return number;
        }

        private static boolean blank(Object value) {
            return text(value).trim().isEmpty();
        }

        private static String text(Object value) {
            return value == null ? "" : value.toString();
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean symbol(String s) {
            skipSpaces();
            if (text.startsWith(s, pos)) {
                pos += s.length();
                return true;
            }
            return false;
        }

        private boolean word(String w) {
            skipSpaces();
            int end = pos + w.length();
            if (text.regionMatches(true, pos, w, 0, w.length())
                    && (end >= text.length() || !Character.isJavaIdentifierPart(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!symbol(String.valueOf(c))) {
                throw error("'" + c + "' expected");
            }
        }

        private KDBizException error(String what) {
            return new KDBizException("Formula error at " + pos + " in \"" + text + "\": " + what);
        }
    }
}
