package app.manifest

/**
 * The number of records of each type that a backup declares: counts[type - 1] for types 1 to 9.
 * RestoreDatabase.verifyDatabase requires the staged records to match them.
 */
class ExpectedCounts(val counts: LongArray)
