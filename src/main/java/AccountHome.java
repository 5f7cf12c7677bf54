import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * The local home of AccountBean, bound under the JNDI name "AccountBean".
 */
public interface AccountHome extends EJBLocalHome {
	public Account create() throws CreateException;
}
