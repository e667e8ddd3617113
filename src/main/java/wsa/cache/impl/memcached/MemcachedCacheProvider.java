/*
 * Sets up one shared XMemcached client from properties whose names start with "memcached.", and
 * hands it, with a chosen key strategy, to every MemcachedCache it builds. start must run before
 * buildCache, because until then client and keyStrategy are null and are passed on as null. start
 * parses the weights, picks the command factory, the session locator with its hash algorithm and
 * the transcoder by simple class name, builds the client and probes it with one get. stop shuts
 * the client down and nulls it. Every buildCache overload ends in the four-argument form.
 */
package wsa.cache.impl.memcached;

import java.io.IOException;
import java.util.Map;

import net.rubyeye.xmemcached.CommandFactory;
import net.rubyeye.xmemcached.HashAlgorithm;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.command.TextCommandFactory;
import net.rubyeye.xmemcached.impl.ArrayMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.transcoders.IntegerTranscoder;
import net.rubyeye.xmemcached.transcoders.LongTranscoder;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.transcoders.StringTranscoder;
import net.rubyeye.xmemcached.transcoders.TokyoTyrantTranscoder;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.transcoders.WhalinTranscoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wsa.cache.Cache;
import wsa.cache.CacheException;
import wsa.cache.CacheProvider;

/**
 * Support for {@link MemcachedCache} using XMemcached
 *
 */
public class MemcachedCacheProvider implements CacheProvider {

    private final Log log = LogFactory.getLog(MemcachedCacheProvider.class);

    /**
     * Also the prefix of every property name, e.g. "memcached.servers"; getName returns it with
     * the trailing dot.
     */
    private static final String CACHEPROVIDER = "memcached.";

    private static final String PROP_SERVERS = CACHEPROVIDER + "servers";

    private static final String PROP_WEIGHTS = CACHEPROVIDER + "weights";

    private static final String PROP_CONNECTION_POOL_SIZE = CACHEPROVIDER + "connectionPoolSize";

    private static final String PROP_KEY_STRATEGY = CACHEPROVIDER + "keyStrategy";

    private static final String PROP_READ_BUFFER_SIZE = CACHEPROVIDER + "readBufferSize";

    private static final String PROP_OPERATION_TIMEOUT = CACHEPROVIDER + "operationTimeout";

    private static final String PROP_HASH_ALGORITHM = CACHEPROVIDER + "hashAlgorithm";

    private static final String PROP_COMMAND_FACTORY = CACHEPROVIDER + "commandFactory";

    private static final String PROP_SESSION_LOCATOR = CACHEPROVIDER + "sessionLocator";

    private static final String PROP_TRANSCODER = CACHEPROVIDER + "transcoder";

    private static final String PROP_FAILURE_MODE = CACHEPROVIDER + "failureMode";

    private MemcachedClient client;
    private KeyStrategy keyStrategy;


    @Override
    public String getName() {
        return CACHEPROVIDER;
    }

    @Override
    public Cache buildCache(final String namespace) throws CacheException {
        return buildCache(namespace, 0, false, 0);
    }

    @Override
    public Cache buildCache(final String namespace, final long ttl) throws CacheException {
        return buildCache(namespace, ttl, false, 0);
    }

    @Override
    public Cache buildCache(final String namespace, final boolean useLocalCache, final long localTtl) throws CacheException {
        return buildCache(namespace, 0, useLocalCache, localTtl);
    }

    @Override
    public Cache buildCache(final String namespace, final long ttl, final boolean useLocalCache, final long localTtl) throws CacheException {
        final MemcachedCache cache = new MemcachedCache(namespace, client, ttl, useLocalCache, localTtl);
        cache.setKeyStrategy(keyStrategy);
        return cache;
    }

    @Override
    public void start(final Map<String, String> properties) throws CacheException {
        // The server address list, in the form AddrUtil.getAddresses reads.
        String serverList = properties.get(PROP_SERVERS);

        int[] weightsArray = null;

        String weights = properties.get(PROP_WEIGHTS);
        if (weights != null) {
            // Weights are split on single spaces and parsed as base-10 ints, e.g. "3 1" gives [3,
            // 1]. Two spaces in a row leave an empty piece, which, like any non-number, throws
            // NumberFormatException out of start.
            String[] whts = weights.split("[ ]");
            int len = whts.length;
            weightsArray = new int[len];
            for (int i = 0; i < len; i++) {
                weightsArray[i] = Integer.parseInt(whts[i], 10);
            }
        }

        MemcachedClientBuilder builder = null;
        // Without weights the builder gets only the addresses.
        if (weightsArray == null) {
            builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(serverList));
        } else {
            builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(serverList), weightsArray);
        }

        // The command factory and the session locator have no default: a missing or unknown name
        // throws IllegalArgumentException here, before any client exists.
        builder.setCommandFactory(getCommandFactory(properties.get(PROP_COMMAND_FACTORY)));
        builder.setSessionLocator(getSessionLocator(properties.get(PROP_SESSION_LOCATOR), properties.get(PROP_HASH_ALGORITHM)));
        builder.setTranscoder(getTranscoder(properties.get(PROP_TRANSCODER)));

        String failureMode = properties.get(PROP_FAILURE_MODE);
        // Only the text "true", in any letter case, turns failure mode on; anything else, or no
        // value, leaves the builder's setting as it is.
        if (Boolean.parseBoolean(failureMode)) {
            builder.setFailureMode(true);
        }

        String poolSize = properties.get(PROP_CONNECTION_POOL_SIZE);
        if (poolSize != null) {
            builder.setConnectionPoolSize(Integer.parseInt(poolSize));
        }

        // A key strategy is required too. It is chosen before the client is built and stays set
        // even if the build fails.
        keyStrategy = getKeyStrategy(properties.get(PROP_KEY_STRATEGY));

        String readBufferSize = properties.get(PROP_READ_BUFFER_SIZE);
        if (readBufferSize != null) {
            // This goes on the builder's configuration before build, so the sessions it opens use
            // it.
            builder.getConfiguration().setSessionReadBufferSize(Integer.parseInt(readBufferSize));
        }

        MemcachedClient built = null;
        try {
            built = builder.build();
            // The field is set before the probe so the catch can shut this client down and null
            // the field again. If build itself throws, built stays null and client keeps its
            // earlier value.
            client = built;
            //initialization
            client.get(CACHEPROVIDER);
        } catch (Exception e) {
            if (built != null) {
                try {
                    built.shutdown();
                } catch (IOException ioe) {
                    log.error("Shut down XMemcachedClient error", ioe);
                }
                client = null;
            }
            // Any failure, from build or from the probe, reaches the caller as a CacheException.
            throw new CacheException(e);
        }

        String operationTimeout = properties.get(PROP_OPERATION_TIMEOUT);
        if (operationTimeout != null) {
            // The timeout is set on the live client after the probe, so the probe runs with the
            // client's default.
            client.setOpTimeout(Integer.parseInt(operationTimeout));
        }
    }

    /**
     * Matches the value against the simple names HashCodeKeyStrategy, Md5KeyStrategy,
     * Sha1KeyStrategy and StringKeyStrategy; a null or other value throws
     * IllegalArgumentException.
     */
    protected KeyStrategy getKeyStrategy(String keyStrategy) throws CacheException {
        if (HashCodeKeyStrategy.class.getSimpleName().equals(keyStrategy)) {
            return new HashCodeKeyStrategy();
        } else if (Md5KeyStrategy.class.getSimpleName().equals(keyStrategy)) {
            return new Md5KeyStrategy();
        } else if (Sha1KeyStrategy.class.getSimpleName().equals(keyStrategy)) {
            return new Sha1KeyStrategy();
        } else if (StringKeyStrategy.class.getSimpleName().equals(keyStrategy)) {
            return new StringKeyStrategy();
        } else {
            throw new IllegalArgumentException("Unsupported " + PROP_KEY_STRATEGY + " value: " + keyStrategy);
        }
    }

    /**
     * Accepts TextCommandFactory or BinaryCommandFactory by simple name.
     */
    protected CommandFactory getCommandFactory(String commandFactroy) {
        if (TextCommandFactory.class.getSimpleName().equals(commandFactroy)) {
            return new TextCommandFactory();
        } else if (BinaryCommandFactory.class.getSimpleName().equals(commandFactroy)) {
            return new BinaryCommandFactory();
        } else {
            throw new IllegalArgumentException("Unsupported " + PROP_COMMAND_FACTORY + " value: " + commandFactroy);
        }
    }

    /**
     * Accepts ArrayMemcachedSessionLocator or KetamaMemcachedSessionLocator, each built with the
     * hash algorithm resolved by getHashAlgorithm.
     */
    protected MemcachedSessionLocator getSessionLocator(String sessionLocator, String hashAlgorithm) {
        if (ArrayMemcachedSessionLocator.class.getSimpleName().equals(sessionLocator)) {
            return new ArrayMemcachedSessionLocator(getHashAlgorithm(hashAlgorithm));
        } else if (KetamaMemcachedSessionLocator.class.getSimpleName().equals(sessionLocator)) {
            return new KetamaMemcachedSessionLocator(getHashAlgorithm(hashAlgorithm));
        } else {
            throw new IllegalArgumentException("Unsupported " + PROP_SESSION_LOCATOR + " value: " + sessionLocator);
        }
    }

    /**
     * Unlike the other lookups, a missing or unknown name falls back to SerializingTranscoder
     * instead of failing.
     */
    protected Transcoder<?> getTranscoder(String transcoder) {
        if (SerializingTranscoder.class.getSimpleName().equals(transcoder)) {
            return new SerializingTranscoder();
        } else if (StringTranscoder.class.getSimpleName().equals(transcoder)) {
            return new StringTranscoder();
        } else if (IntegerTranscoder.class.getSimpleName().equals(transcoder)) {
            return new IntegerTranscoder();
        } else if (LongTranscoder.class.getSimpleName().equals(transcoder)) {
            return new LongTranscoder();
        } else if (TokyoTyrantTranscoder.class.getSimpleName().equals(transcoder)) {
            return new TokyoTyrantTranscoder();
        } else if (WhalinTranscoder.class.getSimpleName().equals(transcoder)) {
            return new WhalinTranscoder();
        } else {
            return new SerializingTranscoder();
        }
    }

    /**
     * Null gives NATIVE_HASH. Otherwise the text must exactly match a HashAlgorithm constant name,
     * or Enum.valueOf throws IllegalArgumentException.
     */
    public HashAlgorithm getHashAlgorithm(String hashAlgorithm) {
        if (hashAlgorithm == null) {
            return HashAlgorithm.NATIVE_HASH;
        }
        return Enum.valueOf(HashAlgorithm.class, hashAlgorithm);
    }

	@Override
	public void stop() {
		if (client != null) {
            log.debug("Shutting down XMemcachedClient");
            try {
                client.shutdown();
            } catch (IOException e) {
                log.error("Shut down XMemcachedClient error", e);
            }
        }
        // The field is nulled even when shutdown fails, so a second stop does nothing.
        client = null;
	}

	@Override
	public void clear() {
		// flushAll empties every server the client uses, not just one namespace, so every cache
		// built here loses its server entries while their local maps stay as they are. Errors are
		// logged, not thrown.
		if (client != null) {
            log.debug("FlushAll Memcached");
            try {
                client.flushAll();
            } catch (Exception e) {
                log.error("FlushAll Memcached error", e);
            }
        }
	}
}
