/*
 * Applies one of three steps to a BackupState, chosen by which constructor built it, since the
 * order of the catalogue, database and invoker arguments sets mode 0, 1 or 2. Mode 0 checks the
 * plan against the restore database and binds its namespace. Mode 1 writes the list name, the
 * record transaction and ownership metadata into the catalogue. Mode 2 stores a guide
 * configuration built from the last revision record visited.
 */
package app.backup

import android.database.sqlite.SQLiteDatabase
import catalogue.EncryptedCatalogue
import app.guide.GuideConfig
import app.home.SourceConfig
import kotlin.jvm.internal.Ref
import app.storage.DefaultPolicy
import app.background.KeyStoreCipher
import app.ui.JobInvoker
import app.iptv.AppUtils
import java.util.UUID

class PlanStep : Function1<BackupState, Unit> {
  val mode: Int
  val catalogue: EncryptedCatalogue
  val database: RestoreDatabase
  val invoker: JobInvoker

  constructor(catalogue: EncryptedCatalogue, database: RestoreDatabase, invoker: JobInvoker) {
    mode = 0
    this.catalogue = catalogue
    this.database = database
    this.invoker = invoker
  }

  constructor(database: RestoreDatabase, catalogue: EncryptedCatalogue, invoker: JobInvoker) {
    mode = 1
    this.database = database
    this.catalogue = catalogue
    this.invoker = invoker
  }

  constructor(database: RestoreDatabase, invoker: JobInvoker, catalogue: EncryptedCatalogue) {
    mode = 2
    this.database = database
    this.invoker = invoker
    this.catalogue = catalogue
  }

  override operator fun invoke(plan: BackupState) {
    when (mode) {
      0 -> {
        val remoteId = plan.generation
        val localId = plan.listId
        val id = plan.id
        val config = plan.config
        config.validate()
        // In the demonstration catalogue only the default policy is accepted.
        require(!(catalogue.isDemonstrationCatalogue && config != DefaultPolicy.DEFAULT))
        // Round-tripping through UUID rejects any non-canonical form; for example an upper-case
        // UUID fails because toString yields lower case.
        require(UUID.fromString(localId).toString() == localId &&
          UUID.fromString(remoteId).toString() == remoteId)
        val record = database.loadSource(id)
        // A local source must be owned in the restore database with an identical local config; any
        // other kind must be unowned, with a config equal to one rebuilt from the record's fields.
        if (record.kind == "local") {
          check(database.usable)
          val state = database.readRestoreSource(id)
          require(state.owned && state.config.kind == "local" &&
            database.loadSource(id).kind == "local")
          require(state.config == config)
        } else require(!plan.owned && config == SourceConfig(record.kind, record.address,
          record.username, record.password))
        database.bindNamespace(record, AppUtils.sourceFingerprint(config), invoker)
      }
      1 -> {
        val listName = database.loadSource(plan.id).title
        // An empty title writes nothing; otherwise the title is encrypted with the catalogue's
        // cipher and stored under the list id.
        if (listName.length > 0) catalogue.writeMetadata(
          "list_name:" + plan.listId, (catalogue.sink as KeyStoreCipher).encrypt(listName))
        database.forEachSourceRecord(2, plan.id, invoker, engineRecordTransaction(database, plan, catalogue))
        // Ownership is stored under the local address, with the generation as its value.
        if (plan.owned) catalogue.writeMetadata("backup_owned_local:" + plan.config.address,
          plan.generation)
      }
      else -> {
        val value = Ref.ObjectRef<String>()
        value.element = ""
        // Each kind 5 record overwrites value, so the last one visited supplies the revision; with
        // none, value stays empty.
        database.forEachSourceRecord(5, plan.id, invoker) { _, record -> value.element = (record as app.backup.snapshot.RevisionRecord).revision }
        // Each run stores the guide configuration with a freshly generated random UUID.
        val dao = SourceDatabase(catalogue.backend as SQLiteDatabase, catalogue.sink as KeyStoreCipher, 1)
        dao.putGuideConfiguration(GuideConfig(AppUtils.sourceFingerprint(plan.config), value.element,
          UUID.randomUUID().toString(), true, true, plan.listId))
      }
    }
  }
}
