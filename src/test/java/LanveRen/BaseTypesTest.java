/*
 * Checks small shared helpers: a case-insensitive settings bag that can hold several values per
 * key, lenient number and boolean parsing, message formatting for coded errors, and date parsing
 * and formatting with offsets.
 */
package LanveRen;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BaseTypesTest {

	@Test
	void configBagIgnoresCaseKeepsSeveralValuesAndPutReplaces() {
		ConfigBag bag = new ConfigBag();
		// Both add calls land under one key because keys ignore case, so the count is 2; put
		// replaces rather than appends, so "Url" ends with the single value "y".
		bag.add("Details_Expected", "a");
		bag.add("details_expected", "b");
		bag.put("Url", "x");
		bag.put("URL", "y");
		assertEquals(2, bag.count("DETAILS_EXPECTED"));
		assertEquals("b", bag.getAt("details_expected", 1));
		assertEquals("y", bag.get("url"));
		assertArrayEquals(new String[] { "details_expected" }, bag.findKeys("details*"));
	}

	@Test
	void toIntRejectsTextButDefaultsEmpty() throws Exception {
		assertEquals(7, StringUtils.toInt("", 7));
		assertEquals(3, StringUtils.toInt(" 3", 7));
		assertThrows(WrappedException.class, () -> StringUtils.toInt("yes", 0));
		assertTrue(StringUtils.toBoolean("YES", false));
		assertFalse(StringUtils.toBoolean("0", true));
	}

	@Test
	void errorsKeepQuotesAroundArguments() {
		// Unlike java.text.MessageFormat, where single quotes would stop {0} from being filled,
		// here the quotes stay and the argument goes inside them.
		CrmException ex = ErrorFactory.create("300", "The SQL statement '{0}' is not supported.", "MERGE");
		assertEquals("The SQL statement 'MERGE' is not supported.", ex.getMessage());
		assertEquals("300", ex.getCode());
	}

	@Test
	void datesFormatWithTheirOffset() throws Exception {
		assertEquals("2024-03-01T10:15:00+05:30",
				DateParser.parse("2024-03-01T10:15:00+05:30").formatTimestamp("yyyy-MM-dd'T'HH:mm:sszzzz", false));
		assertEquals("2024-03-01", DateParser.parse("2024-03-01 23:00:00").formatDate("yyyy-MM-dd"));
		assertThrows(CrmException.class, () -> DateParser.parse("March"));
	}
}
