package io.jenkins.plugins.concierge;

import hudson.init.InitMilestone;
import hudson.init.Initializer;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;

import jenkins.model.Jenkins;

/**
 * Permissions for the Jenkins Concierge plugin.
 *
 * <p>{@link #USE} lets a user open the overview and the guided tours; {@link #MANAGE_TOURS} lets an
 * administrator edit the tours configuration ({@code ConciergeConfiguration}); and the
 * assistant permission gates the assistant. All sit under the plugin's own {@link PermissionGroup}
 * so they group together in the permission matrix.
 */
public final class ConciergePermissions {
    /**
     * Holder for constants only; never instantiated.
     */
    private ConciergePermissions() {}

    /**
     * Must stay above the permissions, because static fields initialise in textual order and each
     * Permission is built with GROUP. Each permission's implying permission (Read for USE,
     * Administer for the other two) grants it to anyone holding that permission.
     */
    public static final PermissionGroup GROUP = new PermissionGroup(
            ConciergePermissions.class, Messages._ConciergePermissions_Group());

    /**
     * Lets a user read the concierge's guidance; implied by {@link Jenkins#READ}.
     */
    public static final Permission USE = new Permission(GROUP, "Use", Messages._ConciergePermissions_Use(), Jenkins.READ, PermissionScope.JENKINS);

    /**
     * Lets an administrator edit the welcome message and the pinned "start here" jobs that feed the
     * guided tours.
     */
    public static final Permission MANAGE_TOURS = new Permission(
            GROUP, "ManageTours", Messages._ConciergePermissions_ManageTours(), Jenkins.ADMINISTER, PermissionScope.JENKINS);

    /**
     * Gates the assistant. Implied by {@link Jenkins#ADMINISTER}.
     */
    public static final Permission ASSISTANT = new Permission(
            GROUP, "Assistant", Messages._ConciergePermissions_Assistant(), Jenkins.ADMINISTER, PermissionScope.JENKINS);

    /**
     * Invoked before the system configuration loads so this class is initialized and its
     * permissions are registered by then.
     */
    @Initializer(before = InitMilestone.SYSTEM_CONFIG_LOADED)
    public static void register() {}
}
