/*
 * Appends each channel it is invoked with to the shared items list, and every kind value adds it
 * the same way.
 */
package app.storage

import app.home.SourceChannel

import java.util.ArrayList

internal class CollectingAction(  val items: ArrayList<SourceChannel>  ,val kind: Int ) : (SourceChannel) -> Unit
{
    override fun invoke(channel: SourceChannel){
        when(kind) {
          0->{this.items.add(channel) }
          1->{this.items.add(channel) }
        else-> {this.items.add(channel)
        }
        }
     } }
