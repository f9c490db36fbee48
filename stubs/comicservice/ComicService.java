// Stand-in for the comic web service (www.comic-service.example and www.comics-service.example),
// which can't be had here. It listens on 127.0.0.1:80 (stubs/hosts points both names there) and
// computes every answer from comics.txt beside it; error reports are kept for reports().
package comicservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ComicService implements HttpHandler {
	private static final File DIR = new File("stubs/comicservice");
	private static final String IMAGES = "http://www.comics-service.example/images/";
	private static HttpServer server;
	private static final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

	private final List<String[]> comics = new ArrayList<String[]>();
	private final Map<String, List<String[]>> strips = new HashMap<String, List<String[]>>();
	private final Random random = new Random();

	/** Starts the service once for this class loader; later calls find it running. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			ComicService service = new ComicService();
			for (String line : Files.readAllLines(new File(DIR, "comics.txt").toPath())) {
				String[] f = line.split("\t", -1);
				if (f[0].equals("comic")) {
					service.comics.add(f);
					service.strips.put(f[1], new ArrayList<String[]>());
				} else if (f[0].equals("strip")) {
					service.strips.get(service.comics.get(service.comics.size() - 1)[1]).add(f);
				}
			}
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", service);
			server.start();
		}
	}

	/** Stops the service, so that connections are refused until the next start(). */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	/** The error reports received so far, each the form fields of one POST. */
	public static synchronized List<Map<String, String>> reports() {
		return new ArrayList<Map<String, String>>(reports);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = form(body);
		List<String[]> list = strips.get(p.get("comic"));
		String answer;
		if (path.equals("/service/getallcomics.php")) {
			answer = allComics();
		} else if (path.equals("/service/getcomic.php")) {
			answer = comic(list, p.get("index"));
		} else if (path.equals("/service/getlatestidx.php") && list != null) {
			String[] s = list.get(list.size() - 1);
			answer = "<latestIndex>" + s[1] + "</latestIndex><ordr>" + (list.size() - 1) + "</ordr><title>" + s[2] + "</title>";
		} else if (path.equals("/service/getrandomidx.php") && list != null) {
			answer = "<randomIndex>" + list.get(random.nextInt(list.size()))[1] + "</randomIndex>";
		} else if (path.equals("/service/getindices.php") && list != null) {
			answer = indices(list, p);
		} else if (path.equals("/errorreport.php")) {
			synchronized (ComicService.class) {
				reports.add(p);
			}
			answer = "OK";
		} else {
			String name = path.startsWith("/service/icons/") ? "icons/" + path.substring(15)
					: path.startsWith("/images/") ? "images/" + path.substring(8) : null;
			File file = name == null ? null : new File(DIR, name);
			boolean found = file != null && file.isFile();
			send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
			return;
		}
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private String allComics() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<comics>\n");
		String[] tags = { "name", "savePrefix", "website", "artist", "updated", "genre", "description", "keywords" };
		for (String[] c : comics) {
			sb.append("<comic>");
			for (int i = 0; i < tags.length; i++) {
				sb.append('<').append(tags[i]).append('>').append(xml(c[i + 1])).append("</").append(tags[i]).append('>');
			}
			sb.append("<firstIndex>").append(xml(strips.get(c[1]).get(0)[1])).append("</firstIndex>");
			sb.append("<urlPattern>").append(xml(c[3])).append("?id=${currentIdx}</urlPattern>");
			sb.append("<isAdult>").append(c[9]).append("</isAdult></comic>\n");
		}
		return sb.append("</comics>\n").toString();
	}

	private String comic(List<String[]> list, String index) {
		int i = find(list, index);
		if (i < 0) {
			return "<img>null</img>";
		}
		String[] s = list.get(i);
		return "<img>" + IMAGES + s[3] + "</img>\n<title>" + s[2] + "</title>\n<extra>" + s[4] + "</extra>\n<ordr>" + i
				+ "</ordr>\n<prev>" + (i > 0 ? list.get(i - 1)[1] : "-1") + "</prev>\n<next>"
				+ (i < list.size() - 1 ? list.get(i + 1)[1] : "null") + "</next>\n";
	}

	private String indices(List<String[]> list, Map<String, String> p) {
		int pageSize = Integer.parseInt(p.get("pageSize"));
		int maxPage = (list.size() + pageSize - 1) / pageSize;
		int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : Math.max(find(list, p.get("index")), 0) / pageSize + 1;
		page = Math.min(Math.max(page, 1), maxPage);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<indices hasPrev=\"" + (page > 1)
				+ "\" hasNext=\"" + (page < maxPage) + "\" page=\"" + page + "\" maxPage=\"" + maxPage + "\">\n");
		for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, list.size()); i++) {
			sb.append("<item><idx>").append(xml(list.get(i)[1])).append("</idx><title>").append(xml(list.get(i)[2]))
					.append("</title><ordr>").append(i).append("</ordr></item>\n");
		}
		return sb.append("</indices>\n").toString();
	}

	private static int find(List<String[]> list, String index) {
		for (int i = 0; list != null && i < list.size(); i++) {
			if (list.get(i)[1].equals(index)) {
				return i;
			}
		}
		return -1;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
