package com.pelmenix.utils.io;

import com.pelmenix.utils.exceptions.cciException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;

/** This class is used to process input given in either
	a file or STDIN */

public class IOManager {

	private transient PushbackReader m_ios;
	private int m_line = 0;

	private void setPushbackReader(Reader ios) {
	  if( ios instanceof PushbackReader ) {
		m_ios = (PushbackReader) ios;
	  } else if( ios instanceof FileReader ) {
		// Only file input gets an extra 512-character buffer. A reader that is already a
		// PushbackReader is used as it is, so anything already pushed back into it is kept.
		m_ios = new PushbackReader(new BufferedReader(ios, 512));
	  } else {
		m_ios = new PushbackReader(ios);
	  }
	}

	/** the default constructor takes the input from STDIN */
	public IOManager() {
	  InputStreamReader inp = new InputStreamReader(System.in);
	  setPushbackReader(inp);
	}

	public IOManager(String filename) throws cciException {
	  try {
	    InputStreamReader inp = new FileReader(filename);
	    setPushbackReader(inp);
	  } catch(FileNotFoundException e) {
		throw new cciException(e, "IOManager :: Problem opening " + filename);
	  }
	}
	
	/**
	 * Reads the remaining input up to its end
	 * @return the contents read
	 */
	public String get_file_contents() {
	
	  StringBuffer s = new StringBuffer();
	  int c = -1;
	  while (true) {
		// An IOException is reported as -1, so a read error ends the contents as if the input were
		// over.
		c = nextChar();
		switch (c) {
		  case -1: return (s.toString());
		  default: s.append((char)c);
		}
	  } 
	}

	public String readLine() {
	 return readString();
	}

	
	public void writeLine(String s) {
		System.out.print(s);
	}
	
	/**
	 * This will return the next character without throwing exception,
	 * turning a carriage return (with an optional line feed) into a line feed
	 * @return the character, or -1 at the end of input or on error
	 */
	private int nextChar() {

	  try {
		int c = m_ios.read();
		// CR LF counts as one line end, and a lone CR also becomes LF. If nothing is available yet
		// after the CR, it is taken as a line end by itself.
		if( c == '\r') {
		  // is it  part of end of line
		  if( m_ios.ready()) {
			c = m_ios.read();
			// The peeked character is pushed back so the next read sees it. The default pushback
			// of one character is all this needs.
			if( c != '\n') m_ios.unread(c);
			c='\n';
		  } else  {
			c='\n';
		  }
		}
		return(c);
	  } catch(IOException ioe) { return(-1); } 
	}

	private String readString() {
	  StringBuffer s = new StringBuffer();
	  int c = -1;
	  do {
		c = nextChar();
	    switch (c) {
		  // Returns null only when input ends with nothing read, so a last line with no line end
		  // is still returned.
		  case -1: return (s.length() > 0 ? s.toString() : null);
		  case '\n': m_line++;
	        return(s.toString());
		  // A backslash takes the next character literally, so an escaped line end joins the next
		  // line.
		  case '\\':
	  		c=nextChar();
			s.append((char)c);
	  		break;
	      default: s.append((char)c);
		}
      } while (c != -1);
	  return s.toString();
	}
}
