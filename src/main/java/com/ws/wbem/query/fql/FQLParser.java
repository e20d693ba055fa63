/*
 * Turns a DMTF:FQL text into one predicate over CIM instances and tests instances with it. The
 * constructor splits the text into tokens, then a recursive descent over the shared cursor
 * mPosition builds the predicate: parseOr calls parseAnd, which calls parseNot, which handles NOT,
 * parentheses and a single comparison of two operands. Property operands are read from the
 * instance only at evaluation, so one parser can test many instances. Parsers come only from
 * getFQLParser, which checks the language first and returns null when there is nothing to filter.
 */
package com.ws.wbem.query.fql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;

/**
 * A DMTF:FQL filter query (DSP0212), evaluated on instances: comparisons with =, <>, <, <=, >, >= and LIKE (% any
 * characters, _ one) of properties, named without case, and string, integer, boolean and NULL literals, joined by
 * AND, OR, NOT and parentheses. Numbers compare by value, other values as text; a comparison with NULL holds only
 * for = and <>.
 */
public class FQLParser {

	public static final String LANGUAGE = "DMTF:FQL";

	/**
	 * One token per match after optional leading blanks: a quoted string with '' standing for a
	 * quote, an operator or parenthesis, a signed integer, or a word (property, keyword, LIKE,
	 * TRUE, NULL), which may contain dots.
	 */
	private static final Pattern TOKEN = Pattern
	    .compile("\\s*(?:('(?:[^']|'')*')|(<>|<=|>=|[=<>()])|([-+]?\\d+)|([A-Za-z_][\\w.]*))");

	private final String mQuery;

	private final List<String> mTokens = new ArrayList<String>();

	private int mPosition;

	/**
	 * Built once by the constructor; evaluate only applies it.
	 */
	private final Predicate<CIMInstance> mCondition;

	private FQLParser(String query) throws WBEMException {
		mQuery = query;
		Matcher matcher = TOKEN.matcher(query);
		int position = 0;
		// The blank check lets trailing whitespace end the query without producing a token.
		while (position < query.length() && !query.substring(position).isBlank()) {
			// A match found further on means text the grammar cannot read: in "a != 1" the next
			// match is "=" at 3, so this reports unexpected text at 1.
			if (!matcher.find(position) || matcher.start() != position) {
				throw invalid("unexpected text at " + position);
			}
			mTokens.add(matcher.group().trim());
			position = matcher.end();
		}
		// Tokens left after a complete condition, such as the b of "a = 1 b", make the query
		// invalid.
		mCondition = parseOr();
		if (mPosition < mTokens.size()) {
			throw invalid("unexpected " + mTokens.get(mPosition));
		}
	}

	/**
	 * @return the parser of the query, or null when there is no query.
	 * @throws WBEMException CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED for another language, CIM_ERR_INVALID_PARAMETER for a
	 *             query without language, CIM_ERR_INVALID_QUERY for a malformed query.
	 */
	public static FQLParser getFQLParser(String query, String queryLanguage, CIMObjectPath path,
	    WBEMOperation operation) throws WBEMException {
		// The language is checked even when there is no query, ignoring case; a null language
		// passes this step.
		if (queryLanguage != null && !LANGUAGE.equalsIgnoreCase(queryLanguage)) {
			throw new WBEMException(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, operation + " of " + path
			    + ": the filter query language " + queryLanguage + " is not supported");
		}
		// Null means no filtering; BaseInstanceProvider.execQuery then keeps every instance.
		if (query == null || query.isBlank()) {
			return null;
		}
		if (queryLanguage == null) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, operation + " of " + path
			    + ": a filter query needs its query language");
		}
		return new FQLParser(query);
	}

	public boolean evaluate(CIMInstance instance) {
		return mCondition.test(instance);
	}

	private Predicate<CIMInstance> parseOr() throws WBEMException {
		Predicate<CIMInstance> condition = parseAnd();
		while (accept("OR")) {
			// OR binds loosest, so "a = 1 OR b = 2 AND c = 3" reads as a = 1 OR (b = 2 AND c = 3).
			condition = condition.or(parseAnd());
		}
		return condition;
	}

	private Predicate<CIMInstance> parseAnd() throws WBEMException {
		Predicate<CIMInstance> condition = parseNot();
		while (accept("AND")) {
			condition = condition.and(parseNot());
		}
		return condition;
	}

	private Predicate<CIMInstance> parseNot() throws WBEMException {
		if (accept("NOT")) {
			// NOT covers only the next NOT, parenthesis or single comparison: "NOT a = 1 AND b =
			// 2" negates just a = 1.
			return parseNot().negate();
		}
		if (accept("(")) {
			Predicate<CIMInstance> condition = parseOr();
			expect(")");
			return condition;
		}
		Function<CIMInstance, Object> left = parseOperand();
		// Uppercased so like and LIKE both work; any other token here, such as AND in "a AND b",
		// is refused below.
		String operator = next().toUpperCase();
		Function<CIMInstance, Object> right = parseOperand();
		switch (operator) {
		case "LIKE":
			return instance -> like(left.apply(instance), right.apply(instance));
		case "=":
		case "<>":
		case "<":
		case "<=":
		case ">":
		case ">=":
			return instance -> compare(left.apply(instance), operator, right.apply(instance));
		default:
			throw invalid("unknown operator " + operator);
		}
	}

	private Function<CIMInstance, Object> parseOperand() throws WBEMException {
		String token = next();
		Object value;
		if (token.startsWith("'")) {
			// Drops the outer quotes and turns each doubled quote into one: 'it''s' gives it's.
			value = token.substring(1, token.length() - 1).replace("''", "'");
		} else if (token.matches("[-+]?\\d+")) {
			value = new BigDecimal(token);
		} else if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE")) {
			value = Boolean.valueOf(token);
		} else if (token.equalsIgnoreCase("NULL")) {
			value = null;
		} else if (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_') {
			// The property is looked up by name on each instance at evaluation time, not at parse
			// time.
			return instance -> instance.getPropertyValue(token);
		} else {
			throw invalid("unexpected " + token);
		}
		return instance -> value;
	}

	private static boolean compare(Object left, String operator, Object right) {
		// With a null side only = and <> can hold: NULL = NULL is true, a value <> NULL is true,
		// and every ordering is false.
		if (left == null || right == null) {
			boolean equal = (left == right);
			return operator.equals("=") ? equal : operator.equals("<>") && !equal;
		}
		int order;
		if (left instanceof Number && right instanceof Number) {
			// Two Numbers compare by value through their text, so 10 > 9; a number against a
			// string property compares as text, where "10" < "9".
			order = new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
		} else {
			order = left.toString().compareTo(right.toString());
		}
		switch (operator) {
		case "=":
			return order == 0;
		case "<>":
			return order != 0;
		case "<":
			return order < 0;
		case "<=":
			return order <= 0;
		case ">":
			return order > 0;
		default:
			// Reached only for >=, the last operator parseNot lets through.
			return order >= 0;
		}
	}

	private static boolean like(Object value, Object pattern) {
		// A null on either side never matches.
		if (value == null || pattern == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toString().toCharArray()) {
			// % becomes .*, _ becomes ., and other characters are quoted literally; 'ab%' matches
			// "abc", matches() needs the whole value, and DOTALL lets % span line breaks.
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
	}

	private boolean accept(String token) {
		// Case is ignored, so a property named or, and or not is taken as the keyword.
		if (mPosition < mTokens.size() && mTokens.get(mPosition).equalsIgnoreCase(token)) {
			mPosition++;
			return true;
		}
		return false;
	}

	private void expect(String token) throws WBEMException {
		if (!accept(token)) {
			throw invalid("expected " + token);
		}
	}

	private String next() throws WBEMException {
		if (mPosition >= mTokens.size()) {
			// Running out of tokens where an operand or operator is due, as in "a =", gives this
			// error.
			throw invalid("unexpected end");
		}
		return mTokens.get(mPosition++);
	}

	private WBEMException invalid(String reason) {
		// The message carries both the reason and the whole query text.
		return new WBEMException(WBEMException.CIM_ERR_INVALID_QUERY, "Invalid DMTF:FQL query (" + reason + "): "
		    + mQuery);
	}
}
