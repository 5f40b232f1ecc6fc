package com.mellarel.security.commandcentremobile.items;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.StringResProvider;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Provide metadata for commands.
 *
 * The metadata defines how commands will appear and how they are grouped, and sorted.
 */
public class CommandMetadataProvider {

    /**
     * Built once on first use; every later call returns the same instance.
     */
    private static CommandMetadataProvider sInstance = null;

    /**
     * Keyed by command identifier and by section identifier. Every section identifier used in the
     * command table must be a key of the section table, or the section lookup returns null.
     */
    private Map<String, CommandMetadata> mCommandMetadata;
    private Map<String, CommandSectionMetadata> mCommandSectionMetadata;

    // Register Identifiers for Section Metadata
    private final String mTopSection = "TopSection";
    private final String mChangeAccessToSection = "ChangeAccessToSection";
    private final String mDefaultSection = "DefaultSection";
    private final String mLockDownSection = "LockDownSection";

    /**
     * @param name Display name for command section metadata.
     * @param sortOrder Sort order for command section metadata.
     * @return Command section metadata.
     */
    protected static CommandSectionMetadata section(String name, int sortOrder) {
        // No identifier is passed here; a section is identified by the key it is stored under.
        return new CommandSectionMetadata(name, sortOrder);
    }

    /**
     * @param name The name of the basic command.
     * @param sectionIdentifier The section to which this command belongs.
     * @param sortOrder The sort order of the command in the section.
     * @param groupKey The group key for this command.
     * @return The command metadata for the specified basic command.
     */
    protected static CommandMetadata basic(String name, String sectionIdentifier, int sortOrder, String groupKey) {
        return new CommandMetadata(EnumSet.of(CommandType.BASIC), name, sectionIdentifier, sortOrder, groupKey);
    }

    /**
     * @param name The name of the timed command.
     * @param sectionIdentifier The section to which this command belongs.
     * @param sortOrder The sort order of the command in the section.
     * @param groupKey The group key for this command.
     * @return The command metadata describing the specified timed command.
     */
    protected static CommandMetadata timed(String name, String sectionIdentifier, int sortOrder, String groupKey) {
        return new CommandMetadata(EnumSet.of(CommandType.TIMED), name, sectionIdentifier, sortOrder, groupKey);
    }

    /**
     * @return An instance of CommandMetadataProvider that is compatible with the current application context.
     */
    public static CommandMetadataProvider getInstance() {

        // The application context is used only when no instance exists yet.
        if (sInstance != null) {
            return sInstance;
        }
        else {
            return getInstance(
                    new ContextStringResProvider(ServiceLocator.getContext()));
        }
    }

    /**
     * @param stringResProvider An object that provides string resources and resource ids.
     * @return An instance of CommandMetadataProvider that is compatible with the specified string res provider.
     */
    public static CommandMetadataProvider getInstance(StringResProvider stringResProvider) {
        // Only the first call builds the tables. A later call with another string provider still
        // gets names from the first one.
        if (sInstance == null) {
            sInstance = new CommandMetadataProvider();
            sInstance.InitialiseCommandMetadata(stringResProvider);
        }

        return sInstance;
    }

    /**
     * Both tables are filled once here and not changed afterwards.
     */
    private void InitialiseCommandMetadata(StringResProvider stringResProvider) {
        // There are two tables to fill:
        //  - one maps command section identifiers to their section metadata
        //  - one maps command identifiers to their metadata
        mCommandSectionMetadata = this.createCommandSectionMetadataMap(stringResProvider);
        mCommandMetadata = this.createCommandMetadataMap(stringResProvider);
    }

    /**
     *  Defines all of the command sections that will be used and each section's metadata.
     */

    private Map<String, CommandSectionMetadata> createCommandSectionMetadataMap(StringResProvider stringResProvider) {
        Map<String, CommandSectionMetadata> sectionMetadata = new HashMap<>();

        // Sections show in descending sort order: TopSection (100), ChangeAccessToSection (50),
        // DefaultSection (10), LockDownSection (5). Only ChangeAccessToSection has a name.
        sectionMetadata.put(mTopSection, section("", 100));
        sectionMetadata.put(mChangeAccessToSection, section(stringResProvider.getString(R.string.item_override_change_access_section), 50));
        sectionMetadata.put(mDefaultSection, section("", 10));
        sectionMetadata.put(mLockDownSection, section("", 5));

        return sectionMetadata;
    }

    /**
     *  Defines all of the commands that will be used and each command's metadata.
     *
     *  Some commands like `arm` and `disarm` have non basic forms. i.e. `armUntil` is the timed form of `arm`.
     *
     *  Commands are grouped using groupKey. Any command with the same groupKey belongs to that group, so the basic
     *  and timed forms of a command appear as a single entry.
     *
     *  Sort order is a non negative integer where the highest is at the top of the list.
     *
     *  Section Identifier identifies into what section of the menu a command will be placed.
     *
     */

    private Map<String, CommandMetadata> createCommandMetadataMap(StringResProvider stringResProvider) {

        // Keys are the command identifiers as they arrive. A basic command and its timed form must
        // share name, section, sort order and group key. addCommand rejects different names, and
        // the group takes its sort order from whichever command arrives first. For example, "free"
        // and "freeUntil" form one entry with types {BASIC, TIMED}.
        Map<String, CommandMetadata> commandMetadata = new HashMap<>();

        // Sort order 1 places cancel below run (100) in the default section.
        commandMetadata.put("cancel", basic(stringResProvider.getString(R.string.item_override_cancel_override),
                mDefaultSection, 1, null));
        // Highest sort order in the top section; with no group key it is never grouped.
        commandMetadata.put("open", basic(stringResProvider.getString(R.string.item_override_open_door), mTopSection,
                250, null));
        commandMetadata.put("free", basic(stringResProvider.getString(R.string.item_override_free),
                mChangeAccessToSection, 100, "free"));
        commandMetadata.put("freeUntil", timed(stringResProvider.getString(R.string.item_override_free), mChangeAccessToSection, 100, "free"));
        commandMetadata.put("freePin", basic(stringResProvider.getString(R.string.item_override_free_pin),
                mChangeAccessToSection, 95, "freePin"));
        commandMetadata.put("freePinUntil",timed(stringResProvider.getString(R.string.item_override_free_pin), mChangeAccessToSection, 95, "freePin"));
        commandMetadata.put("secure", basic(stringResProvider.getString(R.string.item_override_secure),
                mChangeAccessToSection, 90, "secure"));
        commandMetadata.put("secureUntil",timed(stringResProvider.getString(R.string.item_override_secure), mChangeAccessToSection, 90, "secure"));
        commandMetadata.put("securePin", basic(stringResProvider.getString(R.string.item_override_secure_pin),
                mChangeAccessToSection, 85, "securePin"));
        commandMetadata.put("securePinUntil", timed(stringResProvider.getString(R.string.item_override_secure_pin), mChangeAccessToSection, 85, "securePin"));
        commandMetadata.put("codeOnly", basic(
                stringResProvider.getString(R.string.item_override_code_or_card), mChangeAccessToSection, 80,
                "codeOnly"));
        commandMetadata.put("codeOnlyUntil", timed(stringResProvider.getString(R.string.item_override_code_or_card), mChangeAccessToSection, 80, "codeOnly"));
        commandMetadata.put("codeOnlyPin", basic(
                stringResProvider.getString(R.string.item_override_code_or_card_pin), mChangeAccessToSection,
                75, "codeOnlyPin"));
        commandMetadata.put("codeOnlyPinUntil", timed(stringResProvider.getString(R.string.item_override_code_or_card_pin), mChangeAccessToSection, 75, "codeOnlyPin"));
        commandMetadata.put("dualAuth", basic(
                stringResProvider.getString(R.string.item_override_dual_authorisation), mChangeAccessToSection, 70,
                "dualAuth"));
        commandMetadata.put("dualAuthUntil", timed(stringResProvider.getString(R.string.item_override_dual_authorisation), mChangeAccessToSection, 70, "dualAuth"));
        commandMetadata.put("dualAuthPin", basic(
                stringResProvider.getString(R.string.item_override_dual_authorisation_pin),
                mChangeAccessToSection, 65, "dualAuthPin"));
        commandMetadata.put("dualAuthPinUntil", timed(stringResProvider.getString(R.string.item_override_dual_authorisation_pin), mChangeAccessToSection, 65, "dualAuthPin"));
        // Each lockdown command has its own group key and no timed form. Its group therefore holds
        // one command and is added as that command.
        commandMetadata.put("lockDown", basic(stringResProvider.getString(R.string.item_override_lockdown),
                mLockDownSection, 50, "lockDown"));
        commandMetadata.put("cancelLockDown", basic(
                stringResProvider.getString(R.string.item_override_cancel_lockdown), mLockDownSection,
                45, "cancelLockDown"));
        commandMetadata.put("arm", basic(stringResProvider.getString(R.string.item_override_armed_or_set), mTopSection,
                100, "arm"));
        commandMetadata.put("armUntil", timed(stringResProvider.getString(R.string.item_override_armed_or_set), mTopSection, 100, "arm"));
        commandMetadata.put("disarm",
                basic(stringResProvider.getString(R.string.item_override_disarmed_or_unset), mTopSection,
                        90, "disarm"));
        commandMetadata.put("disarmUntil", timed(stringResProvider.getString(R.string.item_override_disarmed_or_unset), mTopSection, 90, "disarm"));
        commandMetadata.put("user1", basic(stringResProvider.getString(R.string.item_override_user_1),
                mTopSection, 80, "user1"));
        commandMetadata.put("user1Until", timed(stringResProvider.getString(R.string.item_override_user_1), mTopSection, 80, "user1"));
        commandMetadata.put("user2", basic(stringResProvider.getString(R.string.item_override_user_2),
                mTopSection, 70, "user2"));
        commandMetadata.put("user2Until", timed(stringResProvider.getString(R.string.item_override_user_2), mTopSection, 70, "user2"));
        commandMetadata.put("armHighVoltage", basic(
                stringResProvider.getString(R.string.item_override_armed_hv), mTopSection, 60, "armHighVoltage"));
        commandMetadata.put("armHighVoltageUntil", timed(stringResProvider.getString(R.string.item_override_armed_hv), mTopSection, 60, "armHighVoltage"));
        commandMetadata.put("armLowFeel", basic(
                stringResProvider.getString(R.string.item_override_armed_lf), mTopSection, 50, "armLowFeel"));
        commandMetadata.put("armLowFeelUntil", timed(stringResProvider.getString(R.string.item_override_armed_lf), mTopSection, 50, "armLowFeel"));
        // These share sort orders 100 to 70 with arm, disarm, user1 and user2 in the top section.
        // If both kinds appear together, ties keep the order in which they were added.
        commandMetadata.put("on", basic(
                stringResProvider.getString(R.string.item_override_on), mTopSection, 100, null));
        commandMetadata.put("off", basic(
                stringResProvider.getString(R.string.item_override_off), mTopSection, 90, null));
        commandMetadata.put("highVoltage", basic(
                stringResProvider.getString(R.string.item_override_hv), mTopSection, 80, null));
        commandMetadata.put("lowFeel", basic(
                stringResProvider.getString(R.string.item_override_lf), mTopSection, 70, null));
        commandMetadata.put("run", basic(stringResProvider.getString(R.string.item_override_run),
                mDefaultSection, 100, null));

        return commandMetadata;
    }

    /**
     * @param commandSectionIdentifier The identifier of the section that you want to retrieve metadata for.
     * @return The metadata for the command section matching the specified identifier or null if no metadata exists for
     * the specified identifier.
     */
    protected CommandSectionMetadata metadataForCommandSectionIdentifier(String commandSectionIdentifier) {
        // Unknown section identifiers return null, and the grouping code does not check for that.
        return mCommandSectionMetadata.get(commandSectionIdentifier);
    }

    /**
     * @param commandIdentifier The identifier of the command that you want to retrieve metadata for.
     * @return The command metadata for the specified identifier or null if no metadata exists for the specified
     * identifier.
     */
    protected CommandMetadata metadataForCommandIdentifier(String commandIdentifier) {
        // An unknown command identifier returns null. Such a command is left unnamed at
        // construction and dropped from grouping.
        return mCommandMetadata.get(commandIdentifier);
    }
}
