/*
 * Encrypts or decrypts data in whole cipher blocks, with the encrypted output prefixed by a header
 * of 2 + blockSize random bytes. The last two header bytes repeat earlier ones, which lets
 * decryption check the key. initEncryption or initDecryption must run first, because each one sets
 * blockSize, the direction flag and the cipher. Each method first builds a temporary all-zero-IV
 * cipher and then rebuilds it with an IV cut from the encrypted header, so both sides derive the
 * same IV. encryptWithHeader and decryptWithHeader process a whole input at once. For streamed
 * data, readBlock, processBuffer and processFinal move bytes through pendingInput and dataBuffer
 * in block-sized steps.
 */
package LanveRen;

public class BlockCipherStream
	extends CipherStreamBase
{
	/**
	 * Block size in bytes, derived from the algorithm's block bits: 128 bits gives 16. Lengths are
	 * rounded down to whole multiples of it before non-final cipher calls.
	 */
	private int blockSize;

	// Indicates whether the algorithm is currently being used to
	// encrypt or decrypt.
	private boolean decrypting;

	// Holds the current cipher algorithm.
	private BlockCipher cipher;

	// Holds the header data.
	private ByteBuilder headerBuffer = new ByteBuilder();

	// Holds pending data if not enough was available during the
	// encryption or decryption process.
	private ByteBuilder pendingInput = new ByteBuilder();

	/**
	 * In encryption this first receives the encrypted header, and encryptWithHeader then appends
	 * the body after it. copyResult hands its contents out, and loadResult fills it.
	 */
	private ByteBuilder resultBuffer = new ByteBuilder();

	public BlockCipherStream()
	{
		super();

		// decrypting is true after initDecryption and then selects decrypt() in every block path;
		// initEncryption sets it false.
		setMode(9);
	}

	@Override
	public int getHeaderLength()
	{
		return 0;
	}

	// Creates a decryption cipher using the iv data contained in the input data.
	public void initDecryption(byte[] key, int padding, int algo)
		throws CryptoException
	{
		try
		{
			decrypting = true;

			blockSize = CryptoUtil.getBlockBits(algo) / 8;

			// Create a temporary cipher with an all-zero IV to check
			// the header.
			cipher = CryptoUtil.createCipher(algo, key, new byte[blockSize],
									   true, 4, 1);

			// Verify that there is enough data to do validation
			// with.
			int headerSize = 2 + blockSize;

			int bufferSize = blockSize * 2;
			byte[] buffer = new byte[bufferSize];
			int bytesRead;

			if (isStreamInput())
			{
				bytesRead = CryptoUtil.min(bufferSize, readInput(buffer, bufferSize));
			}
			else
			{
				// For array input, at most bufferSize bytes are copied out of the input array.
				// headerSize bytes are then read into a throwaway array, which consumes them from
				// the input.
				bytesRead = CryptoUtil.min(bufferSize, getInputLength());

				CryptoUtil.copy(getInputBytes(), 0, buffer, 0, bytesRead);
				readInput(new byte[headerSize], headerSize);
			}

			if (bytesRead < headerSize)
			{
				throw new CryptoException(130,
										  "Not enough data.");
			}

			ByteBuilder tempBuffer = new ByteBuilder();

			tempBuffer.append(cipher.decrypt(buffer, 0, bytesRead, false));
			// This mirrors the pattern set in initEncryption. With blockSize 16 (headerSize 18),
			// decrypted bytes 15 and 17 must match, and so must bytes 14 and 16. Any mismatch is
			// reported as an invalid key.
			if (tempBuffer.byteAt(headerSize - 1 - 2) != tempBuffer.byteAt(headerSize - 1) ||
			   tempBuffer.byteAt(headerSize - 1 - 3) != tempBuffer.byteAt(headerSize - 1 - 1))
			{
				throw new CryptoException(130,
										  "The key is invalid.");
			}

			// Create the actual decryption cipher using the IV data
			// contained in the input.
			cipher = CryptoUtil.createCipher(algo, key,
												ByteUtil.slice(buffer, 2,
																		 blockSize),
												true, 4, 1);

			// After the first headerSize bytes are dropped, the rest of what was read remains (32
			// − 18 = 14 bytes for 16-byte blocks). For stream input, that remainder moves to
			// pendingInput so that readBlock processes it before any new input.
			headerBuffer.append(buffer, bytesRead);
			headerBuffer.removeFirst(headerSize);

			if (isStreamInput())
			{
				pendingInput.append(headerBuffer);
				headerBuffer.clear();
			}
		}
		catch (Exception x)
		{
			// Every failure above is rethrown as code 130 with the generic message and the
			// original as the cause. This includes the two specific exceptions thrown in this
			// method.
			throw new CryptoException(x, 130,
									  CryptoUtil.getErrorMessage(130));
		}
	}

	public void decryptWithHeader(byte[] key, int padding, 
									 int algo, ByteBuilder result)
		throws CryptoException
	{
		try
		{
			// The body is decrypted from offset 2 + blockSize for inputLength − blockSize − 2
			// bytes, with the last flag true. For example, 50 input bytes with 16-byte blocks give
			// offset 18 and length 32.
			initDecryption(key, padding, algo);

			// discard the header
			byte[] decryptedData = cipher.decrypt(getInputBytes(),
												 2 + blockSize,
												getInputLength() -
												blockSize -
										   2, true);

			result.append(decryptedData);
		}
		catch (Exception x)
		{
			throw new CryptoException(x, 130,
									  CryptoUtil.getErrorMessage(130));
		}
	}

	public void initEncryption(byte[] key, int padding, int algo)
	{
		try
		{
			decrypting = false;

			blockSize = CryptoUtil.getBlockBits(algo) / 8;

			ByteBuilder scratch = new ByteBuilder();
			CryptoUtil.fillRandom(scratch, 2 +
																		blockSize);
			// Of the 2 + blockSize random bytes, the last byte copies the byte two places before
			// it, and the next-to-last copies the one three places before the end. With length 18,
			// byte 17 becomes byte 15 and byte 16 becomes byte 14.
			scratch.setByteAt(scratch.length() - 1,
							    scratch.byteAt(scratch.length() - 1 - 2));
			scratch.setByteAt(scratch.length() - 2,
							    scratch.byteAt(scratch.length() - 1 - 3));
			headerBuffer.append(scratch);

			// a temporary cipher with an all-zero IV encrypts the header
			cipher = CryptoUtil.createCipher(algo, key,
												new byte[blockSize],
												false, 4, 1);

			// Process the pending iv/header values
			resultBuffer.append(cipher.encrypt(headerBuffer.getBytes(), 0,
												  headerBuffer.length(), true));

			// The IV is taken from the encrypted header with the same ByteUtil.slice(…, 2,
			// blockSize) call that initDecryption applies to its input. This is how the reader
			// rebuilds the same cipher.
			cipher = CryptoUtil.createCipher(algo, key,
												ByteUtil.slice(resultBuffer.getBytes(),
																		  2,
																		  blockSize),
												false, 4, 1);
		}
		catch (Exception x)
		{
			throw new CryptoException(x, 130,
									  CryptoUtil.getErrorMessage(130));
		}
	}

	public void encryptWithHeader(byte[] key, int padding, int algo,
							  byte[] data, int len)
	{
		try
		{
			initEncryption(key, padding, algo);

			// The body is appended to resultBuffer directly after the encrypted header.
			resultBuffer.append(cipher.encrypt(data, 0, len, true));
		}
		catch (Exception x)
		{
			throw new CryptoException(x, 130,
									  CryptoUtil.getErrorMessage(130));
		}
	}

	@Override
	protected void readBlock()
		throws CryptoException
	{
		readOffset = 0;
		dataLength = 0;

		byte[] buffer = new byte[131072];
		int bytesRead = 0;

		// The chunk counts as the last one if no more input existed before reading, or if none is
		// available after reading.
		boolean isLastBuffer = !hasMoreInput();

		bytesRead = readInput(buffer, 131072);
		if (!isLastBuffer)
		{
			if (getAvailable() == 0)
			{
				isLastBuffer = true;
			}
		}
		
		if (bytesRead > 0)
		{
			pendingInput.append(buffer, bytesRead);
		}

		if (pendingInput.length() > 0)
		{
			try
			{
				// The pending length is rounded down to whole blocks. For example, 40 pending
				// bytes with 16-byte blocks gives 32, and 8 bytes stay pending.
				int bytesToProcess = (pendingInput.length() / blockSize) * blockSize;

				// Allocate a new buffer to hold the processed data before copying it
				// to the buffer allocated for us.
				ByteBuilder tempBuffer = new ByteBuilder();

				// dataLength was reset above, so the test is effectively bytesToProcess < 131072.
				// On the last chunk, all pending bytes, including a partial block, go through with
				// the last flag true. Otherwise only whole blocks are processed, with the flag
				// false, and the tail stays in pendingInput.
				if (isLastBuffer && bytesToProcess + dataLength < 131072)
				{
					if (decrypting)
					{
						tempBuffer.append(cipher.decrypt(pendingInput.getBytes(),
								0, pendingInput.length(),
								true));
					}
					else
					{
						tempBuffer.append(cipher.encrypt(pendingInput.getBytes(),
								0, pendingInput.length(),
								true));
					}

					pendingInput.clear();

					CryptoUtil.copy(tempBuffer.getBytes(),
							0, dataBuffer, dataLength, tempBuffer.length());
					dataLength += tempBuffer.length();
					
				}
				else
				{
					if (decrypting)
					{
						tempBuffer.append(cipher.decrypt(pendingInput.getBytes(),
									 0, bytesToProcess,
									 false));
					}
					else
					{
						tempBuffer.append(cipher.encrypt(pendingInput.getBytes(),
										 0, bytesToProcess,
										 false));
					}

					pendingInput.removeFirst(bytesToProcess);

					CryptoUtil.copy(tempBuffer.getBytes(),
						0, dataBuffer, dataLength, tempBuffer.length());
					dataLength += bytesToProcess;
				}
				}
				catch (Exception ex)
				{
					throw new CryptoException(ex, 130,
							CryptoUtil.getErrorMessage(130));
				
				}
			} 
	}

	@Override
	protected void processBuffer()
		throws CryptoException
	{
		// Drop any leftover header data.
		if (headerBuffer.length() > 0)
		{
			headerBuffer.clear();
		}

		// Only whole blocks of dataBuffer are processed. With dataLength 40 and 16-byte blocks, 32
		// bytes are processed and written, then the 8 leftover bytes are moved to the start and
		// dataLength becomes 8.
		int bytesToProcess = (dataLength / blockSize) * blockSize;
		
		if (bytesToProcess > 0)
		{
			byte[] result = null;
			try
			{
				if (decrypting)
				{
					result = cipher.decrypt(dataBuffer, 0, bytesToProcess, false);
				}
				else
				{
					result = cipher.encrypt(dataBuffer, 0, bytesToProcess, false);
				}
			}
			catch (Exception x)
			{
				throw new CryptoException(x, 123,
										  CryptoUtil.getErrorMessage(123));
			}

			writeOutput(result, bytesToProcess);
		}

		dataLength -= bytesToProcess;
		
		// push the leftovers to the top of the buffer
		
		CryptoUtil.copy(dataBuffer, bytesToProcess, dataBuffer, 0, dataLength);
	}

	@Override
	protected void processFinal()
		throws CryptoException
	{
		// Whatever remains in dataBuffer, possibly nothing, is processed with the last flag true.
		// The result is written even when it is empty.
		ByteBuilder result = new ByteBuilder();
		
		try
		{
			ByteBuilder pending = new ByteBuilder();
			if (dataLength > 0)
			{
				pending.append(dataBuffer, dataLength);
			}
			if (decrypting)
			{
				result.append(cipher.decrypt(pending.getBytes(),
					0, pending.length(), true));
			}
			else
			{
				result.append(cipher.encrypt(pending.getBytes(),
					0, pending.length(), true));
			}
		}
		catch (Exception x)
		{
			throw new CryptoException(x, 123,
					CryptoUtil.getErrorMessage(123));
		}

		writeOutput(result.getBytes(), result.length());
	}

	@Override
	protected void copyResult(ByteBuilder buffer)
		throws CryptoException
	{
		// Error 113 is raised only when output goes to a buffer and nothing was produced. Stream
		// output appends whatever resultBuffer holds.
		if (!isStreamOutput() && resultBuffer.length() <= 0)
		{
			throw new CryptoException(113,
									  CryptoUtil.getErrorMessage(113));
		}

		buffer.append(resultBuffer.getBytes(), resultBuffer.length());
	}

	@Override
	protected void loadResult()
		throws CryptoException
	{
		readInto(resultBuffer, -1);
	}

	@Override
	public String toString()
	{
		super.toString();
		// Display buffer data.
		textBuffer.append("\r\n\tEncrypted Data: ");
		if (!isStreamInput() && !isStreamOutput())
		{
			CryptoUtil.dumpBytes(getInputBytes(), getInputLength(), textBuffer);
		}
		else
		{
			textBuffer.append("[Dynamic Data]");
			if (isStreamInput())
			{
				textBuffer.append(", len = ");
				textBuffer.append(getAvailable());
			}
		}

		return textBuffer.asString();
	}
}
