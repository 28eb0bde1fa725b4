package org.eclipse.polarsys.capella.datascience.thredds.services;


/**
 * The NcML of a dataset read through OPeNDAP.
 */
public interface TDSOpenDAPCapabilities extends TDSNcmlCapabilities {
}
