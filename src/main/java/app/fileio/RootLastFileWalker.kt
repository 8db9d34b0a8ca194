/*
 * Returns each direct child of the root first, then the root itself, then null. For example, a
 * root with children a and b yields a, b, root, null.
 */
package app.fileio

import java.io.File

internal class RootLastFileWalker(root: File) : SessionToken(root)
{
     var rootVisited: Boolean=false
      // Set once listing the root's children has failed
      var childrenListed: Boolean=false
    var children: Array<File>? = null
    var childIndex: Int=0

     override fun nextFile(): File?{
        // Lists children on the first call, and a null listing sets childrenListed so the listing
        // is not retried and the root comes next.
        if (!childrenListed && children==null) {
             children=root.listFiles()
            if (children==null) {
                childrenListed=true
            }
        }
        val clist2=children
        if (clist2!=null && childIndex<clist2.size) {
            val nextFile=clist2[childIndex]
            childIndex= childIndex+1
            return nextFile
        }
        // Reached after the children run out or the listing failed.
        if (!rootVisited) {
            rootVisited=true
               return root
        }
        return null
}
}
