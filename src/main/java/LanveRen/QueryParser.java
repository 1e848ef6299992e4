/*
 * Turns one SQL text into a ParsedQuery that pairs an SqlOperation with an ExtendedCriteria naming
 * the table or procedure. parse first tries the EXEC and GETDELETED patterns, then hands
 * everything else to JSqlParser and dispatches on the statement type. WHERE trees go through
 * toCriteria, and literals go through toValue. Identifier quotes are removed by name. Every
 * rejection is a CrmException with code "300".
 */
package LanveRen;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.*;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.*;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.*;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import net.sf.jsqlparser.statement.upsert.Upsert;

/**
 * Parses the SQL text of a statement into the driver's query types. SELECT, INSERT, UPDATE,
 * DELETE and UPSERT go through JSqlParser; "GETDELETED FROM t [WHERE ...]" is read as a SELECT of
 * t, and "EXEC[UTE] proc [@]name = value, ..." names a procedure and its inputs.
 */
public class QueryParser
{
	private static final Pattern EXEC = Pattern.compile("(?is)\\s*EXEC(?:UTE)?\\s+([\\w.]+)\\s*(.*?);?\\s*");
	/**
	 * Group 1 is an input name with an optional @ prefix, and group 2 is either a quoted string
	 * with '' escapes or the raw text up to the next comma.
	 */
	private static final Pattern EXEC_INPUT = Pattern.compile("(?s)\\s*@?([\\w#]+)\\s*=\\s*('(?:[^']|'')*'|[^,]*)\\s*(?:,|$)");
	private static final Pattern GETDELETED = Pattern.compile("(?is)\\s*GETDELETED\\s+FROM\\s+(.*)");

	/**
	 * EXEC and GETDELETED are tested before JSqlParser, which would not accept either form.
	 */
	public static ParsedQuery parse(String sql) throws CrmException {
		Matcher m = EXEC.matcher(sql);
		if (m.matches()) return parseExec(m.group(1), m.group(2));
		m = GETDELETED.matcher(sql);
		// GETDELETED reuses the SELECT path on the text after FROM, so its WHERE, ORDER BY and
		// LIMIT are handled exactly as for SELECT.
		if (m.matches()) return new ParsedQuery(SqlOperation.GETDELETED, parse("SELECT * FROM " + m.group(1)).getStatement());
		Statement st;
		try {
			// Square-bracket quoting is enabled so that identifiers such as [Account Name] parse;
			// name later strips the brackets.
			st = CCJSqlParserUtil.parse(sql, parser -> parser.withSquareBracketQuotation(true));
		} catch (JSQLParserException ex) {
			throw new CrmException("300", "Malformed SQL statement: " + sql);
		}
		if (st instanceof Select) return parseSelect((Select) st);
		if (st instanceof Insert) {
			Insert ins = (Insert) st;
			return parseValues(SqlOperation.INSERT, name(ins.getTable().getName()), ins.getColumns(), ins.getSelect());
		}
		if (st instanceof Upsert) {
			Upsert ups = (Upsert) st;
			return parseValues(SqlOperation.UPSERT, name(ups.getTable().getName()), ups.getColumns(), ups.getSelect());
		}
		if (st instanceof Update) {
			Update upd = (Update) st;
			ExtendedCriteria q = new ExtendedCriteria(name(upd.getTable().getName()));
			// Each SET group pairs columns and values by index, so "SET a = 1, b = 'x'" adds the
			// items a→1 and b→x.
			for (UpdateSet set : upd.getUpdateSets()) {
				for (int i = 0; i < set.getColumns().size(); i++) {
					q.getItems().add(new NodeItem(name(set.getColumn(i).getColumnName()), toValue(set.getValue(i)), null));
				}
			}
			q.setCriteria(toCriteria(upd.getWhere()));
			return new ParsedQuery(SqlOperation.UPDATE, q);
		}
		if (st instanceof Delete) {
			Delete del = (Delete) st;
			ExtendedCriteria q = new ExtendedCriteria(name(del.getTable().getName()));
			q.setCriteria(toCriteria(del.getWhere()));
			return new ParsedQuery(SqlOperation.DELETE, q);
		}
		throw new CrmException("300", "The SQL statement '" + sql + "' is not supported.");
	}

	/**
	 * Inputs stay strings and are not typed. Empty inputs give a procedure with no items and no
	 * error.
	 */
	private static ParsedQuery parseExec(String name, String inputs) throws CrmException {
		ExtendedCriteria q = new ExtendedCriteria(name);
		Matcher m = EXEC_INPUT.matcher(inputs);
		int end = 0;
		// A match counts only if it starts exactly where the previous one ended, so unparsable
		// text cannot be skipped over silently.
		while (end < inputs.length() && m.find(end) && m.start() == end) {
			String v = m.group(2).trim();
			// A quoted value loses its quotes and '' becomes ', so 'it''s' gives it's. A bare null
			// in any case gives null, and 12 stays the text "12".
			q.getItems().add(new NodeItem(m.group(1), new ValueNode(v.startsWith("'") ? v.substring(1, v.length() - 1).replace("''", "'")
					: v.equalsIgnoreCase("null") ? null : v, false), null));
			end = m.end();
		}
		// Text left after the last contiguous match, such as "@a = 1 junk, @b = 2", makes the
		// whole input malformed.
		if (end < inputs.trim().length()) throw new CrmException("300", "Malformed EXEC inputs: " + inputs);
		return new ParsedQuery(SqlOperation.EXEC, q);
	}

	private static ParsedQuery parseSelect(Select select) throws CrmException {
		// Joins, subqueries and set operations fail this check because their FROM item is not a
		// single Table, or the select is not a PlainSelect.
		if (!(select instanceof PlainSelect) || !(((PlainSelect) select).getFromItem() instanceof net.sf.jsqlparser.schema.Table)) {
			throw new CrmException("300", "Only SELECT from one table is supported.");
		}
		PlainSelect ps = (PlainSelect) select;
		ExtendedCriteria q = new ExtendedCriteria(name(((net.sf.jsqlparser.schema.Table) ps.getFromItem()).getName()));
		for (SelectItem<?> item : ps.getSelectItems()) {
			// * becomes a ReservedNode. A selected column keeps its alias as a ValueNode, and any
			// other expression, such as COUNT(*), is rejected.
			if (item.getExpression() instanceof AllColumns) {
				q.getItems().add(new ReservedNode());
			} else if (item.getExpression() instanceof Column) {
				q.getItems().add(new NodeItem(name(((Column) item.getExpression()).getColumnName()), null,
						item.getAlias() == null ? null : new ValueNode(item.getAlias().getName(), false)));
			} else {
				throw new CrmException("300", "Only columns can be selected: " + item);
			}
		}
		q.setCriteria(toCriteria(ps.getWhere()));
		if (ps.getOrderByElements() != null) {
			NodeList<SortItem> sorts = new NodeList<>();
			for (OrderByElement o : ps.getOrderByElements()) {
				// Each ORDER BY term becomes a sort item on its column name, ascending unless DESC
				// is given.
				sorts.add(new SortItem(name(((Column) o.getExpression()).getColumnName()), o.isAsc() ? SortOrder.Asc : SortOrder.Desc));
			}
			q.setSortItems(sorts);
		}
		if (ps.getLimit() != null) {
			// An offset written inside LIMIT is set first. A separate OFFSET clause is set last,
			// so it wins when both appear.
			if (ps.getLimit().getRowCount() != null) q.setLimit(toInt(ps.getLimit().getRowCount()));
			if (ps.getLimit().getOffset() != null) q.setOffset(toInt(ps.getLimit().getOffset()));
		}
		if (ps.getOffset() != null) q.setOffset(toInt(ps.getOffset().getOffset()));
		return new ParsedQuery(SqlOperation.SELECT, q);
	}

	/** INSERT or UPSERT: one row of VALUES, or a SELECT of a #TEMP table whose table name is kept as the value source. */
	private static ParsedQuery parseValues(SqlOperation op, String table, ExpressionList<Column> columns, Select select) throws CrmException {
		// Only a single VALUES row is read. JSqlParser can hand that row back wrapped in one
		// ParenthesedExpressionList, which the next lines unwrap.
		ExtendedCriteria q = new ExtendedCriteria(table);
		if (select instanceof Values) {
			List<?> values = ((Values) select).getExpressions();
			if (values.size() == 1 && values.get(0) instanceof ParenthesedExpressionList) values = (List<?>) values.get(0);
			// A column list is required and must match the values one for one; "INSERT INTO t
			// VALUES (1)" fails for lack of columns.
			if (columns == null || columns.size() != values.size()) throw new CrmException("300", "The columns and values of the statement do not match.");
			for (int i = 0; i < values.size(); i++) {
				q.getItems().add(new NodeItem(name(columns.get(i).getColumnName()), toValue((Expression) values.get(i)), null));
			}
			return new ParsedQuery(op, q);
		}
		// A SELECT source keeps only that select's WHERE, and the source table's name is recorded
		// as the value of the "#source" item.
		ParsedQuery source = parseSelect(select);
		q.setCriteria(source.getStatement().getCriteria());
		q.getItems().add(new NodeItem("#source", new ValueNode(source.getStatement().getTableName(), false), null));
		return new ParsedQuery(op, q);
	}

	/**
	 * Only Long literals pass, including negatives via toValue, so "LIMIT 2.5" and "LIMIT 'x'" are
	 * rejected.
	 */
	private static int toInt(Expression e) throws CrmException {
		Object v = toValue(e).getObject();
		if (!(v instanceof Long)) throw new CrmException("300", "LIMIT and OFFSET take whole numbers.");
		return ((Long) v).intValue();
	}

	/**
	 * A null WHERE gives null criteria, meaning no filter. The AND/OR tree is rebuilt node for
	 * node, so precedence already settled by the parser is kept.
	 */
	static Criteria toCriteria(Expression e) throws CrmException {
		if (e == null) return null;
		// Redundant parentheses such as ((a = 1)) are peeled recursively down to the inner
		// condition.
		if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1) {
			return toCriteria((Expression) ((ParenthesedExpressionList<?>) e).get(0));
		}
		if (e instanceof AndExpression) {
			return new CompositeCriteria(toCriteria(((AndExpression) e).getLeftExpression()), LogicalOperator.And, toCriteria(((AndExpression) e).getRightExpression()));
		}
		if (e instanceof OrExpression) {
			return new CompositeCriteria(toCriteria(((OrExpression) e).getLeftExpression()), LogicalOperator.Or, toCriteria(((OrExpression) e).getRightExpression()));
		}
		if (e instanceof NotExpression) return new NegatedCriteria(toCriteria(((NotExpression) e).getExpression()));
		if (e instanceof IsNullExpression) {
			IsNullExpression n = (IsNullExpression) e;
			return new SimpleCriteria(columnOf(n.getLeftExpression()), n.isNot() ? Operator.IS_NOT : Operator.IS);
		}
		if (e instanceof LikeExpression) {
			LikeExpression l = (LikeExpression) e;
			Criteria c = new SimpleCriteria(columnOf(l.getLeftExpression()), Operator.LIKE, toValue(l.getRightExpression()));
			// NOT LIKE becomes a NegatedCriteria around LIKE, whereas IS NOT NULL and NOT IN map
			// to their own operators.
			return l.isNot() ? new NegatedCriteria(c) : c;
		}
		if (e instanceof InExpression) {
			InExpression in = (InExpression) e;
			if (!(in.getRightExpression() instanceof ExpressionList)) throw new CrmException("300", "IN takes a list of values.");
			ExpressionList<?> list = (ExpressionList<?>) in.getRightExpression();
			ValueNode[] values = new ValueNode[list.size()];
			for (int i = 0; i < values.length; i++) values[i] = toValue((Expression) list.get(i));
			return new SimpleCriteria(columnOf(in.getLeftExpression()), in.isNot() ? Operator.NOT_IN : Operator.IN, values);
		}
		if (e instanceof ComparisonOperator) {
			ComparisonOperator c = (ComparisonOperator) e;
			Operator op;
			switch (c.getStringExpression()) {
				case "=": op = Operator.EQUAL; break;
				// Both spellings of inequality map to NOT_EQUAL, and any other comparison text is
				// rejected.
				case "<>": case "!=": op = Operator.NOT_EQUAL; break;
				case "<": op = Operator.SMALLER; break;
				case "<=": op = Operator.SMALLER_EQUAL; break;
				case ">": op = Operator.BIGGER; break;
				case ">=": op = Operator.BIGGER_EQUAL; break;
				default: throw new CrmException("300", "The operator " + c.getStringExpression() + " is not supported.");
			}
			return new SimpleCriteria(columnOf(c.getLeftExpression()), op, toValue(c.getRightExpression()));
		}
		throw new CrmException("300", "The condition " + e + " is not supported.");
	}

	/** A table or column name without its quotes: "x", [x] or `x`. */
	private static String name(String quoted) {
		// The first character must be ", ` or [ and the last must be ", ` or ], so [Account] gives
		// Account and `x` gives x. The pair is not checked to match.
		return quoted.matches("(?s)([\"`\\[]).*[\"`\\]]") ? quoted.substring(1, quoted.length() - 1) : quoted;
	}

	/**
	 * The column must be on the left side, so "5 = Amount" is rejected while "Amount = 5" passes.
	 */
	private static String columnOf(Expression e) throws CrmException {
		if (!(e instanceof Column)) throw new CrmException("300", "A condition must compare a column: " + e);
		return name(((Column) e).getColumnName());
	}

	static ValueNode toValue(Expression e) throws CrmException {
		// Doubled single quotes inside the literal are collapsed to one.
		if (e instanceof StringValue) return new ValueNode(((StringValue) e).getValue().replace("''", "'"), false);
		if (e instanceof LongValue) return new ValueNode(((LongValue) e).getValue(), false);
		if (e instanceof DoubleValue) return new ValueNode(((DoubleValue) e).getValue(), false);
		if (e instanceof NullValue) return new ValueNode(null, false);
		if (e instanceof BooleanValue) return new ValueNode(((BooleanValue) e).getValue(), false);
		// A minus sign is applied only to a numeric literal, so -5 gives the Long -5. A minus on
		// anything else, or a + sign, falls through to the error.
		if (e instanceof SignedExpression && ((SignedExpression) e).getSign() == '-') {
			Object v = toValue(((SignedExpression) e).getExpression()).getObject();
			if (v instanceof Long) return new ValueNode(-(Long) v, false);
			if (v instanceof Double) return new ValueNode(-(Double) v, false);
		}
		// Unquoted true or false can arrive from the parser as a column reference, and is turned
		// into a Boolean here.
		if (e instanceof Column && ((Column) e).getColumnName().matches("(?i)true|false")) {
			return new ValueNode(Boolean.valueOf(((Column) e).getColumnName()), false);
		}
		throw new CrmException("300", "Only literal values are supported: " + e);
	}
}
