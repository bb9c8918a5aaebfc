/*
 * Renders a throwable's full stack trace, as printStackTrace prints it, into a returned string.
 */
package online.ixvalin.player.extension

import java.io.PrintWriter
import java.io.StringWriter

fun Throwable.dumpAsString(): String {
    val writer = StringWriter(256)
    val printWriter = PrintWriter(writer, false)
    this.printStackTrace(printWriter)
    printWriter.flush()
    return writer.toString()
}
