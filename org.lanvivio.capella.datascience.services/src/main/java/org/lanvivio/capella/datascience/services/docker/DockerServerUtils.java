/*
 * Declares an empty class with no fields or methods.
 */
package org.lanvivio.capella.datascience.services.docker;

public class DockerServerUtils {

}
