/*
 * Turns REST filter text into a QFilter, and a QFilter back into filter text. parse works in two
 * passes. tokenize first splits the whole text into word, quoted-text and punctuation tokens. A
 * recursive descent (parseOr, then parseAnd, then parseUnary, which uses parseOperator and
 * parseValue) then walks those tokens through the shared cursor pos, strictly left to right.
 * format goes the other way and writes word operators taken from OPERATORS. Every syntax problem
 * ends in the one RestApiException built by error.
 */
package kd.bos.nocode.restapi.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;

/**
 * Parses the filter text of a REST request into a QFilter.
 * <p>
 * A term is "field OP value". OP is EQ, NE, GT, GE, LT, LE, LIKE, NOT LIKE, IN, NOT IN, IS NULL,
 * IS NOT NULL (any case) or one of = != &lt;&gt; &gt; &gt;= &lt; &lt;=. A value is a 'text' (a quote
 * in it doubled: ''), a number, true, false, null or a bare word (taken as text); IN takes a list in
 * brackets, (1, 2). LIKE with no % in its text matches the text anywhere. Terms join with AND and OR
 * (AND first) and group with brackets; terms side by side join with AND, so the servlet's
 * "name EQ 'abc' id EQ 5" is both.
 */
public class RestFilterParser {

    /**
     * Maps operator text, upper-cased as the parser reads it, to the compare string given to
     * QFilter. A word and its symbol share a value: EQ and = both give "=". format reverses the
     * map by picking the key that starts with a letter. NOT, IS and NULL are not keys here;
     * parseOperator handles them itself.
     */
    private static final Map<String, String> OPERATORS = new HashMap<>();

    static {
        OPERATORS.put("EQ", "=");
        OPERATORS.put("NE", "!=");
        OPERATORS.put("GT", ">");
        OPERATORS.put("GE", ">=");
        OPERATORS.put("LT", "<");
        OPERATORS.put("LE", "<=");
        OPERATORS.put("LIKE", "like");
        OPERATORS.put("IN", "in");
        // Symbols map to themselves. tokenize groups any run of =!<> characters into one token, so
        // a run such as "=<" or "!!" finds no entry and is rejected.
        for (String symbol : new String[]{"=", "!=", "<>", ">", ">=", "<", "<="}) {
            OPERATORS.put(symbol, symbol);
        }
    }

    /**
     * The whole filter as given, kept only for the error message.
     */
    private final String text;
    /** Each token: {kind, text}; kind is "w" (word), "s" (quoted text) or "p" (bracket, comma, symbol). */
    private final List<String[]> tokens = new ArrayList<>();
    /**
     * Index of the next unread token. The parse methods advance it only when they consume a token,
     * and parse checks that it reached the end.
     */
    private int pos;

    private RestFilterParser(String text) {
        this.text = text;
    }

    /**
     * The filter of the text; null when the text is blank.
     */
    public static QFilter parse(String filter) {
        if (StringUtils.isBlank(filter)) {
            return null;
        }
        RestFilterParser parser = new RestFilterParser(filter);
        parser.tokenize();
        QFilter qFilter = parser.parseOr();
        // Tokens left after the outermost OR level fail the filter instead of being ignored: a
        // stray ")" in "a EQ 1)" is an error.
        if (parser.pos < parser.tokens.size()) {
            throw parser.error();
        }
        return qFilter;
    }

    /**
     * The filter as filter text that parse reads back: "field OP value" (word operators), joined
     * filters in brackets with AND / OR.
     */
    public static String format(QFilter filter) {
        String cp = filter.getCP();
        // Compare strings that are already words (is null, is not null, like, in, not like, not
        // in) are written upper-cased, so "not in" becomes "NOT IN". The rest are symbols, looked
        // up below.
        String op = cp.startsWith("is") || cp.startsWith("not") || "like".equals(cp) || "in".equals(cp) ? cp.toUpperCase() : null;
        for (Map.Entry<String, String> entry : OPERATORS.entrySet()) {
            // Only the word key is taken, so ">=" is written as GE. "<>" has no word key, so op
            // stays null and the symbol itself is written.
            if (op == null && entry.getValue().equals(cp) && Character.isLetter(entry.getKey().charAt(0))) {
                op = entry.getKey();
            }
        }
        StringBuilder sb = new StringBuilder(filter.getProperty()).append(' ').append(op == null ? cp : op);
        if (!cp.startsWith("is")) {
            sb.append(' ').append(formatValue(filter.getValue()));
        }
        for (int i = 0; i < filter.getNests().size(); i++) {
            // Each nested filter wraps everything written so far. A filter a=1 with nests b=2
            // (AND) and then c=3 (OR) gives "((a EQ 1 AND (b EQ 2)) OR (c EQ 3))".
            sb.insert(0, '(').append(filter.getNestIsAnd().get(i) ? " AND (" : " OR (").append(format(filter.getNests().get(i))).append("))");
        }
        return sb.toString();
    }

    /**
     * Writes a value the way parseValue reads it. A collection becomes the bracketed IN list,
     * null, numbers and booleans are written bare, and everything else becomes quoted text.
     */
    private static String formatValue(Object value) {
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder("(");
            for (Object item : (Collection<?>) value) {
                // A length of 1 means only "(" is written so far, so the first item gets no comma.
                sb.append(sb.length() == 1 ? "" : ", ").append(formatValue(item));
            }
            return sb.append(')').toString();
        }
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        // A Date is written as quoted text in this pattern, and parse reads quoted text back as a
        // String. Quotes are doubled, so it's becomes 'it''s'.
        String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    private void tokenize() {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= text.length()) {
                        throw error();
                    }
                    if (text.charAt(j) == '\'') {
                        if (j + 1 < text.length() && text.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(text.charAt(j++));
                }
                tokens.add(new String[]{"s", sb.toString()});
                i = j + 1;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(new String[]{"p", String.valueOf(c)});
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                int j = i;
                while (j < text.length() && "=!<>".indexOf(text.charAt(j)) >= 0) {
                    j++;
                }
                tokens.add(new String[]{"p", text.substring(i, j)});
                i = j;
            } else {
                int j = i;
                // A word ends at whitespace, a quote, a bracket, a comma or an operator character,
                // so "id=5" is three tokens. "-" and "." stay inside a word, keeping -3, 1.5 and
                // org.number whole.
                while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "'(),=!<>".indexOf(text.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(new String[]{"w", text.substring(i, j)});
                i = j;
            }
        }
    }

    /**
     * OR has the lowest precedence, so "a EQ 1 b EQ 2 OR c EQ 3" parses as (a AND b) OR c.
     */
    private QFilter parseOr() {
        QFilter filter = parseAnd();
        while (isWord("OR")) {
            pos++;
            filter = filter.or(parseAnd());
        }
        return filter;
    }

    private QFilter parseAnd() {
        QFilter filter = parseUnary();
        // Besides an explicit AND, a term starting right here joins with AND: that is a word other
        // than AND or OR, or an opening bracket. A ")" or an OR ends the group.
        while (isWord("AND") || (pos < tokens.size() && !isWord("OR") && (isWord(null) || isPunct("(")))) {
            if (isWord("AND")) {
                pos++;
            }
            filter = filter.and(parseUnary());
        }
        return filter;
    }

    private QFilter parseUnary() {
        if (isPunct("(")) {
            pos++;
            QFilter filter = parseOr();
            expectPunct(")");
            return filter;
        }
        String field = next("w");
        // The field must be an identifier, optionally dotted, such as org.number. A number or
        // quoted text in the field position fails here.
        if (!field.matches("[A-Za-z_][\\w.]*")) {
            throw error();
        }
        String op = parseOperator();
        if (op.startsWith("is")) {
            return new QFilter(field, op, null);
        }
        // Covers IN and NOT IN. Without brackets, one value becomes a one-item list. An empty "()"
        // fails, because parseValue refuses ")".
        if (op.endsWith("in")) {
            List<Object> values = new ArrayList<>();
            if (isPunct("(")) {
                pos++;
                values.add(parseValue());
                while (isPunct(",")) {
                    pos++;
                    values.add(parseValue());
                }
                expectPunct(")");
            } else {
                values.add(parseValue());
            }
            return new QFilter(field, op, values);
        }
        Object value = parseValue();
        // Equality with null becomes a null test. "a EQ null" gives is null, and "a NE null" or "a
        // <> null" gives is not null.
        if (value == null && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
            return new QFilter(field, "=".equals(op) ? "is null" : "is not null", null);
        }
        // This also applies to NOT LIKE. The value is turned into text, so LIKE 12 becomes "%12%".
        if (op.endsWith("like") && value != null && !value.toString().contains("%")) {
            value = "%" + value + "%";
        }
        return new QFilter(field, op, value);
    }

    /**
     * Reads one operator that may span several tokens (IS NOT NULL, NOT IN). Quoted text is never
     * an operator, and symbols pass through toUpperCase unchanged.
     */
    private String parseOperator() {
        String[] token = pos < tokens.size() ? tokens.get(pos++) : null;
        if (token == null || "s".equals(token[0])) {
            throw error();
        }
        String word = token[1].toUpperCase();
        if ("IS".equals(word)) {
            boolean not = isWord("NOT");
            if (not) {
                pos++;
            }
            if (!isWord("NULL")) {
                throw error();
            }
            pos++;
            return not ? "is not null" : "is null";
        }
        if ("NOT".equals(word)) {
            // NOT must be followed by a word operator that maps to like or in. Anything else, a
            // symbol included, fails.
            String negated = OPERATORS.get(next("w").toUpperCase());
            if (!"like".equals(negated) && !"in".equals(negated)) {
                throw error();
            }
            return "not " + negated;
        }
        String op = OPERATORS.get(word);
        if (op == null) {
            throw error();
        }
        return op;
    }

    private Object parseValue() {
        String[] token = pos < tokens.size() ? tokens.get(pos++) : null;
        // Punctuation is never a value. Quoted text stays text even when it reads 'null' or '5'.
        if (token == null || "p".equals(token[0])) {
            throw error();
        }
        String value = token[1];
        if ("s".equals(token[0])) {
            return value;
        }
        if ("null".equalsIgnoreCase(value)) {
            return null;
        }
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value.toLowerCase());
        }
        // Up to 18 digits always fits in a long, whose range has 19 digits, so these become Long.
        // Longer integers and decimals such as 3.25 become BigDecimal.
        if (value.matches("-?\\d{1,18}")) {
            return Long.valueOf(value);
        }
        if (value.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(value);
        }
        // Anything else is kept as text, for example "1.", "+5" or a bare name.
        return value;
    }

    /** True when the next token is this word (any case); with null, any word that is not AND or OR. */
    private boolean isWord(String word) {
        if (pos >= tokens.size() || !"w".equals(tokens.get(pos)[0])) {
            return false;
        }
        String w = tokens.get(pos)[1];
        return word == null ? !"AND".equalsIgnoreCase(w) && !"OR".equalsIgnoreCase(w) : word.equalsIgnoreCase(w);
    }

    private boolean isPunct(String punct) {
        // Only punctuation tokens match, so a quoted '(' is not a bracket.
        return pos < tokens.size() && "p".equals(tokens.get(pos)[0]) && punct.equals(tokens.get(pos)[1]);
    }

    private void expectPunct(String punct) {
        if (!isPunct(punct)) {
            throw error();
        }
        pos++;
    }

    private String next(String kind) {
        if (pos >= tokens.size() || !kind.equals(tokens.get(pos)[0])) {
            throw error();
        }
        return tokens.get(pos++)[1];
    }

    /**
     * Every syntax error gives this same exception, whose localized message quotes the whole
     * filter text rather than the failing token.
     */
    private RestApiException error() {
        return new RestApiException(String.format(ResManager.loadKDString("过滤条件格式不正确：%s", "RestFilterParser_0",
                RestApiServiceUtil.PROJECT), text));
    }
}
