/*
 * Lists the rewrite kinds as bare constants with no data or behaviour; ExpandAsterisk,
 * ResolveObjectNames, FixUniqueAlias and UniqueAlias each have a rule class, and two alias rules
 * take their kind as an argument.
 */
package LanveRen;

/**
 * The rewrites NormalizationPipeline can apply, one per option of NormalizationOptions.
 */
public enum RuleKind
{
	ImplicitCommaJoin, ImplicitNaturalJoin, ImplicitCrossJoin, ImplicitInnerJoin, ConcatFlatten, OperationExpression,
	AnonymousAlias, ExpandAsterisk, AppendNestedQueryTableName, RightJoin, NestedJoin, EquiInnerJoin,
	RemoveDistinctIfColumnUnique, StrExprOrderBy, CriteriaWithSubQuery, SemiAntiJoinEXISTS, SemiAntiJoinIN, FormulaAlias,
	/**
	 * Those alias rules loop only when given an InOrderBy kind, so either GroupBy kind leaves the
	 * sort list unchanged.
	 */
	TableExprWithQuery, ConstantColumn, Distinct, ReplaceAliasInGroupBy, ReplaceAliasInOrderBy, ReplaceByAliasInGroupBy,
	ReplaceByAliasInOrderBy, Count_Distinct, CriteriaInJoin, PredictTrue, CriteriaWithNot, Criteria, MinimizeCriteria,
	WrapSubExpr, FixUniqueAlias, UniqueAlias, FunctionSubstitute, CoreFunctionSubstitute, ResolveTableAlias, DummyTable,
	ResolveObjectNames, AnnotateTableName, EmptyGroupBy, FullOuterJoin, ReplaceAliasInProjection,
	ReplaceOrLogicalOperatorWithInClause
}
