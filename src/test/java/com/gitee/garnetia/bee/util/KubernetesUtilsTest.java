/*
 * Runs KubernetesUtils against the fabric8 mock API server: nodes are stored and read back for the
 * master host and node metrics, pod metrics come from one stubbed metrics call, and pod status
 * text is derived from pods written as the API server returns them. Fragments use single quotes,
 * swapped for double quotes before parsing, so they join without escaping.
 */
package com.gitee.garnetia.bee.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.EnableKubernetesMockClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.kubernetes.client.utils.Serialization;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * CRUD mode keeps created objects so later reads see them; the extension fills in the static
 * server and client fields.
 */
@EnableKubernetesMockClient(crud = true, https = false)
class KubernetesUtilsTest {

    /**
     * Bytes in one GiB and in one MiB, used to state the expected memory sums.
     */
    private static final long GI = 1L << 30;

    private static final long MI = 1L << 20;

    static KubernetesMockServer server;

    static KubernetesClient client;

    /**
     * A node with a Hostname and an InternalIP address, 4 CPUs and 16Gi of capacity, and 3920m and
     * 15Gi allocatable.
     */
    private static Node node(String name, boolean unschedulable, String ip) {
        return Serialization.unmarshal(("{'metadata':{'name':'" + name + "'},'spec':{'unschedulable':" + unschedulable + "},"
                + "'status':{'addresses':[{'type':'Hostname','address':'" + name + "'},{'type':'InternalIP','address':'" + ip + "'}],"
                + "'capacity':{'cpu':'4','memory':'16Gi'},'allocatable':{'cpu':'3920m','memory':'15Gi'}}}").replace('\'', '"'), Node.class);
    }

    /**
     * A pod named web as the API server returns it, from the inside of its spec and status.
     */
    private static Pod pod(String deletion, String spec, String status) {
        // deletion is spliced into metadata right after the namespace, so it must start with a
        // comma or be empty.
        return Serialization.unmarshal(("{'metadata':{'name':'web','namespace':'test'" + deletion + "},"
                + "'spec':{" + spec + "},'status':{" + status + "}}").replace('\'', '"'), Pod.class);
    }

    /**
     * One container with limits of 2 CPUs and 16Gi and requests of 1 CPU and 8Gi.
     */
    private static final String APP = "{'name':'app','resources':{'limits':{'cpu':'2','memory':'16Gi'},"
            + "'requests':{'cpu':'1','memory':'8Gi'}}}";

    private static final String SPEC = "'containers':[" + APP + "]";

    private static final String READY = "{'type':'Initialized','status':'True'},{'type':'Ready','status':'True'},"
            + "{'type':'PodScheduled','status':'True'}";

    private static final String RUNNING = "{'name':'app','ready':true,'started':true,'restartCount':0,"
            + "'state':{'running':{'startedAt':'2024-01-01T00:00:00Z'}}}";

    @Test
    void readsNodeAndPodResourcesThroughTheApi() {
        client.nodes().resource(node("cordoned", true, "10.0.0.9")).create();
        // The only node is unschedulable, so no master host is found.
        assertEquals(Optional.empty(), KubernetesUtils.getMasterHost(client));
        client.nodes().resource(node("master", false, "10.0.0.1")).create();
        // The schedulable node's InternalIP is returned, not its Hostname address.
        assertEquals(Optional.of("10.0.0.1"), KubernetesUtils.getMasterHost(client));
        // CPU is in millicores and memory in MiB: 4 CPUs is 4000, 3920m stays 3920, 16Gi is 16384
        // and 15Gi is 15360.
        assertEquals(new KubernetesUtils.NodeMetrics(4000, 3920, 16384L, 15360L),
                KubernetesUtils.getNodeMetrics(client, "master"));

        server.expect().get().withPath("/apis/metrics.k8s.io/v1beta1/namespaces/test/pods/web")
                .andReturn(200, "{\"apiVersion\":\"metrics.k8s.io/v1beta1\",\"kind\":\"PodMetrics\",\"metadata\":{\"name\":\"web\"},"
                        + "\"containers\":[{\"name\":\"app\",\"usage\":{\"cpu\":\"120m\",\"memory\":\"300Mi\"}},"
                        + "{\"name\":\"db\",\"usage\":{\"cpu\":\"1250m\",\"memory\":\"1Gi\"}},"
                        + "{\"name\":\"log\",\"usage\":{\"cpu\":\"30m\",\"memory\":\"20Mi\"}}]}").once();
        String spec = "'containers':[{'name':'app','resources':{'limits':{'cpu':'500m','memory':'1Gi'},'requests':{'cpu':'250m',"
                + "'memory':'512Mi'}}},{'name':'db','resources':{'limits':{'cpu':'1500m','memory':'2Gi'},'requests':{'cpu':'1',"
                + "'memory':'1Gi'}}},{'name':'log','resources':{}}]";
        // Each value is summed over containers: usage 120m+1250m+30m gives 1400 and 300Mi+1Gi+20Mi
        // gives GI+320MI; limits 500m+1500m and 1Gi+2Gi give 2000 and 3GI; requests 250m+1 CPU and
        // 512Mi+1Gi give 1250 and GI+512MI. The log container sets no resources and adds nothing
        // to limits or requests.
        assertEquals(new KubernetesUtils.PodMetrics(1400, 2000, 1250, GI + 320 * MI, 3 * GI, GI + 512 * MI),
                KubernetesUtils.getPodMetrics(client, pod("", spec, "'phase':'Running'")));
    }

    @Test
    void readsPodStatusAsTheApiServerSendsIt() {
        Pod running = pod("", SPEC, "'phase':'Running','conditions':[" + READY + "],'containerStatuses':[" + RUNNING + "]");
        // One app container that is ready gives the counts 1 and 1.
        assertEquals(new KubernetesUtils.PodInfo("web", "Running", 1, 1), KubernetesUtils.getPodInfo(running));
        assertTrue(KubernetesUtils.isRunning(running));
        assertFalse(KubernetesUtils.isInitializing(running));
        assertEquals(1, KubernetesUtils.getContainerStatus(running).size());

        String setup = "'initContainers':[{'name':'setup'}]," + SPEC;
        Pod initializing = pod("", setup, "'phase':'Pending','conditions':[{'type':'PodScheduled','status':'True'},"
                + "{'type':'Initialized','status':'False'}],"
                + "'initContainerStatuses':[{'name':'setup','ready':false,'state':{'running':{}}}],"
                + "'containerStatuses':[{'name':'app','ready':false,'state':{'waiting':{'reason':'PodInitializing'}}}]");
        // The only init container is still running, so none of one is done: Init:0/1.
        assertEquals("Init:0/1", KubernetesUtils.getPodInfo(initializing).getStatus());
        // The first init container that is not done decides the status; a missing signal reads as 0.
        String three = "'initContainers':[{'name':'a'},{'name':'b'},{'name':'c'}]," + SPEC;
        String done = "{'name':'a','ready':false,'state':{'terminated':{'exitCode':0}}}";
        String initializingC = "{'name':'c','ready':false,'state':{'waiting':{'reason':'PodInitializing'}}}";
        // a, terminated with exit code 0, counts as done; b, still running, is the first not done,
        // giving Init:1/3.
        assertEquals("Init:1/3", KubernetesUtils.getPodInfo(pod("", three, "'phase':'Pending','initContainerStatuses':["
                + done + ",{'name':'b','ready':false,'state':{'running':{}}}," + initializingC + "]")).getStatus());
        // The waiting reason of the first unfinished init container is shown after Init:.
        assertEquals("Init:CrashLoopBackOff", KubernetesUtils.getPodInfo(pod("", three, "'phase':'Pending','initContainerStatuses':["
                + "{'name':'a','ready':false,'state':{'waiting':{'reason':'CrashLoopBackOff'}}}," + initializingC + "]")).getStatus());
        // A non-zero exit of an init container shows as Init:ExitCode with its code.
        assertEquals("Init:ExitCode:1", KubernetesUtils.getPodInfo(pod("", three, "'phase':'Pending','initContainerStatuses':["
                + "{'name':'a','ready':false,'state':{'terminated':{'exitCode':1}}}]")).getStatus());
        // In a failed pod the terminated container's exit code is shown.
        assertEquals("ExitCode:2", KubernetesUtils.getPodInfo(pod("", SPEC, "'phase':'Failed','conditions':[],'containerStatuses':["
                + "{'name':'app','ready':false,'state':{'terminated':{'exitCode':2}}}]")).getStatus());
        assertTrue(KubernetesUtils.isInitializing(initializing));
        assertFalse(KubernetesUtils.isRunning(initializing));

        // A restartable init container (a sidecar) counts among the ready containers once started.
        Pod sidecar = pod("", "'initContainers':[{'name':'proxy','restartPolicy':'Always'}]," + SPEC,
                "'phase':'Running','conditions':[" + READY + "],'containerStatuses':[" + RUNNING + "],"
                        + "'initContainerStatuses':[{'name':'proxy','ready':true,'started':true,'state':{'running':{}}}]");
        // The started sidecar and the app container give 2 ready of 2.
        assertEquals(new KubernetesUtils.PodInfo("web", "Running", 2, 2), KubernetesUtils.getPodInfo(sidecar));

        String completed = "{'name':'job','ready':false,'state':{'terminated':{'exitCode':0,'reason':'Completed'}}}";
        // A container that completed does not take away the Running status while another still
        // runs.
        assertEquals("Running", KubernetesUtils.getPodInfo(pod("", "'containers':[" + APP + ",{'name':'job'}]",
                "'phase':'Running','conditions':[" + READY + "],'containerStatuses':[" + RUNNING + "," + completed + "]")).getStatus());
        // The reason on a false PodScheduled condition becomes the status.
        assertEquals("SchedulingGated", KubernetesUtils.getPodInfo(pod("", SPEC, "'phase':'Pending',"
                + "'conditions':[{'type':'PodScheduled','status':'False','reason':'SchedulingGated'}]")).getStatus());

        String deleted = ",'deletionTimestamp':'2024-01-01T00:00:00Z'";
        // A succeeded pod reads Completed even while it is being deleted.
        assertEquals("Completed", KubernetesUtils.getPodInfo(pod(deleted, SPEC,
                "'phase':'Succeeded','conditions':[],'containerStatuses':[" + completed + "]")).getStatus());
        // With a deletion timestamp, the NodeLost reason gives Unknown.
        assertEquals("Unknown", KubernetesUtils.getPodInfo(pod(deleted, SPEC, "'phase':'Running','reason':'NodeLost',"
                + "'conditions':[" + READY + "],'containerStatuses':[" + RUNNING + "]")).getStatus());
        // A deleted pod that is still running reads Terminating.
        assertEquals("Terminating", KubernetesUtils.getPodInfo(pod(deleted, SPEC,
                "'phase':'Running','conditions':[" + READY + "],'containerStatuses':[" + RUNNING + "]")).getStatus());
    }
}
