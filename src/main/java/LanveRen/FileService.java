package LanveRen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens the files the driver writes.
 */
class FileService
{
	/**
	 * Opens path for writing. A mode with 'a' appends to the file; any other ('w') replaces it.
	 * createDirs makes missing parent folders first.
	 */
	public OutputStream openOutputStream(String path, String mode, boolean createDirs) throws CrmException
	{
		try {
			File parent = new File(path).getAbsoluteFile().getParentFile();
			if (createDirs && parent != null) parent.mkdirs();
			return new FileOutputStream(path, mode.indexOf('a') >= 0);
		} catch (IOException ex) {
			throw new CrmException("500", "The file '" + path + "' could not be opened: " + ex.getMessage(), ex);
		}
	}
}
