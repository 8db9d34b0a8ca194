package app.util

/**
 * True for the private store's file names: a lowercase UUID with the ".grn" suffix, as every
 * caller of DeviceStore makes them and as SourceConfig and PairedFilesCleanup check them.
 */
fun String.isValidName(): Boolean =
    matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.grn"))
