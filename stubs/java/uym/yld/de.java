// Stand-in for outside code: the stream that the original reads bundled resources through.
// It passes the bytes of the wrapped stream through unchanged.
package uym.yld;

import java.io.FilterInputStream;
import java.io.InputStream;

public class de extends FilterInputStream {

    public de(final InputStream in) {
        super(in);
    }
}
