/*
 * Carries one auxiliary control message (a command plus whichever of terminal size, path, progress
 * counters, file listing or shell configuration that command uses) and converts it to and from a
 * compact JSON object with single-letter keys. Each static factory sets the command and only the
 * fields that command fills. toJSON always writes the command but skips any number equal to zero
 * and any null or empty path. fromJSON sets only the fields whose keys are present, so absent
 * values come back as 0 or null. Paths are converted between native and network form through
 * FileUtil, and the byte-array methods wrap the JSON text in the platform default charset.
 */
package io.miviVia.miviViaShell;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.miviViaShell.pty.ShellConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Data format for communicating advanced actions and file transfer
 * progress.
 */
public final class AuxiliaryControlData {

	/**
	 * The same constants drive both toJSON and the fromJSON switch, so changing a key changes the
	 * wire format in both directions.
	 */
	private static final String COMMAND = "a";
	private static final String COLUMNS = "b";
	private static final String ROWS = "c";
	private static final String PATH_NAME = "d";
	private static final String PERCENT_DONE = "e";
	private static final String CHUNKED_BYTES = "f";
	private static final String TOTAL_BYTES = "g";
	private static final String DIRECTORIES = "h";
	private static final String FILES = "i";
	private static final String SHELL_CONFIGURATION = "j";

	public AuxiliaryControlCommand command;
	public int columns;
	public int rows;
	public String pathName;
	public long percentDone;
	public long chunkedBytes;
	public long totalBytes;
	public List<VirtualFile> files;
	public ShellConfiguration shellConfiguration;

	public static AuxiliaryControlData ls (String directoryName) {
		AuxiliaryControlData result = new AuxiliaryControlData ();
		result.command = AuxiliaryControlCommand.ls;
		result.pathName = directoryName;
		return result;
	}

	public static AuxiliaryControlData directory (String directoryName, List<VirtualFile> files) {
		AuxiliaryControlData result = new AuxiliaryControlData ();
		result.command = AuxiliaryControlCommand.directory;
		result.pathName = directoryName;
		result.files = files;
		return result;
	}

	public static AuxiliaryControlData resizePTY (int columns, int rows) {
		AuxiliaryControlData result = new AuxiliaryControlData ();
		result.command = AuxiliaryControlCommand.resizePTY;
		result.columns = columns;
		result.rows = rows;
		return result;
	}

	public static AuxiliaryControlData getFile (String fileName) {
		AuxiliaryControlData result = new AuxiliaryControlData ();
		result.command = AuxiliaryControlCommand.getFile;
		result.pathName = fileName;
		return result;
	}

	public static AuxiliaryControlData fileExists (String fileName) {
		AuxiliaryControlData result = new AuxiliaryControlData ();
		result.command = AuxiliaryControlCommand.fileExists;
		result.pathName = fileName;
		return result;
	}

	public static AuxiliaryControlData badFile (String fileName) {
		AuxiliaryControlData result = new AuxiliaryControlData ();
		result.command = AuxiliaryControlCommand.badFile;
		result.pathName = fileName;
		return result;
	}

	public static AuxiliaryControlData chunkingUpdate (String fileName, long chunkedBytes, long totalBytes) {
		AuxiliaryControlData result = new AuxiliaryControlData ();
		result.command = AuxiliaryControlCommand.chunkingUpdate;
		result.pathName = fileName;
		result.chunkedBytes = chunkedBytes;
		result.totalBytes = totalBytes;
		return result;
	}

	public static AuxiliaryControlData savingUpdate (String fileName, long percentDone) {
		AuxiliaryControlData result = new AuxiliaryControlData ();
		result.command = AuxiliaryControlCommand.savingUpdate;
		result.pathName = fileName;
		result.percentDone = percentDone;
		return result;
	}

	public static AuxiliaryControlData shellConfiguration (ShellConfiguration shellConfiguration) {
		AuxiliaryControlData result = new AuxiliaryControlData ();
		result.command = AuxiliaryControlCommand.shellConfiguration;
		result.shellConfiguration = shellConfiguration;
		return result;
	}

	public static AuxiliaryControlData forbiddenPath (String pathName) {
		AuxiliaryControlData result = new AuxiliaryControlData ();
		result.command = AuxiliaryControlCommand.forbiddenPath;
		result.pathName = pathName;
		return result;
	}

	public JSONObject toJSON () {
		JSONObject result = new JSONObject ();
		// The command is written by its enum constant name, which fromJSON reads back with
		// valueOf.
		result.put (COMMAND, command.name ());

		// Zero means "not set" and is left out, and the receiver reads the missing key as the
		// default 0. Example: resizePTY (80, 0) encodes as {"a":"resizePTY","b":80}.
		if (columns != 0) result.put (COLUMNS, columns);
		if (rows != 0) result.put (ROWS, rows);
		// An empty path is dropped entirely, so it decodes as null rather than "".
		if ((pathName != null) && (!pathName.isEmpty ())) result.put (PATH_NAME, FileUtil.nativeToNetworkFilePath (pathName));
		if (percentDone != 0) result.put (PERCENT_DONE, percentDone);
		if (chunkedBytes != 0) result.put (CHUNKED_BYTES, chunkedBytes);
		if (totalBytes != 0) result.put (TOTAL_BYTES, totalBytes);

		// Unlike the numeric fields, an empty list is still written as an empty array, so the
		// receiver can tell an empty listing from no listing.
		if (files != null) {
			JSONArray array = new JSONArray ();
			files.forEach (virtualFile -> array.put (virtualFile.toJSON ()));
			result.put (FILES, array);
		}

		if (shellConfiguration != null) result.put (SHELL_CONFIGURATION, shellConfiguration.toJSON ());

		return result;
	}

	public byte [] toByteArray () {
		// toString (0) renders the JSON with no indentation. getBytes () uses the platform default
		// charset, which fromByteArray must match.
		return toJSON ().toString (0).getBytes ();
	}

	public static AuxiliaryControlData fromJSON (JSONObject json) {
		AuxiliaryControlData result = new AuxiliaryControlData ();
		// Each case writes only its own field, so the order of keys does not matter. Keys not
		// listed fall through the switch and are ignored.
		json.keySet ().forEach (key -> {
			switch (key) {
				// A command name this side does not recognise becomes unknown instead of failing
				// the whole message. If the "a" key is absent, command stays null.
				case COMMAND: try {result.command = AuxiliaryControlCommand.valueOf (json.getString (key));} catch (Exception ignored) {result.command = AuxiliaryControlCommand.unknown;} break;
				case COLUMNS: result.columns = json.getInt (key); break;
				case ROWS: result.rows = json.getInt (key); break;
				// Paths arrive in network form and are converted back to this machine's native
				// form.
				case PATH_NAME: result.pathName = FileUtil.networkToNativeFilePath (json.getString (key)); break;
				case PERCENT_DONE: result.percentDone = json.getLong (key); break;
				case CHUNKED_BYTES: result.chunkedBytes = json.getLong (key); break;
				case TOTAL_BYTES: result.totalBytes = json.getLong (key); break;
				case FILES:
					JSONArray array = json.getJSONArray (key);
					result.files = new ArrayList<> ();
					// Elements are decoded in array order with VirtualFile.fromJSON, so the
					// sender's ordering is kept.
					IntStream.range (0, array.length ()).forEach (i -> result.files.add (VirtualFile.fromJSON (array.getJSONObject (i))));
					break;
				case SHELL_CONFIGURATION: result.shellConfiguration = ShellConfiguration.fromJSON (json.getJSONObject (key));
			}
		});
		return result;
	}

	public static AuxiliaryControlData fromByteArray (byte [] auxiliaryData) {
		return AuxiliaryControlData.fromJSON (new JSONObject (new String (auxiliaryData)));
	}

	@Override
	public String toString () {
		return toJSON ().toString (0);
	}

}
