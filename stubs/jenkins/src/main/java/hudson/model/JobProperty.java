/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/** Something configured on a job, found with {@link Job#getProperty(Class)}. */
public abstract class JobProperty {}
