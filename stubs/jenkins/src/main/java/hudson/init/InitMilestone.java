/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.init;

/** Stages of the boot that initializers are ordered against. */
public enum InitMilestone {
    STARTED,
    SYSTEM_CONFIG_LOADED,
    COMPLETED
}
