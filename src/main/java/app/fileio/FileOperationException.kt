/*
 * An IOException with constructors for a fixed default message, no message, a custom message or
 * cause, and a file-operation message.
 */
package app.fileio

import java.io.File
import java.io.IOException

internal open class FileOperationException : IOException
{
    constructor() : super("The encrypted backup could not be processed.")
{
}
constructor( ignored: Int) : super()
{

}
constructor( message: String?) : super(   message)
{

}
constructor( cause: Throwable?) : super(    cause)
{

}
constructor( message: String?,  cause: Throwable?) : super( message,    cause)
{

}
    // Builds "source -> dest: error", leaving out the arrow part when dest is null.
    constructor(source: File, dest: File?, error: String) : super(StringBuilder(source.toString()).apply {
        if (dest != null)
            append(" -> $dest")
    }.append(": $error").toString())
}
