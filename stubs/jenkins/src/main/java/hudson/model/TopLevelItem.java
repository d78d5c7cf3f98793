/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/** An item that can sit directly in the root or in a folder. */
public interface TopLevelItem extends Item {}
