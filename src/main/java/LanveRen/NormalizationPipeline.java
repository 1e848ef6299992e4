/*
 * Turns a set of option flags into an ordered list of rewrite rules and runs them on one query
 * criteria object. The list is built on first use by normalize and reused by later calls. Each
 * rule is given the constructor's exception list, and all but the dummy-table rule also get its
 * visit context. The order in which rules run is fixed by addRules, not by the order in which
 * options were named, and each rule works on the output of the ones before it.
 */
package LanveRen;

import java.util.ArrayList;
import java.util.List;

final class NormalizationPipeline {

	/**
	 * Stays empty until the first normalize call, which fills it through addRules.
	 */
	private ArrayList<NormalizationRule> rules = new ArrayList<NormalizationRule>();
	private final NormalizationOptions options;

	/**
	 * The same list object is handed to every rule, so problems any rule records end up in the
	 * caller's list.
	 */
	private final List<Exception> exceptions;
	private final VisitContext context;

	public NormalizationPipeline(NormalizationOptions options, VisitContext context, List<Exception> exceptions) {
		this.options = options;
		this.exceptions = exceptions;
		this.context = context;
	}

	/**
	 * The pipeline of the driver's statement path: * becomes the table's columns (from the
	 * context), an ORDER BY alias becomes its column, and NOT goes down to the comparisons, so
	 * that only LIKE keeps one. Problems go into exceptions.
	 */
	static NormalizationPipeline forDriver(VisitContext context, List<Exception> exceptions) {
		// With these three options set, addRules adds their rules in its own order:
		// ExpandAsterisk, then ReplaceAliasInOrderBy, then CriteriaWithNot.
		return new NormalizationPipeline(new NormalizationOptions(RuleKind.ExpandAsterisk, RuleKind.ReplaceAliasInOrderBy,
				RuleKind.CriteriaWithNot), context, exceptions);
	}

	/**
	 * Builds the rule list from the options on the first call, then applies each rule in turn to
	 * the same criteria, so each rule sees the previous rule's changes. With debug logging on, the
	 * criteria is printed before any rule and again after each one.
	 */
	public void normalize(QueryCriteria queryCriteria) {
		// If the options enable no rule, the list stays empty, so addRules runs again on every
		// call. In that case normalize only prints when debug logging is on.
		if (rules.isEmpty())
			addRules(options);

		if (DebugLog.enabled) {
			System.out.println("***** Entering normalization *****");
			System.out.println(queryCriteria.toString());
		}

		for (NormalizationRule rule : rules) {
			rule.apply(queryCriteria);
			if (DebugLog.enabled) {
				System.out.println("*****After <" + rule.name() + "> *****");
				System.out.println(queryCriteria.toString());
			}
		}
	}

	private void addRules(NormalizationOptions opts) {
		// At most one implicit-join rule is added. The first enabled option in the order comma,
		// natural, cross, inner wins, and the others are ignored.
		if (opts.isImplicitCommaJoin())
			addRule(RuleKind.ImplicitCommaJoin);

		else if (opts.isImplicitNaturalJoin())
			addRule(RuleKind.ImplicitNaturalJoin);

		else if (opts.isImplicitCrossJoin())
			addRule(RuleKind.ImplicitCrossJoin);

		else if (opts.isImplicitInnerJoin())
			addRule(RuleKind.ImplicitInnerJoin);

		if (opts.isConcatFlatten())
			addRule(RuleKind.ConcatFlatten);

		if (opts.isOperationExpression())
			addRule(RuleKind.OperationExpression);

		if (opts.isAnonymousAlias())
			addRule(RuleKind.AnonymousAlias);

		// Asterisk expansion runs before the alias and criteria rules further down, so those rules
		// see the expanded column list.
		if (opts.isExpandAsterisk())
			addRule(RuleKind.ExpandAsterisk);

		if (opts.isAppendNestedQueryTableName())
			addRule(RuleKind.AppendNestedQueryTableName);

		if (opts.isRightJoin())
			addRule(RuleKind.RightJoin);

		if (opts.isNestedJoin())
			addRule(RuleKind.NestedJoin);

		if (opts.isEquiInnerJoin())
			addRule(RuleKind.EquiInnerJoin);

		if (opts.isRemoveDistinctIfColumnUnique())
			addRule(RuleKind.RemoveDistinctIfColumnUnique);

		if (opts.isStrExprOrderBy())
			addRule(RuleKind.StrExprOrderBy);

		if (opts.isCriteriaWithSubQuery())
			addRule(RuleKind.CriteriaWithSubQuery);

		if (opts.isSemiAntiJoinExists())
			addRule(RuleKind.SemiAntiJoinEXISTS);

		if (opts.isSemiAntiJoinIn())
			addRule(RuleKind.SemiAntiJoinIN);

		if (opts.isFormulaAlias())
			addRule(RuleKind.FormulaAlias);

		if (opts.isTableExprWithQuery())
			addRule(RuleKind.TableExprWithQuery);

		if (opts.isRemoveDistinctIfColumnUnique())
			addRule(RuleKind.RemoveDistinctIfColumnUnique);

		if (opts.isConstantColumn())
			addRule(RuleKind.ConstantColumn);

		if (opts.isDistinct())
			addRule(RuleKind.Distinct);

		if (opts.isReplaceAliasInGroupBy())
			addRule(RuleKind.ReplaceAliasInGroupBy);

		if (opts.isReplaceAliasInOrderBy())
			addRule(RuleKind.ReplaceAliasInOrderBy);

		if (opts.isReplaceByAliasInGroupBy())
			addRule(RuleKind.ReplaceByAliasInGroupBy);

		if (opts.isReplaceByAliasInOrderBy())
			addRule(RuleKind.ReplaceByAliasInOrderBy);

		if (opts.isCountDistinct())
			addRule(RuleKind.Count_Distinct);

		if (opts.isCriteriaInJoin())
			addRule(RuleKind.CriteriaInJoin);

		if (opts.isPredictTrue())
			addRule(RuleKind.PredictTrue);

		// CriteriaWithNot is added ahead of Criteria and MinimizeCriteria, so those two work on
		// criteria in which NOT has already been pushed down.
		if (opts.isCriteriaWithNot())
			addRule(RuleKind.CriteriaWithNot);

		if (opts.isCriteria())
			addRule(RuleKind.Criteria);

		if (opts.isMinimizeCriteria())
			addRule(RuleKind.MinimizeCriteria);

		if (opts.isWrapSubExpr())
			addRule(RuleKind.WrapSubExpr);

		if (opts.isFixUniqueAlias())
			addRule(RuleKind.FixUniqueAlias);

		if (opts.isUniqueAlias())
			addRule(RuleKind.UniqueAlias);

		if (opts.isFunctionSubstitute())
			addRule(RuleKind.FunctionSubstitute);

		if (opts.isCoreFunctionSubstitute())
			addRule(RuleKind.CoreFunctionSubstitute);

		if (opts.isResolveTableAlias())
			addRule(RuleKind.ResolveTableAlias);

		if (opts.isDummyTable())
			addRule(RuleKind.DummyTable);

		if (opts.isResolveObjectNames()) {
			addRule(RuleKind.ResolveObjectNames);
		}

		if (opts.isAnnotateTableName()) {
			addRule(RuleKind.AnnotateTableName);
		}

		if (opts.isEmptyGroupBy()) {
			addRule(RuleKind.EmptyGroupBy);
		}

		if (opts.isFullOuterJoin()) {
			addRule(RuleKind.FullOuterJoin);
		}
		if (opts.isReplaceAliasInProjection()) {
			addRule(RuleKind.ReplaceAliasInProjection);
		}
		if (opts.isReplaceOrLogicalOperatorWithInClause()) {
			addRule(RuleKind.ReplaceOrLogicalOperatorWithInClause);
		}

	}

	/**
	 * Maps one kind to a new rule object. The four implicit-join kinds share one class that is
	 * told its kind, as do the group-by and order-by alias pairs, and both kinds of function
	 * substitution.
	 */
	private void addRule(RuleKind kind) {
		switch (kind) {
		case ImplicitCommaJoin:
		case ImplicitNaturalJoin:
		case ImplicitCrossJoin:
		case ImplicitInnerJoin:
			rules.add(new ImplicitJoinRule(kind, context, exceptions));
			break;

		case TableExprWithQuery:
			rules.add(new TableExprWithQueryRule(kind, context, exceptions));
			break;

		case CriteriaWithSubQuery:
			rules.add(new CriteriaWithSubQueryRule(context, exceptions));
			break;

		case CriteriaWithNot:
			rules.add(new CriteriaWithNotRule(context, exceptions));
			break;

		case Criteria:
			rules.add(new CriteriaRule(context, exceptions));
			break;

		case ResolveTableAlias:
			rules.add(new ResolveTableAliasRule(context, exceptions));
			break;

		case FixUniqueAlias:
			rules.add(new FixUniqueAliasRule(context, exceptions));
			break;

		case UniqueAlias:
			rules.add(new UniqueAliasRule(context, exceptions));
			break;

		case CriteriaInJoin:
			rules.add(new CriteriaInJoinRule(context, exceptions));
			break;

		case OperationExpression:
			rules.add(new OperationExpressionRule(context, exceptions));
			break;

		case AppendNestedQueryTableName:
			rules.add(new AppendNestedQueryTableNameRule(context, exceptions));
			break;

		case RightJoin:
			rules.add(new RightJoinRule(context, exceptions));
			break;

		case MinimizeCriteria:
			rules.add(new MinimizeCriteriaRule(context, exceptions));
			break;

		case ConstantColumn:
			rules.add(new ConstantColumnRule(context, exceptions));
			break;

		case EmptyGroupBy:
			rules.add(new EmptyGroupByRule(context, exceptions));
			break;

		case FormulaAlias:
			rules.add(new FormulaAliasRule(context, exceptions));
			break;

		case NestedJoin:
			rules.add(new NestedJoinRule(context, exceptions));
			break;

		case Distinct:
			rules.add(new DistinctRule(context, exceptions));
			break;

		case Count_Distinct:
			rules.add(new CountDistinctRule(context, exceptions));
			break;

		case PredictTrue:
			rules.add(new PredictTrueRule(context, exceptions));
			break;

		case EquiInnerJoin:
			rules.add(new EquiInnerJoinRule(context, exceptions));
			break;

		case FullOuterJoin:
			rules.add(new FullOuterJoinRule(context, exceptions));
			break;

		case SemiAntiJoinIN:
			rules.add(new SemiAntiJoinInRule(context, exceptions));
			break;

		case SemiAntiJoinEXISTS:
			rules.add(new SemiAntiJoinExistsRule(context, exceptions));
			break;

		// Both substitution kinds use the same class and differ only in the kind and the
		// substitution set passed in.
		case FunctionSubstitute:
			rules.add(new FunctionSubstituteRule(RuleKind.FunctionSubstitute, context, exceptions,
					SubstituteSets.FUNCTIONS));
			break;

		case CoreFunctionSubstitute:
			rules.add(new FunctionSubstituteRule(RuleKind.CoreFunctionSubstitute, context, exceptions,
					SubstituteSets.CORE_FUNCTIONS));
			break;

		case RemoveDistinctIfColumnUnique:
			rules.add(new RemoveDistinctRule(context, exceptions));
			break;

		case StrExprOrderBy:
			rules.add(new StrExprOrderByRule(context, exceptions));
			break;

		case WrapSubExpr:
			rules.add(new WrapSubExprRule(context, exceptions));
			break;

		case ConcatFlatten:
			rules.add(new ConcatFlattenRule(context, exceptions));
			break;

		case ExpandAsterisk:
			rules.add(new ExpandAsteriskRule(context, exceptions));
			break;

		case AnonymousAlias:
			rules.add(new AnonymousAliasRule(context, exceptions));
			break;

		case ReplaceAliasInGroupBy:
		case ReplaceAliasInOrderBy:
			rules.add(new ReplaceAliasRule(context, exceptions, kind));
			break;

		case ReplaceByAliasInGroupBy:
		case ReplaceByAliasInOrderBy:
			rules.add(new ReplaceByAliasRule(context, exceptions, kind));
			break;

		// The one rule built without the visit context.
		case DummyTable:
			rules.add(new DummyTableRule(exceptions));
			break;

		case ResolveObjectNames:
			rules.add(new ResolveObjectNamesRule(context, exceptions));
			break;

		case AnnotateTableName:
			rules.add(new AnnotateTableNameRule(context, exceptions));
			break;

		case ReplaceAliasInProjection:
			rules.add(new ReplaceAliasInProjectionRule(context, exceptions));
			break;

		case ReplaceOrLogicalOperatorWithInClause:
			rules.add(new ReplaceOrWithInClauseRule(context, exceptions));
			break;

		// A kind without a case adds nothing. A new RuleKind therefore needs both a case here and
		// a check in addRules.
		default:
			break;
		}
	}
}
