package ru.selreria.odgassist.v3.bruteforce_security;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

/**
 * Counts failed logins per remote address; an address with too many failures in a row is blocked
 * until the block time has passed since its last failure. A successful login clears the count.
 */
@Service
public class LoginAttemptService {

    static final int MAX_ATTEMPTS = 10;
    static final long BLOCK_TIME_MILLIS = TimeUnit.HOURS.toMillis(1);

    private final ConcurrentHashMap<String, Attempts> attemptsByAddress = new ConcurrentHashMap<>();

    public void loginSucceeded(String address) {
        attemptsByAddress.remove(address);
    }

    public void loginFailed(String address) {
        long now = System.currentTimeMillis();
        // compute runs atomically per address, so failures arriving at the same time from one
        // address are all counted.
        attemptsByAddress.compute(address, (key, attempts) -> {
            // A failure more than the block time after the previous one starts a fresh count of 1
            // instead of extending the old streak.
            if (attempts == null || now - attempts.lastFailure > BLOCK_TIME_MILLIS) {
                return new Attempts(1, now);
            }
            return new Attempts(attempts.count + 1, now);
        });
    }

    public boolean isBlocked(String address) {
        Attempts attempts = attemptsByAddress.get(address);
        if (attempts == null) {
            return false;
        }
        if (System.currentTimeMillis() - attempts.lastFailure > BLOCK_TIME_MILLIS) {
            // Removes only if the entry is still this one, so a failure recorded meanwhile by
            // another thread is kept.
            attemptsByAddress.remove(address, attempts);
            return false;
        }
        // Ten failures block the address until one hour after the last of them; a tenth failure at
        // 10:00 blocks until just after 11:00.
        return attempts.count >= MAX_ATTEMPTS;
    }

    private static final class Attempts {
        private final int count;
        private final long lastFailure;

        private Attempts(int count, long lastFailure) {
            this.count = count;
            this.lastFailure = lastFailure;
        }
    }
}
