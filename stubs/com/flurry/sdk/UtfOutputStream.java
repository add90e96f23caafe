/*
 * Stand-in for an internal class of the Flurry analytics SDK (an outside library that cannot be had
 * here): the DataOutputStream that TextHolder.StringSerializer writes its UTF string through. The
 * owner argument (the serializer that made it) is not kept.
 */
package com.flurry.sdk;

import java.io.DataOutputStream;
import java.io.OutputStream;

final class UtfOutputStream extends DataOutputStream {

    UtfOutputStream(TextHolder.StringSerializer owner, OutputStream out) {
        super(out);
    }
}
