/*
 * Holds every parameter of a harvesting run and converts it to and from an XML document. The
 * parameters are source and target paths, the enabled service types, threading and repeat
 * settings, the execution backend with its cloud and EC2 fields, and a list of publish mappings.
 * Getters replace null fields with fallbacks and several setters drop out-of-range numbers, so
 * callers never get null from a string getter. toXml writes one child element per group, and
 * fromStream reads the same elements back onto a freshly defaulted instance. save and fromXml wrap
 * these two for byte streams and strings.
 */
package org.lanvivio.capella.datascience.thredds.server.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stores and serializes harvesting execution parameters.
 */
public class HarvestingConfiguration implements Serializable {
	/**
	 * Changing this value makes instances written by Java serialization under the old value fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * These defaults are shared by the field initializers and the getters. A getter returns them
	 * when its field is null, so passing null to a setter still reports the default.
	 */
	public static final String DEFAULT_DOCKER_IMAGE = "harvester-registry.example/thredds-harvester:latest";
	public static final String DEFAULT_AWS_REGION = "us-east-1";
	public static final String DEFAULT_INSTANCE_TYPE = "t3.medium";
	public static final int DEFAULT_DISK_SIZE_GB = 30;

	/**
	 * XML stores the constant name, not the label. Renaming a constant therefore makes saved files
	 * with the old name load with the mode left at LOCAL. toString returns the label, so anything
	 * that prints a mode shows the readable text.
	 */
	public enum ExecutionMode {
		LOCAL("Local Harvester"),
		DISTANT_DOCKER("Distant AWS ECR Docker Server"),
		EC2_SNAPSHOT("AWS EC2 Snapshot (AWS Dploy)"),
		EC2_INSTANCE("AWS EC2 Harvester Instance (AWS Dploy)"),
		REMOTE_SFTP("Remote SFTP / SSH Server");

		private final String label;
		ExecutionMode(String label) { this.label = label; }
		public String getLabel() { return label; }
		@Override
		public String toString() { return label; }
	}

	/**
	 * fromStream starts from these initial values and overwrites only the attributes present in
	 * the XML, so they are also the values a sparse file loads with.
	 */
	private String name = "Default Harvesting Configuration";
	private String description = "Harvesting configuration replicating launch parameters and publishing rules.";

	// Core Source, Target, and Resolutions parameters
	private String sourceFile = "";
	private String targetUrl = "";
	private String targetFile = "harvested.thredds";
	private String targetFragmentsDir = "fragments";

	// Resolutions (Boolean flags for writing service entries)
	private boolean enableOdap = true;
	private boolean enableNcml = true;
	private boolean enableWms = true;
	private boolean enableWcs = false;
	private boolean enableUddc = false;

	// Concurrency & Execution Settings
	private int nbThreads = Math.max(2, Runtime.getRuntime().availableProcessors());
	private boolean continuous = false;
	/**
	 * setIntervalSeconds keeps this at 10 or above; 3600 is the starting value.
	 */
	private int intervalSeconds = 3600;
	private boolean autoSave = true;

	// Remote / Distant Docker Server Execution (AWS ECR)
	private ExecutionMode executionMode = ExecutionMode.LOCAL;
	private String dockerImage = DEFAULT_DOCKER_IMAGE;
	private String awsRegion = DEFAULT_AWS_REGION;
	private String dockerContainerName = "thredds-harvester";

	// AWS EC2 Snapshot (AWS Dploy) Execution Settings
	private String snapshotId = "";
	private String harvesterAmiId = ""; // Optional custom harvester AMI ID
	private int ec2DiskSizeGb = DEFAULT_DISK_SIZE_GB;
	private String ec2InstanceType = DEFAULT_INSTANCE_TYPE;
	private String ec2VpcId = "";
	private String ec2SubnetId = "";
	private String ec2SecurityGroupId = "";
	private String ec2KeyPairName = "";
	private String ec2PrivateKeyPath = ""; // Local SSH private key path
	private String ec2InstanceId = "";
	private String ec2InstanceIp = "";

	// ID of the target server to publish to
	private String targetServerId = "";

	// List of Publish Mappings
	private List<HarvestingPublishMapping> publishMappings = new ArrayList<>();

	public HarvestingConfiguration() {
	}

	public String getName() {
		// Each string getter maps a null field to a fallback, usually an empty string, because the
		// setters store null as given.
		return name != null ? name : "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description != null ? description : "";
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSourceFile() {
		return sourceFile != null ? sourceFile : "";
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	public String getTargetUrl() {
		return targetUrl != null ? targetUrl : "";
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getTargetFile() {
		// A null target file falls back to the same literal as the field initializer, so the two
		// should stay in step.
		return targetFile != null ? targetFile : "harvested.thredds";
	}

	public void setTargetFile(String targetFile) {
		this.targetFile = targetFile;
	}

	public String getTargetFragmentsDir() {
		return targetFragmentsDir != null ? targetFragmentsDir : "fragments";
	}

	public void setTargetFragmentsDir(String targetFragmentsDir) {
		this.targetFragmentsDir = targetFragmentsDir;
	}

	public boolean isEnableOdap() {
		return enableOdap;
	}

	public void setEnableOdap(boolean enableOdap) {
		this.enableOdap = enableOdap;
	}

	public boolean isEnableNcml() {
		return enableNcml;
	}

	public void setEnableNcml(boolean enableNcml) {
		this.enableNcml = enableNcml;
	}

	public boolean isEnableWms() {
		return enableWms;
	}

	public void setEnableWms(boolean enableWms) {
		this.enableWms = enableWms;
	}

	public boolean isEnableWcs() {
		return enableWcs;
	}

	public void setEnableWcs(boolean enableWcs) {
		this.enableWcs = enableWcs;
	}

	public boolean isEnableUddc() {
		return enableUddc;
	}

	public void setEnableUddc(boolean enableUddc) {
		this.enableUddc = enableUddc;
	}

	/**
	 * Appends a name plus a comma for each enabled flag, in the fixed order odap, ncml, wms, wcs,
	 * uddc, then drops the trailing comma. With the defaults (odap, ncml and wms on) the builder
	 * holds "odap,ncml,wms," and the result is "odap,ncml,wms". With every flag off it returns an
	 * empty string.
	 */
	public String getResolutionsString() {
		StringBuilder sb = new StringBuilder();
		if (enableOdap) sb.append("odap,");
		if (enableNcml) sb.append("ncml,");
		if (enableWms) sb.append("wms,");
		if (enableWcs) sb.append("wcs,");
		if (enableUddc) sb.append("uddc,");
		String res = sb.toString();
		return res.endsWith(",") ? res.substring(0, res.length() - 1) : res;
	}

	public int getNbThreads() {
		return nbThreads;
	}

	public void setNbThreads(int nbThreads) {
		// Zero and negative counts are ignored and the previous value stays, so a bad number from
		// XML cannot set the thread count below 1.
		if (nbThreads > 0) this.nbThreads = nbThreads;
	}

	public boolean isContinuous() {
		return continuous;
	}

	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public int getIntervalSeconds() {
		return intervalSeconds;
	}

	public void setIntervalSeconds(int intervalSeconds) {
		// Values under 10 are ignored rather than clamped: setting 5 keeps whatever was stored
		// before, for example 3600.
		if (intervalSeconds >= 10) this.intervalSeconds = intervalSeconds;
	}

	public boolean isAutoSave() {
		return autoSave;
	}

	public void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;
	}

	public ExecutionMode getExecutionMode() {
		return executionMode != null ? executionMode : ExecutionMode.LOCAL;
	}

	public void setExecutionMode(ExecutionMode executionMode) {
		// Null is normalized to LOCAL here and in the getter, so callers can switch on the result
		// without a null check.
		this.executionMode = executionMode != null ? executionMode : ExecutionMode.LOCAL;
	}

	public String getDockerImage() {
		return dockerImage != null ? dockerImage : DEFAULT_DOCKER_IMAGE;
	}

	public void setDockerImage(String dockerImage) {
		this.dockerImage = dockerImage;
	}

	public String getAwsRegion() {
		return awsRegion != null ? awsRegion : DEFAULT_AWS_REGION;
	}

	public void setAwsRegion(String awsRegion) {
		this.awsRegion = awsRegion;
	}

	public String getDockerContainerName() {
		return dockerContainerName != null ? dockerContainerName : "thredds-harvester";
	}

	public void setDockerContainerName(String dockerContainerName) {
		this.dockerContainerName = dockerContainerName;
	}

	public String getSnapshotId() {
		return snapshotId != null ? snapshotId : "";
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public String getHarvesterAmiId() {
		return harvesterAmiId != null ? harvesterAmiId : "";
	}

	public void setHarvesterAmiId(String harvesterAmiId) {
		this.harvesterAmiId = harvesterAmiId;
	}

	public int getEc2DiskSizeGb() {
		// This getter also guards against a non-positive field by falling back to 30, and the
		// setter below likewise ignores 0 and negative sizes.
		return ec2DiskSizeGb > 0 ? ec2DiskSizeGb : DEFAULT_DISK_SIZE_GB;
	}

	public void setEc2DiskSizeGb(int ec2DiskSizeGb) {
		if (ec2DiskSizeGb > 0) this.ec2DiskSizeGb = ec2DiskSizeGb;
	}

	public String getEc2InstanceType() {
		// Both null and empty map to the default type here. The other string getters return an
		// empty string as stored.
		return ec2InstanceType != null && !ec2InstanceType.isEmpty() ? ec2InstanceType : DEFAULT_INSTANCE_TYPE;
	}

	public void setEc2InstanceType(String ec2InstanceType) {
		this.ec2InstanceType = ec2InstanceType;
	}

	public String getEc2VpcId() {
		return ec2VpcId != null ? ec2VpcId : "";
	}

	public void setEc2VpcId(String ec2VpcId) {
		this.ec2VpcId = ec2VpcId;
	}

	public String getEc2SubnetId() {
		return ec2SubnetId != null ? ec2SubnetId : "";
	}

	public void setEc2SubnetId(String ec2SubnetId) {
		this.ec2SubnetId = ec2SubnetId;
	}

	public String getEc2SecurityGroupId() {
		return ec2SecurityGroupId != null ? ec2SecurityGroupId : "";
	}

	public void setEc2SecurityGroupId(String ec2SecurityGroupId) {
		this.ec2SecurityGroupId = ec2SecurityGroupId;
	}

	public String getEc2KeyPairName() {
		return ec2KeyPairName != null ? ec2KeyPairName : "";
	}

	public void setEc2KeyPairName(String ec2KeyPairName) {
		this.ec2KeyPairName = ec2KeyPairName;
	}

	public String getEc2PrivateKeyPath() {
		return ec2PrivateKeyPath != null ? ec2PrivateKeyPath : "";
	}

	public void setEc2PrivateKeyPath(String ec2PrivateKeyPath) {
		this.ec2PrivateKeyPath = ec2PrivateKeyPath;
	}

	public String getEc2InstanceId() {
		return ec2InstanceId != null ? ec2InstanceId : "";
	}

	public void setEc2InstanceId(String ec2InstanceId) {
		this.ec2InstanceId = ec2InstanceId;
	}

	public String getEc2InstanceIp() {
		return ec2InstanceIp != null ? ec2InstanceIp : "";
	}

	public void setEc2InstanceIp(String ec2InstanceIp) {
		this.ec2InstanceIp = ec2InstanceIp;
	}

	public String getTargetServerId() {
		return targetServerId != null ? targetServerId : "";
	}

	public void setTargetServerId(String targetServerId) {
		this.targetServerId = targetServerId;
	}

	public List<HarvestingPublishMapping> getPublishMappings() {
		return publishMappings;
	}

	public void setPublishMappings(List<HarvestingPublishMapping> publishMappings) {
		// Null becomes a new empty list, so toXml can iterate without a check. A non-null list is
		// stored as given, not copied.
		this.publishMappings = publishMappings != null ? publishMappings : new ArrayList<>();
	}

	/**
	 * Exports the configuration as indented XML.
	 */
	public String toXml() {
		// Builds a DOM with one element per group under a root marked version 2.0, then serializes
		// it with indentation. Any failure is caught and a one-element fallback is returned
		// instead of an exception; save checks for that fallback.
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			Element root = doc.createElement("harvestingConfiguration");
			// The version attribute is written, but fromStream does not read it back.
			root.setAttribute("version", "2.0");
			doc.appendChild(root);

			// General
			Element genElem = doc.createElement("general");
			genElem.setAttribute("name", getName());
			genElem.setAttribute("description", getDescription());
			root.appendChild(genElem);

			// Source
			Element srcElem = doc.createElement("source");
			srcElem.setAttribute("file", getSourceFile());
			// The target URL is stored on the source element as url. fromStream reads it from the
			// same place, so both sides must change together.
			srcElem.setAttribute("url", getTargetUrl());
			root.appendChild(srcElem);

			// Target
			Element tgtElem = doc.createElement("target");
			tgtElem.setAttribute("file", getTargetFile());
			tgtElem.setAttribute("fragmentsDir", getTargetFragmentsDir());
			root.appendChild(tgtElem);

			// Resolutions
			Element resElem = doc.createElement("resolutions");
			resElem.setAttribute("odap", String.valueOf(isEnableOdap()));
			resElem.setAttribute("ncml", String.valueOf(isEnableNcml()));
			resElem.setAttribute("wms", String.valueOf(isEnableWms()));
			resElem.setAttribute("wcs", String.valueOf(isEnableWcs()));
			resElem.setAttribute("uddc", String.valueOf(isEnableUddc()));
			root.appendChild(resElem);

			// Concurrency & Execution
			Element execElem = doc.createElement("concurrency");
			execElem.setAttribute("nbThreads", String.valueOf(getNbThreads()));
			execElem.setAttribute("continuous", String.valueOf(isContinuous()));
			execElem.setAttribute("intervalSeconds", String.valueOf(getIntervalSeconds()));
			execElem.setAttribute("autoSave", String.valueOf(isAutoSave()));
			root.appendChild(execElem);

			// Distant Docker container metadata
			Element remoteElem = doc.createElement("dockerExecution");
			// The mode is written as the enum constant name so that ExecutionMode.valueOf can
			// restore it.
			remoteElem.setAttribute("mode", getExecutionMode().name());
			remoteElem.setAttribute("image", getDockerImage());
			remoteElem.setAttribute("awsRegion", getAwsRegion());
			remoteElem.setAttribute("containerName", getDockerContainerName());
			root.appendChild(remoteElem);

			// AWS EC2 Snapshot execution parameters
			Element ec2Elem = doc.createElement("ec2SnapshotExecution");
			ec2Elem.setAttribute("snapshotId", getSnapshotId());
			ec2Elem.setAttribute("harvesterAmiId", getHarvesterAmiId());
			ec2Elem.setAttribute("diskSizeGb", String.valueOf(getEc2DiskSizeGb()));
			ec2Elem.setAttribute("instanceType", getEc2InstanceType());
			ec2Elem.setAttribute("vpcId", getEc2VpcId());
			ec2Elem.setAttribute("subnetId", getEc2SubnetId());
			ec2Elem.setAttribute("securityGroupId", getEc2SecurityGroupId());
			ec2Elem.setAttribute("keyPairName", getEc2KeyPairName());
			ec2Elem.setAttribute("privateKeyPath", getEc2PrivateKeyPath());
			ec2Elem.setAttribute("instanceId", getEc2InstanceId());
			ec2Elem.setAttribute("instanceIp", getEc2InstanceIp());
			root.appendChild(ec2Elem);

			// Publishing mappings
			Element pubElem = doc.createElement("publishing");
			pubElem.setAttribute("targetServerId", getTargetServerId());
			// Each mapping becomes a child mapping element in list order. fromStream rebuilds the
			// list in document order, so the order survives a round trip.
			for (HarvestingPublishMapping mapping : getPublishMappings()) {
				Element mapNode = doc.createElement("mapping");
				mapNode.setAttribute("id", mapping.getId());
				mapNode.setAttribute("sourceItem", mapping.getSourceItem());
				mapNode.setAttribute("targetSubspaceOrSection", mapping.getTargetSubspaceOrSection());
				mapNode.setAttribute("targetFileName", mapping.getTargetFileName());
				mapNode.setAttribute("isCatalog", String.valueOf(mapping.isCatalog()));
				pubElem.appendChild(mapNode);
			}
			root.appendChild(pubElem);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Sets a two-space indent through an output property of the JDK's built-in
			// transformer. INDENT alone leaves the width to the implementation.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// save compares against this exact string to detect failure, so changing its form here
			// requires the same change in save.
			return "<harvestingConfiguration name=\"" + getName() + "\"/>";
		}
	}

	public void save(OutputStream out) throws Exception {
		String xml = toXml();
		// Detects the toXml fallback by rebuilding the same string from the current name. An error
		// therefore surfaces as an exception instead of the stub being written to the stream.
		if (xml.equals("<harvestingConfiguration name=\"" + getName() + "\"/>")) {
			throw new IllegalStateException("Configuration could not be serialized");
		}
		// Encodes as UTF-8 and flushes, but leaves closing the stream to the caller.
		out.write(xml.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Parses Harvesting configuration from XML input stream.
	 */
	public static HarvestingConfiguration fromStream(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations to prevent external entity resolution
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(in);

		// Starts from a defaulted instance. Every section and attribute below is optional and
		// overrides only what is present, so a document with just an empty root element yields the
		// defaults.
		HarvestingConfiguration config = new HarvestingConfiguration();

		Element root = doc.getDocumentElement();
		// getElementsByTagName searches the whole subtree, not only direct children, and only the
		// first match of each name is used.
		NodeList generalList = root.getElementsByTagName("general");
		if (generalList.getLength() > 0) {
			Element g = (Element) generalList.item(0);
			if (g.hasAttribute("name")) config.setName(g.getAttribute("name"));
			if (g.hasAttribute("description")) config.setDescription(g.getAttribute("description"));
		}

		NodeList sourceList = root.getElementsByTagName("source");
		if (sourceList.getLength() > 0) {
			Element s = (Element) sourceList.item(0);
			if (s.hasAttribute("file")) config.setSourceFile(s.getAttribute("file"));
			if (s.hasAttribute("url")) config.setTargetUrl(s.getAttribute("url"));
		}

		NodeList targetList = root.getElementsByTagName("target");
		if (targetList.getLength() > 0) {
			Element t = (Element) targetList.item(0);
			if (t.hasAttribute("file")) config.setTargetFile(t.getAttribute("file"));
			if (t.hasAttribute("fragmentsDir")) config.setTargetFragmentsDir(t.getAttribute("fragmentsDir"));
		}

		NodeList resList = root.getElementsByTagName("resolutions");
		if (resList.getLength() > 0) {
			Element r = (Element) resList.item(0);
			// Boolean.parseBoolean gives true only for "true" in any letter case. Any other text,
			// including "yes" or "1", turns the flag off.
			if (r.hasAttribute("odap")) config.setEnableOdap(Boolean.parseBoolean(r.getAttribute("odap")));
			if (r.hasAttribute("ncml")) config.setEnableNcml(Boolean.parseBoolean(r.getAttribute("ncml")));
			if (r.hasAttribute("wms")) config.setEnableWms(Boolean.parseBoolean(r.getAttribute("wms")));
			if (r.hasAttribute("wcs")) config.setEnableWcs(Boolean.parseBoolean(r.getAttribute("wcs")));
			if (r.hasAttribute("uddc")) config.setEnableUddc(Boolean.parseBoolean(r.getAttribute("uddc")));
		}

		NodeList concList = root.getElementsByTagName("concurrency");
		if (concList.getLength() > 0) {
			Element c = (Element) concList.item(0);
			if (c.hasAttribute("nbThreads")) {
				try {
					// A non-numeric value throws NumberFormatException, which is swallowed. A
					// parsed value below 1 is dropped by the setter. Either way the default thread
					// count stays.
					config.setNbThreads(Integer.parseInt(c.getAttribute("nbThreads")));
				} catch (Exception ignored) {}
			}
			if (c.hasAttribute("continuous")) config.setContinuous(Boolean.parseBoolean(c.getAttribute("continuous")));
			if (c.hasAttribute("intervalSeconds")) {
				try {
					// For example, intervalSeconds="5" parses but the setter rejects it, leaving
					// 3600.
					config.setIntervalSeconds(Integer.parseInt(c.getAttribute("intervalSeconds")));
				} catch (Exception ignored) {}
			}
			if (c.hasAttribute("autoSave")) config.setAutoSave(Boolean.parseBoolean(c.getAttribute("autoSave")));
		}

		NodeList dockerList = root.getElementsByTagName("dockerExecution");
		if (dockerList.getLength() > 0) {
			Element d = (Element) dockerList.item(0);
			if (d.hasAttribute("mode")) {
				try {
					// valueOf matches only constant names. A label such as "Local Harvester" or a
					// misspelled name throws IllegalArgumentException here.
					config.setExecutionMode(ExecutionMode.valueOf(d.getAttribute("mode")));
				} catch (Exception e) {
					// Unknown mode: the current execution mode is kept
				}
			}
			if (d.hasAttribute("image")) config.setDockerImage(d.getAttribute("image"));
			if (d.hasAttribute("awsRegion")) config.setAwsRegion(d.getAttribute("awsRegion"));
			if (d.hasAttribute("containerName")) config.setDockerContainerName(d.getAttribute("containerName"));
		}

		NodeList ec2List = root.getElementsByTagName("ec2SnapshotExecution");
		if (ec2List.getLength() > 0) {
			Element e = (Element) ec2List.item(0);
			if (e.hasAttribute("snapshotId")) config.setSnapshotId(e.getAttribute("snapshotId"));
			if (e.hasAttribute("harvesterAmiId")) config.setHarvesterAmiId(e.getAttribute("harvesterAmiId"));
			if (e.hasAttribute("diskSizeGb")) {
				try {
					// Both diskSizeGb="0" and diskSizeGb="abc" leave the size at 30: the first is
					// refused by the setter and the second fails to parse.
					config.setEc2DiskSizeGb(Integer.parseInt(e.getAttribute("diskSizeGb")));
				} catch (Exception ignored) {}
			}
			if (e.hasAttribute("instanceType")) config.setEc2InstanceType(e.getAttribute("instanceType"));
			if (e.hasAttribute("vpcId")) config.setEc2VpcId(e.getAttribute("vpcId"));
			if (e.hasAttribute("subnetId")) config.setEc2SubnetId(e.getAttribute("subnetId"));
			if (e.hasAttribute("securityGroupId")) config.setEc2SecurityGroupId(e.getAttribute("securityGroupId"));
			if (e.hasAttribute("keyPairName")) config.setEc2KeyPairName(e.getAttribute("keyPairName"));
			if (e.hasAttribute("privateKeyPath")) config.setEc2PrivateKeyPath(e.getAttribute("privateKeyPath"));
			if (e.hasAttribute("instanceId")) config.setEc2InstanceId(e.getAttribute("instanceId"));
			if (e.hasAttribute("instanceIp")) config.setEc2InstanceIp(e.getAttribute("instanceIp"));
		}

		NodeList pubList = root.getElementsByTagName("publishing");
		if (pubList.getLength() > 0) {
			Element p = (Element) pubList.item(0);
			if (p.hasAttribute("targetServerId")) config.setTargetServerId(p.getAttribute("targetServerId"));
			// The search runs within the chosen publishing element only, so mapping elements
			// elsewhere in the document are not picked up.
			NodeList mappings = p.getElementsByTagName("mapping");
			List<HarvestingPublishMapping> mapList = new ArrayList<>();
			for (int i = 0; i < mappings.getLength(); i++) {
				Element m = (Element) mappings.item(i);
				HarvestingPublishMapping map = new HarvestingPublishMapping();
				if (m.hasAttribute("id")) map.setId(m.getAttribute("id"));
				if (m.hasAttribute("sourceItem")) map.setSourceItem(m.getAttribute("sourceItem"));
				if (m.hasAttribute("targetSubspaceOrSection")) map.setTargetSubspaceOrSection(m.getAttribute("targetSubspaceOrSection"));
				if (m.hasAttribute("targetFileName")) map.setTargetFileName(m.getAttribute("targetFileName"));
				if (m.hasAttribute("isCatalog")) map.setCatalog(Boolean.parseBoolean(m.getAttribute("isCatalog")));
				mapList.add(map);
			}
			// This replaces the default list even when no mapping elements exist, which gives an
			// empty list. Without a publishing element, the initial empty list remains.
			config.setPublishMappings(mapList);
		}

		return config;
	}

	public static HarvestingConfiguration fromXml(String xml) throws Exception {
		// Encodes the string to UTF-8 bytes and parses them through fromStream, so toXml output
		// can be read back with this method.
		return fromStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
}
