/*
 * Renders one HTML banking page with three forms (balance view, transfer and role check), all
 * posting back to the "PDDemo" action, and shows the result of whichever form was submitted
 * beneath it. init looks up an AccountHome through JNDI under "AccountBean" and creates one
 * Account, which every later request uses for account lists, principal, groups, balances and role
 * checks. doGet and doPost both funnel into handleRequest, passing "GET" or "POST", and only on
 * POST is the Submit parameter read to choose a result section. Request values echoed into result
 * messages pass through escapeHtml first.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountServlet extends HttpServlet {
	private final String AccountServlet_version = "3.1";
	/**
	 * Sentinel strings that getBalance returns in place of a balance, compared case-insensitively
	 * in handleRequest: "-1" when the caller lacks the role, "-2" when the chosen account is not
	 * the caller's.
	 */
	private static final String CALLER_NOT_IN_ROLE = "-1";
	private static final String NOT_YOUR_ACCOUNT = "-2";

	/**
	 * Both are set once in init and then shared by every request this servlet instance serves.
	 */
	AccountHome home = null;
	Account account = null;
	
	/**
	 * Any lookup or create failure is printed and rethrown as a ServletException carrying only the
	 * message, so the container does not put the servlet into service.
	 */
	public void init() throws ServletException {
		try {
			InitialContext ic = new InitialContext();
			home = (AccountHome)ic.lookup("AccountBean");
			account = home.create();
		} catch (Exception e) {
			e.printStackTrace(); 
			throw new ServletException(e.getMessage());
		}
	}

	
	/**
	 * Builds the whole page in one pass into the response writer. The method argument, not
	 * request.getMethod(), decides whether submitted forms are processed. Each form's result
	 * appears only when the Submit value matches that form's button label: "View", "Transfer" or
	 * "RoleCheck".
	 */
	private void handleRequest(HttpServletRequest request,
			HttpServletResponse response, String method) throws ServletException, IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		Vector accountList = account.listAccounts();
		// Sorts the returned vector in place into natural order, so both account drop-downs below
		// list accounts in the same order.
		Collections.sort(accountList);
		
		out.write("<html>");
		out.write("  <head>");
		out.write("  <style>");
		writeStyle(out);
		out.write("  </style>");
		out.write("  </head>");
		out.write("  <body>");
		out.write("    <div id=\"page\" class=\"bordered\">");
		out.write("      <div id=\"title\" class=\"bordered\">Mybank Application</div>");
		out.write("      <div id=\"userbar\">");
		out.write("        <p>Welcome, " + 
			 account.getPrincipal() + " - <a href=\"/pkmslogout\">Logout</a></p>");
		out.write("        <p>Your security roles: ");
		
		// List roles
		StringBuilder roleList = new StringBuilder();
		
		// The unchecked cast means a non-String element would fail with ClassCastException when
		// the loop reads it.
		for ( String role: (Vector<String>) account.getGroups() ) {
			roleList.append(role + ", ");
		}
		
		// Every role adds a trailing ", ", so the last two characters are cut. Roles A and B give
		// "A, B, " (6 chars), which is trimmed to "A, B". With no roles the builder is empty and
		// nothing is deleted.
		if ( roleList.length() >= 2) {
			roleList.delete(roleList.length() - 2, roleList.length());
		}
		
		out.write(roleList.toString());
		out.write("</p>");
		out.write("      </div>");
		
		out.write("      <div id=\"mainapp\" class=\"fullbordered\">");
		out.write("        <div id=\"viewbalance\" class=\"bordered\">");  
		out.write("\t\t  <div class=\"subtitle\">Balance Statement</div>");
		out.write("          <form action=\"PDDemo\" method=\"post\">");
		out.write("\t          <label for=\"balanceview\">View balance for</label>");
		out.write("            <select name=\"account\" id=\"balanceview\">");
		
		for ( String acc: (Vector<String>) accountList ) {
			out.write("              <option value=\"" + acc +  "\">" + acc + "</option>");
		}
		
		out.write("            </select>");
		out.write("            <input name=\"Submit\" type=\"Submit\" value=\"View\"/>");
		out.write("          </form>");
		
		// Check if a form has been filled and submitted
		if ( method.equals("POST") && "View".equals(request.getParameter("Submit")) ) {
			// Check if caller is in the right role
			if ( request.isUserInRole("ServletRole") ) {
				String chosenAccount = request.getParameter("account");	
				String balanceOrErrorCode = account.getBalance(chosenAccount);
				
				// The result is a balance, a sentinel code, or null, and null is shown as an
				// internal error. The sentinels are tested first, so any returned value equal to
				// "-1" or "-2" is treated as an error code and never shown as a balance.
				if (balanceOrErrorCode != null) {
					if (balanceOrErrorCode.equalsIgnoreCase(NOT_YOUR_ACCOUNT)) { // Not your account
						out.write("          <div class=\"bordered fullbordered subtitle error\">This is not your account</div>");
					} else if (balanceOrErrorCode.equalsIgnoreCase(CALLER_NOT_IN_ROLE)) { // Not in right role
						out.write("          <div class=\"bordered fullbordered subtitle error\">You don't have the role permission to call that function</div>");
					} else { // Account balance returned
							out.write("          <div class=\"bordered fullbordered subtitle\">" + 
								escapeHtml(chosenAccount) + ": $" + balanceOrErrorCode + "</div>");
					}
				} else { // Server internal error
					out.write("          <div class=\"bordered fullbordered subtitle error\">Internal Error</div>");
				}
			} else {
				// Reached when isUserInRole fails; getBalance is then not called at all.
				out.write("          <div class=\"bordered fullbordered subtitle error\">Programmatic security check failed</div>");
			}
		}

		out.write("        </div>");
		
		out.write("        <div id=\"transferfunds\" class=\"bordered\">");
		out.write("\t\t  <div class=\"subtitle\">Transfer</div>");
		out.write("          <form action=\"PDDemo\" method=\"post\">");
		out.write("\t          <label for=\"transferfrom\">Amount $</label>");	
		// The pattern is checked by the browser only. It accepts whole amounts or exactly two
		// decimals, e.g. "12" or "12.50" but not "12.5".
		out.write("            <input name=\"amount\" type=\"text\" pattern=\"[0-9]+(\\.[0-9]{2})?\" placeholder=\"0.00\"/>");
		out.write("\t          <label for=\"transferto\">To</label>");
		out.write("            <select name=\"account\" id=\"transferto\">");

		for ( String acc: (Vector<String>) accountList ) {
			out.write("              <option value=\"" + acc +  "\">" + acc + "</option>");
		}
		
		out.write("            </select>");
		out.write("            <input name=\"Submit\" type=\"Submit\" value=\"Transfer\"/>");
		out.write("          </form>");
		// Check if a form has been filled and submitted
		if ( method.equals("POST") && "Transfer".equals(request.getParameter("Submit")) ) {
				out.write("          <div class=\"bordered fullbordered subtitle\">Successfully transferred $" + 
					escapeHtml(request.getParameter("amount")) + " to " + escapeHtml(request.getParameter("account")) + "</div>");
		}
		out.write("        </div>");

		out.write("        <div id=\"rolecheck\" class=\"bordered\">");
		out.write("\t\t  <div class=\"subtitle\">Check roles</div>");
		out.write("          <form action=\"PDDemo\" method=\"post\">");
		out.write("\t          <label for=\"role\">Role</label>");
		out.write("            <select name=\"role\" id=\"role\">");
		out.write("              <option value=\"" + "EJBRole" +  "\">" + "EJBRole" + "</option>");
		out.write("              <option value=\"" + "ManagerRole" +  "\">" + "ManagerRole" + "</option>");
		out.write("            </select>");
		out.write("            <input name=\"Submit\" type=\"Submit\" value=\"RoleCheck\"/>");
		out.write("          </form>");
		
		// Check if a form has been filled and submitted
		if ( method.equals("POST") && "RoleCheck".equals(request.getParameter("Submit")) ) {
				// The answer comes from account.isInRole rather than request.isUserInRole. The
				// chosen role is escaped only for display, and isInRole receives the raw
				// parameter.
				out.write("          <div class=\"bordered fullbordered subtitle\">User " + 
					account.getPrincipal() + " is " + (account.isInRole(request.getParameter("role")) ?"":"not ") + "in role " + escapeHtml(request.getParameter("role")) + "</div>");
		}
		
		out.write("        </div>");
		
		out.write("        <div id=\"ExampleCorporation\" class=\"bordered\">");
		out.write("          Example Corporation");
		out.write("        </div>");
		out.write("      </div>");

		out.write("    </div>");
		out.write("  </body>");
		out.write("</html>");
		
		// Flushing sends the buffered page; the writer is left open for the container to close.
		out.flush();

	}

	// Escapes HTML special characters in text taken from the request; null stays null
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// This is a single pass, so each input character is escaped once. For example, "a<b"
		// becomes "a&lt;b", and "&lt;" becomes "&amp;lt;".
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '&': escaped.append("&amp;"); break;
			case '"': escaped.append("&quot;"); break;
			// The apostrophe uses a numeric reference, which works both in element text and inside
			// single-quoted attribute values.
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	// Handle POST request
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// With "POST" the Submit parameter is inspected. doGet passes "GET", so a GET request
		// renders only the empty forms even when it carries query parameters.
		handleRequest(request, response, "POST");
	}
	
	// Handle GET request
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response, "GET");
	}
	
	/**
	 * Writes the CSS rules placed between the style tags. write adds no newlines, so the rules run
	 * together on one line, each closed by its own brace.
	 */
	private void writeStyle(PrintWriter out) {
		out.write("  #page {");
		out.write("    margin-left: auto;");
		out.write("    margin-right: auto;");
		out.write("    margin-top: 100px;");
		out.write("    display: block;");
		out.write("    float: none;");
		out.write("    text-align: center;");
		out.write("\tfont-family: sans-serif;");
		out.write("    width: 500px;");
		out.write("\tbackground-color: F5F5F5;");
		out.write("  }");
		out.write("  #title {");
		out.write("    font-variant: small-caps;");
		out.write("    letter-spacing: 0.3em;");
		out.write("    font-size: x-large;");
		out.write("    margin: 20px;");
		out.write("  }");
		out.write("  .bordered {");
		out.write("    border-bottom-color: BFCFFF;");
		out.write("    border-bottom-width: 2px;");
		out.write("    border-bottom-style: double;");
		out.write("    border-left-color: BFCFFF;");
		out.write("    border-left-style: double;");
		out.write("    border-left-width: 2px;");
		out.write("    padding: 5px;");
		out.write("  }");
		out.write("  .error {");
		out.write("    color: FF0000;");
		out.write("  }");
		out.write("  .fullbordered {");
		out.write("    border-right-color: 9FAFDF;");
		out.write("    border-right-style: double;");
		out.write("    border-right-width: 2px;");
		out.write("    border-top-color: 9FAFDF;");
		out.write("    border-top-style: double;");
		out.write("    border-top-width: 2px;");
		out.write("  }");
		out.write("  #userbar {");
		out.write("    padding: 5px;");
		out.write("  }");
		out.write("  #viewbalance {");
		out.write("    white-space: nowrap;");
		out.write("  }");
		out.write("  select {");
		out.write("  \talign-items: right;");
		out.write("  }");
		out.write("  .subtitle {");
		out.write("\t  padding: 5px;");
		out.write("  \tfont-weight: bold;");
		out.write("  }");
	}
}
