/* Stand-in for the credentials plugin, used to build and run this plugin outside Jenkins. */
package com.cloudbees.plugins.credentials.domains;

/** Narrows a credentials lookup to a domain; the stand-in has a single domain. */
public class DomainRequirement {}
