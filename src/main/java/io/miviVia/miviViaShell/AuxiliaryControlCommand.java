package io.miviVia.miviViaShell;

/**
 * Commands
 */
public enum AuxiliaryControlCommand {

	/**
	 * Commands travel as their names; fromJSON maps any unrecognized name to this.
	 */
	unknown,

	/** Set the display (PTY) parameters
	 */
	resizePTY,

	/** The client is requesting a file from the server
	  */
	getFile,

	fileExists,

	badFile,

	chunkingUpdate,

	savingUpdate,

	/** Get a directory listing
	 */
	ls,

	/** Server sending directory listing to client
	 */
	directory,

	shellConfiguration,

	forbiddenPath

}
