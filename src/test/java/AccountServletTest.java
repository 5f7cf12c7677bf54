/*
 * Starts one embedded TomEE for the whole class, with users read from a properties file, deploys
 * the classpath plus the webapp folder, and checks the page through plain HTTP requests made by
 * call. The static container and url are set in start, so they must exist before any test runs,
 * and stop closes them after the last. Each test asserts a status code or substrings of the
 * returned HTML.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import org.apache.tomee.embedded.Configuration;
import org.apache.tomee.embedded.Container;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the page over HTTP in TomEE embedded, signed in as the stand-in's users.
 */
public class AccountServletTest {
	private static Container container;
	private static String url;

	@BeforeClass
	public static void start() {
		// A random HTTP port keeps the run from clashing with a port already in use; the real port
		// is read back from the configuration afterwards.
		container = new Container(new Configuration().loadFrom("stubs/users.properties").randomHttpPort());
		container.deployClasspathAsWebApp("", new File("src/main/webapp"));
		url = "http://localhost:" + container.getConfiguration().getHttpPort() + "/PDDemo";
	}

	@AfterClass
	public static void stop() throws Exception {
		container.close();
	}

	// GETs the page as user (null: not signed in), or POSTs form to it; returns code and body
	private static String call(String user, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (user != null) {
			// The user name is sent as the password too, so these requests sign in only if the
			// users file gives each user that password.
			String credentials = user + ":" + user;
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (form != null) {
			// Enabling output turns the request into a POST once the form is written; without a
			// form it stays a GET.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = connection.getResponseCode();
		// Other statuses come back as the bare code, such as "401", because getInputStream throws
		// on error responses.
		if (code != 200) {
			return String.valueOf(code);
		}
		try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter makes next() return the whole body as one token; an empty body
			// would throw instead.
			return body.useDelimiter("\\A").next();
		}
	}

	@Test
	public void page() throws Exception {
		assertEquals("401", call(null, null));
		String page = call("alice", null);
		assertTrue(page.contains("Welcome, alice - "));
		assertTrue(page.contains("Your security roles: ServletRole, EJBRole, ManagerRole</p>"));
		// The whitespace between options must match the rendered page exactly, or both contains
		// checks fail.
		String options = "<option value=\"CHK-1001\">CHK-1001</option>              <option value=\"CHK-2001\">CHK-2001</option>"
			+ "              <option value=\"SAV-1002\">SAV-1002</option>              <option value=\"SAV-2002\">SAV-2002</option>";
		assertTrue(page.contains("id=\"balanceview\">              " + options));
		assertTrue(page.contains("id=\"transferto\">              " + options));
		assertTrue(call("dave", null).contains("Your security roles: EJBRole</p>"));
	}

	@Test
	public void viewBalance() throws Exception {
		assertTrue(call("bob", "Submit=View&account=CHK-2001").contains(">CHK-2001: $320.75</div>"));
		assertTrue(call("alice", "Submit=View&account=CHK-2001").contains(">This is not your account</div>"));
		// An unknown account reads as "", which splits to one empty owner, so getBalance returns
		// "-2".
		assertTrue(call("alice", "Submit=View&account=NONE").contains(">This is not your account</div>"));
		assertTrue(call("carol", "Submit=View&account=CHK-1001").contains(">You don't have the role permission to call that function</div>"));
		assertTrue(call("dave", "Submit=View&account=CHK-1001").contains(">Programmatic security check failed</div>"));
	}

	@Test
	public void transfer() throws Exception {
		// The form values are URL-encoded, and the expected text shows them HTML-escaped on the
		// page.
		assertTrue(call("bob", "Submit=Transfer&amount=%3C5%3E&account=A%26B").contains(">Successfully transferred $&lt;5&gt; to A&amp;B</div>"));
	}

	@Test
	public void roleCheck() throws Exception {
		assertTrue(call("alice", "Submit=RoleCheck&role=ManagerRole").contains(">User alice is in role ManagerRole</div>"));
		assertTrue(call("bob", "Submit=RoleCheck&role=ManagerRole").contains(">User bob is not in role ManagerRole</div>"));
	}
}
