/*
 * IOException signalling that a size limit was exceeded, with or without a message.
 */
package test.bje.cp.tool.servlet.multipart;

import java.io.IOException;

public class ExceededSizeException extends IOException {

    public ExceededSizeException() {
        super();
    }

    public ExceededSizeException(String msg) {
        super(msg);
    }
}
