/*
 * A stand-in for the track service (SOAP GetPlayerLink at http://www.tracks.example/getlink.asmx),
 * which can't be had here. It reads a catalogue from a folder (catalogue.txt: name, mp3 file,
 * cover file and web link a line, tab-separated), gives each userid the catalogue's tracks in
 * turn, answers with that track's JSON in GetPlayerLinkResult, and serves the folder's files.
 * The app reaches it through the JVM's proxy settings: http.proxyHost=127.0.0.1, http.proxyPort=PORT.
 * Start: java stubs/TrackService.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackService {
	private final HttpServer server;
	private final Path folder;
	private final List<String[]> tracks = new ArrayList<>();
	private final Map<String, Integer> requests = new HashMap<>();

	public TrackService(int port, Path folder) throws IOException {
		this.folder = folder;
		for (String line : Files.readAllLines(folder.resolve("catalogue.txt"))) {
			if (!line.isBlank()) {
				tracks.add(line.split("\t"));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		if (path.endsWith("/getlink.asmx")) {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String userID = element(request, "userid");
			String action = exchange.getRequestHeaders().getFirst("SOAPAction");
			if ("http://tempuri.org/GetPlayerLink".equals(action) && "Android".equals(element(request, "pass")) && userID != null) {
				body = envelope("<GetPlayerLinkResponse xmlns=\"http://tempuri.org/\"><GetPlayerLinkResult>"
						+ json(next(userID), "http://" + exchange.getRequestHeaders().getFirst("Host") + "/")
						+ "</GetPlayerLinkResult></GetPlayerLinkResponse>");
			} else {
				status = 500;
				body = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>wrong SOAPAction, pass or userid</faultstring></s:Fault>");
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		} else {
			Path file = folder.resolve(path.substring(1)).normalize();
			if (file.startsWith(folder.normalize()) && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else {
				status = 404;
				body = new byte[0];
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// this user's first request gets the first track, the next one the second, round again after the last
	private synchronized String[] next(String userID) {
		int count = requests.merge(userID, 1, Integer::sum);
		String[] track = tracks.get((count - 1) % tracks.size());
		System.out.println("GetPlayerLink " + userID + ": " + track[0]);
		return track;
	}

	private static String json(String[] track, String base) {
		return "{\"name\":\"" + quote(track[0]) + "\",\"mp3\":\"" + quote(base + track[1])
				+ "\",\"image\":\"" + quote(base + track[2]) + "\",\"link\":\"" + quote(track[3]) + "\"}";
	}

	private static String quote(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String element(String xml, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static byte[] envelope(String content) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ content + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		TrackService service = new TrackService(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Track service stand-in on 127.0.0.1:" + service.getPort());
	}
}
