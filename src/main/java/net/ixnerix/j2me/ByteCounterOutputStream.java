package net.ixnerix.j2me;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that discards the data and only counts the bytes written to it.
 *
 */
final class ByteCounterOutputStream extends OutputStream {
	int size = 0;
    /**
     * Construct a default Byte Counter OutputStream
     */
    public ByteCounterOutputStream() {
		super();
		size = 0;
    }

	/**
	 * Clears the count so one instance can measure several writes in turn.
	 */
	public void reset(){
		size = 0;
	}

	public int size() {
		return size;
	}

    /**
     * count some bytes.
     *
     * @param buf the bytes to count
     * @exception IOException if an I/O error occurs
     */
    public void write(byte buf[]) throws IOException {
		// A null buf throws NullPointerException.
		size += buf.length;
    }

    /**
     * count some bytes.
     *
     * @param buf the buffer holding the bytes
     * @param off starting location in buf
     * @param len number of bytes to count
     * @exception IOException if an I/O error occurs
     */
    public void write(byte buf[], int off, int len) throws IOException {
 		// Adds len without checking off or len against buf, so any len is counted as given.
 		size += len;
    }

    /**
     * count a byte.
     *
     * @param b the byte to count
     * @exception IOException if an I/O error occurs
     */
    public void write(int b) throws IOException {
		size ++;
    }

    /**
     * close the stream.
     *
     * @exception IOException if an error occurs while closing the stream
     */
    public void close() throws IOException {
       	// Nothing is buffered or held, so close and flush only defer to OutputStream.
       	super.close();
    }

    /**
     * flush the stream.
     *
     * @exception IOException if an I/O error occurs
     */
    public void flush() throws IOException {
        super.flush();
    }
	
}
