/*
 * Runs SQL text through the parser and the normalization pipeline and compares the rewritten SQL,
 * either one rule kind at a time or with the driver's preset pipeline. Column lists come only from
 * the leads lookup, and rules record problems such as unknown tables or columns in the shared
 * errors list instead of throwing.
 */
package LanveRen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class NormalizationTest {

	private final List<Exception> errors = new ArrayList<>();
	/**
	 * Resolves Leads in any case to its four columns and every other table to null, which the
	 * rules treat as a table whose columns are unknown.
	 */
	private final VisitContext leads = new VisitContext(t -> t.equalsIgnoreCase("Leads") ? List.of("Id", "First_Name", "Last_Name", "Email") : null);

	private String normalize(String sql, RuleKind... kinds) throws CrmException {
		ExtendedCriteria query = QueryParser.parse(sql).getStatement();
		new NormalizationPipeline(new NormalizationOptions(kinds), leads, errors).normalize(query);
		return query.toString();
	}

	@Test
	void driverPipelineExpandsStarSortsByColumnAndPushesNotDown() throws Exception {
		NormalizationPipeline driver = NormalizationPipeline.forDriver(leads, errors);
		ExtendedCriteria q = QueryParser.parse("SELECT Last_Name AS ln, * FROM Leads WHERE NOT (Email IS NULL OR Id IN (1, 2))"
				+ " AND NOT Email LIKE '%x' ORDER BY ln DESC LIMIT 5").getStatement();
		driver.normalize(q);
		// NOT (A OR B) became NOT A AND NOT B with each part flipped to its opposite test, the
		// star was expanded in column order, and the ORDER BY alias ln became Last_Name; NOT ...
		// LIKE is left as written.
		assertEquals("SELECT Last_Name AS ln, Id, First_Name, Last_Name, Email FROM Leads WHERE Email IS NOT NULL"
				+ " AND Id NOT IN (1, 2) AND NOT Email LIKE '%x' ORDER BY Last_Name DESC LIMIT 5", q.toString());

		// A second query through the same pipeline runs each of its three rules once.
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// stdout and the debug flag are process-wide, so both are restored in finally before any
		// assertion can fail.
		System.setOut(new PrintStream(trace));
		DebugLog.enabled = true;
		try {
			driver.normalize(QueryParser.parse("SELECT * FROM Leads").getStatement());
		} finally {
			System.setOut(out);
			DebugLog.enabled = false;
		}
		assertEquals(3, trace.toString().split("After <").length - 1);
		assertTrue(errors.isEmpty());
	}

	@Test
	void starOfATableWithUnknownColumnsStaysAndIsReported() throws Exception {
		assertEquals("SELECT * FROM Deals", normalize("SELECT * FROM Deals", RuleKind.ExpandAsterisk));
		assertEquals(1, errors.size());
	}

	@Test
	void notGoesDownByDeMorganAndOpposites() throws Exception {
		// Traced: NOT (NOT a AND b AND NOT NOT c) becomes a OR NOT b OR NOT c; NOT Id < 5 turns
		// into Id >= 5, and the double NOT on Email cancels before the outer one makes it !=.
		assertEquals("SELECT Id FROM Leads WHERE Id = 1 OR Id >= 5 OR Email != 'a'",
				normalize("SELECT Id FROM Leads WHERE NOT (NOT Id = 1 AND Id < 5 AND NOT NOT Email = 'a')", RuleKind.CriteriaWithNot));
	}

	@Test
	void nullTestPairsAlwaysHold() throws Exception {
		// The IS NULL and IS NOT NULL tests on Email match despite their different case, so the OR
		// is always true and the whole WHERE goes; inside an AND such a true group is just
		// dropped.
		assertEquals("SELECT Id FROM Leads", normalize("SELECT Id FROM Leads WHERE Email IS NULL OR Id = 1 OR email IS NOT NULL", RuleKind.PredictTrue));
		assertEquals("SELECT Id FROM Leads WHERE Id = 1",
				normalize("SELECT Id FROM Leads WHERE Id = 1 AND (Email IS NOT NULL OR Email IS NULL)", RuleKind.PredictTrue));
	}

	@Test
	void singleValueInIsAComparison() throws Exception {
		assertEquals("SELECT Id FROM Leads WHERE Id = 5 AND Email != 'a'",
				normalize("SELECT Id FROM Leads WHERE Id IN (5) AND Email NOT IN ('a')", RuleKind.Criteria));
	}

	@Test
	void repeatedAndAbsorbedOperandsGo() throws Exception {
		// Id = 1 absorbs (Id = 1 OR Email = 'a'), the inner AND is flattened, and its repeated Id
		// = 1 is removed.
		assertEquals("SELECT Id FROM Leads WHERE Id = 1 AND Last_Name = 'b'", normalize(
				"SELECT Id FROM Leads WHERE Id = 1 AND (Id = 1 OR Email = 'a') AND (Last_Name = 'b' AND Id = 1)", RuleKind.MinimizeCriteria));
	}

	@Test
	void equalitiesOfOneColumnInAnOrBecomeIn() throws Exception {
		// id = 2 joins Id despite its case, the existing IN values are merged, and the list takes
		// the place of the first equality.
		assertEquals("SELECT Id FROM Leads WHERE Id IN (1, 2, 3, 4) OR Email = 'a'", normalize(
				"SELECT Id FROM Leads WHERE Id = 1 OR Email = 'a' OR id = 2 OR Id IN (3, 4)", RuleKind.ReplaceOrLogicalOperatorWithInClause));
	}

	@Test
	void outputNamesAreMadeUnique() throws Exception {
		// Only clashing names are renamed, with a counter that keeps rising along the list, so id
		// gets id1 and the alias Id gets Id2; UniqueAlias instead aliases every item, the first
		// too.
		assertEquals("SELECT Id, id AS id1, Email AS Id2 FROM Leads", normalize("SELECT Id, id, Email AS Id FROM Leads", RuleKind.FixUniqueAlias));
		assertEquals("SELECT Id AS Id, Id AS Id1 FROM Leads", normalize("SELECT Id, Id FROM Leads", RuleKind.UniqueAlias));
	}

	@Test
	void orderByAliasAndColumnSwapBothWays() throws Exception {
		String sql = "SELECT Last_Name AS ln, Email FROM Leads ORDER BY ln, Email";
		assertEquals("SELECT Last_Name AS ln, Email FROM Leads ORDER BY Last_Name, Email", normalize(sql, RuleKind.ReplaceAliasInOrderBy));
		assertEquals("SELECT Last_Name AS ln FROM Leads ORDER BY ln DESC",
				normalize("SELECT Last_Name AS ln FROM Leads ORDER BY last_name DESC", RuleKind.ReplaceByAliasInOrderBy));
		assertEquals(sql, normalize(sql, RuleKind.ReplaceAliasInGroupBy, RuleKind.ReplaceByAliasInGroupBy));
	}

	@Test
	void namesTakeTheTablesCaseAndUnknownColumnsAreReported() throws Exception {
		assertEquals("SELECT First_Name AS f FROM Leads WHERE Email = 'a' ORDER BY f, Id",
				normalize("SELECT first_name AS f FROM Leads WHERE EMAIL = 'a' ORDER BY f, id", RuleKind.ResolveObjectNames));
		assertTrue(errors.isEmpty());
		normalize("SELECT Id FROM Leads WHERE Phone = '1'", RuleKind.ResolveObjectNames);
		assertEquals(1, errors.size());
	}

	@Test
	void rulesWhoseConstructTheModelLacksLeaveTheQuery() throws Exception {
		String sql = "SELECT Id, Email AS e FROM Leads WHERE Id = 1 OR NOT Email LIKE 'a%' ORDER BY e DESC LIMIT 5 OFFSET 2";
		// Every rule kind except these eleven; none of them may change a query like this one.
		EnumSet<RuleKind> none = EnumSet.complementOf(EnumSet.of(RuleKind.ExpandAsterisk, RuleKind.ResolveObjectNames, RuleKind.FixUniqueAlias,
				RuleKind.UniqueAlias, RuleKind.ReplaceAliasInOrderBy, RuleKind.ReplaceByAliasInOrderBy, RuleKind.PredictTrue,
				RuleKind.CriteriaWithNot, RuleKind.Criteria, RuleKind.MinimizeCriteria, RuleKind.ReplaceOrLogicalOperatorWithInClause));
		assertEquals(sql, normalize(sql, none.toArray(new RuleKind[0])));
		assertTrue(errors.isEmpty());
	}
}
