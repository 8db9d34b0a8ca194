/*
 * Wraps a Context so its storage lives apart from the wrapped one. Cache, files and no-backup
 * directories get a "demonstration" subfolder, and database and shared-preference names get a
 * "demonstration_" prefix. getApplicationContext returns this wrapper, so code that asks for the
 * application context still gets the redirected storage.
 */
package app.storage

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase

import java.io.File

class PrefixedContext(context: Context ) : ContextWrapper(context)
{
    override fun getApplicationContext(): Context = this
    override fun getCacheDir(): File {
         val baseDir: File=super.getCacheDir();
         val dir=( File(baseDir, "demonstration"));
         // Creates the subfolder on first use, and check throws IllegalStateException if the path
         // is neither a directory nor creatable, for example when a plain file has that name.
         check(dir.isDirectory || dir.mkdirs())
           return (dir);
}
    override fun getDatabasePath(name:  String): File{
         // For example, the name "notes.db" resolves to the path for "demonstration_notes.db".
         val databasePath: File= super.getDatabasePath((("demonstration_")+ (name)))
           return databasePath;
 }
    override fun getFilesDir(): File {
        val baseDir: File = super.getFilesDir()
          val dir=(File(baseDir, "demonstration"))
          check(dir.isDirectory || dir.mkdirs())
           return (dir)
}
    override fun getNoBackupFilesDir(): File {
        val baseDir: File = super.getNoBackupFilesDir()
          val dir=(File(baseDir, "demonstration"))
          check(dir.isDirectory || dir.mkdirs())
           return (dir)
}
    override fun  openOrCreateDatabase( name:  String,  mode: Int,  factory: SQLiteDatabase.CursorFactory?, errorHandler: DatabaseErrorHandler?) : SQLiteDatabase {     return  (super.openOrCreateDatabase((("demonstration_")+ (name)), mode, factory, errorHandler)) }
    /**
     * Deletion uses the same prefix, so it removes only the database that openOrCreateDatabase
     * created.
     */
    override fun  deleteDatabase( name: String ) : Boolean{ return  super.deleteDatabase((("demonstration_")+name)) }
    /**
     * The preference file "settings" becomes "demonstration_settings", kept apart from the
     * unprefixed one.
     */
    override fun  getSharedPreferences( name: String , mode: Int ) : SharedPreferences{ return (super.getSharedPreferences("demonstration_"+name,mode)) }
    override fun  openOrCreateDatabase( name: String ,  mode: Int ,  factory: SQLiteDatabase.CursorFactory? ) : SQLiteDatabase{
        return super.openOrCreateDatabase("demonstration_"+name,mode,factory  )  }
    }
