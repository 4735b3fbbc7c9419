// Stand-in for the music sources' servers (Baidu, ex.fm, Sogou, Xiami, Kuwo, mp3poisk, VK and the
// app's own API host), which cannot be reached here. Not the sources' code: written from the app's
// parsers and resolvers.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the music sources' servers, which cannot be reached here: the search pages and APIs
 * of Baidu, ex.fm, Sogou, Xiami, Kuwo, mp3poisk and VK, the app's own API host, their link pages
 * and the audio files. It searches its catalog (stubs/catalog.tsv) for the query and answers each
 * source in the format its parser reads. It listens on 127.0.0.1 port 80; stubs/hosts maps the
 * sources' names to this machine.
 */
public final class StandInServer {
	private static final String FILES = "http://files.music.test/audio/";
	/** Rows of one Xiami result page. */
	private static final int XIAMI_PAGE = 15;
	
	private static HttpServer server;
	private static int faultStatus;
	private static String faultBody;
	
	private static final class Song {
		String id, title, artist, album;
		int seconds;
		/** -1 when no file is held. */
		int size;
	}
	
	private final List<Song> catalog = new ArrayList<Song>();
	
	private StandInServer(File catalogFile) throws IOException {
		for (String line : Files.readAllLines(catalogFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split("\t");
			Song song = new Song();
			song.id = f[0];
			song.title = f[1];
			song.artist = f[2];
			song.album = f[3];
			song.seconds = Integer.parseInt(f[4]);
			song.size = f[5].equals("-") ? -1 : Integer.parseInt(f[5]);
			catalog.add(song);
		}
	}
	
	/**
	 * Starts the server once; a port already bound means it runs already.
	 */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		final StandInServer stand = new StandInServer(new File("stubs/catalog.tsv"));
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				stand.handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
		server.start();
	}
	
	/**
	 * Makes the next request, whatever it asks, answer with this status and body. For tests only.
	 */
	public static synchronized void failNext(int status, String body) {
		faultStatus = status;
		faultBody = body;
	}
	
	private static synchronized boolean takeFault(HttpExchange exchange) throws IOException {
		if (faultBody == null) {
			return false;
		}
		send(exchange, faultStatus, "text/html", faultBody);
		faultBody = null;
		return true;
	}
	
	private void handle(HttpExchange exchange) throws IOException, JSONException {
		if (takeFault(exchange)) {
			return;
		}
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
		// a link of a song that the catalog does not hold cannot be resolved
		String id = q.containsKey("songid") ? q.get("songid") : q.containsKey("id") ? q.get("id")
				: q.containsKey("rid") ? q.get("rid").replace("MUSIC_", "") : q.containsKey("magic") ? q.get("magic").split("\\.")[1] : null;
		if (id != null && byId(id) == null) {
			send(exchange, 404, "text/plain", "not found");
			return;
		}
		
		if (path.equals("/v1/restserver/ting") && "baidu.ting.search.common".equals(q.get("method"))) {
			JSONArray list = new JSONArray();
			for (Song s : find(q.get("query"))) {
				list.put(new JSONObject().put("song_id", s.id).put("title", s.title).put("author", s.artist)
						.put("album_title", s.album).put("file_duration", s.seconds));
			}
			sendJson(exchange, new JSONObject().put("song_list", list.length() == 0 ? JSONObject.NULL : list));
		} else if (path.equals("/v1/restserver/ting")) {
			JSONObject link = new JSONObject().put("file_bitrate", "128").put("file_link", FILES + id + ".mp3");
			sendJson(exchange, new JSONObject().put("songurl", new JSONObject().put("url", new JSONArray().put(link))));
		} else if (path.equals("/v2/nfwb.php")) {
			// magic is HASH.ID.mp3
			sendJson(exchange, new JSONObject().put("fwb", new JSONArray().put("direct"))
					.put("url", "http://tingapi.ting.baidu.com/v1/restserver/ting?method=baidu.ting.song.play&songid=" + id));
		} else if (path.startsWith("/api/v3/song/search/")) {
			JSONArray songs = new JSONArray();
			for (Song s : find(path.substring("/api/v3/song/search/".length()))) {
				songs.put(new JSONObject().put("artist", s.artist).put("title", s.title).put("url", "http://www.ex.fm/stream/" + s.id));
			}
			sendJson(exchange, new JSONObject().put("songs", songs));
		} else if (path.startsWith("/stream/") || path.startsWith("/download/")) {
			String target = path.substring(path.lastIndexOf('/') + 1).replace(".mp3", "");
			// mp3poisk's download link answers with a relative Location, on its own host
			exchange.getResponseHeaders().add("Location", (path.startsWith("/download/") ? "/audio/" : FILES) + target + ".mp3");
			exchange.sendResponseHeaders(302, -1);
		} else if (path.equals("/music.so")) {
			StringBuilder html = new StringBuilder("<html><body><table id=\"songlist\">");
			int n = 0;
			for (Song s : find(q.get("query"))) {
				html.append("<tr id=\"musicmc_").append(n).append("\"><td><input id=\"checkboxmc_").append(n)
						.append("\" t=\"").append(URLEncoder.encode(s.title, "GB2312")).append("\" s=\"")
						.append(URLEncoder.encode(s.artist, "GB2312")).append("\"></td><td><a href=\"#\" onclick=\"window.open('/down.so?id=")
						.append(s.id).append("')\">download</a></td></tr>");
				n++;
			}
			send(exchange, 200, "text/html", html.append("</table></body></html>").toString());
		} else if (path.equals("/down.so")) {
			send(exchange, 200, "text/html", "<html><body><a class=\"dlbtn\" href=\"" + FILES + id + ".mp3\">download</a></body></html>");
		} else if (path.startsWith("/search/song/page/")) {
			int page = Integer.parseInt(path.substring("/search/song/page/".length()));
			List<Song> found = find(q.get("key"));
			StringBuilder html = new StringBuilder("<html><body><table class=\"track_list\">");
			for (int i = (page - 1) * XIAMI_PAGE; i < Math.min(found.size(), page * XIAMI_PAGE); i++) {
				Song s = found.get(i);
				html.append("<tr><td class=\"song_name\"><a>").append(escape(s.title)).append("</a></td><td class=\"song_artist\"><a>")
						.append(escape(s.artist)).append("</a></td><td><a class=\"song_download\" onclick=\"download(").append(s.id)
						.append(")\">get</a></td></tr>");
			}
			send(exchange, 200, "text/html", html.append("</table></body></html>").toString());
		} else if (path.equals("/app/android/song")) {
			sendJson(exchange, new JSONObject().put("song", new JSONObject().put("song_location", FILES + id + ".mp3")));
		} else if (path.equals("/ws/NSearch")) {
			StringBuilder html = new StringBuilder("<html><body>");
			for (Song s : find(q.get("key"))) {
				html.append("<ul class=\"itemUl\"><li><input class=\"chPut\" value=\"").append(s.id).append("\"></li><li class=\"songName\"><a title=\"")
						.append(escape(s.title)).append("\">").append(escape(s.title)).append("</a></li><li class=\"songer\"><a title=\"")
						.append(escape(s.artist)).append("\">").append(escape(s.artist)).append("</a></li></ul>");
			}
			send(exchange, 200, "text/html", html.append("</body></html>").toString());
		} else if (path.equals("/webmusic/st/getMuiseByRid")) {
			send(exchange, 200, "text/xml", "<Song><mp3dl>files.music.test</mp3dl><mp3path>/audio/" + id + ".mp3</mp3path></Song>");
		} else if (path.equals("/ajax.index.php")) {
			JSONArray songs = new JSONArray();
			for (Song s : find(q.get("text"))) {
				songs.put(new JSONObject().put("title", s.title).put("name", s.artist).put("album", s.album)
						.put("href", "http://www.mp3poisk.net/download/" + s.id + ".mp3"));
			}
			send(exchange, 200, "application/json", songs.toString());
		} else if (path.equals("/v2/api.php")) {
			String query = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getString("query");
			sendJson(exchange, new JSONObject().put("url", "http://api.vk.com/method/audio.search?q=" + URLEncoder.encode(query, "UTF-8")));
		} else if (path.equals("/method/audio.search")) {
			List<Song> found = find(q.get("q"));
			JSONArray response = new JSONArray().put(found.size());
			for (int i = 0; i < found.size(); i++) {
				Song s = found.get(i);
				JSONObject audio = new JSONObject().put("artist", s.artist).put("title", s.title).put("duration", s.seconds).put("url", FILES + s.id + ".mp3");
				// entries come both wrapped in "audio" and plain
				response.put(i % 2 == 0 ? new JSONObject().put("audio", audio) : audio);
			}
			sendJson(exchange, new JSONObject().put("response", response));
		} else if (path.startsWith("/audio/")) {
			Song song = byId(path.substring("/audio/".length()).replace(".mp3", ""));
			if (song == null || song.size < 0) {
				send(exchange, 404, "text/plain", "not found");
				return;
			}
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, song.size);
			OutputStream out = exchange.getResponseBody();
			// Each audio file is answered with song.size zero bytes under the audio/mpeg type, so
			// unlike a real MP3 file the body holds no playable frames; the catalog's size column
			// sets only how many bytes are sent.
			byte[] chunk = new byte[4096];
			try {
				for (int sent = 0; sent < song.size; sent += chunk.length) {
					out.write(chunk, 0, Math.min(chunk.length, song.size - sent));
				}
			} catch (IOException e) {
				// the player only reads the headers and hangs up
			}
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}
	
	private List<Song> find(String query) {
		List<Song> found = new ArrayList<Song>();
		String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		for (Song s : catalog) {
			if (needle.length() > 0 && (s.title.toLowerCase(Locale.ROOT).contains(needle) || s.artist.toLowerCase(Locale.ROOT).contains(needle))) {
				found.add(s);
			}
		}
		return found;
	}
	
	private Song byId(String id) {
		for (Song s : catalog) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}
	
	private static Map<String, String> params(String rawQuery) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}
	
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
	
	private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
		send(exchange, 200, "application/json", json.toString());
	}
	
	/**
	 * Gzips the body when the request accepts it, as the sources' servers do.
	 */
	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accepted != null && accepted.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(bytes);
			}
			bytes = zipped.toByteArray();
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
