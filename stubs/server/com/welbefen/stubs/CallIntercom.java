/*
 * Stand-in for the intercom side of the system, on the backend's loopback address: the proxy servlet
 * (http://<host>:8086/proxyserver/ProxyServlet?houseCode=<code> -> "host,tcpPort,udpPort") and the
 * keep-alive server on TCP port 6767, which speaks the packets of com.welbefen.call.util.CommandConstants
 * (10-byte header {magic 0x0AE0, type, length}, big-endian, as ByteUtils). It takes the houses' 26-byte
 * registrations (answering with an ssrc, 20010), counts keep-alives, rings a house (20001), hangs up
 * (20008), answers an unlock (20015: 1 while a call of that house is going on, else 0), and plays the
 * door station for a monitor request: a picture packet (20030, a PNG) every 200 ms until hung up. It can
 * also close a house's line, as a server going away does.
 * Started once per JVM by get().
 */
package com.welbefen.stubs;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class CallIntercom {
	public static final int PROXY_PORT = 8086;
	public static final int TCP_PORT = 6767;
	public static final int UDP_PORT = 9091;
	public static final int MAGIC = 2784;
	public static final int REGISTER = 10001, KEEP_ALIVE = 10002, CALL_REPLY = 20002, ANSWER = 20003, HANG_UP = 20007,
			UNLOCK = 20014, MONITOR = 20020;
	public static final int CALL = 20001, REMOTE_HANG_UP = 20008, SSRC = 20010, UNLOCK_RESULT = 20015, FRAME = 20030;

	/** One connection of the app: the houses it registered and the packet types it sent. */
	public static final class Line {
		public final List<String> houses = new CopyOnWriteArrayList<>();
		public final List<Integer> received = new CopyOnWriteArrayList<>();
		public volatile boolean monitor;
		public volatile boolean calling;
		public volatile int framesSent;
		final Socket socket;

		Line(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(int type, byte[] payload) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(ByteBuffer.allocate(10 + payload.length).putShort((short) MAGIC).putInt(type).putInt(payload.length)
					.put(payload).array());
			out.flush();
		}
	}

	private static CallIntercom instance;
	private final AtomicInteger ssrcs = new AtomicInteger(5000);
	/** Every line opened, newest last. */
	public final List<Line> lines = new CopyOnWriteArrayList<>();
	/** Houses asked about at the proxy servlet. */
	public final Map<String, Integer> proxyQueries = new ConcurrentHashMap<>();

	public static synchronized CallIntercom get() {
		if (instance == null) {
			Backend.get();
			try {
				instance = new CallIntercom();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	private CallIntercom() throws IOException {
		HttpServer proxy = HttpServer.create(new InetSocketAddress(Backend.HOST, PROXY_PORT), 0);
		proxy.createContext("/proxyserver/ProxyServlet", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String house = query != null && query.startsWith("houseCode=") ? query.substring(10) : "";
			byte[] body = (house.isEmpty() || house.equals("null") ? "" : Backend.HOST + "," + TCP_PORT + "," + UDP_PORT)
					.getBytes(StandardCharsets.US_ASCII);
			proxyQueries.merge(house, 1, Integer::sum);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		ServerSocket server = new ServerSocket(TCP_PORT, 50, InetAddress.getByName(Backend.HOST));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Line line = new Line(server.accept());
					lines.add(line);
					Thread reader = new Thread(() -> serve(line), "intercom line");
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "intercom accept");
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Line line) {
		try {
			DataInputStream in = new DataInputStream(line.socket.getInputStream());
			byte[] head = new byte[10];
			while (true) {
				in.readFully(head);
				ByteBuffer header = ByteBuffer.wrap(head);
				if ((header.getShort() & 0xFFFF) != MAGIC) {
					continue;
				}
				int type = header.getInt();
				byte[] payload = new byte[header.getInt()];
				in.readFully(payload);
				line.received.add(type);
				if (type == REGISTER || type == MONITOR) {
					// 12 characters and zeros, or 14 characters and the house's sequence digit
					String house = new String(payload, 0, payload[12] == 0 ? 12 : 14, StandardCharsets.US_ASCII);
					line.houses.add(house);
					if (type == REGISTER) {
						line.send(SSRC, ByteBuffer.allocate(4).putInt(ssrcs.incrementAndGet()).array());
					} else {
						line.monitor = true;
						startPictures(line);
					}
				} else if (type == UNLOCK) {
					line.send(UNLOCK_RESULT, ByteBuffer.allocate(4).putInt(line.calling ? 1 : 0).array());
				} else if (type == HANG_UP) {
					line.calling = false;
					line.monitor = false;
				}
			}
		} catch (IOException e) {
			line.monitor = false;
			line.calling = false;
		}
	}

	private void startPictures(Line line) {
		Thread pictures = new Thread(() -> {
			try {
				while (line.monitor && !line.socket.isClosed()) {
					line.send(FRAME, picture(line.framesSent));
					line.framesSent++;
					Thread.sleep(200);
				}
			} catch (IOException | InterruptedException e) {
				line.monitor = false;
			}
		}, "door station");
		pictures.setDaemon(true);
		pictures.start();
	}

	/** A 64x48 picture whose shade changes from frame to frame. */
	private static byte[] picture(int n) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 80 + (n * 16) % 160, 120));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The newest line that registered the house (keep-alive or monitor), or null. */
	public Line line(String house, boolean monitor) {
		for (int i = lines.size() - 1; i >= 0; i--) {
			Line line = lines.get(i);
			if (line.houses.contains(house) && line.monitor == monitor && !line.socket.isClosed()) {
				return line;
			}
		}
		return null;
	}

	/** Rings the house from door station number 1: an incoming call on its keep-alive line. */
	public boolean ring(String house) throws IOException {
		Line line = line(house, false);
		if (line == null) {
			return false;
		}
		line.calling = true;
		line.send(CALL, ByteBuffer.allocate(4).putInt(1).array());
		return true;
	}

	/** The door station hangs up (a call, or a monitor session when monitor is true). */
	public boolean hangUp(String house, boolean monitor) throws IOException {
		Line line = line(house, monitor);
		if (line == null) {
			return false;
		}
		line.calling = false;
		line.monitor = false;
		line.send(REMOTE_HANG_UP, new byte[0]);
		return true;
	}

	/** The server closes the house's keep-alive line. */
	public boolean drop(String house) throws IOException {
		Line line = line(house, false);
		if (line == null) {
			return false;
		}
		line.socket.close();
		return true;
	}
}
