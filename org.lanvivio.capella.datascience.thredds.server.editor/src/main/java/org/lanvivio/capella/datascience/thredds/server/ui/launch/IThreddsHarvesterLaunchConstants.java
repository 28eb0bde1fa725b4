/*
 * Holds the string keys that store and read THREDDS harvester settings in launch configuration
 * attributes, plus the id of the configuration type they belong to. The type id sits under
 * "...thredds.server.harvester.launch", while every attribute key shares the shorter prefix
 * "...thredds.harvester.". Attributes are looked up by exact string, so changing a value stops
 * previously saved configurations from supplying that setting. Interface fields are implicitly
 * public static final.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

/**
 * Constants for THREDDS Harvester launch configurations.
 */
public interface IThreddsHarvesterLaunchConstants {
    /**
     * Differs from IThreddsLaunchConstants.CONFIG_TYPE_ID, keeping harvester configurations a
     * separate type from generic server launches.
     */
    String CONFIG_TYPE_ID = "org.lanvivio.capella.datascience.thredds.server.harvester.launch.ConfigurationType";

    // Core attributes
    String ATTR_SOURCE_FILE = "org.lanvivio.capella.datascience.thredds.harvester.sourceFile";
    String ATTR_TARGET_FILE = "org.lanvivio.capella.datascience.thredds.harvester.targetFile";
    String ATTR_TARGET_URL = "org.lanvivio.capella.datascience.thredds.harvester.targetUrl";
    String ATTR_RESOLUTIONS = "org.lanvivio.capella.datascience.thredds.harvester.resolutions";

    // Behavioral flags
    String ATTR_CONTINUOUS = "org.lanvivio.capella.datascience.thredds.harvester.continuous";
    String ATTR_INTERVAL = "org.lanvivio.capella.datascience.thredds.harvester.interval";

    String ATTR_AUTO_SAVE = "org.lanvivio.capella.datascience.thredds.harvester.autoSave";
    String ATTR_NB_THREADS = "org.lanvivio.capella.datascience.thredds.harvester.nbThreads";
    String ATTR_EXECUTION_MODE = "org.lanvivio.capella.datascience.thredds.harvester.executionMode";
    /**
     * From here on the keys hold container, region and EC2 instance settings, next to the local
     * settings above.
     */
    String ATTR_DOCKER_IMAGE = "org.lanvivio.capella.datascience.thredds.harvester.dockerImage";
    String ATTR_AWS_REGION = "org.lanvivio.capella.datascience.thredds.harvester.awsRegion";
    String ATTR_CONTAINER_NAME = "org.lanvivio.capella.datascience.thredds.harvester.containerName";
    String ATTR_EC2_SNAPSHOT_ID = "org.lanvivio.capella.datascience.thredds.harvester.ec2SnapshotId";
    String ATTR_EC2_DISK_SIZE = "org.lanvivio.capella.datascience.thredds.harvester.ec2DiskSize";
    String ATTR_EC2_INSTANCE_TYPE = "org.lanvivio.capella.datascience.thredds.harvester.ec2InstanceType";
    String ATTR_EC2_VPC_ID = "org.lanvivio.capella.datascience.thredds.harvester.ec2VpcId";
    String ATTR_EC2_IP = "org.lanvivio.capella.datascience.thredds.harvester.ec2Ip";
    String ATTR_EC2_INSTANCE_ID = "org.lanvivio.capella.datascience.thredds.harvester.ec2InstanceId";
}
