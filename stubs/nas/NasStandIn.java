// Stand-in for a network access server (NAS) answering RADIUS CoA and Disconnect requests, which
// WNAM's vendor services send on a session reset: TinyRadius' own RadiusServer on 127.0.0.1,
// answering each CoA-Request with CoA-ACK and each Disconnect-Request with Disconnect-ACK, and
// each Accounting-Request (SORM-2 copies) with Accounting-Response. Point an access server's
// RADIUS port and secret (or a SORM destination) at it. Run: stubs/nas/run.sh [port] [secret]
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusServer;

public class NasStandIn extends RadiusServer {
    private final String secret;

    NasStandIn(int port, String secret) throws Exception {
        this.secret = secret;
        setListenAddress(InetAddress.getByName("127.0.0.1"));
        setAuthPort(port);
        setAcctPort(port + 1);
    }

    @Override
    public String getSharedSecret(InetSocketAddress client) {
        return secret;
    }

    @Override
    public String getUserPassword(String userName) {
        return null;
    }

    @Override
    public RadiusPacket accountingRequestReceived(AccountingRequest request, InetSocketAddress client) throws org.tinyradius.util.RadiusException {
        System.out.println("NAS stand-in: " + request);
        return super.accountingRequestReceived(request, client);
    }

    @Override
    protected RadiusPacket handlePacket(InetSocketAddress local, InetSocketAddress remote, RadiusPacket request, String secret) throws org.tinyradius.util.RadiusException, java.io.IOException {
        if (request.getPacketType() == RadiusPacket.DISCONNECT_REQUEST || request.getPacketType() == RadiusPacket.COA_REQUEST) {
            System.out.println("NAS stand-in: " + request);
            int type = request.getPacketType() == RadiusPacket.COA_REQUEST ? RadiusPacket.COA_ACK : RadiusPacket.DISCONNECT_ACK;
            return new RadiusPacket(type, request.getPacketIdentifier());
        }
        return super.handlePacket(local, remote, request, secret);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3799;
        NasStandIn nas = new NasStandIn(port, args.length > 1 ? args[1] : "secret");
        nas.start(true, true);
        System.out.println("NAS stand-in on 127.0.0.1:" + port + " (CoA/Disconnect), accounting on " + (port + 1));
        Thread.currentThread().join();
    }
}
