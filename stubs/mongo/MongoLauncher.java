// Stand-in for the MongoDB server, which can't be had on this machine: starts the served package
// de.bwaldvogel:mongo-java-server (memory backend) on 127.0.0.1:27017 until the process is stopped.
// Data lives in memory only. Run it with stubs/mongo/run.sh.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoLauncher {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("mongo-java-server listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
