/*
 * Exercises the crypto layer end to end: a keyed block-cipher stream that seals data behind a
 * fixed header and opens it again from bytes or streams, a length-prefixed three-part encoder that
 * can resume a partial read, a PKCS#7 parser that orders a certificate chain, a random filler, and
 * trust-manager selection from settings. Certificates come from the embedded base64 constants
 * through cert, and test data comes from data, so the same n gives the same bytes.
 */
package LanveRen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {
	static final byte[] KEY = "0123456789abcdef".getBytes();
	// EC certificates made with keytool: CN=root (CA) issued CN=mid (CA), which issued CN=leaf.
	static final String ROOT = "MIIBSDCB76ADAgECAgkA0h5i/wUoCrAwCgYIKoZIzj0EAwIwDzENMAsGA1UEAxMEcm9vdDAgFw0wMDAxMDExMDI0MjRaGA8y" +
		"MTk5MTExMzEwMjQyNFowDzENMAsGA1UEAxMEcm9vdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABP+tbS2VOfB2sJgPJUEw" +
		"JwvBltZkM2x8Pmk/z04nDgIA5GyWRz0tyvReUyPeh/bTNZpVLEdAdmSlA147TuX/3qijMjAwMB0GA1UdDgQWBBSekOTjRVza" +
		"DHgLhaJCLoeSShCqdzAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIANTo/DJ7TOP4OvNHo+oFwNyLM6XPaeQ" +
		"Jw3MrMOcNG6ZAiEA3ofNuQXreRy//qWklZKD/3kCKY+N5CmtFC0+JNtJY+g=";
	static final String MID = "MIIBaTCCAQ6gAwIBAgIIf0MareKYsxYwCgYIKoZIzj0EAwIwDzENMAsGA1UEAxMEcm9vdDAgFw0wMDAxMDExMDI0MjhaGA8y" +
		"MTk5MTExMzEwMjQyOFowDjEMMAoGA1UEAxMDbWlkMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEp5Y/d3bu0SpKH8ZenvhX" +
		"3MxWZR1QhczXQ0MEjamjhWq/Zy3nTq8NMX0lSj+Psku/XzOivzPHSuMDT/9DpHs5IKNTMFEwHQYDVR0OBBYEFKhfaMXiTZJH" +
		"m+KNSzwn721IhTH0MA8GA1UdEwEB/wQFMAMBAf8wHwYDVR0jBBgwFoAUnpDk40Vc2gx4C4WiQi6HkkoQqncwCgYIKoZIzj0E" +
		"AwIDSQAwRgIhAKCDDwzduEqSYTwPxrb4EXJxuaG10ZbYjNUPKQEr4qvIAiEAsOdGNMV7ARWWPhCkkCyrhuobY/pTuoEPJ8Nb" +
		"WVAPaiU=";
	static final String LEAF = "MIIBVjCB/aADAgECAgh60oJ948KDtTAKBggqhkjOPQQDAjAOMQwwCgYDVQQDEwNtaWQwIBcNMDAwMTAxMTAyNDMxWhgPMjE5" +
		"OTExMTMxMDI0MzFaMA8xDTALBgNVBAMTBGxlYWYwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATqEfurCOYnwQQEmRf3xwa5" +
		"+UR6iF76vd9i5taFDZAOfZhQFUnqMlKbpnMISm8Q4Mh6Tyo0OTggyDMzcxQKqNn3o0IwQDAdBgNVHQ4EFgQUCBeISoktfoS3" +
		"VbKTBC3Ww+t7oI4wHwYDVR0jBBgwFoAUqF9oxeJNkkeb4o1LPCfvbUiFMfQwCgYIKoZIzj0EAwIDSAAwRQIgcfNYL6nGUETP" +
		"+4o68XjUI+X4KndUltFOAX1axqW4NhoCIQCPsdH2UkH4vI6eLYW1UN6KkgCu+pB8wgMFjnFhE1f8xw==";

	// A self-signed EC certificate, CN=other, that belongs to no chain above.
	static final String OTHER = "MIIBOjCB4KADAgECAgkA6aR7WLjtuUgwCgYIKoZIzj0EAwIwEDEOMAwGA1UEAxMFb3RoZXIwIBcNMDAwMTAxMDAwMDAwWhgP" +
		"MjE5OTExMTMwMDAwMDBaMBAxDjAMBgNVBAMTBW90aGVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEWtQhHLUGtkxLE3dz" +
		"/8YvWMF3wtCMoqKsfaY7QNcjIriNxXw6fQYCRBcfe2VZaFyh7uFZ/NLelY4SRsP7sAGA56MhMB8wHQYDVR0OBBYEFKkiwj3o" +
		"4bbwbWtQObUT2ErbMiDvMAoGCCqGSM49BAMCA0kAMEYCIQDX9r9om2Fi6GRqGIPsUCCckWXBz+lmfbGdx0XcHe1bhwIhAOSw" +
		"zDAhXgqEl2W+T+sdo5zzs1PHkEDLeYsPxiQsq0Gy";

	/**
	 * Decodes the base64 text to DER bytes and lets the platform X.509 factory build the
	 * certificate.
	 */
	static X509Certificate cert(String base64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(base64)));
	}

	/**
	 * Seeds Random with n itself, so a second call with the same n yields identical bytes; the
	 * tests rely on this to compare output against a fresh data(n) instead of keeping the original
	 * array.
	 */
	static byte[] data(int n) {
		byte[] data = new byte[n];
		new Random(n).nextBytes(data);
		return data;
	}

	/**
	 * Renders the parsed certificates as their subject names in list order, separated by spaces,
	 * so a whole chain order can be checked with one string.
	 */
	static String subjects(Pkcs7Certificates p) {
		return ((List<?>) p.certificates).stream()
				.map(c -> ((CertificateStructure) c).certificate.getSubjectX500Principal().getName()).collect(Collectors.joining(" "));
	}

	static String pem(String base64) {
		return "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n";
	}

	@Test
	void blockCipherStreamRoundTripsBytesAndStreams() {
		for (int n : new int[] { 0, 5, 300000 }) {
			byte[] data = new byte[n];
			new Random(n).nextBytes(data);

			BlockCipherStream enc = new BlockCipherStream();
			enc.encryptWithHeader(KEY, 1, CryptoUtil.AES, data, n);
			ByteBuilder sealed = new ByteBuilder();
			enc.transform(sealed);
			// For all three sizes the sealed form is exactly 18 bytes longer than the input, even
			// for 5 bytes, so the test requires a fixed-size header and no padding to a block
			// boundary.
			assertEquals(18 + n, sealed.length());
			BlockCipherStream dec = new BlockCipherStream();
			dec.setInput(sealed.getBytes());
			ByteBuilder plain = new ByteBuilder();
			dec.decryptWithHeader(KEY, 1, CryptoUtil.AES, plain);
			assertArrayEquals(data, plain.getBytes());

			// pushed to a stream in pieces, pulled back from a stream
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BlockCipherStream push = new BlockCipherStream();
			push.setOutput(out);
			push.initEncryption(KEY, 1, CryptoUtil.AES);
			// Writes in slices of at most 70000 bytes, each passed with its own length; for 300000
			// that is four full slices and a last one of 20000, and for 0 the loop never runs, so
			// the output comes from initEncryption and finish alone.
			for (int i = 0; i < n; i += 70000) {
				push.write(Arrays.copyOfRange(data, i, Math.min(n, i + 70000)), Math.min(n - i, 70000));
			}
			push.finish();
			ByteArrayOutputStream back = new ByteArrayOutputStream();
			BlockCipherStream pull = new BlockCipherStream();
			pull.setInput(new ByteArrayInputStream(out.toByteArray()));
			pull.setOutput(back);
			pull.initDecryption(KEY, 1, CryptoUtil.AES);
			pull.transform(null);
			assertArrayEquals(data, back.toByteArray());
		}
	}

	@Test
	void blockCipherStreamEncryptsAStreamIntoBytesBehindTheHeader() {
		// Here the plaintext comes from an input stream, yet decryptWithHeader on the byte result
		// must still accept it, so both encryption paths have to write the same header layout.
		for (int n : new int[] { 0, 27, 1 << 20 }) {
			BlockCipherStream enc = new BlockCipherStream();
			enc.setInput(new ByteArrayInputStream(data(n)));
			enc.initEncryption(KEY, 1, CryptoUtil.AES);
			ByteBuilder sealed = new ByteBuilder();
			enc.transform(sealed);
			BlockCipherStream dec = new BlockCipherStream();
			dec.setInput(sealed.getBytes());
			ByteBuilder plain = new ByteBuilder();
			dec.decryptWithHeader(KEY, 1, CryptoUtil.AES, plain);
			assertArrayEquals(data(n), plain.getBytes());
		}
	}

	@Test
	void blockCipherStreamDecryptsBytesIntoAStreamWithoutTheHeader() {
		for (int n : new int[] { 0, 27, 1 << 20 }) {
			BlockCipherStream enc = new BlockCipherStream();
			enc.encryptWithHeader(KEY, 1, CryptoUtil.AES, data(n), n);
			ByteBuilder sealed = new ByteBuilder();
			enc.transform(sealed);
			ByteArrayOutputStream back = new ByteArrayOutputStream();
			BlockCipherStream dec = new BlockCipherStream();
			dec.setInput(sealed.getBytes());
			dec.setOutput(back);
			dec.initDecryption(KEY, 1, CryptoUtil.AES);
			dec.transform(null);
			assertArrayEquals(data(n), back.toByteArray());
		}
	}

	@Test
	void blockCipherStreamRefusesWrongKeyShortInputAndEmptyResult() {
		BlockCipherStream enc = new BlockCipherStream();
		enc.encryptWithHeader(KEY, 1, CryptoUtil.AES, "secret".getBytes(), 6);
		ByteBuilder sealed = new ByteBuilder();
		enc.transform(sealed);
		BlockCipherStream dec = new BlockCipherStream();
		dec.setInput(sealed.getBytes());
		// A different 16-byte key is detected rather than yielding garbage; the code is 130 and
		// the readable reason sits two causes down the chain.
		CryptoException x = assertThrows(CryptoException.class,
				() -> dec.decryptWithHeader("fedcba9876543210".getBytes(), 1, CryptoUtil.AES, new ByteBuilder()));
		assertEquals("130 The key is invalid.", x.getErrorCode() + " " + x.getCause().getCause().getMessage());
		BlockCipherStream shortInput = new BlockCipherStream();
		// Seventeen bytes is one short of the 18-byte header, so initDecryption fails at once with
		// code 130 and a one-level cause.
		shortInput.setInput(new ByteArrayInputStream(new byte[17]));
		x = assertThrows(CryptoException.class, () -> shortInput.initDecryption(KEY, 1, CryptoUtil.AES));
		assertEquals("130 Not enough data.", x.getErrorCode() + " " + x.getCause().getMessage());
		// from a stream into bytes, an empty result is an error
		BlockCipherStream empty = new BlockCipherStream();
		// Keeps only the 18 header bytes of a valid sealing, so setup succeeds but nothing
		// follows; transform into a ByteBuilder reports that as code 113, while the stream-output
		// tests above accept an empty result.
		empty.setInput(new ByteArrayInputStream(Arrays.copyOf(sealed.getBytes(), 18)));
		empty.initDecryption(KEY, 1, CryptoUtil.AES);
		assertEquals(113, assertThrows(CryptoException.class, () -> empty.transform(new ByteBuilder())).getErrorCode());
	}

	@Test
	void byteEncoderWritesThreePartsAndReadsThemBackInPieces() {
		ByteEncoder enc = new ByteEncoder();
		enc.header.data = "H".getBytes();
		enc.body.data = "body".getBytes();
		enc.trailer.data = "T".getBytes();
		enc.trailer.setEnabled(true);
		OutputBuffer out = new OutputBuffer();
		enc.write(out);
		byte[] bytes = out.toByteArray();
		// Each part is written as four decimal digits of length followed by its data, so "H"
		// becomes 0001H and "body" 0004body, with the enabled trailer after the body.
		assertEquals("0001H0004body0001T00", new String(bytes));

		ByteEncoder dec = new ByteEncoder();
		// With 9 bytes the header at offsets 0 to 4 is whole but the body needs offsets 5 to 12,
		// so read stops and returns 5, the offset to resume from; the next call passes the full
		// array with that offset and reaches 20.
		assertEquals(5, dec.read(Arrays.copyOf(bytes, 9), 0)); // the body is not all there yet
		assertEquals(20, dec.read(bytes, 5));
		assertTrue(dec.complete && dec.trailer.isEnabled());
		assertEquals("H|body|T", new String(dec.header.data) + "|" + new String(dec.body.data) + "|" + new String(dec.trailer.data));
		assertThrows(CryptoException.class, () -> new ByteEncoder().read("00x1H".getBytes(), 0));
	}

	@Test
	void byteEncoderCompletesASplitReadOnlyAfterTheTrailer() {
		byte[] bytes = "0001H0004body0003xyz".getBytes();
		// Header and body end at offset 13 and the seven-byte trailer runs to 20, so every split
		// from 14 to 19 cuts inside the trailer and complete must stay false until the second read
		// finishes it.
		for (int split = 14; split < 20; split++) {
			ByteEncoder dec = new ByteEncoder();
			int offset = dec.read(Arrays.copyOf(bytes, split), 0);
			assertFalse(dec.complete, "first part of " + split);
			assertEquals(20, dec.read(bytes, offset));
			assertTrue(dec.complete);
			assertEquals("xyz", new String(dec.trailer.data));
		}
	}

	@Test
	void pkcs7GivesTheChainLeafFirst() throws Exception {
		X509Certificate root = cert(ROOT), mid = cert(MID), leaf = cert(LEAF);
		// The path is encoded in the order mid, root, leaf, so the expected leaf-to-root order has
		// to come from the parser, not from the input.
		byte[] blob = CertificateFactory.getInstance("X.509").generateCertPath(List.of(mid, root, leaf)).getEncoded("PKCS7");
		Pkcs7Certificates p = new Pkcs7Certificates();
		p.parsePkcs7(blob);
		assertEquals("CN=leaf CN=mid CN=root", subjects(p));
		assertEquals("CN=leaf", p.firstCertificate.subject);
		assertSame(blob, p.content);
		// a bare certificate is not PKCS#7
		assertEquals(271, assertThrows(CryptoException.class, () -> new Pkcs7Certificates().parsePkcs7(root.getEncoded())).getErrorCode());
	}

	@Test
	void pkcs7PutsAnUnrelatedSelfSignedCertificateAfterTheChain() throws Exception {
		// OTHER comes first in the input yet ends last: a self-signed certificate that no chain
		// member names as issuer is placed after the ordered chain.
		byte[] blob = CertificateFactory.getInstance("X.509")
				.generateCertPath(List.of(cert(OTHER), cert(ROOT), cert(LEAF), cert(MID))).getEncoded("PKCS7");
		Pkcs7Certificates p = new Pkcs7Certificates();
		p.parsePkcs7(blob);
		assertEquals("CN=leaf CN=mid CN=root CN=other", subjects(p));
		assertEquals("CN=leaf", p.firstCertificate.subject);
	}

	@Test
	void randomSourceFillsBytes() {
		byte[] a = new byte[32], b = new byte[32];
		RandomSource random = new RandomSource();
		random.fillRandomBytes(a);
		random.fillRandomBytes(b);
		assertFalse(Arrays.equals(a, new byte[32]) || Arrays.equals(a, b));
	}

	@Test
	void trustStoreChoosesTheTrustManager(@TempDir Path dir) throws Exception {
		X509Certificate[] chain = { cert(LEAF), cert(MID) };
		ConfigBag cfg = new ConfigBag();
		assertSame(DefaultTrustManager.INSTANCE, TrustStoreSupport.fromConfig(cfg));

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// Only the root goes in the store and the chain checked below stops at mid, so the check
		// can only pass by linking mid to the stored root.
		ks.setCertificateEntry("root", cert(ROOT));
		Path store = dir.resolve("trust.p12");
		try (OutputStream o = Files.newOutputStream(store)) {
			ks.store(o, "secret".toCharArray());
		}
		// These four settings point fromConfig at the PKCS12 file just written, and it then
		// returns a KeyStoreTrustManager instead of the default.
		cfg.put("UsePlatformSSLValidator", "true");
		cfg.put("JavaTrustStorePath", store.toString());
		cfg.put("JavaTrustStoreType", "PKCS12");
		cfg.put("JavaTrustStorePassword", "secret");
		TrustManagerProvider trust = TrustStoreSupport.fromConfig(cfg);
		assertEquals(KeyStoreTrustManager.class, trust.getClass());
		trust.checkServerTrusted(chain, "ECDHE_ECDSA");

		// a wrong password: fromConfig throws, fromContext logs and trusts nothing
		cfg.put("JavaTrustStorePassword", "wrong");
		assertThrows(IOException.class, () -> TrustStoreSupport.fromConfig(cfg));
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// fromContext takes the same bag through a ConnectionContext and reports the failure
		// through the given Logger instead of throwing.
		TrustManagerProvider none = TrustStoreSupport.fromContext(new ConnectionContext(cfg, new Logger(1, new PrintStream(log, true))));
		assertSame(UnavailableTrustManager.INSTANCE, none);
		assertThrows(CertificateException.class, () -> none.checkServerTrusted(chain, "ECDHE_ECDSA"));
		// The log holds a fixed [SSL] line followed by the exception's own text on the next line.
		assertTrue(log.toString().startsWith("[SSL] Failed to initialize platform SSL validator.\n[SSL] java.io.IOException"));
	}

	@Test
	void componentsGiveTheirAuthTypeAndTakeTheServerCert(@TempDir Path dir) throws Exception {
		ComponentBase comp = new HarborComponent();
		comp.config("CheckTrustedAuthType=RSA");
		assertEquals("RSA", TrustStoreSupport.getAuthType(comp));
		assertEquals("", TrustStoreSupport.getAuthType("no component"));

		Path file = dir.resolve("server.pem");
		Files.writeString(file, pem(ROOT));
		// Given the path of a file, the path goes into SSLAcceptServerCert and the file's text
		// into SSLServerCACerts; given the base64 text itself, the stored value is that text
		// prefixed with 9: .
		TrustStoreSupport.configureServerCert(comp, file.toString(), null);
		assertEquals(file.toString(), comp.config("SSLAcceptServerCert"));
		assertEquals(pem(ROOT), comp.config("SSLServerCACerts"));
		TrustStoreSupport.configureServerCert(comp, ROOT, null);
		assertEquals("9:" + ROOT, comp.config("SSLAcceptServerCert"));

		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// A non-component target is only logged, with its string form in brackets, and nothing is
		// thrown.
		TrustStoreSupport.configureServerCert("text", "*", new Logger(1, new PrintStream(log, true)));
		assertEquals("[SSL] Cannot configure SSLServerCert: component [text] is not the expected type\n", log.toString());
	}
}
