package com.ericsson.neptune.security.filter.helper;

import com.ericsson.neptune.security.User;
import com.ericsson.neptune.security.authprovider.AuthProviderClient;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Caches the single user fetched from the self service under the fixed key "services"; all state
 * is static and shared by every caller.
 */
public class  UsersCacheManager {
	private static Map<String, User> cachedUsers = new ConcurrentHashMap<>();

	static ScheduledExecutorService executor;
	static Runnable runnable;
	static ScheduledFuture<?>  future;
	static  int counter =0;
	final static String webserviceUrl = "https://app:8443/cms/services/users/self";
	private final static String USER_SERVICES = "services";
	private final static int DEFAULT_DELAY_IN_SECONDS = 5*60;
	private static boolean initialSyncComplete = false;
	private static int delayInSeconds = 30;

	protected Logger logger;

	private static UsersCacheManager instance;

	{
		logger = Logger.getLogger(this.getClass());
	}

	/**
	 * Synchronized so only one instance is built and only one scheduler is started; the first call
	 * blocks on a remote fetch.
	 */
	public static synchronized UsersCacheManager getInstance() {
		if (instance == null) {
			instance = new UsersCacheManager();
			instance.synchronize();
		}
		return instance ;
	}
	
	private void synchronize() {
		// if cache goes down it need immediately get user object
		try {
			// The blocking fetch runs only when the cache is empty, so callers get a user before
			// the scheduler's first pass; a failure here is logged and left to the scheduler.
			if (cachedUsers.isEmpty() ) {
				User userNew = getUserObject();
				cachedUsers.put(USER_SERVICES, userNew);
			}
		} catch (Exception e) {
			logger.error("Error while getting user from Neptune before schedule cache user thread", e);
		}

		// poll with the short delay until the first sync succeeds, then switch to the default delay
		executor = Executors.newScheduledThreadPool(1);
		runnable = new Runnable() {
			@Override
			public void run() {
				logger.debug("running schedule thread for update users in cache");
				try {
					// REST call Neptune to get latest user object
					User userNew = getUserObject();

					User userOld = null;
					if (cachedUsers.containsKey(USER_SERVICES))
						userOld = cachedUsers.get(USER_SERVICES);

					if (!isEqual(userNew, userOld))
						cachedUsers.put(USER_SERVICES, userNew);

					// After the first pass that leaves a cached user and finds the schedule's handle
					// stored (the pass at delay zero may run before it is), the 30-second schedule is
					// cancelled and replaced by one every 300 seconds (5*60) starting at once.
					// Cancel passes false, so the running pass is not interrupted.
					if (!initialSyncComplete && future != null && cachedUsers.containsKey(USER_SERVICES)) {
						initialSyncComplete = true;
						delayInSeconds = DEFAULT_DELAY_IN_SECONDS;
						future.cancel(false);
						logger.info("delay is " + delayInSeconds +"seconds");
						future = executor.scheduleWithFixedDelay(runnable, 0, delayInSeconds, TimeUnit.SECONDS);
						logger.info("Initial sync complete. Switching to 5-minute interval.");
					}

				} catch (Exception e) {
					logger.error("Error while getting user from Neptune ", e);
				}
			}
		};
		logger.info("delay is " + delayInSeconds +"seconds");
		// Initial schedule: first run immediately, then 30 seconds after each run ends until the
		// first sync succeeds.
		future = executor.scheduleWithFixedDelay(runnable, 0, delayInSeconds, TimeUnit.SECONDS);
	}

	protected User getUserObject() throws MalformedURLException {
		AuthProviderClient providerClient = new AuthProviderClient();
		return providerClient.getSSLUser(webserviceUrl);
	}

	/**
	 * A null new user counts as equal, so a failed fetch returning null never overwrites a cached
	 * user; a null old user with a non-null new one forces a store.
	 */
	protected boolean isEqual(User userNew, User userOld) {
		if (userOld == null && userNew == null)
			return true;
		else if (userOld == null)
			return false;
		else if (userNew == null)
			return true;

		// Ids are compared with !=, which only compares values if getId returns a primitive.
		if (userNew.getId() != userOld.getId())
			return false;
		if (!userNew.getUserName().equals(userOld.getUserName()))
			return false;
		if (userNew.getRoleSets().size() != userOld.getRoleSets().size())
			return false;

		// Each pass of this loop computes the same difference, so the outcome equals a single
		// check: same size plus no new role missing from the old set.
		for (int count = 0; count < userNew.getRoleSets().size(); count++) {
			Set<String> roleSets = new HashSet<String>();
			roleSets.addAll(userNew.getRoleSets());
			roleSets.removeAll(userOld.getRoleSets());
			if (roleSets.size() == 0)
				continue;
			else
				return false;
		}

		return true;
	}

	/**
	 * Only the key "services" is ever filled, so any other name gives null.
	 */
	public User getUser(String userName) {
		return cachedUsers.get(userName);
	}
}
