/*
 * Each call picks one of the three fixed desktop browser strings, uniformly at random;
 * ThreadLocalRandom lets any thread call it without shared state.
 */
package unnamed;

import java.util.concurrent.ThreadLocalRandom;

/** Common browsers' User-Agent strings, to stand in for an app's own. */
public class UserAgents {
    private static final String[] AGENTS = {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Safari/605.1.15",
    };

    public static String get() {
        return AGENTS[ThreadLocalRandom.current().nextInt(AGENTS.length)];
    }
}
