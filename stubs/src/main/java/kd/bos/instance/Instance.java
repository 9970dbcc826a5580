/*
 * The cluster name defaults to cluster in this stub.
 */
package kd.bos.instance;

/**
 * Stand-in for the platform's instance information, read from the settings instance.clusterName
 * and instance.id; the id defaults to this process's id, so that each node differs.
 */
public class Instance {

    public static String getClusterName() {
        return System.getProperty("instance.clusterName", "cluster");
    }

    public static String getInstanceId() {
        return System.getProperty("instance.id", String.valueOf(ProcessHandle.current().pid()));
    }
}
