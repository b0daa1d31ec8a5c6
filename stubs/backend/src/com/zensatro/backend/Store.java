/*
 * Part of the backend stand-in for the app's server (see Backend): its state, loaded from
 * backend/seed.json, and every answer, computed from that state and the request. JSON field
 * names are those of the app's data classes (com.zensatro.data); times are Rails strings in UTC.
 */
package com.zensatro.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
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

	static final int SLOT_MINUTES = 30;
	static final int DEFAULT_MINUTES = 60;
	static final TimeZone UTC = TimeZone.getTimeZone("UTC");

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
			InputStream in = Store.class.getResourceAsStream("/backend/seed.json");
			String text = new String(Backend.readAll(in), "UTF-8");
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
		if (id != application.get("id").getAsInt()) throw new Failure(404, "No such application");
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
		for (Map.Entry<String, String> e : p.entrySet()) {
			String key = e.getKey();
			if (key.matches("application\\[\\w+_image_url_[12]x\\]")) application.addProperty(key.substring(12, key.length() - 1), e.getValue());
		}
		application.addProperty("updated_at", rails(new Date()));
		return application(id, base);
	}

	JsonObject authenticate(Map<String, String> p) {
		int business = number(p, "business_id");
		return all(accounts).filter(a -> a.get("business_id").getAsInt() == business && email(a).equalsIgnoreCase(text(p, "email"))
				&& str(a, "password").equals(p.get("password"))).findFirst().map(Store::accountJson)
				.orElseThrow(() -> new Failure(401, "Invalid email or password."));
	}

	JsonObject createAccount(Map<String, String> p) {
		int business = number(p, "business_id");
		business(business);
		String email = text(p, "customer[email]");
		String password = p.get("customer[password]") == null ? "" : p.get("customer[password]");
		if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Failure(422, "Email is invalid");
		if (byEmail(email) != null) throw new Failure(422, "Email has already been taken");
		if (password.length() == 0) throw new Failure(422, "Password can't be blank");
		if (!password.equals(p.get("customer[password_confirmation]"))) throw new Failure(422, "Password confirmation doesn't match Password");
		JsonObject user = new JsonObject();
		user.addProperty("id", nextId(accounts));
		user.addProperty("email", email);
		JsonObject a = new JsonObject();
		a.addProperty("account_type", "client");
		a.addProperty("business_id", business);
		a.addProperty("password", password);
		a.add("user", user);
		a.add("contact_info", new JsonObject());
		accounts.add(a);
		return accountJson(a);
	}

	JsonObject updateContact(int id, Map<String, String> p) {
		JsonObject a = account(id);
		if (a == null) throw new Failure(404, "No such customer");
		JsonObject contact = a.getAsJsonObject("contact_info");
		for (String key : new String[] { "first_name", "last_name", "address", "city", "state", "zip", "phone" }) {
			if (p.containsKey("customer[" + key + "]")) contact.addProperty(key, p.get("customer[" + key + "]"));
		}
		return accountJson(a);
	}

	JsonObject updateBusiness(int id, Map<String, String> p) {
		JsonObject b = business(id);
		for (String key : new String[] { "name", "street", "city", "state", "zip", "phone", "fax", "mobile_number", "description",
				"facebook_username", "twitter_username", "website_url" }) {
			if (p.containsKey("business[" + key + "]")) b.addProperty(key, p.get("business[" + key + "]"));
		}
		b.addProperty("updated_at", rails(new Date()));
		return b.deepCopy();
	}

	JsonObject updateHours(int id, Map<String, String> p) {
		JsonArray hours = business(id).getAsJsonArray("hours");
		int day = number(p, "weekday[day_of_week]");
		if (day < 0 || day >= hours.size()) throw new Failure(422, "No such day of the week");
		JsonObject update = hours.get(day).getAsJsonObject().deepCopy();
		update.addProperty("open", "true".equals(p.get("weekday[open]")));
		for (String key : new String[] { "open_time", "close_time" }) {
			String time = p.get("weekday[" + key + "]");
			if (time == null) continue;
			if (!time.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")) throw new Failure(422, "Invalid time: " + time);
			update.addProperty(key, time);
		}
		if (update.get("open").getAsBoolean() && clock(update, "open_time") >= clock(update, "close_time")) {
			throw new Failure(422, "Closing time must be after opening time");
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
		return appointmentsJson(all(appointments).filter(a -> a.get("business_id").getAsInt() == id && str(a, "start_time").startsWith(prefix)));
	}

	JsonArray customerAppointments(int id, int customer) {
		business(id);
		return appointmentsJson(all(appointments).filter(a -> a.get("business_id").getAsInt() == id && a.get("customer_id").getAsInt() == customer));
	}

	/** Free start times on the day (yyyy-M-d) within the business hours, every SLOT_MINUTES. */
	JsonArray availableTimes(int id, Map<String, String> q) {
		JsonObject b = business(id);
		int minutes = minutes(service(b, number(q, "service_id")));
		Date day = parse("yyyy-M-d", text(q, "date"));
		JsonObject hours = hoursOn(b, day);
		JsonArray times = new JsonArray();
		if (!hours.get("open").getAsBoolean()) return times;
		for (int t = clock(hours, "open_time"); t + minutes <= clock(hours, "close_time"); t += SLOT_MINUTES) {
			Date start = new Date(day.getTime() + t * 60000L);
			if (bookable(b, start, minutes, -1)) times.add(rails(start));
		}
		return times;
	}

	JsonObject createAppointment(int id, Map<String, String> p) {
		JsonObject b = business(id);
		JsonObject a = new JsonObject();
		a.addProperty("id", nextId(appointments));
		a.addProperty("business_id", id);
		a.addProperty("created_at", rails(new Date()));
		fillAppointment(b, a, p);
		appointments.add(a);
		return appointmentJson(a);
	}

	JsonObject updateAppointment(int id, int appointmentId, Map<String, String> p) {
		JsonObject b = business(id);
		JsonObject a = appointment(id, appointmentId);
		fillAppointment(b, a, p);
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
		if (account(customer) == null) throw new Failure(422, "Unknown customer");
		String type = text(p, "appointment_request[type]");
		if (!type.matches("urgent|flexible|specific")) throw new Failure(422, "Unknown request type: " + type);
		JsonObject r = new JsonObject();
		r.addProperty("id", nextId(requests));
		r.addProperty("business_id", id);
		r.addProperty("customer_id", customer);
		r.addProperty("type", type);
		if (type.equals("specific")) {
			r.addProperty("date", rails(parseTime(text(p, "appointment_request[date]"))));
		}
		String list = p.containsKey("appointment_request[services]") ? text(p, "appointment_request[services]") : text(p, "appointment[service_id]");
		JsonArray services = new JsonArray();
		for (String service : list.split(",")) {
			if (service.trim().length() > 0) services.add(service(b, toInt(service.trim(), "services")));
		}
		r.add("services", services);
		if (p.containsKey("appointment_request[service_details]")) r.addProperty("service_details", p.get("appointment_request[service_details]"));
		r.addProperty("created_at", rails(new Date()));
		requests.add(r);
		return r.deepCopy();
	}

	private void fillAppointment(JsonObject b, JsonObject a, Map<String, String> p) {
		JsonObject service = service(b, number(p, "appointment[service_id]"));
		int customer = number(p, "appointment[customer_id]");
		if (account(customer) == null) throw new Failure(422, "Unknown customer");
		Date start = parseTime(text(p, "appointment[date]"));
		int exclude = a.has("start_time") ? a.get("id").getAsInt() : -1;
		if (!bookable(b, start, minutes(service), exclude)) throw new Failure(422, "That time is not available");
		String reminder = p.get("customer_reminder[date]");
		if (reminder != null) a.addProperty("reminder_at", rails(parseTime(reminder)));
		a.addProperty("service_id", service.get("id").getAsInt());
		a.addProperty("customer_id", customer);
		a.addProperty("start_time", rails(start));
		a.addProperty("updated_at", rails(new Date()));
	}

	/** Inside the day's open hours and overlapping no other appointment of the business. */
	private boolean bookable(JsonObject b, Date start, int minutes, int exclude) {
		JsonObject hours = hoursOn(b, start);
		Calendar c = calendar(start);
		int from = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		if (!hours.get("open").getAsBoolean() || from < clock(hours, "open_time") || from + minutes > clock(hours, "close_time")) return false;
		long s = start.getTime(), e = s + minutes * 60000L;
		return all(appointments).noneMatch(a -> {
			if (a.get("business_id").getAsInt() != b.get("id").getAsInt() || a.get("id").getAsInt() == exclude) return false;
			long s2 = parseTime(str(a, "start_time")).getTime();
			return s < s2 + minutes(service(b, a.get("service_id").getAsInt())) * 60000L && s2 < e;
		});
	}

	private JsonArray appointmentsJson(Stream<JsonObject> list) {
		return array(list.sorted(by("start_time")).map(this::appointmentJson));
	}

	private JsonObject appointmentJson(JsonObject a) {
		JsonObject o = a.deepCopy();
		JsonObject service = service(business(a.get("business_id").getAsInt()), a.get("service_id").getAsInt());
		o.add("service", service.deepCopy());
		Date start = parseTime(str(a, "start_time"));
		o.addProperty("date", format("yyyy-MM-dd", start));
		o.addProperty("end_time", rails(new Date(start.getTime() + minutes(service) * 60000L)));
		JsonObject account = account(a.get("customer_id").getAsInt());
		if (account != null) {
			JsonObject customer = account.getAsJsonObject("contact_info").deepCopy();
			customer.add("id", account.getAsJsonObject("user").get("id"));
			customer.addProperty("email", email(account));
			o.add("customer", customer);
		}
		return o;
	}

	// ---- messages

	JsonObject sendMessage(Map<String, String> p, List<Upload> uploads) {
		int business = application.get("business_id").getAsInt();
		JsonObject m = new JsonObject();
		m.addProperty("subject", text(p, "message[subject]"));
		m.addProperty("body", text(p, "message[body]"));
		if (str(m, "subject").length() == 0 && str(m, "body").length() == 0) throw new Failure(422, "Please enter a subject or a message");
		List<Integer> to = new ArrayList<Integer>();
		if (p.containsKey("message[from_customer_id]")) {
			int from = number(p, "message[from_customer_id]");
			if (account(from) == null) throw new Failure(422, "Unknown sender");
			if (number(p, "message[to_business_id]") != business) throw new Failure(422, "Unknown business");
			m.addProperty("from_customer_id", from);
			m.addProperty("to_business_id", business);
		} else {
			if (number(p, "message[from_business_id]") != business) throw new Failure(422, "Unknown sender");
			m.addProperty("from_customer_id", 0);
			m.addProperty("from_business_id", business);
			if ("true".equals(p.get("message[to_all_customers]"))) {
				clients(business).forEach(a -> to.add(id(a)));
				if (to.isEmpty()) throw new Failure(422, "There are no customers to send to");
			} else {
				int customer = number(p, "message[to_customer_id]");
				if (account(customer) == null) throw new Failure(422, "Unknown customer");
				to.add(customer);
			}
		}
		if (p.containsKey("message[latitude]")) {
			JsonObject location = new JsonObject();
			location.addProperty("latitude", toDouble(p.get("message[latitude]")));
			location.addProperty("longitude", toDouble(p.get("message[longitude]")));
			m.add("location", location);
		}
		int id = nextId(messages);
		JsonArray photos = new JsonArray(), videos = new JsonArray();
		int n = 0;
		for (Upload u : uploads) {
			String path = "uploads/messages/" + id + "/" + (++n) + "-" + u.filename.replaceAll("[^A-Za-z0-9._-]", "_");
			files.put(path, u.bytes);
			if (u.field.equals("message[photo]")) m.addProperty("photo", path);
			else if (u.field.equals("message[audio_message]")) m.addProperty("audio_message", path);
			else if (u.field.startsWith("photo_attachments")) photos.add(path);
			else if (u.field.startsWith("video_attachments")) {
				JsonObject video = new JsonObject();
				video.addProperty("video_path", path);
				video.addProperty("thumb_path", path + ".png");
				files.put(path + ".png", Pictures.solid(160, 120, "#3C4A6B"));
				videos.add(video);
			}
		}
		m.add("photos", photos);
		m.add("videos", videos);
		m.addProperty("read", false);
		m.addProperty("created_at", rails(new Date()));
		if (to.isEmpty()) to.add(null);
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

	/** The business's inbox: messages sent to it by customers, newest first. */
	JsonArray businessMessages(int id) {
		business(id);
		return messagesTo("to_business_id", id, id);
	}

	/** A customer's inbox: messages that the business sent to that customer, newest first. */
	JsonArray customerMessages(int id, int customer) {
		business(id);
		return messagesTo("to_customer_id", customer, id);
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

	private JsonArray messagesTo(String key, int to, int business) {
		return array(all(messages).filter(m -> m.has(key) && m.get(key).getAsInt() == to
				&& (m.has("to_business_id") ? m.get("to_business_id") : m.get("from_business_id")).getAsInt() == business)
				.sorted(by("created_at").reversed()).map(this::messageJson));
	}

	private JsonObject messageJson(JsonObject m) {
		JsonObject o = m.deepCopy();
		JsonObject from = account(m.get("from_customer_id").getAsInt());
		if (from != null) o.add("from_customer", accountJson(from));
		return o;
	}

	// ---- invoices and the billing stand-in

	JsonArray businessInvoices(int id) {
		business(id);
		return invoicesOf(id, null);
	}

	JsonArray customerInvoices(int id, int customer) {
		business(id);
		JsonObject account = account(customer);
		return account == null ? new JsonArray() : invoicesOf(id, account);
	}

	JsonObject createInvoice(int id, Map<String, String> p) {
		business(id);
		float amount;
		try {
			amount = Float.parseFloat(text(p, "invoice[amount]"));
		} catch (NumberFormatException e) {
			throw new Failure(422, "Amount is not a number");
		}
		if (!(amount > 0)) throw new Failure(422, "Amount must be greater than 0");
		String email = text(p, "invoice[customer_email]");
		JsonObject customer = p.containsKey("invoice[customer_id]") ? account(number(p, "invoice[customer_id]")) : byEmail(email);
		if (customer == null && p.containsKey("invoice[customer_id]")) throw new Failure(422, "Unknown customer");
		if (customer == null && !email.matches("[^@\\s]+@[^@\\s]+")) throw new Failure(422, "Please enter the customer's email");
		JsonObject i = new JsonObject();
		i.addProperty("id", nextId(invoices));
		i.addProperty("business_id", id);
		i.addProperty("customer_id", customer == null ? 0 : id(customer));
		i.addProperty("customer_email", customer == null ? email : email(customer));
		i.addProperty("description", text(p, "invoice[description]"));
		i.addProperty("amount", amount);
		i.addProperty("tip", 0);
		i.addProperty("total", amount);
		String date = text(p, "invoice[date_of_service]");
		i.addProperty("date_of_service", rails(date.length() == 0 ? new Date() : parseTime(date)));
		i.addProperty("paid", false);
		i.addProperty("created_at", rails(new Date()));
		i.addProperty("updated_at", rails(new Date()));
		invoices.add(i);
		return invoiceJson(i);
	}

	/** Starts an express checkout: the stand-in's payment page and the pages it goes to when done or cancelled. */
	JsonObject startCheckout(int id, int invoiceId, String base) {
		JsonObject i = invoice(id, invoiceId);
		if (i.get("paid").getAsBoolean()) throw new Failure(422, "This invoice is already paid");
		String token = "EC-" + (checkouts.size() + 1) + "-" + invoiceId;
		checkouts.put(token, invoiceId);
		JsonObject c = new JsonObject();
		c.addProperty("purchase_url", base + "billing/pay/" + token);
		c.addProperty("success_redirect_url", base + "billing/done/" + token);
		c.addProperty("cancel_redirect_url", base + "billing/cancelled/" + token);
		return c;
	}

	/** The billing stand-in's pages of a checkout: "pay" (the payment page), "done" or "cancelled". */
	String billingPage(String page, String token) {
		Integer id = checkouts.get(token);
		if (id == null) throw new Failure(404, "No such checkout");
		JsonObject i = need(invoices, id, "invoice");
		String what = String.format(Locale.US, "invoice #%d, $%.2f (%s)", id, i.get("amount").getAsFloat(), str(i, "description"));
		String body;
		if (page.equals("pay")) {
			body = "<h1>Pay " + what + "</h1><p><a id=\"pay\" href=\"../done/" + token + "\">Pay now</a></p><p><a id=\"cancel\" href=\"../cancelled/" + token + "\">Cancel</a></p>";
		} else if (page.equals("done")) {
			body = "<h1>Payment approved</h1><p>" + what + ". Returning to the app.</p>";
		} else {
			body = "<h1>Payment cancelled</h1><p>" + what + " is still due.</p>";
		}
		return "<!DOCTYPE html><html><head><title>Checkout " + token + "</title></head><body>" + body + "</body></html>";
	}

	/** Answers the invoice: paid only when a test's control request set it to be paid. */
	JsonObject completeCheckout(int id, int invoiceId) {
		JsonObject i = invoice(id, invoiceId);
		if (paidByTest.contains(invoiceId) && !i.get("paid").getAsBoolean()) {
			i.addProperty("paid", true);
			i.addProperty("updated_at", rails(new Date()));
		}
		return invoiceJson(i);
	}

	void setPaid(int invoiceId) {
		need(invoices, invoiceId, "invoice");
		paidByTest.add(invoiceId);
	}

	private JsonObject invoice(int id, int invoiceId) {
		business(id);
		JsonObject i = need(invoices, invoiceId, "invoice");
		if (i.get("business_id").getAsInt() != id) throw new Failure(404, "No such invoice");
		return i;
	}

	private JsonArray invoicesOf(int id, JsonObject customer) {
		return array(all(invoices).filter(i -> i.get("business_id").getAsInt() == id && (customer == null
				|| i.get("customer_id").getAsInt() == id(customer) || email(customer).equalsIgnoreCase(str(i, "customer_email"))))
				.sorted(by("created_at").reversed()).map(this::invoiceJson));
	}

	private JsonObject invoiceJson(JsonObject i) {
		JsonObject o = i.deepCopy();
		JsonObject customer = account(i.get("customer_id").getAsInt());
		if (customer == null) customer = byEmail(str(i, "customer_email"));
		if (customer != null) o.add("customer", accountJson(customer));
		return o;
	}

	// ---- specials and coupons

	JsonArray specials(int id) {
		business(id);
		return array(all(specials).filter(s -> s.get("business_id").getAsInt() == id).map(JsonObject::deepCopy));
	}

	/** The active special that has not expired, the one expiring first. */
	JsonObject currentSpecial(int id) {
		return all(specials(id)).filter(s -> s.get("is_active").getAsBoolean() && !expired(s)).min(by("expiration_date"))
				.orElseThrow(() -> new Failure(404, "No current special"));
	}

	JsonObject special(int id, int specialId) {
		JsonObject s = need(specials, specialId, "special");
		if (s.get("business_id").getAsInt() != id) throw new Failure(404, "No such special");
		return s.deepCopy();
	}

	/** The URL that a special's QR code holds for a customer: it answers that customer's coupon. */
	String couponUrl(int id, int specialId, int customer, String base) {
		special(id, specialId);
		return base + "api/v1/businesses/" + id + "/specials/" + specialId + "/coupons/" + customer + ".json";
	}

	JsonObject coupon(int id, int specialId, int customer) {
		JsonObject s = special(id, specialId);
		JsonObject c = new JsonObject();
		c.addProperty("special_id", specialId);
		c.addProperty("customer_id", customer);
		c.addProperty("coupon_code", str(s, "coupon_code"));
		c.addProperty("valid", !expired(s) && account(customer) != null);
		return c;
	}

	/** Expired from the start of its expiration day, as the app reads it. */
	private boolean expired(JsonObject special) {
		return format("yyyy-MM-dd", new Date()).compareTo(str(special, "expiration_date")) >= 0;
	}

	/** The page of the business's video (the seed's youtube_video_url points here). */
	String videoPage(String videoId) {
		JsonObject b = application.getAsJsonObject("business");
		if (!videoId.equals(str(b, "youtube_video_id"))) throw new Failure(404, "No such video");
		return "<!DOCTYPE html><html><head><title>" + str(b, "name") + "</title></head><body><h1>" + str(b, "name")
				+ "</h1><p>Video " + videoId + "</p><img src=\"/" + str(b, "youtube_video_thumbnail_url") + "\"></body></html>";
	}

	// ---- helpers

	JsonObject business(int id) {
		JsonObject b = application.getAsJsonObject("business");
		if (b.get("id").getAsInt() != id) throw new Failure(404, "No such business");
		return b;
	}

	private JsonObject service(JsonObject business, int id) {
		return all(business.getAsJsonArray("services")).filter(s -> s.get("id").getAsInt() == id).findFirst()
				.orElseThrow(() -> new Failure(422, "Unknown service"));
	}

	private JsonObject appointment(int id, int appointmentId) {
		JsonObject a = need(appointments, appointmentId, "appointment");
		if (a.get("business_id").getAsInt() != id) throw new Failure(404, "No such appointment");
		return a;
	}

	private static int minutes(JsonObject service) {
		return service.has("minutes_required") && service.get("minutes_required").getAsInt() > 0
				? service.get("minutes_required").getAsInt() : DEFAULT_MINUTES;
	}

	private static JsonObject hoursOn(JsonObject business, Date day) {
		return business.getAsJsonArray("hours").get(calendar(day).get(Calendar.DAY_OF_WEEK) - 1).getAsJsonObject();
	}

	/** Minutes after midnight of a Rails time of day, read as wall-clock time. */
	private static int clock(JsonObject hours, String key) {
		String time = str(hours, key);
		return Integer.parseInt(time.substring(11, 13)) * 60 + Integer.parseInt(time.substring(14, 16));
	}

	private JsonObject account(int id) {
		return all(accounts).filter(a -> id(a) == id).findFirst().orElse(null);
	}

	private JsonObject byEmail(String email) {
		return all(accounts).filter(a -> email(a).equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	private Stream<JsonObject> clients(int business) {
		return all(accounts).filter(a -> "client".equals(str(a, "account_type")) && a.get("business_id").getAsInt() == business);
	}

	/** The user id of an account. */
	private static int id(JsonObject account) {
		return account.getAsJsonObject("user").get("id").getAsInt();
	}

	private static JsonObject accountJson(JsonObject a) {
		JsonObject o = a.deepCopy();
		o.remove("password");
		return o;
	}

	private static String email(JsonObject account) {
		return str(account.getAsJsonObject("user"), "email");
	}

	private static JsonObject need(JsonArray list, int id, String what) {
		return all(list).filter(o -> o.get("id").getAsInt() == id).findFirst().orElseThrow(() -> new Failure(404, "No such " + what));
	}

	private static int nextId(JsonArray list) {
		return all(list).mapToInt(o -> o.has("id") ? o.get("id").getAsInt() : id(o)).max().orElse(0) + 1;
	}

	private static Stream<JsonObject> all(JsonArray list) {
		return StreamSupport.stream(list.spliterator(), false).map(JsonElement::getAsJsonObject);
	}

	private static JsonArray array(Stream<? extends JsonElement> items) {
		JsonArray array = new JsonArray();
		items.forEach(array::add);
		return array;
	}

	/** Ordered by the key's text (Rails times and dates sort as text), then by id. */
	private static Comparator<JsonObject> by(String key) {
		return Comparator.comparing((JsonObject o) -> str(o, key)).thenComparing(o -> o.get("id").getAsInt());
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
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new Failure(422, name + " is not a number: " + value);
		}
	}

	private static double toDouble(String value) {
		try {
			return Double.parseDouble(value);
		} catch (RuntimeException e) {
			throw new Failure(422, "Invalid location");
		}
	}

	private static Calendar calendar(Date date) {
		Calendar c = Calendar.getInstance(UTC, Locale.US);
		c.setTime(date);
		return c;
	}

	/** A Rails time; the app writes hours 1-24 (kk, 24 is midnight), this server 00-23. */
	static Date parseTime(String time) {
		String t = time.endsWith("Z") ? time.substring(0, time.length() - 1) : time;
		try {
			return parse("yyyy-MM-dd'T'HH:mm:ss", t);
		} catch (Failure e) {
			return parse("yyyy-MM-dd'T'kk:mm:ss", t);
		}
	}

	static String rails(Date date) {
		return format("yyyy-MM-dd'T'HH:mm:ss'Z'", date);
	}

	private static Date parse(String pattern, String text) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(UTC);
		f.setLenient(false);
		try {
			return f.parse(text);
		} catch (ParseException e) {
			throw new Failure(422, "Invalid date: " + text);
		}
	}

	private static String format(String pattern, Date date) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(UTC);
		return f.format(date);
	}
}
