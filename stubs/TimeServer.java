/*
 * Stand-in for the TIME protocol (RFC 868) server nist.time.nosc.us that
 * LiveFeedFragment.getTimeOffset asks; own code, JDK only. Run as
 * `java stubs/TimeServer.java [SECONDS]`: it listens on 127.0.0.1 port 37, prints "ready", and on
 * each connection sends its clock, set SECONDS ahead (or behind, when negative) of this machine's,
 * as a 32-bit big-endian count of seconds since 1900-01-01, then closes the connection.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TimeServer {
	static final long SECONDS_1900_TO_1970 = 2208988800L;

	public static void main(String[] args) throws IOException {
		long skew = args.length > 0 ? Long.parseLong(args[0]) : 0;
		// RFC 868 also defines a UDP form; this stub answers TCP only.
		try (ServerSocket server = new ServerSocket(37, 50, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("ready");
			while (true) {
				try (Socket client = server.accept()) {
					long seconds = System.currentTimeMillis() / 1000 + skew + SECONDS_1900_TO_1970;
					new DataOutputStream(client.getOutputStream()).writeInt((int) seconds);
				}
			}
		}
	}
}
