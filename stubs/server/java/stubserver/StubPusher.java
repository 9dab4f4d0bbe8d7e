/*
 * Stand-in for the live-update service (Pusher), started by StubServer for the tests and the README's
 * start. It is not the real service: it speaks the server side of the Pusher protocol as
 * pusher-java-client 2.4.4 uses it, over Java-WebSocket. A new connection gets its socket id; a
 * private channel is subscribed when its auth is the signature StubServer's user.pusher.auth gave for
 * that socket and channel; unsubscribe and ping are answered; StubServer's events go to the sockets
 * subscribed to their channel. Any app key is accepted. It listens on 127.0.0.1 on a free port.
 */
package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class StubPusher extends WebSocketServer {

	private final SecureRandom random = new SecureRandom();
	private final byte[] secret = new byte[32];
	private final CountDownLatch started = new CountDownLatch(1);
	// socket -> the channels it subscribed to
	private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();

	StubPusher() throws IOException {
		super(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		random.nextBytes(secret);
		start();
		try {
			started.await();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** The auth of a private channel for one socket: "key:HMAC-SHA256(socketId:channel)" in hex. */
	String sign(String socketId, String channel) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			StringBuilder auth = new StringBuilder("stub:");
			for (byte b : mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8))) auth.append(String.format("%02x", b));
			return auth.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether some socket is subscribed to channel. */
	boolean subscribed(String channel) {
		for (Set<String> channels : subscriptions.values()) {
			if (channels.contains(channel)) return true;
		}
		return false;
	}

	/** Sends event with data to every socket subscribed to channel. */
	void publish(String channel, String event, JSONObject data) {
		for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
			if (e.getValue().contains(channel)) send(e.getKey(), event, channel, data);
		}
	}

	/** A protocol message; its data goes as a JSON string, as the service sends it. A socket closing meanwhile misses it. */
	private static void send(WebSocket socket, String event, String channel, JSONObject data) {
		try {
			socket.send(new JSONObject().put("event", event).putOpt("channel", channel).put("data", data.toString()).toString());
		} catch (JSONException | WebsocketNotConnectedException ignore) {
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket socket, ClientHandshake handshake) {
		String socketId = random.nextInt(1000000) + "." + random.nextInt(1000000);
		socket.setAttachment(socketId);
		subscriptions.put(socket, ConcurrentHashMap.newKeySet());
		try {
			send(socket, "pusher:connection_established", null, new JSONObject().put("socket_id", socketId).put("activity_timeout", 120));
		} catch (JSONException ignore) {
		}
	}

	@Override
	public void onMessage(WebSocket socket, String message) {
		try {
			JSONObject in = new JSONObject(message);
			JSONObject data = in.optJSONObject("data");
			String channel = (data != null)? data.optString("channel") : "";
			switch (in.optString("event")) {
				case "pusher:ping":
					send(socket, "pusher:pong", null, new JSONObject());
					break;
				case "pusher:subscribe":
					// Only private channels are served; their auth must be this socket's signature.
					if (channel.startsWith("private-") && sign(socket.getAttachment(), channel).equals(data.optString("auth"))) {
						subscriptions.get(socket).add(channel);
						send(socket, "pusher_internal:subscription_succeeded", channel, new JSONObject());
					} else {
						send(socket, "pusher:error", null, new JSONObject().put("message", "Invalid signature for " + channel));
					}
					break;
				case "pusher:unsubscribe":
					subscriptions.get(socket).remove(channel);
					break;
			}
		} catch (JSONException ignore) {
		}
	}

	@Override
	public void onClose(WebSocket socket, int code, String reason, boolean remote) {
		subscriptions.remove(socket);
	}

	@Override
	public void onError(WebSocket socket, Exception e) {
		e.printStackTrace();
	}
}
