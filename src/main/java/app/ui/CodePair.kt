package app.ui

/**
 * The two short codes that AppHelpers.parseCodePair reads from a stored "key value;key value" text;
 * either may be missing.
 */
data class CodePair(val first: String?, val second: String?)
