// Example in place of the mobile app that is not in the project: it does that app's part with 001_ru's mobile classes
// and prints what it did. In this package because the refresher's receiver interface is package-private.
//   package <database url> <user> <password> <file>: writes a data package of the program's groups, blocks, points,
//       users and roles (FastMobileSerializator and MobileSerializator) and reads it back;
//   sftp <host> <user> <password> <remote folder> <local folder>: refreshes the local folder from an SFTP server
//       (OdgFtpRefresher);
//   realtime <host> <port> <package file> <user name> <process id> <point id> <value>: runs the realtime client
//       (RealtimeServiceFactory) as that user of the package and sends one result for that point of the process.
package ru.selreria.mechanicassist.refresher;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.SweepPointV2;
import ru.selreria.odgassist.model.mobile.FastMobileSerializator;
import ru.selreria.odgassist.model.mobile.MDivGroup;
import ru.selreria.odgassist.model.mobile.MDivision;
import ru.selreria.odgassist.model.mobile.MFieldUserRole;
import ru.selreria.odgassist.model.mobile.MPoint;
import ru.selreria.odgassist.model.mobile.MProcessInstance;
import ru.selreria.odgassist.model.mobile.MobileSerializator;
import ru.selreria.odgassist.model.service.RealtimeListener;
import ru.selreria.odgassist.model.service.RealtimeServerService;
import ru.selreria.odgassist.model.service.RealtimeServiceFactory;

public class MobileAppExample {

    public static void main(String[] args) throws Exception {
        if ("package".equals(args[0])) {
            writePackage(args[1], args[2], args[3], args[4]);
        } else if ("sftp".equals(args[0])) {
            new File(args[5]).mkdirs();
            new OdgFtpRefresher(args[1], 22, args[2], args[3], args[5], args[4], args[5]).obtainFromFTP(new FtpDataReceiverTaskInterface() {
                public void updateView(String message) {
                    System.out.println(message);
                }

                public boolean cancelled() {
                    return false;
                }

                public void showToastIfExists(String message) {
                    System.out.println(message);
                }
            });
        } else if ("realtime".equals(args[0])) {
            realtime(args[1], Integer.parseInt(args[2]), args[3], args[4], Long.parseLong(args[5]), Long.parseLong(args[6]), Double.parseDouble(args[7]));
        }
    }

    private static void writePackage(String url, String user, String password, String file) throws Exception {
        FastMobileSerializator fast = new FastMobileSerializator();
        Map<Long, MDivGroup> groups = fast.getGroupsById();
        Map<Long, MDivision> divisions = fast.getDivisionsByDivisionNumber();
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            ResultSet rows = connection.createStatement().executeQuery("select id, name, description from divgroup where not stashed");
            while (rows.next()) {
                MDivGroup group = new MDivGroup();
                group.setId(rows.getLong(1));
                group.setName(rows.getString(2));
                group.setDescription(rows.getString(3));
                groups.put(group.getId(), group);
                fast.getGroupChildGroupsIds().put(group.getId(), new ArrayList<>());
                fast.getGroupChildDivisions().put(group.getId(), new ArrayList<>());
            }
            rows = connection.createStatement().executeQuery("select id, name, divisionnumber, divgroup_id from division where not stashed");
            while (rows.next()) {
                MDivision division = new MDivision(rows.getLong(1), rows.getString(2), rows.getInt(3));
                divisions.put(division.getId(), division);
                fast.getDivisionChildPoints().put(division.getId(), new ArrayList<>());
                if (groups.containsKey(rows.getLong(4))) {
                    groups.get(rows.getLong(4)).addAsChild(division);
                    fast.getGroupChildDivisions().get(rows.getLong(4)).add(division.getId());
                }
            }
            rows = connection.createStatement().executeQuery("select p.id, p.number, p.secret, p.name, p.orderindivision, d.division_id"
                    + " from point p join division_points d on d.points_id = p.id where not p.stashed");
            while (rows.next()) {
                MDivision division = divisions.get(rows.getLong(6));
                if (division != null) {
                    MPoint point = new MPoint(rows.getInt(2), rows.getInt(3), rows.getString(4));
                    point.setId(rows.getLong(1));
                    point.setOrderInDivision(rows.getInt(5));
                    point.setDivision(division);
                    division.getPoints().add(point);
                    fast.getPointMap().put(point.getId(), point);
                    fast.getDivisionChildPoints().get(division.getId()).add(point.getId());
                }
            }
            rows = connection.createStatement().executeQuery("select id, name, firstname, secondname, surname, passwordhash, blocked from fielduser");
            while (rows.next()) {
                FieldUser fieldUser = new FieldUser();
                fieldUser.setId(rows.getLong(1));
                fieldUser.setName(rows.getString(2));
                fieldUser.setFirstName(rows.getString(3));
                fieldUser.setSecondName(rows.getString(4));
                fieldUser.setSurname(rows.getString(5));
                fieldUser.setPasswordHash(rows.getInt(6));
                fieldUser.setBlocked(rows.getBoolean(7));
                fast.getUserById().put(fieldUser.getId(), fieldUser);
            }
            rows = connection.createStatement().executeQuery("select r.id, r.name, u.users_id from fielduserrole r"
                    + " left join fielduserrole_users u on u.fielduserrole_id = r.id");
            while (rows.next()) {
                MFieldUserRole role = fast.getRoleById().computeIfAbsent(rows.getLong(1), id -> new MFieldUserRole());
                role.setId(rows.getLong(1));
                role.setName(rows.getString(2));
                FieldUser member = fast.getUserById().get(rows.getLong(3));
                if (member != null) {
                    role.getUsers().add(member);
                    fast.getFieldUserAccessedToRole().put(member.getId(), role.getId());
                }
            }
        }
        fast.writeToFile(file);
        FastMobileSerializator read = FastMobileSerializator.readFromFile(file);
        System.out.println("package " + file + ": " + read.getGroupsById().size() + " groups, " + read.getDivisionsByDivisionNumber().size()
                + " blocks, " + read.getPointMap().size() + " points, " + read.getUserById().size() + " users, "
                + read.getRoleById().size() + " roles written and read back");
        for (MDivision division : read.getDivisionsByDivisionNumber().values()) {
            System.out.println("  block " + division.getId() + " " + division.getName() + ": points " + read.getDivisionChildPoints().get(division.getId()));
        }
        MobileSerializator mobile = new MobileSerializator(groups, divisions, fast.getRoleById(), fast.getUserById());
        mobile.writeToFile(file + ".ms");
        MobileSerializator readMobile = MobileSerializator.readFromFile(file + ".ms");
        System.out.println("package " + file + ".ms: " + readMobile.getPointById().size() + " points, users " + readMobile.getFieldUsers()
                + ", read back equal: " + mobile.equals(readMobile));
    }

    private static void realtime(String host, int port, String file, String userName, long processId, long pointId, double value) throws Exception {
        FastMobileSerializator data = FastMobileSerializator.readFromFile(file);
        FieldUser fieldUser = data.getUserById().values().stream().filter(u -> userName.equals(u.getName())).findFirst().get();
        SweepPointV2 result = new SweepPointV2();
        result.setProcessId(processId);
        result.setParentPoint(data.getPointMap().get(pointId));
        result.setMaker(fieldUser);
        result.setDoubleValue(value);
        CountDownLatch accepted = new CountDownLatch(1);
        RealtimeServerService service = RealtimeServiceFactory.getRealtimeServerService(host, port, fieldUser);
        service.addListener(new RealtimeListener() {
            public void processesObtained(Set<MProcessInstance> processes) {
            }

            public void dataAccepted(Set<SweepPointV2> results) {
                System.out.println("accepted by the server: " + results.size() + " result(s)"
                        + (results.contains(result) ? ", the value " + value + " for point " + pointId + " among them" : ""));
                if (results.contains(result)) {
                    accepted.countDown();
                }
            }

            public void pollingTick() {
                System.out.println("polling tick");
            }
        });
        service.writeResults(Collections.singleton(result));
        System.out.println("user " + fieldUser.getId() + " " + fieldUser + " sends " + value + " for point " + pointId + " of process " + processId);
        boolean done = accepted.await(10, TimeUnit.SECONDS);
        service.stopService();
        System.out.println(done ? "result accepted" : "result not accepted within 10 s");
        System.exit(done ? 0 : 1);
    }
}
