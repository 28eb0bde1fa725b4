/*
 * Stand-in for the maker's Docker toolkit (org.eclipse.docker.**), which no registry serves: a
 * container of the engine as DockerDoctor.getAllContainers lists it.
 */
package org.eclipse.docker.toolkit.emf.docker;

public class DockerContainer {

	private final String id;
	private final String name;
	private final String image;

	public DockerContainer(String id, String name, String image) {
		this.id = id;
		this.name = name;
		this.image = image;
	}

	public String getId() {
		return id;
	}

	public String getContainerId() {
		return id;
	}

	/** The name without its leading "/". */
	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}
}
