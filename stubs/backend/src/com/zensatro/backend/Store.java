/*
 * Part of the backend stand-in for the app's server (see Backend): its state, loaded from
 * backend/seed.json, and every answer, computed from that state and the request. JSON field
 * names are those of the app's data classes (com.zensatro.data); times are Rails strings in UTC.
 */
package com.zensatro.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

class Store {
	/** A request that cannot be answered: its status and the error text sent as the body. */
	static class Failure extends RuntimeException {
		final int status;

		Failure(int status, String text) {
			super(text);
			this.status = status;
		}
	}

	/** A file sent in a multipart form field. */
	static class Upload {
		final String field, filename;
		final byte[] bytes;

		Upload(String field, String filename, byte[] bytes) {
			this.field = field;
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	static final int SLOT_MINUTES = 30, DEFAULT_MINUTES = 60;
	static final String EMAIL = "[^@\\s]+@[^@\\s]+";
	static final Gson GSON = new Gson();

	JsonObject application;
	JsonArray accounts, appointments, invoices, messages, specials, requests;
	/** Served files by relative path: the seed's placeholder images and every upload. */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Started express checkouts: token -> invoice id. */
	final Map<String, Integer> checkouts = new HashMap<String, Integer>();
	/** Invoices that a test's control request has set to be paid by the billing stand-in. */
	final Set<Integer> paidByTest = new HashSet<Integer>();

	Store() {
		reset();
	}

	void reset() {
		JsonObject seed;
		try {
			String text = new String(Backend.readAll(Store.class.getResourceAsStream("/backend/seed.json")), "UTF-8");
			seed = JsonParser.parseString(text.replace("{this_month}", format("yyyy-MM", new Date()))).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("cannot read /backend/seed.json", e);
		}
		application = seed.getAsJsonObject("application");
		accounts = seed.getAsJsonArray("accounts");
		appointments = seed.getAsJsonArray("appointments");
		invoices = seed.getAsJsonArray("invoices");
		messages = seed.getAsJsonArray("messages");
		specials = seed.getAsJsonArray("specials");
		requests = new JsonArray();
		files.clear();
		checkouts.clear();
		paidByTest.clear();
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("placeholders").entrySet()) {
			JsonArray a = e.getValue().getAsJsonArray();
			files.put(e.getKey(), Pictures.solid(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsString()));
		}
	}

	// ---- application, accounts, business

	JsonObject application(int id, String base) {
		if (id != num(application, "id")) throw new Failure(404, "No such application");
		JsonObject copy = application.deepCopy();
		JsonObject business = copy.getAsJsonObject("business");
		for (String key : new String[] { "youtube_video_thumbnail_url", "youtube_video_url" }) {
			String url = str(business, key);
			if (url != null && !url.contains("://")) business.addProperty(key, base + url);
		}
		return copy;
	}

	JsonObject updateApplication(int id, Map<String, String> p, String base) {
		application(id, base);
		for (String key : p.keySet()) {
			if (key.matches("application\\[\\w+_image_url_[12]x\\]")) application.addProperty(key.substring(12, key.length() - 1), p.get(key));
		}
		application.addProperty("updated_at", now());
		return application(id, base);
	}

	JsonObject authenticate(Map<String, String> p) {
		int business = number(p, "business_id");
		return all(accounts).filter(a -> num(a, "business_id") == business && email(a).equalsIgnoreCase(text(p, "email"))
				&& str(a, "password").equals(p.get("password"))).findFirst().map(Store::accountJson)
				.orElseThrow(() -> new Failure(401, "Invalid email or password."));
	}

	JsonObject createAccount(Map<String, String> p) {
		int business = number(p, "business_id");
		business(business);
		String email = text(p, "customer[email]"), password = text(p, "customer[password]");
		if (!email.matches(EMAIL)) throw invalid("Email is invalid");
		if (byEmail(email) != null) throw invalid("Email has already been taken");
		if (password.length() == 0) throw invalid("Password can't be blank");
		if (!password.equals(text(p, "customer[password_confirmation]"))) throw invalid("Password confirmation doesn't match Password");
		JsonObject a = obj("account_type", "client", "business_id", business, "password", password,
				"user", obj("id", nextId(accounts), "email", email), "contact_info", obj());
		accounts.add(a);
		return accountJson(a);
	}

	JsonObject updateContact(int id, Map<String, String> p) {
		JsonObject a = account(id);
		if (a == null) throw new Failure(404, "No such customer");
		copy(p, "customer", a.getAsJsonObject("contact_info"), "first_name", "last_name", "address", "city", "state", "zip", "phone");
		return accountJson(a);
	}

	JsonObject updateBusiness(int id, Map<String, String> p) {
		JsonObject b = business(id);
		copy(p, "business", b, "name", "street", "city", "state", "zip", "phone", "fax", "mobile_number", "description",
				"facebook_username", "twitter_username", "website_url");
		b.addProperty("updated_at", now());
		return b.deepCopy();
	}

	JsonObject updateHours(int id, Map<String, String> p) {
		JsonArray hours = business(id).getAsJsonArray("hours");
		int day = number(p, "weekday[day_of_week]");
		if (day < 0 || day >= hours.size()) throw invalid("No such day of the week");
		JsonObject update = hours.get(day).getAsJsonObject().deepCopy();
		update.addProperty("open", "true".equals(p.get("weekday[open]")));
		copy(p, "weekday", update, "open_time", "close_time");
		for (String key : new String[] { "open_time", "close_time" }) {
			if (!str(update, key).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")) throw invalid("Invalid time: " + str(update, key));
		}
		if (update.get("open").getAsBoolean() && clock(update, "open_time") >= clock(update, "close_time")) {
			throw invalid("Closing time must be after opening time");
		}
		hours.set(day, update);
		return update.deepCopy();
	}

	JsonArray customers(int id) {
		business(id);
		return array(clients(id).map(Store::accountJson));
	}

	// ---- appointments

	JsonArray monthAppointments(int id, int year, int month) {
		business(id);
		String prefix = String.format(Locale.US, "%04d-%02d-", year, month);
		return appointmentsJson(all(appointments).filter(a -> num(a, "business_id") == id && str(a, "start_time").startsWith(prefix)));
	}

	JsonArray customerAppointments(int id, int customer) {
		business(id);
		return appointmentsJson(all(appointments).filter(a -> num(a, "business_id") == id && num(a, "customer_id") == customer));
	}

	/** Free start times on the day (yyyy-M-d) within the business hours, every SLOT_MINUTES. */
	JsonArray availableTimes(int id, Map<String, String> q) {
		JsonObject b = business(id);
		int minutes = minutes(service(b, number(q, "service_id")));
		Date day = parse("yyyy-M-d", text(q, "date"));
		JsonObject hours = hoursOn(b, day);
		JsonArray times = new JsonArray();
		for (int t = clock(hours, "open_time"); t + minutes <= clock(hours, "close_time"); t += SLOT_MINUTES) {
			Date start = new Date(day.getTime() + t * 60000L);
			if (bookable(b, start, minutes, -1)) times.add(rails(start));
		}
		return times;
	}

	JsonObject createAppointment(int id, Map<String, String> p) {
		JsonObject a = obj("id", nextId(appointments), "business_id", id, "created_at", now());
		fillAppointment(business(id), a, p);
		appointments.add(a);
		return appointmentJson(a);
	}

	JsonObject updateAppointment(int id, int appointmentId, Map<String, String> p) {
		JsonObject a = appointment(id, appointmentId);
		fillAppointment(business(id), a, p);
		return appointmentJson(a);
	}

	JsonObject deleteAppointment(int id, int appointmentId) {
		JsonObject a = appointment(id, appointmentId);
		appointments.remove(a);
		return appointmentJson(a);
	}

	JsonObject requestAppointment(int id, Map<String, String> p) {
		JsonObject b = business(id);
		int customer = number(p, "appointment_request[customer_id]");
		if (account(customer) == null) throw invalid("Unknown customer");
		String type = text(p, "appointment_request[type]");
		if (!type.matches("urgent|flexible|specific")) throw invalid("Unknown request type: " + type);
		String date = type.equals("specific") ? rails(parseTime(text(p, "appointment_request[date]"))) : null;
		String list = p.containsKey("appointment_request[services]") ? text(p, "appointment_request[services]") : text(p, "appointment[service_id]");
		JsonArray services = new JsonArray();
		for (String service : list.split(",")) {
			if (service.trim().length() > 0) services.add(service(b, toInt(service.trim(), "services")));
		}
		JsonObject r = obj("id", nextId(requests), "business_id", id, "customer_id", customer, "type", type, "date", date,
				"services", services, "service_details", p.get("appointment_request[service_details]"), "created_at", now());
		requests.add(r);
		return r.deepCopy();
	}

	private void fillAppointment(JsonObject b, JsonObject a, Map<String, String> p) {
		JsonObject service = service(b, number(p, "appointment[service_id]"));
		int customer = number(p, "appointment[customer_id]");
		if (account(customer) == null) throw invalid("Unknown customer");
		Date start = parseTime(text(p, "appointment[date]"));
		if (!bookable(b, start, minutes(service), a.has("start_time") ? num(a, "id") : -1)) throw invalid("That time is not available");
		if (p.containsKey("customer_reminder[date]")) a.addProperty("reminder_at", rails(parseTime(text(p, "customer_reminder[date]"))));
		a.addProperty("service_id", num(service, "id"));
		a.addProperty("customer_id", customer);
		a.addProperty("start_time", rails(start));
		a.addProperty("updated_at", now());
	}

	/** Inside the day's open hours and overlapping no other appointment of the business. */
	private boolean bookable(JsonObject b, Date start, int minutes, int exclude) {
		JsonObject hours = hoursOn(b, start);
		Calendar c = calendar(start);
		int from = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		if (!hours.get("open").getAsBoolean() || from < clock(hours, "open_time") || from + minutes > clock(hours, "close_time")) return false;
		long s = start.getTime(), e = s + minutes * 60000L;
		return all(appointments).noneMatch(a -> {
			if (num(a, "business_id") != num(b, "id") || num(a, "id") == exclude) return false;
			long s2 = parseTime(str(a, "start_time")).getTime();
			return s < s2 + minutes(service(b, num(a, "service_id"))) * 60000L && s2 < e;
		});
	}

	private JsonArray appointmentsJson(Stream<JsonObject> list) {
		return array(list.sorted(by("start_time")).map(this::appointmentJson));
	}

	private JsonObject appointmentJson(JsonObject a) {
		JsonObject o = a.deepCopy();
		JsonObject service = service(business(num(a, "business_id")), num(a, "service_id"));
		Date start = parseTime(str(a, "start_time"));
		o.add("service", service.deepCopy());
		o.addProperty("date", format("yyyy-MM-dd", start));
		o.addProperty("end_time", rails(new Date(start.getTime() + minutes(service) * 60000L)));
		JsonObject account = account(num(a, "customer_id"));
		if (account != null) {
			JsonObject customer = account.getAsJsonObject("contact_info").deepCopy();
			customer.addProperty("id", id(account));
			customer.addProperty("email", email(account));
			o.add("customer", customer);
		}
		return o;
	}

	// ---- messages

	/** Stores the uploads and one message per recipient (each customer for to_all_customers). */
	JsonObject sendMessage(Map<String, String> p, List<Upload> uploads) {
		int business = num(application, "business_id");
		JsonObject m = obj("subject", text(p, "message[subject]"), "body", text(p, "message[body]"), "read", false, "created_at", now());
		if (str(m, "subject").length() == 0 && str(m, "body").length() == 0) throw invalid("Please enter a subject or a message");
		List<Integer> to = new ArrayList<Integer>();
		if (p.containsKey("message[from_customer_id]")) {
			int from = number(p, "message[from_customer_id]");
			if (account(from) == null) throw invalid("Unknown sender");
			if (number(p, "message[to_business_id]") != business) throw invalid("Unknown business");
			m.addProperty("from_customer_id", from);
			m.addProperty("to_business_id", business);
			to.add(null);
		} else {
			if (number(p, "message[from_business_id]") != business) throw invalid("Unknown sender");
			m.addProperty("from_customer_id", 0);
			m.addProperty("from_business_id", business);
			if ("true".equals(p.get("message[to_all_customers]"))) clients(business).forEach(a -> to.add(id(a)));
			else to.add(number(p, "message[to_customer_id]"));
			if (to.isEmpty()) throw invalid("There are no customers to send to");
			if (account(to.get(0)) == null) throw invalid("Unknown customer");
		}
		if (p.containsKey("message[latitude]")) {
			try {
				m.add("location", obj("latitude", Double.parseDouble(p.get("message[latitude]")), "longitude", Double.parseDouble(p.get("message[longitude]"))));
			} catch (RuntimeException e) {
				throw invalid("Invalid location");
			}
		}
		int id = nextId(messages), n = 0;
		JsonArray photos = new JsonArray(), videos = new JsonArray();
		for (Upload u : uploads) {
			String path = "uploads/messages/" + id + "/" + (++n) + "-" + u.filename.replaceAll("[^A-Za-z0-9._-]", "_");
			files.put(path, u.bytes);
			if (u.field.equals("message[photo]")) m.addProperty("photo", path);
			else if (u.field.equals("message[audio_message]")) m.addProperty("audio_message", path);
			else if (u.field.startsWith("photo_attachments")) photos.add(path);
			else if (u.field.startsWith("video_attachments")) {
				files.put(path + ".png", Pictures.solid(160, 120, "#3C4A6B"));
				videos.add(obj("video_path", path, "thumb_path", path + ".png"));
			}
		}
		m.add("photos", photos);
		m.add("videos", videos);
		JsonObject first = null;
		for (Integer customer : to) {
			JsonObject copy = m.deepCopy();
			copy.addProperty("id", id++);
			if (customer != null) copy.addProperty("to_customer_id", customer);
			messages.add(copy);
			if (first == null) first = copy;
		}
		return messageJson(first);
	}

	JsonObject markRead(int id, Map<String, String> p) {
		JsonObject m = need(messages, id, "message");
		m.addProperty("read", !"false".equals(p.get("read")));
		return messageJson(m);
	}

	JsonObject deleteMessage(int id) {
		JsonObject m = need(messages, id, "message");
		messages.remove(m);
		return messageJson(m);
	}

	/** An inbox, newest first: the business's (key to_business_id, to = business) or a customer's (to_customer_id). */
	JsonArray messagesTo(String key, int to, int business) {
		business(business);
		return array(all(messages).filter(m -> m.has(key) && num(m, key) == to
				&& num(m, m.has("to_business_id") ? "to_business_id" : "from_business_id") == business)
				.sorted(by("created_at").reversed()).map(this::messageJson));
	}

	private JsonObject messageJson(JsonObject m) {
		JsonObject o = m.deepCopy();
		JsonObject from = account(num(m, "from_customer_id"));
		if (from != null) o.add("from_customer", accountJson(from));
		return o;
	}

	// ---- invoices and the billing stand-in

	JsonObject createInvoice(int id, Map<String, String> p) {
		business(id);
		float amount;
		try {
			amount = Float.parseFloat(text(p, "invoice[amount]"));
		} catch (NumberFormatException e) {
			throw invalid("Amount is not a number");
		}
		if (!(amount > 0)) throw invalid("Amount must be greater than 0");
		String email = text(p, "invoice[customer_email]"), date = text(p, "invoice[date_of_service]");
		boolean picked = p.containsKey("invoice[customer_id]");
		JsonObject customer = picked ? account(number(p, "invoice[customer_id]")) : byEmail(email);
		if (customer == null && picked) throw invalid("Unknown customer");
		if (customer == null && !email.matches(EMAIL)) throw invalid("Please enter the customer's email");
		Date day = date.length() == 0 ? new Date() : parseTime(date);
		// a day without a time of day (the app sends "December 15, 2026") is kept as its noon, UTC, so
		// that it shows as the same day in the device's time zone
		if (date.length() > 0 && date.indexOf(':') < 0) day = new Date(day.getTime() + 12 * 3600000L);
		JsonObject i = obj("id", nextId(invoices), "business_id", id, "customer_id", customer == null ? 0 : id(customer),
				"customer_email", customer == null ? email : email(customer), "description", text(p, "invoice[description]"),
				"amount", amount, "tip", 0, "total", amount, "date_of_service", rails(day),
				"paid", false, "created_at", now(), "updated_at", now());
		invoices.add(i);
		return invoiceJson(i);
	}

	/** Starts an express checkout: the stand-in's payment page and the pages it goes to when done or cancelled. */
	JsonObject startCheckout(int id, int invoiceId, String base) {
		if (invoice(id, invoiceId).get("paid").getAsBoolean()) throw invalid("This invoice is already paid");
		String token = "EC-" + (checkouts.size() + 1) + "-" + invoiceId;
		checkouts.put(token, invoiceId);
		return obj("purchase_url", base + "billing/pay/" + token, "success_redirect_url", base + "billing/done/" + token,
				"cancel_redirect_url", base + "billing/cancelled/" + token);
	}

	/** The billing stand-in's pages of a checkout: "pay" (the payment page), "done" or "cancelled". */
	String billingPage(String page, String token) {
		Integer id = checkouts.get(token);
		if (id == null) throw new Failure(404, "No such checkout");
		JsonObject i = need(invoices, id, "invoice");
		String what = String.format(Locale.US, "invoice #%d, $%.2f (%s)", id, i.get("amount").getAsFloat(), str(i, "description"));
		return "<html><body>" + (page.equals("pay") ? "<h1>Pay " + what + "</h1><a href=\"../done/" + token + "\">Pay now</a> "
				+ "<a href=\"../cancelled/" + token + "\">Cancel</a>" : "<h1>Payment " + (page.equals("done") ? "approved" : "cancelled")
				+ "</h1>" + what) + "</body></html>";
	}

	/** Answers the invoice: paid only when a test's control request set it to be paid. */
	JsonObject completeCheckout(int id, int invoiceId) {
		JsonObject i = invoice(id, invoiceId);
		if (paidByTest.contains(invoiceId) && !i.get("paid").getAsBoolean()) {
			i.addProperty("paid", true);
			i.addProperty("updated_at", now());
		}
		return invoiceJson(i);
	}

	void setPaid(int invoiceId) {
		need(invoices, invoiceId, "invoice");
		paidByTest.add(invoiceId);
	}

	private JsonObject invoice(int id, int invoiceId) {
		JsonObject i = need(invoices, invoiceId, "invoice");
		if (num(i, "business_id") != id) throw new Failure(404, "No such invoice");
		return i;
	}

	/** The business's invoices, or a customer's (customer != null), newest first. */
	JsonArray invoices(int id, Integer customer) {
		business(id);
		JsonObject a = customer == null ? null : account(customer);
		return array(all(invoices).filter(i -> num(i, "business_id") == id && (customer == null
				|| num(i, "customer_id") == customer || a != null && email(a).equalsIgnoreCase(str(i, "customer_email"))))
				.sorted(by("created_at").reversed()).map(this::invoiceJson));
	}

	private JsonObject invoiceJson(JsonObject i) {
		JsonObject o = i.deepCopy();
		JsonObject customer = account(num(i, "customer_id"));
		if (customer == null) customer = byEmail(str(i, "customer_email"));
		if (customer != null) o.add("customer", accountJson(customer));
		return o;
	}

	// ---- specials and coupons

	JsonArray specials(int id) {
		business(id);
		return array(all(specials).filter(s -> num(s, "business_id") == id).map(JsonObject::deepCopy));
	}

	/** The active special that has not expired, the one expiring first. */
	JsonObject currentSpecial(int id) {
		return all(specials(id)).filter(s -> s.get("is_active").getAsBoolean() && !expired(s)).min(by("expiration_date"))
				.orElseThrow(() -> new Failure(404, "No current special"));
	}

	JsonObject special(int id, int specialId) {
		JsonObject s = need(specials, specialId, "special");
		if (num(s, "business_id") != id) throw new Failure(404, "No such special");
		return s.deepCopy();
	}

	/** The URL that a special's QR code holds for a customer: it answers that customer's coupon. */
	String couponUrl(int id, int specialId, int customer, String base) {
		special(id, specialId);
		return base + "api/v1/businesses/" + id + "/specials/" + specialId + "/coupons/" + customer + ".json";
	}

	JsonObject coupon(int id, int specialId, int customer) {
		JsonObject s = special(id, specialId);
		return obj("special_id", specialId, "customer_id", customer, "coupon_code", str(s, "coupon_code"),
				"valid", !expired(s) && account(customer) != null);
	}

	/** Expired from the start of its expiration day, as the app reads it. */
	private static boolean expired(JsonObject special) {
		return format("yyyy-MM-dd", new Date()).compareTo(str(special, "expiration_date")) >= 0;
	}

	/** The page of the business's video (the seed's youtube_video_url points here). */
	String videoPage(String videoId) {
		JsonObject b = application.getAsJsonObject("business");
		if (!videoId.equals(str(b, "youtube_video_id"))) throw new Failure(404, "No such video");
		return "<html><body><h1>" + str(b, "name") + "</h1>Video " + videoId + "</body></html>";
	}

	// ---- helpers

	JsonObject business(int id) {
		JsonObject b = application.getAsJsonObject("business");
		if (num(b, "id") != id) throw new Failure(404, "No such business");
		return b;
	}

	private static JsonObject service(JsonObject business, int id) {
		return all(business.getAsJsonArray("services")).filter(s -> num(s, "id") == id).findFirst()
				.orElseThrow(() -> invalid("Unknown service"));
	}

	private JsonObject appointment(int id, int appointmentId) {
		JsonObject a = need(appointments, appointmentId, "appointment");
		if (num(a, "business_id") != id) throw new Failure(404, "No such appointment");
		return a;
	}

	private static int minutes(JsonObject service) {
		return service.has("minutes_required") && num(service, "minutes_required") > 0 ? num(service, "minutes_required") : DEFAULT_MINUTES;
	}

	private static JsonObject hoursOn(JsonObject business, Date day) {
		return business.getAsJsonArray("hours").get(calendar(day).get(Calendar.DAY_OF_WEEK) - 1).getAsJsonObject();
	}

	/** Minutes after midnight of a Rails time of day, read as wall-clock time; -1 when closed. */
	private static int clock(JsonObject hours, String key) {
		String time = str(hours, key);
		if (!hours.get("open").getAsBoolean()) return -1;
		return Integer.parseInt(time.substring(11, 13)) * 60 + Integer.parseInt(time.substring(14, 16));
	}

	private JsonObject account(int id) {
		return all(accounts).filter(a -> id(a) == id).findFirst().orElse(null);
	}

	private JsonObject byEmail(String email) {
		return all(accounts).filter(a -> email(a).equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	private Stream<JsonObject> clients(int business) {
		return all(accounts).filter(a -> "client".equals(str(a, "account_type")) && num(a, "business_id") == business);
	}

	private static JsonObject accountJson(JsonObject a) {
		JsonObject o = a.deepCopy();
		o.remove("password");
		return o;
	}

	/** The user id of an account. */
	private static int id(JsonObject account) {
		return num(account.getAsJsonObject("user"), "id");
	}

	private static String email(JsonObject account) {
		return str(account.getAsJsonObject("user"), "email");
	}

	private static JsonObject need(JsonArray list, int id, String what) {
		return all(list).filter(o -> num(o, "id") == id).findFirst().orElseThrow(() -> new Failure(404, "No such " + what));
	}

	private static int nextId(JsonArray list) {
		return all(list).mapToInt(o -> o.has("id") ? num(o, "id") : id(o)).max().orElse(0) + 1;
	}

	private static Stream<JsonObject> all(JsonArray list) {
		return StreamSupport.stream(list.spliterator(), false).map(JsonElement::getAsJsonObject);
	}

	private static JsonArray array(Stream<? extends JsonElement> items) {
		JsonArray array = new JsonArray();
		items.forEach(array::add);
		return array;
	}

	/** A JSON object of the key, value pairs; null values are left out. */
	private static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			if (value != null) o.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
		}
		return o;
	}

	/** Copies the form values prefix[key] that the request holds into the object. */
	private static void copy(Map<String, String> p, String prefix, JsonObject o, String... keys) {
		for (String key : keys) {
			if (p.containsKey(prefix + "[" + key + "]")) o.addProperty(key, p.get(prefix + "[" + key + "]"));
		}
	}

	/** Ordered by the key's text (Rails times and dates sort as text), then by id. */
	private static Comparator<JsonObject> by(String key) {
		return Comparator.comparing((JsonObject o) -> str(o, key)).thenComparing(o -> num(o, "id"));
	}

	private static int num(JsonObject o, String key) {
		return o.get(key).getAsInt();
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String text(Map<String, String> p, String key) {
		String value = p.get(key);
		return value == null ? "" : value.trim();
	}

	private static int number(Map<String, String> p, String key) {
		return toInt(text(p, key), key);
	}

	private static int toInt(String value, String name) {
		if (!value.matches("-?\\d{1,9}")) throw invalid(name + " is not a number: " + value);
		return Integer.parseInt(value);
	}

	private static Failure invalid(String text) {
		return new Failure(422, text);
	}

	private static Calendar calendar(Date date) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		c.setTime(date);
		return c;
	}

	/** A time as the app sends it: Rails (hours 00-23) or "December 15, 2026". */
	static Date parseTime(String time) {
		String t = time.endsWith("Z") ? time.substring(0, time.length() - 1) : time;
		for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ss", "MMMM d, yyyy" }) {
			try {
				return parse(pattern, t);
			} catch (Failure e) {
				// next pattern
			}
		}
		throw invalid("Invalid date: " + time);
	}

	static String rails(Date date) {
		return format("yyyy-MM-dd'T'HH:mm:ss'Z'", date);
	}

	private static String now() {
		return rails(new Date());
	}

	private static Date parse(String pattern, String text) {
		try {
			return utc(pattern).parse(text);
		} catch (ParseException e) {
			throw invalid("Invalid date: " + text);
		}
	}

	private static String format(String pattern, Date date) {
		return utc(pattern).format(date);
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f;
	}
}
