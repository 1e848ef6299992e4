package LanveRen;

import java.io.IOException;
import java.io.OutputStream;

/**
 * All writes go to an in-memory buffer, read back with toByteArray(); data reaches a file only
 * in file mode, and only on close().
 */
class FileBufferStream extends OutputStream
{
	private String name, encoding = "", filePath;
	private OutputBuffer buffer;
	private String path;
	private boolean inMemory;
	private ServiceRegistry serviceRegistry;
	private int flags;
	private boolean append;
	/**
	 * Constructor for in memory buffering.
	 */
	public FileBufferStream(String name, int flags, String encoding, String path, boolean append){
		 buffer=new OutputBuffer();
		 serviceRegistry=null;
		 filePath=null;
		 inMemory=true;
		 this.flags=flags;
		 this.encoding=encoding;
		 this.path=path;
		 this.name=name;
		 this.append=append;
	}	
	
	/**
	 * Use this constructor when you want to buffer data into a file instead of in memory.  Once the caller
	 * has finished writing (only on close) the data from the memory buffer will be persisted to the file.
	 * @param filePath
	 */
	public FileBufferStream(String filePath,ServiceRegistry registry){
		 inMemory=false;
		 this.filePath=null;
		 buffer=new OutputBuffer();
		 serviceRegistry=registry;
		 this.filePath=filePath;

	} 
	
	public String getFilePath()
	{
		return filePath;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setFilePath(String val)
	{
		filePath=val;
	}
	
	public void setName(String val)
	{
		name=val;
	}

	/** The bytes written so far. */
	public byte[] toByteArray()
	{
		return buffer.toByteArray();
	}

	/**
	 * Closes the stream, persists data buffered in memory to the destination file.
	 * Caller is responsible for invoking this method, otherwise the data will not
	 * be persisted to disk.
	 */
	@Override
	public void close() throws IOException
	{
		byte[] bytes=buffer.toByteArray();
		
		if(inMemory){ 
			 if(name!=null){
			}
		}
		else
		{
			// In file mode with a null path the buffered bytes are dropped.
			if(filePath!=null)
			{
				FileService fileService=(FileService)(serviceRegistry.getService("file.service"));
				try (OutputStream fbs=fileService.openOutputStream(filePath, "wf", true)) {
					fbs.write(bytes, 0, bytes.length);
				} catch (CrmException e) {
					// OutputStream.close() may only throw IOException, so only the message is
					// carried over; the cause is not attached.
					throw new IOException(e.getMessage());
				}
			}
		}
		
	}
	/**
	 * This method will buffer data and will not persist it immediately.  All writes will be buffered and then
	 * persisted when the close() method is invoked.
	 */
	@Override
	public void write(byte[] data) throws IOException
	{
		buffer.write(data);
	}
	
	/**
	 * write(byte[], int, int) is not overridden, so OutputStream's default routes each byte
	 * through this method into the buffer.
	 */
	@Override
	public void write(int data)
	{
		buffer.write(data);
	}
	
}
