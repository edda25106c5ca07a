/*
 * Holds the settings of one shell session and checks command lines and paths against them. A
 * configuration is built from a tag's attributes by the Tag constructor, or restored by fromJSON,
 * and toJSON writes it back using the same short keys. Patterns come in two kinds: literals,
 * compiled with Pattern.LITERAL and matched as prefixes by matchAny, and regular expressions,
 * matched anywhere with find(). Equality and hashing rest on tagID alone.
 */
package io.miviVia.miviViaShell;

import io.miviVia.MiviVia;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ShellConfiguration {

	/**
	 * Single-letter JSON keys; toJSON and fromJSON must use the same letter for each field, or
	 * JSON written under the other letter is no longer read back.
	 */
	private static final String FILTER_ENABLED            = "a";
	private static final String ALLOWED_COMMANDS          = "b";
	private static final String FORBIDDEN_CHARACTERS      = "c";
	private static final String ALLOWED_PATHS             = "d";
	private static final String HOME_PATH                 = "e";
	private static final String ENVIRONMENT               = "f";
	private static final String MAXIMUM_WARNINGS          = "g";
	private static final String DISABLE_WARNING           = "h";
	private static final String WELCOME                   = "i";
	private static final String PRIORITY                  = "j";
	private static final String TTY_ALLOWED_TO_SEND_FILES = "k";
	private static final String TTY_ALLOWED_TO_GET_FILES  = "l";
	private static final String TAG_ID                    = "m";

	private static final Logger LOG = Logger.getLogger(ShellConfiguration.class.getSimpleName());
	public boolean filterEnabled = false;
	public List<Pattern> allowedCommands = new ArrayList<>();
	public List<Pattern> forbiddenCharacters = new ArrayList<>();
	public List<Pattern> allowedPaths = new ArrayList<>();
	/**
	 * Defaults to the parent of MiviVia.getUserHome(); isPathAllowed always accepts this exact
	 * string.
	 */
	public String homePath = MiviVia.getUserHome().getParent();
	public Map<String, String> environment = new HashMap<>();

	public long maximumWarnings = -1;
	public boolean disableWarning = false;
	public String welcome = "Welcome to MiviVia Shell!";
	public long priority = 0;
	public boolean ttyAllowedToSendFiles = true;
	public boolean ttyAllowedToGetFiles  = true;
	public TagID tagID;

	/**
	 * With filtering on, the file explorer is offered only if the path check of the root directory
	 * passes. That check always passes when no allowed paths are set.
	 */
	public boolean isFileExplorerAllowed(){
		if(!ttyAllowedToGetFiles)
			return false;
		if(!filterEnabled)
			return true;
		return isPathAllowed(File.separator);
	}

	/**
	 * True when no allowed paths are set, when path equals homePath exactly, or when matchAny
	 * finds an allowed pattern. Example: with allowedPaths holding the literal "/data" and
	 * homePath "/home", "/data/x" passes by prefix, "/home" passes by equality, and "/homes"
	 * fails.
	 */
	public boolean isPathAllowed(String path){
		return allowedPaths.isEmpty() || Objects.equals(path, homePath) || matchAny(path, allowedPaths);
	}

	/**
	 * An empty allowedCommands list allows every command line; otherwise at least one pattern must
	 * match through matchAny.
	 */
	public boolean isCommandAllowed(String commandLine) {
		return allowedCommands.isEmpty() || matchAny(commandLine, allowedCommands);
	}

	/**
	 * Scans forbiddenCharacters in list order with find(), so even a literal matches anywhere in
	 * the line. Returns the source text of the first pattern that hits, or null when none does or
	 * the list is empty.
	 */
	public String findForbiddenCharacters(String commandLine) {
		for(Pattern pattern : forbiddenCharacters)
			if(pattern.matcher(commandLine).find())
				return pattern.pattern();
		return null;
	}

	/**
	 * A literal is a prefix: "ls" matches "ls -la" but not "false". A regular expression uses
	 * find(), so it may match any substring unless anchored with ^.
	 */
	public boolean matchAny(String value, List<Pattern> patterns) {
		// An empty list returns false, so callers that treat no patterns as allow-all test isEmpty
		// themselves first.
		for(Pattern pattern : patterns){
			if((pattern.flags() & Pattern.LITERAL) != 0 ? pattern.matcher(value).lookingAt() : pattern.matcher(value).find())
				return true;
		}
		return false;
	}

	/**
	 * Empty lists and an empty environment are left out; fromJSON then keeps its defaults for
	 * them. tagID must be set, because toString() is called on it. fromJSON compiles without
	 * flags, so a literal is written quoted, and anchored where matchAny takes it as a prefix.
	 */
	public JSONObject toJSON(){
		JSONObject result = new JSONObject();
		result.put(FILTER_ENABLED, filterEnabled);
		if(!allowedCommands.isEmpty()) {
			JSONArray array = new JSONArray();
			// Commands and paths get the ^ anchor because matchAny treats their literals as
			// prefixes; forbidden characters get none because findForbiddenCharacters searches
			// anywhere.
			allowedCommands.forEach(pattern -> array.put(source(pattern, "^")));
			result.put(ALLOWED_COMMANDS, array);
		}
		if(!forbiddenCharacters.isEmpty()) {
			JSONArray array = new JSONArray();
			forbiddenCharacters.forEach(pattern -> array.put(source(pattern, "")));
			result.put(FORBIDDEN_CHARACTERS, array);
		}
		if(!allowedPaths.isEmpty()) {
			JSONArray array = new JSONArray();
			allowedPaths.forEach(pattern -> array.put(source(pattern, "^")));
			result.put(ALLOWED_PATHS, array);
		}
		result.put(HOME_PATH, homePath);
		if(!environment.isEmpty()) {
			JSONObject map = new JSONObject();
			environment.forEach(map::put);
			result.put(ENVIRONMENT, map);
		}
		result.put(MAXIMUM_WARNINGS, maximumWarnings);
		result.put(DISABLE_WARNING, disableWarning);
		result.put(WELCOME, welcome);
		result.put(PRIORITY, priority);
		result.put(TTY_ALLOWED_TO_GET_FILES, ttyAllowedToGetFiles);
		result.put(TTY_ALLOWED_TO_SEND_FILES, ttyAllowedToSendFiles);
		result.put(TAG_ID, tagID.toString());
		return result;
	}

	/**
	 * Turns a pattern into text that compiles, without flags, to the same matching. Example: the
	 * literal "a.b" with anchor "^" becomes ^\Qa.b\E, which find() can match only at the start, as
	 * lookingAt() did. A regular expression is returned unchanged.
	 */
	private static String source(Pattern pattern, String anchor) {
		return (pattern.flags() & Pattern.LITERAL) != 0 ? anchor + Pattern.quote(pattern.pattern()) : pattern.pattern();
	}

	/**
	 * Starts from the no-argument constructor, so absent keys keep the field defaults, the
	 * environment starts empty, and tagID stays null without a TAG_ID entry. Unknown keys fall
	 * through the switch and are ignored. Pattern arrays are compiled without flags, so matchAny
	 * treats every restored pattern as a regular expression.
	 */
	public static ShellConfiguration fromJSON(JSONObject json){
		ShellConfiguration result = new ShellConfiguration();
		json.keySet().forEach(key -> {
			switch(key) {
				case FILTER_ENABLED:
					result.filterEnabled = json.getBoolean(key);
					break;
				case ALLOWED_COMMANDS: {
					JSONArray array = json.getJSONArray(key);
					for(int i = 0; i < array.length(); i++)
						result.allowedCommands.add(Pattern.compile(array.getString(i)));
					break;
				}
				case FORBIDDEN_CHARACTERS: {
					JSONArray array = json.getJSONArray(key);
					for(int i = 0; i < array.length(); i++)
						result.forbiddenCharacters.add(Pattern.compile(array.getString(i)));
					break;
				}
				case ALLOWED_PATHS: {
					JSONArray array = json.getJSONArray(key);
					for(int i = 0; i < array.length(); i++)
						result.allowedPaths.add(Pattern.compile(array.getString(i)));
					break;
				}
				case HOME_PATH:
					result.homePath = json.getString(key);
					break;
				case ENVIRONMENT: {
					JSONObject map = json.getJSONObject(key);
					map.keySet().forEach(k -> result.environment.put(k, map.getString(k)));
					break;
				}
				case MAXIMUM_WARNINGS:
					result.maximumWarnings = json.getLong(key);
					break;
				case DISABLE_WARNING:
					result.disableWarning = json.getBoolean(key);
					break;
				case WELCOME:
					result.welcome = json.getString(key);
					break;
				case PRIORITY:
					result.priority = json.getLong(key);
					break;
				case TTY_ALLOWED_TO_GET_FILES:
					result.ttyAllowedToGetFiles = json.getBoolean(key);
					break;
				case TTY_ALLOWED_TO_SEND_FILES:
					result.ttyAllowedToSendFiles = json.getBoolean(key);
					break;
				case TAG_ID:
					result.tagID = TagID.fromString(json.getString(key));
					break;
			}
		});
		return result;
	}

	public ShellConfiguration(){}

	/**
	 * Sets tagID, then the process environment, then TERM=xterm, so environment attributes parsed
	 * later can add to or override them. Only a star tag with attributes goes on to parse them. A
	 * failure on one attribute does not stop the others: number parse errors are swallowed and the
	 * default is kept, while other exceptions are logged.
	 */
	public ShellConfiguration(Tag tag) {

		this.tagID = tag.tagID;
		this.environment.putAll(System.getenv());
		this.environment.put("TERM", "xterm");

		if(!tag.isStarTag() || tag.attributes == null)
			return;

		tag.attributes.forEach((key, value) -> {

			try {

				// Keys are matched by upper-cased prefix or substring. The first branch that
				// matches wins, so the order of the checks matters. ALLOW leaves keys ending in
				// PATHS, such as "allowedPaths", to allowedPaths.
				String upperKey = key.toUpperCase();

				if (upperKey.startsWith("ALLOW") && !upperKey.endsWith("PATHS")){

					extractPatterns(value, allowedCommands);

				} else if (upperKey.startsWith("FORB")) {

					extractPatterns(value, forbiddenCharacters);

				} else if (upperKey.endsWith("PATHS")) {

					extractPatterns(value, allowedPaths);

				} else if (upperKey.startsWith("HOME")) {

					homePath = value;

				} else if (upperKey.contains("ENV")) {

					extractMap(value, environment);

				} else if (upperKey.contains("MAX")) {

					try {
						// A value that is not a whole number throws NumberFormatException, which
						// is ignored, so maximumWarnings keeps its previous value.
						maximumWarnings = Long.parseLong(value);
					} catch (Exception ignore) {}

				} else if (upperKey.startsWith("WARN") || upperKey.startsWith("DIS")) {

					try {
						// DIS says whether warnings are disabled, WARN whether they are shown.
						disableWarning = upperKey.startsWith("DIS") == Boolean.parseBoolean(value);
					} catch (Exception ignore) {}

				} else if (upperKey.startsWith("WEL")) {

					welcome = value;

				} else if (upperKey.startsWith("PRI")) {

					try {
						priority = Long.parseLong(value);
					} catch (Exception ignore) {}

				} else if (upperKey.startsWith("ENAB")) {

					try {
						// Boolean.parseBoolean accepts only "true", ignoring case; any other text,
						// including null, gives false.
						filterEnabled = Boolean.parseBoolean(value);
					} catch (Exception ignore) {}

				} else if (upperKey.startsWith("SEND")) {

					try {
						ttyAllowedToSendFiles = Boolean.parseBoolean(value);
					} catch (Exception ignore) {}

				} else if (upperKey.startsWith("GET")) {

					try {
						ttyAllowedToGetFiles = Boolean.parseBoolean(value);
					} catch (Exception ignore) {}

				} else {
					LOG.log(Level.WARNING, "Unknown Attribute [" + key + "] = [" + value + "]");
				}

			} catch (Exception ex) {
				LOG.log(Level.WARNING, "BAD ATTRIBUTE FORMAT [" + key + "] = [" + value + "]", ex);
			}
		});
	}

	/**
	 * Parses value as a JSON object and puts each entry into result, overwriting equal keys. On
	 * any exception the warning is logged, and entries already put stay in result.
	 */
	void extractMap(String value, Map<String, String> result) {
		try {
			JSONObject jsonObject = new JSONObject(value);
			jsonObject.keySet().forEach(key -> result.put(key, jsonObject.getString(key)));
		}catch (Exception ex){
			LOG.log(Level.WARNING, "Failed to extract map from [" + value + "]", ex);
		}
	}

	/**
	 * Each entry of the JSON array in value becomes one pattern, appended in array order. Example:
	 * ["ls", "~^git "] adds the literal ls, matched as a prefix, and the regular expression ^git .
	 * An empty entry makes charAt throw out of this method at that entry, and the constructor's
	 * catch logs it.
	 */
	void extractPatterns(String value, List<Pattern> result) {

		List<String> patternList = new ArrayList<>();
		extractList(value, patternList);

		// a leading '~' marks a regular expression, anything else is matched literally
		patternList.forEach(pattern -> {
			if(pattern.charAt(0) == '~'){
				result.add(Pattern.compile(pattern.substring(1)));
			}else{
				result.add(Pattern.compile(pattern, Pattern.LITERAL));
			}
		});
	}

	/**
	 * Reads value as a JSON array of strings into result. On failure it logs a warning and keeps
	 * whatever was already added, which may be nothing.
	 */
	void extractList(String value, List<String> result) {
		try {
			JSONArray jsonArray = new JSONArray(value);
			for (int i = 0; i < jsonArray.length(); i++)
				result.add(jsonArray.getString(i));
		}catch (Exception ex){
			LOG.log(Level.WARNING, "Failed to extract list from [" + value + "]", ex);
		}
	}

	@Override
	public String toString() {
		return toJSON().toString(0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ShellConfiguration that = (ShellConfiguration) o;
		// Two configurations with the same tagID compare equal whatever their other settings, and
		// hashCode follows the same field.
		return Objects.equals(tagID, that.tagID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tagID);
	}
}
