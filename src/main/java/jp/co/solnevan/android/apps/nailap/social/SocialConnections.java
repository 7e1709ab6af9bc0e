/*
 * Process-wide holder for the app's Twitter and Facebook connections. The private constructor
 * registers one connection factory per provider, keyed by API type. It also builds a SQLite-backed
 * repository that encrypts stored connections with a password and salt read from string resources.
 * getInstance creates the holder once from the application context. The is-connected,
 * get-connection and get-API methods query the repository for the provider's primary connection,
 * and the disconnect methods remove every connection under the factory's provider id. hasAccount
 * instead reads a login flag from AppPreferences.
 */
package jp.co.solnevan.android.apps.nailap.social;

import android.content.Context;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.springframework.security.crypto.encrypt.AndroidEncryptors;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.sqlite.SQLiteConnectionRepository;
import org.springframework.social.connect.sqlite.support.SQLiteConnectionRepositoryHelper;
import org.springframework.social.connect.support.ConnectionFactoryRegistry;
import org.springframework.social.facebook.api.Facebook;
import org.springframework.social.facebook.connect.FacebookConnectionFactory;
import org.springframework.social.twitter.api.Twitter;
import org.springframework.social.twitter.connect.TwitterConnectionFactory;

public final class SocialConnections {

	private static SocialConnections instance;
    private final ConnectionFactoryRegistry factoryRegistry = new ConnectionFactoryRegistry();
    private final ConnectionRepository connectionRepository;
    
    AppPreferences accountStore;
    
	private SocialConnections(Context context) {

        TwitterConnectionFactory twitterConnectionFactory = new TwitterConnectionFactory(context.getString(R.string.twitter_consumer_key), context.getString(R.string.twitter_consumer_secret));
        factoryRegistry.addConnectionFactory(twitterConnectionFactory);
        
        FacebookConnectionFactory facebookConnectionFactory = new FacebookConnectionFactory(context.getString(R.string.facebook_client_id), context.getString(R.string.facebook_client_secret));
        factoryRegistry.addConnectionFactory(facebookConnectionFactory);

        // The repository uses the registry to turn stored rows back into connections of the
        // matching provider, and the text encryptor protects what it writes.
        connectionRepository = new SQLiteConnectionRepository(new SQLiteConnectionRepositoryHelper(context), factoryRegistry, AndroidEncryptors.text(context.getString(R.string.social_repository_password), context.getString(R.string.social_repository_salt)));

        accountStore = new AppPreferences(context);
	}
	
	/**
	 * Synchronized, so two threads cannot build separate instances. The application context is
	 * kept rather than the caller's, so no Activity is held by the singleton. Later calls ignore
	 * their context argument.
	 */
	public static synchronized SocialConnections getInstance(Context context) {
		if (instance == null) {
			instance = new SocialConnections(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * True once the login flow has stored its finished flag. This says nothing about whether a
	 * Twitter or Facebook connection is stored.
	 */
	public boolean hasAccount() {
        return accountStore.isLoginFinishId();
    }
	
	public TwitterConnectionFactory getTwitterFactory() {
        return (TwitterConnectionFactory) factoryRegistry.getConnectionFactory(Twitter.class);
    }

	public boolean isTwitterConnected() {
        // findPrimaryConnection returns null when no connection exists for the provider, which
        // makes this false.
        return connectionRepository.findPrimaryConnection(Twitter.class) != null;
    }
	
	public void disconnectTwitter() {
		// Removes every stored Twitter connection, not just the primary one.
		connectionRepository.removeConnections(getTwitterFactory().getProviderId());
	}
	
	public Connection<Twitter> getTwitterConnection() {
        return connectionRepository.findPrimaryConnection(Twitter.class);
    }

    /**
     * Expects a stored connection, because getTwitterConnection returns null when none exists.
     * Check isTwitterConnected first.
     */
    public Twitter getTwitterApi() {
    	return getTwitterConnection().getApi();
    }
    
	public FacebookConnectionFactory getFacebookFactory() {
		factoryRegistry.getConnectionFactory(Facebook.class);
        return (FacebookConnectionFactory) factoryRegistry.getConnectionFactory(Facebook.class);
	}

	public boolean isFacebookConnected() {
        return connectionRepository.findPrimaryConnection(Facebook.class) != null;
    }

	public void disconnectFacebook() {
		connectionRepository.removeConnections(getFacebookFactory().getProviderId());
	}
	
    public Connection<Facebook> getFacebookConnection() {
        return connectionRepository.findPrimaryConnection(Facebook.class);
    }

    /**
     * Like getTwitterApi, this expects a stored Facebook connection. Check isFacebookConnected
     * first.
     */
    public Facebook getFacebookApi() {
    	return getFacebookConnection().getApi();
    }
	
	public ConnectionRepository getConnectionRepository() {
    	return connectionRepository;
    }
	
}
