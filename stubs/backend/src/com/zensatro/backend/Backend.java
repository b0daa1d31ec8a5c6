/*
 * Backend stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1
 * that keeps its state in memory (Store) and answers every call of ZensaTroClient under /api/v1/,
 * the asset files and the billing stand-in's pages (see the project README). Tests call
 * ensureRunning(); control requests only tests use: POST /control/reset,
 * POST /control/invoices/{id}/paid and POST /control/application/alternate_scheduling.
 */
package com.zensatro.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

public class Backend extends NanoHTTPD {
	private static final ThreadLocal<Socket> SOCKET = new ThreadLocal<Socket>();

	private final Store store = new Store();
	private final Gson gson = new Gson();

	public Backend(int port) {
		super("127.0.0.1", port);
	}

	/** The port in the system property backend.port, 8765 without it. */
	public static int port() {
		return Integer.getInteger("backend.port", 8765);
	}

	/**
	 * Starts the server on port() unless a server already answers there (tests in other sandboxes
	 * and class loaders share one server).
	 */
	public static synchronized void ensureRunning() {
		int port = port();
		if (answers(port)) return;
		try {
			new Backend(port).start(SOCKET_READ_TIMEOUT, true);
		} catch (IOException e) {
			if (!answers(port)) throw new IllegalStateException("backend stand-in cannot start on port " + port, e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : port();
		new Backend(port).start(SOCKET_READ_TIMEOUT, false);
		System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/ (API under /api/v1/)");
	}

	/** Control request of tests: back to the seed state. */
	public static void reset() {
		control("reset");
	}

	/** Control request of tests: the billing stand-in answers this invoice paid from now on. */
	public static void setPaid(int invoiceId) {
		control("invoices/" + invoiceId + "/paid");
	}

	/** Control request of tests: the application uses alternate appointment scheduling (until reset). */
	public static void useAlternateScheduling() {
		control("application/alternate_scheduling");
	}

	private static void control(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/control/" + path).openConnection();
			c.setRequestMethod("POST");
			int status = c.getResponseCode();
			c.disconnect();
			if (status != 200) throw new IllegalStateException("control/" + path + " answered " + status);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	// The app's HTTP client asks "Expect: 100-continue" before a body; NanoHTTPD never answers
	// that, so the client would wait seconds on every POST and PUT. serve() answers it.
	@Override
	protected ClientHandler createClientHandler(final Socket socket, InputStream in) {
		return new ClientHandler(in, socket) {
			@Override
			public void run() {
				SOCKET.set(socket);
				super.run();
			}
		};
	}

	/**
	 * Responses are never gzipped here, whereas NanoHTTPD by default gzips text and JSON responses
	 * whenever the request's Accept-Encoding allows gzip.
	 */
	@Override
	protected boolean useGzipWhenAccepted(Response r) {
		return false;
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			Map<String, String> headers = session.getHeaders();
			if ("100-continue".equalsIgnoreCase(headers.get("expect")) && SOCKET.get() != null) {
				OutputStream out = SOCKET.get().getOutputStream();
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("US-ASCII"));
				out.flush();
			}
			Map<String, String> temp = new TreeMap<String, String>();
			Method method = session.getMethod();
			if (method == Method.POST || method == Method.PUT) session.parseBody(temp);
			Map<String, String> p = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
				if (!e.getValue().isEmpty()) p.put(e.getKey(), e.getValue().get(0));
			}
			List<Store.Upload> uploads = new ArrayList<Store.Upload>();
			for (Map.Entry<String, String> e : temp.entrySet()) {
				// NanoHTTPD keeps an empty part in no file: its path is ""
				byte[] bytes = e.getValue().isEmpty() ? new byte[0] : readAll(new FileInputStream(new File(e.getValue())));
				if (method == Method.PUT && e.getKey().equals("content")) {
					for (Map.Entry<String, List<String>> f : decodeParameters(new String(bytes, "UTF-8")).entrySet()) {
						p.put(f.getKey(), f.getValue().isEmpty() ? null : f.getValue().get(0));
					}
				} else {
					// a part with a content type but no file name is a text field (the client's
					// StringBody); a repeated file field (photo_attachments[]) comes as name, name1, ...
					List<String> names = session.getParameters().get(e.getKey());
					String name = names == null || names.isEmpty() ? null : names.get(0);
					if (name == null) p.put(e.getKey(), new String(bytes, "UTF-8"));
					else uploads.add(new Store.Upload(e.getKey().replaceFirst("\\d+$", ""), name, bytes));
				}
			}
			String host = headers.get("host");
			String base = "http://" + (host == null ? "127.0.0.1:" + getListeningPort() : host) + "/";
			synchronized (store) {
				return route(new Route(method.name(), session.getUri().substring(1)), p, uploads, base);
			}
		} catch (Store.Failure e) {
			return text(e.status, e.getMessage());
		} catch (Exception e) {
			return text(500, e.toString());
		}
	}

	private static class Route {
		final String request;
		Matcher m;

		Route(String method, String path) {
			request = method + " " + path;
		}

		boolean is(String pattern) {
			m = Pattern.compile(pattern).matcher(request);
			return m.matches();
		}

		int n(int group) {
			return Integer.parseInt(m.group(group));
		}
	}

	private Response route(Route r, Map<String, String> p, List<Store.Upload> uploads, String base) {
		Store s = store;
		String b = "api/v1/businesses/(\\d+)/";
		if (r.is("GET api/v1/applications/(\\d+)\\.json")) return ok(s.application(r.n(1), base));
		if (r.is("PUT api/v1/applications/(\\d+)\\.json")) return ok(s.updateApplication(r.n(1), p, base));
		if (r.is("POST api/v1/authenticate\\.json")) return ok(s.authenticate(p));
		if (r.is("POST api/v1/customers\\.json")) return created(s.createAccount(p));
		if (r.is("PUT api/v1/customers/(\\d+)\\.json")) return ok(s.updateContact(r.n(1), p));
		if (r.is("PUT api/v1/businesses/(\\d+)\\.json")) return ok(s.updateBusiness(r.n(1), p));
		if (r.is("PUT " + b + "update-hours\\.json")) return ok(s.updateHours(r.n(1), p));
		if (r.is("GET " + b + "customers\\.json")) return ok(s.customers(r.n(1)));
		if (r.is("GET " + b + "appointments/month/(\\d+)/(\\d+)\\.json")) return ok(s.monthAppointments(r.n(1), r.n(2), r.n(3)));
		if (r.is("GET " + b + "customers/(-?\\d+)/appointments\\.json")) return ok(s.customerAppointments(r.n(1), r.n(2)));
		if (r.is("GET " + b + "appointments/available_times\\.json")) return ok(s.availableTimes(r.n(1), p));
		if (r.is("POST " + b + "appointments/request\\.json")) return created(s.requestAppointment(r.n(1), p));
		if (r.is("POST " + b + "appointments\\.json")) return created(s.createAppointment(r.n(1), p));
		if (r.is("PUT " + b + "appointments/(\\d+)\\.json")) return ok(s.updateAppointment(r.n(1), r.n(2), p));
		if (r.is("DELETE " + b + "appointments/(\\d+)\\.json")) return ok(s.deleteAppointment(r.n(1), r.n(2)));
		if (r.is("POST api/v1/messages\\.json")) return created(s.sendMessage(p, uploads));
		if (r.is("DELETE api/v1/messages/(\\d+)\\.json")) return ok(s.deleteMessage(r.n(1)));
		if (r.is("PUT api/v1/messages/(\\d+)/update_read\\.json")) return ok(s.markRead(r.n(1), p));
		if (r.is("GET " + b + "messages\\.json")) return ok(s.messagesTo("to_business_id", r.n(1), r.n(1)));
		if (r.is("GET " + b + "customers/(-?\\d+)/messages\\.json")) return ok(s.messagesTo("to_customer_id", r.n(2), r.n(1)));
		if (r.is("GET " + b + "invoices\\.json")) return ok(s.invoices(r.n(1), null));
		if (r.is("POST " + b + "invoices\\.json")) return created(s.createInvoice(r.n(1), p));
		if (r.is("GET " + b + "customers/(-?\\d+)/invoices\\.json")) return ok(s.invoices(r.n(1), r.n(2)));
		if (r.is("GET " + b + "invoices/(\\d+)/start_express_checkout\\.json")) return ok(s.startCheckout(r.n(1), r.n(2), base));
		if (r.is("GET " + b + "invoices/(\\d+)/complete_express_checkout\\.json")) return ok(s.completeCheckout(r.n(1), r.n(2)));
		if (r.is("GET " + b + "specials\\.json")) return ok(s.specials(r.n(1)));
		if (r.is("GET " + b + "specials/current\\.json")) return ok(s.currentSpecial(r.n(1)));
		if (r.is("GET " + b + "specials/(\\d+)\\.json")) return ok(s.special(r.n(1), r.n(2)));
		if (r.is("GET " + b + "specials/(\\d+)/qrcode\\.png")) {
			int customer = Integer.parseInt(p.containsKey("customer_id") ? p.get("customer_id").trim() : "-1");
			return bytes("image/png", Pictures.qr(s.couponUrl(r.n(1), r.n(2), customer, base)));
		}
		if (r.is("GET " + b + "specials/(\\d+)/coupons/(-?\\d+)\\.json")) return ok(s.coupon(r.n(1), r.n(2), r.n(3)));
		if (r.is("POST control/reset")) {
			s.reset();
			return text(200, "reset");
		}
		if (r.is("POST control/application/alternate_scheduling")) {
			s.application.addProperty("use_alternate_appointment_scheduling", true);
			return text(200, "alternate scheduling on");
		}
		if (r.is("POST control/invoices/(\\d+)/paid")) {
			s.setPaid(r.n(1));
			return text(200, "invoice " + r.n(1) + " will be paid");
		}
		if (r.is("GET billing/(pay|done|cancelled)/([\\w-]+)")) return html(s.billingPage(r.m.group(1), r.m.group(2)));
		if (r.is("GET videos/(\\w+)\\.html")) return html(s.videoPage(r.m.group(1)));
		if (r.is("GET maps/staticmap\\.png")) {
			String[] center = (p.containsKey("center") ? p.get("center") : "").split(",");
			try {
				return bytes("image/png", Pictures.map(Double.parseDouble(center[0]), Double.parseDouble(center[1])));
			} catch (RuntimeException e) {
				throw new Store.Failure(400, "center=LATITUDE,LONGITUDE expected");
			}
		}
		if (r.is("GET (.+)") && s.files.containsKey(r.m.group(1))) {
			String type = URLConnection.guessContentTypeFromName(r.m.group(1));
			return bytes(type == null ? "application/octet-stream" : type, s.files.get(r.m.group(1)));
		}
		throw new Store.Failure(404, "Not found: " + r.request);
	}

	private Response ok(JsonElement answer) {
		return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(answer));
	}

	private Response created(JsonElement answer) {
		return newFixedLengthResponse(Response.Status.CREATED, "application/json", gson.toJson(answer));
	}

	private static Response html(String page) {
		return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", page);
	}

	private static Response bytes(String type, byte[] bytes) {
		return newFixedLengthResponse(Response.Status.OK, type, new ByteArrayInputStream(bytes), bytes.length);
	}

	private static Response text(final int status, String text) {
		Response.IStatus known = Response.Status.lookup(status);
		Response.IStatus code = known != null ? known : new Response.IStatus() {
			public String getDescription() {
				return status + " " + (status == 422 ? "Unprocessable Entity" : "Error");
			}

			public int getRequestStatus() {
				return status;
			}
		};
		return newFixedLengthResponse(code, "text/plain; charset=utf-8", text);
	}
}
