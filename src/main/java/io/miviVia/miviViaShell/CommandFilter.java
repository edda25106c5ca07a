/*
 * Holds one merged filter configuration and resolves command aliases against it. Configurations
 * are folded in through applyCommandConfiguration, and build then copies the merged home path into
 * oldPwd, so build must come after the last merge to see the final home path.
 */
package io.miviVia.miviViaShell;

public final class CommandFilter {
    final CommandFilterConfiguration commandFilterConfiguration;
    private String oldPwd;
    private String currentLine;

    public CommandFilter() {
        commandFilterConfiguration = new CommandFilterConfiguration();
        currentLine = "";
        init();
    }

    private void init() {

    }

    public CommandFilter applyCommandConfiguration(CommandFilterConfiguration commandFilterConfiguration) {
        // The argument is only read; its rights are merged into this filter's own configuration,
        // which starts from the defaults.
        this.commandFilterConfiguration.expandRights(commandFilterConfiguration);
        return this;
    }

    public CommandFilter build() {
        oldPwd = commandFilterConfiguration.homePath;
        return this;
    }

    private boolean checkLine() {
        return true;
    }

    private boolean checkPath() {
        return true;
    }

    /**
     * A command with no alias entry comes back unchanged, so "cl" becomes "clear" only after
     * addAlias("cl", "clear") reached this configuration.
     */
    private String resolveAlias(String command) {
        return commandFilterConfiguration.commandAliases.getOrDefault(command, command);
    }
}
