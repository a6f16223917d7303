// Stands in for the head-mounted display service's frame holder (com.six15.hudservice, not served): one JPEG image.
package com.six15.hudservice;

public class ByteFrame {
    public byte[] jpgBuffer;

    public void set_byte(byte[] bytes) {
        jpgBuffer = bytes;
    }
}
