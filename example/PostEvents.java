import com.fenmevio.agent2.MetricAgent;

import java.util.Collections;

/**
 * Posts one event per argument after the first, which is the server URL, then stops the agent.
 */
public class PostEvents {
    public static void main(String[] args) throws InterruptedException {
        MetricAgent.init("example-app", "example-key", args[0]);
        for (int i = 1; i < args.length; i++) {
            MetricAgent.postEvent(args[i], Collections.singletonMap("host", "example"),
                    Collections.<String, Object>singletonMap("count", i));
        }
        // The consumer first runs after 200 ms and sends a batch once the queue has been idle for 500 ms.
        Thread.sleep(2000);
        new MetricAgent().destroy();
    }
}
