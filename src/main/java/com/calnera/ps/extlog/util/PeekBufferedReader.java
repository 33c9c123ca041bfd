package com.calnera.ps.extlog.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

/**
 * A BufferedReader which can 'peek' multiple readLine operations ahead.
 */
public class PeekBufferedReader {
    protected int lineNumber = -1;
    protected BufferedReader reader;
    protected LinkedList buffer = new LinkedList();
    
    public PeekBufferedReader(Reader r) {
        reader = new BufferedReader(r);
    }

    /** Read and return a whole line from the stream */
    public String readLine() throws IOException {
        lineNumber++;
        if (buffer.size() > 0) {
            return (String)buffer.removeFirst();
        } else {
            return reader.readLine();
        }
    }

    /** Read a line from the stream, leaving the stream pointer unmoved. */
    public String peekLine() throws IOException {
        String line = reader.readLine();
        buffer.addLast(line);
        return line;
    }

    /** Positions this BufferedReader back at the beginning of the most recently peeked line. */
    public void unpeek() {
        while (buffer.size() > 1) {
            buffer.removeFirst();
        }
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
