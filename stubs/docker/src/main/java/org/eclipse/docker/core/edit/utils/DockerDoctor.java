/*
 * Stand-in for the maker's Docker toolkit (org.eclipse.docker.**), which no registry serves: the
 * engine access the folders call, handed on to docker-java. The engine is the one docker-java's
 * settings name (DOCKER_HOST, as an environment variable or a system property).
 */
package org.eclipse.docker.core.edit.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.docker.toolkit.emf.docker.DockerContainer;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient;

public class DockerDoctor {

	public static DockerDoctor instance = new DockerDoctor();

	private DockerClient client;

	/** The engine's client, or null when docker-java's settings name no usable engine. */
	public synchronized DockerClient getClient() {
		if (client == null) {
			try {
				DockerClientConfig config = DefaultDockerClientConfig.createDefaultConfigBuilder().build();
				client = DockerClientImpl.getInstance(config, new ZerodepDockerHttpClient.Builder()
						.dockerHost(config.getDockerHost()).sslConfig(config.getSSLConfig()).build());
			} catch (RuntimeException e) {
				return null;
			}
		}
		return client;
	}

	/** Whether the engine answers a ping. */
	public boolean isDockerAvailable() {
		try {
			DockerClient docker = getClient();
			return docker != null && docker.pingCmd().exec() == null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The container of that id or name, or null when the engine has none. */
	public DockerContainerInspectInfo inspectContainer(String idOrName) {
		try {
			return new DockerContainerInspectInfo(getClient().inspectContainerCmd(idOrName).exec());
		} catch (NotFoundException e) {
			return null;
		}
	}

	public void stopContainer(String idOrName) {
		getClient().stopContainerCmd(idOrName).exec();
	}

	public void restartContainer(String idOrName) {
		getClient().restartContainerCmd(idOrName).exec();
	}

	/** Every container of the engine, running or not. */
	public List<DockerContainer> getAllContainers() {
		List<DockerContainer> containers = new ArrayList<>();
		for (Container c : getClient().listContainersCmd().withShowAll(true).exec()) {
			String name = c.getNames() != null && c.getNames().length > 0 ? c.getNames()[0].replaceFirst("^/", "") : c.getId();
			containers.add(new DockerContainer(c.getId(), name, c.getImage()));
		}
		return containers;
	}
}
