/*
 * Describes what a restricted shell may run: allowed commands and paths, forbidden characters,
 * home and search paths, command aliases, a limit on restricted commands, whether to warn the user
 * and a welcome text. Setters return this, so a configuration can be built in one chain.
 * expandRights folds another configuration into this one and loosens restrictions rather than
 * adding them. toJSON and fromJSON map the fields to a JSON object keyed by the single-letter
 * constants, leaving defaults out on write and taking them from the constructor on read.
 */
package io.miviVia.miviViaShell;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandFilterConfiguration {
    /**
     * JSON keys; the format comment above toJSON pairs each letter with its field.
     */
    private static final String ALLOWED_COMMANDS = "a";
    private static final String FORBIDDEN_CHARACTERS = "b";
    private static final String ALLOWED_PATHS = "c";
    private static final String HOME_PATH = "d";
    private static final String ENVIRONMENT_PATH = "e";
    private static final String COMMAND_ALIASES = "f";
    private static final String MAXIMUM_RESTRICTED_COMMANDS = "g";
    private static final String WARN_USER = "h";
    private static final String WELCOME = "i";

    public Set<String> allowedCommands;
    public Set<String> forbiddenCharacters;
    public Set<String> allowedPaths;
    public String homePath;
    public String environmentPath;
    public Map<String, String> commandAliases;
    public long maximumRestrictedCommands;
    public boolean warnUser;
    public String welcome;

    public CommandFilterConfiguration() {
        allowedCommands = new HashSet<>();
        // Separators that would chain or pipe commands are forbidden by default, so an empty
        // configuration is still restrictive.
        forbiddenCharacters = new HashSet<>(Set.of(";", "&", "|"));
        allowedPaths = new HashSet<>();
        homePath = "";
        environmentPath = "";
        commandAliases = new HashMap<>();
        // toJSON and fromJSON both treat 10 as the default, so changing it here also changes which
        // values get written.
        maximumRestrictedCommands = 10;
        warnUser = true;
        welcome = "Welcome to MiviVia Shell!";
    }

    public void expandRights(CommandFilterConfiguration commandFilterConfiguration) {
        allowedCommands.addAll(commandFilterConfiguration.allowedCommands);
        // Forbidden characters are intersected, so merging can only drop restrictions. An empty
        // set stays empty.
        forbiddenCharacters.retainAll(commandFilterConfiguration.forbiddenCharacters);
        allowedPaths.addAll(commandFilterConfiguration.allowedPaths);

        // A null or empty home takes the other configuration's home; two different homes keep this
        // one and allow the other. Example: own "/home/a", other "/home/b" leaves homePath
        // "/home/a" and adds "/home/b" to allowedPaths.
        if (homePath != null && homePath.isEmpty()) {
            homePath = commandFilterConfiguration.homePath;
        } else if(homePath == null) {
            homePath = commandFilterConfiguration.homePath;
        } else if(!homePath.equals(commandFilterConfiguration.homePath)) {
            allowedPaths.add(commandFilterConfiguration.homePath);
        }
        // Non-empty search paths are joined with the platform separator, so "/bin" merged with
        // "/sbin" on Unix gives "/bin:/sbin"; an empty side contributes nothing and adds no stray
        // separator.
        if(!environmentPath.isEmpty()) {
            if(!commandFilterConfiguration.environmentPath.isEmpty()) {
                environmentPath = environmentPath.concat(File.pathSeparator).concat(commandFilterConfiguration.environmentPath);
            }
        } else if(!commandFilterConfiguration.environmentPath.isEmpty()) {
            environmentPath = commandFilterConfiguration.environmentPath;
        }

        // On a shared alias name the argument's target replaces this configuration's.
        commandAliases.putAll(commandFilterConfiguration.commandAliases);

        // The larger limit wins: merging 10 with 20 gives 20.
        maximumRestrictedCommands = Math.max(maximumRestrictedCommands, commandFilterConfiguration.maximumRestrictedCommands);

        // Warnings can only be switched off by a merge; once false, no later merge turns them back
        // on.
        if(!commandFilterConfiguration.warnUser) {
            warnUser = false;
        }
    }

    public CommandFilterConfiguration allowCommand(String command) {
        allowedCommands.add(command);
        return this;
    }

    /**
     * Characters are stored as one-character strings, so both overloads work on the same set.
     */
    public CommandFilterConfiguration forbidCharacter(Character c) {
        return forbidCharacter(String.valueOf(c));
    }

    public CommandFilterConfiguration forbidCharacter(String c) {
        forbiddenCharacters.add(c);
        return this;
    }

    public CommandFilterConfiguration allowCharacter(Character c) {
        return allowCharacter(String.valueOf(c));
    }

    /**
     * Removing a character that is not forbidden leaves the set unchanged.
     */
    public CommandFilterConfiguration allowCharacter(String c) {
        forbiddenCharacters.remove(c);
        return this;
    }

    public CommandFilterConfiguration allowPath(String path) {
        allowedPaths.add(path);
        return this;
    }

    public CommandFilterConfiguration setHomePath(String homePath) {
        this.homePath = homePath;
        return this;
    }

    public CommandFilterConfiguration setEnvironmentPath(String path) {
        this.environmentPath = path;
        return this;
    }

    public CommandFilterConfiguration addAlias(String alias, String command) {
        this.commandAliases.put(alias, command);
        return this;
    }

    public CommandFilterConfiguration setMaximumRestrictedCommands(long max) {
        this.maximumRestrictedCommands = max;
        return this;
    }

    public CommandFilterConfiguration warnUser(boolean warn) {
        this.warnUser = warn;
        return this;
    }

    /*COMMAND FILTER CONFIGURATION FILE FORMAT SPEC.

    allowedCommands
        "a": [
            "ls",
            ...
        ]
    forbiddenCharacters
        "b": [
            ";",
            ...
        ]
    allowedPaths
        "c": [
            ...
        ]
    home
        "d": "..."
    environment
        "e": ".../bin:.../sbin"
    command aliases
        "f": {
            "cl": "clear",
            ...
        }
    maximum restricted commands
        "g": 20
    warn User
        "h": false
    welcome
        "i": "Welcome to MiviVia Shell!"
    */

    public JSONObject toJSON() {
        // Only fields that are non-empty or differ from their defaults are written. The forbidden
        // characters are always written, as fromJSON replaces the default set with them.
        JSONObject result = new JSONObject();
        if(!allowedCommands.isEmpty()) {
            JSONArray array = new JSONArray();
            allowedCommands.forEach(array::put);
            result.put(ALLOWED_COMMANDS, array);
        }
        JSONArray forbidden = new JSONArray();
        forbiddenCharacters.forEach(forbidden::put);
        result.put(FORBIDDEN_CHARACTERS, forbidden);
        // Paths, like commands, are stored as a JSON array of strings.
        if(!allowedPaths.isEmpty()) {
            JSONArray array = new JSONArray();
            allowedPaths.forEach(array::put);
            result.put(ALLOWED_PATHS, array);
        }
        // The home path is written only when it is non-null and non-empty, so an empty home comes
        // back as the constructor's empty string.
        if(homePath != null && !homePath.isEmpty()) {
            result.put(HOME_PATH, homePath);
        }
        if(environmentPath != null && !environmentPath.isEmpty()) {
            result.put(ENVIRONMENT_PATH, environmentPath);
        }
        if(!commandAliases.isEmpty()) {
            JSONObject map = new JSONObject();
            // Each alias becomes a string member of a nested object keyed by the alias name.
            commandAliases.forEach(map::put);
            result.put(COMMAND_ALIASES, map);
        }
        // Any value other than the default is written, so fromJSON restores 10 when the key is
        // absent.
        if(maximumRestrictedCommands != 10) {
            result.put(MAXIMUM_RESTRICTED_COMMANDS, maximumRestrictedCommands);
        }
        // Only false is written, because fromJSON already starts from true.
        if(!warnUser) {
            result.put(WARN_USER, false);
        }
        // The welcome text is written even when it equals the default; only null or empty text is
        // left out.
        if(welcome != null && !welcome.isEmpty()) {
            result.put(WELCOME, welcome);
        }
        return result;
    }

    public static CommandFilterConfiguration fromJSON(JSONObject json) {
        // Parsing starts from the constructor defaults, and each key present overrides or adds to
        // one field. Keys may arrive in any order because each touches a different field.
        CommandFilterConfiguration result = new CommandFilterConfiguration();
        json.keySet().forEach((key) -> {
            switch (key) {
                case ALLOWED_COMMANDS -> {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        // Commands are added to the empty default set, so duplicates in the array
                        // collapse into one entry.
                        result.allowedCommands.add(array.getString(i));
                    }
                }
                case FORBIDDEN_CHARACTERS -> {
                    JSONArray array = json.getJSONArray(key);
                    // The stored set replaces the constructor's default set.
                    result.forbiddenCharacters.clear();
                    for (int i = 0; i < array.length(); i++) {
                        result.forbiddenCharacters.add(array.getString(i));
                    }
                }
                case ALLOWED_PATHS -> {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.allowedPaths.add(array.getString(i));
                    }
                }
                case HOME_PATH -> result.homePath = json.getString(key);
                case ENVIRONMENT_PATH -> result.environmentPath = json.getString(key);
                case COMMAND_ALIASES -> {
                    JSONObject map = json.getJSONObject(key);
                    // Aliases are copied one by one into the default empty map.
                    map.keySet().forEach((k) -> result.commandAliases.put(k, map.getString(k)));
                }
                case MAXIMUM_RESTRICTED_COMMANDS -> result.maximumRestrictedCommands = json.getLong(key);
                case WARN_USER -> result.warnUser = json.getBoolean(key);
                case WELCOME -> result.welcome = json.getString(key);
                // Keys outside the format are ignored instead of rejected.
                default -> {
                }
            }
        });
        return result;
    }

    @Override
    public String toString() {
        // The text form is the same JSON object that toJSON builds, so it shows only the fields
        // toJSON writes.
        return this.toJSON().toString(0);
    }
}
