/*
 * Static helpers that read Kubernetes node and pod objects through a fabric8 KubernetesClient.
 * They report node CPU and memory capacity and allocatable amounts, a pod's usage against its
 * limits and requests, and an address of some schedulable node. They also derive a display status
 * and ready and total container counts for a pod. getPodInfo builds the status in stages (pod
 * reason, scheduling gate, init containers, regular containers, deletion), and each stage may
 * overwrite the one before. isRunning takes a separate path through phase, deletion timestamp,
 * init-container state and container readiness. Results come back in three Lombok data holders
 * declared at the end.
 */
package com.gitee.garnetia.bee.util;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerState;
import io.fabric8.kubernetes.api.model.ContainerStateTerminated;
import io.fabric8.kubernetes.api.model.ContainerStateWaiting;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeAddress;
import io.fabric8.kubernetes.api.model.NodeList;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodCondition;
import io.fabric8.kubernetes.api.model.PodStatus;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.metrics.v1beta1.ContainerMetrics;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.readiness.Readiness;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

public class KubernetesUtils {

    /**
     * Compared against both the pod phase and the pod reason in isInStatus, and written as the
     * final status by getPodInfo when a completed container sits beside a running one.
     */
    private static final String POD_RUNNING = "Running";

    /**
     * A waiting init container with this reason does not count as a problem: getPodInfo falls
     * through to the Init:done/total form, and isInitializing(ContainerStatus) treats it as
     * finished.
     */
    private static final String POD_INITIALIZING = "PodInitializing";
    /**
     * Terminated reason that marks a container as completed, checked by isCompleted and by the
     * Running/NotReady override in getPodInfo.
     */
    private static final String CONTAINER_COMPLETED = "Completed";
    /**
     * 2^30 bytes; read only by formatToGi.
     */
    private static final long GIGABYTE = 1073741824L;

    /**
     * Private so the class holds only static methods and is never instantiated.
     */
    private KubernetesUtils() {

    }

    /**
     * Returns CPU in millicores and memory in mebibytes. The node must exist and report both "cpu"
     * and "memory" under capacity and allocatable, or this throws a NullPointerException.
     */
    public static NodeMetrics getNodeMetrics(KubernetesClient kubernetesClient, String nodeName) {

        Node specificNode = kubernetesClient.nodes().withName(nodeName).get();

        // Retrieve CPU and Memory capacity
        Map<String, Quantity> capacity = specificNode.getStatus().getCapacity();
        // getNumericalAmount gives the value in base units (cores, bytes), fromNumericalAmount
        // re-expresses it in the target suffix, and intValue/longValue truncate any fraction.
        // Example: cpu "4" becomes 4000 and memory "16Gi" becomes 16384.
        int cpuCapacity = new BigDecimal(Quantity.fromNumericalAmount(capacity.get("cpu").getNumericalAmount(), "m")
                .getAmount()).intValue();
        long memoryCapacity = new BigDecimal(Quantity.fromNumericalAmount(capacity.get("memory").getNumericalAmount(), "Mi")
                .getAmount()).longValue();

        // Retrieve CPU and Memory allocatable
        Map<String, Quantity> allocatable = specificNode.getStatus().getAllocatable();
        // Same conversion as for capacity, applied to the allocatable map, so all four numbers
        // share millicore and mebibyte units.
        int cpuAllocatable = new BigDecimal(Quantity.fromNumericalAmount(allocatable.get("cpu").getNumericalAmount(), "m")
                .getAmount()).intValue();
        long memoryAllocatable = new BigDecimal(Quantity.fromNumericalAmount(allocatable.get("memory").getNumericalAmount(), "Mi")
                .getAmount()).longValue();

        return new NodeMetrics(cpuCapacity, cpuAllocatable, memoryCapacity, memoryAllocatable);
    }

    /**
     * Usage comes from the metrics API through top(), summed over all containers. A container with
     * no cpu or memory limit or request adds 0 to that total. Each container needs non-null limits
     * and requests maps. CPU is in millicores and memory in bytes.
     */
    public static PodMetrics getPodMetrics(KubernetesClient kubernetesClient, Pod pod) {

        // Boxed accumulators; each += unboxes and reboxes, and all start at 0 so missing data
        // leaves a total of 0 rather than null.
        Integer cpuLimit = 0, cpuRequest = 0, cpuUsage = 0;
        Long memLimit = 0L, memRequest = 0L, memUsage = 0L;

        // Retrieve CPU and Memory usage
        io.fabric8.kubernetes.api.model.metrics.v1beta1.PodMetrics podMetrics =
                kubernetesClient.top().pods().inNamespace(pod.getMetadata().getNamespace())
                        .withName(pod.getMetadata().getName()).metric();

        // Each container's usage must carry both "cpu" and "memory" keys. CPU is in cores, so
        // movePointRight(3) gives millicores: "250m" is 0.25, which becomes 250. Memory "128Mi"
        // adds 134217728 bytes.
        for (ContainerMetrics containerMetrics : podMetrics.getContainers()) {
            Map<String, Quantity> usage = containerMetrics.getUsage();
            cpuUsage += usage.get("cpu").getNumericalAmount().movePointRight(3).intValue();
            memUsage += usage.get("memory").getNumericalAmount().longValue();
        }

        // Retrieve CPU and Memory limits and requests
        for (Container container : pod.getSpec().getContainers()) {
            ResourceRequirements resources = container.getResources();

            // Each key is null-checked on its own, so a container may set a limit without a
            // request or the reverse. A pod total of 0 only shows that no container set that
            // value, or that every set value was zero.
            if (resources.getLimits().get("cpu") != null) {
                cpuLimit += resources.getLimits().get("cpu").getNumericalAmount().movePointRight(3).intValue();
            }
            if (resources.getLimits().get("memory") != null) {
                memLimit += resources.getLimits().get("memory").getNumericalAmount().longValue();
            }

            if (resources.getRequests().get("cpu") != null) {
                cpuRequest += resources.getRequests().get("cpu").getNumericalAmount().movePointRight(3).intValue();
            }
            if (resources.getRequests().get("memory") != null) {
                memRequest += resources.getRequests().get("memory").getNumericalAmount().longValue();
            }
        }

        return new PodMetrics(cpuUsage, cpuLimit, cpuRequest, memUsage, memLimit, memRequest);
    }

    /**
     * Returns the first InternalIP found on any node whose spec is not marked unschedulable (null
     * counts as schedulable). No role or label is checked, findAny fixes no order among several
     * candidates, and the result is empty when no node qualifies.
     */
    public static Optional<String> getMasterHost(KubernetesClient kubernetesClient) {

        NodeList nodeList = kubernetesClient.nodes().list();
        return nodeList.getItems()
                .stream()
                .filter(node -> node.getSpec().getUnschedulable() == null || !node.getSpec().getUnschedulable())
                .flatMap(node -> node.getStatus().getAddresses().stream())
                .filter(nodeAddress -> "InternalIP".equals(nodeAddress.getType()))
                .map(NodeAddress::getAddress)
                .filter(ip -> !ip.isEmpty())
                .findAny();
    }

    /**
     * Two-decimal gibibyte string, for example 1610612736 bytes gives "1.50". String.format uses
     * the default locale, so the decimal separator can differ.
     */
    private static String formatToGi(long bytes) {
        double gigabytes = (double) bytes / GIGABYTE;
        return String.format("%.2f", gigabytes);
    }

    /**
     * Checks run in order: a Running phase or reason wins even for a pod being deleted. A deletion
     * timestamp or an unfinished init container then rules the pod out. Only after that does
     * container state decide.
     */
    public static boolean isRunning(final Pod pod) {
        if (isInStatus(POD_RUNNING, pod)) {
            return true;
        }
        if (hasDeletionTimestamp(pod) || isInitializing(pod)) {
            return false;
        }
        if (hasRunningContainer(pod)) {
            // With a completed container, the pod only counts as running once it is ready
            return !hasCompletedContainer(pod) || Readiness.isPodReady(pod);
        }
        return false;
    }

    public static PodInfo getPodInfo(Pod pod) {
        final PodStatus podStatus = pod.getStatus();
        final String podPhase = podStatus.getPhase();
        // Status starts as the phase and is overwritten by each later stage that has something
        // more specific to say.
        String status = podPhase;
        // Counts the regular containers in the spec; restartable init containers are added to this
        // total below.
        int totalContainers = pod.getSpec().getContainers().size();
        int readyContainers = 0;

        // A non-blank pod reason such as "Evicted" replaces the phase.
        if (StringUtils.isNotBlank(podStatus.getReason())) {
            status = podStatus.getReason();
        }

        List<PodCondition> conditions = podStatus.getConditions();
        // A PodScheduled condition whose reason is SchedulingGated overrides the pod reason.
        for (final PodCondition condition : conditions) {
            if ("PodScheduled".equals(condition.getType())) {
                if ("SchedulingGated".equals(condition.getReason())) {
                    status = "SchedulingGated";
                }
            }
        }

        // Init container specs are keyed by name so each status entry can be matched back to its
        // spec's restart policy.
        Map<String, Container> initContainers = new HashMap<>();
        for (final Container container : pod.getSpec().getInitContainers()) {
            initContainers.put(container.getName(), container);
            if (isRestartableInitContainer(container)) {
                totalContainers++;
            }
        }

        List<ContainerStatus> containerStatuses = podStatus.getInitContainerStatuses();

        int i = 0;

        // If any init container is not fully initialized, set status to Init:<done>/<total>
        boolean initializing = false;
        // The first init container that is neither done nor a started restartable one decides it,
        // and the loop stops there. i counts the entries passed before it.
        for (final ContainerStatus container : containerStatuses) {
            // Example with three init containers: the first exited 0 (i becomes 1), and the second
            // is waiting with ImagePullBackOff, which gives "Init:ImagePullBackOff". If the second
            // is running, or is waiting with PodInitializing, the status is "Init:1/3".
            final ContainerStateTerminated terminated = container.getState().getTerminated();
            final ContainerStateWaiting waiting = container.getState().getWaiting();
            // Only exit code 0 counts as done; a non-zero termination falls through to the failure
            // branches below.
            if (terminated != null && terminated.getExitCode() == 0) {
                i++;
                continue;
            }

            // Started restartable init containers count toward the ready containers
            if (isRestartableInitContainer(initContainers.get(container.getName()))) {
                if (container.getStarted() != null && container.getStarted()) {
                    if (container.getReady()) {
                        readyContainers++;
                    }
                    // A restartable init container that has started is no longer
                    // waiting to be started and should not block later
                    // initializing containers.
                    i++;
                    continue;
                }
            }

            // Without a reason, a non-zero signal is preferred over the exit code in the status
            // text.
            if (terminated != null) {
                if (StringUtils.isBlank(terminated.getReason())) {
                    if (terminated.getSignal() != null && terminated.getSignal() != 0) {
                        status = "Init:Signal:" + terminated.getSignal();
                    } else {
                        status = "Init:ExitCode:" + terminated.getExitCode();
                    }
                } else {
                    status = "Init:" + terminated.getReason();
                }
                initializing = true;
            } else if (waiting != null
                    && StringUtils.isNotBlank(waiting.getReason())
                    && !POD_INITIALIZING.equals(waiting.getReason())) {
                status = "Init:" + waiting.getReason();
                initializing = true;
            } else {
                // The denominator is every init container in the spec, restartable ones included.
                status = "Init:" + i + "/" + pod.getSpec().getInitContainers().size();
                initializing = true;
            }
            break;
        }

        // Regular containers decide the status when no init container claimed it, or when the
        // Initialized condition is already True despite one.
        if (!initializing || isPodInitializedConditionTrue(podStatus)) {
            containerStatuses = podStatus.getContainerStatuses();
            boolean hasRunning = false;

            // Walks the list backwards, so among several containers with a waiting or terminated
            // reason, the one earliest in the list writes last and wins. Only ready containers in
            // the running state are counted as ready.
            for (int j = containerStatuses.size() - 1; j >= 0; j--) {
                final ContainerStatus container = containerStatuses.get(j);
                final ContainerState state = container.getState();
                if (state.getWaiting() != null && StringUtils.isNotBlank(state.getWaiting().getReason())) {
                    status = state.getWaiting().getReason();
                } else if (state.getTerminated() != null && StringUtils.isNotBlank(state.getTerminated().getReason())) {
                    status = state.getTerminated().getReason();
                } else if (state.getTerminated() != null && StringUtils.isBlank(state.getTerminated().getReason())) {
                    if (state.getTerminated().getSignal() != null && state.getTerminated().getSignal() != 0) {
                        status = "Signal:" + state.getTerminated().getSignal();
                    } else {
                        status = "ExitCode:" + state.getTerminated().getExitCode();
                    }
                } else if (container.getReady() && state.getRunning() != null) {
                    hasRunning = true;
                    readyContainers++;
                }
            }

            // Example: container 0 is running and ready, container 1 terminated with Completed.
            // The status would read Completed, so it becomes Running if the pod's Ready condition
            // is True, otherwise NotReady.
            if (CONTAINER_COMPLETED.equals(status) && hasRunning) {
                if (hasPodReadyCondition(podStatus.getConditions())) {
                    status = POD_RUNNING;
                } else {
                    status = "NotReady";
                }
            }
        }

        // Deletion overrides every earlier stage. NodeLost becomes Unknown; any other non-terminal
        // phase becomes Terminating, while a deleted Failed or Succeeded pod keeps its status.
        if (pod.getMetadata().getDeletionTimestamp() != null
                && "NodeLost".equals(podStatus.getReason())) {
            status = "Unknown";
        } else if (pod.getMetadata().getDeletionTimestamp() != null
                && !isPodPhaseTerminal(podPhase)) {
            status = "Terminating";
        }

        return new PodInfo(pod.getMetadata().getName(), status, readyContainers, totalContainers);
    }

    /**
     * Only a restart policy of exactly "Always" marks an init container as restartable; a missing
     * spec or policy is treated as not restartable.
     */
    private static boolean isRestartableInitContainer(final Container initContainer) {
        if (initContainer == null || initContainer.getRestartPolicy() == null) {
            return false;
        }
        return "Always".equals(initContainer.getRestartPolicy());
    }

    /**
     * The first Initialized condition decides; without one the pod counts as not initialized.
     */
    private static boolean isPodInitializedConditionTrue(final PodStatus podStatus) {
        for (final PodCondition condition : podStatus.getConditions()) {
            if (!"Initialized".equals(condition.getType())) {
                continue;
            }
            return "True".equals(condition.getStatus());
        }
        return false;
    }

    /**
     * Check whether the pod has a Ready condition with status True.
     */
    private static boolean hasPodReadyCondition(List<PodCondition> conditions) {
        for (final PodCondition condition : conditions) {
            if ("Ready".equals(condition.getType())
                    && "True".equals(condition.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Failed and Succeeded are the terminal phases; a deleted pod in one of them is not shown as
     * Terminating.
     */
    private static boolean isPodPhaseTerminal(final String phase) {
        return "Failed".equals(phase) ||
                "Succeeded".equals(phase);
    }

    /**
     * Null-tolerant: a missing pod, status or expected value is never a match. Otherwise either
     * the phase or the reason may match.
     */
    private static boolean isInStatus(final String status, final Pod pod) {
        if (pod == null || pod.getStatus() == null || status == null) {
            return false;
        }
        return status.equals(pod.getStatus().getPhase()) ||
                status.equals(pod.getStatus().getReason());
    }

    private static boolean hasDeletionTimestamp(final Pod pod) {
        if (pod == null) {
            return false;
        }

        return pod.getMetadata() != null && pod.getMetadata().getDeletionTimestamp() != null;
    }

    /**
     * True when any init container status still counts as initializing. A null pod, or an empty
     * status list, gives false.
     */
    public static boolean isInitializing(final Pod pod) {
        if (pod == null) {
            return false;
        }
        return pod.getStatus().getInitContainerStatuses().stream()
                .anyMatch(KubernetesUtils::isInitializing);
    }

    // Whether the init container still has to finish initializing
    private static boolean isInitializing(final ContainerStatus containerStatus) {
        // A missing status or state is treated as still initializing.
        if (containerStatus == null) {
            return true;
        }

        ContainerState state = containerStatus.getState();
        if (state == null) {
            return true;
        }

        // A terminated init container blocks only if it exited non-zero. A waiting one blocks
        // unless its reason is PodInitializing.
        if (isTerminated(state)) {
            return hasNonZeroExitCode(state);
        } else if (isWaiting(state)) {
            return !isWaitingInitializing(state);
        }
        // other state means container is still running, so we consider it initializing at the moment.
        return true;
    }

    /**
     * A null state counts as terminated here and as waiting in isWaiting; the caller has already
     * excluded null.
     */
    private static boolean isTerminated(final ContainerState state) {
        return state == null || state.getTerminated() != null;
    }

    private static boolean hasNonZeroExitCode(final ContainerState state) {
        return state.getTerminated() != null && state.getTerminated().getExitCode() != 0;
    }

    private static boolean isWaiting(final ContainerState state) {
        return state == null || state.getWaiting() != null;
    }

    private static boolean isWaitingInitializing(final ContainerState state) {
        return state != null
                && state.getWaiting() != null
                && POD_INITIALIZING.equals(state.getWaiting().getReason());
    }

    private static boolean hasRunningContainer(final Pod pod) {
        return getContainerStatus(pod).stream().anyMatch(KubernetesUtils::isRunning);
    }

    /**
     * A container counts as running when its ready flag is present, whatever its value, and its
     * state has a running entry.
     */
    private static boolean isRunning(final ContainerStatus containerStatus) {
        return containerStatus.getReady() != null &&
                containerStatus.getState() != null &&
                containerStatus.getState().getRunning() != null;
    }

    private static boolean hasCompletedContainer(final Pod pod) {
        return getContainerStatus(pod).stream().anyMatch(KubernetesUtils::isCompleted);
    }

    /**
     * Requires the terminated entry's reason to equal Completed; a termination with any other
     * reason does not count.
     */
    private static boolean isCompleted(final ContainerStatus containerStatus) {
        return containerStatus.getState() != null &&
                containerStatus.getState().getTerminated() != null &&
                CONTAINER_COMPLETED.equals(containerStatus.getState().getTerminated().getReason());
    }

    /**
     * Never null for a null pod or status, so the stream checks above can run directly; otherwise
     * it hands back the pod's own status list.
     */
    public static List<ContainerStatus> getContainerStatus(final Pod pod) {
        if (pod != null && pod.getStatus() != null) {
            return pod.getStatus().getContainerStatuses();
        }
        return Collections.emptyList();
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class NodeMetrics {

        /**
         * CPU fields are in millicores, memory fields in mebibytes, as filled by getNodeMetrics.
         */
        private Integer cpuCapacity;
        private Integer cpuAllocatable;
        private Long memoryCapacity;
        private Long memoryAllocatable;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class PodMetrics {

        /**
         * CPU fields are in millicores, memory fields in bytes, each summed over all containers of
         * the pod.
         */
        private Integer cpuUsage;
        private Integer cpuLimit;
        private Integer cpuRequest;
        private Long memoryUsage;
        private Long memoryLimit;
        private Long memoryRequest;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class PodInfo {

        private String podName;
        /**
         * Derived display status such as Running, Init:1/3, CrashLoopBackOff or Terminating.
         */
        private String status;
        /**
         * Ready running regular containers plus started, ready restartable init containers.
         */
        private int readyContainers;
        /**
         * Regular containers in the spec plus restartable init containers.
         */
        private int totalContainers;
    }
}
