// Stands in for the data-transport backend server, which can't be had: it keeps the uploads it receives.
package transport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadBackend {
    public final List<Object> received = new CopyOnWriteArrayList<>();

    public void receive(Object context, int attemptNumber) {
        received.add(context);
    }
}
