import java.util.Vector;

import javax.ejb.EJBLocalObject;

/**
 * The local view of AccountBean. Each call runs as the caller of the current request.
 */
public interface Account extends EJBLocalObject {
	public Vector listAccounts();
	public String getPrincipal();
	public Vector getGroups();
	public String getBalance(String account);
	public boolean isInRole(String role);
}
