// Stand-in for the app's SOAP server (Data.asmx), which cannot be had: a small SOAP 1.1 server over
// com.sun.net.httpserver that answers every method the app sends (see Methods), computing its
// replies from seed.json and from the requests. Tests start it in-process; main() runs it alone.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The stand-in server. {@link #start(int)} runs one on a port (0 = a free one); {@link #startForTests()}
 * runs one per class loader and points the app at it (system properties ws.url and ws.check).
 */
public final class StandInServer {
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	static final String SERVICE_NS = "http://api.example/Data.asmx";

	private static StandInServer forTests;

	private final HttpServer http;
	private final ExecutorService pool;
	private State state = State.loadSeed();
	private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
	private boolean log;

	private StandInServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on the port (0 = a free port), with the seed data loaded. */
	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	/**
	 * The one server of this class loader, started on a free port at the first call. Sets the
	 * system properties ws.url (its url()) and ws.check ("localhost:port", the app's reachability
	 * check). Call reset() to start a test from the seed.
	 */
	public static synchronized StandInServer startForTests() {
		if (forTests == null) {
			try {
				forTests = start(0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			System.setProperty("ws.url", forTests.url());
			System.setProperty("ws.check", "localhost:" + forTests.port());
		}
		return forTests;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://localhost:port/Data.asmx" */
	public String url() {
		return "http://localhost:" + port() + "/Data.asmx";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Reloads the seed and forgets the requests seen so far. */
	public synchronized void reset() {
		state = State.loadSeed();
		lastRequests.clear();
	}

	/** The stored data; read it between calls (the server changes it while holding this object's lock). */
	public synchronized State state() {
		return state;
	}

	/** The parameters (by local name; null for i:null) of the last request of a method, or null. */
	public synchronized Map<String, String> lastRequest(String method) {
		Map<String, String> p = lastRequests.get(method);
		return p == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(p));
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.log = true;
		System.out.println("Stand-in SOAP server: " + s.url());
		System.out.println("Reachability check (ws.check): localhost:" + s.port());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			if (path.equals("/portal") && ex.getRequestMethod().equals("GET")) {
				portal(ex);
			} else if (path.equalsIgnoreCase("/Data.asmx") && ex.getRequestMethod().equals("POST") && body.length > 0) {
				soap(ex, body);
			} else if (path.equalsIgnoreCase("/Data.asmx")) {
				// Anything else at the service URL (e.g. the transport's status probe) is answered at once.
				send(ex, 200, "text/plain; charset=utf-8", "Stand-in SOAP 1.1 service: POST an envelope here.");
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "Not found");
			}
		} finally {
			ex.close();
		}
	}

	private void soap(HttpExchange ex, byte[] body) throws IOException {
		Element call;
		try {
			call = firstBodyElement(body);
		} catch (SAXException | ParserConfigurationException | IllegalArgumentException e) {
			send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "Bad SOAP request: " + e.getMessage()));
			return;
		}
		String method = call.getLocalName();
		String ns = call.getNamespaceURI() == null ? SERVICE_NS : call.getNamespaceURI();
		Map<String, String> params = new LinkedHashMap<>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) n;
			String nil = e.getAttributeNS(XSI_NS, "null");
			if (nil.isEmpty())
				nil = e.getAttributeNS(XSI_NS, "nil");
			params.put(e.getLocalName(), nil.equals("true") ? null : e.getTextContent());
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host == null || host.isEmpty() ? "localhost:" + port() : host);

		Methods.Reply reply;
		try {
			reply = call(method, params, base);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/xml; charset=utf-8", fault("soap:Server", method + " failed: " + e));
			return;
		}
		if (reply == null) {
			send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "Unknown method " + method));
			return;
		}
		String xml = envelope(method, ns, reply);
		if (log)
			System.out.println(method + " " + params + "\n  -> " + (reply.text != null ? reply.text : xml));
		send(ex, 200, "text/xml; charset=utf-8", xml);
	}

	/** Runs one method under the lock. */
	private synchronized Methods.Reply call(String method, Map<String, String> params, String base) {
		Methods.Reply reply = new Methods(state, params, base).call(method);
		lastRequests.put(method, params);
		return reply;
	}

	private static Element firstBodyElement(byte[] body) throws SAXException, ParserConfigurationException, IOException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder b = f.newDocumentBuilder();
		// Errors become the exception (and a Fault), not lines on stderr.
		b.setErrorHandler(new DefaultHandler() {
			@Override
			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		Document doc = b.parse(new ByteArrayInputStream(body));
		Element env = doc.getDocumentElement();
		if (!"Envelope".equals(env.getLocalName()))
			throw new IllegalArgumentException("no Envelope");
		Element bodyEl = child(env, "Body");
		Element call = bodyEl == null ? null : child(bodyEl, null);
		if (call == null)
			throw new IllegalArgumentException("no method element in the Body");
		return call;
	}

	/** The first child element with this local name (any name when null). */
	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	/** <M>Response holding one <M>Result (text, or records read by position). */
	static String envelope(String method, String ns, Methods.Reply reply) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"").append(SOAP_NS).append("\"><soap:Body>")
				.append('<').append(method).append("Response xmlns=\"").append(escape(ns).replace("\"", "&quot;")).append("\">");
		if (reply.text != null && !reply.text.isEmpty()) {
			sb.append('<').append(method).append("Result>").append(escape(reply.text))
					.append("</").append(method).append("Result>");
		} else if (reply.records != null) {
			sb.append('<').append(method).append("Result>");
			for (Map<String, String> r : reply.records) {
				sb.append('<').append(reply.recordName).append('>');
				for (Map.Entry<String, String> e : r.entrySet())
					sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
							.append("</").append(e.getKey()).append('>');
				sb.append("</").append(reply.recordName).append('>');
			}
			sb.append("</").append(method).append("Result>");
		}
		// else: no Result, which the client reads as null (never an empty Result)
		return sb.append("</").append(method).append("Response></soap:Body></soap:Envelope>").toString();
	}

	static String fault(String code, String text) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
				+ "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(text)
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	/** &, <, > as entities, CR as a reference; other control characters (not allowed in XML) dropped. */
	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\r': sb.append("&#13;"); break;
				default:
					if (c >= 0x20 || c == '\n' || c == '\t')
						sb.append(c);
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- driver portal page

	/** GET /portal?company=..&driver=..&token=..: the driver's score page (token from the portal URL). */
	private void portal(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		String page;
		int status = 200;
		synchronized (this) {
			State.Company c = state.company(Methods.num(q.get("company")));
			State.Worker w = c == null ? null : c.workerById(Methods.num(q.get("driver")));
			if (w == null || !Methods.portalToken(c, w).equals(q.get("token"))) {
				status = 403;
				page = "<h1>Driver portal</h1><p>This link is not valid.</p>";
			} else {
				int jobs = 0, done = 0, fuel = 0;
				for (State.Message m : c.messages)
					if (m.driverID == w.driverID && "W".equals(m.msgType) && !m.deleted) {
						jobs++;
						if ("Completed".equalsIgnoreCase(m.jobStatus) || m.jobStatus.equalsIgnoreCase(Methods.nz(c.liveRouteCompletedStatus)))
							done++;
					}
				for (State.FuelLog l : c.fuelLogs)
					if (l.driverID == w.driverID)
						fuel++;
				State.Vehicle v = c.vehicleOf(w);
				page = "<h1>Driver portal</h1><h2>" + escape(w.displayName) + "</h2><p>" + escape(Methods.nz(c.name)) + "</p><ul>"
						+ "<li>Status: " + escape(w.currentStatus == null ? "(not set)" : w.currentStatus) + "</li>"
						+ "<li>Vehicle: " + escape(v == null ? "(not set)" : v.name) + "</li>"
						+ "<li>Jobs completed: " + done + " of " + jobs + "</li>"
						+ "<li>Fuel purchases logged: " + fuel + "</li></ul>";
			}
		}
		send(ex, status, "text/html; charset=utf-8",
				"<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Driver portal</title></head><body>" + page + "</body></html>");
	}

	// ---------------------------------------------------------------- I/O

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}
}
