// Stand-in for the realtime server that the mobile app's realtime client (RealtimeServiceFactory ->
// RealtimeServerServiceV1) talks to; the real server is in neither part of the project. It speaks the client's
// protocol on a TCP port of the loopback address, one exchange per connection, in Java serialization: it reads the
// FieldUser and answers {"tasks": process id -> ids of the blocks (divisions) of that user's open tasks}, read from
// the program's database as the program finds a user's open tasks; then it reads the set of results (SweepPointV2)
// and answers with those it accepted: the results for a point of one of those blocks in that process.
package standin.realtime;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.SweepPointV2;

public class RealtimeServerStandIn {

    private static final String OPEN_TASKS = "select t.process_id, t.division_id from divisiontask t"
            + " join divisiontask_accessedusers u on u.divisiontask_id = t.id join processinstance p on p.id = t.process_id"
            + " where u.accessedusers_id = ? and t.complete = false and t.canberun = true and p.state = 'RUN'";
    private static final String BLOCK_POINT = "select 1 from division_points where division_id = ? and points_id = ?";

    private final ServerSocket serverSocket;
    private final Connection connection;

    private RealtimeServerStandIn(ServerSocket serverSocket, Connection connection) {
        this.serverSocket = serverSocket;
        this.connection = connection;
    }

    /**
     * Starts the stand-in on 127.0.0.1 at the given port (0: any free port), reading the program's database.
     */
    public static RealtimeServerStandIn start(int port, String databaseUrl, String databaseUser, String databasePassword) throws IOException, SQLException {
        RealtimeServerStandIn standIn = new RealtimeServerStandIn(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()),
                DriverManager.getConnection(databaseUrl, databaseUser, databasePassword));
        Thread thread = new Thread(standIn::serve, "realtime-stand-in");
        thread.setDaemon(true);
        thread.start();
        return standIn;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException, SQLException {
        serverSocket.close();
        connection.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                exchange(socket);
            } catch (IOException | ClassNotFoundException | SQLException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void exchange(Socket socket) throws IOException, ClassNotFoundException, SQLException {
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName().replaceAll("^\\[+L?|;$", "");
                if (!name.matches("[A-Z]|java\\.(lang|util)\\.[^.]+|ru\\.selreria\\.odgassist\\.model\\..+")) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in realtime request");
                }
                return super.resolveClass(desc);
            }
        };
        FieldUser fieldUser = (FieldUser) in.readObject();
        Map<Integer, Set<Integer>> tasks = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(OPEN_TASKS)) {
            statement.setLong(1, fieldUser.getId());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    tasks.computeIfAbsent(rows.getInt(1), process -> new HashSet<>()).add(rows.getInt(2));
                }
            }
        }
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("tasks", tasks);
        out.writeObject(answer);
        out.flush();
        System.out.println("user " + fieldUser.getId() + " (" + fieldUser + "): tasks " + tasks);

        Set<SweepPointV2> results = (Set<SweepPointV2>) in.readObject();
        HashSet<SweepPointV2> accepted = new HashSet<>();
        for (SweepPointV2 result : results) {
            for (Integer block : tasks.getOrDefault((int) result.getProcessId(), new HashSet<>())) {
                try (PreparedStatement statement = connection.prepareStatement(BLOCK_POINT)) {
                    statement.setLong(1, block);
                    statement.setLong(2, result.getPointId());
                    try (ResultSet rows = statement.executeQuery()) {
                        if (rows.next()) {
                            accepted.add(result);
                        }
                    }
                }
            }
        }
        out.writeObject(accepted);
        out.flush();
        System.out.println("user " + fieldUser.getId() + ": results " + results.size() + ", accepted " + accepted.size());
    }

    /** Arguments: port, the program's database URL, user and password. */
    public static void main(String[] args) throws IOException, SQLException {
        RealtimeServerStandIn standIn = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Realtime server stand-in at 127.0.0.1:" + standIn.getPort() + " on " + args[1]);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            standIn.stop();
        }
    }
}
