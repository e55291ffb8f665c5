package stubs;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the log collector that {@code com.milevo.mobill.service.NeloService} sends the SDK's errors to:
 * it keeps each record POSTed to {@code /log}. Point NeloService at it with the system property
 * {@code pridalio.nelo.url} set to {@link #url()}.
 */
public class NeloCollectorStub extends JsonHttpStub {
    private final List<JSONObject> records = new ArrayList<>();

    public synchronized List<JSONObject> records() {
        return new ArrayList<>(records);
    }

    @Override
    protected Reply handle(String method, String path, String query, String body) throws Exception {
        if (!"POST".equals(method) || !path.equals("/log")) {
            return notFound();
        }
        records.add(json(body));
        return ok(new JSONObject().put("received", records.size()));
    }
}
