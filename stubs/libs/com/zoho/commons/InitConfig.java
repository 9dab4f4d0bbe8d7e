/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package com.zoho.commons;

/** Options for the live-chat widget's start; none are set by the app. */
public class InitConfig { }
