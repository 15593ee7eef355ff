// Stand-in for the MongoDB server, which can't be had on this machine: starts the served package
// de.bwaldvogel:mongo-java-server (memory backend) on 127.0.0.1:27017 until the process is stopped.
// Data lives in memory only. Run it with stubs/mongo/run.sh.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoLauncher {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend() {
            // MongoDB's serverStatus gives uptime as a double and carries opcounters (the home page reads both)
            @Override
            public Document getServerStatus() {
                Document status = super.getServerStatus();
                status.put("uptime", ((Number) status.get("uptime")).doubleValue());
                status.put("opcounters", new Document("insert", 0).append("query", 0).append("update", 0).append("delete", 0));
                return status;
            }
        });
        server.bind("127.0.0.1", port);
        System.out.println("mongo-java-server listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
