package LanveRen;

import java.util.List;
import java.util.Map;

// The normalization rules whose construct the driver's query model does not hold. The model is a
// statement on one table: plain columns (or *), a WHERE of column-to-literal comparisons, ORDER BY
// columns, LIMIT and OFFSET; no joins, subqueries, DISTINCT, GROUP BY, functions or expressions.
// Each rule keeps the base apply, which finds nothing to rewrite and leaves the query as it is.

/** FROM a, b read as a comma, natural, cross or inner join, as the kind says. */
class ImplicitJoinRule extends NormalizationRule
{
	ImplicitJoinRule(RuleKind kind, VisitContext context, List<Exception> exceptions) { super(kind, context, exceptions); }
}

/** A derived table or WITH query inlined into the query that reads it. */
class TableExprWithQueryRule extends NormalizationRule
{
	TableExprWithQueryRule(RuleKind kind, VisitContext context, List<Exception> exceptions) { super(kind, context, exceptions); }
}

/** x IN (SELECT ...) or x = (SELECT ...): the subquery run first and replaced by its values. */
class CriteriaWithSubQueryRule extends NormalizationRule
{
	CriteriaWithSubQueryRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** Table-alias qualifiers replaced with the table name; the parser already drops qualifiers. */
class ResolveTableAliasRule extends NormalizationRule
{
	ResolveTableAliasRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** Single-table conditions moved between the ON and the WHERE of inner joins. */
class CriteriaInJoinRule extends NormalizationRule
{
	CriteriaInJoinRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** Operator expressions such as a + b put in a form the engine evaluates. */
class OperationExpressionRule extends NormalizationRule
{
	OperationExpressionRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** The columns of a derived table qualified with its alias. */
class AppendNestedQueryTableNameRule extends NormalizationRule
{
	AppendNestedQueryTableNameRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** A RIGHT JOIN B turned into B LEFT JOIN A. */
class RightJoinRule extends NormalizationRule
{
	RightJoinRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** Literal select items kept out of the columns asked of the source and added to each row. */
class ConstantColumnRule extends NormalizationRule
{
	ConstantColumnRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** Aggregates without GROUP BY taken as one group. */
class EmptyGroupByRule extends NormalizationRule
{
	EmptyGroupByRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** Computed select items given an alias. */
class FormulaAliasRule extends NormalizationRule
{
	FormulaAliasRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** a JOIN (b JOIN c) made a chain of joins. */
class NestedJoinRule extends NormalizationRule
{
	NestedJoinRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** SELECT DISTINCT a, b turned into GROUP BY a, b; the parser keeps no DISTINCT. */
class DistinctRule extends NormalizationRule
{
	DistinctRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** COUNT(DISTINCT x) turned into a COUNT over the distinct values. */
class CountDistinctRule extends NormalizationRule
{
	CountDistinctRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** An inner join on equalities turned into a comma join with the equalities in WHERE. */
class EquiInnerJoinRule extends NormalizationRule
{
	EquiInnerJoinRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** A FULL JOIN turned into a LEFT JOIN UNION ALL the rows only the right side has. */
class FullOuterJoinRule extends NormalizationRule
{
	FullOuterJoinRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** x [NOT] IN (SELECT ...) turned into a semi or anti join. */
class SemiAntiJoinInRule extends NormalizationRule
{
	SemiAntiJoinInRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** [NOT] EXISTS (SELECT ...) turned into a semi or anti join. */
class SemiAntiJoinExistsRule extends NormalizationRule
{
	SemiAntiJoinExistsRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** Function calls renamed by a SubstituteSets set. */
class FunctionSubstituteRule extends NormalizationRule
{
	FunctionSubstituteRule(RuleKind kind, VisitContext context, List<Exception> exceptions, Map<String, String> substitutes) { super(kind, context, exceptions); }
}

/** DISTINCT dropped when a key column is selected; the parser keeps no DISTINCT. */
class RemoveDistinctRule extends NormalizationRule
{
	RemoveDistinctRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** ORDER BY a text literal or expression read as a column, alias or position; the parser takes ORDER BY columns only. */
class StrExprOrderByRule extends NormalizationRule
{
	StrExprOrderByRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** Sub-expressions grouped explicitly; the criteria tree holds its grouping, and toString puts in the parentheses. */
class WrapSubExprRule extends NormalizationRule
{
	WrapSubExprRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** a || (b || c) turned into one CONCAT. */
class ConcatFlattenRule extends NormalizationRule
{
	ConcatFlattenRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** Computed select items without an alias given a generated one; every select item here is a column. */
class AnonymousAliasRule extends NormalizationRule
{
	AnonymousAliasRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** SELECT without FROM given a one-row table; the parser requires a table. */
class DummyTableRule extends NormalizationRule
{
	DummyTableRule(List<Exception> exceptions) { super(exceptions); }
}

/** Unqualified columns qualified with their table; with one table every column is the table's, and the driver takes bare names. */
class AnnotateTableNameRule extends NormalizationRule
{
	AnnotateTableNameRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}

/** A select item using an earlier alias given that alias's expression. */
class ReplaceAliasInProjectionRule extends NormalizationRule
{
	ReplaceAliasInProjectionRule(VisitContext context, List<Exception> exceptions) { super(context, exceptions); }
}
