package unnamed;

import javax.microedition.io.Connection;

/**
 * A connection that holds nothing; RpgCanvas.openResource makes one for "sms" addresses.
 */
final class XConnection implements Connection {

    public void close() {
    }
}
