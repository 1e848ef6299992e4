/*
 * Unit tests exercise transport and support classes one at a time, with no network: flow-control
 * windows, a version-negotiation packet codec, a write sink, header parsing, a buffered file
 * stream, cache expiry, two-part buffers and a pass-through pipeline stage. Each test builds its
 * objects directly and checks the results by value, so the tests share no state and can run in any
 * order.
 */
package LanveRen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransportTest {

	@Test
	void sendCreditReportedOnceAndReceiveWindowGrows() {
		ServerConnection conn = new NamedObject(null, null, new ConnectionOptions(), "c1");
		FlowController fc = new FlowController(conn, 1000, 4000);
		// The send limit is set to 1000 and then 1010 bytes go out, 10 more than allowed, so the
		// available window is expected to be 0, not -10.
		fc.updateSendWindow(1000);
		fc.addBytesSent(1010);
		assertEquals(0, fc.getAvailableWindow());
		// The first check reports the blocked offset and the second, at the same offset, does not,
		// so a blocked state is signalled only once.
		assertTrue(fc.updateBlockedOffset());
		assertFalse(fc.updateBlockedOffset());
		// The lower limit of 500 is ignored and 2000 is taken, which leaves 2000 - 1010 = 990.
		fc.updateSendWindow(500);
		fc.updateSendWindow(2000);
		assertEquals(990, fc.getAvailableWindow());

		fc.addBytesRead(500);
		// After 500 of the initial 1000 receive bytes have been read, no update is due yet.
		assertEquals(0, fc.getWindowUpdate());
		fc.addBytesRead(300);
		// With an RTT sample set, the update after 800 bytes read is 2800: the read offset plus a
		// window of 2000, which is double the initial 1000.
		conn.getRttEstimator().rtt = 100;
		assertEquals(800 + 2000, fc.getWindowUpdate());
	}

	@Test
	void withoutRttSampleTheWindowMovesButKeepsItsSize() {
		FlowController fc = new FlowController(new ServerConnection(null, null, null), 1000, 4000);
		fc.addBytesRead(800);
		// Without an RTT sample the same 800 bytes give 800 + 1000, so the window slides forward
		// but its size stays 1000.
		assertEquals(1800, fc.getWindowUpdate());
	}

	@Test
	void versionNegotiationPacketDecodesEncodesAndPrints() {
		byte[] wire = { (byte) 0x8A, 0, 0, 0, 0, 0, 0, 0, 1, (byte) 0xFF, 0, 0, 0x1D };
		VersionNegPacket p = new VersionNegPacket();
		// The assertion below shows how the thirteen bytes split: one flags byte, a four-byte
		// version, then two four-byte supported versions.
		p.decodeBody(new PacketBuffer(wire), null);
		assertEquals("[VERSION_NEG] Flags(8A), Version(00000000), SupportedVers(00000001, FF00001D)", p.toString());
		PacketBuffer out = new PacketBuffer(64);
		p.encodeBody(out, null);
		// Encoding the decoded packet must give back the identical bytes, so the codec
		// round-trips.
		assertArrayEquals(wire, out.toByteArray());
		// A fresh packet prints flags 80 and an empty version list.
		assertEquals("[VERSION_NEG] Flags(80), Version(00000000), SupportedVers()", new VersionNegPacket().toString());
		// Three bytes are too few for the body, and the read fails with the buffer's underflow
		// exception.
		assertThrows(java.nio.BufferUnderflowException.class,
				() -> new VersionNegPacket().decodeBody(new PacketBuffer(new byte[3]), null));
	}

	@Test
	void sinkKeepsSentBytesUntilReset() {
		BufferSinkChannel ch = new BufferSinkChannel(null, null);
		ByteBuilder sink = new ByteBuilder();
		ch.setSink(sink);
		assertTrue(ch.active);
		// Only the first three bytes, abc, are taken from the six-byte array.
		ch.writeData("abcXXX".getBytes(), null, 0, 3);
		ch.reset();
		// After reset the channel is inactive, so this write adds nothing to the sink.
		ch.writeData("def".getBytes(), null, 3, 3);
		assertEquals("abc", sink.asString());
		assertFalse(ch.active);
	}

	@Test
	void headerTextParsedUnfoldedAndFound() {
		HeaderList h = new HeaderList("Content-Type: application/json\r\nX-Note: a\r\n\tb\r\nbad line\r\n"
				+ "X-RateLimit-Reset: 1700000000\r\n");
		// The folded X-Note counts as one header and the line without a colon is dropped, which
		// leaves three headers.
		assertEquals(3, h.size());
		// The stored value keeps the CRLF of the fold; unfold removes the CRLF and keeps the tab.
		assertEquals("a\r\n\tb", h.getValue(1));
		assertEquals("a\tb", HeaderList.unfold(h.getValue(1)));
		// Lookup ignores case, and a missing name gives an empty string rather than null.
		assertEquals("1700000000", h.get("x-ratelimit-reset"));
		assertEquals("", h.get("Retry-After"));
		// put matches the existing name regardless of case and replaces its value instead of
		// adding a fourth header.
		h.put("content-type", "text/plain");
		assertEquals(3, h.size());
		assertEquals("text/plain", h.get("Content-Type"));
	}

	@Test
	void malformedHeaderLinesAreSkippedAndReported() {
		Vector list = new Vector();
		String[] err = new String[1];
		// The leading line with an empty name is dropped, the later ": more" line is joined to the
		// A value as a continuation, and the last line, which has no colon, is skipped and named
		// through err[0].
		HeaderList.parseLines(list, ": orphan\r\nA: \"x:y\"\r\n: more\r\nnocolon", err);
		assertEquals(1, list.size());
		assertEquals("\"x:y\"\r\n more", HeaderList.getHeaderValue(list, "a"));
		assertEquals("Invalid header line 'nocolon'.", err[0]);
		// extractValue takes the text after the colon and its space, and gives an empty string for
		// null.
		assertEquals("", HeaderList.extractValue(null));
		assertEquals("v", HeaderList.extractValue("n: v"));
	}

	@Test
	void streamWrittenToMemoryAndToFile(@TempDir Path dir) throws IOException {
		FileBufferStream mem = new FileBufferStream("m", 0, "", null, false);
		// This stream's bytes are read back through toByteArray after close, with the array write
		// and the single-byte write kept in order.
		mem.write("ab".getBytes());
		mem.write('c');
		mem.close();
		assertEquals("abc", new String(mem.toByteArray()));

		ServiceRegistry reg = new ServiceRegistry();
		reg.setService("file.service", new FileService());
		Path file = dir.resolve("sub/out.txt");
		FileBufferStream fs = new FileBufferStream(file.toString(), reg);
		fs.write("hello".getBytes());
		// Written bytes are held back until close, so the file does not exist yet.
		assertFalse(Files.exists(file));
		fs.close();
		// A second close is tolerated and adds nothing to the file; the first close also created
		// the missing sub directory.
		fs.close();
		assertEquals("hello", Files.readString(file));

		// A directory cannot be opened as a file, and the failure surfaces at close as an
		// IOException that names the path.
		IOException ex = assertThrows(IOException.class, () -> new FileBufferStream(dir.toString(), reg).close());
		assertTrue(ex.getMessage().startsWith("The file '" + dir + "' could not be opened"));
	}

	@Test
	void cacheEntryExpiresAfterItsTimeNeverWhenNegative() {
		CacheEntry e = new CacheEntry();
		// A fresh entry is not expired under a limit of 5.
		assertFalse(e.isExpired(5));
		// Moving the stamp back by 5000 makes the entry just over 5000 old: that is past a limit
		// of 5 but short of 6, so each unit of the limit spans 1000 stamp units.
		e.timestamp -= 5000;
		assertTrue(e.isExpired(5));
		assertFalse(e.isExpired(6));
		// A negative limit never expires the entry.
		assertFalse(e.isExpired(-1));
		// Of these two snapshots, only the one built on a RecordItem reports the record type.
		assertTrue(new StateSnapshot(new RecordItem(), 0).isRecordType());
		assertFalse(new StateSnapshot(new CacheItem(), 0).isRecordType());
	}

	@Test
	void buffersCompareLeftFirstOrdinalOrCollated() {
		DualBuffer a = new DualBuffer(), b = new DualBuffer();
		a.appendLeft("apple");
		b.appendLeft("Banana");
		// The ordinal comparison puts apple after Banana because lower-case a sorts after
		// upper-case B; the collated comparison puts it before.
		assertTrue(a.compareWith(b, false) > 0);
		assertTrue(a.compareWith(b, true) < 0);
		DualBuffer c = new DualBuffer();
		c.appendLeft("apple");
		a.resetRightWith(2);
		c.resetRightWith(10);
		// The left parts are equal, so the right parts decide, and the buffer reset with 2 sorts
		// after the one reset with 10.
		assertTrue(a.compareWith(c, false) > 0);
	}

	@Test
	void defaultStagePassesRequestsThrough() throws Exception {
		DefaultPipelineStage stage = new DefaultPipelineStage();
		stage.connection = "conn";
		Request r = stage.createRequest();
		// process returns the very request it was given, and createRequest has already copied the
		// stage's connection into it, with flags 0.
		assertSame(r, stage.process(r));
		assertEquals("conn", r.connection);
		assertEquals(0, r.flags);
	}
}
