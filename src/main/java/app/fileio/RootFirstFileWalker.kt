/*
 * Returns the root first, then each direct child of the root, one per nextFile call, and null once
 * they are exhausted.
 */
package app.fileio

import java.io.File

internal class RootFirstFileWalker(root: File) : SessionToken(root)
{
 var rootVisited: Boolean=false
  var children: Array<File>? = null
var childIndex: Int=0
     override fun nextFile(): File?
    {
        // Once every child has been returned, further calls keep returning null.
        if(children!=null&&this.childIndex>=(this.children!!).size)
           return null
        if(!rootVisited)
        {
            rootVisited=true
            return root
        }
       var  clist:Array<File>?=children
        if (clist==null) {
            // Children are listed lazily on the second call, and a null listing or an empty
            // directory ends the walk there.
            clist=root.listFiles()
            if (clist==null) {
                return null
            }
            children=clist
            if (clist.isEmpty()) {
                return null
            }
        }
        val p: File? = children!![childIndex];     childIndex++;  return p
    }
    }
