/*
 * Turns an OPeNDAP dataset into the EMF NcML model. NetCDF-Java opens the dataset at a URL and
 * writes it out as NcML text. That text is then loaded through the NetCDF resource factory into a
 * NetcdfType, whose location is set to the stored httpUrl. buildGetCapabilitiesRequest only resets
 * parameters to an empty map and returns the URL, and the fetch methods never read parameters.
 */
package org.lanvivio.capella.datascience.services.wms;

import com.google.common.collect.Maps;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DocumentRoot;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.util.NetCDFResourceFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

import thredds.client.catalog.ServiceType;

import ucar.nc2.dataset.DatasetUrl;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;

public class Odap2NcmlRequestHandler {

    Logger logger = Logger.getLogger(Odap2NcmlRequestHandler.class);

    private String httpUrl;

    private Map<String, String> parameters;

    public Odap2NcmlRequestHandler(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String buildGetCapabilitiesRequest() {
        parameters = Maps.newHashMap();
        return getHttpUrl();

    }

    public NetcdfType getOdapCapabilitiesAsNetcdfType() {
        return getOdapCapabilitiesAsNetcdfType(this.httpUrl);
    }

    public NetcdfType getOdapCapabilitiesAsNetcdfTypeFromNcml(String ncml) {
        try {
            NetCDFResourceFactoryImpl resourceNcml = new NetCDFResourceFactoryImpl();
            // A random UUID gives each resource a distinct URI; the content comes from the byte
            // stream passed to load, not from that URI.
            Resource newNcmlResource = resourceNcml.createResource(URI.createURI("file://" + UUID.randomUUID()));
            // getBytes encodes the NcML text with the platform default charset.
            newNcmlResource.load(new ByteArrayInputStream(ncml.getBytes()), Maps.newHashMap());


            // If the loaded resource is empty or its first object is not a DocumentRoot, an
            // unchecked exception escapes, because only IOException is caught.
            DocumentRoot root = (DocumentRoot) newNcmlResource.getContents().get(0);
            NetcdfType netcdf = root.getNetcdf();

            // The location is always this.httpUrl, even when the NcML came from a different URL
            // passed to getOdapCapabilitiesAsNetcdfType(String).
            netcdf.setLocation(this.httpUrl);
            return netcdf;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        return null;
    }

    public NetcdfType getOdapCapabilitiesAsNetcdfType(String url) {
        // try-with-resources releases the dataset once the NcML has been produced; the null
        // argument means no cancel task.
        try (NetcdfDataset nc = NetcdfDatasets.acquireDataset(DatasetUrl.create(ServiceType.OPENDAP, url), null)) {
            String ncml = nc.toNcml(this.httpUrl);
            return getOdapCapabilitiesAsNetcdfTypeFromNcml(ncml);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


}
