package app.fileio

import java.io.File

/**
 * One directory of a file walk: [nextFile] gives the files it yields in turn, then null.
 * RootFirstFileWalker and RootLastFileWalker are its two orders.
 */
internal abstract class SessionToken(val root: File) {
    abstract fun nextFile(): File?
}
