package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.eclipse.aws.deploy.controller.creds.AWSSharedCredsUtil;
import org.eclipse.aws.deploy.controller.ec2.AWSEC2Manager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AttributeBooleanValue;
import software.amazon.awssdk.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.CreateImageRequest;
import software.amazon.awssdk.services.ec2.model.CreateImageResponse;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairResponse;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupRequest;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupResponse;
import software.amazon.awssdk.services.ec2.model.DescribeImagesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeKeyPairsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeKeyPairsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeRouteTablesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeRouteTablesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsResponse;
import software.amazon.awssdk.services.ec2.model.EbsBlockDevice;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.ImageState;
import software.amazon.awssdk.services.ec2.model.ImportKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.InstanceType;
import software.amazon.awssdk.services.ec2.model.IpPermission;
import software.amazon.awssdk.services.ec2.model.IpRange;
import software.amazon.awssdk.services.ec2.model.KeyFormat;
import software.amazon.awssdk.services.ec2.model.KeyType;
import software.amazon.awssdk.services.ec2.model.ModifySubnetAttributeRequest;
import software.amazon.awssdk.services.ec2.model.ResourceType;
import software.amazon.awssdk.services.ec2.model.Route;
import software.amazon.awssdk.services.ec2.model.RouteTable;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import software.amazon.awssdk.services.ec2.model.SecurityGroup;
import software.amazon.awssdk.services.ec2.model.Subnet;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TagSpecification;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesRequest;

/**
 * Service to build AMI specifically optimized to host Dockerized THREDDS Harvesters,
 * and provide resolution utilities to match Harvester AMIs with their container images.
 */
public class AwsHarvesterAmiService {

    // Harvester AMI tag constants
    public static final String TAG_APPLICATION = "Application";
    public static final String APPLICATION_VALUE = "thredds-harvester";
    public static final String TAG_DOCKER_IMAGE = "DockerImage";
    public static final String TAG_DOCKER_IMAGE_URI = "DockerImageUri";
    public static final String TAG_DOCKER_IMAGE_TAG = "DockerImageTag";
    public static final String TAG_REFERENCE = "Reference";
    public static final String TAG_NAME = "Name";
    public static final String TAG_BUILT_BY = "BuiltBy";
    public static final String BUILT_BY_VALUE = "Eclipse-Capella-Datascience";

    /**
     * Utility constants for tagging and tracking Harvester instances
     */
    public static final String TAG_HARVESTER_AMI_ID = "HarvesterAmiId";

    /** Default timeout for waiting for AMI to become available (20 minutes) */
    public static final long DEFAULT_AMI_TIMEOUT_SECONDS = 20 * 60;

    /** Default poll interval for monitoring AMI state (5 seconds) */
    public static final long DEFAULT_AMI_POLL_INTERVAL_MS = 5000;

    // ─── Utility Helper Methods ─────────────────────────────────────────────

    /**
     * Helper to extract tag value from Image
     */
    public static String getTagValue(Image image, String key) {
        if (image == null || image.tags() == null || key == null) {
            return null;
        }
        for (Tag t : image.tags()) {
            if (key.equalsIgnoreCase(t.key())) {
                return t.value();
            }
        }
        return null;
    }

    /**
     * Helper to retrieve Docker Container Image URI from AMI tags
     */
    public static String getDockerImageUri(Image image) {
        if (image == null) return "";
        String uri = getTagValue(image, TAG_DOCKER_IMAGE_URI);
        if (uri == null || uri.isEmpty()) {
            uri = getTagValue(image, TAG_DOCKER_IMAGE);
        }
        if (uri == null || uri.isEmpty()) {
            uri = getTagValue(image, TAG_REFERENCE);
        }
        return uri != null ? uri : "";
    }

    /**
     * Helper to extract version tag (the part after the last ':') from a complete container image URI.
     */
    public static String extractDockerTag(String imageUri) {
        if (imageUri == null || imageUri.trim().isEmpty()) {
            return "latest";
        }
        int colonIdx = imageUri.lastIndexOf(':');
        if (colonIdx != -1 && colonIdx > imageUri.lastIndexOf('/') && colonIdx < imageUri.length() - 1) {
            return imageUri.substring(colonIdx + 1);
        }
        return "latest";
    }

    /**
     * Helper to retrieve the target container reference docker tag from AMI tags
     */
    public static String getDockerImageTag(Image image) {
        if (image == null) return "latest";
        String tag = getTagValue(image, TAG_DOCKER_IMAGE_TAG);
        if (tag != null && !tag.isEmpty()) {
            return tag;
        }
        // Fallback to parsing full URI
        return extractDockerTag(getDockerImageUri(image));
    }

    /**
     * Helper to check if an Image represents a Harvester AMI
     */
    public static boolean isHarvesterAmi(Image image) {
        if (image == null) return false;
        
        // Match Application tag
        String app = getTagValue(image, TAG_APPLICATION);
        if (APPLICATION_VALUE.equalsIgnoreCase(app)) {
            return true;
        }
        
        // Fall back to name/URI matching
        String uri = getDockerImageUri(image);
        if (uri != null && uri.contains("thredds-harvester")) {
            return true;
        }
        
        String name = image.name();
        if (name != null && name.toLowerCase().contains("thredds-harvester")) {
            return true;
        }
        
        return false;
    }

    /**
     * Discovers custom Harvester AMIs owned by the user in the AWS region. AMIs carrying the
     * Application tag are queried first; if none are found and a target container image URI is
     * provided, AMIs tagged with that image URI are queried, and finally AMIs whose name contains
     * 'thredds-harvester'. Failed AMIs are dropped; available AMIs come first, then newest first.
     * 
     * @param targetContainerImage The complete container image URI to match (e.g. .../repo:tag)
     * @param ec2Client The EC2 client to use
     * @param ec2Manager The AWSEC2Manager instance
     * @return List of matching Harvester Images
     */
    public static List<Image> findHarvesterAmis(String targetContainerImage, Ec2Client ec2Client, AWSEC2Manager ec2Manager) {
        List<Image> results = new ArrayList<>();
        Ec2Client client = ec2Client;
        if (client == null && ec2Manager != null) {
            client = ec2Manager.getEc2Client();
        }
        if (client == null) {
            return results;
        }

        try {
            // Query AMIs owned by 'self' with Application tag
            List<Filter> filters = new ArrayList<>();
            filters.add(Filter.builder()
                    .name("tag:" + TAG_APPLICATION)
                    .values(APPLICATION_VALUE)
                    .build());

            DescribeImagesRequest req = DescribeImagesRequest.builder()
                    .owners("self")
                    .filters(filters)
                    .build();

            DescribeImagesResponse resp = client.describeImages(req);
            if (resp != null && resp.images() != null) {
                results.addAll(resp.images());
            }
        } catch (Exception e) {
            ThreddsLogUtil.warn("AwsHarvesterAmiService", "Error querying AMIs with Application tag: " + e.getMessage());
        }

        // Fallback query checking for AMIs matching the image URI tag if application tag missing
        if (results.isEmpty() && targetContainerImage != null && !targetContainerImage.trim().isEmpty()) {
            try {
                DescribeImagesRequest req = DescribeImagesRequest.builder()
                        .owners("self")
                        .filters(List.of(Filter.builder()
                                .name("tag:" + TAG_DOCKER_IMAGE_URI)
                                .values(targetContainerImage.trim())
                                .build()))
                        .build();
                DescribeImagesResponse resp = client.describeImages(req);
                if (resp != null && resp.images() != null) {
                    results.addAll(resp.images());
                }
            } catch (Exception e) {
                ThreddsLogUtil.warn("AwsHarvesterAmiService", "Error querying AMIs with DockerImageUri tag: " + e.getMessage());
            }
        }

        // Alternative query checking for any AMI name containing 'thredds-harvester'
        if (results.isEmpty()) {
            try {
                DescribeImagesRequest req = DescribeImagesRequest.builder()
                        .owners("self")
                        .filters(List.of(Filter.builder()
                                .name("name")
                                .values("*thredds-harvester*")
                                .build()))
                        .build();
                DescribeImagesResponse resp = client.describeImages(req);
                if (resp != null && resp.images() != null) {
                    results.addAll(resp.images());
                }
            } catch (Exception e) {
                ThreddsLogUtil.warn("AwsHarvesterAmiService", "Error querying AMIs by name pattern: " + e.getMessage());
            }
        }

        // Filter out 'failed' or 'error' state AMIs
        results.removeIf(img -> "failed".equalsIgnoreCase(img.stateAsString())
                || "error".equalsIgnoreCase(img.stateAsString())
                || ImageState.FAILED.equals(img.state())
                || ImageState.ERROR.equals(img.state()));

        // Sort order: AVAILABLE state first, then creationDate descending (newest first)
        results.sort((a, b) -> {
            boolean aAvail = "available".equalsIgnoreCase(a.stateAsString());
            boolean bAvail = "available".equalsIgnoreCase(b.stateAsString());
            if (aAvail != bAvail) {
                // AVAILABLE sorts first
                return aAvail ? -1 : 1;
            }
            // Both same availability state: sort by creationDate descending
            String da = a.creationDate() != null ? a.creationDate() : "";
            String db = b.creationDate() != null ? b.creationDate() : "";
            return db.compareTo(da);
        });

        return results;
    }

    /**
     * Generates the bash bootstrap script to run on the temporary builder instance.
     * This script performs system preparation, container client installation, container
     * pre-pulling into the AMI cache, and configures the Harvester systemd daemon, then powers
     * the instance off.
     * 
     * @param containerImage Container image URI / tag (e.g. ECR URL)
     * @return Generated cloud-init bash script
     */
    public static String generateAmiBakingUserDataScript(String containerImage) {
        return generateAmiBakingUserDataScript(containerImage, HarvesterDockerComposeService.getInstance());
    }

    /**
     * Generates the bash bootstrap script to run on the temporary builder instance.
     * This script performs system preparation, container client installation, container
     * pre-pulling into the AMI cache, directory setup, and configures the Harvester
     * systemd daemon running the container with fixed ports, volumes and environment, then
     * powers the instance off.
     * 
     * @param containerImage Container image URI / tag (e.g. ECR URL)
     * @param composeService The Harvester docker compose service (currently not used by the script)
     * @return Generated cloud-init bash script
     */
    public static String generateAmiBakingUserDataScript(String containerImage, HarvesterDockerComposeService composeService) {
        StringBuilder sb = new StringBuilder();
        sb.append("#!/bin/bash\n");
        sb.append("set -e\n");
        sb.append("echo 'Starting THREDDS Harvester AMI baking process...'\n");
        sb.append("yum update -y\n");
        sb.append("amazon-linux-extras install docker -y || yum install -y docker\n");
        sb.append("systemctl enable docker\n");
        sb.append("systemctl start docker\n");
        sb.append("usermod -a -G docker ec2-user\n\n");

        // Authenticate to ECR if the image URI matches AWS ECR
        if (containerImage != null && containerImage.contains(".dkr.ecr.")) {
            String[] parts = containerImage.split("\\.dkr\\.ecr\\.");
            if (parts.length == 2) {
                String ecrDomain = parts[1].split("/")[0];
                String ecrRegion = ecrDomain.split("\\.")[0];
                sb.append("# Authenticate to AWS ECR\n");
                sb.append("aws ecr get-login-password --region ").append(ecrRegion)
                  .append(" | docker login --username AWS --password-stdin ").append(parts[0]).append(".dkr.ecr.").append(ecrDomain).append(" || true\n\n");
            }
        }

        sb.append("# Pre-pull container image into AMI Docker cache\n");
        sb.append("docker pull ").append(containerImage).append("\n\n");

        sb.append("# Create host directories for persistent data, logs, and workspace\n");
        sb.append("mkdir -p /opt/thredds/data /opt/thredds/logs /opt/thredds/workspace\n");
        sb.append("chmod -R 777 /opt/thredds\n\n");

        sb.append("# Install systemd service for Harvester\n");
        sb.append("cat << 'EOF' > /etc/systemd/system/thredds-harvester.service\n");
        sb.append("[Unit]\n");
        sb.append("Description=THREDDS Catalog Harvester Service\n");
        sb.append("After=docker.service network-online.target\n");
        sb.append("Requires=docker.service\n\n");
        sb.append("[Service]\n");
        sb.append("TimeoutStartSec=0\n");
        sb.append("Restart=always\n");
        sb.append("ExecStartPre=-/usr/bin/docker stop thredds-harvester\n");
        sb.append("ExecStartPre=-/usr/bin/docker rm thredds-harvester\n");
        sb.append("ExecStart=/usr/bin/docker run --name thredds-harvester \\\n");
        sb.append("  --platform linux/amd64 \\\n");
        sb.append("  -p 8080:8080 -p 21:21 -p 20:20 -p 21100-21110:21100-21110 \\\n");
        sb.append("  -v /opt/thredds/data:/usr/local/data \\\n");
        sb.append("  -v /opt/thredds/logs:/usr/local/logs \\\n");
        sb.append("  -v /opt/thredds/workspace:/usr/local/workspace \\\n");
        sb.append("  -e PRODUCT_HOME=\"/usr/local/GeoAICloudware\" \\\n");
        sb.append("  -e WORKSPACE_DIR=\"/usr/local/workspace\" \\\n");
        sb.append("  -e APPLICATION_ID=\"org.lanvivio.capella.datascience.thredds.server.core.uimodel.threddsSynchronizationServer\" \\\n");
        sb.append("  -e ORIGINAL_THREDDS_FILE=\"\" \\\n");
        sb.append("  -e HARVEST_DEST_FILE=\"/usr/local/data/harvested_catalog.thredds\" \\\n");
        sb.append("  -e HARVEST_TARGET_URL=\"https://thredds.ucar.edu/thredds/catalog/idd/forecastModels.xml\" \\\n");
        sb.append("  -e HARVEST_RESOLUTIONS=\"odap,ncml,wms\" \\\n");
        sb.append("  -e HARVEST_NB_THREADS=\"4\" \\\n");
        sb.append("  -e HARVEST_CONTINUOUS=\"true\" \\\n");
        sb.append("  -e HARVEST_INTERVAL_SECONDS=\"3600\" \\\n");
        sb.append("  -e LOG_DIR=\"/usr/local/logs\" \\\n");
        sb.append("  -e JAVA_OPTS=\"-Xms1g -Xmx4g -XX:+UseG1GC -Djava.awt.headless=true -Dosgi.ws=gtk -Dosgi.os=linux -Dosgi.arch=x86_64\" \\\n");
        sb.append("  ").append(containerImage).append("\n");
        sb.append("ExecStop=/usr/bin/docker stop thredds-harvester\n\n");
        sb.append("[Install]\n");
        sb.append("WantedBy=multi-user.target\n");
        sb.append("EOF\n\n");

        sb.append("systemctl daemon-reload\n");
        sb.append("systemctl enable thredds-harvester.service\n");
        sb.append("touch /tmp/harvester-ami-baked\n");
        sb.append("echo 'Harvester AMI baking script completed successfully.'\n");
        // The builder stops when the script is done, which tells the workbench to take the image.
        sb.append("shutdown -h now\n");

        return sb.toString();
    }

    /**
     * Represents a resolved VPC, Subnet, and Security Group pair.
     */
    public static class VpcNetworkResolution {
        private final String vpcId;
        private final String subnetId;
        private final String securityGroupId;

        public VpcNetworkResolution(String vpcId, String subnetId, String securityGroupId) {
            this.vpcId = vpcId;
            this.subnetId = subnetId;
            this.securityGroupId = securityGroupId;
        }

        public String getVpcId() {
            return vpcId;
        }

        public String getSubnetId() {
            return subnetId;
        }

        public String getSecurityGroupId() {
            return securityGroupId;
        }
    }

    /**
     * Identifies if a specific subnet is public, using its tags, its route tables (route to an
     * Internet Gateway), its mapPublicIpOnLaunch flag and its CIDR block.
     */
    public static boolean isPublicSubnet(Ec2Client ec2Client, Subnet subnet) {
        if (subnet == null) return false;

        // Quick check using tags if present
        if (subnet.tags() != null) {
            for (Tag t : subnet.tags()) {
                if ("Route".equalsIgnoreCase(t.key()) && "Private".equalsIgnoreCase(t.value())) {
                    return false;
                }
                if ("Route".equalsIgnoreCase(t.key()) && "Public".equalsIgnoreCase(t.value())) {
                    return true;
                }
                if ("Name".equalsIgnoreCase(t.key()) && t.value() != null) {
                    if (t.value().toLowerCase().contains("private")) {
                        return false;
                    }
                    if (t.value().toLowerCase().contains("public")) {
                        return true;
                    }
                }
            }
        }

        // Inspect actual route tables
        if (ec2Client != null && subnet.subnetId() != null) {
            try {
                DescribeRouteTablesResponse rtResp = ec2Client.describeRouteTables(DescribeRouteTablesRequest.builder()
                        .filters(Filter.builder().name("association.subnet-id").values(subnet.subnetId()).build())
                        .build());
                if (rtResp != null && rtResp.hasRouteTables() && !rtResp.routeTables().isEmpty()) {
                    for (RouteTable rt : rtResp.routeTables()) {
                        if (rt.tags() != null) {
                            for (Tag t : rt.tags()) {
                                if ("Route".equalsIgnoreCase(t.key()) && "Private".equalsIgnoreCase(t.value())) {
                                    return false;
                                }
                                if ("Route".equalsIgnoreCase(t.key()) && "Public".equalsIgnoreCase(t.value())) {
                                    return true;
                                }
                            }
                        }
                        if (rt.routes() != null) {
                            for (Route r : rt.routes()) {
                                if (r.gatewayId() != null && r.gatewayId().startsWith("igw-")) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Ignore describe-route-table failures, fall back to mapPublicIpOnLaunch flag
            }
        }

        // Falls back to mapPublicIpOnLaunch property
        if (Boolean.TRUE.equals(subnet.mapPublicIpOnLaunch())) {
            return true;
        }

        // Subnets in the 10.0.1.x range are treated as public
        if (subnet.cidrBlock() != null && subnet.cidrBlock().startsWith("10.0.1.")) {
            return true;
        }

        return false;
    }

    /**
     * Identifies the default remote SSH user based on the base AMI image metadata.
     */
    public static String getDefaultSshUser(Image image) {
        if (image == null) return "ec2-user";
        String name = image.name() != null ? image.name().toLowerCase() : "";
        String desc = image.description() != null ? image.description().toLowerCase() : "";
        String location = image.imageLocation() != null ? image.imageLocation().toLowerCase() : "";

        if (name.contains("ubuntu") || desc.contains("ubuntu") || location.contains("ubuntu")) {
            return "ubuntu";
        }
        if (name.contains("debian") || desc.contains("debian")) {
            return "admin";
        }
        if (name.contains("centos") || desc.contains("centos")) {
            return "centos";
        }
        if (name.contains("fedora") || desc.contains("fedora")) {
            return "fedora";
        }
        return "ec2-user";
    }

    /**
     * Resolves, validates, and creates any missing VPC Network components (Subnets and Security Groups)
     * to ensure the temporary builder and AMI deployments have a valid network path.
     * Automatically searches for 'thredds-security-group' in the given/default VPC.
     */
    public static VpcNetworkResolution resolveVpcNetwork(Ec2Client ec2Client, String requestedVpcId) {
        if (ec2Client == null) return null;

        String chosenSubnetId = null;
        String effectiveVpcId = requestedVpcId;

        // 1. Find available subnets for this VPC (or any VPC if requestedVpcId is null)
        List<Subnet> candidateSubnets = new ArrayList<>();
        if (requestedVpcId != null && !requestedVpcId.trim().isEmpty()) {
            try {
                DescribeSubnetsResponse subnetsResp = ec2Client.describeSubnets(DescribeSubnetsRequest.builder()
                        .filters(Filter.builder().name("vpc-id").values(requestedVpcId.trim()).build(),
                                 Filter.builder().name("state").values("available").build())
                        .build());
                candidateSubnets.addAll(subnetsResp.subnets());
            } catch (Throwable t) {
                ThreddsLogUtil.warn("AwsHarvesterAmiService", "Notice querying subnets for VPC " + requestedVpcId + ": " + t.getMessage());
            }
        }

        // Fallback query if none found in requestedVpcId or if requestedVpcId is empty/null
        if (candidateSubnets.isEmpty()) {
            try {
                DescribeSubnetsResponse allSubnetsResp = ec2Client.describeSubnets(DescribeSubnetsRequest.builder()
                        .filters(Filter.builder().name("state").values("available").build())
                        .build());
                candidateSubnets.addAll(allSubnetsResp.subnets());
            } catch (Throwable t) {
                ThreddsLogUtil.warn("AwsHarvesterAmiService", "Notice querying all available subnets: " + t.getMessage());
            }
        }

        if (candidateSubnets.isEmpty()) {
            // Ultimate fallback: no filters at all to find anything
            try {
                DescribeSubnetsResponse allResp = ec2Client.describeSubnets(DescribeSubnetsRequest.builder().build());
                candidateSubnets.addAll(allResp.subnets());
            } catch (Throwable t) {
                // Ignore
            }
        }

        if (!candidateSubnets.isEmpty()) {
            // Prioritize public subnets
            Subnet chosenSubnet = null;
            for (Subnet s : candidateSubnets) {
                if (isPublicSubnet(ec2Client, s)) {
                    chosenSubnet = s;
                    break;
                }
            }
            // Fallback to mapPublicIpOnLaunch, then first available
            if (chosenSubnet == null) {
                chosenSubnet = candidateSubnets.stream()
                        .filter(s -> Boolean.TRUE.equals(s.mapPublicIpOnLaunch()))
                        .findFirst()
                        .orElse(candidateSubnets.get(0));
            }
            chosenSubnetId = chosenSubnet.subnetId();
            effectiveVpcId = chosenSubnet.vpcId();

            // Ensure mapPublicIpOnLaunch is set to true for auto public IP allocation
            if (!Boolean.TRUE.equals(chosenSubnet.mapPublicIpOnLaunch())) {
                try {
                    ec2Client.modifySubnetAttribute(ModifySubnetAttributeRequest.builder()
                            .subnetId(chosenSubnetId)
                            .mapPublicIpOnLaunch(AttributeBooleanValue.builder().value(true).build())
                            .build());
                    ThreddsLogUtil.info("AwsHarvesterAmiService", "Enabled mapPublicIpOnLaunch on subnet: " + chosenSubnetId);
                } catch (Throwable t) {
                    ThreddsLogUtil.warn("AwsHarvesterAmiService", "Notice enabling mapPublicIpOnLaunch on subnet " + chosenSubnetId + ": " + t.getMessage());
                }
            }
            ThreddsLogUtil.info("AwsHarvesterAmiService", "Resolved Public Subnet: " + chosenSubnetId + " in VPC: " + effectiveVpcId);
        } else {
            ThreddsLogUtil.warn("AwsHarvesterAmiService", "No subnets discovered in AWS account / region.");
        }

        // 2. Resolve Security Group ID
        String chosenSgId = null;
        if (effectiveVpcId != null && !effectiveVpcId.trim().isEmpty()) {
            List<SecurityGroup> sgs = new ArrayList<>();
            try {
                DescribeSecurityGroupsResponse sgResp = ec2Client.describeSecurityGroups(DescribeSecurityGroupsRequest.builder()
                        .filters(Filter.builder().name("vpc-id").values(effectiveVpcId).build())
                        .build());

                sgs.addAll(sgResp.securityGroups());
            } catch (Throwable t) {
                ThreddsLogUtil.warn("AwsHarvesterAmiService", "Notice querying security groups in VPC " + effectiveVpcId + ": " + t.getMessage());
            }

            // Priority search: thredds-security-group, then default
            Optional<SecurityGroup> threddsSg = sgs.stream()
                    .filter(sg -> "thredds-security-group".equalsIgnoreCase(sg.groupName()))
                    .findFirst();
            if (threddsSg.isPresent()) {
                chosenSgId = threddsSg.get().groupId();
            } else {
                Optional<SecurityGroup> defaultSg = sgs.stream()
                        .filter(sg -> "default".equalsIgnoreCase(sg.groupName()))
                        .findFirst();
                if (defaultSg.isPresent()) {
                    chosenSgId = defaultSg.get().groupId();
                } else if (!sgs.isEmpty()) {
                    chosenSgId = sgs.get(0).groupId();
                }
            }

            // If none found, create 'thredds-security-group' and open ports
            if (chosenSgId == null) {
                try {
                    CreateSecurityGroupResponse csResp = ec2Client.createSecurityGroup(CreateSecurityGroupRequest.builder()
                            .groupName("thredds-security-group")
                            .description("THREDDS Harvester Security Group")
                            .vpcId(effectiveVpcId)
                            .build());
                    chosenSgId = csResp.groupId();
                    ThreddsLogUtil.info("AwsHarvesterAmiService", "Created thredds-security-group: " + chosenSgId + " in VPC: " + effectiveVpcId);
                } catch (Throwable t) {
                    ThreddsLogUtil.warn("AwsHarvesterAmiService", "Could not create thredds-security-group: " + t.getMessage());
                }
            }

            // 3. Authorize Ingress rules (SSH 22, HTTP 80, Tomcat 8080, FTP 20-21, Passive FTP 21100-21110)
            if (chosenSgId != null) {
                List<IpPermission> perms = List.of(
                                    IpPermission.builder().ipProtocol("tcp").fromPort(22).toPort(22)
                                            .ipRanges(IpRange.builder().cidrIp("0.0.0.0/0").build()).build(),
                                    IpPermission.builder().ipProtocol("tcp").fromPort(80).toPort(80)
                                            .ipRanges(IpRange.builder().cidrIp("0.0.0.0/0").build()).build(),
                                    IpPermission.builder().ipProtocol("tcp").fromPort(8080).toPort(8080)
                                            .ipRanges(IpRange.builder().cidrIp("0.0.0.0/0").build()).build(),
                                    IpPermission.builder().ipProtocol("tcp").fromPort(21).toPort(21)
                                            .ipRanges(IpRange.builder().cidrIp("0.0.0.0/0").build()).build(),
                                    IpPermission.builder().ipProtocol("tcp").fromPort(20).toPort(20)
                                            .ipRanges(IpRange.builder().cidrIp("0.0.0.0/0").build()).build(),
                                    IpPermission.builder().ipProtocol("tcp").fromPort(21100).toPort(21110)
                                            .ipRanges(IpRange.builder().cidrIp("0.0.0.0/0").build()).build()
                            );
                for (IpPermission perm : perms) {
                    try {
                        ec2Client.authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest.builder()
                                .groupId(chosenSgId)
                                .ipPermissions(perm)
                                .build());
                    } catch (Throwable t) {
                        // Ignore failures, e.g. rules that already exist
                    }
                }
                ThreddsLogUtil.info("AwsHarvesterAmiService", "Resolved Security Group: " + chosenSgId);
            }
        }

        return new VpcNetworkResolution(effectiveVpcId, chosenSubnetId, chosenSgId);
    }

    /**
     * Launches a temporary configuration instance, bakes the container image and service scripts,
     * creates a new AMI of the container image, tags it with Harvester and container image URIs,
     * and terminates the temporary instance.
     * 
     * @return The created Harvester AMI ID (e.g. ami-123456)
     */
    public static String buildHarvesterAmi(String containerImage,
                                           Image baseImage,
                                           String vpcId,
                                           String instanceType,
                                           int volumeSize,
                                           IProgressMonitor monitor,
                                           Ec2Client ec2Client,
                                           AWSEC2Manager ec2Manager) throws Exception {
        return buildHarvesterAmi(containerImage, baseImage, vpcId, instanceType, volumeSize, null, monitor, ec2Client, ec2Manager);
    }

    /**
     * Launches a temporary configuration instance, bakes the container image and service scripts,
     * creates a new AMI of the container image, tags it with Harvester and container image URIs,
     * and terminates the temporary instance.
     * 
     * @return The created Harvester AMI ID (e.g. ami-123456)
     */
    public static String buildHarvesterAmi(String containerImage,
                                           Image baseImage,
                                           String vpcId,
                                           String instanceType,
                                           int volumeSize,
                                           String keyPairName,
                                           IProgressMonitor monitor,
                                           Ec2Client ec2Client,
                                           AWSEC2Manager ec2Manager) throws Exception {
        Ec2Client client = ec2Client;
        if (client == null && ec2Manager != null) {
            client = ec2Manager.getEc2Client();
        }
        if (client == null) {
            throw new IllegalStateException("EC2 client is not available.");
        }

        if (baseImage == null) {
            throw new IllegalArgumentException("Base AMI must be selected to bake Harvester AMI.");
        }

        String tag = extractDockerTag(containerImage);
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sanitizedTag = tag.replaceAll("[^a-zA-Z0-9_-]", "-");
        String amiName = "thredds-harvester-" + sanitizedTag + "-" + timestamp;
        String description = "THREDDS Harvester AMI baked from " + containerImage + " at " + new Date();

        monitor.subTask("Generating Harvester baking script...");
        String bakingScript = generateAmiBakingUserDataScript(containerImage);
        String base64Script = Base64.getEncoder().encodeToString(bakingScript.getBytes(StandardCharsets.UTF_8));

        // 1. Launch temporary builder instance
        monitor.subTask("Launching temporary builder EC2 instance...");
        Tag nameTag = Tag.builder().key(TAG_NAME).value("THREDDS-Harvester-AMI-Builder-" + timestamp).build();
        Tag appTag = Tag.builder().key(TAG_APPLICATION).value(APPLICATION_VALUE).build();
        Tag dockerImgTag = Tag.builder().key(TAG_DOCKER_IMAGE).value(containerImage).build();
        Tag dockerUriTag = Tag.builder().key(TAG_DOCKER_IMAGE_URI).value(containerImage).build();
        Tag dockerTagTag = Tag.builder().key(TAG_DOCKER_IMAGE_TAG).value(tag).build();
        Tag refTag = Tag.builder().key(TAG_REFERENCE).value(containerImage).build();
        Tag builtByTag = Tag.builder().key(TAG_BUILT_BY).value(BUILT_BY_VALUE).build();

        List<Tag> instanceTags = List.of(
                nameTag, appTag, dockerImgTag, dockerUriTag, dockerTagTag, refTag, builtByTag
        );

        // Configure volume size for the bootstrap instance
        BlockDeviceMapping ebsBlock = BlockDeviceMapping.builder()
                .deviceName("/dev/xvda")
                .ebs(EbsBlockDevice.builder()
                        .volumeSize(volumeSize > 0 ? volumeSize : 30)
                        .volumeType("gp3")
                        .deleteOnTermination(true)
                        .build())
                .build();

        RunInstancesRequest.Builder runBuilder = RunInstancesRequest.builder()
                .imageId(baseImage.imageId())
                .instanceType(InstanceType.fromValue(instanceType != null ? instanceType : "t3.medium"))
                .minCount(1)
                .maxCount(1)
                .userData(base64Script)
                .blockDeviceMappings(ebsBlock)
                .tagSpecifications(TagSpecification.builder()
                        .resourceType(ResourceType.INSTANCE)
                        .tags(instanceTags)
                        .build());

        ResolvedKeyPair resolvedKey = ensureEc2KeyPair(client, keyPairName, null);
        if (resolvedKey != null && resolvedKey.getKeyName() != null && !resolvedKey.getKeyName().trim().isEmpty()) {
            runBuilder.keyName(resolvedKey.getKeyName().trim());
        }

        // Resolve active VPC Subnet and Security Group for builder instance
        VpcNetworkResolution netRes = resolveVpcNetwork(client, vpcId);
        if (netRes != null) {
            if (netRes.getSubnetId() != null && !netRes.getSubnetId().isEmpty()) {
                runBuilder.subnetId(netRes.getSubnetId());
            }
            if (netRes.getSecurityGroupId() != null && !netRes.getSecurityGroupId().isEmpty()) {
                runBuilder.securityGroupIds(netRes.getSecurityGroupId());
            }
        }

        RunInstancesResponse runResp = client.runInstances(runBuilder.build());
        if (runResp.instances().isEmpty()) {
            throw new IllegalStateException("Failed to launch temporary builder EC2 instance.");
        }

        Instance builderInstance = runResp.instances().get(0);
        String instanceId = builderInstance.instanceId();
        ThreddsLogUtil.info("AwsHarvesterAmiService", "Temporary builder instance launched: " + instanceId);

        try {
            // 2. Wait for instance running
            monitor.subTask("Waiting for builder instance to initialize...");
            boolean isRunning = false;
            for (int i = 0; i < 30; i++) { // up to ~2.5 minutes
                if (monitor.isCanceled()) {
                    throw new InterruptedException("Harvester AMI construction cancelled by user.");
                }
                Thread.sleep(5000);
                DescribeInstancesResponse descResp = client.describeInstances(DescribeInstancesRequest.builder()
                        .instanceIds(instanceId)
                        .build());
                if (!descResp.reservations().isEmpty() && !descResp.reservations().get(0).instances().isEmpty()) {
                    InstanceStateName state = descResp.reservations().get(0).instances().get(0).state().name();
                    if (InstanceStateName.RUNNING.equals(state)) {
                        isRunning = true;
                        break;
                    }
                    if (InstanceStateName.TERMINATED.equals(state) || InstanceStateName.SHUTTING_DOWN.equals(state)) {
                        throw new IllegalStateException("Builder instance unexpectedly entered state: " + state);
                    }
                }
            }
            if (!isRunning) {
                ThreddsLogUtil.warn("AwsHarvesterAmiService", "Builder instance did not reach running state within timeout; proceeding to request image creation.");
            }

            // Wait until the userdata bash script has pre-pulled the container image and installed the
            // service: it powers the builder off when it is done.
            monitor.subTask("Waiting for container pre-pulling and systemd configuration to finish...");
            boolean isStopped = false;
            for (int i = 0; i < DEFAULT_AMI_TIMEOUT_SECONDS / 5 && !isStopped; i++) {
                if (monitor.isCanceled()) {
                    throw new InterruptedException("Harvester AMI construction cancelled by user.");
                }
                Thread.sleep(5000);
                isStopped = client.describeInstances(DescribeInstancesRequest.builder().instanceIds(instanceId).build()).reservations()
                        .stream().flatMap(r -> r.instances().stream()).anyMatch(in -> InstanceStateName.STOPPED.equals(in.state().name()));
            }
            if (!isStopped) {
                throw new IllegalStateException("Builder instance " + instanceId + " did not finish its baking script within "
                        + DEFAULT_AMI_TIMEOUT_SECONDS + "s.");
            }

            // 3. Create AMI from the builder instance
            monitor.subTask("Creating and tagging Harvester AMI: " + amiName);
            Tag amiNameTag = Tag.builder().key(TAG_NAME).value(amiName).build();
            List<Tag> amiTags = List.of(
                    amiNameTag, appTag, dockerImgTag, dockerUriTag, dockerTagTag, refTag, builtByTag
            );

            CreateImageRequest createImgReq = CreateImageRequest.builder()
                    .instanceId(instanceId)
                    .name(amiName)
                    .description(description)
                    .tagSpecifications(TagSpecification.builder()
                            .resourceType(ResourceType.IMAGE)
                            .tags(amiTags)
                            .build())
                    .build();

            CreateImageResponse imgResp = client.createImage(createImgReq);
            String amiId = imgResp.imageId();
            ThreddsLogUtil.info("AwsHarvesterAmiService", "Harvester AMI requested successfully: " + amiId + " (" + amiName + ")");

            // 4. Wait until AMI is available (state = AVAILABLE)
            monitor.subTask("Waiting for Harvester AMI " + amiId + " to become available (timeout: "
                + DEFAULT_AMI_TIMEOUT_SECONDS + "s)...");
            waitForAmiAvailable(client, amiId, DEFAULT_AMI_TIMEOUT_SECONDS, monitor);
            ThreddsLogUtil.info("AwsHarvesterAmiService", "Harvester AMI is ready and AVAILABLE: " + amiId + " (" + amiName + ")");

            return amiId;

        } finally {
            // Clean up / Terminate builder instance regardless of success or failure
            try {
                monitor.subTask("Terminating temporary builder instance " + instanceId + "...");
                client.terminateInstances(TerminateInstancesRequest.builder()
                        .instanceIds(instanceId)
                        .build());
                ThreddsLogUtil.info("AwsHarvesterAmiService", "Terminated builder instance: " + instanceId);
            } catch (Exception cleanupEx) {
                ThreddsLogUtil.warn("AwsHarvesterAmiService", "Notice during builder cleanup: " + cleanupEx.getMessage());
            }
        }
    }

    /**
     * Waits for an AMI to become available in the AWS region, polling its state.
     * Throws a TimeoutException if the max timeout duration is exceeded.
     */
    public static Image waitForAmiAvailable(Ec2Client ec2Client, String amiId, long timeoutSeconds, IProgressMonitor monitor) throws Exception {
        if (ec2Client == null) {
            throw new IllegalArgumentException("Ec2Client cannot be null");
        }
        if (amiId == null || amiId.trim().isEmpty()) {
            throw new IllegalArgumentException("AMI ID cannot be empty");
        }

        if (timeoutSeconds <= 0) {
            timeoutSeconds = DEFAULT_AMI_TIMEOUT_SECONDS;
        }

        long startTime = System.currentTimeMillis();
        long timeoutMs = timeoutSeconds * 1000;
        long pollIntervalMs = DEFAULT_AMI_POLL_INTERVAL_MS;

        ThreddsLogUtil.info("AwsHarvesterAmiService", "Waiting for AMI " + amiId
                + " to become AVAILABLE (timeout: " + timeoutSeconds + "s)...");

        while (true) {
            if (monitor != null && monitor.isCanceled()) {
                throw new InterruptedException("Waiting for AMI " + amiId + " cancelled by user.");
            }

            long elapsedMs = System.currentTimeMillis() - startTime;
            long elapsedSec = elapsedMs / 1000;
            if (elapsedMs > timeoutMs) {
                throw new TimeoutException(
                        "Timed out after " + elapsedSec + "s waiting for Harvester AMI " + amiId + " to become available.");
            }

            try {
                DescribeImagesResponse resp = ec2Client.describeImages(DescribeImagesRequest.builder()
                        .imageIds(amiId)
                        .build());

                if (resp != null && resp.images() != null && !resp.images().isEmpty()) {
                    Image img = resp.images().get(0);
                    ImageState state = img.state();
                    String stateStr = img.stateAsString();

                    if (ImageState.AVAILABLE.equals(state) || "available".equalsIgnoreCase(stateStr)) {
                        ThreddsLogUtil.info("AwsHarvesterAmiService", "AMI " + amiId + " is now AVAILABLE after " + elapsedSec + "s.");
                        return img;
                    }

                    if (ImageState.FAILED.equals(state) || ImageState.ERROR.equals(state)
                            || "failed".equalsIgnoreCase(stateStr) || "error".equalsIgnoreCase(stateStr)) {
                        String reason = img.stateReason() != null ? img.stateReason().message() : "Unknown failure";
                        throw new IllegalStateException("Harvester AMI " + amiId + " creation failed: " + reason);
                    }

                    String subtask = String.format("Waiting for AMI %s to become available (state: %s, %ds / %ds)...",
                            amiId, stateStr != null ? stateStr : "pending", elapsedSec, timeoutSeconds);
                    if (monitor != null) monitor.subTask(subtask);
                    ThreddsLogUtil.info("AwsHarvesterAmiService", subtask);
                } else {
                    ThreddsLogUtil.warn("AwsHarvesterAmiService", "AMI " + amiId + " not yet visible in describeImages (" + elapsedSec + "s)...");
                }
            } catch (Ec2Exception e) {
                ThreddsLogUtil.warn("AwsHarvesterAmiService", "Transient error checking AMI " + amiId + ": " + e.getMessage());
            }

            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                throw new InterruptedException("Waiting for AMI " + amiId + " interrupted.");
            }
        }
    }

    /**
     * Formats an AMI Image with its ID, name, state, and tag.
     */
    public static String formatAmiLabel(Image image) {
        if (image == null) {
            return "Unknown AMI";
        }
        String id = image.imageId() != null ? image.imageId() : "";
        String name = image.name() != null ? image.name() : "";
        String state = image.stateAsString() != null ? image.stateAsString() : "unknown";
        String tag = getDockerImageTag(image);
        String date = image.creationDate() != null ? image.creationDate().split("T")[0] : "";
        return String.format("%s (%s | state: %s | tag: %s | created: %s)", id, name, state, tag, date);
    }

    // ── Reusable Key Pair Resolution & Creation Helpers ────────────────────────────────────

    /**
     * Holder for resolved AWS key pair and local PEM file path.
     */
    public static class ResolvedKeyPair {
        private final String keyName;
        private final String privateKeyPath;

        public ResolvedKeyPair(String keyName, String privateKeyPath) {
            this.keyName = keyName;
            this.privateKeyPath = privateKeyPath;
        }

        public String getKeyName() {
            return keyName;
        }

        public String getPrivateKeyPath() {
            return privateKeyPath;
        }
    }

    /**
     * Retrieve the preference directory for SSL / PEM keys.
     */
    public static File getSslKeyStoreDir() {
        String keyStorePath = null;
        try {
            keyStorePath = (String) AWSSharedCredsUtil.instance
                    .getPreferences().get("aws.certKeystore");
        } catch (Throwable t) {
            // Ignore
        }
        if (keyStorePath == null || keyStorePath.trim().isEmpty()) {
            keyStorePath = System.getProperty("user.home") + "/.aws/ssl";
        }
        File dir = new File(keyStorePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Checks if the PEM file is non-empty, readable, and contains a private key header.
     */
    public static boolean isValidPemFile(File file) {
        if (file == null || !file.exists() || !file.isFile()) return false;
        if (file.length() < 300) return false;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("BEGIN") && line.contains("KEY")) {
                    return true;
                }
                if (line.contains("<?xml") || line.contains("<Error>")) {
                    return false; // XML error document instead of a key
                }
            }
        } catch (Throwable t) {
            return false;
        }
        return false;
    }

    /**
     * Spawns 'ssh-keygen' to generate the OpenSSH public key string for AWS import.
     */
    public static String extractOpenSshPublicKey(File pemFile) {
        if (!isValidPemFile(pemFile)) return null;
        String[] commands = {"ssh-keygen", "C:\\Windows\\System32\\OpenSSH\\ssh-keygen.exe"};
        for (String cmd : commands) {
            try {
                ProcessBuilder pb = new ProcessBuilder(cmd, "-y", "-f", pemFile.getAbsolutePath());
                pb.redirectErrorStream(true);
                Process process = pb.start();
                String output;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    output = reader.lines().collect(Collectors.joining("\n"));
                }
                int exitCode = process.waitFor();
                if (exitCode == 0 && output != null && output.startsWith("ssh-")) {
                    return output.trim();
                }
            } catch (Throwable t) {
                // ignore and try next command
            }
        }
        return null;
    }

    /**
     * Sets user-only (600) file permissions read/write for a PEM file on Unix/macOS.
     */
    public static void setPosixPermissions600(File file) {
        if (file == null || !file.exists()) return;
        try {
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            Files.setPosixFilePermissions(file.toPath(), perms);
        } catch (Throwable t) {
            // ignore if running on Windows or lacking permissions
        }
    }

    /**
     * Resolves or auto-generates a reliable EC2 key pair.
     * If requested keyPair name is missing or "Auto-generate", it will create and save a new private key.
     * If requested keyPair name exists on AWS EC2, it is returned with the local PEM path if one is found.
     * If it does not exist on AWS EC2 but a valid local PEM file is found, its public key is imported to EC2;
     * otherwise a key pair with that name is created.
     * If the keyPair name cannot be created, a random keyName is generated.
     */
    public static ResolvedKeyPair ensureEc2KeyPair(Ec2Client ec2Client, String requestedKeyPairName, String requestedPrivateKeyPath) {
        if (ec2Client == null) {
            return new ResolvedKeyPair(requestedKeyPairName, requestedPrivateKeyPath);
        }

        File keyStoreDir = getSslKeyStoreDir();
        
        // Check auto-generate option
        if (requestedKeyPairName == null || requestedKeyPairName.trim().isEmpty() ||
            "Auto-generate".equalsIgnoreCase(requestedKeyPairName.trim()) ||
            "Auto-generate new EC2 key pair".equalsIgnoreCase(requestedKeyPairName.trim())) {
            
            // Generate a random key pair name and create it
            String newKeyName = "thredds-harvester-" + UUID.randomUUID().toString();
            try {
                CreateKeyPairResponse cResp = ec2Client.createKeyPair(CreateKeyPairRequest.builder()
                        .keyName(newKeyName)
                        .keyType(KeyType.RSA)
                        .keyFormat(KeyFormat.PEM)
                        .build());
                File pemFile = new File(keyStoreDir, newKeyName + ".pem");
                Files.writeString(pemFile.toPath(), cResp.keyMaterial(), StandardCharsets.UTF_8);
                setPosixPermissions600(pemFile);
                ThreddsLogUtil.info("AwsHarvesterAmiService", "Auto-generated new EC2 key pair: " + newKeyName
                        + " (" + pemFile.getAbsolutePath() + ")");
                return new ResolvedKeyPair(newKeyName, pemFile.getAbsolutePath());
            } catch (Exception e) {
                ThreddsLogUtil.error("AwsHarvesterAmiService", "Failed to auto-generate key pair: " + e.getMessage(), e);
                return new ResolvedKeyPair(null, null);
            }
        }

        String keyName = requestedKeyPairName.trim();

        // Check if key pair exists on AWS EC2
        boolean existsOnAws = false;
        try {
            DescribeKeyPairsResponse dResp = ec2Client.describeKeyPairs(DescribeKeyPairsRequest.builder()
                    .keyNames(keyName)
                    .build());
            existsOnAws = dResp != null && dResp.hasKeyPairs() && !dResp.keyPairs().isEmpty();
        } catch (Throwable t) {
            existsOnAws = false;
        }

        // Check for PEM file existence
        File resolvedPemFile = null;
        if (requestedPrivateKeyPath != null && !requestedPrivateKeyPath.trim().isEmpty()) {
            File f = new File(requestedPrivateKeyPath.trim());
            if (isValidPemFile(f)) {
                resolvedPemFile = f;
            }
        }
        
        // Check default local keys directory
        if (resolvedPemFile == null) {
            File defaultPem = new File(keyStoreDir, keyName + ".pem");
            if (isValidPemFile(defaultPem)) {
                resolvedPemFile = defaultPem;
            }
        }

        if (existsOnAws) {
            // Key pair exists on AWS EC2. If the PEM file exists locally, return it.
            String pemPath = resolvedPemFile != null ? resolvedPemFile.getAbsolutePath() : requestedPrivateKeyPath;
            return new ResolvedKeyPair(keyName, pemPath);
        }

        // Key does not exist on AWS EC2 -> attempt to resolve it dynamically
        ThreddsLogUtil.warn("AwsHarvesterAmiService", "Key pair '" + keyName + "' does not exist on AWS EC2. "
                + "Attempting automatic resolution/import/creation...");

        if (resolvedPemFile != null) {
            // Extract public key and try to import it to EC2 under the original keyName
            String pubKey = extractOpenSshPublicKey(resolvedPemFile);
            if (pubKey != null && !pubKey.isEmpty()) {
                try {
                    ec2Client.importKeyPair(ImportKeyPairRequest.builder()
                            .keyName(keyName)
                            .publicKeyMaterial(SdkBytes.fromUtf8String(pubKey))
                            .build());
                    ThreddsLogUtil.info("AwsHarvesterAmiService", "Successfully imported local private key into "
                            + "AWS EC2 key pair: " + keyName);
                    return new ResolvedKeyPair(keyName, resolvedPemFile.getAbsolutePath());
                } catch (Exception importEx) {
                    ThreddsLogUtil.warn("AwsHarvesterAmiService", "Failed to import public key for " + keyName + ": " + importEx.getMessage());
                }
            }
        }

        // If import failed or PEM file did not exist, try creating key with the original name
        try {
            CreateKeyPairResponse cResp = ec2Client.createKeyPair(CreateKeyPairRequest.builder()
                    .keyName(keyName)
                    .keyType(KeyType.RSA)
                    .keyFormat(KeyFormat.PEM)
                    .build());
            File pemFile = new File(keyStoreDir, keyName + ".pem");
            Files.writeString(pemFile.toPath(), cResp.keyMaterial(), StandardCharsets.UTF_8);
            setPosixPermissions600(pemFile);
            ThreddsLogUtil.info("AwsHarvesterAmiService", "Created missing key pair on AWS EC2 and saved private key: "
                    + pemFile.getAbsolutePath());
            return new ResolvedKeyPair(keyName, pemFile.getAbsolutePath());
        } catch (Exception createEx) {
            ThreddsLogUtil.warn("AwsHarvesterAmiService", "Could not create key pair with name '" + keyName
                    + "' (" + createEx.getMessage() + "). Generating fallback key...");
            String fallbackKey = "thredds-harvester-" + UUID.randomUUID().toString();
            try {
                CreateKeyPairResponse cResp = ec2Client.createKeyPair(CreateKeyPairRequest.builder()
                        .keyName(fallbackKey)
                        .keyType(KeyType.RSA)
                        .keyFormat(KeyFormat.PEM)
                        .build());
                File pemFile = new File(keyStoreDir, fallbackKey + ".pem");
                Files.writeString(pemFile.toPath(), cResp.keyMaterial(), StandardCharsets.UTF_8);
                setPosixPermissions600(pemFile);
                ThreddsLogUtil.info("AwsHarvesterAmiService", "Fallback key pair created on AWS EC2: " + fallbackKey);
                return new ResolvedKeyPair(fallbackKey, pemFile.getAbsolutePath());
            } catch (Exception fallbackEx) {
                ThreddsLogUtil.error("AwsHarvesterAmiService", "Fallback key pair creation failed: " + fallbackEx.getMessage(), fallbackEx);
                return new ResolvedKeyPair(null, null);
            }
        }
    }
}
