/*
 * Computes a SHA-256 fingerprint of the saved sources and of selected metadata rows, and provides
 * two string helpers. The bytes hashed are laid out as: the version int 2, then each saved_sources
 * row tagged with byte 1, a 0 terminator, then each matching metadata row tagged with 2, and a
 * final 0. ORDER BY in both queries keeps the digest independent of row storage order.
 */
package app.backup

import android.database.sqlite.SQLiteDatabase
import app.background.KeyStoreCipher
import org.json.JSONObject
import streams.ByteSink
import java.io.DataOutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

object BackupDigest {
    fun normalize(value: String): String {
        val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFC).lowercase(Locale.ROOT)
        return Pattern.compile("\\s+").matcher(normalized).replaceAll(" ")
    }

    fun isBackupFileName(value: String): Boolean {
        // matches() needs the whole name to fit the pattern, so uppercase hex or any extra path
        // text is rejected.
        return Pattern.compile(
            "backup-restore-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.db",
        ).matcher(value).matches()
    }

    fun computeDigest(database: SQLiteDatabase, cipher: KeyStoreCipher): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val output = DataOutputStream(DigestOutputStream(ByteSink(2), digest))
        output.writeInt(2)
        database.rawQuery(
            "SELECT id,current_generation,revision,config FROM saved_sources ORDER BY id",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                output.writeByte(1)
                writeLengthPrefixed(output, cursor.getString(0))
                writeLengthPrefixed(output, cursor.getString(1))
                output.writeLong(cursor.getLong(2))
                writeLengthPrefixed(output, cursor.getString(3))
            }
        }
        output.writeByte(0)
        database.rawQuery(
            "SELECT key,value FROM metadata WHERE key IN " +
                "('selected_source','free_source','active','library_revision','legacy_guide_list') " +
                "OR key GLOB 'guide_configuration:*' OR key GLOB 'list_name:*' ORDER BY key",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                output.writeByte(2)
                val key = cursor.getString(0)
                writeLengthPrefixed(output, key)
                // Only the decrypted JSON's revision enters the digest, so other edits inside a
                // guide configuration leave the fingerprint unchanged; a missing revision key
                // makes getString throw.
                val value = if (key.startsWith("guide_configuration:")) {
                    JSONObject(cipher.decrypt(cursor.getString(1))).getString("revision")
                } else {
                    cursor.getString(1)
                }
                writeLengthPrefixed(output, value)
            }
        }
        output.writeByte(0)
        output.flush()
        return digest.digest()
    }

    fun writeLengthPrefixed(output: DataOutputStream, value: String) {
        // A 4-byte big-endian length comes before the UTF-8 bytes, so ("ab","c") and ("a","bc")
        // hash differently; the array is zeroed even if a write throws.
        val bytes = value.toByteArray(Charsets.UTF_8)
        try {
            output.writeInt(bytes.size)
            output.write(bytes)
        } finally {
            bytes.fill(0)
        }
    }
}
