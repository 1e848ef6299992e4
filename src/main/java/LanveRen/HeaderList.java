package LanveRen;

import java.util.Vector;

/**
 * The {@code HeaderList} class encapsulates a list of HTTP headers.
 */
class HeaderList
{
	/** The list of headers which this {@code HeaderList} holds onto. */
	private Vector           headers;

	private String headerText="";


	private static boolean isLinearWhitespace( char c )
	{
		return (c == 0x20 || c == 0x09);  // SPACE or HT
	}



	/** Constructs an empty {@code HeaderList} object. */
	HeaderList()
	{
		headers = new Vector();
	}


	/**
	 * Constructs a {@code HeaderList} starting with the specified headers.
	 */
	HeaderList(String headerText)
	{
		this.setHeaderText(headerText);
		// The vector must exist before parseHeaders, which clears it and fills it.
		headers = new Vector();
        parseHeaders();
	}

	public void setHeaderText(String headerText)
	{
		this.headerText = headerText;
	}

	/**
	 * Returns the header count.
	 * @return int  the number of headers in this {@code HeaderList}
	 */
	public int size() {  return (headers.size());  }


	public String getName(int i) {  return (((HeaderEntry)headers.elementAt(i)).getName());  }
	public String getValue(int i) {  return (((HeaderEntry)headers.elementAt(i)).getValue());  }


	/** The value of the first header called name (any case), or "" if there is none. */
	public String get(String name) {  return getHeaderValue(headers, name);  }

	/** Sets header name to value, in place of any header of that name. */
	public void put(String name, String value)
	{
		HeaderEntry old;
		while ((old = findHeader(headers, name)) != null) headers.removeElement(old);
		headers.addElement(new HeaderEntry(name, value));
	}

	public void parseHeaders() {
		parse(this.headers, headerText);
	}


	/**
	 * Extracts the name of a header.<br>
	 * The header should have the form "name: value" or it can start with
	 * linear whitespace, which is a multi-line header.<br>
	 * The ':' can be omitted.
	 * @param   header the header text
	 * @return  the name, or the empty string if the extraction failed
	 */
	static String extractName(String header)
	{
		if ((header == null  ||  header.length() == 0)
			||  isLinearWhitespace(header.charAt(0))) return("");
		int pos = header.indexOf(':');
		if (pos == -1) pos = header.length();
		return(header.substring( 0, pos ));
	}



	/**
	 * Extracts the value of a header.<br>
	 * The header should have the form "name: value" or it can start with
	 * linear whitespace, which is a multi-line header.<br>
	 * The ':' can be omitted.
	 * @param   header the header text
	 * @return  the value, or the empty string if there is no ':'
	 */
	static String extractValue(String header)
	{
		if ((header == null  ||  header.length() == 0)
			||  isLinearWhitespace(header.charAt(0))) return(header == null ? "" : header);
		// Prefers ": " so the single space after the colon is not part of the value.
		int pos = header.indexOf(": ");
		if (pos != -1) return(header.substring(pos + 2));
		pos = header.indexOf(':');
		if (pos == -1) return("");
		return(header.substring(pos + 1));
	}



	/**
	 * Parses the header list into the specified {@code Vector}.
	 * @param   list     the Vector where to store the HeaderEntry objects
	 * @param   headers  the header list
	 */
	public static void parse(Vector list, String headers) {
		parseLines(list, headers, null);
	}



	/**
	 * Parses the header list into the specified {@code Vector}.<br>
	 * <code>errorLine</code> should be a String array of 1 element, which will
	 * receive a message for an offending line.
	 * @param   list        the Vector where to store the HeaderEntry objects
	 * @param   headers     the header list
	 * @param   errorLine   (optional) array where to return the offending line
	 */
	public static void parseLines(Vector list, String headers, String[] errorLine) {
		list.clear();
		if (headers == null  ||  headers.length() == 0) return;

		int pos=0;
		while (pos < headers.length()) {

			// get a line, unfolding continuations
			String line = "";
			// A CRLF followed by a space or tab continues the same header. The CRLF is kept in the
			// value.
			while (pos < headers.length()) {
				int crPos = headers.indexOf("\r\n", pos);
				if (crPos == -1) {
					line += headers.substring(pos);
					pos  = headers.length();
					break;
				} else {
					line += headers.substring(pos, crPos);
					pos = crPos + 2;
					// A CRLF at the very end ends the line without starting another one.
					if (pos == headers.length()) break;
					// multi-line
					if (isLinearWhitespace(headers.charAt(pos)))
						line += "\r\n";
					else
						break;
				}
			}
			if (line.length() == 0) continue;

			// find name separator
			boolean inquote = false;
			int colPos = 0;
			// A colon inside double quotes does not end the name.
			while (colPos < line.length()) {
				char c = line.charAt(colPos);
				if (c == '"') inquote = !inquote;
				if (c == ':'  &&  !inquote) break;
				colPos++;
			}
			// A line with no colon is skipped. Only the last such line is reported in
			// errorLine[0].
			if (colPos >= line.length()) {
				if (errorLine != null) errorLine[0] = "Invalid header line '"+line+"'.";
				continue;
			}
			String name = line.substring(0, colPos++).trim();
			while (colPos < line.length()  &&  isLinearWhitespace(line.charAt(colPos)))
				colPos++;
			String value = line.substring(colPos).trim();

			// append multi-line value? (nothing to append to before the first header: skipped)
			if (name.length() == 0) {
				if (!list.isEmpty()) ((HeaderEntry)list.lastElement()).appendValue(value);
				continue;
			}

			// add
			list.addElement(new HeaderEntry(name, value));
		}
	}


	/**
	 * Converts the headers to a list of headers (as they appear in an HTTP header).<br>
	 * Each header line is terminated by CR+LF.
	 * @return  the headers as plain text, separated by CR+LF
	 */
	public static String toHeaderString(Vector headers)
	{
		String text = "";
		for (int i=0; i<headers.size(); i++) {
			HeaderEntry header = (HeaderEntry)headers.elementAt(i);
			// A nameless entry is written as a leading space plus its value, which is a
			// continuation line. For example, "Host" and "x" give "Host: x\r\n".
			if (header.getName().length() > 0) text += header.getName() + ":";
			text += ' ' + header.getValue() + "\r\n";
		}
		return(text);
	}


	/**
	 * Checks whether the header list contains the specified header.
	 * @param   headers  the header list
	 * @param   name     the name of the header to search for
	 * @return  whether the header was found
	 */
	public static boolean containsHeader(Vector headers, String name)
	{
		for (int i=0; i<headers.size(); i++) {
			if (((HeaderEntry)headers.elementAt(i)).matches(name))
				return(true);
		}
		return(false);
	}



	/**
	 * Returns the specified header.
	 * @param   headers  the header list
	 * @param   name     the name of the header to search for
	 * @return  the header, or 'null' if none
	 */
	public static HeaderEntry findHeader(Vector headers, String name)
	{
		if (headers == null) return(null);
		for (int i=0; i<headers.size(); i++) {
			HeaderEntry h = (HeaderEntry)headers.elementAt(i);
			if (h.matches(name)) return(h);
		}
		return(null);
	}


	/**
	 * Extracts the value of the specified header.
	 * @param   headers  the header list
	 * @param   name     the name of the header to search for
	 * @return  the value of the header, an empty string if the header does not exist
	 */
	public static String getHeaderValue(Vector headers, String name)
	{
		HeaderEntry hdr = findHeader(headers, name);
		return(hdr != null ? hdr.getValue() : "");
	}



	/**
	 * Unfolds a multiline text to be on a single line (replaces CR+LF+SPACE by SPACE).
	 * @param   text   the text where to unfold
	 * @return  the text on a single line
	 */
	public static String unfold(String text)
	{
		String result = "";
		int pos = 0;
		while (pos < text.length()) {
			int crPos = text.indexOf("\r\n", pos);
			if (crPos < 0) {
				result += text.substring(pos);
				pos = text.length();
			} else {
				result += text.substring(pos, crPos);
				pos = crPos + 2;
				// A CRLF before whitespace is dropped and the whitespace kept, so "a\r\n b"
				// becomes "a b". Other CRLFs stay, except a trailing one.
				if (pos < text.length()  &&  !isLinearWhitespace(text.charAt(pos)))
					// there is no space/tab right after the CRLF
					result += "\r\n";
			}
		}
		return(result);
	}



}
