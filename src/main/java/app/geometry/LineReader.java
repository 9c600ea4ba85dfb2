/*
 * Splits character input into lines ended by \n, \r or \r\n, reading one character at a time.
 */
package app.geometry;

import java.io.IOException;
import java.io.InputStreamReader;

public final class LineReader {
	private final InputStreamReader reader;
	/**
	 * 1 means buf holds a character read after a lone \r, and that character starts the next line;
	 * -1 means the last read hit end of input.
	 */
	private int lastRead = 0;
	private char[] buf;
	private boolean eof = false;
	
    public LineReader(InputStreamReader reader){
    	this.reader = reader;
    }
    
    public final boolean isEof() {
    	return this.eof;
    }
    
    public final String readLine() throws IOException {
        String output = new String();

        if (this.buf==null) {
        	this.buf = new char[1];
        }

        // A character read after a lone '\r' starts this line.
        if (lastRead!=1) {
        	lastRead = reader.read(buf, 0, 1);
        }
        
        if (lastRead==-1) {
            this.eof=true;
        }
        
        while(buf[0]!='\r' && buf[0]!='\n' && lastRead!=-1) {
            if (lastRead == 1) {
            	output += buf[0];
            }
            
            lastRead = reader.read(buf, 0, 1);
        }
        
        lastRead = 0;

        // A \n right after \r is consumed. eof is set only when a read at the start or after \r
        // finds no input, so a final line without a terminator returns with eof false, and the
        // next call returns an empty string with eof true.
        if (buf[0]=='\r') {
            lastRead = reader.read(buf, 0, 1);
            
            if (lastRead==-1) {
                this.eof = true;
            }
            
            if (buf[0]=='\n') {
                lastRead = 0;
            }
        }

        return output;
    }
}
