/*
 * Runs the program's realtime exchange end to end on the test database. It creates a user, a block
 * with one point and a running process, and waits for that user's task to open. It then starts a
 * realtime server on the application's own datasource and connects a realtime client as that user.
 * The client sends one result for a point of the task and one for a point outside it. Client
 * callbacks arrive on other threads and are passed to the test thread through two blocking queues,
 * so the test can wait for each answer with a timeout.
 */
package ru.selreria.odgassist.model.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ru.selreria.odgassist.v3.ProcessTestSupport.awaitOpenTask;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newDivision;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newMasterUser;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newTemplate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.SweepPointV2;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.mobile.MProcessInstance;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import standin.realtime.RealtimeServerStandIn;

/**
 * The mobile app's realtime client sends its user to the realtime server (the stand-in on the program's
 * data), gets that user's open tasks, hands over its results and is told which were accepted.
 */
public class RealtimeExchangeTest extends ApplicationTestBase {

    /**
     * Supplies the datasource URL and credentials, so the server reads the same database as the
     * application under test.
     */
    @Autowired
    private Environment environment;

    /**
     * Each queue takes one set per callback, in arrival order. poll with a timeout lets the test
     * fail instead of hanging.
     */
    private final BlockingQueue<Set<SweepPointV2>> accepted = new LinkedBlockingQueue<>();
    private final BlockingQueue<Set<MProcessInstance>> obtained = new LinkedBlockingQueue<>();

    /** Held here: the client keeps its listeners weakly. */
    private final RealtimeListener listener = new RealtimeListener() {
        public void processesObtained(Set<MProcessInstance> processes) {
            obtained.add(processes);
        }

        public void dataAccepted(Set<SweepPointV2> result) {
            accepted.add(result);
        }

        // Polling ticks carry nothing this test checks.
        public void pollingTick() {
        }
    };

    /**
     * Builds a result tied to a process and point by id and to its maker, holding one numeric
     * value.
     */
    private static SweepPointV2 result(ProcessInstance process, long pointId, FieldUser maker, double value) {
        SweepPointV2 result = new SweepPointV2();
        result.setProcessId(process.getId());
        result.setPointId(pointId);
        result.setMaker(maker);
        result.setDoubleValue(value);
        return result;
    }

    @Test
    public void resultsForThePointsOfTheUsersOpenTaskAreAccepted() throws Exception {
        // The nanoTime suffix makes the names unique, so repeated runs on the same database do not
        // meet earlier rows.
        String name = "realtime-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        Division block = newDivision(name, 1);
        Point point = new Point(0, 0, "Давление");
        point.setDivision(block);
        // The point is saved first so that it has an id. It is then added to the block and the
        // block is updated, so the process template sees the point.
        DefaultService.getPointManagementService().savePoint(point);
        block.getPoints().add(point);
        DefaultService.getDivisionManagementService().updateDivision(block);
        ProcessInstance process = DefaultService.getProcessManagementService()
                .startNewProcess(newTemplate(name, user.getAccessedUser(), block), name, user);
        // Waits until the user's task on the block is open. Before that the server has no task
        // against which to accept the result.
        awaitOpenTask(user.getAccessedUser(), block);
        // the user as the app holds it, from its data package
        FieldUser mobileUser = new FieldUser();
        // The client identifies the user by id and name only, the same id as the accessed user of
        // the master user.
        mobileUser.setId(user.getAccessedUser().getId());
        mobileUser.setName(name);

        // Port 0 lets the server take any free port, and getPort reads it back for the client.
        RealtimeServerStandIn server = RealtimeServerStandIn.start(0, environment.getProperty("spring.datasource.url"),
                environment.getProperty("spring.datasource.username"), environment.getProperty("spring.datasource.password"));
        RealtimeServerService client = RealtimeServiceFactory.getRealtimeServerService("127.0.0.1", server.getPort(), mobileUser);
        try {
            client.addListener(listener);
            SweepPointV2 ofTheTask = result(process, point.getId(), mobileUser, 7.5);
            // Adding 100000 to the id gives a point outside the task, so the server should leave
            // this result out.
            SweepPointV2 ofNoTask = result(process, point.getId() + 100000, mobileUser, 8.5);
            client.writeResults(new HashSet<>(Arrays.asList(ofTheTask, ofNoTask)));
            Set<SweepPointV2> answer;
            // Empty acceptance sets may come before the real answer, so they are skipped. A null
            // from poll means ten seconds passed with no answer, and the test fails.
            do {
                answer = accepted.poll(10, TimeUnit.SECONDS);
                assertNotNull("no answer from the realtime server", answer);
            } while (answer.isEmpty());
            // Only the result for the task's point is accepted, as a set of exactly that one
            // result.
            assertEquals(Collections.singleton(ofTheTask), answer);
            // The first set of processes the client obtained holds the open process, and that
            // process lists the block as reachable.
            MProcessInstance open = obtained.poll(10, TimeUnit.SECONDS).iterator().next();
            assertEquals(process.getId(), open.getProcessId());
            assertEquals(block.getId(), open.getAccessibleDivisions().iterator().next().getId());
        } finally {
            // Both are stopped even when an assertion fails, so the client and server threads do
            // not outlive the test.
            client.stopService();
            server.stop();
        }
    }
}
