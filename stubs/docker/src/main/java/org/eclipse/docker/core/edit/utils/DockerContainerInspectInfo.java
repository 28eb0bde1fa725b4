/*
 * Stand-in for the maker's Docker toolkit (org.eclipse.docker.**), which no registry serves: what the
 * engine says of one container, read from docker-java's inspect answer.
 */
package org.eclipse.docker.core.edit.utils;

import java.util.Map;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.ContainerNetwork;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Ports;

public class DockerContainerInspectInfo {

	private final InspectContainerResponse response;

	public DockerContainerInspectInfo(InspectContainerResponse response) {
		this.response = response;
	}

	public boolean isRunning() {
		return response.getState() != null && Boolean.TRUE.equals(response.getState().getRunning());
	}

	public String getContainerId() {
		return response.getId();
	}

	/** The container's name without its leading "/". */
	public String getCleanName() {
		String name = response.getName();
		return name != null && name.startsWith("/") ? name.substring(1) : name;
	}

	public String getImage() {
		return response.getConfig() != null ? response.getConfig().getImage() : null;
	}

	/** The host port published for a container TCP port, or null. */
	public Integer getPublicHostPort(int containerPort) {
		if (response.getNetworkSettings() == null || response.getNetworkSettings().getPorts() == null) {
			return null;
		}
		Ports.Binding[] bindings = response.getNetworkSettings().getPorts().getBindings().get(ExposedPort.tcp(containerPort));
		if (bindings == null) {
			return null;
		}
		for (Ports.Binding binding : bindings) {
			if (binding.getHostPortSpec() != null && binding.getHostPortSpec().matches("\\d+")) {
				return Integer.valueOf(binding.getHostPortSpec());
			}
		}
		return null;
	}

	/** The container's IP address on its first network that has one, or null. */
	public String getPrimaryIpAddress() {
		if (response.getNetworkSettings() == null || response.getNetworkSettings().getNetworks() == null) {
			return null;
		}
		for (Map.Entry<String, ContainerNetwork> network : response.getNetworkSettings().getNetworks().entrySet()) {
			String ip = network.getValue().getIpAddress();
			if (ip != null && !ip.isEmpty()) {
				return ip;
			}
		}
		return null;
	}
}
