import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Stateless session bean behind Account. Being stateless, the one Account the servlet creates
 * serves every user: each call sees the caller of the current request.
 */
public class AccountBean implements SessionBean {
	// The roles getGroups reports, the same ones the page checks or offers
	private static final String[] ROLES = { "ServletRole", "EJBRole", "ManagerRole" };

	private SessionContext context;

	public void ejbCreate() {
	}

	public void setSessionContext(SessionContext context) {
		this.context = context;
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public Vector listAccounts() {
		try {
			return new Vector(loadAccounts().stringPropertyNames());
		} catch (IOException e) {
			throw new EJBException(e);
		}
	}

	public String getPrincipal() {
		return context.getCallerPrincipal().getName();
	}

	public Vector getGroups() {
		Vector groups = new Vector();
		for (String role : ROLES) {
			if (context.isCallerInRole(role)) {
				groups.add(role);
			}
		}
		return groups;
	}

	// Returns the balance, "-1" when the caller is not in EJBRole, "-2" when the account is not
	// the caller's (or does not exist), and null when the account data can't be read.
	public String getBalance(String account) {
		if (!context.isCallerInRole("EJBRole")) {
			return "-1";
		}
		Properties accounts;
		try {
			accounts = loadAccounts();
		} catch (IOException e) {
			return null;
		}
		// Each entry is "owner,balance"
		String[] entry = accounts.getProperty(account, "").split(",");
		if (!entry[0].trim().equals(getPrincipal())) {
			return "-2";
		}
		return entry[1].trim();
	}

	public boolean isInRole(String role) {
		return context.isCallerInRole(role);
	}

	// Reads the account data, "account name = owner,balance", shipped with the classes
	private Properties loadAccounts() throws IOException {
		InputStream in = AccountBean.class.getResourceAsStream("/accounts.properties");
		if (in == null) {
			throw new IOException("accounts.properties not found");
		}
		Properties accounts = new Properties();
		try {
			accounts.load(in);
		} finally {
			in.close();
		}
		return accounts;
	}
}
