/*
 * Holds one string and moves it to and from a stream as a single modified-UTF-8 record through the
 * nested serializer. Reading builds an instance with the package-private constructor and then sets
 * the private field. A null stream makes read return null, and write does nothing when the stream
 * or the object is null.
 */
package com.flurry.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TextHolder {
    private String text;

    public static final class StringSerializer implements Serializer {
        @Override
        public final Object read(InputStream inputStream) throws IOException {
            if (inputStream == null) {
                return null;
            }
            DataInputStream utfInputStream = new UtfInputStream(this, inputStream);
            TextHolder obj = new TextHolder((byte) 0);
            // readUTF reads a two-byte length prefix and then that many bytes, so a truncated
            // stream throws EOFException.
            obj.text = utfInputStream.readUTF();
            return obj;
        }

        @Override
        public final void write(OutputStream outputStream, Object obj) throws IOException {
            TextHolder textHolder = (TextHolder) obj;
            if (outputStream != null && textHolder != null) {
                DataOutputStream utfOutputStream = new UtfOutputStream(this, outputStream);
                // writeUTF throws when text is null or encodes to more than 65535 bytes.
                utfOutputStream.writeUTF(textHolder.text);
                utfOutputStream.flush();
            }
        }
    }

    /**
     * Lets the serializer reach the private constructor; text stays null until read assigns it.
     */
    TextHolder(byte b) {
        this();
    }

    private TextHolder() {
    }

    public TextHolder(String str) {
        this.text = str;
    }

    public final String getText() {
        return this.text;
    }
}
