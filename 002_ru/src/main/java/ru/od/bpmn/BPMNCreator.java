/*
 * Turns a list of blocks and the joints of their template into executable BPMN XML through the
 * Camunda model builder. create() works in three stages: it builds a plain graph of node ids with
 * incoming and outgoing lists, inserts parallel gateways so that tasks and events keep one flow in
 * and one out, then emits each node after its first predecessor in topological order and draws the
 * remaining flows. getResult and getModelInstance return null until create() has run, and create()
 * throws when the joints form a cycle.
 */
package ru.od.bpmn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.builder.AbstractFlowNodeBuilder;
import org.camunda.bpm.model.bpmn.builder.ProcessBuilder;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionJoint;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * Builds the BPMN model of a process template: one user task "division_&lt;id&gt;" per block, ordered by the
 * template's joints (a block starts when all the blocks it should be completed after are done). Blocks
 * without predecessors follow the start event, blocks without successors lead to the single end event;
 * several branches are split and joined with parallel gateways.
 */
public class BPMNCreator {

    /**
     * Fixed ids of the start and end events; the gateways derived from them are named fork_start
     * and join_end.
     */
    static final String START_EVENT_ID = "start";
    static final String END_EVENT_ID = "end";

    /**
     * Blocks to place in the model; null entries are dropped in create().
     */
    private final List<Division> divisions;
    /**
     * Only its template is read; a null instance gives a process with no joints and the key
     * odg_process_template_new.
     */
    private final ProcessInstance processInstance;
    private BpmnModelInstance modelInstance;
    private String result;

    public BPMNCreator(ArrayList<Division> divisions, ProcessInstance processInstance) {
        this.divisions = divisions;
        this.processInstance = processInstance;
    }

    public void create() {
        ProcessTemplate template = processInstance == null ? null : processInstance.getTemplate();
        // Works on a copy, so the caller's list keeps its order and its nulls.
        List<Division> blocks = new ArrayList<>(divisions);
        blocks.removeIf(division -> division == null);
        // Sorting by division number, then id (unsaved blocks last), fixes the order in which
        // tasks are added and connected.
        blocks.sort(Comparator.comparingInt(Division::getDivisionNumber)
                .thenComparing(division -> division.getId() == null ? Long.MAX_VALUE : division.getId()));

        // Each block maps to the blocks that must finish before it; a block with an empty set
        // follows the start event.
        Map<Division, Set<Division>> predecessors = collectPredecessors(template, blocks);

        // The four maps together form the graph, keyed by node id; names, incoming and outgoing
        // are linked maps, so their iteration follows insertion order.
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, NodeKind> kinds = new HashMap<>();
        Map<String, List<String>> incoming = new LinkedHashMap<>();
        Map<String, List<String>> outgoing = new LinkedHashMap<>();

        // Start is added before the tasks and end after them, so the linked maps list the nodes in
        // that order.
        addNode(START_EVENT_ID, null, NodeKind.START, names, kinds, incoming, outgoing);
        for (Division block : blocks) {
            addNode(BpmnOdgProcessEngine.elementIdOf(block), block.getName(), NodeKind.TASK, names, kinds, incoming, outgoing);
        }
        addNode(END_EVENT_ID, null, NodeKind.END, names, kinds, incoming, outgoing);

        for (Division block : blocks) {
            String blockId = BpmnOdgProcessEngine.elementIdOf(block);
            Set<Division> before = predecessors.get(block);
            if (before.isEmpty()) {
                connect(START_EVENT_ID, blockId, incoming, outgoing);
            } else {
                for (Division predecessor : before) {
                    connect(BpmnOdgProcessEngine.elementIdOf(predecessor), blockId, incoming, outgoing);
                }
            }
        }
        // Second pass, after all incoming links exist: a block that no other block waits for leads
        // to the end event. E.g. blocks A and B with B after A give start→A, A→B, B→end.
        for (Division block : blocks) {
            String blockId = BpmnOdgProcessEngine.elementIdOf(block);
            if (outgoing.get(blockId).isEmpty()) {
                connect(blockId, END_EVENT_ID, incoming, outgoing);
            }
        }
        // With no blocks the process is just start→end, so the model still has a complete path.
        if (blocks.isEmpty()) {
            connect(START_EVENT_ID, END_EVENT_ID, incoming, outgoing);
        }

        insertGateways(names, kinds, incoming, outgoing);

        String processKey = template != null
                ? BpmnOdgProcessEngine.processKeyOf(template)
                : BpmnOdgProcessEngine.PROCESS_KEY_PREFIX + "new";
        ProcessBuilder processBuilder = Bpmn.createExecutableProcess(processKey);
        if (template != null && template.getName() != null) {
            processBuilder.name(template.getName());
        }
        // The builder begins at the start event; every later node is created by moving back to a
        // node that already exists.
        AbstractFlowNodeBuilder<?, ?> builder = processBuilder.startEvent(START_EVENT_ID);

        Set<String> created = new HashSet<>();
        created.add(START_EVENT_ID);
        Set<String> connected = new HashSet<>();
        // Topological order ensures that a node's first predecessor is already created when the
        // node is reached.
        List<String> order = topologicalOrder(incoming, outgoing);
        for (String nodeId : order) {
            if (!created.contains(nodeId)) {
                // A node is created as a follower of its first incoming node, which also draws
                // that flow; recording it in connected stops the loop below from drawing it twice.
                String first = incoming.get(nodeId).get(0);
                builder = builder.moveToNode(first);
                builder = createNode(builder, nodeId, kinds.get(nodeId), names.get(nodeId));
                created.add(nodeId);
                connected.add(first + "->" + nodeId);
            }
        }
        // The remaining flows, such as the second branch into a join, link nodes that already
        // exist.
        for (String source : order) {
            for (String target : outgoing.get(source)) {
                if (connected.add(source + "->" + target)) {
                    builder = builder.moveToNode(source).connectTo(target);
                }
            }
        }

        // validateModel throws on an invalid model, so result is only assigned when validation
        // passes.
        modelInstance = builder.done();
        Bpmn.validateModel(modelInstance);
        result = Bpmn.convertToString(modelInstance);
    }

    /**
     * The BPMN XML of the model made by {@link #create()}.
     */
    public String getResult() {
        return result;
    }

    BpmnModelInstance getModelInstance() {
        return modelInstance;
    }

    /**
     * Joints whose task or predecessor is not among the blocks are ignored, so every predecessor
     * found is also a node of the graph.
     */
    private Map<Division, Set<Division>> collectPredecessors(ProcessTemplate template, List<Division> blocks) {
        Map<Division, Set<Division>> predecessors = new HashMap<>();
        for (Division block : blocks) {
            predecessors.put(block, new LinkedHashSet<>());
        }
        if (template == null || template.getProcessJoints() == null) {
            return predecessors;
        }
        for (DivisionJoint joint : template.getProcessJoints()) {
            Division task = findBlock(blocks, joint.getTask());
            if (task == null || joint.getShouldBeCompletedBefore() == null) {
                continue;
            }
            for (Division before : joint.getShouldBeCompletedBefore()) {
                Division predecessor = findBlock(blocks, before);
                // A block named as its own predecessor is skipped; it would form a one-node cycle
                // that topologicalOrder rejects.
                if (predecessor != null && predecessor != task) {
                    predecessors.get(task).add(predecessor);
                }
            }
        }
        return predecessors;
    }

    /**
     * Matches by identity first, then by equal non-null id, so a joint may refer to another loaded
     * copy of the same block; an unsaved block (null id) matches only itself.
     */
    private static Division findBlock(List<Division> blocks, Division division) {
        if (division == null) {
            return null;
        }
        for (Division block : blocks) {
            if (block == division || (block.getId() != null && block.getId().equals(division.getId()))) {
                return block;
            }
        }
        return null;
    }

    /**
     * Registers a node with empty flow lists; the four maps must always hold the same keys, as the
     * other methods read them without null checks.
     */
    private static void addNode(String id, String name, NodeKind kind, Map<String, String> names, Map<String, NodeKind> kinds,
                                Map<String, List<String>> incoming, Map<String, List<String>> outgoing) {
        names.put(id, name);
        kinds.put(id, kind);
        incoming.put(id, new ArrayList<>());
        outgoing.put(id, new ArrayList<>());
    }

    /**
     * Adding a flow that already exists does nothing, so a flow is never drawn twice.
     */
    private static void connect(String source, String target, Map<String, List<String>> incoming, Map<String, List<String>> outgoing) {
        if (!outgoing.get(source).contains(target)) {
            outgoing.get(source).add(target);
            incoming.get(target).add(source);
        }
    }

    /**
     * Every node with several outgoing flows gets a parallel split after it, every node with several
     * incoming flows a parallel join before it, so that tasks and events keep one flow in and one out.
     */
    private static void insertGateways(Map<String, String> names, Map<String, NodeKind> kinds,
                                       Map<String, List<String>> incoming, Map<String, List<String>> outgoing) {
        // Loops over a copy of the keys, because gateways are added to the maps inside the loop.
        for (String nodeId : new ArrayList<>(kinds.keySet())) {
            List<String> targets = outgoing.get(nodeId);
            if (targets.size() > 1) {
                String fork = "fork_" + nodeId;
                addNode(fork, null, NodeKind.GATEWAY, names, kinds, incoming, outgoing);
                for (String target : new ArrayList<>(targets)) {
                    // Each target's incoming entry is replaced where it stands, so a target whose
                    // first predecessor was this node now has the fork first.
                    incoming.get(target).set(incoming.get(target).indexOf(nodeId), fork);
                    outgoing.get(fork).add(target);
                }
                // The node's outgoing list is cleared and then holds only the fork. E.g. start
                // with outgoing [A, B] becomes start→fork_start, fork_start→A and fork_start→B.
                targets.clear();
                connect(nodeId, fork, incoming, outgoing);
            }
        }
        // This pass also sees the forks but skips all gateways, so a fork is never given a join,
        // while a task reached by several branches gets a join_<id> gateway.
        for (String nodeId : new ArrayList<>(kinds.keySet())) {
            if (kinds.get(nodeId) == NodeKind.GATEWAY) {
                continue;
            }
            List<String> sources = incoming.get(nodeId);
            if (sources.size() > 1) {
                String join = "join_" + nodeId;
                addNode(join, null, NodeKind.GATEWAY, names, kinds, incoming, outgoing);
                for (String source : new ArrayList<>(sources)) {
                    // Each source now points to the join instead of the node; a source may be a
                    // fork from the first pass.
                    outgoing.get(source).set(outgoing.get(source).indexOf(nodeId), join);
                    incoming.get(join).add(source);
                }
                sources.clear();
                connect(join, nodeId, incoming, outgoing);
            }
        }
    }

    /**
     * Kahn's algorithm from the start event: a node becomes ready once all of its incoming flows
     * have been counted down.
     */
    private static List<String> topologicalOrder(Map<String, List<String>> incoming, Map<String, List<String>> outgoing) {
        Map<String, Integer> remaining = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : incoming.entrySet()) {
            remaining.put(entry.getKey(), entry.getValue().size());
        }
        List<String> order = new ArrayList<>();
        List<String> ready = new ArrayList<>();
        ready.add(START_EVENT_ID);
        while (!ready.isEmpty()) {
            // Taking from the head of the list gives breadth-first order among the ready nodes.
            String nodeId = ready.remove(0);
            order.add(nodeId);
            for (String target : outgoing.get(nodeId)) {
                int left = remaining.get(target) - 1;
                remaining.put(target, left);
                if (left == 0) {
                    ready.add(target);
                }
            }
        }
        // A node never counted down to zero lies on or behind a cycle of joints; e.g. A after B
        // and B after A leave both with one pending flow, and the exception lists them.
        if (order.size() < incoming.size()) {
            List<String> cyclic = new ArrayList<>(incoming.keySet());
            cyclic.removeAll(order);
            throw new IllegalStateException("Blocks joined in a cycle or unreachable from the start: " + cyclic);
        }
        return order;
    }

    /**
     * Start never comes here, as processBuilder.startEvent makes it; only tasks take a name.
     */
    private static AbstractFlowNodeBuilder<?, ?> createNode(AbstractFlowNodeBuilder<?, ?> builder, String id, NodeKind kind, String name) {
        switch (kind) {
            case TASK:
                return builder.userTask(id).name(name);
            case GATEWAY:
                return builder.parallelGateway(id);
            case END:
                return builder.endEvent(id);
            default:
                throw new IllegalArgumentException("Unexpected node " + id);
        }
    }

    /**
     * Kind of each graph node; START is only created through the process builder.
     */
    private enum NodeKind {
        START, TASK, GATEWAY, END
    }
}
