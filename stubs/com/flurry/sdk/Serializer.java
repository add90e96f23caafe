/*
 * Stand-in for an internal interface of the Flurry analytics SDK (an outside library that cannot be
 * had here): reads and writes one object on a stream. Only TextHolder uses it.
 */
package com.flurry.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Serializer {

    Object read(InputStream inputStream) throws IOException;

    void write(OutputStream outputStream, Object obj) throws IOException;
}
