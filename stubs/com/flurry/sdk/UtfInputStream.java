/*
 * Stand-in for an internal class of the Flurry analytics SDK (an outside library that cannot be had
 * here): the DataInputStream that TextHolder.StringSerializer reads its UTF string through. The
 * owner argument (the serializer that made it) is not kept.
 */
package com.flurry.sdk;

import java.io.DataInputStream;
import java.io.InputStream;

final class UtfInputStream extends DataInputStream {

    UtfInputStream(TextHolder.StringSerializer owner, InputStream in) {
        super(in);
    }
}
