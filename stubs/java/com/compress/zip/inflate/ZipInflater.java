// Stand-in for an outside zip library that can't be had here: inflates zlib data by handing on
// to the JDK's java.util.zip.Inflater.
package com.compress.zip.inflate;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZipInflater {

    /** Inflates the zlib data in packed into out, which must be filled exactly. */
    public void inflate(byte[] packed, byte[] out) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed);
            int done = 0;
            while (done < out.length && !inflater.finished()) {
                int n = inflater.inflate(out, done, out.length - done);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                done += n;
            }
            if (done != out.length) throw new IOException("Inflated " + done + " of " + out.length + " bytes");
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage());
        } finally {
            inflater.end();
        }
    }
}
