/*
 * Checks separate parts of the SQL engine: a visitor that turns alike column items into shared
 * objects, copying of node listeners and flags, field post-processing that expands references and
 * encrypts values, expressions that wrap or combine other terms, node identity and sort-key
 * lookup, and a one-column lookup query.
 */
package LanveRen;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SqlEnginePiecesTest {

	private static ContainerNode container(String... columns) {
		ContainerNode node = new ContainerNode("Leads");
		for (String column : columns) node.getItems().add(new NodeItem(column, null, null));
		return node;
	}

	private static Term constant(String label, Object value) {
		return new Term(label) {
			@Override
			protected SortKey compute(RowContext row) {
				return new SortKey(value);
			}

			@Override
			public boolean isConstant() {
				return true;
			}
		};
	}

	private static FieldInfo field(String name, String value, String alias) {
		ConfigBag bag = new ConfigBag();
		bag.put("ColumnName", name);
		bag.put("Value", value);
		if (alias != null) bag.put("ColumnAlias", alias);
		bag.put("DataTypeName", "int");
		return new FieldInfo(bag, 0);
	}

	@Test
	void replacingVisitorSharesAlikeItemsAcrossSidesAndChildren() throws Exception {
		ContainerNode left = container("Id", "Email"), right = container("id", "Phone"), child = container("EMAIL");
		NamedTreeNode union = new NamedTreeNode(left, "ALL");
		union.setRight(right);
		CompositeNode group = new CompositeNode() {};
		group.addChild(child);
		ReplacingVisitor visitor = new ReplacingVisitor(null, new ArrayList<>());
		visitor.visit(new NamedNode(union, "u", true), null);
		visitor.visit(group, null);
		// Id and id become one shared item across the union sides while Email and Phone stay
		// apart; the later visit of a separate group still reuses left's Email for EMAIL, so
		// matches persist between visit calls on one visitor.
		assertSame(left.getItems().get(0), right.getItems().get(0));
		assertNotSame(left.getItems().get(1), right.getItems().get(1));
		assertSame(left.getItems().get(1), child.getItems().get(0));
	}

	@Test
	void copyableNodeTakesFlagsAndACopyOfTheListeners() {
		CopyableNode root = new CopyableNode(new TreeNode("owner"), false, CopyableNode.CopyMode.Full);
		root.getListeners().add(new NodeItem("a", null, null));
		// The child copies root's listener list, so adding to the child leaves root at one, while
		// a clone of the child keeps both.
		CopyableNode child = new CopyableNode(root);
		child.getListeners().add(new NodeItem("b", null, null));
		assertEquals(1, root.getListeners().size());
		assertEquals(2, ((CopyableNode) child.clone()).getListeners().size());
		assertTrue(!child.isInherited() && child.isFullMode() && "owner".equals(child.getOwner()));
		CopyableNode plain = new CopyableNode(new TreeNode(null));
		assertTrue(plain.isInherited() && plain.isNoneMode() && plain.getListeners().isEmpty());
	}

	@Test
	void configurableNodeExpandsReferencesThenEncrypts() throws Exception {
		FieldResponse response = new FieldResponse(field("a", "Hello", null), field("b", "x", "[HELLO] world"));
		ConfigurableNode node = new ConfigurableNode();
		node.process(response);
		// At depth 0 process hands the input fields through as the same array.
		assertSame(response.fields, response.outputFields);
		node.setDepth(1);
		node.process(response);
		// At depth 1 the [HELLO] in field b's alias is filled with field a's value, matched
		// without regard to case, and the result replaces b's value while the old one is kept as
		// OriginalValue.
		assertEquals("Hello world", response.outputFields[1].getValue());
		assertEquals("x", response.outputFields[1].getProperty("OriginalValue"));
		assertEquals(java.sql.Types.INTEGER, response.outputFields[1].getType());

		node.setPassword("pw");
		node.process(response);
		// With a password set, the value becomes base64 of a 16-byte salt, a 12-byte GCM nonce and
		// the ciphertext with its tag, so the payload starts at 16 + 12 = 28; the key is PBKDF2
		// with HMAC-SHA256, 65536 rounds, 128 bits.
		byte[] sealed = Base64.getDecoder().decode(response.outputFields[0].getValue());
		PBEKeySpec spec = new PBEKeySpec("pw".toCharArray(), Arrays.copyOf(sealed, 16), 65536, 128);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES"),
				new GCMParameterSpec(128, sealed, 16, 12));
		assertEquals("Hello", new String(cipher.doFinal(sealed, 28, sealed.length - 28), StandardCharsets.UTF_8));
	}

	@Test
	void delegatingExpressionConvertsItsDelegatesValue() throws Exception {
		DelegatingExpression negate = new DelegatingExpression("neg", null) {
			@Override
			protected SortKey wrapKey(SortKey key) {
				return new SortKey(-(Long) key.getObject());
			}

			@Override
			protected SortKey wrapRawKey(SortKey key) {
				return key;
			}
		};
		// With no delegate there are no children and the field carries the expression's own name.
		assertNull(negate.getChildren());
		assertEquals("neg", negate.getField(3, 4).getName());
		Term five = constant("five", 5L);
		negate.replaceChild(null, five);
		// evaluate passes the delegate's key through wrapKey, giving -5, while evaluateRaw goes
		// through wrapRawKey, here unchanged.
		assertEquals(-5L, negate.evaluate(new RowContext()).getObject());
		assertEquals(5L, negate.evaluateRaw(null).getObject());
		assertEquals(List.of(five), negate.getChildren());
		assertEquals("five", negate.getField(2, 9).getName());
	}

	@Test
	void expressionOperatorComputesOverItsTermsAndKeepsItsPreparedField() throws Exception {
		AbstractExpressionOperator sum = new AbstractExpressionOperator(null, "total", null) {
			@Override
			protected FieldInfo createFieldInfo(SortContext context) {
				return FieldFactory.named("prepared", 0);
			}

			@Override
			protected SortKey evaluate(RowContext row) throws Exception {
				long total = 0;
				for (Term term : getTerms()) total += (Long) term.evaluate(row).getObject();
				return new SortKey(total);
			}

			@Override
			protected SortKey evaluateFallback(RowContext row) {
				return SortKeys.NULL_KEY;
			}
		};
		Term one = constant("one", 1L);
		// A null old term appends, and replacing one swaps only one occurrence, so the terms
		// become one and two and the sum is 3, not 4.
		sum.replaceTerm(null, one);
		sum.replaceTerm(null, one);
		sum.replaceTerm(one, constant("two", 2L));
		assertTrue(sum.isConstant());
		assertEquals(3L, sum.compute(null).getObject());
		assertTrue(sum.computeFallback(null).isNull());
		assertEquals("total", sum.getFieldInfo(4, 0).getName());
		// Before prepare the field info carries the operator's name; prepare replaces it with
		// createFieldInfo's result, which is then kept.
		sum.prepare(new SortContext());
		assertEquals("prepared", sum.getFieldInfo(4, 0).getName());
	}

	@Test
	void comparableNodesAreOneByQualifiedNameIgnoringCase() throws Exception {
		ComparableNode.NodeComparator order = new ComparableNode.NodeComparator(new SortContext());
		ComparableNode a = new ComparableNode(new RecordNode(FieldFactory.named("Email", 0), "l", null, false), order);
		ComparableNode b = new ComparableNode(new RecordNode(FieldFactory.named("EMAIL", 0), "L", null, false), order);
		ComparableNode c = new ComparableNode(new RecordNode(FieldFactory.named("Email", 0), null, null, false), order);
		// Equality compares qualifier and name, both without regard to case, so a and b match
		// while the unqualified c does not.
		assertTrue(a.equals(b) && a.hashCode() == b.hashCode() && !a.equals(c) && !a.equals(null));
		ComparableNode one = new ComparableNode(new RecordNode(null, null, 1L, true), order);
		ComparableNode two = new ComparableNode(new RecordNode(null, null, 2L, true), order);
		assertTrue(!one.equals(two) && one.compareWith(two) < 0);

		// The context's email field at index 7 is found for Email, and that index becomes the sort
		// key.
		assertTrue(a.resolveSortKey(new QueryContext(FieldFactory.named("email", 7))));
		assertEquals(7, a.getSortKey());
		assertFalse(c.resolveSortKey(new QueryContext()));
		c.applySortKey(4, null);
		assertEquals(4, c.getNode().getSortIndex());
		RecordNode held = c.getNode();
		held.setQuantity(5);
		c.reduceQuantity(2);
		c.reduceQuantity(2);
		assertEquals(3, c.getNode().getQuantity());
		// Two reductions leave the node c holds at 3 while held stays at 5, so the change goes to
		// a copy and not to the RecordNode the caller kept.
		assertEquals(5, held.getQuantity());
	}

	@Test
	void singleColumnQueryGivesItsOneValue() throws Exception {
		SingleColumnQuery query = new SingleColumnQuery(null, "Email", null, true, null, null);
		FieldInfo[] email = { FieldFactory.named("Email", 0) };
		Object[][] row = { { "a@x.com" } };
		assertFalse(query.accepts(new QueryData(new FieldInfo[2], row)));
		assertTrue(query.accepts(new QueryData(email, row)));
		assertSame(SortKeys.NULL_KEY, query.computeKey(new QueryData(email, new Object[0][])));
		PrioritizedNode key = (PrioritizedNode) query.computeKey(new QueryData(email, row));
		assertEquals("a@x.com", key.getObject());
		// The row's value comes back as a PrioritizedNode with priority 0, marked as default.
		assertTrue(key.getPriority() == 0 && key.isDefault());
		assertEquals(0, query.getField(5, 6).getIndex());
	}
}
