package app.listpin;

/**
 * Result of parsing a list PIN message: a PinCommandWrapper around the command, or
 * EmptyCommand.instance when the message is not for this device or not valid.
 */
public interface PinOperation {
}
