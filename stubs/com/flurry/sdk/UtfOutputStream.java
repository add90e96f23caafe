/*
 * Stand-in for an internal class of the Flurry analytics SDK (an outside library that cannot be had
 * here): the DataOutputStream that TextHolder.StringSerializer writes its UTF string through. The
 * owner argument is the serializer that made it.
 */
package com.flurry.sdk;

import java.io.DataOutputStream;
import java.io.OutputStream;

final class UtfOutputStream extends DataOutputStream {

    private final TextHolder.StringSerializer owner;

    UtfOutputStream(TextHolder.StringSerializer owner, OutputStream out) {
        super(out);
        this.owner = owner;
    }
}
