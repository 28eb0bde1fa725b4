/*
 * Stand-in for netcdf-java 5's thredds.client.catalog.Service (not on Maven Central), over a service
 * of edu.ucar:netcdf:4.3.22's catalog model (relocated under org.lanvivio.stubs.nj4).
 */
package thredds.client.catalog;

import java.util.ArrayList;
import java.util.List;

import org.lanvivio.stubs.nj4.thredds.catalog.InvService;

/** A service of a catalog: a name, a type and the base URL of its access paths. */
public class Service {
	private final InvService service;

	Service(InvService service) {
		this.service = service;
	}

	public String getName() {
		return service.getName();
	}

	public String getBase() {
		return service.getBase();
	}

	public String getServiceTypeName() {
		return service.getServiceType().toString();
	}

	public ServiceType getType() {
		return ServiceType.getServiceTypeIgnoreCase(getServiceTypeName());
	}

	/** The services of a compound service. */
	public List<Service> getNestedServices() {
		return wrap(service.getServices());
	}

	static List<Service> wrap(List<InvService> services) {
		List<Service> wrapped = new ArrayList<>();
		for (InvService s : services) {
			wrapped.add(new Service(s));
		}
		return wrapped;
	}
}
