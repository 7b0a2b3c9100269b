/*
 * Keeps one shared realtime service together with the address, port and field user it was built
 * with. A call with the same values returns it; different values stop it and build a replacement.
 */
package ru.selreria.odgassist.model.service;

import java.util.Objects;

import ru.selreria.odgassist.model.FieldUser;

@Deprecated
public class RealtimeServiceFactory {
    private static String ipAddress;
    private static int port;
    private static FieldUser fieldUser;
    private static RealtimeServerService realtimeServerService = null;

    public synchronized static RealtimeServerService getRealtimeServerService(String ipAddress, int port, FieldUser fieldUser) {
        if (realtimeServerService == null) {
            RealtimeServiceFactory.ipAddress = ipAddress;
            RealtimeServiceFactory.port = port;
            RealtimeServiceFactory.fieldUser = fieldUser;
            realtimeServerService = new RealtimeServerServiceV1(ipAddress, port, fieldUser);
            return realtimeServerService;
        } else {
            // The address is compared by value but the field user by identity, so an equal yet
            // distinct FieldUser restarts the service.
            if (!Objects.equals(ipAddress, RealtimeServiceFactory.ipAddress) ||
                    port != RealtimeServiceFactory.port ||
                    fieldUser != RealtimeServiceFactory.fieldUser) {
                realtimeServerService.stopService();
                realtimeServerService = null;
                // Recurses once, taking the null branch.
                return getRealtimeServerService(ipAddress, port, fieldUser);
            } else {
                return realtimeServerService;
            }
        }
    }

    /**
     * Unsynchronized; returns null before the first build.
     */
    public static RealtimeServerService getRealtimeServerService() {
        return realtimeServerService;
    }
}
