package LanveRen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs a cipher over bytes or streams. Input is a byte array or an InputStream; output is an
 * OutputStream or, without one, the result the subclass keeps (copyResult).
 * Pull: transform reads the input through readBlock, which leaves processed data in dataBuffer.
 * Push: write fills dataBuffer, processBuffer sends it on when full, and finish sends the rest
 * through processFinal.
 */
public abstract class CipherStreamBase
{
	// Data waiting to be processed (push), or processed data waiting to be read (pull).
	protected byte[] dataBuffer = new byte[131072];

	protected int dataLength;

	// Where reading of dataBuffer goes on (pull).
	protected int readOffset;

	// Filled by toString.
	protected ByteBuilder textBuffer = new ByteBuilder();

	private int mode;

	private byte[] inputBytes = ByteArrays.EMPTY;

	private int inputOffset;

	private InputStream inputStream;

	private boolean inputEnded;

	private OutputStream outputStream;

	// Set once the result prefix (copyResult) has gone to the output stream.
	private boolean prefixSent;

	protected void setMode(int mode)
	{
		this.mode = mode;
	}

	public void setInput(byte[] data)
	{
		inputBytes = data;
		inputOffset = 0;
		inputStream = null;
	}

	public void setInput(InputStream in)
	{
		inputStream = in;
		inputEnded = false;
	}

	public void setOutput(OutputStream out)
	{
		outputStream = out;
	}

	public abstract int getHeaderLength();

	protected abstract void readBlock() throws CryptoException;

	protected abstract void processBuffer() throws CryptoException;

	protected abstract void processFinal() throws CryptoException;

	protected abstract void copyResult(ByteBuilder buffer) throws CryptoException;

	protected abstract void loadResult() throws CryptoException;

	/**
	 * Pulls the whole input through the cipher. With an output stream the result prefix and then
	 * each processed block go there; otherwise stream input is loaded and the result copied into
	 * result.
	 */
	public void transform(ByteBuilder result) throws CryptoException
	{
		if (!isStreamOutput())
		{
			if (isStreamInput())
			{
				loadResult();
			}
			copyResult(result);
			return;
		}
		sendPrefix();
		while (nextBlock())
		{
			writeOutput(dataBuffer, dataLength);
		}
	}

	/** Pushes the first length bytes of data towards the output stream. */
	public void write(byte[] data, int length) throws CryptoException
	{
		sendPrefix();
		for (int offset = 0; offset < length;)
		{
			int count = Math.min(length - offset, dataBuffer.length - dataLength);
			System.arraycopy(data, offset, dataBuffer, dataLength, count);
			dataLength += count;
			offset += count;
			if (dataLength == dataBuffer.length)
			{
				processBuffer();
			}
		}
	}

	/** Sends what write left in the buffer through the final cipher call. */
	public void finish() throws CryptoException
	{
		sendPrefix();
		processFinal();
	}

	private void sendPrefix() throws CryptoException
	{
		if (!prefixSent)
		{
			prefixSent = true;
			ByteBuilder prefix = new ByteBuilder();
			copyResult(prefix);
			writeOutput(prefix.getBytes(), prefix.length());
		}
	}

	// Pulls the next processed block into dataBuffer; false once the input is used up.
	private boolean nextBlock() throws CryptoException
	{
		boolean more = hasMoreInput();
		readBlock();
		return dataLength > 0 || more;
	}

	/** Appends up to count processed bytes (all of them when count is -1) to buffer. */
	protected void readInto(ByteBuilder buffer, int count) throws CryptoException
	{
		while (count != 0)
		{
			if (readOffset < dataLength)
			{
				int n = count < 0 ? dataLength - readOffset : Math.min(count, dataLength - readOffset);
				buffer.append(ByteUtil.slice(dataBuffer, readOffset, n));
				readOffset += n;
				count = count < 0 ? count : count - n;
			}
			else if (!nextBlock())
			{
				return;
			}
		}
	}

	protected boolean isStreamInput()
	{
		return inputStream != null;
	}

	protected boolean isStreamOutput()
	{
		return outputStream != null;
	}

	protected byte[] getInputBytes()
	{
		return inputBytes;
	}

	protected int getInputLength()
	{
		return inputBytes.length;
	}

	/** Reads until count bytes or the end of the input; returns how many were read. */
	protected int readInput(byte[] buffer, int count) throws CryptoException
	{
		if (!isStreamInput())
		{
			int n = Math.min(count, inputBytes.length - inputOffset);
			System.arraycopy(inputBytes, inputOffset, buffer, 0, n);
			inputOffset += n;
			return n;
		}
		try
		{
			int n = inputStream.readNBytes(buffer, 0, count);
			inputEnded |= n < count;
			return n;
		}
		catch (IOException x)
		{
			throw new CryptoException(x, 123, CryptoUtil.getErrorMessage(123));
		}
	}

	protected boolean hasMoreInput()
	{
		return isStreamInput() ? !inputEnded : inputOffset < inputBytes.length;
	}

	/** Bytes the input can give without blocking. */
	protected int getAvailable() throws CryptoException
	{
		try
		{
			return isStreamInput() ? inputStream.available() : inputBytes.length - inputOffset;
		}
		catch (IOException x)
		{
			throw new CryptoException(x, 123, CryptoUtil.getErrorMessage(123));
		}
	}

	protected void writeOutput(byte[] data, int length) throws CryptoException
	{
		try
		{
			outputStream.write(data, 0, length);
		}
		catch (IOException x)
		{
			throw new CryptoException(x, 123, CryptoUtil.getErrorMessage(123));
		}
	}

	@Override
	public String toString()
	{
		textBuffer.clear();
		textBuffer.append(getClass().getSimpleName() + ": mode = " + mode);
		return textBuffer.asString();
	}
}
