/*
 * Builds rsb:case matchers from parsed script markup and checks how they match values, which
 * markup they reject, how they run their child elements and record errors, plus RSS item rendering
 * and in-place XML node edits.
 */
package LanveRen;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScriptPiecesTest {

	private static ValueMatcher caseOf(String attrs) throws Exception {
		return new ValueMatcher(ScriptElement.parse("<rsb:select><rsb:case " + attrs + "/></rsb:select>").getChildren().get(0));
	}

	@Test
	void caseMatchesExactGlobRegexAndVariables() throws Exception {
		ServiceRegistry reg = new ServiceRegistry();
		reg.setVariable("module", "Lead");
		// With no match attribute the plain value matches the same text; exact is case-sensitive,
		// so leads fails.
		assertTrue(caseOf("value=\"Leads\"").matches("Leads", reg));
		assertFalse(caseOf("match=\"exact\" value=\"Leads\"").matches("leads", reg));
		ValueMatcher glob = caseOf("match=\"glob\" value=\"Le?d*\"");
		assertTrue(glob.matches("Leads", reg));
		assertFalse(glob.matches("Deals", reg));
		// A regex only has to be found, not cover the whole value: Leads ends in ads, while Lead
		// has no character after ad.
		ValueMatcher regex = caseOf("match=\"regex\" value=\"ad.$\"");
		assertTrue(regex.matches("Leads", reg));
		assertFalse(regex.matches("Lead", reg));
		// [module] is replaced by the registry variable before matching, giving ^Leads$, so the
		// brackets are not read as a character class.
		assertTrue(caseOf("match=\"regex\" value=\"^[module]s$\"").matches("Leads", reg));
		assertEquals("rsb:case", glob.getDisplayName());
	}

	@Test
	void caseRejectsBadElements() throws Exception {
		assertEquals("Attribute value must be specified.", assertThrows(ScriptSyntaxException.class, () -> caseOf("match=\"glob\"")).getMessage());
		assertEquals("The attribute match can only take the values exact, glob and regex.",
				assertThrows(ScriptSyntaxException.class, () -> caseOf("value=\"a\" match=\"like\"")).getMessage());
		assertEquals("Unknown attribute when.", assertThrows(ScriptSyntaxException.class, () -> caseOf("value=\"a\" when=\"b\"")).getMessage());
		ScriptElement misplaced = ScriptElement.parse("<rsb:script><rsb:case value=\"a\"/></rsb:script>").getChildren().get(0);
		assertEquals("rsb:case cannot be within rsb:script.", assertThrows(ScriptSyntaxException.class, () -> new ValueMatcher(misplaced)).getMessage());
		assertThrows(ScriptSyntaxException.class, () -> new ValueMatcher(new ScriptElement("rsb:case", null)));
		assertEquals("x", new TemplateValue("x", null).evaluate(null));
		// Plain text evaluates to itself, but a bracketed reference with a null registry to
		// resolve it throws.
		assertThrows(CrmException.class, () -> new TemplateValue("[x]", null).evaluate(null));
	}

	@Test
	void caseRunsItsChildrenAndReportsWhatTheyThrow() throws Exception {
		ScriptElement sel = ScriptElement.parse("<rsb:select><rsb:case value=\"a\"><rsb:set/><rsb:break/></rsb:case></rsb:select>");
		ScriptElement elem = sel.getChildren().get(0);
		ValueMatcher matcher = new ValueMatcher(elem);
		ServiceRegistry reg = new ServiceRegistry();
		elem.getChildren().get(0).handler = (ScriptHandler) r -> r.setVariable("ran", "yes");
		matcher.run(reg);
		assertEquals("yes", reg.getVariable("ran"));
		ScriptElement brk = elem.getChildren().get(1);
		brk.handler = (ScriptHandler) r -> { throw new BreakStatementException(brk); };
		assertThrows(BreakStatementException.class, () -> matcher.run(reg));
		// Before the exception leaves run, its message, prefixed with the element path in
		// brackets, is stored in the _error variable.
		assertEquals("[rsb:select/rsb:case] rsb:break can only be used within a enum or call", reg.getVariable("_error"));
		assertEquals("rsb:continue can only be used within a enum or call", new ContinueStatementException(brk).getMessage());
	}

	@Test
	void rssItemRendersClonesAndRerendersAfterAChange() {
		// The title and description are XML-escaped, lines end in CRLF, and the footer is inserted
		// verbatim before the closing tag.
		RssItem item = new RssItem("Q&A", "Leads <new>", "http://127.0.0.1/l");
		item.setFooter("<category>crm</category>");
		String text = "<item>\r\n<title>Q&amp;A</title>\r\n<description>Leads &lt;new&gt;</description>\r\n"
				+ "<link>http://127.0.0.1/l</link>\r\n<category>crm</category>\r\n</item>\r\n";
		assertEquals(text, item.render());
		RssItem copy = (RssItem) item.clone();
		assertEquals(text, copy.render());
		// Changing the clone's title leaves the original's rendering alone, and the clone's next
		// render shows the new title rather than an earlier text.
		copy.setTitle("Copy");
		assertEquals(text, item.render());
		assertEquals(text.replace("Q&amp;A", "Copy"), copy.render());
	}

	@Test
	void nodeEditsChangeTheDocument() {
		DocumentContext ctx = new DocumentContext("<r><a>1</a><x:p>2</x:p><x:q/><b k=\"v\">3</b><c>4</c></r>");
		XmlNodeEditor ed = new XmlNodeEditor(ctx.getDocument(), null, ctx);
		// Traced against the final text: b loses its attribute and content, every x: element goes,
		// id and the text of c become root attributes, d is added holding 5, and y:note is placed
		// after a.
		ed.replaceWith("b");
		ed.consumeAll("x:");
		ed.bindValue("id", "7");
		ed.enableAndSet("d", "5");
		ed.replaceWithAttribute("c", "code");
		ed.loadWithExtras("a", "y:note = see");
		assertEquals("<r code=\"4\" id=\"7\"><a>1</a><y:note>see</y:note><b/><d>5</d></r>", ctx.toString());
		assertTrue(ed.tryParse("x:n"));
		assertFalse(ed.tryParse("x:1"));
		assertThrows(CryptoException.class, () -> ed.replaceContent("two words"));
		ed.replaceContent("z");
		assertEquals("<r code=\"4\" id=\"7\"><z/></r>", ctx.toString());
	}
}
