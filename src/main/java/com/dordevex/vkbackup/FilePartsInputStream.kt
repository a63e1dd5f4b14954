/*
 * Limits read(ByteArray) to out_len bytes of the wrapped stream, tracked in point; once point
 * reaches out_len it returns -1 and resets point, so following calls read another out_len bytes.
 */
package com.dordevex.vkbackup

import java.io.InputStream

class FilePartsInputStream (var stream: InputStream): InputStream()
{
    var point = 0L
    var out_len = 0L

    override fun read(): Int {
        throw Throwable()
    }

    override fun read(b: ByteArray?): Int
    {
        if(point==out_len) {
            point = 0L
            return -1
        }
        if (b!!.size>out_len-point)
        {
            val out = stream.read(b, 0, (out_len-point).toInt())
            point+=out
            return out
        }
        else {
            val out = stream.read(b)
            point+=out
            return out
        }
    }

}
