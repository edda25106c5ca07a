package io.miviVia.miviViaShell.pty;

import io.miviVia.MiviVia;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Configuration for supplied TAG.
 */
public class ShellConfiguration
{
    /**
     * These single-letter keys are the stored JSON format that fromJSON reads. Renaming one makes
     * stored configurations lose that setting, because fromJSON skips keys it does not recognise.
     */
    private static final String FILTER_ENABLED = "a";
    private static final String ALLOWED_COMMANDS = "b";
    private static final String FORBIDDEN_CHARACTERS = "c";
    private static final String ALLOWED_PATHS = "d";
    private static final String HOME_PATH = "e";
    private static final String ENVIRONMENT = "f";
    private static final String MAXIMUM_WARNINGS = "g";
    private static final String DISABLE_WARNING = "h";
    private static final String WELCOME = "i";
    private static final String PRIORITY = "j";
    private static final String TTY_ALLOWED_TO_SEND_FILES = "k";
    private static final String TTY_ALLOWED_TO_GET_FILES = "l";
    private static final String TAG_ID = "m";

    private static final Logger LOG = Logger.getLogger(ShellConfiguration.class.getSimpleName());

    /**
     * If true, the white list is applied. Else white list is not applied.
     */
    public boolean filterEnabled = false;

    /**
     * List of allowed commands with arguments.
     * Regex or prefixed strings turned into regex.
     */
    public List<Pattern> allowedCommands = new ArrayList<>();

    /**
     * List of forbidden characters.
     * Regex or prefixed strings turned into regex.
     * If at least one is found in the command, it returns false.
     */
    public List<Pattern> forbiddenCharacters = new ArrayList<>();

    /**
     * List of allowed paths.
     */
    public List<Pattern> allowedPaths = new ArrayList<>();

    /**
     * User home path.
     */
    public String homePath = MiviVia.getUserHome().getParent();

    /**
     * Map of environment attributes.
     */
    public Map<String, String> environment = new HashMap<>();

    /**
     * If more than this many warnings are sent, the connection is aged out.
     * Less than 0 means disable feature.
     */
    public long maximumWarnings = -1L;

    /**
     * If true, then it is allowed to presume we are in a TTY where commands can be
     * modified.
     */
    public boolean disableWarning = false;

    /**
     * Welcome message.
     */
    public String welcome = "Welcome to MiviVia Shell!";

    /**
     * Priority index.
     */
    public long priority = 0L;

    /**
     * If true, it is allowed to send files.
     */
    public boolean ttyAllowedToSendFiles = true;

    /**
     * If true, it is allowed to get files.
     */
    public boolean ttyAllowedToGetFiles = true;

    /**
     * The tag ID.
     */
    public TagID tagID;

    /**
     * Create.
     */
    public ShellConfiguration () {}

    /**
     * Returns true if file explorer is allowed.
     *
     * @return True if allowed.
     */
    public boolean isFileExplorerAllowed ()
    {
        // Getting files is checked first, so a denial here wins even when filtering is off.
        if (!ttyAllowedToGetFiles)
        {
            // Administrator denied.
            return false;
        }

        if (!filterEnabled)
        {
            return true;
        }

        // With filtering on, the explorer follows the path rules for the root directory. An empty
        // allowedPaths list allows it.
        return isPathAllowed(File.separator);
    }

    /**
     * Returns true if the path is allowed.
     *
     * @param path The path to test.
     *
     * @return True if allowed.
     */
    public boolean isPathAllowed (String path)
    {
        // With no path rules, every path is allowed.
        if (allowedPaths.isEmpty())
        {
            return true;
        }

        String normalized = normalizePath(path);
        // When path rules exist, the home path is always allowed. Both sides are normalized first,
        // so "/home/u/./" equals "/home/u".
        return Objects.equals(normalized, normalizePath(homePath)) || matchAny(normalized, allowedPaths);
    }

    /**
     * Internal. Resolves "." and ".." segments of the supplied path.
     *
     * @param path The path.
     *
     * @return The normalized path, or the path itself if it cannot be parsed.
     */
    private static String normalizePath (String path)
    {
        if (path == null)
        {
            return null;
        }

        try
        {
            String normalized = Paths.get(path).normalize().toString();
            // Paths may turn '/' into the platform separator. When the input used only '/', the
            // result is turned back: on Windows "a/./b" becomes "a\b" and then "a/b". Where the
            // separator is '/', this branch never runs.
            if (path.indexOf(File.separatorChar) < 0 && path.indexOf('/') >= 0)
            {
                normalized = normalized.replace(File.separatorChar, '/');
            }
            return normalized;
        }
        catch (InvalidPathException ex)
        {
            // A string the platform cannot parse as a path is matched unchanged.
            return path;
        }
    }

    /**
     * Returns true is command+commandLine is allowed.
     *
     * @param commandLine The commandLine, including command name.
     *
     * @return True if allowed.
     */
    public boolean isCommandAllowed (String commandLine)
    {
        // An empty list allows every command. filterEnabled is not consulted here.
        return allowedCommands.isEmpty() || matchAny(commandLine, allowedCommands);
    }

    /**
     * Find a forbidden character and return its match.
     *
     * @param commandLine The command line to test.
     *
     * @return The match that was found. Null if none found.
     */
    public String findForbiddenCharacters (String commandLine)
    {
        // Patterns are tried in list order and the first hit is reported. Every pattern, including
        // a plain string, is searched anywhere in the line, so "&&" in the list rejects "make &&
        // ls".
        for (Pattern pattern : forbiddenCharacters)
        {
            if (pattern.matcher(commandLine).find())
            {
                // This returns the pattern source, which for a plain string is the string itself.
                return pattern.pattern();
            }
        }

        return null;
    }

    /**
     * Internal. Returns true if any pattern succeeds.
     *
     * @param value The value to test for conformity with any pattern.
     * @param patterns Patterns.
     *
     * @return True if any pattern succeeded.
     */
    public boolean matchAny (String value, List<Pattern> patterns)
    {
        // A plain "ls" accepts "ls -la" and "lsblk" but not "sudo ls". A regex "ls" is unanchored
        // and accepts "sudo ls" too, so a regex needs ^ to pin it to the start.
        for (Pattern pattern : patterns)
        {
            // Plain strings are prefixes; regular expressions are applied as written.
            boolean matched = (pattern.flags() & Pattern.LITERAL) != 0
                    ? pattern.matcher(value).lookingAt()
                    : pattern.matcher(value).find();

            if (matched)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Return this shell configuration as a JSON object.
     *
     * @return It.
     */
    public JSONObject toJSON ()
    {
        // Empty lists and maps are left out. fromJSON then keeps its empty defaults, so they read
        // back the same.
        JSONObject result = new JSONObject();

        result.put(FILTER_ENABLED, filterEnabled);

        // fromJSON compiles the sources without flags, so a literal (Pattern.LITERAL) is written
        // quoted, and anchored where matchAny takes it as a prefix.
        if (!allowedCommands.isEmpty())
        {
            JSONArray array = new JSONArray();
            allowedCommands.forEach(pattern -> array.put(source(pattern, "^")));

            result.put(ALLOWED_COMMANDS, array);
        }

        if (!forbiddenCharacters.isEmpty())
        {
            JSONArray array = new JSONArray();
            forbiddenCharacters.forEach(pattern -> array.put(source(pattern, "")));

            result.put(FORBIDDEN_CHARACTERS, array);
        }

        if (!allowedPaths.isEmpty())
        {
            JSONArray array = new JSONArray();
            allowedPaths.forEach(pattern -> array.put(source(pattern, "^")));

            result.put(ALLOWED_PATHS, array);
        }

        result.put(HOME_PATH, homePath);

        if (!environment.isEmpty())
        {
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
        // This requires tagID to be set, and the no-argument constructor leaves it null.
        result.put(TAG_ID, tagID.toString());

        return result;
    }

    /**
     * Internal. The source that fromJSON compiles to a pattern matching as this one does.
     *
     * @param pattern The pattern.
     * @param anchor Put before a quoted literal: "^" where matchAny takes the literal as a prefix.
     *
     * @return A regex source as it is, or a literal quoted behind the anchor.
     */
    private static String source (Pattern pattern, String anchor)
    {
        return (pattern.flags() & Pattern.LITERAL) != 0 ? anchor + Pattern.quote(pattern.pattern()) : pattern.pattern();
    }

    /**
     * Create from its JSON representation.
     *
     * @param json The JSON to hydrate.
     *
     * @return The new ShellConfiguration created.
     */
    public static ShellConfiguration fromJSON (JSONObject json)
    {
        // Keys missing from the JSON keep the no-argument defaults, and unrecognised keys are
        // ignored. Unlike the Tag constructor, this copies none of the process environment.
        ShellConfiguration result = new ShellConfiguration();

        json.keySet().forEach(key -> {
            switch (key)
            {
                case FILTER_ENABLED:
                    result.filterEnabled = json.getBoolean(key);
                    break;
                case ALLOWED_COMMANDS:
                    // The array declared here is reused by the later cases, because all cases of a
                    // switch share one scope.
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++)
                    {
                        result.allowedCommands.add(Pattern.compile(array.getString(i)));
                    }
                    break;
                case FORBIDDEN_CHARACTERS:
                    array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++)
                    {
                        result.forbiddenCharacters.add(Pattern.compile(array.getString(i)));
                    }
                    break;
                case ALLOWED_PATHS:
                    array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++)
                    {
                        result.allowedPaths.add(Pattern.compile(array.getString(i)));
                    }
                    break;
                case HOME_PATH:
                    result.homePath = json.getString(key);
                    break;
                case ENVIRONMENT:
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(k -> result.environment.put(k, map.getString(k)));
                    break;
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

    /**
     * Create from supplied tag.
     *
     * @param tag The tag.
     */
    public ShellConfiguration (Tag tag)
    {
        // Equality and hashing use only tagID.
        tagID = tag.tagID;

        // Inherit my environment.
        environment.putAll(System.getenv());
        // Set the term
        environment.put("TERM", "xterm");

        // Only star tags with attributes are read; other tags keep the defaults. Attributes are
        // applied after the inherited environment and TERM, so an ENV attribute can override
        // either.
        if (tag.isStarTag() && tag.attributes != null)
        {
            // Keys match case-insensitively and the first matching test wins, so the order of the
            // tests matters. "HOMEPATHS" becomes a path list because PATHS is tested before HOME,
            // and "allowedPaths" too, as ALLOW leaves keys ending in PATHS to it.
            // Any key containing "ENV" that no earlier test caught sets the environment.
            tag.attributes.forEach((key,value) -> {
                try
                {
                    // Using .startsWith wherever possible so that our key search is robust.

                    String upperKey = key.toUpperCase();

                    if (upperKey.startsWith("ALLOW") && !upperKey.endsWith("PATHS"))
                    {
                        // A repeated attribute appends to the list and never replaces it.
                        extractPatterns(value, allowedCommands);
                    }
                    else if (upperKey.startsWith("FORB"))
                    {
                        extractPatterns(value, forbiddenCharacters);
                    }
                    else if (upperKey.endsWith("PATHS"))
                    {
                        extractPatterns(value, allowedPaths);
                    }
                    else if (upperKey.startsWith("HOME"))
                    {
                        homePath = value;
                    }
                    else if (upperKey.contains("ENV"))
                    {
                        extractMap(value, environment);
                    }
                    else if (upperKey.contains("MAX"))
                    {
                        try
                        {
                            // A value that is not a long is ignored, and the previous value stays.
                            maximumWarnings = Long.parseLong(value);
                        } catch (Exception e) {}
                    }
                    else if (upperKey.startsWith("WARN") || upperKey.startsWith("DIS"))
                    {
                        try
                        {
                            // Boolean.parseBoolean never throws. Only "true", in any case, parses
                            // as true; every other value parses as false. A DIS key says whether
                            // warnings are disabled, a WARN key whether they are shown.
                            disableWarning = upperKey.startsWith("DIS") == Boolean.parseBoolean(value);
                        }
                        catch (Exception e) {}
                    }
                    else if (upperKey.startsWith("WEL"))
                    {
                        welcome = value;
                    }
                    else if (upperKey.startsWith("PRI"))
                    {
                        try
                        {
                            priority = Long.parseLong(value);
                        }
                        catch (Exception e) {}
                    }
                    else if (upperKey.startsWith("ENAB"))
                    {
                        try
                        {
                            // As above, any value other than "true" gives false rather than an
                            // exception.
                            filterEnabled = Boolean.parseBoolean(value);
                        }
                        catch (Exception e) {}
                    }
                    else if (upperKey.startsWith("SEND"))
                    {
                        try
                        {
                            ttyAllowedToSendFiles = Boolean.parseBoolean(value);
                        }
                        catch (Exception e) {}
                    }
                    else if (upperKey.startsWith("GET"))
                    {
                        try
                        {
                            ttyAllowedToGetFiles = Boolean.parseBoolean(value);
                        }
                        catch (Exception e) {}
                    }
                    else
                    {
                        LOG.log(Level.WARNING, "Unknown Attribute [" + key + "] = [" + value + "]");
                    }
                }
                catch (Exception ex)
                {
                    // An exception from any handler, such as an empty pattern string, is logged
                    // here, and the remaining attributes are still processed. Entries added before
                    // the failure stay.
                    LOG.log(Level.WARNING, "BAD ATTRIBUTE FORMAT [" + key + "] = [" + value + "]", ex);
                }
            });
        }
    }

    /**
     * Extract map to list.
     *
     * @param value TAG value.
     * @param result The result.
     */
    void extractMap (String value, Map<String,String> result)
    {
        try
        {
            // The value is JSON object text, e.g. {"LANG":"C"}. Its entries overwrite same-named
            // keys already in the map, and entries put before a failure stay.
            JSONObject jsonObject = new JSONObject(value);
            jsonObject.keySet().forEach(key -> result.put(key, jsonObject.getString(key)));
        }
        catch (Exception ex)
        {
            LOG.log(Level.WARNING, "Failed to extract map from [" + value + "]", ex);
        }
    }

    /**
     * Extract regex to list.
     *
     * @param value TAG value. If first character is '~', then it is regex. Else it is not.
     * @param result The result.
     */
    void extractPatterns (String value, List<Pattern> result)
    {
        List<String> patternList = new ArrayList<>();
        extractList(value, patternList);

        patternList.forEach(pattern -> {
            // A leading '~' marks a regex and is stripped, so "~^git (status|log)$" compiles as a
            // regex while "git status" is a literal prefix. An empty string has no first character
            // and throws; the Tag constructor catches and logs that.
            if (pattern.charAt(0) == '~')
            {
                // Regex
                result.add(Pattern.compile(pattern.substring(1)));
            }
            else
            {
                // not regex
                result.add(Pattern.compile(pattern, Pattern.LITERAL));
            }
        });
    }

    /**
     * Extract to supplied list.
     *
     * @param value The string representation.
     * @param result The list to add to.
     */
    void extractList (String value, List<String> result)
    {
        try
        {
            // The value must be JSON array text of strings, e.g. ["ls","~^cat "]. If parsing fails
            // the list gains nothing, and elements read before a bad element stay.
            JSONArray jsonArray = new JSONArray(value);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                result.add(jsonArray.getString(i));
            }
        }
        catch (Exception ex)
        {
            LOG.log(Level.WARNING, "Failed to extract list from [" + value + "]", ex);
        }
    }

    /**
     * Returns the string representation of this ShellConfiguration.
     *
     * @return The string representation.
     */
    @Override
    public String toString ()
    {
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        ShellConfiguration that = (ShellConfiguration) o;
        // Two configurations with the same tagID are equal even when every other setting differs.
        return Objects.equals(tagID, that.tagID);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(tagID);
    }
}
