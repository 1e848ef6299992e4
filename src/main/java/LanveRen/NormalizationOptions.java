/*
 * Records which rewrite kinds are switched on and answers one boolean question per kind by testing
 * membership in that set. The set is filled only by the constructor and has no other writer, so
 * each answer stays fixed for the object's life. Any kind not passed reads as off, and passing no
 * kinds turns every rewrite off.
 */
package LanveRen;

import java.util.EnumSet;

/**
 * Which rewrites a NormalizationPipeline applies: the kinds given are on, all others off.
 */
public class NormalizationOptions
{
	/**
	 * EnumSet keeps each kind at most once, so a kind passed twice counts the same as once.
	 */
	private final EnumSet<RuleKind> enabled = EnumSet.noneOf(RuleKind.class);

	/**
	 * A null element in kinds makes EnumSet.add throw a NullPointerException; a null array fails
	 * in the loop itself.
	 */
	public NormalizationOptions(RuleKind... kinds) {
		for (RuleKind kind : kinds) enabled.add(kind);
	}

	/**
	 * Every getter below goes through this one membership test, naming only its own kind.
	 */
	private boolean on(RuleKind kind) {
		return enabled.contains(kind);
	}

	/**
	 * For example, new NormalizationOptions(RuleKind.ImplicitCommaJoin, RuleKind.Distinct) answers
	 * true here and from isDistinct, and false from every other getter.
	 */
	public boolean isImplicitCommaJoin() { return on(RuleKind.ImplicitCommaJoin); }
	public boolean isImplicitNaturalJoin() { return on(RuleKind.ImplicitNaturalJoin); }
	public boolean isImplicitCrossJoin() { return on(RuleKind.ImplicitCrossJoin); }
	public boolean isImplicitInnerJoin() { return on(RuleKind.ImplicitInnerJoin); }
	public boolean isConcatFlatten() { return on(RuleKind.ConcatFlatten); }
	public boolean isOperationExpression() { return on(RuleKind.OperationExpression); }
	public boolean isAnonymousAlias() { return on(RuleKind.AnonymousAlias); }
	public boolean isExpandAsterisk() { return on(RuleKind.ExpandAsterisk); }
	public boolean isAppendNestedQueryTableName() { return on(RuleKind.AppendNestedQueryTableName); }
	public boolean isRightJoin() { return on(RuleKind.RightJoin); }
	public boolean isNestedJoin() { return on(RuleKind.NestedJoin); }
	public boolean isEquiInnerJoin() { return on(RuleKind.EquiInnerJoin); }
	public boolean isRemoveDistinctIfColumnUnique() { return on(RuleKind.RemoveDistinctIfColumnUnique); }
	public boolean isStrExprOrderBy() { return on(RuleKind.StrExprOrderBy); }
	public boolean isCriteriaWithSubQuery() { return on(RuleKind.CriteriaWithSubQuery); }
	/**
	 * The getter names differ in case from their kinds here and on the next line:
	 * SemiAntiJoinEXISTS and SemiAntiJoinIN.
	 */
	public boolean isSemiAntiJoinExists() { return on(RuleKind.SemiAntiJoinEXISTS); }
	public boolean isSemiAntiJoinIn() { return on(RuleKind.SemiAntiJoinIN); }
	public boolean isFormulaAlias() { return on(RuleKind.FormulaAlias); }
	public boolean isTableExprWithQuery() { return on(RuleKind.TableExprWithQuery); }
	public boolean isConstantColumn() { return on(RuleKind.ConstantColumn); }
	public boolean isDistinct() { return on(RuleKind.Distinct); }
	public boolean isReplaceAliasInGroupBy() { return on(RuleKind.ReplaceAliasInGroupBy); }
	public boolean isReplaceAliasInOrderBy() { return on(RuleKind.ReplaceAliasInOrderBy); }
	public boolean isReplaceByAliasInGroupBy() { return on(RuleKind.ReplaceByAliasInGroupBy); }
	public boolean isReplaceByAliasInOrderBy() { return on(RuleKind.ReplaceByAliasInOrderBy); }
	/**
	 * This getter reads the kind spelled Count_Distinct, with an underscore its name lacks.
	 */
	public boolean isCountDistinct() { return on(RuleKind.Count_Distinct); }
	public boolean isCriteriaInJoin() { return on(RuleKind.CriteriaInJoin); }
	public boolean isPredictTrue() { return on(RuleKind.PredictTrue); }
	public boolean isCriteriaWithNot() { return on(RuleKind.CriteriaWithNot); }
	/**
	 * This tests only the kind named Criteria, which is separate from the other kinds whose names
	 * start with Criteria, such as CriteriaWithNot.
	 */
	public boolean isCriteria() { return on(RuleKind.Criteria); }
	public boolean isMinimizeCriteria() { return on(RuleKind.MinimizeCriteria); }
	public boolean isWrapSubExpr() { return on(RuleKind.WrapSubExpr); }
	public boolean isFixUniqueAlias() { return on(RuleKind.FixUniqueAlias); }
	public boolean isUniqueAlias() { return on(RuleKind.UniqueAlias); }
	public boolean isFunctionSubstitute() { return on(RuleKind.FunctionSubstitute); }
	public boolean isCoreFunctionSubstitute() { return on(RuleKind.CoreFunctionSubstitute); }
	public boolean isResolveTableAlias() { return on(RuleKind.ResolveTableAlias); }
	public boolean isDummyTable() { return on(RuleKind.DummyTable); }
	public boolean isResolveObjectNames() { return on(RuleKind.ResolveObjectNames); }
	public boolean isAnnotateTableName() { return on(RuleKind.AnnotateTableName); }
	public boolean isEmptyGroupBy() { return on(RuleKind.EmptyGroupBy); }
	public boolean isFullOuterJoin() { return on(RuleKind.FullOuterJoin); }
	public boolean isReplaceAliasInProjection() { return on(RuleKind.ReplaceAliasInProjection); }
	public boolean isReplaceOrLogicalOperatorWithInClause() { return on(RuleKind.ReplaceOrLogicalOperatorWithInClause); }
}
